/* The console of the hosts. Each line is a server command run as the console; `tab <line>` lists its
   completions; these lines play the players (README): signin, signin-decline, join, join-plain,
   join-floodgate, as, quit; and sh <command>, sleep <seconds>, stop. */
package standin;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class Console {
    private final MinecraftServer server;
    private final Commands commands;
    private final Map<String, Client.Joined> players = new ConcurrentHashMap<>();

    public Console(MinecraftServer server, Commands commands) {
        this.server = server;
        this.commands = commands;
    }

    /** How the platform runs a command line as the console (null player) or as a player. */
    public interface Commands {
        void dispatch(ServerPlayer player, String command) throws Exception;

        List<String> complete(String command) throws Exception;
    }

    public void run() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println("Ready. Type server commands, or player lines (see README); stop to end.");
        // A dedicated server's console runs stop as a command, but this loop catches it or end of
        // input, then stops the server and exits the VM.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            System.out.println("> " + line);
            try {
                handle(line.stripLeading());
            } catch (Exception e) {
                System.out.println("[Error] " + e.getMessage());
            }
        }
        server.stop();
        System.exit(0);
    }

    private void handle(String line) throws Exception {
        String[] words = line.strip().split(" ", 3);
        switch (words[0]) {
            case "" -> { }
            case "tab" -> System.out.println("[Tab] " + commands.complete(line.substring(4)));
            case "signin" -> System.out.println("[Client] " + Client.signIn(line.substring(7), false));
            case "signin-decline" -> System.out.println("[Client] " + Client.signIn(line.substring(15), true));
            case "join" -> join(words[1], UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8)), true);
            case "join-plain" -> join(words[1], UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8)), false);
            case "join-floodgate" -> join(words[1], new UUID(0, Long.parseUnsignedLong(words[2])), false);
            case "as" -> commands.dispatch(player(words[1]), words[2]);
            case "quit" -> players.remove(words[1]).game().getConnection().disconnect(Component.literal("Quit"));
            case "sh" -> new ProcessBuilder("sh", "-c", line.substring(3)).inheritIO().start().waitFor();
            case "sleep" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
            default -> commands.dispatch(null, line);
        }
    }

    private void join(String name, UUID id, boolean modded) throws Exception {
        try {
            Client.Joined joined = Client.join(name, id, modded);
            GameProfile profile = joined.profile();
            players.put(profile.name(), joined);
            System.out.println("[" + name + "] Logged in as " + profile.name() + " (" + profile.id() + "), skin: "
                    + (profile.properties().get("textures").isEmpty() ? "none" : "signed textures"));
            for (int i = 0; i < 100 && server.getPlayerList().getPlayerByName(profile.name()) == null; i++) {
                Thread.sleep(50);
            }
        } catch (IllegalStateException e) {
            System.out.println("[" + name + "] " + e.getMessage());
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online");
        }
        return player;
    }
}
