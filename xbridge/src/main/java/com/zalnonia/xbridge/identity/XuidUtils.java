package com.zalnonia.xbridge.identity;

import java.util.UUID;

/**
 * Utility for converting between XUID values and Minecraft UUIDs using
 * the Floodgate UUID formula: UUID(0, xuid).
 *
 * The same XUID always produces the same UUID.
 */
public final class XuidUtils {

    private XuidUtils() {}

    /**
     * Converts an XUID (Xbox User ID) to a Floodgate-compatible UUID.
     * Formula: new UUID(0, xuid)
     *
     * @param xuid The 64-bit Xbox User ID
     * @return A UUID with most significant bits = 0 and least significant bits = xuid
     */
    public static UUID fromXuid(long xuid) {
        // For example, xuid 2535 (0x9e7) gives 00000000-0000-0000-0000-0000000009e7.
        return new UUID(0L, xuid);
    }

    /**
     * Converts an XUID string to a Floodgate-compatible UUID.
     * The string represents an unsigned 64-bit integer.
     *
     * @param xuid The XUID as a decimal string
     * @return A UUID with most significant bits = 0 and least significant bits = xuid
     */
    public static UUID fromXuid(String xuid) {
        // Accepts values up to 18446744073709551615, and values above Long.MAX_VALUE become
        // negative longs with the same bits. Throws NumberFormatException for negative or
        // non-numeric input.
        return fromXuid(Long.parseUnsignedLong(xuid));
    }

    /**
     * Extracts the XUID from a Floodgate-formatted UUID.
     *
     * @param uuid A UUID in Floodgate format (most significant bits = 0)
     * @return The XUID (from the least significant bits)
     * @throws IllegalArgumentException if the UUID does not have Floodgate format
     */
    public static long toXuid(UUID uuid) {
        if (!isFloodgateUuid(uuid)) {
            throw new IllegalArgumentException(
                    "Not a Floodgate UUID: most significant bits are not zero. Got: " + uuid);
        }
        // Round-trips fromXuid for every long, including negative ones.
        return uuid.getLeastSignificantBits();
    }

    /**
     * Checks whether a UUID follows the Floodgate format (most significant bits = 0).
     *
     * @param uuid The UUID to check
     * @return true if the most significant bits are zero
     */
    public static boolean isFloodgateUuid(UUID uuid) {
        // Any UUID with zero high bits passes, whether or not it came from an XUID.
        return uuid.getMostSignificantBits() == 0L;
    }

    /**
     * Converts an XUID to a zero-padded 16-character hex string.
     *
     * @param xuid The 64-bit Xbox User ID
     * @return A 16-character lowercase hex string
     */
    public static String toHex(long xuid) {
        // Negative longs print as their unsigned bits, so -1 gives ffffffffffffffff.
        return String.format("%016x", xuid);
    }
}
