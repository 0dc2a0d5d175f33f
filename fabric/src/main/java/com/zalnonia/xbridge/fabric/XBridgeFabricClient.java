/*
 * Sets up the client side of the Xbox login bridge: it loads client.json, starts the Microsoft
 * token handler, registers configuration-phase payload types, adds an "Xbox Login" button to the
 * multiplayer screen, and answers the server's login queries on the xbridge:auth channel. The
 * button starts an interactive sign-in through authHandler, whose cached tokens the login receiver
 * later reuses through tryRefreshAsync, so a player signs in from the menu before joining. During
 * login, a request packet is turned into an encrypted response carrying the XSTS token and user
 * hash, while a result packet is only logged. Both authHandler and config are set once in
 * onInitializeClient and read by every later step.
 */
package com.zalnonia.xbridge.fabric;

import com.zalnonia.xbridge.XBridgeConstants;
import com.zalnonia.xbridge.auth.CryptoUtils;
import com.zalnonia.xbridge.auth.MicrosoftAuthHandler;
import com.zalnonia.xbridge.config.XBridgeConfig;
import com.zalnonia.xbridge.protocol.AuthRequestPacket;
import com.zalnonia.xbridge.protocol.AuthResponsePacket;
import com.zalnonia.xbridge.protocol.AuthResultPacket;
import com.zalnonia.xbridge.protocol.ClientAuthPayload;
import com.zalnonia.xbridge.protocol.XBridgeProtocol;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.security.PublicKey;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 🟩 XBridge Fabric Client — Client-side login plugin.
 *
 * Handles the {@code xbridge:auth} login channel:
 * 1. Receives {@link AuthRequestPacket} from the server
 * 2. Gets Xbox credentials via {@link MicrosoftAuthHandler} (cached or refreshed)
 * 3. Encrypts the client auth payload with the server's RSA public key
 * 4. Sends back the auth response
 * 5. Receives {@link AuthResultPacket} from the server
 */
