/* Plays the Minecraft client for the hosts and tests: applies the mod's client mixins, signs in with
   the mod's "Xbox Login" button and the browser step, and joins the in-VM server as a player with
   the mod, or as a plain (vanilla) player. */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.handshake.ClientIntent;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.injection.ModifyVariable;

public final class Client {
    private static volatile UnaryOperator<Packet<?>> mixins = UnaryOperator.identity();

    private Client() {
    }

    /** A player logged in: the profile the server gave and the player's play connection. */
    public record Joined(GameProfile profile, ClientPacketListener game) {
    }

    /**
     * Reads the mod's mixin config and applies its client handlers that modify the packet argument at
     * the head of Connection's methods, as the mixin runtime would.
     */
    public static void loadMixins(ClassLoader mod, String config) throws Exception {
        JsonObject json;
        try (InputStream in = mod.getResourceAsStream(config)) {
            json = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        }
        for (JsonElement name : json.getAsJsonArray("client")) {
            Class<?> mixin = Class.forName(json.get("package").getAsString() + "." + name.getAsString(), true, mod);
            Object instance = mixin.getDeclaredConstructor().newInstance();
            for (Method handler : mixin.getDeclaredMethods()) {
                ModifyVariable modify = handler.getAnnotation(ModifyVariable.class);
                if (modify != null && targets(modify.method()[0])) {
                    handler.setAccessible(true);
                    UnaryOperator<Packet<?>> before = mixins;
                    mixins = packet -> {
                        try {
                            return (Packet<?>) handler.invoke(instance, before.apply(packet));
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    };
                }
            }
        }
    }

    private static boolean targets(String method) {
        for (Method target : Connection.class.getDeclaredMethods()) {
            if ((target.getName() + MethodType.methodType(target.getReturnType(), target.getParameterTypes()).toMethodDescriptorString()).equals(method)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the Multiplayer screen, presses "Xbox Login" and does the browser step the mod asks for as
     * the gamertag; when declining, completes the device-code fallback. Returns the mod's last toast.
     */
    public static String signIn(String gamertag, boolean decline) throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        JoinMultiplayerScreen screen = new JoinMultiplayerScreen();
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, screen, 854, 480);
        Button login = screen.widgets.stream().filter(button -> button.getMessage().getString().equals("Xbox Login")).findFirst().orElseThrow();
        int seen = minecraft.gui.toastManager().shown().size();
        login.onPress();
        // No browser can be opened here, so the mod copies the URL to the clipboard
        seen = awaitToast(seen, "Browser Blocked");
        String url = minecraft.keyboardHandler.getClipboard();
        System.out.println("[Browser] " + Browser.submit(url, Map.of("gamertag", gamertag), decline ? "decline" : "signin"));
        if (decline) {
            seen = awaitToast(seen, "XBridge Auth: Code copied: ");
            String code = minecraft.gui.toastManager().shown().get(seen - 1).substring("XBridge Auth: Code copied: ".length());
            seen = awaitToast(seen, "Browser Blocked");
            System.out.println("[Browser] " + Browser.submit(minecraft.keyboardHandler.getClipboard(), Map.of("otc", code, "gamertag", gamertag), "signin"));
        }
        awaitToast(seen, "XBridge ");
        List<String> toasts = minecraft.gui.toastManager().shown();
        return toasts.get(toasts.size() - 1);
    }

    /** Waits for a toast from index {@code from} that starts with the prefix; returns the index after it. */
    private static int awaitToast(int from, String prefix) throws InterruptedException {
        List<String> toasts = Minecraft.getInstance().gui.toastManager().shown();
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60); System.nanoTime() < end; Thread.sleep(50)) {
            for (int i = from; i < toasts.size(); i++) {
                if (toasts.get(i).startsWith(prefix)) {
                    return i + 1;
                }
            }
        }
        throw new IllegalStateException("No toast \"" + prefix + "\" came");
    }

    /**
     * Connects and logs in: handshake, login start, the login query answered, login finished. With the
     * mod, the mixins apply and the mod's receivers answer; a plain client answers "not understood".
     * Fails with the server's or the mod's disconnect reason.
     */
    public static Joined join(String name, UUID profileId, boolean modded) throws Exception {
        Connection connection = new Connection();
        ClientPacketListener game = new ClientPacketListener(connection, name);
        ClientHandshakePacketListenerImpl login = new ClientHandshakePacketListenerImpl(connection, game, modded);
        connection.setListener(login);
        if (modded) {
            connection.sendMixin = mixins;
            Minecraft.getInstance().setConnection(game);
        }
        connection.connect(MinecraftServer.ADDRESS);
        connection.send(new ClientIntentionPacket(774, "localhost", 25565, ClientIntent.LOGIN));
        connection.send(new ServerboundHelloPacket(name, profileId));
        try {
            return new Joined(login.result.get(60, TimeUnit.SECONDS), game);
        } catch (java.util.concurrent.ExecutionException e) {
            throw new IllegalStateException("Disconnected: " + e.getCause().getMessage());
        }
    }
}
