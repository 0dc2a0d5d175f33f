/*
 * Sets the plugin up on enable and shuts the packet library down on disable. onEnable loads the
 * config and skin handler and makes a new key pair, then hands the same two map instances to the
 * packet listener, the join/quit listener, both commands and the keep-alive task, so all of them
 * see one set of pending logins and verified players.
 */
package com.zalnonia.xbridge.paper;

import com.zalnonia.xbridge.auth.CryptoUtils;
import com.zalnonia.xbridge.config.XBridgeConfig;
import com.zalnonia.xbridge.identity.XBridgeIdentity;
import com.zalnonia.xbridge.libs.packetevents.PacketEvents;
import com.zalnonia.xbridge.paper.command.XBridgeCommand;
import com.zalnonia.xbridge.paper.command.XSkinCommand;
import com.zalnonia.xbridge.paper.listener.KeepAliveTask;
import com.zalnonia.xbridge.paper.listener.PlayerConnectionListener;
import com.zalnonia.xbridge.paper.listener.XBridgePacketListener;
import com.zalnonia.xbridge.skin.SkinHandler;

import java.security.KeyPair;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The Paper plugin: loads the config, makes the server's RSA key pair, and wires the packet
 * listener, the join/quit listener, the commands and the keep-alive task.
 */
public class XBridgePaperPlugin extends JavaPlugin {

    /** Keep-alive period in ticks (10 seconds). */
    private static final long KEEP_ALIVE_PERIOD = 200L;

    /**
     * These maps are shared by listeners, commands and a scheduled task; as ConcurrentHashMaps
     * they reject null keys and values.
     */
    private final Map<Object, byte[]> pendingNonces = new ConcurrentHashMap<>();
    private final Map<UUID, XBridgeIdentity> verifiedPlayers = new ConcurrentHashMap<>();
    private XBridgeConfig config;
    private SkinHandler skinHandler;

    @Override
    public void onEnable() {
        KeyPair keyPair;
        try {
            config = XBridgeConfig.load(getDataFolder().toPath().resolve("config.json"));
            skinHandler = new SkinHandler(getDataFolder().toPath(), config);
            // The key pair is made anew on every enable and not saved, so it differs after each
            // restart.
            keyPair = CryptoUtils.generateKeyPair();
        } catch (Exception e) {
            // Any start-up failure stops onEnable here, before a listener or command is
            // registered.
            throw new IllegalStateException("XBridge could not start: " + e.getMessage(), e);
        }

        PacketEvents.getAPI().getEventManager().registerListener(
                new XBridgePacketListener(this, config, skinHandler, pendingNonces, verifiedPlayers, keyPair));
        PacketEvents.getAPI().init();

        getServer().getPluginManager().registerEvents(new PlayerConnectionListener(this, verifiedPlayers), this);

        XBridgeCommand xbridgeCommand = new XBridgeCommand(this, config, verifiedPlayers);
        getCommand("xbridge").setExecutor(xbridgeCommand);
        getCommand("xbridge").setTabCompleter(xbridgeCommand);
        XSkinCommand xskinCommand = new XSkinCommand(this, skinHandler, verifiedPlayers);
        getCommand("xskin").setExecutor(xskinCommand);
        getCommand("xskin").setTabCompleter(xskinCommand);

        // Logins held for the auth response are the connections kept alive
        new KeepAliveTask(pendingNonces.keySet()).runTaskTimer(this, KEEP_ALIVE_PERIOD, KEEP_ALIVE_PERIOD);

        getLogger().info("[XBridge] Enabled");
    }

    @Override
    public void onDisable() {
        PacketEvents.getAPI().terminate();
    }

    public XBridgeConfig getXBridgeConfig() {
        return config;
    }

    public SkinHandler getSkinHandler() {
        return skinHandler;
    }
}
