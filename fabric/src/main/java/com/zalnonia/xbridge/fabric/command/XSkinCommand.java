/*
 * Registers the /xskin command tree with Brigadier and sends each subcommand through a shared
 * gate. Only players whose UUID is a key in the verified-players map get past that gate. Setting
 * and reloading both end in handleSetSkin, which checks the URL scheme and asks SkinHandler to
 * fetch the skin asynchronously. It then switches back to the server thread before it messages the
 * player or broadcasts player-info packets. Reset clears the stored skin at once and broadcasts
 * the same refresh.
 */
package com.zalnonia.xbridge.fabric.command;

import com.zalnonia.xbridge.fabric.XBridgeFabricServer;
import com.zalnonia.xbridge.identity.XBridgeIdentity;
import com.zalnonia.xbridge.skin.SkinData;
import com.zalnonia.xbridge.skin.SkinHandler;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * 🎨 /xskin commands for skin management.
 *
 * Commands (all require XBridge verified status):
 * - /xskin &lt;url&gt; — Set skin from a PNG URL
 * - /xskin reset — Clear custom skin, revert to default
 * - /xskin reload — Re-fetch skin from the last known URL
 */
public class XSkinCommand {

    public static void register(
            CommandDispatcher<CommandSourceStack> dispatcher,
            XBridgeFabricServer server,
            SkinHandler skinHandler,
            Map<UUID, XBridgeIdentity> verifiedPlayers) {

        // The requires predicate hides the whole tree from sources that are not players. Brigadier
        // prefers a literal child when the next word matches it exactly, so "/xskin reset" clears
        // the skin rather than being read as the URL "reset".
        dispatcher.register(
            Commands.literal("xskin")
                .requires(source -> source.isPlayer())
                .executes(context -> {
                    // Show usage
                    sendHelp(context.getSource());
                    // Every branch returns 1, even when access is denied or the fetch fails, so
                    // Brigadier counts each run as a success. Feedback travels only through chat
                    // messages.
                    return 1;
                })
                .then(Commands.literal("reset")
                    .executes(context -> {
                        ServerPlayer player = context.getSource().getPlayerOrException();
                        // Unverified players change nothing, and checkAuth has already told them
                        // why.
                        if (!checkAuth(player, verifiedPlayers)) return 1;

                        // Clearing is keyed by the UUID's string form, the same key that
                        // getCachedSkin and fetchSkinFromUrl use.
                        skinHandler.clearSkin(player.getUUID().toString());
                        // The false flag keeps this feedback from being broadcast to operators.
                        context.getSource().sendSuccess(
                                () -> Component.literal("§a[XBridge] §7Skin cleared. You'll appear as Steve/Alex."),
                                false);
                        // Refresh the player for others
                        refreshPlayerForAll(player, context.getSource().getServer());
                        return 1;
                    })
                )
                .then(Commands.literal("reload")
                    .executes(context -> {
                        ServerPlayer player = context.getSource().getPlayerOrException();
                        if (!checkAuth(player, verifiedPlayers)) return 1;

                        // Reload reuses the URL stored in the cached SkinData instead of taking a
                        // new one.
                        SkinData existing = skinHandler.getCachedSkin(player.getUUID().toString());
                        // A null cache entry, a null URL and an empty URL are all refused, so a
                        // reload never reaches handleSetSkin without a URL.
                        if (existing == null || existing.url() == null || existing.url().isEmpty()) {
                            context.getSource().sendFailure(
                                    Component.literal("§c[XBridge] §7No skin URL to reload. Use /xskin <url> first."));
                            return 1;
                        }

                        // The cached URL goes through the same scheme check and fetch as a fresh
                        // /xskin <url>.
                        handleSetSkin(player, existing.url(), skinHandler, context.getSource().getServer());
                        return 1;
                    })
                )
                .then(Commands.argument("url", StringArgumentType.greedyString())
                    .executes(context -> {
                        ServerPlayer player = context.getSource().getPlayerOrException();
                        if (!checkAuth(player, verifiedPlayers)) return 1;

                        String url = StringArgumentType.getString(context, "url");
                        handleSetSkin(player, url, skinHandler, context.getSource().getServer());
                        return 1;
                    })
                )
        );
    }

    private static boolean checkAuth(ServerPlayer player, Map<UUID, XBridgeIdentity> verifiedPlayers) {
        // Only the presence of the key counts, and the XBridgeIdentity value is never inspected.
        if (!verifiedPlayers.containsKey(player.getUUID())) {
            player.sendSystemMessage(Component.literal("§c[XBridge] §7You must be authenticated via XBridge to use this command."));
            return false;
        }
        return true;
    }

    private static void handleSetSkin(ServerPlayer player, String url, SkinHandler skinHandler, MinecraftServer server) {
        // Validate URL
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            player.sendSystemMessage(Component.literal("§c[XBridge] §7Invalid URL. Must start with http:// or https://"));
            return;
        }

        // This message goes out before the fetch because the result arrives later, after the
        // command has already returned.
        player.sendSystemMessage(Component.literal("§6[XBridge] §7Loading skin... This may take a moment."));

        skinHandler.fetchSkinFromUrl(player.getUUID().toString(), url).thenAccept(skinData -> {
            // The fetch callback may run off the server thread, so player messages and packet
            // broadcasts are handed to the server thread through execute.
            server.execute(() -> {
                // Only a non-null, signed SkinData triggers the refresh. A null or unsigned result
                // is reported as a failure and nothing is broadcast.
                if (skinData != null && skinData.isSigned()) {
                    // Refresh for all players
                    refreshPlayerForAll(player, server);
                    player.sendSystemMessage(Component.literal("§a[XBridge] §7Skin loaded and saved successfully!"));
                } else {
                    player.sendSystemMessage(Component.literal("§c[XBridge] §7Failed to load skin: no signed skin came back"));
                }
            });
        }).exceptionally(ex -> {
            // exceptionally is attached to the thenAccept stage, so it catches a failed fetch as
            // well as anything thrown inside the success callback. Its message is also delivered
            // on the server thread.
            server.execute(() -> {
                player.sendSystemMessage(Component.literal("§c[XBridge] §7Failed to load skin: " + ex.getMessage()));
            });
            return null;
        });
    }

    /**
     * Re-send a player's info to all connected players.
     */
    private static void refreshPlayerForAll(ServerPlayer target, MinecraftServer server) {
        // Broadcast game mode and latency info updates for the target
        server.getPlayerList().broadcastAll(
                new ClientboundPlayerInfoUpdatePacket(
                        ClientboundPlayerInfoUpdatePacket.Action.UPDATE_GAME_MODE, target));
        // The refresh sends two packets, one with the target's game mode and one with its latency,
        // to every player on the list, the target included.
        server.getPlayerList().broadcastAll(
                new ClientboundPlayerInfoUpdatePacket(
                        ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY, target));
    }

    private static void sendHelp(CommandSourceStack source) {
        // Help is one message with embedded newlines and colour codes, and false again keeps it
        // away from operators.
        source.sendSuccess(
                () -> Component.literal("§6§l[XBridge] §eSkin Commands:\n" +
                        "§7  /xskin <url> §8— §fLoad skin from PNG URL\n" +
                        "§7  /xskin reset §8— §fClear your skin\n" +
                        "§7  /xskin reload §8— §fRe-fetch current skin"),
                false);
    }
}
