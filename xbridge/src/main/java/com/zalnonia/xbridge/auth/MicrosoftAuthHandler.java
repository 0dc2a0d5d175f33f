/*
 * Gets a Microsoft token through MSAL and turns it into an Xbox identity, with every step chained
 * on CompletableFutures. initialize must run before any other method, because it sets the app
 * field they all use, which is null until then. Both sign-in paths end in authenticateWithXbox,
 * which posts two JSON requests in turn, the second built from the first reply's token, and reads
 * the identity from the second reply. The interactive path also drops every other cached account,
 * so the later silent path, which takes the first cached account, lands on the one just signed in.
 */
package com.zalnonia.xbridge.auth;

import com.microsoft.aad.msal4j.DeviceCode;
import com.microsoft.aad.msal4j.DeviceCodeFlowParameters;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.ITokenCacheAccessAspect;
import com.microsoft.aad.msal4j.ITokenCacheAccessContext;
import com.microsoft.aad.msal4j.InteractiveRequestParameters;
import com.microsoft.aad.msal4j.PublicClientApplication;
import com.microsoft.aad.msal4j.SilentParameters;
import com.microsoft.aad.msal4j.SystemBrowserOptions;
import com.zalnonia.xbridge.XBridgeConstants;
import com.zalnonia.xbridge.libs.gson.Gson;
import com.zalnonia.xbridge.libs.gson.JsonArray;
import com.zalnonia.xbridge.libs.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Client-side Microsoft sign-in and the Xbox Live token chain.
 *
 * A Microsoft account token from MSAL (interactive browser flow, device-code flow as fallback, or
 * silently from the cache) is exchanged for an Xbox user token and then an XSTS token, whose claims
 * give the user hash, XUID and gamertag. MSAL's token cache is kept in the given folder, so a
 * sign-in survives restarts.
 */
public class MicrosoftAuthHandler {

    /**
     * One scope set serves the interactive, device-code and silent requests alike.
     */
    private static final Set<String> SCOPES = Set.of(XBridgeConstants.XBOX_SCOPE, XBridgeConstants.OFFLINE_SCOPE);
    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

    private final String clientId;
    private final Path tokenCacheDir;
    /**
     * Null until initialize runs; every sign-in method dereferences it.
     */
    private PublicClientApplication app;

    public MicrosoftAuthHandler(String clientId, Path tokenCacheDir) {
        this.clientId = clientId;
        this.tokenCacheDir = tokenCacheDir;
    }

