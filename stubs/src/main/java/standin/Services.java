/* Stand-in for the online services XBridge talks to (not reachable here): Microsoft identity
   (login.microsoftonline.com, and www.microsoft.com/link for device codes), Xbox Live user and XSTS
   authentication, the Xbox profile API, the Geyser Bedrock skin API and MineSkin, plus PNG skins at
   https://localhost/skins/<name>.png. One HTTPS server on 127.0.0.1:443; the JVM's hosts file points
   those names here. Tokens are HMAC-signed with a key from the certificate's private key, so they
   stay valid across restarts; each gamertag keeps one XUID. Run on its own with its main method. */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Services {
    private static final Gson GSON = new Gson();
    private static final String TENANT = "9188040d-6c67-4c5b-b112-36a304b66dad";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static HttpsServer server;

    private final Mac mac;
    private final KeyPair textureKeys;
    private final Map<String, Map<String, String>> authCodes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> deviceCodes = new ConcurrentHashMap<>();
    private final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    private Services(PrivateKey key) throws Exception {
        mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getEncoded()), "HmacSHA256"));
        // The texture signing key pair is generated on each start, so texture signatures here
        // verify neither against the Minecraft session service's public key nor across restarts.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        textureKeys = generator.generateKeyPair();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Services stand-in listening on https://127.0.0.1:443");
    }

    /** Starts the stand-in once per JVM. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = httpsServer();
        Services services = new Services((PrivateKey) keyStore().getKey("services", PASSWORD));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "services");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", services::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** An HTTPS server on 127.0.0.1:443 with the stand-in's certificate, not yet started. */
    public static HttpsServer httpsServer() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return https;
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Services.class.getResourceAsStream("/services.p12")) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("POST".equals(exchange.getRequestMethod()) && !body.startsWith("{")) {
                params.putAll(form(body));
            }
            switch (host + path) {
                case "login.microsoftonline.com/common/discovery/instance" -> json(exchange, 200, GSON.fromJson("{\"api-version\":\"1.1\","
                        + "\"tenant_discovery_endpoint\":\"https://login.microsoftonline.com/consumers/v2.0/.well-known/openid-configuration\","
                        + "\"metadata\":[{\"preferred_network\":\"login.microsoftonline.com\",\"preferred_cache\":\"login.microsoftonline.com\","
                        + "\"aliases\":[\"login.microsoftonline.com\"]}]}", JsonObject.class));
                case "login.microsoftonline.com/consumers/oauth2/v2.0/authorize" -> authorize(exchange, params);
                case "login.microsoftonline.com/consumers/oauth2/v2.0/devicecode" -> deviceCode(exchange, params);
                case "login.microsoftonline.com/consumers/oauth2/v2.0/token" -> token(exchange, params);
                case "www.microsoft.com/link" -> link(exchange, params);
                case "user.auth.xboxlive.com/user/authenticate" -> xboxUser(exchange, GSON.fromJson(body, JsonObject.class));
                case "xsts.auth.xboxlive.com/xsts/authorize" -> xsts(exchange, GSON.fromJson(body, JsonObject.class));
                case "profile.xboxlive.com/users/me/profile/settings" -> profile(exchange);
                case "api.mineskin.org/generate/url" -> mineskin(exchange, GSON.fromJson(body, JsonObject.class));
                default -> {
                    if (host.equals("api.geysermc.org") && path.startsWith("/v2/skin/")) {
                        bedrockSkin(exchange, path.substring("/v2/skin/".length()));
                    } else if (host.equals("localhost") && path.matches("/skins/[\\w-]+\\.png")) {
                        send(exchange, 200, "image/png", skinPng(path));
                    } else {
                        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", ("Bad request: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ─── Microsoft identity ─────────────────────────────────────

    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        String redirect = params.get("redirect_uri");
        if (!"POST".equals(exchange.getRequestMethod())) {
            StringBuilder hidden = new StringBuilder();
            params.forEach((name, value) -> hidden.append(input("hidden", name, value)));
            // Asks for a gamertag instead of Microsoft account credentials, and any non-blank
            // gamertag signs in.
            page(exchange, "Sign in to Xbox", "<form method=\"post\" action=\"/consumers/oauth2/v2.0/authorize\">" + hidden
                    + "Gamertag: " + input("text", "gamertag", "") + "<button name=\"action\" value=\"signin\">Sign in</button>"
                    + "<button name=\"action\" value=\"decline\">Decline</button></form>");
        } else {
            Map<String, String> answer = new java.util.LinkedHashMap<>();
            if ("decline".equals(params.get("action")) || params.getOrDefault("gamertag", "").isBlank()) {
                answer.put("error", "access_denied");
                answer.put("error_description", "The user declined to sign in");
            } else {
                answer.put("code", randomId());
                authCodes.put(answer.get("code"), params);
            }
            answer.put("state", params.getOrDefault("state", ""));
            // Only form_post gets a self-submitting form here; every other response_mode, fragment
            // included, gets the answer as a query string on a 302 redirect.
            if ("form_post".equals(params.get("response_mode"))) {
                StringBuilder hidden = new StringBuilder();
                answer.forEach((name, value) -> hidden.append(input("hidden", name, value)));
                send(exchange, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><body onload=\"document.forms[0].submit()\">"
                        + "<form method=\"post\" action=\"" + escape(redirect) + "\">" + hidden + "</form></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                StringBuilder query = new StringBuilder();
                answer.forEach((name, value) -> query.append(query.length() == 0 ? '?' : '&').append(name).append('=').append(encode(value)));
                redirect(exchange, redirect + query);
            }
        }
    }

    private void deviceCode(HttpExchange exchange, Map<String, String> params) throws IOException {
        String deviceCode = randomId();
        byte[] code = new byte[4];
        RANDOM.nextBytes(code);
        String userCode = HexFormat.of().formatHex(code).toUpperCase();
        params.put("user_code", userCode);
        deviceCodes.put(deviceCode, params);
        JsonObject answer = new JsonObject();
        answer.addProperty("user_code", userCode);
        answer.addProperty("device_code", deviceCode);
        answer.addProperty("verification_uri", "https://www.microsoft.com/link");
        // expires_in is advertised but never enforced here: an unclaimed device code stays in
        // deviceCodes until it is redeemed.
        answer.addProperty("expires_in", 900);
        answer.addProperty("interval", 1);
        answer.addProperty("message", "To sign in, open https://www.microsoft.com/link and enter the code " + userCode);
        json(exchange, 200, answer);
    }

    private void link(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            page(exchange, "Enter code", "<form method=\"post\" action=\"/link\">Code: " + input("text", "otc", "")
                    + "Gamertag: " + input("text", "gamertag", "") + "<button name=\"action\" value=\"signin\">Sign in</button></form>");
            return;
        }
        var pending = deviceCodes.values().stream().filter(grant -> grant.get("user_code").equalsIgnoreCase(params.get("otc"))).findFirst();
        if (pending.isEmpty() || params.getOrDefault("gamertag", "").isBlank()) {
            page(exchange, "Unknown code", "That code is not valid.");
        } else {
            pending.get().put("gamertag", params.get("gamertag"));
            page(exchange, "Signed in", "You are signed in as " + escape(params.get("gamertag")) + ". Return to your device.");
        }
    }

    private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
        String gamertag;
        switch (params.getOrDefault("grant_type", "")) {
            case "authorization_code" -> {
                Map<String, String> grant = authCodes.remove(params.getOrDefault("code", ""));
                // PKCE is always demanded here: code_challenge_method is not read, only the S256
                // transform is checked, and a grant stored without a code_challenge never redeems,
                // whereas Microsoft also accepts the plain method.
                String challenge = base64(sha256(params.getOrDefault("code_verifier", "").getBytes(StandardCharsets.UTF_8)));
                if (grant == null || !grant.get("client_id").equals(params.get("client_id"))
                        || !grant.get("redirect_uri").equals(params.get("redirect_uri")) || !challenge.equals(grant.get("code_challenge"))) {
                    oauthError(exchange, "invalid_grant", "The authorization code is invalid");
                    return;
                }
                gamertag = grant.get("gamertag");
            }
            case "device_code", "urn:ietf:params:oauth:grant-type:device_code" -> {
                Map<String, String> grant = deviceCodes.get(params.getOrDefault("device_code", ""));
                if (grant == null) {
                    oauthError(exchange, "expired_token", "The device code is unknown or expired");
                    return;
                } else if (grant.get("gamertag") == null) {
                    oauthError(exchange, "authorization_pending", "The user has not entered the code yet");
                    return;
                }
                deviceCodes.remove(params.get("device_code"));
                gamertag = grant.get("gamertag");
            }
            case "refresh_token" -> {
                JsonObject refresh = verify(params.get("refresh_token"), "refresh");
                if (refresh == null) {
                    oauthError(exchange, "invalid_grant", "The refresh token is invalid");
                    return;
                }
                gamertag = refresh.get("gt").getAsString();
            }
            default -> {
                oauthError(exchange, "unsupported_grant_type", "Unsupported grant type");
                return;
            }
        }
        String oid = UUID.nameUUIDFromBytes(("oid:" + gamertag.toLowerCase()).getBytes(StandardCharsets.UTF_8)).toString();
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = new JsonObject();
        claims.addProperty("ver", "2.0");
        claims.addProperty("iss", "https://login.microsoftonline.com/" + TENANT + "/v2.0");
        claims.addProperty("sub", oid);
        claims.addProperty("aud", params.get("client_id"));
        claims.addProperty("iat", now);
        claims.addProperty("nbf", now);
        claims.addProperty("exp", now + 3600);
        claims.addProperty("name", gamertag);
        claims.addProperty("preferred_username", gamertag + "@outlook.com");
        claims.addProperty("oid", oid);
        claims.addProperty("tid", TENANT);
        JsonObject answer = new JsonObject();
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("scope", params.getOrDefault("scope", ""));
        answer.addProperty("expires_in", 3600);
        answer.addProperty("access_token", issue("access", gamertag));
        answer.addProperty("refresh_token", issue("refresh", gamertag));
        // The id_token here is an unsigned JWT with alg none, where Microsoft signs it, so a
        // client that checks its signature rejects it.
        answer.addProperty("id_token", base64("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".");
        answer.addProperty("client_info", base64(("{\"uid\":\"" + oid + "\",\"utid\":\"" + TENANT + "\"}").getBytes(StandardCharsets.UTF_8)));
        json(exchange, 200, answer);
    }

    private void oauthError(HttpExchange exchange, String error, String description) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        answer.addProperty("error_description", description);
        json(exchange, 400, answer);
    }

    // ─── Xbox Live ──────────────────────────────────────────────

    private void xboxUser(HttpExchange exchange, JsonObject request) throws IOException {
        String ticket = request.getAsJsonObject("Properties").get("RpsTicket").getAsString();
        JsonObject access = verify(ticket.replaceFirst("^[dt]=", ""), "access");
        if (access == null) {
            send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        xboxToken(exchange, access.get("gt").getAsString(), "user", false);
    }

    private void xsts(HttpExchange exchange, JsonObject request) throws IOException {
        JsonArray userTokens = request.getAsJsonObject("Properties").getAsJsonArray("UserTokens");
        // RelyingParty and SandboxId are not read and only the first user token counts; the answer
        // always carries xid and gtg claims, which Xbox Live includes only for some relying
        // parties.
        JsonObject user = verify(userTokens.get(0).getAsString(), "user");
        if (user == null) {
            send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        xboxToken(exchange, user.get("gt").getAsString(), "xsts", true);
    }

    private void xboxToken(HttpExchange exchange, String gamertag, String type, boolean identity) throws IOException {
        JsonObject claim = new JsonObject();
        claim.addProperty("uhs", userHash(gamertag));
        if (identity) {
            claim.addProperty("xid", Long.toUnsignedString(xuid(gamertag)));
            claim.addProperty("gtg", gamertag);
        }
        JsonArray xui = new JsonArray();
        xui.add(claim);
        JsonObject claims = new JsonObject();
        claims.add("xui", xui);
        JsonObject answer = new JsonObject();
        answer.addProperty("Token", issue(type, gamertag));
        answer.add("DisplayClaims", claims);
        json(exchange, 200, answer);
    }

    private void profile(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        int separator = header == null ? -1 : header.indexOf(';');
        JsonObject xsts = separator < 0 || !header.startsWith("XBL3.0 x=") ? null : verify(header.substring(separator + 1), "xsts");
        if (xsts == null || !header.substring(9, separator).equals(userHash(xsts.get("gt").getAsString()))) {
            send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        // The requested settings are not read here; the answer always holds just the Gamertag
        // setting.
        String gamertag = xsts.get("gt").getAsString();
        String xuid = Long.toUnsignedString(xuid(gamertag));
        json(exchange, 200, GSON.fromJson("{\"profileUsers\":[{\"id\":\"" + xuid + "\",\"hostId\":\"" + xuid
                + "\",\"settings\":[{\"id\":\"Gamertag\",\"value\":" + GSON.toJson(gamertag) + "}],\"isSponsoredUser\":false}]}", JsonObject.class));
    }

    // ─── Skins ──────────────────────────────────────────────────

    private void bedrockSkin(HttpExchange exchange, String xuid) throws IOException {
        JsonObject answer = new JsonObject();
        // Any XUID of 2535 followed by twelve digits gets a freshly signed skin here, seen before
        // or not, with a texture id built from the XUID itself; the Geyser API knows only skins it
        // has collected.
        if (xuid.matches("2535\\d{12}")) {
            JsonObject texture = texture("https://textures.minecraft.net/texture/bedrock" + xuid);
            answer.addProperty("texture_id", "bedrock" + xuid);
            answer.addProperty("is_steve", false);
            answer.add("value", texture.get("value"));
            answer.add("signature", texture.get("signature"));
        }
        json(exchange, 200, answer);
    }

    private void mineskin(HttpExchange exchange, JsonObject request) throws IOException {
        byte[] png;
        try {
            HttpResponse<byte[]> image = http.send(HttpRequest.newBuilder(URI.create(request.get("url").getAsString())).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            png = image.body();
            if (image.statusCode() != 200) {
                throw new IOException("HTTP " + image.statusCode());
            }
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            json(exchange, 400, error("Failed to download image: " + e.getMessage()));
            return;
        }
        // Unlike MineSkin, the request is answered at once with no queue or rate limit, no API key
        // is read, and the id and uuid are random on every call.
        BufferedImage skin = ImageIO.read(new ByteArrayInputStream(png));
        if (skin == null || skin.getWidth() != 64 || (skin.getHeight() != 64 && skin.getHeight() != 32)) {
            json(exchange, 400, error("Invalid image: a skin is a 64x64 or 64x32 PNG"));
            return;
        }
        String hash = HexFormat.of().formatHex(sha256(png));
        JsonObject texture = texture("https://textures.minecraft.net/texture/" + hash);
        JsonObject data = new JsonObject();
        data.addProperty("uuid", UUID.randomUUID().toString());
        data.add("texture", texture);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", Math.abs(RANDOM.nextInt()));
        answer.add("data", data);
        json(exchange, 200, answer);
    }

    /** A signed "textures" property value for the texture URL, as the session service signs it. */
    private JsonObject texture(String url) {
        String value = Base64.getEncoder().encodeToString(("{\"timestamp\":" + System.currentTimeMillis()
                + ",\"textures\":{\"SKIN\":{\"url\":\"" + url + "\"}}}").getBytes(StandardCharsets.UTF_8));
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(textureKeys.getPrivate());
            signer.update(value.getBytes(StandardCharsets.UTF_8));
            JsonObject texture = new JsonObject();
            texture.addProperty("value", value);
            texture.addProperty("signature", Base64.getEncoder().encodeToString(signer.sign()));
            texture.addProperty("url", url);
            return texture;
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] skinPng(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        int color = 0xFF000000 | path.hashCode();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, (x + y) % 8 == 0 ? 0xFF000000 : color);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ─── Accounts and tokens ────────────────────────────────────

    /** The stable XUID of a gamertag. */
    public static long xuid(String gamertag) {
        // XUIDs here come from the lowercased gamertag's String hash: "a" hashes to 97 and gives
        // 2535400000000097, every result lies between 2535400000000000 and 2535404294967295 so it
        // matches the bedrockSkin pattern, and gamertags with equal hashes share one XUID; Xbox
        // Live assigns XUIDs itself.
        return 2535400000000000L + Integer.toUnsignedLong(gamertag.toLowerCase().hashCode());
    }

    private static String userHash(String gamertag) {
        // The user hash is computed from the XUID, so profile can recompute it from a token's
        // gamertag; on Xbox Live it is an opaque value from the token answer.
        return Long.toUnsignedString(xuid(gamertag) * 31 + 7);
    }

    private String issue(String type, String gamertag) {
        JsonObject claims = new JsonObject();
        claims.addProperty("typ", type);
        claims.addProperty("gt", gamertag);
        // Every token here is base64url claims plus an HMAC-SHA256 over them and lives 86400
        // seconds, whatever expires_in told the client, rather than a Microsoft or Xbox Live
        // token.
        claims.addProperty("exp", System.currentTimeMillis() / 1000 + 86400);
        claims.addProperty("jti", randomId());
        String payload = base64(claims.toString().getBytes(StandardCharsets.UTF_8));
        return payload + "." + sign(payload);
    }

    /** The claims of a token this stand-in issued with that type and that has not expired, else null. */
    private JsonObject verify(String token, String type) {
        int dot = token == null ? -1 : token.indexOf('.');
        if (dot < 0 || !MessageDigest.isEqual(sign(token.substring(0, dot)).getBytes(StandardCharsets.UTF_8),
                token.substring(dot + 1).getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        JsonObject claims = GSON.fromJson(new String(Base64.getUrlDecoder().decode(token.substring(0, dot)), StandardCharsets.UTF_8), JsonObject.class);
        boolean valid = type.equals(claims.get("typ").getAsString()) && claims.get("exp").getAsLong() > System.currentTimeMillis() / 1000;
        return valid ? claims : null;
    }

    private synchronized String sign(String payload) {
        return base64(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
    }

    // ─── HTTP helpers ───────────────────────────────────────────

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomId() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return base64(bytes);
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            int equals = pair.indexOf('=');
            values.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String input(String type, String name, String value) {
        return "<input type=\"" + type + "\" name=\"" + escape(name) + "\" value=\"" + escape(value) + "\">";
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        return answer;
    }

    private static void page(HttpExchange exchange, String title, String body) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain", new byte[0]);
    }

    private static void json(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
