/* Stand-in for Bukkit's player. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * Bukkit's Player reaches CommandSender through Entity; here it extends it directly.
 */
public interface Player extends CommandSender {
    UUID getUniqueId();

    boolean isOnline();

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);
}
