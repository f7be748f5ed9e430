package com.garvirel.elimination;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.StandInServer;

/**
 * The stand-in server driven as its console drives it, with this plug-in loaded from its classes
 * folder by its plugin.yml, as a server loads it.
 */
final class Console implements AutoCloseable {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    final StandInServer server;
    final Path config;

    Console(Path root, String... standIns) throws Exception {
        this(root, new File(EliminationPlus.class.getProtectionDomain().getCodeSource().getLocation().toURI()), standIns);
    }

    /** Loads the plug-in from the folder or jar, by the plugin.yml it holds. */
    Console(Path root, File plugin, String... standIns) throws Exception {
        server = new StandInServer(root.toFile(), new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.load(plugin.getPath());
        for (String standIn : standIns) {
            server.load(standIn);
        }
        server.enable();
        config = root.resolve("plugins/EliminationPlus/config.yml");
    }

    /** Types the lines at the console and returns what they printed. */
    String run(String... lines) {
        int start = printed().length();
        for (String line : lines) {
            server.handle(line);
        }
        return printed().substring(start);
    }

    String printed() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Writes config.yml, then reloads it with /ep reload; returns what the reload printed. */
    String configure(String yaml) throws IOException {
        Files.writeString(config, yaml);
        return run("ep reload");
    }

    /** Waits for the text to be printed, e.g. by a Discord send on another thread. */
    void awaitPrinted(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !printed().contains(text); i++) {
            Thread.sleep(50);
        }
        assertTrue(printed().contains(text), text + " not in:\n" + printed());
    }

    @Override
    public void close() {
        server.stop();
    }
}
