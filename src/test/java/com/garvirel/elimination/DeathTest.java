package com.garvirel.elimination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.yaml.snakeyaml.Yaml;

/** Deaths, auto-spectator and team elimination, with a Discord webhook on 127.0.0.1. */
class DeathTest {
    @TempDir
    Path root;
    /**
     * The HttpServer's handler thread adds bodies and embed takes them on the test thread, so the
     * queue has to be a blocking, thread-safe one.
     */
    private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    private HttpServer webhook;

    /** Starts a webhook on a free port that keeps each body and answers the status; returns config.yml's discord section. */
    private String webhook(int status) throws IOException {
        // Port 0 lets the OS pick a free port, which is read back below for the URL; the "/"
        // context catches the /webhook path too.
        webhook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        webhook.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends no response body, so the plug-in gets only the status, 204 or
            // 500.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        webhook.start();
        // Returned as a top-level discord section, so callers can append lines indented under it,
        // such as message-format, or new top-level sections.
        return "discord:\n  webhook-url: \"http://127.0.0.1:" + webhook.getAddress().getPort() + "/webhook\"\n";
    }

    @AfterEach
    void stopWebhook() {
        if (webhook != null) {
            webhook.stop(0);
        }
    }

    /** The description of the next embed posted whose title holds the text, parsed as JSON. */
    @SuppressWarnings("unchecked")
    private String embed(String title) throws InterruptedException {
        // Each poll waits up to five seconds; bodies whose first embed has another title are
        // dropped, and null comes back once five seconds pass with nothing posted.
        for (String body = bodies.poll(5, TimeUnit.SECONDS); body != null; body = bodies.poll(5, TimeUnit.SECONDS)) {
            Map<String, Object> embed = ((List<Map<String, Object>>) new Yaml().<Map<String, Object>>load(body).get("embeds")).get(0);
            if (embed.get("title").toString().contains(title)) {
                return (String) embed.get("description");
            }
        }
        return null;
    }

    @Test
    void playerKillReachesEveryPlayerAndDiscordFromItsFormats() throws Exception {
        try (Console console = new Console(root)) {
            console.configure(webhook(204)
                    + "  message-format: \"{victim} ({victim_team}) fell to {killer} ({killer_team})\"\n"
                    + "messages:\n  elimination-format: \"<gray>{victim} fell to <b>{killer}\"\n"
                    + "titles:\n  title: \"<red>OUT\"\n  subtitle: \"{victim} by {killer}\"\n"
                    + "sounds:\n  elimination-sound: entity.player.levelup\n  volume: 0.5\n");
            // The name carries markup and a quote; chat and titles must show it literally, while
            // the <gray>, <b> and <red> tags written in the formats are rendered away.
            String printed = console.run("join <b>Al\"ice", "join Bob", "kill <b>Al\"ice Bob");
            for (String player : new String[] {"<b>Al\"ice", "Bob"}) {
                assertTrue(printed.contains("[" + player + "] chat: <b>Al\"ice fell to Bob"), printed);
                assertTrue(printed.contains("[" + player + "] title: OUT | subtitle: <b>Al\"ice by Bob"), printed);
                // The configured sound gains the minecraft: namespace, keeps volume 0.5 and plays
                // at pitch 1.0.
                assertTrue(printed.contains("[" + player + "] sound: minecraft:entity.player.levelup volume 0.5 pitch 1.0"), printed);
            }
            // No team plug-in is loaded, so both team placeholders are empty and give "()"; the
            // quote in the name must survive the JSON body intact.
            assertEquals("<b>Al\"ice () fell to Bob ()", embed("ELIMINATION"));
        }
    }

    @Test
    void deathWithoutKillerCountsOnlyWithMobDeaths() throws Exception {
        try (Console console = new Console(root)) {
            // There is no killer and mob deaths are off by default, so the death is only logged;
            // after ep mobdeaths the same death is announced with blank parts, hence the extra
            // spaces.
            String ignored = console.run("join Alice", "kill Alice");
            assertTrue(ignored.contains("Mob death ignored - mob-deaths toggle is OFF"), ignored);
            assertFalse(ignored.contains("chat:"), ignored);
            String announced = console.run("ep mobdeaths", "kill Alice");
            assertTrue(announced.contains("[Alice] chat:  Alice has been eliminated by  "), announced);
        }
    }

