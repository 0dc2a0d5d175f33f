/*
 * Hosts XBridgePaperPlugin in PaperHost and joins it with the Fabric mod's client, running one
 * ordered scenario much like FabricModTest's. The static host, plugin, data, joined and plain
 * fields carry state across tests, so each @Order relies on the ones before. Test 3's sign-in and
 * join, and test 5's two plain joins, supply the players whose skins, permissions and info output
 * later tests check. Test 7's blacklist edit acts on the config the plugin wrote at startup.
 * Commands go through host.dispatch, and console reads back only the output each one adds.
 */
package com.zalnonia.xbridge.fabric;

import static com.zalnonia.xbridge.fabric.FabricModTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.zalnonia.xbridge.identity.XuidUtils;
import com.zalnonia.xbridge.paper.XBridgePaperPlugin;
import com.zalnonia.xbridge.paper.listener.KeepAliveTask;

import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Client;
import standin.PaperHost;
import standin.Services;

/** The Paper plugin in the Paper stand-in, joined by the Fabric client; one scenario in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PaperPluginTest {

    static PaperHost host;
    static XBridgePaperPlugin plugin;
    static Path data;
    static Client.Joined joined;
    static Client.Joined plain;

    @BeforeAll
    static void start() throws Exception {
        Services.start();
        data = Files.createTempDirectory("xbridge-paper");
        // The plugin is built from the project's own plugin.yml resource, and its data folder sits
        // under the temporary directory.
        String yml = new String(PaperPluginTest.class.getResourceAsStream("/plugin.yml").readAllBytes(), StandardCharsets.UTF_8);
        host = new PaperHost(plugin = new XBridgePaperPlugin(), yml, data.resolve("plugins/XBridge"));
        // Points the client's config directory at a separate folder, so client tokens and the
        // plugin's files do not share a path.
        FabricLoader.getInstance().setConfigDir(data.resolve("client"));
        new XBridgeFabricClient().onInitializeClient();
        Client.loadMixins(PaperPluginTest.class.getClassLoader(), "xbridge.mixins.json");
    }

    private static String console(String command) {
        // Remembers the output size before dispatch and returns only the lines appended after it,
        // so earlier output never matches.
        int from = host.consoleOutput.size();
        host.dispatch(null, command);
        return String.join("\n", host.consoleOutput.subList(from, host.consoleOutput.size()));
    }

    @Test
    @Order(1)
    void pluginStartsWithItsConfigAndCommands() {
        assertTrue(Files.exists(data.resolve("plugins/XBridge/config.json")));
        assertTrue(console("xbridge").contains("/xbridge info <player>"));
        // Unlike the Fabric server, which throws, the plugin answers a console xskin with this
        // exact line.
        assertEquals("§c[XBridge] This command can only be used by players.", console("xskin reset"));
    }

    @Test
    @Order(2)
    void clientWithoutSignInIsRefusedWithTheModsMessage() {
        Exception refused = assertThrows(IllegalStateException.class, () -> Client.join("Nobody", UUID.randomUUID(), true));
        // The exact text shows the server's own disconnect reached the client, not a protocol
        // error.
        assertEquals("Disconnected: You must log in to Xbox via the Multiplayer menu button first!", refused.getMessage());
    }

    @Test
    @Order(3)
    void deviceCodeSignInThenAdmittedWithFloodgateUuidPrefixedNameAndSkin() throws Exception {
        // The true argument selects the device-code sign-in, where the Fabric scenario passes
        // false.
        assertEquals("XBridge Auth: Login successful! Paper Tester", Client.signIn("Paper Tester", true));
        List<String> loggedOn = new CopyOnWriteArrayList<>();
        // The handler records the thread of each success log record; only one record, logged on
        // "Server thread", is accepted.
        plugin.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getMessage().contains("Login Phase Auth Success")) {
                    loggedOn.add(Thread.currentThread().getName());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        joined = Client.join("Steve", UUID.randomUUID(), true);
        // The login listener is changed on the thread that ticks it
        await(() -> !loggedOn.isEmpty());
        assertEquals(List.of("Server thread"), loggedOn);
        GameProfile profile = joined.profile();
        assertEquals(XuidUtils.fromXuid(Services.xuid("Paper Tester")), profile.id());
        assertEquals(".Paper_Tester", profile.name());
        // The texture property carries a non-empty signature, not just a value.
        assertTrue(profile.properties().get("textures").iterator().next().signature().length() > 0);
        await(() -> host.getPlayer(".Paper_Tester") != null);
        assertTrue(console("xbridge list").contains(".Paper_Tester §7(XUID: " + Services.xuid("Paper Tester") + ")"));
        assertTrue(console("xbridge info .Paper_Tester").contains("Has Skin: §ftrue"));
        // The prefix ".p" completes to ".Paper_Tester", so the match ignores case.
        assertEquals(List.of(".Paper_Tester"), host.complete("xbridge info .p"));
    }

    @Test
    @Order(4)
    void answerCarryingAnotherChallengesNonceIsClosed() throws Exception {
        assertFalse(FabricModTest.loginFinishesWithAnotherChallengesNonce());
    }

    @Test
    @Order(5)
    void playerInfoTellsPlainFloodgateAndUnknownPlayersApart() throws Exception {
        plain = Client.join("Plain", UUID.randomUUID(), false);
        // Joins without the mod but with a UUID derived from an XUID, which info reports as that
        // XUID, while Plain's random UUID is reported as not an XBridge player.
        Client.join("Bedrock", XuidUtils.fromXuid(2535411111111111L), false);
        await(() -> host.getPlayer("Bedrock") != null && host.getPlayer("Plain") != null);
        assertTrue(console("xbridge info Plain").contains("Plain is not an XBridge player."));
        assertTrue(console("xbridge info Bedrock").contains("XUID: §f2535411111111111"));
        assertTrue(console("xbridge info Nobody").contains("Player not found: Nobody"));
    }

    @Test
    @Order(6)
    void onlyTheVerifiedPlayerSetsAndResetsTheSkin() throws Exception {
        ServerPlayer player = host.server.getPlayerList().getPlayerByName(".Paper_Tester");
        List<String> chat = joined.game().messages;
        // Set, reset and an invalid URL run in turn, each awaited on its own chat reply before the
        // next command.
        host.dispatch(player, "xskin https://localhost/skins/paper.png");
        await(() -> chat.contains("§a[XBridge] §7Skin loaded and saved successfully!"));
        host.dispatch(player, "xskin reset");
        await(() -> chat.contains("§a[XBridge] §7Skin cleared. You'll appear as Steve/Alex."));
        host.dispatch(player, "xskin ftp://example.com/skin.png");
        await(() -> chat.contains("§c[XBridge] §7Invalid URL. Must start with http:// or https://"));
        assertTrue(console("xbridge info .Paper_Tester").contains("Has Skin: §ffalse"));
        // Plain was never verified, so xskin refuses it and xbridge list refuses it for lack of
        // permission; both replies are checked in Plain's chat.
        host.dispatch(host.server.getPlayerList().getPlayerByName("Plain"), "xskin reset");
        await(() -> plain.game().messages.contains("§c[XBridge] §7You must be authenticated via XBridge to use this command."));
        host.dispatch(host.server.getPlayerList().getPlayerByName("Plain"), "xbridge list");
        await(() -> plain.game().messages.contains("§cYou do not have permission to use this command."));
    }

    @Test
    @Order(7)
    void reloadedBlacklistRefusesAndQuitDropsThePlayer() throws Exception {
        Path config = data.resolve("plugins/XBridge/config.json");
        // The edit only works while the file has exactly an empty blacklist entry in this form; if
        // the text differs, replace changes nothing and the rejoin below would not be refused.
        Files.writeString(config, Files.readString(config).replace("\"blacklist\": []", "\"blacklist\": [\"" + Services.xuid("Paper Tester") + "\"]"));
        assertTrue(console("xbridge reload").contains("Config reloaded successfully."));
        joined.game().getConnection().disconnect(net.minecraft.network.chat.Component.literal("quit"));
        await(() -> host.getPlayer(".Paper_Tester") == null);
        // After the quit, the verified list is empty, not just missing the name.
        assertTrue(console("xbridge list").contains("No XBridge players currently online."));
        assertThrows(IllegalStateException.class, () -> Client.join("Steve", UUID.randomUUID(), true));
    }

    @Test
    @Order(8)
    void keepAliveTaskPingsHeldConnections() {
        EmbeddedChannel held = new EmbeddedChannel();
        // One synchronous run over a set holding a single in-memory channel, whose first outbound
        // message must be a keep-alive packet.
        new KeepAliveTask(Set.of(held)).run();
        assertInstanceOf(ClientboundKeepAlivePacket.class, held.readOutbound());
    }
}
