/* Stand-in for Fabric API's payload type registry. */
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry CLIENTBOUND_CONFIGURATION = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry SERVERBOUND_CONFIGURATION = new PayloadTypeRegistry();
    /**
     * Codecs are only kept to refuse duplicates, and nothing here encodes with them, while Fabric
     * API uses them for each payload.
     */
    private final Map<Identifier, StreamCodec<FriendlyByteBuf, ?>> codecs = new ConcurrentHashMap<>();

    public static PayloadTypeRegistry clientboundConfiguration() {
        return CLIENTBOUND_CONFIGURATION;
    }

    public static PayloadTypeRegistry serverboundConfiguration() {
        return SERVERBOUND_CONFIGURATION;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<FriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Payload type already registered: " + type.id());
        }
    }
}
