/*
 * Tests XBridgeConfig.load and save on real files, and the isAllowed rule combining blacklist and
 * whitelist.
 */
package com.zalnonia.xbridge.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XBridgeConfigTest {

    @TempDir
    Path dir;

    @Test
    void loadCreatesDefaultsAndKeepsFileValues() throws Exception {
        // The parent folder does not exist yet, so load must create it along with a file holding
        // the defaults: prefix "." and a 60-second auth timeout.
        Path file = dir.resolve("sub/config.json");
        XBridgeConfig defaults = XBridgeConfig.load(file);
        assertTrue(Files.exists(file));
        assertEquals(".", defaults.getUsernamePrefix());
        assertEquals(60, defaults.getAuthTimeoutSeconds());

        // A file naming only two fields keeps their values, and load writes the missing ones, such
        // as autoFetchBedrockSkin, back to the file.
        Files.writeString(file, "{\"usernamePrefix\": \"*\", \"enableSkins\": false}");
        XBridgeConfig loaded = XBridgeConfig.load(file);
        assertEquals("*", loaded.getUsernamePrefix());
        assertFalse(loaded.isEnableSkins());
        assertTrue(Files.readString(file).contains("autoFetchBedrockSkin"), "missing fields are written back");

        loaded.setClientId("client");
        loaded.save(file);
        assertEquals("client", XBridgeConfig.load(file).getClientId());
    }

    @Test
    void blacklistWinsAndAnEnabledWhitelistAdmitsOnlyItsXuids() throws Exception {
        Path file = dir.resolve("config.json");
        // XUID 1 is on both lists and is refused, so the blacklist wins; with the whitelist
        // disabled any other XUID, such as 3, is allowed.
        Files.writeString(file, "{\"blacklist\": [\"1\"], \"whitelist\": [\"1\", \"2\"]}");
        XBridgeConfig config = XBridgeConfig.load(file);
        assertFalse(config.isAllowed("1"));
        assertTrue(config.isAllowed("3"), "whitelist off");

        // Once whitelistEnabled is true only listed XUIDs pass: 2 is allowed, 3 is not, and the
        // list keeps its file order.
        Files.writeString(file, "{\"blacklist\": [\"1\"], \"whitelist\": [\"1\", \"2\"], \"whitelistEnabled\": true}");
        config = XBridgeConfig.load(file);
        assertFalse(config.isAllowed("1"));
        assertTrue(config.isAllowed("2"));
        assertFalse(config.isAllowed("3"));
        assertEquals(List.of("1", "2"), config.getWhitelist());
    }
}
