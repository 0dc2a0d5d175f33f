/*
 * Checks XUID and Floodgate UUID conversions and the identity built from an Xbox sign-in.
 */
package com.zalnonia.xbridge.identity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalnonia.xbridge.auth.XboxAuthResult;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class XuidUtilsTest {

    @Test
    void xuidAndFloodgateUuidConvertBothWays() {
        // 2535 is 0x9E7, so the UUID is zero except its last hex digits, and toXuid reads 2535
        // back.
        UUID uuid = XuidUtils.fromXuid(2535);
        assertEquals("00000000-0000-0000-0000-0000000009e7", uuid.toString());
        assertEquals(2535, XuidUtils.toXuid(uuid));
        // -1 read unsigned is 18446744073709551615, so both forms give one UUID, and toHex writes
        // sixteen f digits.
        assertEquals(XuidUtils.fromXuid(-1L), XuidUtils.fromXuid("18446744073709551615"));
        assertEquals("ffffffffffffffff", XuidUtils.toHex(-1L));
        assertFalse(XuidUtils.isFloodgateUuid(UUID.randomUUID()));
        // Non-zero upper bits and a negative string are both refused.
        assertThrows(IllegalArgumentException.class, () -> XuidUtils.toXuid(new UUID(1, 2535)));
        assertThrows(NumberFormatException.class, () -> XuidUtils.fromXuid("-5"));
    }

    @Test
    void identityHasFloodgateUuidAndPrefixedName() {
        XBridgeIdentity identity = XBridgeIdentity.fromAuthResult(new XboxAuthResult("t", "h", 2535, "Some Player"), ".");
        assertEquals(XuidUtils.fromXuid(2535), identity.floodgateUuid());
        // The prefix is added and the space becomes an underscore, while gamertag() keeps the
        // original spelling.
        assertEquals(".Some_Player", identity.prefixedName());
        assertEquals("Some Player", identity.gamertag());
    }
}
