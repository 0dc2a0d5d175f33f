/*
 * Drives the server's part of the login handshake through packetevents. A handshake whose server
 * address contains the marker puts its channel in xbridgeClients; that client's LOGIN_START is
 * then cancelled, the server's login listener is moved by reflection into its NEGOTIATING state,
 * and a plugin request with the public key and a fresh nonce is sent. The matching plugin response
 * is checked against the stored nonce, decrypted, its XSTS token validated asynchronously with a
 * skin fetch, and then, on the server thread, the login listener gets a new GameProfile with the
 * Xbox-derived UUID, prefixed name and any signed skin, and its state is advanced. Meanwhile a
 * tick hook resets the login timer of marked channels every 100 ticks, and a disconnect clears
 * both per-channel entries.
 */
package com.zalnonia.xbridge.fabric.listener;

import com.zalnonia.xbridge.auth.CryptoUtils;
import com.zalnonia.xbridge.auth.TokenValidator;
import com.zalnonia.xbridge.config.XBridgeConfig;
import com.zalnonia.xbridge.fabric.XBridgeFabricMod;
import com.zalnonia.xbridge.fabric.XBridgeFabricServer;
import com.zalnonia.xbridge.identity.XBridgeIdentity;
import com.zalnonia.xbridge.protocol.AuthRequestPacket;
import com.zalnonia.xbridge.protocol.AuthResponsePacket;
import com.zalnonia.xbridge.protocol.ClientAuthPayload;
import com.zalnonia.xbridge.protocol.XBridgeProtocol;
import com.zalnonia.xbridge.skin.SkinHandler;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.handshaking.client.WrapperHandshakingClientHandshake;
import com.github.retrooper.packetevents.wrapper.login.client.WrapperLoginClientPluginResponse;
import com.github.retrooper.packetevents.wrapper.login.server.WrapperLoginServerPluginRequest;

import java.security.KeyPair;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Intercepts the Login phase via PacketEvents to verify XBridge clients.
 */
public class XBridgePacketListener extends PacketListenerAbstract {

    private final XBridgeFabricServer server;
    private final XBridgeConfig config;
    private final SkinHandler skinHandler;
    /**
     * Shared with the server class; holds the nonce sent to each channel until its response
     * arrives or the channel disconnects.
     */
    private final Map<Object, byte[]> pendingNonces;
    /**
     * Shared map this listener fills after a successful login, keyed by the identity's UUID.
     */
    private final Map<UUID, XBridgeIdentity> verifiedPlayers;
    /**
     * Its public key goes to clients in each challenge and its private key decrypts their
     * payloads.
     */
    private final KeyPair rsaKeyPair;
    /**
     * Channels whose handshake carried the marker; only these get the challenge and the timer
     * reset. A concurrent set because packets add to it on network threads while the tick hook
     * iterates it on the server thread.
     */
    private final Set<Object> xbridgeClients = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Read and written only in the END_SERVER_TICK callback, which counts to 100 and starts again;
     * at the normal 20 ticks per second that is a reset every five seconds.
     */
    private int tickCounter = 0;

