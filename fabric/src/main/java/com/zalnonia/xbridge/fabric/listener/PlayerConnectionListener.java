/*
 * Logs play-phase joins and disconnects for players whose UUIDs key a map of verified identities,
 * a map passed in by the caller and shared with it. On join, a player with a Floodgate UUID but no
 * map entry is skipped, with a note only under debug logging. A player with an entry gets a join
 * line. On disconnect the entry is removed, so the map stops holding that player.
 */
package com.zalnonia.xbridge.fabric.listener;

import com.zalnonia.xbridge.fabric.XBridgeFabricMod;
import com.zalnonia.xbridge.fabric.XBridgeFabricServer;
import com.zalnonia.xbridge.identity.XBridgeIdentity;
import com.zalnonia.xbridge.identity.XuidUtils;

import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Handles player join/disconnect events for the Fabric platform.
 * Tracks verified XBridge players and their XUID-derived UUIDs.
 */
public class PlayerConnectionListener implements ServerPlayConnectionEvents.Join, ServerPlayConnectionEvents.Disconnect {

    private final XBridgeFabricServer xBridgeServer;
    /**
     * Keyed by player UUID; removals made here show up for any other holder of the same map
     * instance.
     */
    private final Map<UUID, XBridgeIdentity> verifiedPlayers;

    public PlayerConnectionListener(XBridgeFabricServer xBridgeServer,
                                    Map<UUID, XBridgeIdentity> verifiedPlayers) {
        this.xBridgeServer = xBridgeServer;
        this.verifiedPlayers = verifiedPlayers;
    }

    @Override
    public void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender,
                             MinecraftServer server) {
        UUID playerUuid = handler.player.getUUID();

        // A Floodgate player (Bedrock via Geyser) that we didn't authenticate
        // in the Login phase is left alone.
        if (XuidUtils.isFloodgateUuid(playerUuid) && !verifiedPlayers.containsKey(playerUuid)) {
            if (xBridgeServer.getXBridgeConfig().isDebugLogging()) {
                XBridgeFabricMod.LOGGER.info("[XBridge] Detected Geyser/Floodgate player: "
                        + handler.player.getName().getString()
                        + " (skipping XBridge processing)");
            }
            return;
        }

        // A player who is neither Floodgate nor verified gets null here and nothing is logged.
        XBridgeIdentity identity = verifiedPlayers.get(playerUuid);
        if (identity != null) {
            XBridgeFabricMod.LOGGER.info("[XBridge] XBridge player joined: " + identity.prefixedName()
                    + " (XUID: " + identity.xuid() + ", UUID: " + playerUuid + ")");
        }
    }

    @Override
    public void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server) {
        UUID playerUuid = handler.player.getUUID();

        // The entry is fetched and removed in one call, so a later join with this UUID finds no
        // identity unless one is added again.
        XBridgeIdentity identity = verifiedPlayers.remove(playerUuid);

        // Unlike the join line, which is logged whatever the setting, this line needs debug
        // logging.
        if (identity != null && xBridgeServer.getXBridgeConfig().isDebugLogging()) {
            XBridgeFabricMod.LOGGER.info("[XBridge] XBridge player disconnected: "
                    + identity.prefixedName());
        }
    }
}
