/*
 * Runs SkinHandler against the services started once per class, with config files written into a
 * temporary folder. A URL skin must come back signed, outlive a new handler through skins.json and
 * vanish after clearSkin; Bedrock skins are fetched by XUID, and turning skins off changes what
 * both fetch methods return.
 */
package com.zalnonia.xbridge.skin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnonia.xbridge.config.XBridgeConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Services;

class SkinHandlerTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void services() throws Exception {
        Services.start();
    }

    @Test
    void pngSkinIsSignedAndKeptAcrossRestartsUntilCleared() throws Exception {
        XBridgeConfig config = XBridgeConfig.load(dir.resolve("config.json"));
        String url = "https://localhost/skins/steve.png";
        // The default config leaves skins on, so the URL is signed and the result keeps the URL it
        // came from.
        SkinData skin = new SkinHandler(dir, config).fetchSkinFromUrl("player", url).get(10, TimeUnit.SECONDS);
        assertTrue(skin.isSigned());
        assertEquals(url, skin.url());

        // A fresh handler on the same folder loads skins.json, so the saved skin must equal the
        // fetched one.
        SkinHandler restarted = new SkinHandler(dir, config);
        assertEquals(skin, restarted.getCachedSkin("player"));
        restarted.clearSkin("player");
        // clearSkin saved the removal, so a third handler finds nothing.
        assertFalse(new SkinHandler(dir, config).hasCachedSkin("player"));
    }

    @Test
    void urlThatIsNotASkinFails() throws Exception {
        SkinHandler skins = new SkinHandler(dir, XBridgeConfig.load(dir.resolve("config.json")));
        for (String url : new String[] {"https://www.microsoft.com/link", "https://localhost/missing.png"}) {
            // Each failure surfaces from get as an ExecutionException, and a failed fetch must
            // leave nothing cached.
            assertThrows(ExecutionException.class, () -> skins.fetchSkinFromUrl("player", url).get(10, TimeUnit.SECONDS));
        }
        assertFalse(skins.hasCachedSkin("player"));
    }

    @Test
    void bedrockSkinIsFetchedByXuidAndNoSkinWhenSkinsAreOff() throws Exception {
        Path file = dir.resolve("config.json");
        SkinHandler skins = new SkinHandler(dir, XBridgeConfig.load(file));
        assertTrue(skins.fetchBedrockSkin("player", Services.xuid("Bedrock One")).get(10, TimeUnit.SECONDS).isSigned());
        assertTrue(skins.hasCachedSkin("player"));
        // An XUID with no skin completes with null rather than failing.
        assertNull(skins.fetchBedrockSkin("other", 42).get(10, TimeUnit.SECONDS), "no skin for an unknown XUID");

        Files.writeString(file, "{\"enableSkins\": false}");
        // Its own folder keeps the skin cached above from loading; with skins off the Bedrock
        // fetch gives null while the URL fetch fails.
        SkinHandler off = new SkinHandler(dir.resolve("off"), XBridgeConfig.load(file));
        assertNull(off.fetchBedrockSkin("player", Services.xuid("Bedrock One")).get(10, TimeUnit.SECONDS));
        assertThrows(ExecutionException.class, () -> off.fetchSkinFromUrl("player", "https://localhost/skins/steve.png").get(10, TimeUnit.SECONDS));
    }
}
