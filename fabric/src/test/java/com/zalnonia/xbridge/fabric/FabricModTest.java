/*
 * Runs one ordered end-to-end scenario against XBridgeFabricMod and XBridgeFabricServer hosted in
 * FabricHost, with the mod's client side joining through Client. The static host and joined fields
 * carry state from test to test, so the @Order values matter. The blacklist written in start
 * refuses test 2. The sign-in and join of test 3 feed the profile, command and skin checks that
 * follow. Test 8 rewrites the blacklist before the quit and rejoin. Helpers drive the command
 * dispatcher as the console, poll for asynchronous outcomes with await, and open raw Connection
 * logins to probe the nonce check and the login-timeout heartbeat.
 */
package com.zalnonia.xbridge.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.zalnonia.xbridge.XBridgeConstants;
import com.zalnonia.xbridge.auth.CryptoUtils;
import com.zalnonia.xbridge.auth.MicrosoftAuthHandler;
import com.zalnonia.xbridge.auth.XboxAuthResult;
import com.zalnonia.xbridge.config.XBridgeConfig;
import com.zalnonia.xbridge.identity.XuidUtils;
import com.zalnonia.xbridge.protocol.AuthRequestPacket;
import com.zalnonia.xbridge.protocol.AuthResponsePacket;
import com.zalnonia.xbridge.protocol.ClientAuthPayload;
import com.zalnonia.xbridge.protocol.XBridgeProtocol;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.handshake.ClientIntent;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ClientboundLoginFinishedPacket;
import net.minecraft.network.protocol.login.ServerboundCustomQueryAnswerPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Client;
import standin.FabricHost;
import standin.Services;