    /**
     * Builds the MSAL public client on {@link XBridgeConstants#MS_AUTHORITY}; the token cache is
     * read from and written to {@code msal-cache.json} in the cache folder.
     */
    public void initialize() throws IOException {
        // Creates the folder first so the cache write in afterCacheAccess has a parent; an
        // existing folder is left as it is.
        Files.createDirectories(tokenCacheDir);
        Path cacheFile = tokenCacheDir.resolve("msal-cache.json");
        app = PublicClientApplication.builder(clientId)
                .authority(XBridgeConstants.MS_AUTHORITY)
                .setTokenCacheAccessAspect(new ITokenCacheAccessAspect() {
                    @Override
                    public void beforeCacheAccess(ITokenCacheAccessContext context) {
                        // The file is read before each cache access, so MSAL works from what is on
                        // disk; when the file does not exist yet, the cache stays empty.
                        try {
                            if (Files.exists(cacheFile)) {
                                context.tokenCache().deserialize(Files.readString(cacheFile));
                            }
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }

                    @Override
                    public void afterCacheAccess(ITokenCacheAccessContext context) {
                        try {
                            // Writing only on change keeps lookups that alter nothing from
                            // rewriting the file.
                            if (context.hasCacheChanged()) {
                                Files.writeString(cacheFile, context.tokenCache().serialize());
                            }
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }
                })
                .build();
    }

    /**
     * Signs in through the browser (the sign-in URL goes to {@code browser}); when that fails, signs
     * in with a device code (the code goes to {@code deviceCode}). Then runs the Xbox chain.
     */
    public CompletableFuture<XboxAuthResult> authenticateWithFallbackAsync(Consumer<URL> browser, Consumer<DeviceCode> deviceCode) {
        // The loopback redirect lets MSAL take the browser's reply on this machine; the sign-in
        // URL is passed to the caller's consumer rather than opened here.
        InteractiveRequestParameters interactive = InteractiveRequestParameters.builder(URI.create("http://localhost"))
                .scopes(SCOPES)
                .systemBrowserOptions(SystemBrowserOptions.builder().openBrowserAction(browser::accept).build())
                .build();
        // Any failure of the interactive step, whatever its cause, starts the device-code flow; if
        // that fails too, the returned future fails and neither later stage runs.
        return app.acquireToken(interactive)
                .exceptionallyCompose(ex -> app.acquireToken(DeviceCodeFlowParameters.builder(SCOPES, deviceCode).build()))
                .thenCompose(this::forgetOtherAccounts)
                .thenCompose(this::authenticateWithXbox);
    }

    /** Keeps only the account just signed in, so the silent sign-in uses that one. */
    private CompletableFuture<IAuthenticationResult> forgetOtherAccounts(IAuthenticationResult result) {
        // Starts a removal for each cached account whose home account id differs and waits for all
        // of them; with no other account the empty allOf completes at once. The sign-in result is
        // passed on unchanged, and one failed removal fails the whole chain.
        return app.getAccounts().thenCompose(accounts -> CompletableFuture.allOf(accounts.stream()
                .filter(account -> !account.homeAccountId().equals(result.account().homeAccountId()))
                .map(app::removeAccount)
                .toArray(CompletableFuture[]::new))).thenApply(removed -> result);
    }

    /**
     * Signs in silently with the cached account; completes with null when no account is cached.
     */
    public CompletableFuture<XboxAuthResult> tryRefreshAsync() {
        // The first account from the iterator is used; after an interactive sign-in only that
        // account is left, otherwise the pick follows the collection's iteration order.
        return app.getAccounts().thenCompose(accounts -> {
            if (accounts.isEmpty()) {
                return CompletableFuture.completedFuture(null);
            }
            // The silent-parameters builder declares a checked MalformedURLException, which the
            // lambda cannot throw, so it is returned as a failed future.
            try {
                return app.acquireTokenSilently(SilentParameters.builder(SCOPES, accounts.iterator().next()).build())
                        .thenCompose(this::authenticateWithXbox);
            } catch (MalformedURLException e) {
                return CompletableFuture.failedFuture(e);
            }
        });
    }

    private CompletableFuture<XboxAuthResult> authenticateWithXbox(IAuthenticationResult microsoft) {
        JsonObject userProperties = new JsonObject();
        userProperties.addProperty("AuthMethod", "RPS");
        userProperties.addProperty("SiteName", "user.auth.xboxlive.com");
        userProperties.addProperty("RpsTicket", "d=" + microsoft.accessToken());
        JsonObject userRequest = new JsonObject();
        userRequest.add("Properties", userProperties);
        userRequest.addProperty("RelyingParty", "http://auth.xboxlive.com");
        userRequest.addProperty("TokenType", "JWT");

        // The user token from the first reply becomes the sole entry of UserTokens; a reply
        // without a Token field fails the chain here.
        return postJson(XBridgeConstants.XBOX_AUTH_URL, userRequest).thenCompose(user -> {
            JsonArray userTokens = new JsonArray();
            userTokens.add(user.get("Token").getAsString());
            JsonObject xstsProperties = new JsonObject();
            xstsProperties.addProperty("SandboxId", "RETAIL");
            xstsProperties.add("UserTokens", userTokens);
            JsonObject xstsRequest = new JsonObject();
            xstsRequest.add("Properties", xstsProperties);
            xstsRequest.addProperty("RelyingParty", XBridgeConstants.XSTS_RELYING_PARTY);
            xstsRequest.addProperty("TokenType", "JWT");
            return postJson(XBridgeConstants.XSTS_AUTH_URL, xstsRequest);
        }).thenApply(xsts -> {
            // Only the first xui entry is read. The XUID is parsed as unsigned, so a value above
            // Long.MAX_VALUE is kept in the long's bits, e.g. "18446744073709551615" becomes -1,
            // instead of throwing.
            JsonObject claims = xsts.getAsJsonObject("DisplayClaims").getAsJsonArray("xui").get(0).getAsJsonObject();
            return new XboxAuthResult(xsts.get("Token").getAsString(), claims.get("uhs").getAsString(),
                    Long.parseUnsignedLong(claims.get("xid").getAsString()), claims.get("gtg").getAsString());
        });
    }

    private static CompletableFuture<JsonObject> postJson(String url, JsonObject body) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("x-xbl-contract-version", "1")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        // Only status 200 counts as success; any other, 201 included, fails the future with the
        // URL and status, and the body is not read.
        return HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            if (response.statusCode() != 200) {
                throw new IllegalStateException(url + " returned HTTP " + response.statusCode());
            }
            return GSON.fromJson(response.body(), JsonObject.class);
        });
    }
}
