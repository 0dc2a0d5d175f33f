package com.zalnonia.xbridge;

/**
 * Protocol-wide constants shared between server plugin and client mod.
 */
public final class XBridgeConstants {

    /**
     * Holds only constants and one static helper, so instances are never created.
     */
    private XBridgeConstants() {}

    // ─── Plugin Message Channel ──────────────────────────────────
    /** The plugin message channel identifier used for authentication handshake. */
    public static final String CHANNEL = "xbridge:auth";

    // ─── Handshake Marker ──────────────────────────────────────
    /**
     * Appended by the client mod to the host name of its handshake, so the server knows the client
     * can answer the auth challenge; the server strips it. No real host name holds a NUL character.
     */
    public static final String HANDSHAKE_MARKER = "\0XBRIDGE";

    // ─── Protocol Version ────────────────────────────────────────
    /** Version of the packet format. */
    public static final int PROTOCOL_VERSION = 2;

    // ─── Nonce ───────────────────────────────────────────────────
    /** Length of the nonce in bytes. */
    public static final int NONCE_LENGTH = 16;

    // ─── Packet Types ────────────────────────────────────────────
    /** Authentication request packet. */
    public static final byte PACKET_AUTH_REQUEST = 0x01;

    /** Authentication response packet. */
    public static final byte PACKET_AUTH_RESPONSE = 0x02;

    /** Authentication result packet. */
    public static final byte PACKET_AUTH_RESULT = 0x03;

    // ─── Auth Result Codes ───────────────────────────────────────
    public static final byte AUTH_SUCCESS = 0x00;
    /**
     * Result codes travel as one byte, so server and client must use identical values, and only
     * 0x00 means success.
     */
    public static final byte AUTH_INVALID_TOKEN = 0x01;
    /**
     * TokenValidator never produces this, because it reports both 401 and 403 as
     * AUTH_INVALID_TOKEN.
     */
    public static final byte AUTH_TOKEN_EXPIRED = 0x02;
    public static final byte AUTH_XUID_MISMATCH = 0x03;
    /**
     * In TokenValidator this covers network failures, unexpected HTTP statuses and unparseable
     * profile replies.
     */
    public static final byte AUTH_SERVER_ERROR = 0x04;
    public static final byte AUTH_NONCE_MISMATCH = 0x05;
    public static final byte AUTH_TIMEOUT = 0x06;
    public static final byte AUTH_BLACKLISTED = 0x07;
    public static final byte AUTH_NOT_WHITELISTED = 0x08;

    // ─── Error Kick Prefix ───────────────────────────────────────
    /** Prefix for XBridge error messages. */
    public static final String ERROR_PREFIX = "XBRIDGE";

    // ─── Xbox Live API Endpoints ─────────────────────────────────
    public static final String XBOX_AUTH_URL = "https://user.auth.xboxlive.com/user/authenticate";
    public static final String XSTS_AUTH_URL = "https://xsts.auth.xboxlive.com/xsts/authorize";
    public static final String MC_AUTH_URL = "https://api.minecraftservices.com/authentication/login_with_xbox";
    /**
     * Contains a %s placeholder for the XUID, so it must be filled with String.format before use.
     */
    public static final String XBOX_PROFILE_URL = "https://profile.xboxlive.com/users/xuid(%s)/profile/settings";

    // ─── OAuth ────────────────────────────────────────────────────
    public static final String MS_AUTHORITY = "https://login.microsoftonline.com/consumers/";
    public static final String XBOX_SCOPE = "XboxLive.signin";
    /**
     * offline_access is the standard OAuth scope for obtaining a refresh token.
     */
    public static final String OFFLINE_SCOPE = "offline_access";
    public static final String XSTS_RELYING_PARTY = "rp://api.minecraftservices.com/";

    // ─── MineSkin ────────────────────────────────────────────────
    public static final String MINESKIN_API_URL = "https://api.mineskin.org/generate/url";

    // ─── Bedrock Skins ───────────────────────────────────────────
    /** Global skin API of Geyser; the XUID is appended. */
    public static final String GEYSER_SKIN_API_URL = "https://api.geysermc.org/v2/skin/";

    // ─── Defaults ───────────────────────────────────────────────
    /** Default username prefix for Bedrock players. */
    public static final String DEFAULT_PREFIX = ".";

    /** Default authentication timeout in seconds. */
    public static final int DEFAULT_AUTH_TIMEOUT_SECONDS = 60;

    /**
     * Returns a human-readable message for an auth result code.
     */
    public static String getResultMessage(byte code) {
        // Codes outside the known set fall to the default branch, which prints the byte as signed,
        // so 0xFF shows as -1.
        return switch (code) {
            case AUTH_SUCCESS -> "Authentication successful";
            case AUTH_INVALID_TOKEN -> "Invalid Xbox Live token";
            case AUTH_TOKEN_EXPIRED -> "Xbox Live token has expired";
            case AUTH_XUID_MISMATCH -> "XUID does not match token claims";
            case AUTH_SERVER_ERROR -> "Internal server error during authentication";
            case AUTH_NONCE_MISMATCH -> "Authentication nonce mismatch";
            case AUTH_TIMEOUT -> "Authentication timed out";
            case AUTH_BLACKLISTED -> "Your Xbox account has been blacklisted from this server";
            case AUTH_NOT_WHITELISTED -> "Your Xbox account is not whitelisted on this server";
            default -> "Unknown authentication error (code: " + code + ")";
        };
    }
}
