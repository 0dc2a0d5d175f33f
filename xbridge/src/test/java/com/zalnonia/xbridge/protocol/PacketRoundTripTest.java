/*
 * Serializes each auth packet, checks that XBridgeProtocol.identifyPacket reads its type from the
 * bytes, and reads it back to compare fields. The last test feeds the string reader and writer
 * lengths outside what they accept and expects IOException each time.
 */
package com.zalnonia.xbridge.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalnonia.xbridge.XBridgeConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class PacketRoundTripTest {

    @Test
    void requestAndResponseRoundTripWithTheirTypeByte() throws IOException {
        // create generates the nonce itself, NONCE_LENGTH bytes long, and the packet reads back
        // with protocol version 2.
        AuthRequestPacket request = AuthRequestPacket.create(new byte[] {1, 2, 3});
        assertEquals(XBridgeConstants.NONCE_LENGTH, request.nonce().length);
        byte[] data = request.serialize();
        assertEquals(XBridgeConstants.PACKET_AUTH_REQUEST, XBridgeProtocol.identifyPacket(data));
        AuthRequestPacket readRequest = AuthRequestPacket.deserialize(data);
        assertEquals(2, readRequest.protocolVersion());
        assertArrayEquals(request.nonce(), readRequest.nonce());
        assertArrayEquals(request.publicKey(), readRequest.publicKey());

        // A 2000-byte payload checks that a long encrypted body survives the round trip.
        AuthResponsePacket response = new AuthResponsePacket(2, request.nonce(), new byte[2000]);
        data = response.serialize();
        assertEquals(XBridgeConstants.PACKET_AUTH_RESPONSE, XBridgeProtocol.identifyPacket(data));
        AuthResponsePacket readResponse = AuthResponsePacket.deserialize(data);
        assertArrayEquals(response.nonce(), readResponse.nonce());
        assertArrayEquals(response.encryptedPayload(), readResponse.encryptedPayload());
    }

    @Test
    void payloadAndResultsRoundTrip() throws IOException {
        // A 3000-character token and text with a non-ASCII letter cover long and non-ASCII
        // strings; payloads and results are compared whole with assertEquals, so this relies on
        // their equals.
        ClientAuthPayload payload = new ClientAuthPayload("t".repeat(3000), "uhs", "é-skin");
        assertEquals(payload, ClientAuthPayload.deserialize(payload.serialize()));

        AuthResultPacket success = AuthResultPacket.success("00000000-0000-0000-0009-000000000001");
        assertEquals(success, AuthResultPacket.deserialize(success.serialize()));
        AuthResultPacket failure = AuthResultPacket.failure(XBridgeConstants.AUTH_BLACKLISTED);
        byte[] data = failure.serialize();
        assertEquals(XBridgeConstants.PACKET_AUTH_RESULT, XBridgeProtocol.identifyPacket(data));
        assertEquals(failure, AuthResultPacket.deserialize(data));
    }

    @Test
    void stringLengthsTheDataCannotHoldAreRefused() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        var out = XBridgeProtocol.newOutput(bytes);
        // A length prefix of 100 followed by only 10 bytes: readString must fail instead of
        // returning a short string.
        out.writeInt(100);
        out.write(new byte[10]);
        assertThrows(IOException.class, () -> XBridgeProtocol.readString(XBridgeProtocol.toInput(bytes.toByteArray())));
        // One byte over MAX_STRING_BYTES is already refused when writing.
        assertThrows(IOException.class, () -> XBridgeProtocol.writeString(out, "x".repeat(XBridgeProtocol.MAX_STRING_BYTES + 1)));
        // Two bytes are too few for a request packet, so deserialize must fail with IOException.
        assertThrows(IOException.class, () -> AuthRequestPacket.deserialize(new byte[] {1, 2}));
    }
}
