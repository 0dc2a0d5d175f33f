package com.zalnonia.xbridge.config;

import com.zalnonia.xbridge.XBridgeConstants;
import com.zalnonia.xbridge.libs.gson.Gson;
import com.zalnonia.xbridge.libs.gson.GsonBuilder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Configuration class for XBridge.
 * Loaded from and saved to a JSON file.
 */
public class XBridgeConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private String clientId = "00000000-0000-0000-0000-000000000000";
    private String usernamePrefix = XBridgeConstants.DEFAULT_PREFIX;
    private boolean enableSkins = true;
    private boolean autoFetchBedrockSkin = true;
    private int authTimeoutSeconds = XBridgeConstants.DEFAULT_AUTH_TIMEOUT_SECONDS;
    private boolean whitelistEnabled = false;
    private List<String> whitelist = new ArrayList<>();
    private List<String> blacklist = new ArrayList<>();
    private String noModMessage = "§c§lXBridge Required\\n\\n§7This server requires the XBridge mod to join.\\n§7Download it at: §bhttps://example.com/xbridge";
    private boolean debugLogging = false;

    public String getClientId() {
        return clientId;
    }

    public String getUsernamePrefix() {
        return usernamePrefix;
    }

    public boolean isEnableSkins() {
        return enableSkins;
    }

    public boolean isAutoFetchBedrockSkin() {
        return autoFetchBedrockSkin;
    }

    public int getAuthTimeoutSeconds() {
        return authTimeoutSeconds;
    }

    public boolean isWhitelistEnabled() {
        return whitelistEnabled;
    }

    public List<String> getWhitelist() {
        return whitelist;
    }

    public List<String> getBlacklist() {
        return blacklist;
    }

    public String getNoModMessage() {
        return noModMessage;
    }

    public boolean isDebugLogging() {
        return debugLogging;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Checks if a XUID is blacklisted.
     */
    public boolean isBlacklisted(String xuid) {
        // This is an exact, case-sensitive string match, so a listed entry must equal the caller's
        // string exactly.
        return blacklist.contains(xuid);
    }

    /**
     * Checks if a XUID is allowed to join: blacklisted XUIDs never are,
     * and if the whitelist is enabled only whitelisted XUIDs are.
     */
    public boolean isAllowed(String xuid) {
        // The blacklist is checked first, so a XUID on both lists is refused.
        if (isBlacklisted(xuid)) {
            return false;
        }
        if (whitelistEnabled) {
            // With the whitelist enabled but empty, nobody is allowed.
            return whitelist.contains(xuid);
        }
        return true;
    }

    /**
     * Loads the config from a JSON file. If the file does not exist,
     * creates it with default values and returns those defaults.
     */
    public static XBridgeConfig load(Path path) throws IOException {
        if (Files.exists(path)) {
            String json = Files.readString(path);
            // Gson returns null for an empty file, and fields absent from the JSON keep their
            // initializer defaults.
            XBridgeConfig config = GSON.fromJson(json, XBridgeConfig.class);
            if (config == null) {
                config = new XBridgeConfig();
            }
            // Re-save so fields missing from the file are written with their defaults
            config.save(path);
            return config;
        } else {
            XBridgeConfig config = new XBridgeConfig();
            config.save(path);
            return config;
        }
    }

    /**
     * Loads the file into this config in place, so the listeners and commands holding it see the
     * file's values.
     */
    public void reload(Path path) throws IOException {
        XBridgeConfig loaded = load(path);
        try {
            for (Field field : XBridgeConfig.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.set(this, field.get(loaded));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Saves the config to a JSON file.
     */
    public void save(Path path) throws IOException {
        // A bare file name has a null parent, so the path needs a directory part.
        Files.createDirectories(path.getParent());
        // Overwrites the whole file with every field, including the defaults.
        Files.writeString(path, GSON.toJson(this));
    }
}