public class XBridgeFabricClient implements ClientModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger("XBridge");
    /**
     * Namespaced id of the login query channel; the payload TYPE is keyed by the same id, and the
     * server listener sends its plugin request on the same "xbridge:auth" string.
     */
    private static final Identifier CHANNEL_ID = Identifier.parse("xbridge:auth");

    /**
     * Created in onInitializeClient even when its initialize() call throws, so the menu button and
     * the login receiver still reach it; it is the one source of Xbox tokens for both paths.
     */
    private MicrosoftAuthHandler authHandler;
    /**
     * Falls back to a default-constructed config when loading fails, so later getClientId and
     * getUsernamePrefix calls do not see null from this field.
     */
    private XBridgeConfig config;

    @Override
    public void onInitializeClient() {
        LOGGER.info("[XBridge] Initializing client-side XBridge...");

        // ── Load config ──────────────────────────────────────────
        Path configDir = FabricLoader.getInstance().getConfigDir().resolve("xbridge");
        Path configFile = configDir.resolve("client.json");

        // A missing or unreadable client.json does not stop start-up; the error is logged and the
        // defaults of new XBridgeConfig() are used instead.
        try {
            this.config = XBridgeConfig.load(configFile);
        } catch (Exception e) {
            LOGGER.error("[XBridge] Failed to load client config", e);
            this.config = new XBridgeConfig();
        }

        // ── Initialize auth handler ──────────────────────────────
        Path tokenCacheDir = configDir.resolve("tokens");
        // Tokens are cached under config/xbridge/tokens, next to client.json; the client id comes
        // from config, which may be the fallback defaults.
        this.authHandler = new MicrosoftAuthHandler(config.getClientId(), tokenCacheDir);
        try {
            // A failed initialize is only logged; the handler object stays in place and its later
            // calls decide what still works.
            authHandler.initialize();
        } catch (Exception e) {
            LOGGER.error("[XBridge] Failed to initialize auth handler", e);
        }

        // ── Register Payload Types ───────────────────────────────
        net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry.clientboundConfiguration().register(XBridgePayload.TYPE, XBridgePayload.STREAM_CODEC);
        // The same TYPE and codec are registered for both directions of the configuration phase,
        // so either side can decode an XBridgePayload on this id.
        net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry.serverboundConfiguration().register(XBridgePayload.TYPE, XBridgePayload.STREAM_CODEC);

        // ── Register UI Button ───────────────────────────────────
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // The button is added only to the multiplayer server list screen, each time that
            // screen finishes init, at the fixed position 5,5 with size 80x20.
            if (screen instanceof net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen) {
                net.fabricmc.fabric.api.client.screen.v1.Screens.getWidgets(screen).add(
                    net.minecraft.client.gui.components.Button.builder(
                        net.minecraft.network.chat.Component.literal("Xbox Login"), 
                        button -> triggerManualAuth()
                    ).bounds(5, 5, 80, 20).build()
                );
            }
        });

        // ── Register Login Channel Listener ──────────────────────
        ClientLoginNetworking.registerGlobalReceiver(CHANNEL_ID, (client, handler, buf, listenerAdder) -> {
            // The whole readable remainder of the query buffer is copied out, because
            // XBridgeProtocol works on a plain byte array.
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);

            // identifyPacket reads the type tag from the raw bytes; any type other than 1 or 3
            // falls through to the empty answer below.
            byte packetType = XBridgeProtocol.identifyPacket(data);

            // 1 = auth request, 3 = auth result
            if (packetType == 1) {
                return handleAuthRequestLogin(data);
            } else if (packetType == 3) {
                handleAuthResult(data);
            }
            
            // Completing with null, as for result packets and unknown types, answers the query
            // with no data.
            return CompletableFuture.completedFuture(null);
        });

        LOGGER.info("[XBridge] Client-side XBridge initialized successfully");
    }

    /**
     * Runs from the button's click handler; the async flow ends in a toast on success or failure,
     * and every UI change is posted to the client thread through execute, because the callbacks
     * may run on whichever thread completes the future.
     */
    private void triggerManualAuth() {
        LOGGER.info("[XBridge] Triggering manual Xbox authentication from menu...");
        // Two callbacks are passed: the first receives a URL to open, the second a device code
        // with its verification URI; which one is used is decided inside the handler.
        authHandler.authenticateWithFallbackAsync(
            // Browser Handler
            url -> {
                LOGGER.info("[XBridge] Interactive flow wants to open: {}", url);
                openBrowserSafely(url.toString());
            },
            // Device Code Handler (Fallback)
            dc -> {
                // Copies the user code to the clipboard and opens the verification page, so the
                // player can paste the code there; the toast repeats the same code.
                net.minecraft.client.Minecraft.getInstance().execute(() -> {
                    net.minecraft.client.Minecraft.getInstance().keyboardHandler.setClipboard(dc.userCode());
                    openBrowserSafely(dc.verificationUri());
                    net.minecraft.client.gui.components.toasts.SystemToast.add(
                        net.minecraft.client.Minecraft.getInstance().gui.toastManager(),
                        net.minecraft.client.gui.components.toasts.SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                        net.minecraft.network.chat.Component.literal("XBridge Auth"),
                        net.minecraft.network.chat.Component.literal("Code copied: " + dc.userCode())
                    );
                });
                LOGGER.info("[XBridge] Device code: {} at {}", dc.userCode(), dc.verificationUri());
            }
        ).thenAccept(res -> {
            // Success Toast
            net.minecraft.client.Minecraft.getInstance().execute(() -> {
                net.minecraft.client.gui.components.toasts.SystemToast.add(
                    net.minecraft.client.Minecraft.getInstance().gui.toastManager(),
                    net.minecraft.client.gui.components.toasts.SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                    net.minecraft.network.chat.Component.literal("XBridge Auth"),
                    net.minecraft.network.chat.Component.literal("Login successful! " + res.gamertag())
                );
            });
            LOGGER.info("[XBridge] Manual authentication successful for {}", res.gamertag());
        }).exceptionally(ex -> {
            // Error Toast
            LOGGER.error("[XBridge] Manual authentication failed", ex);
            net.minecraft.client.Minecraft.getInstance().execute(() -> {
                net.minecraft.client.gui.components.toasts.SystemToast.add(
                    net.minecraft.client.Minecraft.getInstance().gui.toastManager(),
                    net.minecraft.client.gui.components.toasts.SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                    net.minecraft.network.chat.Component.literal("XBridge Error"),
                    net.minecraft.network.chat.Component.literal("Auth failed! Check logs.")
                );
            });
            // Returning null ends the chain with a null value, so a failed sign-in goes no further
            // than this log line and toast.
            return null;
        });
    }

    /**
     * Open a URL in the system default browser.
     * Tries java.awt.Desktop first, then falls back to /usr/bin/open,
     * and finally copies the URL to the clipboard.
     */
    private void openBrowserSafely(String url) {
        // Try 1: java.awt.Desktop
        try {
            // First try is used only when AWT reports desktop support and the BROWSE action; a
            // malformed URI or browse error is logged and the next method is tried.
            if (java.awt.Desktop.isDesktopSupported()) {
                java.awt.Desktop desktop = java.awt.Desktop.getDesktop();
                if (desktop.isSupported(java.awt.Desktop.Action.BROWSE)) {
                    desktop.browse(new java.net.URI(url));
                    LOGGER.info("[XBridge] Opened browser via java.awt.Desktop.browse()");
                    return;
                }
            }
        } catch (Exception e) {
            LOGGER.warn("[XBridge] Desktop.browse failed: {}", e.getMessage());
        }

        // Try 2: macOS `open` command via ProcessBuilder
        try {
            // A successful start() counts as opened, without waiting for the process or checking
            // its exit code; if the binary is absent, start() throws and the clipboard fallback
            // runs.
            new ProcessBuilder("/usr/bin/open", url).start();
            LOGGER.info("[XBridge] Opened browser via /usr/bin/open");
            return;
        } catch (Exception e) {
            LOGGER.warn("[XBridge] /usr/bin/open failed: {}", e.getMessage());
        }

        // Try 3: Just log the URL and copy to clipboard as last resort
        LOGGER.warn("[XBridge] All browser methods failed. Copying URL to clipboard.");
        // The last resort is posted to the client thread because it touches the clipboard and the
        // toast manager.
        net.minecraft.client.Minecraft.getInstance().execute(() -> {
            net.minecraft.client.Minecraft.getInstance().keyboardHandler.setClipboard(url);
            net.minecraft.client.gui.components.toasts.SystemToast.add(
                net.minecraft.client.Minecraft.getInstance().gui.toastManager(),
                net.minecraft.client.gui.components.toasts.SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                net.minecraft.network.chat.Component.literal("Browser Blocked"),
                net.minecraft.network.chat.Component.literal("URL copied to clipboard! Paste in browser.")
            );
        });
    }
    
    /**
     * Wrapper payload for configuration-phase custom packet mapping.
     */
    public record XBridgePayload(byte[] data) implements net.minecraft.network.protocol.common.custom.CustomPacketPayload {
        /**
         * TYPE reuses CHANNEL_ID, so this payload shares its id with the login channel.
         */
        public static final Type<XBridgePayload> TYPE = new Type<>(CHANNEL_ID);
        /**
         * The codec writes the raw bytes with no length prefix and reads back whatever remains in
         * the buffer, so one payload has to fill the rest of its frame.
         */
        public static final StreamCodec<FriendlyByteBuf, XBridgePayload> STREAM_CODEC = StreamCodec.ofMember(
            (payload, buf) -> buf.writeBytes(payload.data()),
            buf -> {
                byte[] data = new byte[buf.readableBytes()];
                buf.readBytes(data);
                return new XBridgePayload(data);
            }
        );

        @Override
        public net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<? extends net.minecraft.network.protocol.common.custom.CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Handle AuthRequestPacket from the server during login.
     *
     * <p>Flow:
     * <ol>
     *   <li>Try to use cached/refreshed Microsoft auth tokens</li>
     *   <li>If no tokens are available: fail the handshake and disconnect with a message</li>
     *   <li>Encrypt the Xbox credentials with the server's public key</li>
     *   <li>Return the encrypted auth response</li>
     * </ol>
     */
    private CompletableFuture<FriendlyByteBuf> handleAuthRequestLogin(byte[] data) {
        // Returned at once and completed later from the token callback; every failure path
        // completes it with null, which answers the query with no data.
        CompletableFuture<FriendlyByteBuf> future = new CompletableFuture<>();

        try {
            // Deserialising throws on malformed bytes; the outer catch then completes with null
            // before any token work starts.
            AuthRequestPacket request = AuthRequestPacket.deserialize(data);
            LOGGER.info("[XBridge] Received auth challenge from server (protocol v{})",
                    request.protocolVersion());

            // Try silent token refresh first
            authHandler.tryRefreshAsync().thenAccept(result -> {
                if (result == null) {
                    // No cached/refreshable tokens; the user must log in via the menu first.
                    LOGGER.warn("[XBridge] Not authenticated! Disconnecting.");
                    future.complete(null); // Fail the login handshake
                    
                    // Show a disconnect message to the user
                    net.minecraft.client.Minecraft.getInstance().execute(() -> {
                        // The disconnect is posted to the client thread; if getConnection()
                        // returns null at that moment nothing more happens and only the null
                        // answer remains.
                        if (net.minecraft.client.Minecraft.getInstance().getConnection() != null) {
                            net.minecraft.client.Minecraft.getInstance().getConnection().getConnection().disconnect(
                                net.minecraft.network.chat.Component.literal("You must log in to Xbox via the Multiplayer menu button first!"));
                        }
                    });
                    return;
                }

                LOGGER.info("[XBridge] Using cached Xbox credentials for {}", result.gamertag());

                try {
                    // Build client auth payload
                    ClientAuthPayload authPayload = new ClientAuthPayload(
                            result.xstsToken(),
                            result.userHash(),
                            ""
                    );

                    // Get server's public key and encrypt
                    PublicKey serverKey = CryptoUtils.getPublicKeyFromBytes(request.publicKey());
                    // The server's key arrives in the request as encoded bytes and is rebuilt
                    // here; only the serialised client payload is encrypted, while the nonce and
                    // version placed in the response packet travel beside it unencrypted.
                    byte[] encryptedData = CryptoUtils.encrypt(authPayload.serialize(), serverKey);

                    // Build response packet
                    AuthResponsePacket response = new AuthResponsePacket(
                            XBridgeConstants.PROTOCOL_VERSION,
                            request.nonce(),
                            encryptedData
                    );

                    // The response echoes request.nonce() unchanged, which the server compares
                    // with the nonce it stored for this connection; the version sent is the local
                    // constant, not request.protocolVersion(), and Unpooled.buffer() grows to fit
                    // any length.
                    FriendlyByteBuf responseBuf = new FriendlyByteBuf(Unpooled.buffer());
                    responseBuf.writeBytes(response.serialize());

                    // The prefix plus gamertag is only for this log line; the server builds its
                    // own prefixed name from its own config.
                    LOGGER.info("[XBridge] Sent encrypted auth response for {} (XUID: {})",
                            config.getUsernamePrefix() + result.gamertag(), result.xuid());

                    future.complete(responseBuf);
                } catch (Exception e) {
                    LOGGER.error("[XBridge] Failed to send auth response", e);
                    future.complete(null);
                }
            }).exceptionally(ex -> {
                // Reached if tryRefreshAsync fails or the callback throws outside its inner try;
                // either way the query is answered with null.
                LOGGER.error("[XBridge] Authentication check failed", ex);
                future.complete(null);
                return null;
            });

        } catch (Exception e) {
            LOGGER.error("[XBridge] Failed to process auth request", e);
            future.complete(null);
        }

        return future;
    }

    /**
     * Handle AuthResultPacket from the server.
     */
    private void handleAuthResult(byte[] data) {
        // Result packets are only logged, whether success, failure or a parse error; nothing else
        // in the client acts on them.
        try {
            AuthResultPacket result = AuthResultPacket.deserialize(data);
            if (result.isSuccess()) {
                LOGGER.info("[XBridge] Authentication successful! Assigned UUID: {}",
                        result.assignedUuid());
            } else {
                LOGGER.warn("[XBridge] Authentication failed: {} (code: {})",
                        result.message(), result.statusCode());
            }
        } catch (Exception e) {
            LOGGER.error("[XBridge] Failed to process auth result", e);
        }
    }
}
