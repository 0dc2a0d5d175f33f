/* Stand-in for Minecraft's login finished packet. */
package net.minecraft.network.protocol.login;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/**
 * Minecraft types this to the login listener; here any PacketListener.
 */
public record ClientboundLoginFinishedPacket(GameProfile gameProfile) implements Packet<PacketListener> {
}
