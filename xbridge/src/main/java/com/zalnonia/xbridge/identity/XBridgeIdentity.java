package com.zalnonia.xbridge.identity;

import com.zalnonia.xbridge.auth.XboxAuthResult;

import java.util.UUID;

/**
 * Represents the full identity of an authenticated Bedrock player.
 * Combines the Xbox Live authentication result with the computed
 * Minecraft identity (UUID, username).
 */
public record XBridgeIdentity(
        UUID floodgateUuid,
        long xuid,
        String gamertag,
        String prefixedName,
        String xstsToken,
        String userHash
) {
    /**
     * Creates an XBridgeIdentity from an XboxAuthResult and prefix configuration.
     */
    public static XBridgeIdentity fromAuthResult(XboxAuthResult result, String prefix) {
        // The UUID depends only on the XUID, so a gamertag change keeps the same UUID.
        UUID uuid = XuidUtils.fromXuid(result.xuid());
        // Only spaces are replaced, so prefix "." and gamertag "Some Player" give ".Some_Player",
        // and the original gamertag is kept separately.
        String sanitizedGamertag = result.gamertag().replace(" ", "_");
        String prefixed = prefix + sanitizedGamertag;

        return new XBridgeIdentity(
                uuid,
                result.xuid(),
                result.gamertag(),
                prefixed,
                result.xstsToken(),
                result.userHash()
        );
    }
}
