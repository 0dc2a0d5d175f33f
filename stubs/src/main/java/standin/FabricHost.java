/* Plays the Fabric dedicated server for the hosts and tests: the packetevents Fabric platform, the
   mod's main and server entrypoints, command registration through the Brigadier stand-in, the tick
   events and the play connection events. */
package standin;

import com.github.retrooper.packetevents.PacketEvents;
import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Path;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;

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
        server.start();
    }
}
