/* Stand-in for Minecraft's player info update packet. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/**
 * Carries one action and one player, unlike Minecraft's packet, which carries a set of actions and
 * a list of player entries.
 */
public record ClientboundPlayerInfoUpdatePacket(Action action, ServerPlayer player) implements Packet<PacketListener> {
    public enum Action { ADD_PLAYER, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY }
}
