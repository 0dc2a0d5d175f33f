package com.zalnonia.xbridge.fabric;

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
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XBridgeFabricClient implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("XBridge");
    private static final Identifier CHANNEL_ID = Identifier.parse("xbridge:auth");

    private MicrosoftAuthHandler authHandler;
    private XBridgeConfig config;

    @Override
    public void onInitializeClient() {
        LOGGER.info("[XBridge] Initializing client-side XBridge...");

        // Load config
        Path configDir = FabricLoader.getInstance().getConfigDir().resolve("xbridge");
        Path configFile = configDir.resolve("client.json");

        try {
            this.config = XBridgeConfig.load(configFile);
        } catch (Exception e) {
            LOGGER.error("[XBridge] Failed to load client config", e);
            this.config = new XBridgeConfig();
        }

        // Initialize auth handler
        Path tokenCacheDir = configDir.resolve("tokens");
        this.authHandler = new MicrosoftAuthHandler(config.getClientId(), tokenCacheDir);
        try {
            this.authHandler.initialize();
        } catch (Exception e) {
            LOGGER.error("[XBridge] Failed to initialize auth handler", e);
        }

        // Register payload type for S2C and C2S
        PayloadTypeRegistry.clientboundConfiguration().register(XBridgePayload.TYPE, XBridgePayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundConfiguration().register(XBridgePayload.TYPE, XBridgePayload.STREAM_CODEC);

        // Add a manual login button to the Multiplayer screen
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof JoinMultiplayerScreen) {
                Button loginButton = Button.builder(Component.literal(""), button -> {
                    triggerManualAuth();
                }).bounds(5, 5, 80, 20).build();
                Screens.getWidgets(screen).add(loginButton);
            }
        });

// Register login packet receiver for the handshake
        ClientLoginNetworking.registerGlobalReceiver(CHANNEL_ID, (client, handler, buf, listenerAdder) -> {
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);

            byte packetType = XBridgeProtocol.identifyPacket(data);

            if (packetType == 1) {
                return handleAuthRequestLogin(data);
            } else if (packetType == 3) {
                handleAuthResult(data);
            }

            return CompletableFuture.completedFuture(null);
        });

        LOGGER.info("[XBridge] Client-side XBridge initialized successfully");
    }

    // --- MANUAL LOGIN LOGIC ---

    private void triggerManualAuth() {
        LOGGER.info("[XBridge] Triggering manual Xbox authentication from menu...");

        authHandler.authenticateWithFallbackAsync(
                authUrl -> {
                    LOGGER.info("[XBridge] Interactive flow wants to open: {}", authUrl);
                    openBrowserSafely(authUrl.toString());
                },
                deviceCode -> {
                    Minecraft.getInstance().execute(() -> {
                        Minecraft.getInstance().keyboardHandler.setClipboard(deviceCode.userCode());
                        openBrowserSafely(deviceCode.verificationUri());
                        SystemToast.add(
                                Minecraft.getInstance().getToastManager(),
                                SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                                Component.literal("XBridge Auth"),
                                Component.literal("Code copied: " + deviceCode.userCode())
                        );
                    });
                    LOGGER.info("[XBridge] Device code: {} at {}",
                            deviceCode.userCode(), deviceCode.verificationUri());
                }
        ).thenAccept(result -> {
            Minecraft.getInstance().execute(() -> {
                SystemToast.add(
                        Minecraft.getInstance().getToastManager(),
                        SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                        Component.literal("XBridge Auth"),
                        Component.literal("Login successful! " + result.gamertag())
                );
            });
            LOGGER.info("[XBridge] Manual authentication successful for {}", result.gamertag());
        }).exceptionally(ex -> {
            LOGGER.error("[XBridge] Manual authentication failed", ex);
            Minecraft.getInstance().execute(() -> {
                SystemToast.add(
                        Minecraft.getInstance().getToastManager(),
                        SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                        Component.literal("XBridge Error"),
                        Component.literal("Auth failed! Check logs.")
                );
            });
            return null;
        });
    }

    private void openBrowserSafely(String url) {
        //Try java awt Desktop first
        try {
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

        //Try system open (macOS)
        try {
            new ProcessBuilder("/usr/bin/open", url).start();
            LOGGER.info("[XBridge] Opened browser via /usr/bin/open");
            return;
        } catch (Exception e) {
            LOGGER.warn("[XBridge] /usr/bin/open failed: {}", e.getMessage());
        }

        //Nothing worked — copy URL to clipboard as final fallback
        LOGGER.warn("[XBridge] All browser methods failed. Copying URL to clipboard.");
        Minecraft.getInstance().execute(() -> {
            Minecraft.getInstance().keyboardHandler.setClipboard(url);
            SystemToast.add(
                    Minecraft.getInstance().getToastManager(),
                    SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                    Component.literal("Browser Blocked"),
                    Component.literal("URL copied to clipboard! Paste in browser.")
            );
        });
    }

    // --- HANDSHAKE LOGIC ---

    private CompletableFuture<FriendlyByteBuf> handleAuthRequestLogin(byte[] data) {
        CompletableFuture<FriendlyByteBuf> future = new CompletableFuture<>();

        try {
            AuthRequestPacket request = AuthRequestPacket.deserialize(data);
            LOGGER.info("[XBridge] Received auth challenge from server (protocol v{})",
                    request.protocolVersion());

            authHandler.tryRefreshAsync().thenAccept(result -> {
                if (result == null) {
                    LOGGER.warn("[XBridge] Not authenticated! Disconnecting.");
                    future.complete(null);
                    Minecraft.getInstance().execute(() -> {
                        if (Minecraft.getInstance().getConnection() != null) {
                            Minecraft.getInstance().getConnection().getConnection().disconnect(
                                    Component.literal("You must log in to Xbox via the Multiplayer menu button first!")
                            );
                        }
                    });
                    return;
                }

                LOGGER.info("[XBridge] Using cached Xbox credentials for {}", result.gamertag());

                try {
                    ClientAuthPayload authPayload = new ClientAuthPayload(
                            result.xstsToken(),
                            result.userHash(),
                            ""
                    );

                    // Encrypt with the server's public key
                    PublicKey serverKey = CryptoUtils.getPublicKeyFromBytes(request.publicKey());
                    byte[] encryptedData = CryptoUtils.encrypt(authPayload.serialize(), serverKey);

                    // Build response
                    AuthResponsePacket response = new AuthResponsePacket(
                            2,
                            request.nonce(),
                            encryptedData
                    );

                    FriendlyByteBuf responseBuf = new FriendlyByteBuf(Unpooled.buffer());
                    responseBuf.writeBytes(response.serialize());

                    LOGGER.info("[XBridge] Sent encrypted auth response for {} (XUID: {})",
                            config.getUsernamePrefix() + result.gamertag(), result.xuid());

                    future.complete(responseBuf);

                } catch (Exception e) {
                    LOGGER.error("[XBridge] Failed to send auth response", e);
                    future.complete(null);
                }
            }).exceptionally(ex -> {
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

    private void handleAuthResult(byte[] data) {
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

    public record XBridgePayload(byte[] data) implements CustomPacketPayload {
        public static final Type<XBridgePayload> TYPE = new Type<>(CHANNEL_ID);
        public static final StreamCodec<FriendlyByteBuf, XBridgePayload> STREAM_CODEC = StreamCodec.ofMember(
                (payload, buf) -> buf.writeBytes(payload.data()),
                buf -> {
                    byte[] data = new byte[buf.readableBytes()];
                    buf.readBytes(data);
                    return new XBridgePayload(data);
                }
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
