/*
 * Appends the handshake marker to the host name in the first packet a client connection sends. It
 * hooks the packet argument of Connection.sendPacket before the method body runs, and every other
 * packet passes through unchanged.
 */
package com.zalnonia.xbridge.fabric.mixin;

import com.zalnonia.xbridge.XBridgeConstants;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Connection.class)
public class ClientIntentionPacketMixin {

    /**
     * Runs at the head of sendPacket, and whatever this returns replaces the argument that gets
     * sent.
     */
    @ModifyVariable(
            method = "sendPacket(Lnet/minecraft/network/protocol/Packet;Lio/netty/channel/ChannelFutureListener;Z)V",
            at = @At("HEAD"),
            argsOnly = true
    )
    private Packet<?> modifyHandshake(Packet<?> packet) {
        if (packet instanceof ClientIntentionPacket handshake) {
            String hostName = handshake.hostName();

            // Append the suffix to the host name unless it is already present
            if (hostName != null && !hostName.contains(XBridgeConstants.HANDSHAKE_MARKER)) {
                // The packet is rebuilt, not edited: host h becomes h plus the marker, with the
                // other fields copied.
                return new ClientIntentionPacket(
                        handshake.protocolVersion(),
                        hostName + XBridgeConstants.HANDSHAKE_MARKER,
                        handshake.port(),
                        handshake.intention()
                );
            }
        }

        // Otherwise leave the packet alone
        return packet;
    }
}
