/*
 * Encodes and decodes the client's credentials as three strings (token, user hash and skin URL),
 * with no packet type byte in front. deserialize reads them in the same order serialize writes
 * them, so reordering either side breaks the other.
 */
package com.zalnonia.xbridge.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public record ClientAuthPayload(String xstsToken, String userHash, String skinUrl) {

    public byte[] serialize() throws IOException {
        var baos = new ByteArrayOutputStream();
        var out = XBridgeProtocol.newOutput(baos);

        XBridgeProtocol.writeString(out, this.xstsToken);
        XBridgeProtocol.writeString(out, this.userHash);
        XBridgeProtocol.writeString(out, this.skinUrl);

        out.flush();
        return baos.toByteArray();
    }

    public static ClientAuthPayload deserialize(byte[] data) throws IOException {
        var in = XBridgeProtocol.toInput(data);

        String xstsToken = XBridgeProtocol.readString(in);
        String userHash = XBridgeProtocol.readString(in);
        String skinUrl = XBridgeProtocol.readString(in);

        return new ClientAuthPayload(xstsToken, userHash, skinUrl);
    }
}
