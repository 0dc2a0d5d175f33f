/*
 * Performs XBridge login authentication at the packet level for clients whose handshake address
 * carries the XBridge marker. A tagged channel's LOGIN_START is cancelled and the server's login
 * listener is forced into its NEGOTIATING state by reflection; then a login plugin request with
 * message id 100000 sends the client the RSA public key and a nonce. The client's response is
 * checked against the stored nonce and decrypted with the private key, and its XSTS token is
 * validated asynchronously while the skin is fetched. On the server thread, the resulting
 * GameProfile and a ready state are written into the login listener. The per-channel tag set and
 * nonce map tie the three packet steps together, and onUserDisconnect clears both.
 */
package com.zalnonia.xbridge.paper.listener;

import com.zalnonia.xbridge.XBridgeConstants;
import com.zalnonia.xbridge.auth.CryptoUtils;
import com.zalnonia.xbridge.auth.TokenValidator;
import com.zalnonia.xbridge.auth.XboxAuthResult;
import com.zalnonia.xbridge.config.XBridgeConfig;
import com.zalnonia.xbridge.identity.XBridgeIdentity;
import com.zalnonia.xbridge.identity.XuidUtils;
import com.zalnonia.xbridge.libs.packetevents.event.PacketListenerAbstract;
import com.zalnonia.xbridge.libs.packetevents.event.PacketListenerPriority;
import com.zalnonia.xbridge.libs.packetevents.event.PacketReceiveEvent;
import com.zalnonia.xbridge.libs.packetevents.event.PacketSendEvent;
import com.zalnonia.xbridge.libs.packetevents.event.UserConnectEvent;
import com.zalnonia.xbridge.libs.packetevents.event.UserDisconnectEvent;
import com.zalnonia.xbridge.libs.packetevents.protocol.packettype.PacketType;
import com.zalnonia.xbridge.libs.packetevents.wrapper.configuration.server.WrapperConfigServerPluginMessage;
import com.zalnonia.xbridge.libs.packetevents.wrapper.handshaking.client.WrapperHandshakingClientHandshake;
import com.zalnonia.xbridge.libs.packetevents.wrapper.login.client.WrapperLoginClientPluginResponse;
import com.zalnonia.xbridge.libs.packetevents.wrapper.login.server.WrapperLoginServerPluginRequest;
import com.zalnonia.xbridge.paper.XBridgePaperPlugin;
import com.zalnonia.xbridge.protocol.AuthRequestPacket;
import com.zalnonia.xbridge.protocol.AuthResponsePacket;
import com.zalnonia.xbridge.protocol.AuthResultPacket;
import com.zalnonia.xbridge.protocol.ClientAuthPayload;
import com.zalnonia.xbridge.protocol.XBridgeProtocol;
import com.zalnonia.xbridge.skin.SkinData;
import com.zalnonia.xbridge.skin.SkinHandler;
import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import io.netty.channel.Channel;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

/**
 * Core PacketEvents listener for XBridge authentication.
 *
 * Intercepts the login flow:
 *   1. Handshake carries the XBridge marker → channel is tagged as an XBridge client
 *   2. LOGIN_START from a tagged client → hold login, send auth request to client
 *   3. Client responds → decrypt payload, validate XSTS token, resolve skin
 *   4. If valid → inject GameProfile, let login continue
 *   5. If invalid → disconnect
 */
public class XBridgePacketListener extends PacketListenerAbstract {

    private final XBridgePaperPlugin plugin;
    private final XBridgeConfig config;
    private final SkinHandler skinHandler;
    /**
     * Keyed by the PacketEvents channel object; an entry is written when the auth request is sent
     * and removed on the matching response or on disconnect, so each nonce can be used only once.
     */
    private final Map<Object, byte[]> pendingNonces;
    /**
     * Keyed by Floodgate UUID; this class only adds entries, on successful authentication.
     */
    private final Map<UUID, XBridgeIdentity> verifiedPlayers;
    /**
     * The public key goes to the client inside the auth request; the private key decrypts the
     * client's payload.
     */
    private final KeyPair rsaKeyPair;

