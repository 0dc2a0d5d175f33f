/* Stand-in for the client's login listener. A login query goes to the mod's receivers (Fabric API's
   part) or, on a client without the mod, is answered as not understood. */
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ClientboundLoginDisconnectPacket;
import net.minecraft.network.protocol.login.ClientboundLoginFinishedPacket;
import net.minecraft.network.protocol.login.ServerboundCustomQueryAnswerPacket;
import net.minecraft.network.protocol.login.ServerboundLoginAcknowledgedPacket;

public class ClientHandshakePacketListenerImpl implements PacketListener {
    /** The profile the server logged the player in with, or the reason the login failed. */
    public final CompletableFuture<GameProfile> result = new CompletableFuture<>();
    private final Connection connection;
    private final ClientPacketListener game;
    private final boolean modded;

    public ClientHandshakePacketListenerImpl(Connection connection, ClientPacketListener game, boolean modded) {
        this.connection = connection;
        this.game = game;
        this.modded = modded;
    }

    @Override
    public void handle(Packet<?> packet) {
        if (packet instanceof ClientboundCustomQueryPacket query) {
            CompletableFuture<FriendlyByteBuf> answer = modded
                    ? ClientLoginNetworking.receive(query.id(), this, new FriendlyByteBuf(Unpooled.wrappedBuffer(query.data())))
                    : CompletableFuture.completedFuture(null);
            answer.whenComplete((buf, error) -> {
                byte[] data = buf == null ? null : new byte[buf.readableBytes()];
                if (buf != null) {
                    buf.readBytes(data);
                }
                connection.send(new ServerboundCustomQueryAnswerPacket(query.transactionId(), data));
            });
        } else if (packet instanceof ClientboundLoginFinishedPacket finished) {
            // Switches straight to the play listener, while Minecraft moves to its configuration
            // listener first.
            connection.setListener(game);
            connection.send(new ServerboundLoginAcknowledgedPacket());
            result.complete(finished.gameProfile());
        } else if (packet instanceof ClientboundLoginDisconnectPacket disconnect) {
            onDisconnect(disconnect.reason());
        }
    }

    @Override
    public void onDisconnect(Component reason) {
        // Only fails the result, while Minecraft also shows the disconnect screen with the reason.
        result.completeExceptionally(new IllegalStateException(reason.getString()));
    }
}
