/*
 * Wires the dedicated-server side together: one config, one SkinHandler and a fresh key pair are
 * built first, and any failure there aborts the mod with an IllegalStateException. The two
 * concurrent maps are created here and handed by reference to the packet listener, the connection
 * listener and both commands, so all of them read and change the same instances.
 */
package com.zalnonia.xbridge.fabric;

import com.github.retrooper.packetevents.PacketEvents;
import com.zalnonia.xbridge.auth.CryptoUtils;
import com.zalnonia.xbridge.config.XBridgeConfig;
import com.zalnonia.xbridge.fabric.command.XBridgeCommand;
import com.zalnonia.xbridge.fabric.command.XSkinCommand;
import com.zalnonia.xbridge.fabric.listener.PlayerConnectionListener;
import com.zalnonia.xbridge.fabric.listener.XBridgePacketListener;
import com.zalnonia.xbridge.identity.XBridgeIdentity;
import com.zalnonia.xbridge.skin.SkinHandler;

import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

/**
 * The Fabric dedicated-server start: loads {@code config/xbridge/config.json}, makes the server's
 * RSA key pair, keeps the Minecraft server once it starts, and registers the packet listener with
 * packetevents, the join/disconnect listener and the commands.
 */
public class XBridgeFabricServer implements DedicatedServerModInitializer {

    /**
     * Keyed by the packetevents channel object; the packet listener adds a nonce when it sends a
     * challenge and removes it on the matching response or on disconnect.
     */
    private final Map<Object, byte[]> pendingNonces = new ConcurrentHashMap<>();
    /**
     * Verified identities keyed by their assigned UUID; filled by the packet listener after a
     * token check and read by the commands.
     */
    private final Map<UUID, XBridgeIdentity> verifiedPlayers = new ConcurrentHashMap<>();
    private XBridgeConfig config;
    private SkinHandler skinHandler;
    /**
     * volatile because it is written from the SERVER_STARTING callback and read on network
     * threads, where the packet listener passes it as the executor for the final login step.
     */
    private volatile MinecraftServer minecraftServer;

    @Override
    public void onInitializeServer() {
        Path configDir = FabricLoader.getInstance().getConfigDir().resolve("xbridge");
        KeyPair keyPair;
        try {
            config = XBridgeConfig.load(configDir.resolve("config.json"));
            skinHandler = new SkinHandler(configDir, config);
            // A new key pair is made on each start, so a client can only answer a challenge sent
            // during the current run.
            keyPair = CryptoUtils.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException("XBridge could not start: " + e.getMessage(), e);
        }

        // Until SERVER_STARTING fires, getMinecraftServer returns null.
        ServerLifecycleEvents.SERVER_STARTING.register(starting -> minecraftServer = starting);
        PacketEvents.getAPI().getEventManager().registerListener(
                new XBridgePacketListener(this, config, skinHandler, pendingNonces, verifiedPlayers, keyPair));

        PlayerConnectionListener connectionListener = new PlayerConnectionListener(this, verifiedPlayers);
        ServerPlayConnectionEvents.JOIN.register(connectionListener);
        ServerPlayConnectionEvents.DISCONNECT.register(connectionListener);

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            XBridgeCommand.register(dispatcher, this, config, verifiedPlayers);
            XSkinCommand.register(dispatcher, this, skinHandler, verifiedPlayers);
        });

        XBridgeFabricMod.LOGGER.info("[XBridge] Server side enabled");
    }

    public XBridgeConfig getXBridgeConfig() {
        return config;
    }

    public SkinHandler getSkinHandler() {
        return skinHandler;
    }

    /** The running Minecraft server, whose thread ticks the logins. */
    public MinecraftServer getMinecraftServer() {
        return minecraftServer;
    }
}
