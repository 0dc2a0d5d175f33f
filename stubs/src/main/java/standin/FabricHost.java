/* Plays the Fabric dedicated server for the hosts and tests: the packetevents Fabric platform, the
   mod's main and server entrypoints, command registration through the Brigadier stand-in, the server
   starting and tick events and the play connection events. Its main method also runs the mod's client side and the
   console (README). */
package standin;

import com.github.retrooper.packetevents.PacketEvents;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class FabricHost {
    public final MinecraftServer server = new MinecraftServer();
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Starts the server with the mod's main and server entrypoints and the given config folder. */
    public FabricHost(Path configDir, ModInitializer main, DedicatedServerModInitializer serverEntrypoint) throws Exception {
        FabricLoader.getInstance().setConfigDir(configDir);
        PacketEvents.getAPI().init();
        main.onInitialize();
        serverEntrypoint.onInitializeServer();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, Commands.CommandSelection.DEDICATED);
        server.tickHooks.add(() -> ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server));
        server.getPlayerList().joinHook = player -> ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, player.connection::send, server);
        server.getPlayerList().quitHook = player -> ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        Services.start();
        Mod mod = new Mod(Path.of(args.length > 0 ? args[0] : "fabric/target/xbridge-fabric.jar"));
        FabricHost host = new FabricHost(Path.of(args.length > 1 ? args[1] : "run/fabric").resolve("config"),
                mod.entrypoint("main", ModInitializer.class), mod.entrypoint("server", DedicatedServerModInitializer.class));
        mod.startClient();
        new Console(host.server, new Console.Commands() {
            @Override
            public void dispatch(ServerPlayer player, String command) {
                CommandSourceStack source = host.source(player);
                try {
                    host.dispatcher.execute(command, source);
                } catch (CommandSyntaxException e) {
                    source.sendFailure(Component.literal(e.getMessage()));
                }
            }

            @Override
            public List<String> complete(String command) throws CommandSyntaxException {
                return host.dispatcher.getCompletionSuggestions(command, host.source(null));
            }
        }).run();
    }

    /** The console's command source (null player), or the player's. */
    public CommandSourceStack source(ServerPlayer player) {
        return new CommandSourceStack(server, player, message -> {
            if (player != null) {
                player.sendSystemMessage(message);
            } else {
                System.out.println("[Server] " + message.getString());
            }
        });
    }
}
