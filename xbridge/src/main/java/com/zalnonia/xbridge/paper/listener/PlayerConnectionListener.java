/*
 * Watches player join and quit at MONITOR priority, which Bukkit runs after the other priorities,
 * and reads the verified-identity map passed in by the plugin. On join it logs XBridge players,
 * and on quit it removes the player's entry so a departed player's identity is no longer found in
 * the map.
 */
package com.zalnonia.xbridge.paper.listener;

import com.zalnonia.xbridge.identity.XBridgeIdentity;
import com.zalnonia.xbridge.identity.XuidUtils;
import com.zalnonia.xbridge.paper.XBridgePaperPlugin;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Listens for player join/quit events to log XBridge players and
 * drop them from the verified map when they quit.
 */
public class PlayerConnectionListener implements Listener {

    private final XBridgePaperPlugin plugin;
    private final Map<UUID, XBridgeIdentity> verifiedPlayers;

    public PlayerConnectionListener(XBridgePaperPlugin plugin, Map<UUID, XBridgeIdentity> verifiedPlayers) {
        this.plugin = plugin;
        this.verifiedPlayers = verifiedPlayers;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();

        // ── GATE: Skip Geyser/Floodgate players ─────────────────
        // Only process verified XBridge players
        if (com.zalnonia.xbridge.identity.XuidUtils.isFloodgateUuid(uuid) && !verifiedPlayers.containsKey(uuid)) {
            // Reached only for a Floodgate-format UUID with no verified entry; such joins are
            // logged only when debug logging is on, then ignored.
            if (plugin.getXBridgeConfig().isDebugLogging()) {
                plugin.getLogger().info("[XBridge] Detected Geyser/Floodgate player: "
                    + event.getPlayer().getName() + " (skipping XBridge processing)");
            }
            return;
        }

        XBridgeIdentity identity = verifiedPlayers.get(uuid);

        // Null for players who are neither verified nor Floodgate-format, such as ordinary Java
        // players, who pass the gate but are not logged.
        if (identity != null) {
            plugin.getLogger().info("[XBridge] XBridge player joined: " + identity.prefixedName()
                + " (XUID: " + identity.xuid() + ", UUID: " + uuid + ")");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // remove returns the removed identity, or null if the player was never verified, which
        // limits the debug log to XBridge players.
        XBridgeIdentity removed = verifiedPlayers.remove(uuid);

        if (removed != null && plugin.getXBridgeConfig().isDebugLogging()) {
            plugin.getLogger().info("[XBridge] XBridge player disconnected: " + removed.prefixedName());
        }
    }
}
