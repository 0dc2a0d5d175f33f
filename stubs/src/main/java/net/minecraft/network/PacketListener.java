/* Stand-in for Minecraft's packet listener: one per connection and phase. */
package net.minecraft.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public interface PacketListener {
    void handle(Packet<?> packet);

    default void onDisconnect(Component reason) {
    }
}
