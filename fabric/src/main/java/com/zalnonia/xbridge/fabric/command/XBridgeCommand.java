/*
 * Builds the /xbridge Brigadier tree, open only to sources with permission level 2, with reload,
 * list and info subcommands and a help text when no subcommand is given. It works on the config
 * object and verifiedPlayers map passed in by the server class, so reload acts on the shared
 * config and list and info read the same map the login listener fills. Each command path returns
 * 1, also after reporting a failure to the sender.
 */
package com.zalnonia.xbridge.fabric.command;

import com.zalnonia.xbridge.config.XBridgeConfig;
import com.zalnonia.xbridge.fabric.XBridgeFabricServer;
import com.zalnonia.xbridge.identity.XBridgeIdentity;
import com.zalnonia.xbridge.identity.XuidUtils;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * 🔧 /xbridge commands for admin management.
 *
 * Commands:
 * - /xbridge reload — Reload server config
 * - /xbridge info &lt;player&gt; — Show XBridge info for a player
 * - /xbridge list — List all currently authenticated XBridge players
 */
public class XBridgeCommand {

    /**
     * Called from the command registration callback; server is used only for the skin lookup in
     * info.
     */
    public static void register(
            CommandDispatcher<CommandSourceStack> dispatcher,
            XBridgeFabricServer server,
            XBridgeConfig config,
            Map<UUID, XBridgeIdentity> verifiedPlayers) {

        dispatcher.register(
            Commands.literal("xbridge")
                .requires(source -> source.hasPermission(2))
                .executes(context -> {
                    sendHelp(context.getSource());
                    return 1;
                })
                .then(Commands.literal("reload")
                    .executes(context -> {
                        try {
                            // Reload config
                            var configDir = FabricLoader.getInstance().getConfigDir().resolve("xbridge");
                            var configFile = configDir.resolve("config.json");
                            // reload is called on the shared instance that the listeners also
                            // hold, reading config/xbridge/config.json; an exception is reported
                            // to the sender instead of being thrown.
                            config.reload(configFile);

                            context.getSource().sendSuccess(
                                    () -> Component.literal("§a[XBridge] §7Config reloaded successfully."),
                                    false);
                        } catch (Exception e) {
                            context.getSource().sendFailure(
                                    Component.literal("§c[XBridge] §7Failed to reload config: " + e.getMessage()));
                        }
                        return 1;
                    })
                )
                .then(Commands.literal("list")
                    .executes(context -> {
                        if (verifiedPlayers.isEmpty()) {
                            context.getSource().sendSuccess(
                                    () -> Component.literal("§6[XBridge] §7No XBridge players currently online."),
                                    false);
                        } else {
                            // The count is the map's size at that moment; iterating the concurrent
                            // map can still see entries added or removed while it runs.
                            context.getSource().sendSuccess(
                                    () -> Component.literal("§6§l[XBridge] §eAuthenticated Players (" + verifiedPlayers.size() + "):"),
                                    false);
                            verifiedPlayers.forEach((uuid, identity) -> {
                                // Find player by UUID
                                ServerPlayer onlinePlayer = context.getSource().getServer()
                                        .getPlayerList().getPlayer(uuid);
                                // Green marks an identity whose UUID is in the current player
                                // list, red one whose UUID is not.
                                String status = onlinePlayer != null ? "§a●" : "§c●";
                                context.getSource().sendSuccess(
                                        () -> Component.literal("  " + status + " §f" + identity.prefixedName()
                                                + " §7(XUID: " + identity.xuid() + ")"),
                                        false);
                            });
                        }
                        return 1;
                    })
                )
                .then(Commands.literal("info")
                    .then(Commands.argument("player", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            // Suggestions come from every online player name, not only verified
                            // ones.
                            return SharedSuggestionProvider.suggest(
                                context.getSource().getServer().getPlayerNames(), builder);
                        })
                        .executes(context -> {
                            String playerName = StringArgumentType.getString(context, "player");
                            // getPlayerByName looks only at online players, so an offline name is
                            // reported as not found.
                            ServerPlayer player = context.getSource().getServer()
                                    .getPlayerList().getPlayerByName(playerName);

                            if (player == null) {
                                context.getSource().sendFailure(
                                        Component.literal("§c[XBridge] §7Player not found: " + playerName));
                                return 1;
                            }

                            XBridgeIdentity identity = verifiedPlayers.get(player.getUUID());
                            if (identity == null) {
                                // A player without a stored identity is checked with
                                // XuidUtils.isFloodgateUuid; if it matches, the XUID derived from
                                // the UUID is shown as a notice, otherwise it is a plain failure.
                                if (XuidUtils.isFloodgateUuid(player.getUUID())) {
                                    context.getSource().sendSuccess(
                                            () -> Component.literal("§6[XBridge] §7" + player.getName().getString() +
                                                    " has a Floodgate UUID but was not authenticated by XBridge.\n" +
                                                    "§7  They may be a Geyser/Floodgate player.\n" +
                                                    "§7  UUID: §f" + player.getUUID() + "\n" +
                                                    "§7  XUID: §f" + XuidUtils.toXuid(player.getUUID())),
                                            false);
                                } else {
                                    context.getSource().sendFailure(
                                            Component.literal("§c[XBridge] §7" + player.getName().getString() + " is not an XBridge player."));
                                }
                                return 1;
                            }

                            // The skin check uses the identity's UUID string as the cache key, the
                            // same key form the login listener reads with getCachedSkin.
                            context.getSource().sendSuccess(
                                    () -> Component.literal("§6§l[XBridge] §ePlayer Info\n" +
                                            "§7  Display Name: §f" + identity.prefixedName() + "\n" +
                                            "§7  Gamertag: §f" + identity.gamertag() + "\n" +
                                            "§7  XUID: §f" + identity.xuid() + "\n" +
                                            "§7  UUID: §f" + identity.floodgateUuid() + "\n" +
                                            "§7  XUID Hex: §f" + XuidUtils.toHex(identity.xuid()) + "\n" +
                                            "§7  Has Skin: §f" + server.getSkinHandler().hasCachedSkin(identity.floodgateUuid().toString())),
                                    false);
                            return 1;
                        })
                    )
                )
        );
    }

    /**
     * Sent when /xbridge is given with no subcommand; its text lists the three subcommands.
     */
    private static void sendHelp(CommandSourceStack source) {
        source.sendSuccess(
                () -> Component.literal("§6§l[XBridge] §eCommands:\n" +
                        "§7  /xbridge reload §8— §fReload config\n" +
                        "§7  /xbridge info <player> §8— §fShow player info\n" +
                        "§7  /xbridge list §8— §fList XBridge players"),
                false);
    }
}
