/*
 * Handles the XBridge admin command and its tab completion. onCommand lower-cases the first
 * argument and sends it to a reload, info or list handler, falling back to the help text. The info
 * and list handlers only read the verified-player map passed to the constructor, which is keyed by
 * Floodgate UUID. Reload rereads config.json from the plugin's data folder into the same config
 * object.
 */
package com.zalnonia.xbridge.paper.command;

import com.zalnonia.xbridge.config.XBridgeConfig;
import com.zalnonia.xbridge.identity.XBridgeIdentity;
import com.zalnonia.xbridge.identity.XuidUtils;
import com.zalnonia.xbridge.paper.XBridgePaperPlugin;

import java.nio.file.Path;
import java.util.ArrayList;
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
 * Main XBridge admin command.
 * Subcommands: reload, info, list
 */
public class XBridgeCommand implements CommandExecutor, TabCompleter {

    private final XBridgePaperPlugin plugin;
    private final XBridgeConfig config;
    private final Map<UUID, XBridgeIdentity> verifiedPlayers;

    public XBridgeCommand(XBridgePaperPlugin plugin, XBridgeConfig config,
                          Map<UUID, XBridgeIdentity> verifiedPlayers) {
        this.plugin = plugin;
        this.config = config;
        this.verifiedPlayers = verifiedPlayers;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lower-casing makes subcommands case-insensitive, so "RELOAD" and "reload" both reload;
        // any unknown word shows the help text.
        switch (args[0].toLowerCase()) {
            case "reload" -> handleReload(sender);
            case "info" -> handleInfo(sender, args);
            case "list" -> handleList(sender);
            default -> sendHelp(sender);
        }

        // The result is true on every path, including unknown subcommands, so Bukkit never prints
        // the command's own usage message.
        return true;
    }

    private void handleReload(CommandSender sender) {
        try {
            // The config file is always config.json in the plugin's data folder, and it is
            // reloaded into the shared config object rather than replacing it.
            Path configFile = plugin.getDataFolder().toPath().resolve("config.json");
            config.reload(configFile);
            sender.sendMessage("§a[XBridge] §7Config reloaded successfully.");
            plugin.getLogger().info("[XBridge] Config reloaded by " + sender.getName());
        } catch (Exception e) {
            // A failed reload is reported only to the sender, with the exception message; nothing
            // is logged on this path.
            sender.sendMessage("§c[XBridge] §7Failed to reload config: " + e.getMessage());
        }
    }

    private void handleInfo(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§c[XBridge] §7Usage: /xbridge info <player>");
            return;
        }

        // Only online players are found; if no one matches the name, the sender is told the player
        // was not found.
        var target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage("§c[XBridge] §7Player not found: " + args[1]);
            return;
        }

        XBridgeIdentity identity = verifiedPlayers.get(target.getUniqueId());
        if (identity == null) {
            // A player missing from the verified map can still carry a Floodgate-style UUID, in
            // which case the XUID is derived from that UUID instead of read from an identity.
            if (com.zalnonia.xbridge.identity.XuidUtils.isFloodgateUuid(target.getUniqueId())) {
                sender.sendMessage("§6[XBridge] §7" + target.getName() + " has a Floodgate UUID but was not authenticated by XBridge.");
                sender.sendMessage("§7  They may be a Geyser/Floodgate player.");
                sender.sendMessage("§7  UUID: §f" + target.getUniqueId());
                sender.sendMessage("§7  XUID: §f" + com.zalnonia.xbridge.identity.XuidUtils.toXuid(target.getUniqueId()));
            } else {
                sender.sendMessage("§c[XBridge] §7" + target.getName() + " is not an XBridge player.");
            }
            return;
        }

        sender.sendMessage("§6§l[XBridge] §ePlayer Info");
        sender.sendMessage("§7  Display Name: §f" + identity.prefixedName());
        sender.sendMessage("§7  Gamertag: §f" + identity.gamertag());
        sender.sendMessage("§7  XUID: §f" + identity.xuid());
        sender.sendMessage("§7  UUID: §f" + identity.floodgateUuid());
        sender.sendMessage("§7  XUID Hex: §f" + com.zalnonia.xbridge.identity.XuidUtils.toHex(identity.xuid()));
        // Skin lookup uses the Floodgate UUID string as its key, the same key the login listener
        // uses when caching skins.
        sender.sendMessage("§7  Has Skin: §f" + plugin.getSkinHandler().hasCachedSkin(identity.floodgateUuid().toString()));
    }

    private void handleList(CommandSender sender) {
        if (verifiedPlayers.isEmpty()) {
            sender.sendMessage("§6[XBridge] §7No XBridge players currently online.");
            return;
        }

        sender.sendMessage("§6§l[XBridge] §eAuthenticated Players (" + verifiedPlayers.size() + "):");
        verifiedPlayers.forEach((uuid, identity) -> {
            var player = Bukkit.getPlayer(uuid);
            // An entry whose player is not found or is offline is still listed, marked with the
            // red dot instead of the green one.
            String status = player != null && player.isOnline() ? "§a●" : "§c●";
            sender.sendMessage("  " + status + " §f" + identity.prefixedName() + " §7(XUID: " + identity.xuid() + ")");
        });
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage("§6§l[XBridge] §eCommands:");
        sender.sendMessage("§7  /xbridge reload §8— §fReload config");
        sender.sendMessage("§7  /xbridge info <player> §8— §fShow player info");
        sender.sendMessage("§7  /xbridge list §8— §fList XBridge players");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            completions.addAll(List.of("reload", "info", "list"));
        } else if (args.length == 2 && "info".equalsIgnoreCase(args[0])) {
            Bukkit.getOnlinePlayers().forEach(p -> completions.add(p.getName()));
        }
        // Only the last argument filters, case-insensitively, so "/xbridge In" becomes the list
        // "info"; in the second position, only online player names are offered after "info".
        return completions.stream()
            .filter(s -> s.toLowerCase().startsWith(args[args.length - 1].toLowerCase()))
            .toList();
    }
}