/** The Fabric mod's server and client sides together, one scenario in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FabricModTest {

    /**
     * Set once in start and read by every test and helper that touches the server, its player list
     * or its dispatcher.
     */
    static FabricHost host;
    /**
     * Filled by test 3's join; tests 6 and 8 read its chat messages and its connection, so they
     * fail if test 3 did not admit the player.
     */
    static Client.Joined joined;

    @BeforeAll
    static void start() throws Exception {
        Services.start();
        // A fresh temporary directory per run, so config and tokens from earlier runs cannot leak
        // in.
        Path config = Files.createTempDirectory("xbridge-fabric");
        Files.createDirectories(config.resolve("xbridge"));
        // Seeds the blacklist with the XUID that Services derives for "Banned Tester", which test
        // 2 expects to be refused and test 8 later swaps for Fabric Tester's XUID.
        Files.writeString(config.resolve("xbridge/config.json"), "{\"blacklist\": [\"" + Services.xuid("Banned Tester") + "\"]}");
        host = new FabricHost(config, new XBridgeFabricMod(), new XBridgeFabricServer());
        // The client side and its mixins are set up before any Client.join, because every later
        // join goes through this client code.
        new XBridgeFabricClient().onInitializeClient();
        Client.loadMixins(FabricModTest.class.getClassLoader(), "xbridge.mixins.json");
    }

    @Test
    @Order(1)
    void clientWithoutSignInIsRefused() {
        // The mod answers "not understood" and then disconnects; the server's kick may land first
        Exception refused = assertThrows(IllegalStateException.class, () -> Client.join("Nobody", UUID.randomUUID(), true));
        // Either text counts as a refusal because of the race named above; the message is passed
        // as the failure text so a third outcome shows what arrived.
        assertTrue(refused.getMessage().matches(".*(You must log in to Xbox|Unexpected custom data).*"), refused.getMessage());
        // Confirms the refused client never reached the player list, not just that the join threw.
        assertTrue(host.server.getPlayerList().getPlayers().isEmpty());
    }

    @Test
    @Order(2)
    void blacklistedXuidIsClosed() throws Exception {
        // The sign-in succeeds, but the join below is still refused because this XUID is on the
        // blacklist written in start.
        assertEquals("XBridge Auth: Login successful! Banned Tester", Client.signIn("Banned Tester", false));
        assertThrows(IllegalStateException.class, () -> Client.join("Banned", UUID.randomUUID(), true));
    }

    @Test
    @Order(3)
    void signedInClientIsAdmittedWithFloodgateUuidPrefixedNameAndSkin() throws Exception {
        assertEquals("XBridge Auth: Login successful! Fabric Tester", Client.signIn("Fabric Tester", false));
        // System.err is swapped for a buffer so the server's log line can be matched, and it is
        // restored in the finally block even when await fails.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            joined = Client.join("Steve", UUID.randomUUID(), true);
            // await polls the captured log for up to 20 seconds, so the assertion below never
            // races the server thread's write.
            await(() -> log.toString().contains("Login Phase Auth Success"));
        } finally {
            System.setErr(err);
        }
        // The login listener is changed on the thread that ticks it
        assertTrue(log.toString().contains("[Server thread] INFO XBridge - [XBridge] Login Phase Auth Success"), log.toString());
        GameProfile profile = joined.profile();
        assertEquals(XuidUtils.fromXuid(Services.xuid("Fabric Tester")), profile.id());
        // The name the server hands out is derived from the signed-in identity rather than the
        // requested "Steve": a leading dot, with the space turned into an underscore.
        assertEquals(".Fabric_Tester", profile.name());
        assertFalse(profile.properties().get("textures").isEmpty());
    }

    @Test
    @Order(4)
    void answerCarryingAnotherChallengesNonceIsClosed() throws Exception {
        // Relies on the tokens under the config directory's xbridge/tokens being usable for a
        // refresh, as they are after test 3's sign-in.
        assertFalse(loginFinishesWithAnotherChallengesNonce());
    }

    @Test
    @Order(5)
    void adminCommandsAnswerTheConsole() throws Exception {
        // Waits until the player from test 3 is fully in the player list, since list and info read
        // it from there.
        await(() -> host.server.getPlayerList().getPlayerByName(".Fabric_Tester") != null);
        assertTrue(console("xbridge").contains("/xbridge list"));
        assertTrue(console("xbridge list").contains(".Fabric_Tester §7(XUID: " + Services.xuid("Fabric Tester")));
        String info = console("xbridge info .Fabric_Tester");
        assertTrue(info.contains("UUID: §f" + XuidUtils.fromXuid(Services.xuid("Fabric Tester"))) && info.contains("Has Skin: §ftrue"), info);
        assertTrue(console("xbridge info Nobody").contains("Player not found: Nobody"));
        // Completion is checked with a console source whose output is discarded.
        assertEquals(List.of("info"), host.dispatcher.getCompletionSuggestions("xbridge i", source(null, c -> { })));
        assertEquals(List.of(".Fabric_Tester"), host.dispatcher.getCompletionSuggestions("xbridge info ", source(null, c -> { })));
        // From the console, xskin fails with a syntax exception; the last argument is only the
        // failure message.
        assertThrows(CommandSyntaxException.class, () -> console("xskin reset"), "players only");
        ServerPlayer player = host.server.getPlayerList().getPlayerByName(".Fabric_Tester");
        // A player source without operator rights cannot run xbridge list, while the console above
        // could.
        assertThrows(CommandSyntaxException.class, () -> host.dispatcher.execute("xbridge list", source(player, c -> { })), "operators only");
    }

    @Test
    @Order(6)
    void verifiedPlayerSetsReloadsAndResetsTheSkin() throws Exception {
        ServerPlayer player = host.server.getPlayerList().getPlayerByName(".Fabric_Tester");
        CommandSourceStack source = source(player, player::sendSystemMessage);
        List<String> chat = joined.game().messages;
        // Skin replies arrive asynchronously in the client's chat, so each command is followed by
        // an await on its exact text before the next one runs.
        host.dispatcher.execute("xskin https://localhost/skins/alex.png", source);
        await(() -> chat.contains("§a[XBridge] §7Skin loaded and saved successfully!"));
        host.dispatcher.execute("xskin ftp://example.com/skin.png", source);
        await(() -> chat.contains("§c[XBridge] §7Invalid URL. Must start with http:// or https://"));
        host.dispatcher.execute("xskin reset", source);
        await(() -> chat.contains("§a[XBridge] §7Skin cleared. You'll appear as Steve/Alex."));
        // After the reset, the server-side info shows no skin, proving the reset reached the
        // stored state and not just the chat.
        assertTrue(console("xbridge info .Fabric_Tester").contains("Has Skin: §ffalse"));
    }

    @Test
    @Order(7)
    void onlyClientsWithTheModAreChallengedAndTheMarkerIsStripped() throws Exception {
        UUID plainId = UUID.randomUUID();
        // Passing false joins without the mod, and the profile keeps the requested UUID and name,
        // so no challenge rewrote it.
        GameProfile plain = Client.join("Plain", plainId, false).profile();
        assertEquals(plainId, plain.id());
        assertEquals("Plain", plain.name());
        await(() -> host.server.getPlayerList().getPlayerByName("Plain") != null);
        // The modded player's handshake carried the marker after "localhost", yet the stored host
        // name is plain "localhost".
        assertEquals("localhost", host.server.getPlayerList().getPlayerByName(".Fabric_Tester").connection.getConnection().hostName);
        assertTrue(console("xbridge info Plain").contains("Plain is not an XBridge player."));
    }

    @Test
    @Order(8)
    void reloadedBlacklistRefusesTheNextLogin() throws Exception {
        // Edits the config file the server loaded, then runs reload so the change applies without
        // a restart.
        Path file = net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("xbridge/config.json");
        Files.writeString(file, Files.readString(file).replace("\"" + Services.xuid("Banned Tester") + "\"",
                "\"" + Services.xuid("Fabric Tester") + "\""));
        assertTrue(console("xbridge reload").contains("Config reloaded successfully."));
        joined.game().getConnection().disconnect(Component.literal("quit"));
        // The quit has to be processed before the rejoin below, or the refusal could come from the
        // name still being online.
        await(() -> host.server.getPlayerList().getPlayerByName(".Fabric_Tester") == null);
        assertFalse(console("xbridge list").contains(".Fabric_Tester"), "dropped from the verified players on quit");
        assertThrows(IllegalStateException.class, () -> Client.join("Steve", UUID.randomUUID(), true));
    }

    @Test
    @Order(9)
    void tickHeartbeatKeepsAHeldLoginFromTheLoginTimeout() throws Exception {
        Connection client = new Connection();
        client.setListener(packet -> { });
        client.connect(MinecraftServer.ADDRESS);
        // A raw login with the marker appended to the host, so the server treats it as a modded
        // client, but its listener ignores the challenge, leaving the login held.
        client.send(new ClientIntentionPacket(774, "localhost" + XBridgeConstants.HANDSHAKE_MARKER, 25565, ClientIntent.LOGIN));
        client.send(new ServerboundHelloPacket("Held", UUID.randomUUID()));
        // The vanilla login listener's private tick counter is read and set through reflection.
        Field tick = ServerLoginPacketListenerImpl.class.getDeclaredField("tick");
        tick.setAccessible(true);
        await(() -> heldLogin() != null);
        // As if the login had waited 27.5 of its 30 seconds for the auth response
        tick.setInt(heldLogin(), 550);
        for (int i = 0; i < 100; i++) {
            // Fires the end-of-tick event 100 times directly, so the mod's heartbeat handler runs
            // without waiting on the server's own ticks.
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(host.server);
        }
        assertTrue(tick.getInt(heldLogin()) < 550);
        // Three seconds is longer than the 2.5 seconds that remained before the jump to 550 would
        // have reached the timeout, so an open channel afterwards means the heartbeat held it off.
        Thread.sleep(3000);
        assertTrue(client.channel().isOpen(), "not timed out");
    }

    /**
     * Logs in as the client with the mod does, with the tokens it keeps, but answers the challenge with
     * another challenge's nonce; returns whether the server finished the login.
     */
    static boolean loginFinishesWithAnotherChallengesNonce() throws Exception {
        // Builds the handler from the default config's client id and the token directory in the
        // config folder; initialize runs before the refresh.
        MicrosoftAuthHandler tokens = new MicrosoftAuthHandler(new XBridgeConfig().getClientId(),
                net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("xbridge/tokens"));
        tokens.initialize();
        // Blocks up to 30 seconds for the refresh; a timeout or failure throws and fails the
        // calling test.
        XboxAuthResult xbox = tokens.tryRefreshAsync().get(30, TimeUnit.SECONDS);
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        Connection client = new Connection();
        // Packets and disconnect reasons go into one queue, so each poll returns whichever the
        // server sends first.
        client.setListener(new PacketListener() {
            @Override
            public void handle(Packet<?> packet) {
                received.add(packet);
            }

            @Override
            public void onDisconnect(Component reason) {
                received.add(reason);
            }
        });
        client.connect(MinecraftServer.ADDRESS);
        client.send(new ClientIntentionPacket(774, "localhost" + XBridgeConstants.HANDSHAKE_MARKER, 25565, ClientIntent.LOGIN));
        client.send(new ServerboundHelloPacket("Late", UUID.randomUUID()));
        // The first item must be the server's challenge; anything else fails the cast and the test
        // errors.
        ClientboundCustomQueryPacket query = (ClientboundCustomQueryPacket) received.poll(30, TimeUnit.SECONDS);
        AuthRequestPacket request = AuthRequestPacket.deserialize(query.data());
        // The identity payload is encrypted with the public key from the challenge, so only the
        // nonce is wrong.
        byte[] payload = CryptoUtils.encrypt(new ClientAuthPayload(xbox.xstsToken(), xbox.userHash(), "").serialize(),
                CryptoUtils.getPublicKeyFromBytes(request.publicKey()));
        client.send(new ServerboundCustomQueryAnswerPacket(query.transactionId(),
                new AuthResponsePacket(2, XBridgeProtocol.generateNonce(), payload).serialize()));
        // Returns true only if the next item is a finished login; a disconnect reason, or null
        // after 30 seconds, gives false.
        return received.poll(30, TimeUnit.SECONDS) instanceof ClientboundLoginFinishedPacket;
    }

    /**
     * Returns the listener of the first open server connection still in the login phase, or null
     * when none is, which is what await in test 9 waits on.
     */
    private static Object heldLogin() {
        return host.server.getConnections().stream().filter(c -> c.channel().isOpen()).map(Connection::getPacketListener)
                .filter(ServerLoginPacketListenerImpl.class::isInstance).findFirst().orElse(null);
    }

    private static CommandSourceStack source(ServerPlayer player, java.util.function.Consumer<Component> output) {
        return new CommandSourceStack(host.server, player, output);
    }

    /**
     * Runs a command as the console and returns its output lines joined by newlines, or an empty
     * string if nothing was sent; a thread-safe list takes the lines, and parse or permission
     * failures propagate as CommandSyntaxException.
     */
    private static String console(String command) throws CommandSyntaxException {
        List<String> lines = new CopyOnWriteArrayList<>();
        host.dispatcher.execute(command, source(null, line -> lines.add(line.getString())));
        return String.join("\n", lines);
    }

    /**
     * Polls every 50 ms for at most 400 tries, about 20 seconds, then asserts once more, so a
     * condition that never holds fails instead of hanging.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
