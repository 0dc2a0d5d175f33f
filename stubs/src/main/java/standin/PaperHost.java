/* Plays Paper for the hosts and tests: the Bukkit server (players, scheduler, events, profiles) over
   the Minecraft server stand-in, and the plugin's start from its plugin.yml. Its main method also
   runs the mod's client side and the console (README). */
package standin;

import com.destroystokyo.paper.profile.CraftPlayerProfile;
import com.destroystokyo.paper.profile.PlayerProfile;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class PaperHost implements Server, PluginManager, BukkitScheduler {
    public final MinecraftServer server = new MinecraftServer();
    /** What the console was told, kept for the tests. */
    public final List<String> consoleOutput = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    /** The permission each command asks for; its default is op, and players here are not operators. */
    private final Map<String, String> permissions = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            consoleOutput.add(message);
            System.out.println("[Server] " + message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private volatile long ticks;

    /** Enables the plugin with its plugin.yml and data folder, then starts the server. */
    public PaperHost(JavaPlugin plugin, String pluginYml, Path dataFolder) throws Exception {
        Bukkit.setServer(this);
        boolean inCommands = false;
        for (String line : pluginYml.split("\n")) {
            inCommands = line.equals("commands:") || inCommands && line.startsWith(" ");
            // Only command names indented exactly two spaces and permission lines indented exactly
            // four are read, each permission going to the command read last before it; Paper
            // parses plugin.yml as full YAML, so aliases, usage and other layouts are lost here.
            if (inCommands && line.matches(" {2}[\\w-]+:\\s*")) {
                commands.put(line.trim().replace(":", ""), new PluginCommand(line.trim().replace(":", "")));
            } else if (inCommands && line.startsWith("    permission: ")) {
                permissions.put(commands.keySet().stream().reduce((first, last) -> last).orElseThrow(), line.trim().substring(12));
            }
        }
        plugin.init(value(pluginYml, "name"), this, dataFolder.toFile(), commands);
        server.tickHooks.add(this::tick);
        server.getPlayerList().joinHook = player -> callEvent(new PlayerJoinEvent(new CraftPlayer(player)));
        server.getPlayerList().quitHook = player -> callEvent(new PlayerQuitEvent(new CraftPlayer(player)));
        plugin.onLoad();
        plugin.onEnable();
        server.start();
    }

    public static void main(String[] args) throws Exception {
        Path run = Path.of(args.length > 2 ? args[2] : "run/paper");
        Services.start();
        URLClassLoader loader = new URLClassLoader(new URL[] {Path.of(args.length > 0 ? args[0] : "xbridge/target/XBridge.jar").toUri().toURL()},
                PaperHost.class.getClassLoader());
        String yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(value(yml, "main"), true, loader).getDeclaredConstructor().newInstance();
        PaperHost host = new PaperHost(plugin, yml, run.resolve("plugins").resolve(value(yml, "name")));

        Mod mod = new Mod(Path.of(args.length > 1 ? args[1] : "fabric/target/xbridge-fabric.jar"));
        FabricLoader.getInstance().setConfigDir(run.resolve("client-config"));
        mod.entrypoint("main", ModInitializer.class).onInitialize();
        mod.startClient();
        new Console(host.server, new Console.Commands() {
            @Override
            public void dispatch(ServerPlayer player, String command) {
                host.dispatch(player, command);
            }

            @Override
            public List<String> complete(String command) {
                return host.complete(command);
            }
        }).run();
    }

    private static String value(String yml, String key) {
        return Arrays.stream(yml.split("\n")).filter(line -> line.startsWith(key + ": ")).findFirst().orElseThrow().substring(key.length() + 2).trim();
    }

    /** Runs a command line of plugin.yml's commands as the console (null player) or as the player. */
    public void dispatch(ServerPlayer player, String line) {
        String[] words = line.split(" ", -1);
        CommandSender sender = player == null ? console : new CraftPlayer(player);
        PluginCommand command = commands.get(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else if (player != null && permissions.containsKey(words[0])) {
            sender.sendMessage("§cYou do not have permission to use this command.");
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    public List<String> complete(String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0]);
        return command == null ? List.of() : command.tabComplete(console, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // ─── Server ─────────────────────────────────────────────────

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Player getPlayer(String name) {
        // Only an exact name finds a player here; Bukkit's getPlayer(String) also falls back to a
        // name-prefix match.
        return Optional.ofNullable(server.getPlayerList().getPlayerByName(name)).map(CraftPlayer::new).orElse(null);
    }

    @Override
    public Player getPlayer(UUID id) {
        return Optional.ofNullable(server.getPlayerList().getPlayer(id)).map(CraftPlayer::new).orElse(null);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // Each call wraps every player in a new object, so == between calls fails even though the
        // record's equals compares handles; Bukkit hands out one Player object per player.
        return server.getPlayerList().getPlayers().stream().map(CraftPlayer::new).toList();
    }

    @Override
    public PlayerProfile createProfile(UUID id, String name) {
        return new CraftPlayerProfile(id, name);
    }

    // ─── Events ─────────────────────────────────────────────────

    private record Handler(Class<?> event, EventPriority priority, Method method, Listener listener) {
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                // The annotation's ignoreCancelled flag is never read here, unlike Bukkit, so such
                // handlers still run for cancelled events.
                handlers.add(new Handler(method.getParameterTypes()[0], annotation.priority(), method, listener));
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    private void callEvent(Object event) {
        for (Handler handler : handlers) {
            if (handler.event().isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // ─── Scheduler (ticks of the server thread) ─────────────────

    private final class Task implements BukkitTask {
        private final Runnable task;
        private final long period;
        private volatile long next;
        private volatile boolean cancelled;

        Task(Runnable task, long delay, long period) {
            this.task = task;
            this.period = period;
            this.next = ticks + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private void tick() {
        ticks++;
        for (Task task : tasks) {
            if (!task.cancelled && task.next <= ticks) {
                // A period of zero or below makes the task run once here, while Bukkit's scheduler
                // treats a timer period of zero as one tick and keeps repeating.
                task.next = task.period > 0 ? ticks + task.period : Long.MAX_VALUE;
                try {
                    task.task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            if (task.cancelled || task.next == Long.MAX_VALUE) {
                tasks.remove(task);
            }
        }
    }

    private BukkitTask schedule(Runnable task, long delay, long period) {
        Task scheduled = new Task(task, delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, period);
    }

    // ─── Players ────────────────────────────────────────────────

    private record CraftPlayer(ServerPlayer handle) implements Player {
        @Override
        public UUID getUniqueId() {
            return handle.getUUID();
        }

        @Override
        public String getName() {
            return handle.getGameProfile().name();
        }

        @Override
        public void sendMessage(String message) {
            handle.sendSystemMessage(Component.literal(message));
        }

        @Override
        public boolean isOnline() {
            return handle.getServer().getPlayerList().getPlayers().contains(handle);
        }

        @Override
        public void hidePlayer(Plugin plugin, Player player) {
            // Only an UPDATE_LISTED info packet is sent and nothing is recorded; Paper also
            // removes the hidden player's entity from the viewer and tracks who is hidden for each
            // plugin.
            handle.connection.send(new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED, ((CraftPlayer) player).handle));
        }

        @Override
        public void showPlayer(Plugin plugin, Player player) {
            // Only an ADD_PLAYER info packet is sent; Paper also sends the player's entity to the
            // viewer again.
            handle.connection.send(new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER, ((CraftPlayer) player).handle));
        }
    }
}
