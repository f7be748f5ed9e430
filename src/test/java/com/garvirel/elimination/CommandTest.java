package com.garvirel.elimination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** Enable, disable and the /ep subcommands, typed at the stand-in server's console. */
class CommandTest {
    /**
     * JUnit makes a new empty folder per test method, and Console uses it as the server root, so
     * plugins/EliminationPlus/config.yml is always absent before the plug-in enables.
     */
    @TempDir
    Path root;

    @ParameterizedTest
    @CsvSource({
        "'', PlaceholderAPI not found. Team features disabled., No team plugin found. Running in solo mode.",
        "PlaceholderAPI UltimateTeams SimpleTeam, PlaceholderAPI found!, UltimateTeams found! Team tracking enabled.",
        "SimpleTeam, PlaceholderAPI not found., SimpleTeam found! Team tracking enabled."
    })
    void enableWritesTheDefaultConfigAndLogsWhatItFound(String standIns, String placeholders, String teams) throws Exception {
        Console console = new Console(root, standIns.isEmpty() ? new String[0] : standIns.split(" "));
        String log = console.printed();
        assertTrue(log.contains(placeholders), log);
        assertTrue(log.contains(teams), log);
        assertTrue(log.contains("EliminationPlus v1.0.0 has been enabled!"), log);
        assertTrue(log.contains("Auto-spectator mode is ENABLED"), log);
        // The file written on enable must equal the bundled config.yml decoded as UTF-8, so enable
        // copies the default without rewriting it.
        assertEquals(new String(EliminationPlus.class.getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8),
                Files.readString(console.config));
        // The object the server loaded under that name must be the one getInstance returns, so the
        // static is set by the time enable finishes.
        assertSame(console.server.getPlugin("EliminationPlus"), EliminationPlus.getInstance());
        // Closed by hand rather than by try-with-resources, because the disable message is only
        // checked after the server stops.
        console.close();
        assertTrue(console.printed().contains("EliminationPlus has been disabled!"));
    }

    @Test
    void bareCommandAndAliasShowTheHelp() throws Exception {
        try (Console console = new Console(root)) {
            for (String command : new String[] {"ep", "eliminationplus"}) {
                String help = console.run(command);
                assertTrue(help.startsWith("§6=== EliminationPlus Commands ==="), help);
                assertTrue(help.contains("§e/ep status §7- Check current status"), help);
            }
        }
    }

    @Test
    void reloadRereadsConfigAndResetsToggles() throws Exception {
        try (Console console = new Console(root)) {
            // Discord is switched off, then the reload reads a file that names only mob-deaths;
            // status shows Discord ENABLED again, so reload resets in-memory toggles from the file
            // rather than keeping them.
            console.run("ep discord");
            assertTrue(console.configure("toggle:\n  mob-deaths: true\n").contains("§aEliminationPlus has been reloaded!"));
            String status = console.run("ep status");
            assertTrue(status.contains("§eDiscord: §aENABLED"), status);
            assertTrue(status.contains("§eMob Deaths: §aENABLED"), status);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"reload", "toggle", "discord", "sounds", "titles", "messages", "mobdeaths"})
    void nonOpIsRefusedAndNothingChanges(String subcommand) throws Exception {
        try (Console console = new Console(root)) {
            String before = console.run("ep status");
            // Alice is not an op, so the refusal must be the last line printed, and the status
            // before and after must be equal, which shows nothing changed.
            String answer = console.run("join Alice", "as Alice ep " + subcommand);
            assertTrue(answer.endsWith("[Alice] §cYou don't have permission to use this command!\n"), answer);
            assertEquals(before, console.run("ep status"));
        }
    }

    @Test
    void toggleAndMobdeathsAreSavedOnlyWithSaveState() throws Exception {
        try (Console console = new Console(root)) {
            // With the default config, both toggles are written into config.yml at once.
            assertTrue(console.run("ep toggle").contains("§aAuto-spectator mode is now §cDISABLED"));
            assertTrue(console.run("ep mobdeaths").contains("§aMob death triggers are now §aENABLED"));
            String saved = Files.readString(console.config);
            assertTrue(saved.contains("auto-spectator: false") && saved.contains("mob-deaths: true"), saved);

            // After this reload the file is the baseline; toggle still reports DISABLED because
            // the reload reset auto-spectator to on, yet neither command may change the file.
            console.configure("toggle:\n  save-state: false\n");
            String unsaved = Files.readString(console.config);
            assertTrue(console.run("ep toggle").contains("§aAuto-spectator mode is now §cDISABLED"));
            console.run("ep mobdeaths");
            assertEquals(unsaved, Files.readString(console.config));
        }
    }

    @Test
    void channelTogglesSwitchOffAndOn() throws Exception {
        try (Console console = new Console(root)) {
            String off = console.run("ep discord", "ep sounds", "ep titles", "ep messages");
            assertTrue(off.contains("§aDiscord messages are now §cDISABLED"), off);
            assertTrue(off.contains("§aElimination sounds are now §cDISABLED"), off);
            assertTrue(off.contains("§aTitle messages are now §cDISABLED"), off);
            assertTrue(off.contains("§aChat messages are now §cDISABLED"), off);
            String status = console.run("ep status");
            for (String channel : new String[] {"Discord", "Sounds", "Titles", "Messages"}) {
                assertTrue(status.contains("§e" + channel + ": §cDISABLED"), status);
            }
            // With all four channels off, a player kill must print no chat, title or sound line to
            // any player.
            String death = console.run("join Alice", "join Bob", "kill Alice Bob");
            assertFalse(death.contains("chat:") || death.contains("title:") || death.contains("sound:"), death);
            assertTrue(console.run("ep discord").contains("§aDiscord messages are now §aENABLED"));
        }
    }

    @Test
    void statusNeedsNoPermission() throws Exception {
        try (Console console = new Console(root, "PlaceholderAPI", "SimpleTeam")) {
            String status = console.run("join Alice", "as Alice ep status");
            assertTrue(status.contains("[Alice] §6=== EliminationPlus Status ==="), status);
            assertTrue(status.contains("[Alice] §eAuto-spectator: §aENABLED"), status);
            assertTrue(status.contains("[Alice] §eTeams: §aENABLED"), status);
            assertTrue(status.contains("[Alice] §eMob Deaths: §cDISABLED"), status);
        }
    }

    @Test
    void unknownSubcommandSaysSo() throws Exception {
        try (Console console = new Console(root)) {
            // Compared whole, so the reply must be the only line the command prints.
            assertEquals("§cUnknown command. Use /ep for help.\n", console.run("ep nonsense"));
        }
    }
}
