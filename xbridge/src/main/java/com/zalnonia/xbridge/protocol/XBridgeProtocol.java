package com.zalnonia.xbridge.protocol;

import com.zalnonia.xbridge.XBridgeConstants;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Shared helpers of the XBridge packet format: the streams packets are written to and read from,
 * length-prefixed UTF-8 strings, nonces, and the packet type byte that starts every packet.
 */
public final class XBridgeProtocol {

    /** Longest string in bytes a packet may carry; XSTS tokens take a few KB. */
    public static final int MAX_STRING_BYTES = 32767;

    private static final SecureRandom RANDOM = new SecureRandom();

    private XBridgeProtocol() {}

    public static DataOutputStream newOutput(OutputStream out) {
        return new DataOutputStream(out);
    }

    public static DataInputStream toInput(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Writes a string as an int byte length followed by its UTF-8 bytes.
     */
    public static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_STRING_BYTES) {
            throw new IOException("String too long: " + bytes.length + " bytes");
        }
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * Reads a string written by {@link #writeString}, refusing lengths the data cannot hold.
     */
    public static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > MAX_STRING_BYTES || length > in.available()) {
            throw new IOException("Invalid string length: " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Returns {@link XBridgeConstants#NONCE_LENGTH} random bytes.
     */
    public static byte[] generateNonce() {
        byte[] nonce = new byte[XBridgeConstants.NONCE_LENGTH];
        RANDOM.nextBytes(nonce);
        return nonce;
    }

    /**
     * Returns the packet type byte of a serialized packet, or 0 for empty data.
     */
    public static byte identifyPacket(byte[] data) {
        return data.length == 0 ? 0 : data[0];
    }
}
