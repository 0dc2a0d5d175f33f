/*
 * Drives MicrosoftAuthHandler through browser sign-in, refresh from its cache folder and
 * device-code fallback against the services started once per class. Every handler comes from the
 * handler helper, which calls initialize right after construction, and the callbacks answer the
 * sign-in pages by submitting forms through Browser.
 */
package com.zalnonia.xbridge.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Browser;
import standin.Services;

class MicrosoftAuthHandlerTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void services() throws Exception {
        Services.start();
    }

    private MicrosoftAuthHandler handler(Path cache) throws Exception {
        MicrosoftAuthHandler handler = new MicrosoftAuthHandler("00000000-0000-0000-0000-000000000000", cache);
        handler.initialize();
        return handler;
    }

    @Test
    void browserSignInIsCachedForTheNextStart() throws Exception {
        // The device-code callback throws, so the test fails if the handler falls back instead of
        // finishing the browser sign-in.
        XboxAuthResult result = handler(dir).authenticateWithFallbackAsync(
                url -> browse(url.toString(), "Steve Tester", "signin"),
                code -> { throw new AssertionError("no device code expected"); }).get(30, TimeUnit.SECONDS);
        assertEquals("Steve Tester", result.gamertag());
        assertEquals(Services.xuid("Steve Tester"), result.xuid());

        // A second handler on the same folder must refresh from what the first cached, giving the
        // same XUID and user hash; a folder with nothing cached refreshes to null.
        XboxAuthResult refreshed = handler(dir).tryRefreshAsync().get(30, TimeUnit.SECONDS);
        assertEquals(result.xuid(), refreshed.xuid());
        assertEquals(result.userHash(), refreshed.userHash());
        assertNull(handler(dir.resolve("empty")).tryRefreshAsync().get(30, TimeUnit.SECONDS));
    }

    @Test
    void declinedBrowserSignInFallsBackToTheDeviceCode() throws Exception {
        // The browser form is declined, so the handler must use the device code; that form is
        // submitted on a new thread so the callback returns before it is sent.
        XboxAuthResult result = handler(dir).authenticateWithFallbackAsync(
                url -> browse(url.toString(), "", "decline"),
                code -> new Thread(() -> browse(code.verificationUri(), Map.of("otc", code.userCode(), "gamertag", "Alex Tester"))).start())
                .get(60, TimeUnit.SECONDS);
        assertEquals("Alex Tester", result.gamertag());
    }

    private static void browse(String url, String gamertag, String button) {
        try {
            Browser.submit(url, Map.of("gamertag", gamertag), button);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Rethrows failures unchecked because it runs inside a Runnable, which cannot throw checked
     * exceptions.
     */
    private static void browse(String url, Map<String, String> fields) {
        try {
            Browser.submit(url, fields, "signin");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
