// Stand-in for a Minecraft server (Paper) with its console. It loads the plug-ins named on its
// command line from their plugin.yml, enables them, reads console lines from standard input and
// prints the log and what every player receives. The names PlaceholderAPI, SimpleTeam and
// UltimateTeams on the command line load stand-ins of those plug-ins (see StandInPlugin).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private record RegisteredHandler(Listener listener, Method method, Plugin plugin) {
    }

    private final File root;
    private final PrintStream out;
    private final Logger logger = new Logger("", null) {
    };
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<RegisteredHandler> handlers = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<Runnable> tasks = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    /** A server whose plugins/ folder lies in root and whose console prints to out. */
    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String name = record.getLoggerName();
                out.println("[" + record.getLevel() + "] " + (name.isEmpty() ? "" : "[" + name + "] ")
                        + record.getMessage() + (record.getThrown() != null ? " " + record.getThrown() : ""));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        StandInServer server = new StandInServer(new File("."), System.out);
        for (String arg : args) {
            server.load(arg);
        }
        server.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!server.handle(line)) {
                return;
            }
        }
        server.stop();
    }

    /** Loads a stand-in plug-in by its name, or a plug-in jar or classes folder by its plugin.yml. */
    public void load(String arg) throws IOException, ReflectiveOperationException {
        if (StandInPlugin.NAMES.contains(arg)) {
            plugins.put(arg, new StandInPlugin(arg));
            return;
        }
        // Each plug-in gets its own loader whose parent is the server's, so plug-ins cannot see
        // each other's classes, unlike Bukkit, whose plug-in loaders share classes between
        // plug-ins.
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(arg).toURI().toURL()}, getClass().getClassLoader());
        URL pluginYml = loader.findResource("plugin.yml");
        if (pluginYml == null) {
            throw new IllegalArgumentException(arg + " holds no plugin.yml");
        }
        PluginDescriptionFile description;
        try (InputStream in = pluginYml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()), loader);
        plugins.put(description.getName(), plugin);
        description.getCommands().forEach((name, settings) -> {
            PluginCommand command = plugin.getCommand(name);
            commands.put(name.toLowerCase(), command);
            Object aliases = settings != null ? settings.get("aliases") : null;
            for (Object alias : aliases instanceof List<?> list ? list : aliases != null ? List.of(aliases) : List.of()) {
                commands.put(alias.toString().toLowerCase(), command);
            }
        });
    }

    public void enable() {
        // Plug-ins are enabled in command-line order, and depend and softdepend in plugin.yml are
        // never read, whereas Bukkit orders loading by them.
        for (Plugin plugin : plugins.values()) {
            logger.info("Enabling " + plugin.getName());
            try {
                plugin.onEnable();
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            }
        }
        logger.info("Done! Console lines: join, op, team, kill, gamemode, as, stop, or a command");
    }

    public void stop() {
        List<Plugin> loaded = new ArrayList<>(plugins.values());
        for (int i = loaded.size() - 1; i >= 0; i--) {
            logger.info("Disabling " + loaded.get(i).getName());
            loaded.get(i).onDisable();
        }
    }

    /** Runs one console line, then one tick; returns false once the line stopped the server. */
    public boolean handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "join" -> {
                    players.put(words[1], new StandInPlayer(words[1], out));
                    out.println(words[1] + " joined the game");
                }
                case "op" -> {
                    player(words[1]).op = true;
                    out.println("Made " + words[1] + " a server operator");
                }
                case "team" -> team(words[1], words[2]);
                case "kill" -> kill(player(words[1]), words.length > 2 ? player(words[2]) : null);
                case "gamemode" -> player(words[2]).setGameMode(GameMode.valueOf(words[1].toUpperCase()));
                case "as" -> dispatch(player(words[1]), line.trim().split("\\s+", 3)[2]);
                case "stop" -> {
                    stop();
                    return false;
                }
                default -> dispatch(console, line.trim());
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            out.println("Cannot run '" + line.trim() + "': " + e.getMessage());
        }
        // Ticks happen only after a console line, not every 50 milliseconds as on Bukkit, so a
        // task scheduled from inside a task waits until the next line is entered.
        tick();
        return true;
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " is online");
        }
        return player;
    }

    private void team(String player, String team) {
        List<StandInPlugin> teamPlugins = plugins.values().stream().filter(p -> p instanceof StandInPlugin s && s.keepsTeams())
                .map(StandInPlugin.class::cast).toList();
        if (teamPlugins.isEmpty()) {
            throw new IllegalArgumentException("no team plug-in is loaded");
        }
        teamPlugins.forEach(p -> p.teams.put(player, team));
        out.println(player + " is now in team " + team);
    }

    private void kill(StandInPlayer victim, StandInPlayer killer) {
        victim.killer = killer;
        out.println(victim.getName() + (killer != null ? " was slain by " + killer.getName() : " died"));
        PlayerDeathEvent event = new PlayerDeathEvent(victim);
        // Only PlayerDeathEvent, raised by the kill console line, is ever fired, and handlers run
        // in registration order without Bukkit's priority ordering or cancellation checks.
        for (RegisteredHandler handler : new ArrayList<>(handlers)) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    logger.log(Level.SEVERE, "Could not pass event PlayerDeathEvent to " + handler.plugin().getName(), cause);
                }
            }
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        if (sender != console) {
            logger.info(sender.getName() + " issued server command: /" + commandLine);
        }
        String[] words = commandLine.split("\\s+");
        // Only labels and aliases from loaded plugin.yml files resolve; there are no built-in
        // commands such as help and no plugin:label form as on Bukkit.
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    private void tick() {
        List<Runnable> due = new ArrayList<>(tasks);
        tasks.clear();
        for (Runnable task : due) {
            try {
                task.run();
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "A scheduled task threw an exception", e);
            }
        }
    }

    @Override
    public void runTask(Plugin plugin, Runnable task) {
        tasks.add(task);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            // Only public methods, inherited ones included, are scanned, and priority and
            // ignoreCancelled are not read; Bukkit also registers non-public handlers declared on
            // the listener class.
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new RegisteredHandler(listener, method, plugin));
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public int broadcast(Component message) {
        // Every online player gets the message, with no check of the bukkit.broadcast.user
        // permission that Bukkit's broadcast applies.
        players.values().forEach(player -> player.chat(message));
        out.println("[chat] " + StandInPlayer.plain(message));
        return players.size();
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