    @Test
    void autoSpectatorPutsTheVictimInSpectatorOnlyWhileOn() throws Exception {
        try (Console console = new Console(root)) {
            // The victim is switched to spectator; once ep toggle turns auto-spectator off, the
            // next kill must print no game-mode line.
            assertTrue(console.run("join Alice", "join Bob", "kill Alice Bob").contains("[Alice] game mode: SPECTATOR"));
            assertFalse(console.run("ep toggle", "kill Bob Alice").contains("game mode"));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"SimpleTeam", "UltimateTeams"})
    void lastMemberOutEliminatesTheTeam(String teamPlugin) throws Exception {
        try (Console console = new Console(root, "PlaceholderAPI", teamPlugin)) {
            console.configure(webhook(204));
            // Red has two members and Blue one, so Alice's death leaves Bob alive and must not
            // eliminate Red.
            console.run("join Alice", "join Bob", "join Carol", "team Alice Red", "team Bob Red", "team Carol Blue");
            assertFalse(console.run("kill Alice Carol").contains("Red has been eliminated"));
            // Bob's death empties Red, and the team of the killer, Carol, is named as the one that
            // eliminated it.
            assertTrue(console.run("kill Bob Carol").contains("[chat] Red has been eliminated by Blue"));
            assertEquals("**Red** has been eliminated by **Blue**!", embed("TEAM ELIMINATED"));

            // Carol dies with no killer once mob deaths count, so Blue's message names no one who
            // eliminated it.
            assertTrue(console.run("ep mobdeaths", "kill Carol").contains("[chat] Blue has been eliminated!"));
            assertEquals("**Blue** has been eliminated!", embed("TEAM ELIMINATED"));
        }
    }

    /** The earlier version in com.yourname, loaded by a plugin.yml naming it, with a config.yml that sets only the webhook. */
    @Test
    void earlierVersionPlaysItsDefaultSoundAndEliminatesTheTeamOfTheLastMemberOut() throws Exception {
        // This config.yml sits beside plugin.yml and serves as the bundled default copied into the
        // data folder on enable, so every setting except the webhook is left to the earlier code.
        Path earlier = Files.createDirectories(root.resolve("earlier"));
        Files.writeString(earlier.resolve("plugin.yml"), "name: EliminationPlus\nversion: 1.0.0\n"
                + "main: com.yourname.elimination.EliminationPlus\ncommands:\n  eliminationplus:\n    aliases: [ep]\n");
        Files.writeString(earlier.resolve("config.yml"), webhook(204));
        try (Console console = new Console(root, earlier.toFile(), "PlaceholderAPI", "SimpleTeam")) {
            String printed = console.run("join Alice", "join Bob", "team Alice Red", "team Bob Blue", "kill Alice Bob");
            // With no sound configured, the earlier code plays thunder at volume 1.0, and Alice,
            // as Red's only member, eliminates Red with a single kill.
            assertTrue(printed.contains("[Bob] sound: minecraft:entity.lightning_bolt.thunder volume 1.0 pitch 1.0"), printed);
            assertTrue(printed.contains("[chat] Red has been eliminated!"), printed);
            // The Discord embed words it differently from the chat line and adds "completely".
            assertEquals("**Red** has been completely eliminated!", embed("TEAM ELIMINATED"));
        }
    }

    @Test
    void unknownSoundNamespacedSoundAndRefusedWebhookAreLogged() throws Exception {
        try (Console console = new Console(root)) {
            // Status 500 must produce a warning; polling for a body first proves the post was
            // made, and awaitPrinted waits because the warning comes from another thread.
            String discord = webhook(500);
            console.configure(discord + "sounds:\n  elimination-sound: entity.nope\n");
            // entity.nope is not a known sound, so a warning is logged and the kill still goes on
            // to post to Discord.
            assertTrue(console.run("join Alice", "join Bob", "kill Alice Bob").contains("[WARNING] [EliminationPlus] Could not find sound: entity.nope"));
            assertNotNull(bodies.poll(5, TimeUnit.SECONDS));
            console.awaitPrinted("[WARNING] [EliminationPlus] Discord webhook returned code: 500");

            // A name that already carries the minecraft: prefix must end in the error warning
            // rather than a sound line.
            console.configure(discord + "sounds:\n  elimination-sound: minecraft:entity.lightning_bolt.thunder\n");
            assertTrue(console.run("kill Alice Bob").contains("[WARNING] [EliminationPlus] Error playing sound: "));
        }
    }
}
