/* Stand-in for Fabric API's client login networking: the mod's receivers of login queries. */
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.channel.ChannelFutureListener;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public final class ClientLoginNetworking {
    private static final Map<Identifier, LoginQueryRequestHandler> RECEIVERS = new ConcurrentHashMap<>();

    public static boolean registerGlobalReceiver(Identifier channel, LoginQueryRequestHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    /** The answer of the receiver of the channel; null (not understood) when none is registered. */
    public static CompletableFuture<FriendlyByteBuf> receive(Identifier channel, ClientHandshakePacketListenerImpl handler, FriendlyByteBuf buf) {
        LoginQueryRequestHandler receiver = RECEIVERS.get(channel);
        // Listeners passed to the callbacks consumer are dropped here, while Fabric API attaches
        // them to sending the answer.
        return receiver == null ? CompletableFuture.completedFuture(null) : receiver.receive(Minecraft.getInstance(), handler, buf, listener -> { });
    }

    public interface LoginQueryRequestHandler {
        CompletableFuture<FriendlyByteBuf> receive(Minecraft client, ClientHandshakePacketListenerImpl handler, FriendlyByteBuf buf,
                                                   Consumer<ChannelFutureListener> callbacksConsumer);
    }
}
