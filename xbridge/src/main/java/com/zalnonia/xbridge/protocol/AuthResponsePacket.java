/*
 * Builds and parses the authentication response packet: type byte 2, the protocol version, a
 * 16-byte nonce, then a length-prefixed encrypted payload. deserialize reads the fields in the
 * same order serialize writes them.
 */
package com.zalnonia.xbridge.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public record AuthResponsePacket(int protocolVersion, byte[] nonce, byte[] encryptedPayload) {

    public byte[] serialize() throws IOException {
        var baos = new ByteArrayOutputStream();
        var out = XBridgeProtocol.newOutput(baos);

        out.writeByte(2);
        // The version is written as one byte and read back unsigned, so only versions 0 to 255
        // survive the round trip.
        out.writeByte(this.protocolVersion);
        out.write(this.nonce);

        out.writeInt(this.encryptedPayload.length);
        out.write(this.encryptedPayload);

        out.flush();
        return baos.toByteArray();
    }

    public static AuthResponsePacket deserialize(byte[] data) throws IOException {
        var in = XBridgeProtocol.toInput(data);

        // skip the packet type byte
        in.readByte();

        int protocolVersion = in.readUnsignedByte();

        byte[] nonce = new byte[16];
        in.readFully(nonce);

        int payloadLength = in.readInt();
        // A length below zero or beyond the packet size is refused before the payload array is
        // allocated.
        if (payloadLength < 0 || payloadLength > data.length) {
            throw new IOException("Invalid payload length: " + payloadLength);
        }
        byte[] encryptedPayload = new byte[payloadLength];
        in.readFully(encryptedPayload);

        return new AuthResponsePacket(protocolVersion, nonce, encryptedPayload);
    }
}
