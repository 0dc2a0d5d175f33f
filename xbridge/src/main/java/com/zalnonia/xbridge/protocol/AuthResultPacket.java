/*
 * Builds and parses the packet that reports how authentication ended. Status 0 means success and
 * is the only case that carries an assigned UUID, while the failure factories set it to an empty
 * string. serialize writes type byte 3, then the status and the message, and deserialize reads the
 * same layout, using the status to decide whether a UUID follows.
 */
package com.zalnonia.xbridge.protocol;

import com.zalnonia.xbridge.XBridgeConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public record AuthResultPacket(byte statusCode, String message, String assignedUuid) {

    public static AuthResultPacket success(String assignedUuid) {
        return new AuthResultPacket((byte) 0,
            XBridgeConstants.getResultMessage((byte) 0), assignedUuid);
    }

    public static AuthResultPacket failure(byte statusCode, String message) {
        return new AuthResultPacket(statusCode, message, "");
    }

    /**
     * Looks up the message text for the given status code.
     */
    public static AuthResultPacket failure(byte statusCode) {
        return new AuthResultPacket(statusCode, XBridgeConstants.getResultMessage(statusCode), "");
    }

    public byte[] serialize() throws IOException {
        var baos = new ByteArrayOutputStream();
        var out = XBridgeProtocol.newOutput(baos);

        out.writeByte(3);
        out.writeByte(this.statusCode);
        XBridgeProtocol.writeString(out, this.message);

        // the assigned UUID is only sent on success
        if (this.statusCode == 0) {
            XBridgeProtocol.writeString(out, this.assignedUuid);
        }

        out.flush();
        return baos.toByteArray();
    }

    public static AuthResultPacket deserialize(byte[] data) throws IOException {
        var in = XBridgeProtocol.toInput(data);

        // skip the packet type byte
        in.readByte();

        byte statusCode = in.readByte();
        String message = XBridgeProtocol.readString(in);

        String assignedUuid = "";
        // Mirrors the condition in serialize, so both sides agree on whether the UUID string is
        // present.
        if (statusCode == 0) {
            assignedUuid = XBridgeProtocol.readString(in);
        }

        return new AuthResultPacket(statusCode, message, assignedUuid);
    }

    public boolean isSuccess() {
        return this.statusCode == 0;
    }
}
