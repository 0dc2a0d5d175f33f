/* Stand-in for Minecraft's player list; the platform sets the join and quit hooks (its events). */
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    public Consumer<ServerPlayer> joinHook = player -> { };
    public Consumer<ServerPlayer> quitHook = player -> { };
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    /**
     * Only adds the player and runs the join hook; Minecraft also sends the join packets and
     * announces the join.
     */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        joinHook.accept(player);
    }

    public void remove(ServerPlayer player) {
        if (players.contains(player)) {
            quitHook.accept(player);
            players.remove(player);
        }
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(player -> player.getUUID().equals(id)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(player -> player.getGameProfile().name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public void broadcastAll(Packet<?> packet) {
        players.forEach(player -> player.connection.send(packet));
    }
}