    public XBridgePacketListener(XBridgeFabricServer server, XBridgeConfig config,
                                  SkinHandler skinHandler, Map<Object, byte[]> pendingNonces,
                                  Map<UUID, XBridgeIdentity> verifiedPlayers, KeyPair rsaKeyPair) {
        super(com.github.retrooper.packetevents.event.PacketListenerPriority.HIGH);
        this.server = server;
        this.config = config;
        this.skinHandler = skinHandler;
        this.pendingNonces = pendingNonces;
        this.verifiedPlayers = verifiedPlayers;
        this.rsaKeyPair = rsaKeyPair;

        // Tick heartbeat to prevent "Took too long to log in" kick when waiting for Bedrock auth
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK.register(mcServer -> {
            tickCounter++;
            if (tickCounter >= 100) { // Every 100 ticks
                tickCounter = 0;
                // For each marked channel the connection is taken from the pipeline handler named
                // packet_handler, its packetListener field is found up the class chain, and that
                // listener's int field tick is set back to 0.
                for (Object channelObj : xbridgeClients) {
                    // Any failure for one channel, such as a cast or access error, is swallowed so
                    // the remaining channels are still processed.
                    try {
                        io.netty.channel.Channel channel = (io.netty.channel.Channel) channelObj;
                        Object connection = channel.pipeline().get("packet_handler");
                        if (connection != null) {
                            java.lang.reflect.Field listenerField = null;
                            Class<?> clazz = connection.getClass();
                            // Each miss moves to the superclass; the walk ends at null when no
                            // class declares the field, and the reset is skipped.
                            while (clazz != null && listenerField == null) {
                                try { listenerField = clazz.getDeclaredField("packetListener"); }
                                catch (Exception ignored) { clazz = clazz.getSuperclass(); }
                            }
                            if (listenerField != null) {
                                listenerField.setAccessible(true);
                                Object loginListener = listenerField.get(connection);
                                if (loginListener != null) {
                                    java.lang.reflect.Field tickField = null;
                                    Class<?> lClazz = loginListener.getClass();
                                    while (lClazz != null && tickField == null) {
                                        try { tickField = lClazz.getDeclaredField("tick"); break; }
                                        catch (NoSuchFieldException e) { lClazz = lClazz.getSuperclass(); }
                                    }
                                    if (tickField != null) {
                                        tickField.setAccessible(true);
                                        tickField.setInt(loginListener, 0); // Reset the login tick counter
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }
        });
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        if (event.getPacketType() == PacketType.Handshaking.Client.HANDSHAKE) {
            // Mark the channel as an XBridge client and strip the marker from the address
            WrapperHandshakingClientHandshake handshake = new WrapperHandshakingClientHandshake(event);
            String serverAddress = handshake.getServerAddress();
            // A null address or one without the marker leaves the channel unmarked, so its whole
            // login follows the normal path; for a marked one every occurrence of the marker is
            // removed from the address.
            if (serverAddress != null && serverAddress.contains(com.zalnonia.xbridge.XBridgeConstants.HANDSHAKE_MARKER)) {
                xbridgeClients.add(event.getChannel());
                handshake.setServerAddress(serverAddress.replace(com.zalnonia.xbridge.XBridgeConstants.HANDSHAKE_MARKER, ""));
            }
            // Handshakes end processing here whether marked or not.
            return;
        }

        if (event.getPacketType() == PacketType.Login.Client.LOGIN_START) {
            // Unmarked channels reach nothing below and log in normally.
            if (xbridgeClients.contains(event.getChannel())) {
                try {
                    // Access the internal Netty channel pipeline
                    io.netty.channel.Channel channel = (io.netty.channel.Channel) event.getUser().getChannel();
                    // If the pipeline has no packet_handler entry the packet is left uncancelled
                    // for normal handling.
                    Object connection = channel.pipeline().get("packet_handler");
                    if (connection == null) return;

                    // 1. Climb the hierarchy to find the packetListener field
                    java.lang.reflect.Field packetListenerField = null;
                    Class<?> clazz = connection.getClass();
                    while (clazz != null) {
                        // This loop breaks on the first class that declares the field and ends
                        // with null after walking past Object.
                        try { packetListenerField = clazz.getDeclaredField("packetListener"); break; }
                        catch (NoSuchFieldException e) { clazz = clazz.getSuperclass(); }
                    }
                    
                    if (packetListenerField == null) return;
                    packetListenerField.setAccessible(true);
                    Object loginListener = packetListenerField.get(connection);
                    
                    // 2. Find the 'state' field inside the loginListener and switch it to NEGOTIATING
                    if (loginListener != null) {
                        java.lang.reflect.Field stateField = null;
                        Class<?> lClazz = loginListener.getClass();
                        // This walk stops before Object, so stateField stays null when no class
                        // below Object declares state.
                        while (lClazz != null && lClazz != Object.class) {
                            try { stateField = lClazz.getDeclaredField("state"); break; }
                            catch (NoSuchFieldException e) { lClazz = lClazz.getSuperclass(); }
                        }

                        if (stateField != null) {
                            stateField.setAccessible(true);
                            
                            // Get the NEGOTIATING enum value
                            Class<?> stateEnumClass = stateField.getType();
                            Object negotiatingState = null;
                            // The constant is matched by toString() against NEGOTIATING; if the
                            // field's type is not an enum, getEnumConstants returns null and the
                            // loop throws into the outer catch, which logs it.
                            for (Object enumConstant : stateEnumClass.getEnumConstants()) {
                                if (enumConstant.toString().equals("NEGOTIATING")) {
                                    negotiatingState = enumConstant;
                                    break;
                                }
                            }

                            // If no constant matches, nothing is cancelled and the server handles
                            // LOGIN_START as usual.
                            if (negotiatingState != null) {
                                stateField.set(loginListener, negotiatingState);
                                
                                // Keep the server from handling LOGIN_START itself
                                event.setCancelled(true);

                                // Send the plugin request
                                try {
                                    AuthRequestPacket request = AuthRequestPacket.create(rsaKeyPair.getPublic().getEncoded());
                                    // The nonce is stored under the same channel object that the
                                    // response branch and onUserDisconnect use as key; a second
                                    // LOGIN_START on one channel replaces it.
                                    pendingNonces.put(event.getChannel(), request.nonce());
                                    
                                byte[] data = request.serialize();
                                
                                // Fixed large message ID for the login query
                                int messageId = 100000;
                                
                                // The request goes out on xbridge:auth, the channel the client's
                                // global receiver listens on, so the client answers with an
                                // AuthResponsePacket.
                                WrapperLoginServerPluginRequest pluginMessage = new WrapperLoginServerPluginRequest(
                                    messageId, 
                                    "xbridge:auth", 
                                    data
                                );
                                    
                                    event.getUser().sendPacket(pluginMessage);
                                    if (config.isDebugLogging()) {
                                        XBridgeFabricMod.LOGGER.info("[XBridge] Sent Login phase auth challenge to " + event.getUser().getAddress());
                                    }
                                } catch (Exception sendEx) {
                                    // A send failure is only logged; the nonce stays stored until
                                    // the channel disconnects.
                                    XBridgeFabricMod.LOGGER.error("Failed to send login auth request: " + sendEx.getMessage());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    XBridgeFabricMod.LOGGER.error("[XBridge] Failed to intercept LOGIN_START: " + e.getMessage());
                }
            }
        }
        else if (event.getPacketType() == PacketType.Login.Client.LOGIN_PLUGIN_RESPONSE) {
            WrapperLoginClientPluginResponse response = new WrapperLoginClientPluginResponse(event);
            // Unsuccessful or empty responses, such as a client that answered with no data, return
            // without cancelling and pass on untouched.
            if (!response.isSuccessful()) {
                return;
            }

            byte[] data = response.getData();
            if (data == null || data.length == 0) {
                return;
            }

            byte packetId = XBridgeProtocol.identifyPacket(data);
            // Only auth-response packets on a channel with a stored nonce are taken over, and the
            // event is cancelled before decoding so the server does not handle this response
            // itself.
            if (packetId == com.zalnonia.xbridge.XBridgeConstants.PACKET_AUTH_RESPONSE) {
                if (pendingNonces.containsKey(event.getChannel())) {
                    event.setCancelled(true);

                    try {
                        AuthResponsePacket authResponse = AuthResponsePacket.deserialize(data);
                        // remove makes each nonce single-use: a repeated response on the same
                        // channel fails the containsKey check above and is not intercepted.
                        byte[] expectedNonce = pendingNonces.remove(event.getChannel());
                        
                        // MessageDigest.isEqual compares without stopping at the first differing
                        // byte; a missing or mismatched nonce closes the connection.
                        if (expectedNonce != null && java.security.MessageDigest.isEqual(expectedNonce, authResponse.nonce())) {
                            // The payload is decrypted with this run's private key and parsed into
                            // the token and user hash the client packed.
                            byte[] decryptedReq = CryptoUtils.decrypt(authResponse.encryptedPayload(), rsaKeyPair.getPrivate());
                            ClientAuthPayload payload = ClientAuthPayload.deserialize(decryptedReq);
                            
                            // Verify the XSTS token
                            TokenValidator.validateAsync(payload.xstsToken(), payload.userHash()).thenCompose(tokenResult -> {
                                // A failed validation skips the skin step and passes the invalid
                                // result straight through.
                                if (!tokenResult.valid()) return java.util.concurrent.CompletableFuture.completedFuture(tokenResult);

                                // Bedrock identity verified. Fetch and cache skin immediately for Login-phase GameProfile injection
                                String uuidStr = com.zalnonia.xbridge.identity.XuidUtils.fromXuid(tokenResult.xuid()).toString();
                                if (skinHandler.hasCachedSkin(uuidStr)) {
                                    return java.util.concurrent.CompletableFuture.completedFuture(tokenResult);
                                }
                                
                                // A failed fetch is mapped to null and the token result is
                                // returned anyway, so a skin problem does not block the login.
                                return skinHandler.fetchBedrockSkin(uuidStr, tokenResult.xuid())
                                    .exceptionally(ex -> null)
                                    .thenApply(skin -> tokenResult);
                            }).exceptionally(ex -> null).thenAcceptAsync(tokenResult -> {
                                // An exception anywhere in validation became null in the chain,
                                // and null or an invalid result both close the connection.
                                if (tokenResult != null && tokenResult.valid()) {
                                    try {
                                        String xuidStr = String.valueOf(tokenResult.xuid());
                                        // The allow check uses the XUID as a decimal string; a
                                        // refused player is disconnected before any profile or map
                                        // change.
                                        if (!config.isAllowed(xuidStr)) {
                                            event.getUser().closeConnection();
                                            return;
                                        }

                                        // 3. Prepare the real GameProfile
                                        com.zalnonia.xbridge.auth.XboxAuthResult result = new com.zalnonia.xbridge.auth.XboxAuthResult(payload.xstsToken(), payload.userHash(), tokenResult.xuid(), tokenResult.gamertag());
                                        XBridgeIdentity identity = XBridgeIdentity.fromAuthResult(result, config.getUsernamePrefix());
                                        
                                        // Access the Login Listener
                                        io.netty.channel.Channel channel = (io.netty.channel.Channel) event.getUser().getChannel();
                                        // The connection is looked up again from the pipeline as
                                        // at LOGIN_START; if no packetListener field is found the
                                        // step returns without changing anything.
                                        Object connection = channel.pipeline().get("packet_handler");
                                        java.lang.reflect.Field packetListenerField = null;
                                        Class<?> clazz = connection.getClass();
                                        while (clazz != null) {
                                            try { packetListenerField = clazz.getDeclaredField("packetListener"); break; }
                                            catch (Exception e) { clazz = clazz.getSuperclass(); }
                                        }
                                        if (packetListenerField == null) return;
                                        packetListenerField.setAccessible(true);
                                        Object loginListener = packetListenerField.get(connection);

                                        // Create the new GameProfile
                                        Class<?> gameProfileClass = Class.forName("com.mojang.authlib.GameProfile");
                                        Object realProfile = null;
                                        boolean isRecord = false;
                                        
                                        try { gameProfileClass.getMethod("properties"); isRecord = true; } 
                                        catch (NoSuchMethodException ignored) { isRecord = false; }

                                        // A null or unsigned skin adds no textures property, so
                                        // the profile carries only UUID and name.
                                        try {
                                            // 1. Get Bedrock skin from cache
                                            com.zalnonia.xbridge.skin.SkinData skin = skinHandler.getCachedSkin(identity.floodgateUuid().toString());
                                            
                                            // 2. Construct Profile with Skin support via Multimap
                                            if (isRecord) {
                                                Class<?> linkedHashMultimapClass = Class.forName("com.google.common.collect.LinkedHashMultimap");
                                                // The multimap is made by its static create factory,
                                                // filled, and then wrapped through PropertyMap's
                                                // Multimap constructor.
                                                Object multimap = linkedHashMultimapClass.getMethod("create").invoke(null);
                                                
                                                if (skin != null && skin.isSigned()) {
                                                    Class<?> propertyClass = Class.forName("com.mojang.authlib.properties.Property");
                                                    Object property = propertyClass.getConstructor(String.class, String.class, String.class)
                                                        .newInstance("textures", skin.value(), skin.signature());
                                                    
                                                    // Find 'put' method (Multimap.put(K, V))
                                                    java.lang.reflect.Method putMethod = null;
                                                    // put is chosen by name and parameter count from the
                                                    // public methods, and the first match is used; if
                                                    // none is found the textures property is left out
                                                    // without an error.
                                                    for (java.lang.reflect.Method m : multimap.getClass().getMethods()) {
                                                        if (m.getName().equals("put") && m.getParameterCount() == 2) {
                                                            putMethod = m; break;
                                                        }
                                                    }
                                                    if (putMethod != null) putMethod.invoke(multimap, "textures", property);
                                                }
                                                
                                                Class<?> propertyMapClass = Class.forName("com.mojang.authlib.properties.PropertyMap");
                                                Class<?> multimapClass = Class.forName("com.google.common.collect.Multimap");
                                                Object propertyMap = propertyMapClass.getConstructor(multimapClass).newInstance(multimap);
                                                
                                                // Build the profile with the Floodgate UUID and prefixed name
                                                realProfile = gameProfileClass.getConstructor(UUID.class, String.class, propertyMapClass)
                                                    .newInstance(identity.floodgateUuid(), identity.prefixedName(), propertyMap);
                                            } else {
                                                // Construct basic profile first
                                                realProfile = gameProfileClass.getConstructor(UUID.class, String.class)
                                                    .newInstance(identity.floodgateUuid(), identity.prefixedName());
                                                
                                                // Inject skin property if available
                                                if (skin != null && skin.isSigned()) {
                                                    Object propertyMap = gameProfileClass.getMethod("getProperties").invoke(realProfile);
                                                    Class<?> propertyClass = Class.forName("com.mojang.authlib.properties.Property");
                                                    Object property = propertyClass.getConstructor(String.class, String.class, String.class)
                                                        .newInstance("textures", skin.value(), skin.signature());
                                                    
                                                    // Find the first two-argument 'put' method
                                                    java.lang.reflect.Method putMethod = null;
                                                    for (java.lang.reflect.Method m : propertyMap.getClass().getMethods()) {
                                                        if (m.getName().equals("put") && m.getParameterCount() == 2) {
                                                            putMethod = m; break;
                                                        }
                                                    }
                                                    if (putMethod != null) putMethod.invoke(propertyMap, "textures", property);
                                                }
                                            }
                                        } catch (Exception skinEx) { 
                                            // If the skin step fails before any profile exists, a
                                            // bare profile with UUID and name is built so the
                                            // login can go on; a profile already built is kept.
                                            XBridgeFabricMod.LOGGER.error("Failed to inject Bedrock skin", skinEx);
                                            if (realProfile == null) {
                                                realProfile = gameProfileClass.getConstructor(UUID.class, String.class).newInstance(identity.floodgateUuid(), identity.prefixedName());
                                            }
                                        }
                                        
                                        // The identity is stored under its UUID, the key that list
                                        // and info look up, before the profile is written into the
                                        // listener.
                                        verifiedPlayers.put(identity.floodgateUuid(), identity);

                                        // Inject GameProfile into the login listener (trying both field names)
                                        java.lang.reflect.Field profileField = null;
                                        // Each class level is searched for gameProfile, then
                                        // authenticatedProfile, before moving to its superclass;
                                        // the first hit wins and a miss at every level skips the
                                        // write.
                                        Class<?> lClazz = loginListener.getClass();
                                        while (lClazz != null && profileField == null) {
                                            for (String name : new String[]{"gameProfile", "authenticatedProfile"}) {
                                                try { profileField = lClazz.getDeclaredField(name); break; }
                                                catch (NoSuchFieldException e) { }
                                            }
                                            if (profileField == null) lClazz = lClazz.getSuperclass();
                                        }
                                        if (profileField != null) {
                                            profileField.setAccessible(true);
                                            profileField.set(loginListener, realProfile);
                                        }

                                        // Update the state to READY_TO_ACCEPT or VERIFYING, whichever is found first.
                                        java.lang.reflect.Field stateField = null;
                                        Class<?> listenerClass = loginListener.getClass();
                                        while (listenerClass != null && stateField == null) {
                                            try { stateField = listenerClass.getDeclaredField("state"); break; }
                                            catch (NoSuchFieldException e) { listenerClass = listenerClass.getSuperclass(); }
                                        }
                                        if (stateField != null) {
                                            stateField.setAccessible(true);
                                            // Constants are checked in declaration order, so if
                                            // VERIFYING is declared before READY_TO_ACCEPT,
                                            // VERIFYING is the one set.
                                            for (Object enumConstant : stateField.getType().getEnumConstants()) {
                                                if (enumConstant.toString().equals("READY_TO_ACCEPT") || 
                                                    enumConstant.toString().equals("VERIFYING")) {
                                                    stateField.set(loginListener, enumConstant);
                                                    break;
                                                }
                                            }
                                        }
                                        
                                        // Force a tick if supported to process the succeeded auth immediately
                                        try { loginListener.getClass().getMethod("tick").invoke(loginListener); } catch (Exception e) { /* Ignore if not present */ }
                                        
                                        XBridgeFabricMod.LOGGER.info("[XBridge] Login Phase Auth Success for " + identity.prefixedName());

                                    } catch (Exception profEx) {
                                        // Any failure while building or injecting the profile
                                        // closes the connection.
                                        XBridgeFabricMod.LOGGER.error("Failed to inject real profile: " + profEx.getMessage());
                                        event.getUser().closeConnection();
                                    }
                                } else {
                                    event.getUser().closeConnection();
                                }
                            }, server.getMinecraftServer()); // the server thread ticks the login listener, so change it there
                        } else {
                            // Reached when the stored nonce is missing or does not match.
                            event.getUser().closeConnection();
                        }
                    } catch (Exception e) {
                        // Decoding or decryption errors also close the connection; by then the
                        // nonce has been removed, unless deserialize threw before the remove call.
                        event.getUser().closeConnection();
                    }
                }
            }
        }
    }

    /**
     * True only for the same channel object that was stored when its handshake carried the marker.
     */
    public boolean isXbridgeClient(io.netty.channel.Channel channel) {
        return xbridgeClients.contains(channel);
    }

    @Override
    public void onUserDisconnect(com.github.retrooper.packetevents.event.UserDisconnectEvent event) {
        // Both per-channel entries are dropped when a user disconnects, so neither set keeps
        // channels of closed connections; verifiedPlayers is not touched here.
        Object rawChannel = event.getUser() != null ? event.getUser().getChannel() : null;
        if (rawChannel != null) {
            pendingNonces.remove(rawChannel);
            xbridgeClients.remove(rawChannel);
        }
    }
}
