/* Stand-in for Minecraft's handshake intention. */
package net.minecraft.network.protocol.handshake;

public enum ClientIntent {
    STATUS, LOGIN, TRANSFER
}
