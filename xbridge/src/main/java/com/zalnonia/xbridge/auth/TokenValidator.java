package com.zalnonia.xbridge.auth;

import com.zalnonia.xbridge.XBridgeConstants;
import com.zalnonia.xbridge.libs.gson.Gson;
import com.zalnonia.xbridge.libs.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

/**
 * Validates the XSTS token presented by Bedrock clients using Xbox Live API.
 * This ensures Bedrock players authenticate with a real, valid Xbox account.
 */
public class TokenValidator {

    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

    /**
     * Asynchronously validates a client's XSTS token and discovers their true identity.
     *
     * @param xstsToken  The token the client claims to own.
     * @param userHash   The user's unique UHS (User Hash).
     * @return           A CompletableFuture containing the ValidationResult.
     */
    public static CompletableFuture<ValidationResult> validateAsync(String xstsToken, String userHash) {
        // Uses the same "XBL3.0 x=userHash;token" format as XboxAuthResult.toIdentityToken.
        String authHeader = "XBL3.0 x=" + userHash + ";" + xstsToken;

        // We query the Xbox Live Profile API using "me" (the owner of the token).
        // Requesting the "Gamertag" setting ensures the token is actually real and alive.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create("https://profile.xboxlive.com/users/me/profile/settings?settings=Gamertag"))
                .header("Authorization", authHeader)
                .header("x-xbl-contract-version", "2")
                .header("Accept", "application/json")
                .GET()
                .build();

        // Transport errors and exceptions thrown inside thenApply both end in exceptionally, so
        // the future always completes normally with a result.
        return HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() == 200) {
                        try {
                            JsonObject json = GSON.fromJson(response.body(), JsonObject.class);
                            // Only the first profile user and the first setting are read, and a
                            // missing array or field throws and is reported as AUTH_SERVER_ERROR.
                            JsonObject profileUser = json.getAsJsonArray("profileUsers").get(0).getAsJsonObject();
                            
                            // XUIDs are unsigned, so values above Long.MAX_VALUE are kept as
                            // negative longs with the same bits.
                            long trueXuid = Long.parseUnsignedLong(profileUser.get("id").getAsString());
                            
                            JsonObject settings = profileUser.getAsJsonArray("settings").get(0).getAsJsonObject();
                            String trueGamertag = settings.get("value").getAsString();
                            
                            return new ValidationResult(true, XBridgeConstants.AUTH_SUCCESS, "Token validated securely", trueXuid, trueGamertag);
                        } catch (Exception e) {
                            // Failed results carry xuid 0 and a null gamertag, so callers must
                            // check valid before using either.
                            return new ValidationResult(false, XBridgeConstants.AUTH_SERVER_ERROR, "Failed to parse Xbox Live profile: " + e.getMessage(), 0, null);
                        }
                    } else if (response.statusCode() == 401 || response.statusCode() == 403) {
                        // Expired and invalid tokens are not told apart here, and both map to
                        // AUTH_INVALID_TOKEN.
                        return new ValidationResult(false, XBridgeConstants.AUTH_INVALID_TOKEN, "Invalid or expired XSTS token", 0, null);
                    } else {
                        return new ValidationResult(false, XBridgeConstants.AUTH_SERVER_ERROR, "Xbox Live returned HTTP " + response.statusCode(), 0, null);
                    }
                })
                .exceptionally(ex -> new ValidationResult(false, XBridgeConstants.AUTH_SERVER_ERROR, "Validation request failed: " + ex.getMessage(), 0, null));
    }

    /**
     * The result of validating a client token against Xbox Live servers.
     */
    public record ValidationResult(boolean valid, byte code, String message, long xuid, String gamertag) {}
}
