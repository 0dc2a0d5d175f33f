/* Stand-in for packetevents' packet types: the ones XBridge names, found from the packet object. */
package com.github.retrooper.packetevents.protocol.packettype;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ServerboundCustomQueryAnswerPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;

public final class PacketType {
    private PacketType() {
    }

    /**
     * Only these six packet classes get a type here; every other packet, status requests included,
     * gives null, so the handler passes it on with no event, unlike packetevents, which fires
     * events for every packet.
     */
    public static PacketTypeCommon of(Object packet) {
        if (packet instanceof ClientIntentionPacket) {
            return Handshaking.Client.HANDSHAKE;
        } else if (packet instanceof ServerboundHelloPacket) {
            return Login.Client.LOGIN_START;
        } else if (packet instanceof ServerboundCustomQueryAnswerPacket) {
            return Login.Client.LOGIN_PLUGIN_RESPONSE;
        } else if (packet instanceof ClientboundCustomQueryPacket) {
            return Login.Server.LOGIN_PLUGIN_REQUEST;
        } else if (packet instanceof ClientboundCustomPayloadPacket) {
            return Configuration.Server.PLUGIN_MESSAGE;
        } else if (packet instanceof ClientboundKeepAlivePacket) {
            return Configuration.Server.KEEP_ALIVE;
        }
        return null;
    }

    public static final class Handshaking {
        public enum Client implements PacketTypeCommon { HANDSHAKE }
    }

    public static final class Status {
        public enum Client implements PacketTypeCommon { REQUEST }
    }

    public static final class Login {
        public enum Client implements PacketTypeCommon { LOGIN_START, LOGIN_PLUGIN_RESPONSE }

        public enum Server implements PacketTypeCommon { LOGIN_PLUGIN_REQUEST }
    }

    public static final class Configuration {
        public enum Server implements PacketTypeCommon { PLUGIN_MESSAGE, KEEP_ALIVE }
    }
}
