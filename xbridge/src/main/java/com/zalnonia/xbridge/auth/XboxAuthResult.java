package com.zalnonia.xbridge.auth;

/**
 * The final result of the Xbox Live authentication chain.
 */
public record XboxAuthResult(
        String xstsToken,
        String userHash,
        long xuid,
        String gamertag
) {
    /**
     * Returns the full Authorization header string in the format
     * "XBL3.0 x=userHash;token".
     */
    public String toIdentityToken() {
        // Same format as the Authorization header built in TokenValidator.validateAsync.
        return "XBL3.0 x=" + userHash + ";" + xstsToken;
    }
}
