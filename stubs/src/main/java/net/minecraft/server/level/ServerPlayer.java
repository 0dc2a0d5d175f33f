/* Stand-in for Minecraft's server-side player. */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer {
    public final ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final GameProfile gameProfile;

    public ServerPlayer(MinecraftServer server, ServerGamePacketListenerImpl connection, GameProfile gameProfile) {
        this.server = server;
        this.connection = connection;
        this.gameProfile = gameProfile;
    }

    public UUID getUUID() {
        return gameProfile.id();
    }

    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Sends the packet without Minecraft's overlay flag or its check of the client's chat
     * visibility.
     */
    public void sendSystemMessage(Component message) {
        connection.send(new ClientboundSystemChatPacket(message));
    }
}
