package com.zalnonia.xbridge.auth;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the client's auth payload for the server.
 *
 * The payload (an XSTS token is over 1 KB) is too long for one RSA block, so it is sealed with a
 * fresh AES-256-GCM key, and that key is encrypted with the server's RSA public key (OAEP).
 * Layout: int length of the encrypted key, the encrypted key, the 12-byte IV, the ciphertext.
 */
public final class CryptoUtils {

    private static final String RSA = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final String AES = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtils() {}

    /**
     * Generates the server's 2048-bit RSA key pair.
     */
    public static KeyPair generateKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Rebuilds a public key from its X.509 encoding, as sent in the auth request.
     */
    public static PublicKey getPublicKeyFromBytes(byte[] encoded) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    public static byte[] encrypt(byte[] data, PublicKey publicKey) throws GeneralSecurityException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(256);
        SecretKey aesKey = keyGenerator.generateKey();
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);

        Cipher rsa = Cipher.getInstance(RSA);
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encryptedKey = rsa.doFinal(aesKey.getEncoded());

        Cipher aes = Cipher.getInstance(AES);
        aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(128, iv));
        byte[] ciphertext = aes.doFinal(data);

        return ByteBuffer.allocate(4 + encryptedKey.length + IV_LENGTH + ciphertext.length)
                .putInt(encryptedKey.length).put(encryptedKey).put(iv).put(ciphertext).array();
    }

    /**
     * Reverses {@link #encrypt}; throws when the data was not encrypted for this key or was altered.
     */
    public static byte[] decrypt(byte[] data, PrivateKey privateKey) throws GeneralSecurityException {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        if (buffer.remaining() < 4) {
            throw new GeneralSecurityException("Encrypted payload too short");
        }
        int keyLength = buffer.getInt();
        if (keyLength < 0 || keyLength > buffer.remaining() - IV_LENGTH) {
            throw new GeneralSecurityException("Invalid encrypted key length: " + keyLength);
        }
        byte[] encryptedKey = new byte[keyLength];
        buffer.get(encryptedKey);
        byte[] iv = new byte[IV_LENGTH];
        buffer.get(iv);
        byte[] ciphertext = new byte[buffer.remaining()];
        buffer.get(ciphertext);

        Cipher rsa = Cipher.getInstance(RSA);
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        SecretKey aesKey = new SecretKeySpec(rsa.doFinal(encryptedKey), "AES");

        Cipher aes = Cipher.getInstance(AES);
        aes.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(128, iv));
        return aes.doFinal(ciphertext);
    }
}
