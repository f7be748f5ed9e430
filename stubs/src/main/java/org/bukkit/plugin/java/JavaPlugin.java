// Stand-in for the Paper/Bukkit API class org.bukkit.plugin.java.JavaPlugin: a plug-in loaded from
// a jar, with its data folder, its config.yml, its logger and the commands of its plugin.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private URLClassLoader loader;
    private File configFile;
    private Logger logger;
    private FileConfiguration config;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /** Called by the server once, before onEnable; the loader is the one that read the plug-in's jar. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, URLClassLoader loader) {
        this.server = server;
        this.description = description;
        this.loader = loader;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = new Logger(description.getName(), null) {
        };
        logger.setParent(server.getLogger());
        for (String name : description.getCommands().keySet()) {
            commands.put(name.toLowerCase(), new PluginCommand(name, this));
        }
    }

    @Override
    public String getName() {
        return description.getName();
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    /** The command of that name from plugin.yml, or null when plugin.yml declares none. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** Copies the jar's config.yml into the data folder unless a config.yml is there already. */
    public void saveDefaultConfig() {
        if (configFile.exists()) {
            return;
        }
        URL resource = loader.findResource("config.yml");
        if (resource == null) {
            throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found in " + getName());
        }
        try (InputStream in = resource.openStream()) {
            Files.createDirectories(configFile.getParentFile().toPath());
            Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + configFile, e);
        }
    }

    /** Rereads config.yml from the data folder; an absent file gives an empty config. */
    public void reloadConfig() {
        config = new FileConfiguration();
        if (configFile.exists()) {
            try {
                config.load(configFile);
            } catch (IOException | RuntimeException e) {
                logger.log(Level.SEVERE, "Cannot load " + configFile, e);
            }
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }
}
