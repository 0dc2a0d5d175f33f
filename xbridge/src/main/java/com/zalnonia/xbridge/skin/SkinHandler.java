package com.zalnonia.xbridge.skin;

import com.zalnonia.xbridge.XBridgeConstants;
import com.zalnonia.xbridge.config.XBridgeConfig;
import com.zalnonia.xbridge.libs.gson.Gson;
import com.zalnonia.xbridge.libs.gson.GsonBuilder;
import com.zalnonia.xbridge.libs.gson.JsonObject;
import com.zalnonia.xbridge.libs.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves signed skins and keeps them per player UUID, saved in {@code skins.json} of the data
 * folder so they survive a restart.
 *
 * Skins from a PNG URL are signed through MineSkin; Bedrock skins are fetched by XUID from the
 * Geyser global skin API.
 */
public class SkinHandler {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type CACHE_TYPE = new TypeToken<Map<String, SkinData>>() {}.getType();
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

    private final Path cacheFile;
    private final XBridgeConfig config;
    private final Map<String, SkinData> cache = new ConcurrentHashMap<>();

    public SkinHandler(Path dataFolder, XBridgeConfig config) throws IOException {
        this.cacheFile = dataFolder.resolve("skins.json");
        this.config = config;
        if (Files.exists(cacheFile)) {
            Map<String, SkinData> saved = GSON.fromJson(Files.readString(cacheFile), CACHE_TYPE);
            if (saved != null) {
                cache.putAll(saved);
            }
        }
    }

    public boolean hasCachedSkin(String uuid) {
        return cache.containsKey(uuid);
    }

    public SkinData getCachedSkin(String uuid) {
        return cache.get(uuid);
    }

    public void clearSkin(String uuid) {
        if (cache.remove(uuid) != null) {
            save();
        }
    }

    /**
     * Signs the PNG skin at the URL through MineSkin and keeps it for the player.
     * Fails when skins are disabled or MineSkin refuses the image.
     */
    public CompletableFuture<SkinData> fetchSkinFromUrl(String uuid, String url) {
        if (!config.isEnableSkins()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Skins are disabled on this server"));
        }
        JsonObject body = new JsonObject();
        body.addProperty("url", url);
        HttpRequest request = HttpRequest.newBuilder(URI.create(XBridgeConstants.MINESKIN_API_URL))
                .header("Content-Type", "application/json")
                .header("User-Agent", "XBridge")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        return HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            JsonObject json = GSON.fromJson(response.body(), JsonObject.class);
            if (response.statusCode() != 200) {
                String error = json != null && json.has("error") ? json.get("error").getAsString() : "HTTP " + response.statusCode();
                throw new IllegalStateException("MineSkin refused the skin: " + error);
            }
            JsonObject texture = json.getAsJsonObject("data").getAsJsonObject("texture");
            return store(uuid, new SkinData(texture.get("value").getAsString(), texture.get("signature").getAsString(), url));
        });
    }

    /**
     * Fetches the Bedrock skin of the XUID and keeps it for the player; completes with null when
     * skins or automatic Bedrock skins are disabled, or the XUID has no skin.
     */
    public CompletableFuture<SkinData> fetchBedrockSkin(String uuid, long xuid) {
        if (!config.isEnableSkins() || !config.isAutoFetchBedrockSkin()) {
            return CompletableFuture.completedFuture(null);
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(XBridgeConstants.GEYSER_SKIN_API_URL + Long.toUnsignedString(xuid)))
                .header("Accept", "application/json")
                .GET()
                .build();
        return HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            if (response.statusCode() != 200) {
                throw new IllegalStateException("Skin API returned HTTP " + response.statusCode());
            }
            JsonObject json = GSON.fromJson(response.body(), JsonObject.class);
            if (json == null || !json.has("value")) {
                return null;
            }
            return store(uuid, new SkinData(json.get("value").getAsString(), json.get("signature").getAsString(), null));
        });
    }

    private SkinData store(String uuid, SkinData skin) {
        cache.put(uuid, skin);
        save();
        return skin;
    }

    private synchronized void save() {
        try {
            Files.createDirectories(cacheFile.getParent());
            Files.writeString(cacheFile, GSON.toJson(cache, CACHE_TYPE));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save " + cacheFile, e);
        }
    }
}
