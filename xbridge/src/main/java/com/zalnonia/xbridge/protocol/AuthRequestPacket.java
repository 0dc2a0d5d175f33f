/*
 * Builds and parses the first authentication packet, which carries the protocol version, a nonce
 * and a public key. create fills in the constant version and a newly generated nonce, serialize
 * writes type byte 1 ahead of the fields, and deserialize reads them back in the same order.
 */
package com.zalnonia.xbridge.protocol;

import com.zalnonia.xbridge.XBridgeConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public record AuthRequestPacket(int protocolVersion, byte[] nonce, byte[] publicKey) {

    public static AuthRequestPacket create(byte[] publicKey) {
        return new AuthRequestPacket(XBridgeConstants.PROTOCOL_VERSION, XBridgeProtocol.generateNonce(), publicKey);
    }

    public byte[] serialize() throws IOException {
        var baos = new ByteArrayOutputStream();
        var out = XBridgeProtocol.newOutput(baos);

        // Type byte 1 marks an auth request; deserialize skips over it without reading its value.
        out.writeByte(1);
        out.writeByte(this.protocolVersion);
        out.write(this.nonce);
        out.writeInt(this.publicKey.length);
        out.write(this.publicKey);

        out.flush();
        return baos.toByteArray();
    }

    public static AuthRequestPacket deserialize(byte[] data) throws IOException {
        var in = XBridgeProtocol.toInput(data);

        // skip the packet type byte
        in.readByte();

        int protocolVersion = in.readUnsignedByte();

        // The nonce is read as exactly 16 bytes, so it round-trips only when sixteen bytes were
        // written.
        byte[] nonce = new byte[16];
        in.readFully(nonce);

        int keyLength = in.readInt();
        // Rejects a negative length, or one larger than the whole packet, before the key buffer is
        // allocated.
        if (keyLength < 0 || keyLength > data.length) {
            throw new IOException("Invalid public key length: " + keyLength);
        }
        byte[] publicKey = new byte[keyLength];
        in.readFully(publicKey);

        return new AuthRequestPacket(protocolVersion, nonce, publicKey);
    }
}
