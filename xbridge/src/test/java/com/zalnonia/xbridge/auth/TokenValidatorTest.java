/*
 * Checks TokenValidator.validateAsync against an XSTS token obtained through a real
 * MicrosoftAuthHandler sign-in, then against a server whose answer cannot be parsed. The second
 * test stops the shared services and starts them again in its finally block, so they are running
 * again after it.
 */
package com.zalnonia.xbridge.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;
import com.zalnonia.xbridge.XBridgeConstants;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Browser;
import standin.Services;

class TokenValidatorTest {

    @BeforeAll
    static void services() throws Exception {
        Services.start();
    }

    @Test
    void xstsTokenOfASignedInPlayerIsValidAndOthersAreNot(@TempDir Path dir) throws Exception {
        MicrosoftAuthHandler handler = new MicrosoftAuthHandler("client", dir);
        handler.initialize();
        // Only browser sign-in is expected, so the device-code callback does nothing.
        XboxAuthResult player = handler.authenticateWithFallbackAsync(url -> {
            try {
                Browser.submit(url.toString(), Map.of("gamertag", "Token Tester"), "signin");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, code -> { }).get(30, TimeUnit.SECONDS);

        // The token with its own user hash must be accepted and report the same XUID and the
        // gamertag entered at sign-in.
        TokenValidator.ValidationResult valid = TokenValidator.validateAsync(player.xstsToken(), player.userHash()).get(10, TimeUnit.SECONDS);
        assertTrue(valid.valid());
        assertEquals(player.xuid(), valid.xuid());
        assertEquals("Token Tester", valid.gamertag());

        // A made-up token, and the real token paired with the wrong user hash, must both give
        // AUTH_INVALID_TOKEN rather than a server error.
        assertEquals(XBridgeConstants.AUTH_INVALID_TOKEN, TokenValidator.validateAsync("forged.token", player.userHash()).get(10, TimeUnit.SECONDS).code());
        assertEquals(XBridgeConstants.AUTH_INVALID_TOKEN, TokenValidator.validateAsync(player.xstsToken(), "123").get(10, TimeUnit.SECONDS).code());
    }

    @Test
    void unreadableProfileAnswerIsAServerError() throws Exception {
        Services.stop();
        HttpsServer garbage = Services.httpsServer();
        // Every path answers 200 with an HTML body, so the request succeeds but the body is not
        // JSON; the validator must report AUTH_SERVER_ERROR instead of failing.
        garbage.createContext("/", exchange -> {
            byte[] body = "<html>maintenance</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        garbage.start();
        try {
            TokenValidator.ValidationResult result = TokenValidator.validateAsync("token", "uhs").get(10, TimeUnit.SECONDS);
            assertEquals(XBridgeConstants.AUTH_SERVER_ERROR, result.code());
        } finally {
            // The HTML server stops without delay before Services.start brings the usual services
            // back.
            garbage.stop(0);
            Services.start();
        }
    }
}
