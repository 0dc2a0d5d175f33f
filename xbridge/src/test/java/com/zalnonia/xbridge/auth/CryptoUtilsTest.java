/*
 * Seals 4096 random bytes, seeded with 7 so every run uses the same data, and checks that only the
 * generating pair's private key opens them.
 */
package com.zalnonia.xbridge.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Random;

import org.junit.jupiter.api.Test;

class CryptoUtilsTest {

    @Test
    void payloadOverOneKilobyteRoundTripsOnlyWithTheServersKey() throws Exception {
        KeyPair server = CryptoUtils.generateKeyPair();
        byte[] payload = new byte[4096];
        new Random(7).nextBytes(payload);

        // Rebuilding the public key from its encoded bytes also covers getPublicKeyFromBytes.
        byte[] sealed = CryptoUtils.encrypt(payload, CryptoUtils.getPublicKeyFromBytes(server.getPublic().getEncoded()));
        assertArrayEquals(payload, CryptoUtils.decrypt(sealed, server.getPrivate()));

        KeyPair other = CryptoUtils.generateKeyPair();
        assertThrows(GeneralSecurityException.class, () -> CryptoUtils.decrypt(sealed, other.getPrivate()));
        // Flipping the lowest bit of the final byte must make even the right key refuse the data.
        sealed[sealed.length - 1] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> CryptoUtils.decrypt(sealed, server.getPrivate()));
    }
}
