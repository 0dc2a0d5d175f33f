package com.zalnonia.xbridge.paper.command;

import com.zalnonia.xbridge.identity.XBridgeIdentity;
import com.zalnonia.xbridge.paper.XBridgePaperPlugin;
import com.zalnonia.xbridge.skin.SkinData;
import com.zalnonia.xbridge.skin.SkinHandler;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /xskin command — Lets authenticated Bedrock players change their skin
 * by providing a direct PNG URL.
 *
 * Usage:
 *   /xskin <url>  — Load skin from a direct PNG image URL
 *   /xskin reset  — Clear custom skin
 *   /xskin reload — Re-fetch current skin from URL
 */
public class XSkinCommand implements CommandExecutor, TabCompleter {

    private final XBridgePaperPlugin plugin;
    private final SkinHandler skinHandler;
    private final Map<UUID, XBridgeIdentity> verifiedPlayers;

    public XSkinCommand(XBridgePaperPlugin plugin, SkinHandler skinHandler,
                        Map<UUID, XBridgeIdentity> verifiedPlayers) {
        this.plugin = plugin;
        this.skinHandler = skinHandler;
        this.verifiedPlayers = verifiedPlayers;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§c[XBridge] This command can only be used by players.");
            return true;
        }

        // Check if player is an authenticated Bedrock player
        XBridgeIdentity identity = verifiedPlayers.get(player.getUniqueId());
        if (identity == null) {
            player.sendMessage("§c[XBridge] §7You must be authenticated via XBridge to use this command.");
            return true;
        }

        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "reset" -> handleReset(player);
            case "reload" -> handleReload(player);
            default -> handleSetSkin(player, args[0]);
        }

        return true;
    }

    /**
     * Sets the player's skin from a direct PNG URL.
     */
    private void handleSetSkin(Player player, String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            player.sendMessage("§c[XBridge] §7Invalid URL. Must start with http:// or https://");
            return;
        }

        String uuid = player.getUniqueId().toString();
        player.sendMessage("§6[XBridge] §7Loading skin... This may take a moment.");

        skinHandler.fetchSkinFromUrl(uuid, url).thenAccept(skinData -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                applySkinToPlayer(player, skinData);
                player.sendMessage("§a[XBridge] §7Skin loaded and saved successfully!");
                plugin.getLogger().info("[XBridge] Skin loaded for " + player.getName() + " from " + url);
            });
        }).exceptionally(ex -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                player.sendMessage("§c[XBridge] §7Failed to load skin: " + ex.getMessage());
            });
            plugin.getLogger().warning("[XBridge] Skin load failed for " + player.getName() + ": " + ex.getMessage());
            return null;
        });
    }

    /**
     * Resets the player's skin to default (Steve/Alex).
     */
    private void handleReset(Player player) {
        String uuid = player.getUniqueId().toString();
        skinHandler.clearSkin(uuid);
        player.sendMessage("§a[XBridge] §7Skin cleared. You'll appear as Steve/Alex.");
        plugin.getLogger().info("[XBridge] Skin cleared for " + player.getName());
        // Refresh for other players
        refreshPlayerForAll(player);
    }

    /**
     * Reloads the player's skin from stored URL.
     */
    private void handleReload(Player player) {
        String uuid = player.getUniqueId().toString();
        SkinData existing = skinHandler.getCachedSkin(uuid);
        if (existing != null && existing.url() != null && !existing.url().isEmpty()) {
            handleSetSkin(player, existing.url());
        } else {
            player.sendMessage("§c[XBridge] §7No skin URL to reload. Use /xskin <url> first.");
        }
    }

    /**
     * Makes other players see a newly loaded signed skin.
     */
    private void applySkinToPlayer(Player player, SkinData skinData) {
        if (skinData == null || !skinData.isSigned()) return;

        // Refresh player for all other players to see the skin change
        refreshPlayerForAll(player);
    }

    /**
     * Hides and re-shows a player for all other players, causing them to refresh skin data.
     */
    private void refreshPlayerForAll(Player target) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.equals(target)) continue;
            online.hidePlayer(plugin, target);
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                online.showPlayer(plugin, target);
            }, 2L);
        }
    }

    /**
     * Sends help message to a player.
     */
    private void sendHelp(Player player) {
        player.sendMessage("§6§l[XBridge] §eSkin Commands:");
        player.sendMessage("§7  /xskin <url> §8— §fLoad skin from PNG URL");
        player.sendMessage("§7  /xskin reset §8— §fClear your skin");
        player.sendMessage("§7  /xskin reload §8— §fRe-fetch current skin");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return List.of("reset", "reload", "https://").stream()
                .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                .toList();
        }
        return List.of();
    }
}