    public XBridgePacketListener(
            XBridgePaperPlugin plugin,
            XBridgeConfig config,
            SkinHandler skinHandler,
            Map<Object, byte[]> pendingNonces,
            Map<UUID, XBridgeIdentity> verifiedPlayers,
            KeyPair rsaKeyPair) {
        super(PacketListenerPriority.HIGH);
        this.plugin = plugin;
        this.config = config;
        this.skinHandler = skinHandler;
        this.pendingNonces = pendingNonces;
        this.verifiedPlayers = verifiedPlayers;
        this.rsaKeyPair = rsaKeyPair;
    }

    /**
     * Track channels that have been tagged as XBridge clients during the Handshake phase.
     */
    private final Set<Object> xbridgeClients = ConcurrentHashMap.newKeySet();

    @Override
    public void onPacketSend(PacketSendEvent event) {
        // Nothing to do here
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        // ── 1. Handshake Interception: Intercept XBridge marker ──
        if (event.getPacketType() == PacketType.Handshaking.Client.HANDSHAKE) {
            var handshake = new WrapperHandshakingClientHandshake(event);
            String serverAddress = handshake.getServerAddress();
            // The marker may appear anywhere in the address; every occurrence is removed before
            // the server handles the handshake, so the server sees only the address without the
            // marker.
            if (serverAddress != null && serverAddress.contains(XBridgeConstants.HANDSHAKE_MARKER)) {
                xbridgeClients.add(event.getChannel());
                handshake.setServerAddress(serverAddress.replace(XBridgeConstants.HANDSHAKE_MARKER, ""));
            }
            // Handshake handling ends here for every client; the packet is never cancelled, only
            // rewritten.
            return;
        }

        // ── 2. Inject Login Phase Cancellation on LOGIN_START ──
        if (event.getPacketType() == PacketType.Login.Client.LOGIN_START) {
            // Channels not tagged during the handshake keep the normal login path untouched.
            if (!xbridgeClients.contains(event.getChannel())) return;

            try {
                // Get inner Netty handler to manipulate the channel's login phase state
                Channel nettyChannel = (Channel) event.getUser().getChannel();
                // The "packet_handler" pipeline entry is the server's connection object; if it is
                // missing, the method returns before cancelling anything, so login continues
                // normally.
                Object connection = nettyChannel.pipeline().get("packet_handler");
                if (connection == null) return;

                // Get private field "packetListener"
                Field packetListenerField = connection.getClass().getDeclaredField("packetListener");
                packetListenerField.setAccessible(true);
                Object loginListener = packetListenerField.get(connection);
                if (loginListener == null) return;

                // Find private field "state" in the listener class or one of its superclasses
                Class<?> listenerClass = loginListener.getClass();
                Field stateField = null;
                // Walks up the class hierarchy until a field named "state" is found, stopping at
                // Object; stateField stays null if no class declares it.
                while (listenerClass != null && listenerClass != Object.class) {
                    try {
                        stateField = listenerClass.getDeclaredField("state");
                        break;
                    } catch (NoSuchFieldException ignored) {
                        listenerClass = listenerClass.getSuperclass();
                    }
                }

                if (stateField != null) {
                    stateField.setAccessible(true);
                    Class<?> stateEnumClass = stateField.getType();
                    Object negotiatingState = null;
                    // The state constant is matched by its toString name; if no constant is named
                    // NEGOTIATING, nothing is changed or cancelled, and the login goes on as
                    // usual.
                    for (Object enumValue : stateEnumClass.getEnumConstants()) {
                        if (enumValue.toString().equals("NEGOTIATING")) {
                            negotiatingState = enumValue;
                            break;
                        }
                    }

                    if (negotiatingState != null) {
                        // Set state to NEGOTIATING to prevent Minecraft from finishing login
                        stateField.set(loginListener, negotiatingState);
                        // Cancelling keeps the server from processing this LOGIN_START; the login
                        // only moves forward again from the response handler below.
                        event.setCancelled(true);

                        // Send the custom auth request via a login plugin request packet (ID 100000)
                        try {
                            var authRequest = AuthRequestPacket.create(rsaKeyPair.getPublic().getEncoded());
                            // The nonce is stored before the request is sent, so a response that
                            // arrives immediately can already find it under this channel.
                            pendingNonces.put(event.getChannel(), authRequest.nonce());

                            byte[] data = authRequest.serialize();
                            // Message id 100000 pairs this request with the response branch below,
                            // which ignores any other id.
                            var packet = new WrapperLoginServerPluginRequest(100000, "xbridge:auth", data);
                            event.getUser().sendPacket(packet);

                            if (config.isDebugLogging()) {
                                plugin.getLogger().info("[XBridge] Sent Login phase auth challenge to " + event.getUser().getAddress());
                            }
                        } catch (Exception e) {
                            plugin.getLogger().severe("Failed to send login auth request: " + e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().severe("[XBridge] Failed to intercept LOGIN_START: " + e.getMessage());
            }
            return;
        }

        // ── 3. Login Plugin Response Handling ──
        if (event.getPacketType() == PacketType.Login.Client.LOGIN_PLUGIN_RESPONSE) {
            var response = new WrapperLoginClientPluginResponse(event);
            // Plugin responses with other ids are left uncancelled for whatever sent those
            // requests.
            if (response.getMessageId() != 100000) return;

            // From here on, the response is kept from the server whatever its content.
            event.setCancelled(true);

            // A response the client marked unsuccessful is dropped without closing the connection
            // or touching the stored nonce.
            if (!response.isSuccessful()) {
                return; // Drop failed responses
            }

            byte[] data = response.getData();
            if (data == null || data.length == 0) return;

            // The first byte of the data names the packet type; data of any other type is ignored
            // after being cancelled.
            byte packetId = XBridgeProtocol.identifyPacket(data);
            if (packetId == XBridgeConstants.PACKET_AUTH_RESPONSE) {
                try {
                    var authResp = AuthResponsePacket.deserialize(data);
                    // Removing rather than reading makes the nonce one-shot: a replayed response
                    // on the same channel finds null and closes the connection.
                    // MessageDigest.isEqual compares in time that does not depend on where the
                    // bytes differ.
                    byte[] expectedNonce = pendingNonces.remove(event.getChannel());
                    if (expectedNonce == null || !MessageDigest.isEqual(expectedNonce, authResp.nonce())) {
                        event.getUser().closeConnection();
                        return;
                    }

                    // Decrypt with RSA
                    byte[] decrypted = CryptoUtils.decrypt(authResp.encryptedPayload(), rsaKeyPair.getPrivate());
                    // The decrypted payload carries the XSTS token and user hash that the
                    // validator checks.
                    var clientPayload = ClientAuthPayload.deserialize(decrypted);

                    // Asynchronously validate token via XSTS
                    TokenValidator.validateAsync(clientPayload.xstsToken(), clientPayload.userHash())
                        .thenCompose(tokenResult -> {
                            // An invalid result skips the skin fetch and reaches the final stage
                            // unchanged, where it closes the connection.
                            if (!tokenResult.valid()) {
                                return CompletableFuture.completedFuture(tokenResult);
                            }

                            // Valid. Fetch the Bedrock skin unless it is already cached
                            UUID fgUuid = XuidUtils.fromXuid(tokenResult.xuid());
                            String fgUuidStr = fgUuid.toString();

                            // A cached skin means no fetch; the token result passes straight
                            // through.
                            if (skinHandler.hasCachedSkin(fgUuidStr)) {
                                return CompletableFuture.completedFuture(tokenResult);
                            }

                            // A failed skin fetch is turned into null and then replaced by the
                            // token result, so a skin problem never stops the login; the player
                            // just gets no skin from the cache later.
                            return skinHandler.fetchBedrockSkin(fgUuidStr, tokenResult.xuid())
                                .exceptionally(ex -> null)
                                .thenApply(skin -> tokenResult);
                        })
                        .exceptionally(ex -> null)
                        // The login listener is ticked on the server thread, so it is changed there too
                        .thenAcceptAsync(tokenResult -> {
                            // A null result means validation or an earlier stage threw, since the
                            // exceptionally step maps any exception to null; that case and an
                            // invalid token both close the connection.
                            if (tokenResult == null || !tokenResult.valid()) {
                                event.getUser().closeConnection();
                                return;
                            }

                            try {
                                String xuidStr = String.valueOf(tokenResult.xuid());
                                // The allow check uses the XUID as a decimal string; a refused
                                // XUID closes the connection before any profile is built or
                                // registered.
                                if (!config.isAllowed(xuidStr)) {
                                    event.getUser().closeConnection();
                                    return;
                                }

                                // Build identity
                                var xboxResult = new XboxAuthResult(clientPayload.xstsToken(), clientPayload.userHash(), tokenResult.xuid(), tokenResult.gamertag());
                                // The identity gives both the Floodgate UUID and the prefixed name
                                // that become the player's profile.
                                var identity = XBridgeIdentity.fromAuthResult(xboxResult, config.getUsernamePrefix());

                                // Inject the real GameProfile into the internal packet listener using reflection
                                Channel nettyChannel = (Channel) event.getUser().getChannel();
                                // Unlike the LOGIN_START step, there are no null checks here; a
                                // missing handler or listener throws, and the catch below closes
                                // the connection.
                                Object connection = nettyChannel.pipeline().get("packet_handler");
                                Field plField = connection.getClass().getDeclaredField("packetListener");
                                plField.setAccessible(true);
                                Object loginListener = plField.get(connection);

                                // Construct PlayerProfile via Bukkit
                                PlayerProfile profile = Bukkit.createProfile(identity.floodgateUuid(), identity.prefixedName());

                                // Register the verified identity
                                verifiedPlayers.put(identity.floodgateUuid(), identity);

                                // Inject skins
                                try {
                                    var cachedSkin = skinHandler.getCachedSkin(identity.floodgateUuid().toString());
                                    // Only a signed cached skin is applied; an unsigned or missing
                                    // one leaves the profile without textures, and any error here
                                    // is only logged.
                                    if (cachedSkin != null && cachedSkin.isSigned()) {
                                        profile.setProperty(new ProfileProperty(
                                            "textures",
                                            cachedSkin.value(),
                                            cachedSkin.signature()
                                        ));
                                    }
                                } catch (Exception ex) {
                                    plugin.getLogger().warning("Failed to inject Bedrock skin: " + ex.getMessage());
                                }

                                // Extract the underlying GameProfile using reflection
                                Object realProfile = null;
                                // The first public no-argument method whose return type is named
                                // GameProfile supplies the underlying profile, matched by simple
                                // name rather than by class.
                                for (var m : profile.getClass().getMethods()) {
                                    if (m.getReturnType().getSimpleName().equals("GameProfile") && m.getParameterCount() == 0) {
                                        realProfile = m.invoke(profile);
                                        break;
                                    }
                                }

                                if (realProfile != null) {
                                    // Inject profile into loginListener.authenticatedProfile
                                    Field authField = null;
                                    Class<?> cls = loginListener.getClass();
                                    // Walks up to the top of the hierarchy; if no class declares
                                    // authenticatedProfile, no profile is written, but the state
                                    // change and tick below still run.
                                    while (cls != null) {
                                        try {
                                            authField = cls.getDeclaredField("authenticatedProfile");
                                            break;
                                        } catch (NoSuchFieldException ignored) {
                                            cls = cls.getSuperclass();
                                        }
                                    }
                                    if (authField != null) {
                                        authField.setAccessible(true);
                                        authField.set(loginListener, realProfile);
                                    }

                                    // Restore login state to READY_TO_ACCEPT or VERIFYING so it proceeds
                                    Field stateField = null;
                                    cls = loginListener.getClass();
                                    while (cls != null) {
                                        try {
                                            stateField = cls.getDeclaredField("state");
                                            break;
                                        } catch (NoSuchFieldException ignored) {
                                            cls = cls.getSuperclass();
                                        }
                                    }
                                    if (stateField != null) {
                                        stateField.setAccessible(true);
                                        Class<?> stateEnum = stateField.getType();
                                        // Constants are checked in declaration order, and the
                                        // first one named READY_TO_ACCEPT or VERIFYING is set; if
                                        // neither exists, the state stays NEGOTIATING.
                                        for (Object val : stateEnum.getEnumConstants()) {
                                            if (val.toString().equals("READY_TO_ACCEPT") || val.toString().equals("VERIFYING")) {
                                                stateField.set(loginListener, val);
                                                break;
                                            }
                                        }
                                    }

                                    // Tick the login listener so the login proceeds
                                    try {
                                        // Only a public method named tick is found by getMethod;
                                        // any failure to find or run it is ignored, and the
                                        // profile and state written above stay in place.
                                        Method tickMethod = loginListener.getClass().getMethod("tick");
                                        tickMethod.invoke(loginListener);
                                    } catch (Exception ignored) {}

                                    plugin.getLogger().info("[XBridge] Login Phase Auth Success for " + identity.prefixedName());
                                } else {
                                    // Without a GameProfile there is nothing to inject, so the
                                    // connection is closed rather than leaving the login stuck in
                                    // its forced state.
                                    plugin.getLogger().severe("Could not extract GameProfile from PlayerProfile! Cancelling login.");
                                    event.getUser().closeConnection();
                                }

                            } catch (Exception e) {
                                // Any reflection or profile error on the server thread ends the
                                // login by closing the connection.
                                plugin.getLogger().severe("Failed to inject real profile: " + e.getMessage());
                                event.getUser().closeConnection();
                            }
                        }, task -> Bukkit.getScheduler().runTask(plugin, task));
                } catch (Exception e) {
                    // Deserialization, nonce or decryption failures before the async chain starts
                    // close the connection; the nonce has already been removed by then.
                    event.getUser().closeConnection();
                }
            }
            // Every other packet type passes through this method without effect.
            return;
        }
    }

    @Override
    public void onUserConnect(UserConnectEvent event) {
        // Nothing to do here
    }

    @Override
    public void onUserDisconnect(UserDisconnectEvent event) {
        // The user may be null on disconnect; when a channel is known, both per-channel entries
        // are dropped so a tag or nonce never outlives its connection.
        var channel = event.getUser() != null ? event.getUser().getChannel() : null;
        if (channel != null) {
            pendingNonces.remove(channel);
            xbridgeClients.remove(channel);
        }
    }



    /**
     * Inject a custom GameProfile into the player's login listener using reflection.
     *
     * This replaces the internal GameProfile that Minecraft tracks during login,
     * so the player enters the game with their prefixed name, their Floodgate UUID
     * and Bedrock skin.
     */
    private void injectGameProfile(PacketReceiveEvent event, PendingAuth auth) throws Exception {
        // Get the Netty channel and its pipeline
        Channel nettyChannel = (Channel) event.getUser().getChannel();
        Object handler = nettyChannel.pipeline().get("packet_handler");
        if (handler == null) {
            plugin.getLogger().warning("[XBridge] Could not find packet_handler in pipeline");
            return;
        }

        // Navigate up to find the packetListener field
        Object packetListener = null;
        Class<?> clazz = handler.getClass();
        while (clazz != null && packetListener == null) {
            try {
                Field pl = clazz.getDeclaredField("packetListener");
                pl.setAccessible(true);
                packetListener = pl.get(handler);
            } catch (NoSuchFieldException ignored) {
                clazz = clazz.getSuperclass();
            }
        }

        if (packetListener == null) {
            plugin.getLogger().warning("[XBridge] Could not find packetListener field on " + handler.getClass().getName());
            return;
        }

        // Try multiple candidate field names for the profile
        Field profileField = null;
        clazz = packetListener.getClass();
        String[] candidateFields = {"gameProfile", "authenticatedProfile", "profile", "playerProfile"};

        while (clazz != null && profileField == null) {
            for (String fieldName : candidateFields) {
                try {
                    profileField = clazz.getDeclaredField(fieldName);
                    break;
                } catch (NoSuchFieldException ignored) {
                    continue;
                }
            }
            // Try the superclass if not found at this level
            if (profileField == null) {
                clazz = clazz.getSuperclass();
            }
        }

        if (profileField == null) {
            plugin.getLogger().warning("[XBridge] Could not find GameProfile field on "
                + packetListener.getClass().getName()
                + ". Falling back to LoginSuccess-only injection.");

            // Walk the hierarchy to list all fields for debugging
            clazz = packetListener.getClass();
            while (clazz != null) {
                plugin.getLogger().info("Fields in " + clazz.getName() + ":");
                for (Field f : clazz.getDeclaredFields()) {
                    plugin.getLogger().info(" - " + f.getName() + " (" + f.getType().getName() + ")");
                }
                clazz = clazz.getSuperclass();
            }
            return;
        }

        profileField.setAccessible(true);

        // Create the new GameProfile with the Floodgate UUID and prefixed name
        UUID uuid = auth.identity.floodgateUuid();
        String username = auth.identity.prefixedName();

        // Build the authlib GameProfile via reflection
        Class<?> gameProfileClass = Class.forName("com.mojang.authlib.GameProfile");
        Object newProfile = gameProfileClass.getConstructor(UUID.class, String.class).newInstance(uuid, username);

        // Inject skin data if available
        SkinData skin = skinHandler.getCachedSkin(uuid.toString());
        if (skin != null && skin.isSigned()) {
            Object propertyMap = gameProfileClass.getMethod("getProperties").invoke(newProfile);
            Class<?> propertyClass = Class.forName("com.mojang.authlib.properties.Property");
            Object property = propertyClass.getConstructor(String.class, String.class, String.class)
                .newInstance("textures", skin.value(), skin.signature());
            propertyMap.getClass().getMethod("put", Object.class, Object.class)
                .invoke(propertyMap, "textures", property);
        }

        // Replace the profile
        profileField.set(packetListener, newProfile);

        if (config.isDebugLogging()) {
            plugin.getLogger().info("[XBridge] Injected GameProfile for " + username
                + " (UUID: " + uuid + ") into " + packetListener.getClass().getSimpleName());
        }
    }

    /**
     * Send an auth result packet to the client via a configuration plugin message.
     */
    private void sendAuthResult(PacketReceiveEvent event, AuthResultPacket result) {
        try {
            byte[] data = result.serialize();

            // Send as a configuration plugin message on the custom XBridge channel
            var channel = "xbridge:auth";
            var packet = new WrapperConfigServerPluginMessage(channel, data);
            event.getUser().sendPacket(packet);

            if (!result.isSuccess()) {
                // Close connection after sending error
                event.getUser().closeConnection();
            }
        } catch (IOException e) {
            plugin.getLogger().severe("[XBRIDGE-004] Failed to send auth result: " + e.getMessage());
        }
    }

    private record PendingAuth(XBridgeIdentity identity, String skinUrl) {}
}
