/*
 * Listens for player deaths and announces each one in chat, as on-screen titles, as a sound and
 * optionally through a Discord webhook, using format strings that loadConfig copies from
 * config.yml into fields. The death handler resolves team names through PlaceholderAPI, then
 * schedules the victim's switch to spectator for the next tick. That scheduled task runs the team
 * check, which treats any online non-spectator with the same team name as alive and announces the
 * team's elimination when none remain. Webhook posts run on a common-pool thread through
 * CompletableFuture, so HTTP waits never block the server thread. Values are escaped for
 * MiniMessage before chat and title substitution, and for JSON before embedding.
 */
package com.yourname.elimination;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class EliminationPlus extends JavaPlugin implements Listener {

    /**
     * Set in onEnable and returned by getInstance.
     */
    private static EliminationPlus instance;
    /**
     * Reassigned after each reloadConfig in loadConfig, so it points at the most recently read
     * copy of the file.
     */
    private FileConfiguration config;
    /**
     * Set true only in onEnable when the team plugin is present, and gates the team elimination
     * check in the death handler.
     */
    private boolean teamsEnabled = false;
    /**
     * Checked by getPlayerTeam; while it is false, every player is treated as having no team.
     */
    private boolean placeholderAPIEnabled = false;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    // Config values
    private String discordWebhook;
    /**
     * Both Discord send paths require this flag and a non-empty webhook URL.
     */
    private boolean discordEnabled;
    private boolean discordShowHeads;
    private String discordMessageFormat;
    private String gameMessageFormat;
    private String gameTitle;
    private String gameSubtitle;
    private String teamEliminatedMessage;
    private boolean soundsEnabled;
    private String eliminationSound;
    /**
     * Held as float because playSound takes float volume and pitch, so the doubles from getDouble
     * are narrowed.
     */
    private float soundVolume;
    private float soundPitch;
    private boolean titlesEnabled;
    private boolean messagesEnabled;

    @Override
    public void onEnable() {
        instance = this;

        // Writes the bundled config.yml only when the data folder has none, so an edited file is
        // kept; loadConfig then reads it.
        saveDefaultConfig();
        loadConfig();

        // Register events
        getServer().getPluginManager().registerEvents(this, this);

        // Register commands
        getCommand("eliminationplus").setExecutor(new EliminationCommand(this));

        // Check for PlaceholderAPI
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // Only the plugin's presence is checked here; whether %team_name% actually resolves is
            // checked on each call in getPlayerTeam.
            placeholderAPIEnabled = true;
            getLogger().info("PlaceholderAPI found! Team placeholders will be supported.");
        } else {
            getLogger().info("PlaceholderAPI not found. Team features disabled.");
        }

        // Check for SimpleTeam
        if (Bukkit.getPluginManager().getPlugin("SimpleTeam") != null) {
            // The team check also depends on placeholderAPIEnabled, because team names come only
            // from getPlayerTeam.
            teamsEnabled = true;
            getLogger().info("SimpleTeam found! Team tracking enabled.");
        } else {
            getLogger().info("SimpleTeam not found. Running in solo mode.");
        }

        getLogger().info("EliminationPlus has been enabled!");
    }

    @Override
    public void onDisable() {
        getLogger().info("EliminationPlus has been disabled!");
    }

    /**
     * Rereads config.yml and copies each option into a field, so the death handler reads plain
     * fields. Each getter supplies a default for a missing key. Called from onEnable and
     * reloadPlugin.
     */
    public void loadConfig() {
        // Must run before getConfig, which otherwise would return the previously loaded copy.
        reloadConfig();
        this.config = getConfig();

        // Load Discord options
        this.discordWebhook = config.getString("discord.webhook-url", "");
        this.discordEnabled = config.getBoolean("discord.enabled", true);
        this.discordShowHeads = config.getBoolean("discord.show-player-heads", true);
        this.discordMessageFormat = config.getString("discord.message-format",
                "**{victim_team}** {victim} has been eliminated by **{killer_team}** {killer}");

        // Load message format options
        this.gameMessageFormat = config.getString("messages.elimination-format",
                "<red><bold>{victim_team}</bold> <white>{victim} <gray>has been eliminated by <red><bold>{killer_team}</bold> <white>{killer}");

        this.teamEliminatedMessage = config.getString("messages.team-eliminated-format",
                "<red><bold>{team}</bold> <white>has been eliminated!");

        this.messagesEnabled = config.getBoolean("messages.enabled", true);

        // Load title options
        this.gameTitle = config.getString("titles.title", "<red><bold>⚔ ELIMINATED ⚔");
        this.gameSubtitle = config.getString("titles.subtitle", "<white>{victim} <gray>was killed by <white>{killer}");
        this.titlesEnabled = config.getBoolean("titles.enabled", true);

        // Load sound options
        this.soundsEnabled = config.getBoolean("sounds.enabled", true);
        // Given without a namespace; the handler lowercases it and puts it in the minecraft
        // namespace, so entity.lightning_bolt.thunder becomes
        // minecraft:entity.lightning_bolt.thunder.
        this.eliminationSound = config.getString("sounds.elimination-sound", "entity.lightning_bolt.thunder");
        this.soundVolume = (float) config.getDouble("sounds.volume", 1.0);
        this.soundPitch = (float) config.getDouble("sounds.pitch", 1.0);
    }

    /**
     * Runs on the server thread for each player death. Names and teams are gathered once, then
     * passed to the spectator switch, Discord, chat, titles and sound, each gated by its own flag.
     */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getPlayer();
        // Null when no player caused the death, for example after a fall; the killer name and
        // killer team then become empty strings in every message.
        Player killer = victim.getKiller();

        // Get teams if available
        String victimTeam = getPlayerTeam(victim);
        String killerTeam = killer != null ? getPlayerTeam(killer) : null;

        // Use empty string when there is no team
        String victimTeamDisplay = victimTeam != null ? victimTeam : "";
        // Turning null into an empty string makes a missing team drop its placeholder from the
        // template while the rest of the text stays.
        String killerTeamDisplay = killerTeam != null ? killerTeam : "";

        // Get names
        String victimName = victim.getName();
        String killerName = killer != null ? killer.getName() : "";

        // Change victim to spectator mode, then check the team, so the victim no longer counts as
        // alive
        new BukkitRunnable() {
            @Override
            public void run() {
                // runTask runs this on the server thread one tick after the death event, outside
                // the event's own processing.
                victim.setGameMode(GameMode.SPECTATOR);

                // Team elimination check
                if (teamsEnabled && victimTeam != null) {
                    // victimTeam was captured before the delay, so the check uses the team the
                    // victim had when they died.
                    checkTeamElimination(victimTeam);
                }
            }
        }.runTask(this);

        // Send Discord message (async)
        if (discordEnabled && !discordWebhook.isEmpty()) {
            // Passes unescaped display strings, because buildDiscordEmbed applies JSON escaping
            // rather than MiniMessage escaping.
            sendDiscordMessageAsync(victimTeamDisplay, victimName,
                    killerTeamDisplay, killerName);
        }

        // Broadcast to game chat with Team Name prefix
        if (messagesEnabled) {
            // escapeTags makes tags inside team or player names show as literal text instead of
            // changing the formatting; a team named <red>X shows exactly those characters.
            String message = gameMessageFormat
                    .replace("{victim_team}", miniMessage.escapeTags(victimTeamDisplay))
                    .replace("{victim}", miniMessage.escapeTags(victimName))
                    .replace("{killer_team}", miniMessage.escapeTags(killerTeamDisplay))
                    .replace("{killer}", miniMessage.escapeTags(killerName));

            // Deserialized only after substitution, so tags written in the config template still
            // take effect.
            Bukkit.broadcast(miniMessage.deserialize(message));
        }

        // Show title to all players
        if (titlesEnabled) {
            // The title line takes no placeholders, while the subtitle gets the same four
            // substitutions as the chat message.
            String subtitle = gameSubtitle
                    .replace("{victim_team}", miniMessage.escapeTags(victimTeamDisplay))
                    .replace("{victim}", miniMessage.escapeTags(victimName))
                    .replace("{killer_team}", miniMessage.escapeTags(killerTeamDisplay))
                    .replace("{killer}", miniMessage.escapeTags(killerName));

            // Title.title with two components uses Adventure's default fade timings.
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.showTitle(Title.title(
                        miniMessage.deserialize(gameTitle),
                        miniMessage.deserialize(subtitle)
                ));
            }
        }

        // Play sound to all players
        if (soundsEnabled) {
            try {

                // Lowercased because namespaced keys allow only lowercase; a key that is still
                // invalid throws and is caught below.
                NamespacedKey soundKey = NamespacedKey.minecraft(eliminationSound.toLowerCase());
                // An unknown key gives null rather than an exception and is handled by the else
                // branch.
                Sound sound = Registry.SOUNDS.get(soundKey);

                if (sound != null) {
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        // Played at each listener's own location, so every player hears it at the
                        // configured volume however far they are from the death.
                        player.playSound(player.getLocation(), sound, soundVolume, soundPitch);
                    }
                } else {
                    getLogger().warning("Could not find sound: " + eliminationSound);
                }
            } catch (Exception e) {
                // Logged and swallowed so that a sound failure cannot escape from the event
                // handler.
                getLogger().warning("Error playing sound: " + e.getMessage());
            }
        }
    }

    /**
     * Returns the team name given by the %team_name% placeholder, or null when PlaceholderAPI is
     * absent, the value is empty or unresolved, or any exception occurs.
     */
    private String getPlayerTeam(Player player) {
        if (!placeholderAPIEnabled) {
            return null;
        }

        try {
            // Get team name from PlaceholderAPI
            String teamName = PlaceholderAPI.setPlaceholders(player, "%team_name%");

            // If it returns the placeholder itself or an empty string, there is no team
            if (teamName == null || teamName.isEmpty() || teamName.equals("%team_name%")) {
                // PlaceholderAPI returns the text unchanged when nothing handles the placeholder,
                // so a raw %team_name% means no team, not a team with that name.
                return null;
            }

            return teamName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scans all online players, so offline members never count as alive. Called from the delayed
     * task after the victim has become a spectator.
     */
    private void checkTeamElimination(String teamName) {
        if (teamName == null || teamName.isEmpty()) {
            return;
        }

        // Check if there are still players from this team alive
        boolean teamHasAlive = false;
        for (Player player : Bukkit.getOnlinePlayers()) {
            String playerTeam = getPlayerTeam(player);
            // equals also handles a null playerTeam, and team names must match exactly, including
            // case.
            if (teamName.equals(playerTeam) && player.getGameMode() != GameMode.SPECTATOR) {
                teamHasAlive = true;
                // One living member is enough to keep the team in play.
                break;
            }
        }

        // If no one from the team is alive, team is eliminated
        if (!teamHasAlive) {
            // The team name is tag-escaped in the same way as names in the death message.
            String message = teamEliminatedMessage.replace("{team}", miniMessage.escapeTags(teamName));
            Bukkit.broadcast(miniMessage.deserialize(message));

            // Send team elimination to Discord (async)
            if (discordEnabled && !discordWebhook.isEmpty()) {
                sendTeamEliminationToDiscordAsync(teamName);
            }
        }
    }

    /**
     * Posts one elimination embed to the webhook off the server thread; only plain strings
     * captured earlier are used there, and no Bukkit objects are touched.
     */
    private void sendDiscordMessageAsync(String victimTeam, String victimName,
                                         String killerTeam, String killerName) {
        CompletableFuture.runAsync(() -> {
            try {
                // discordWebhook is read when the task runs, so a reload in between makes the post
                // use the new URL.
                URL url = new URL(discordWebhook);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                // Needed before getOutputStream so the connection will send a request body.
                connection.setDoOutput(true);

                // Build Discord Embed JSON
                String json = buildDiscordEmbed(victimTeam, victimName,
                        killerTeam, killerName);

                // try-with-resources closes the stream so the whole body is written before the
                // response is read.
                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = json.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }

                // Any status outside 2xx is only logged and the post is not retried.
                int responseCode = connection.getResponseCode();
                if (responseCode < 200 || responseCode >= 300) {
                    getLogger().warning("Discord webhook returned code: " + responseCode);
                }

                connection.disconnect();
            } catch (Exception e) {
                // Catches malformed URLs, connection errors and failures while building the JSON;
                // each is logged and the game is unaffected.
                getLogger().warning("Failed to send Discord message: " + e.getMessage());
            }
        });
    }

    /**
     * Uses the same request flow as sendDiscordMessageAsync, but with a fixed embed whose
     * description names the eliminated team.
     */
    private void sendTeamEliminationToDiscordAsync(String teamName) {
        CompletableFuture.runAsync(() -> {
            try {
                URL url = new URL(discordWebhook);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                // Only teamName goes through escapeJson; the fixed title and the Instant timestamp
                // are written as they are.
                String json = "{"
                        + "\"embeds\": [{"
                        + "\"title\": \"🏆 TEAM ELIMINATED 🏆\","
                        + "\"color\": 16711680,"
                        + "\"description\": \"**" + escapeJson(teamName) + "** has been completely eliminated!\","
                        + "\"timestamp\": \"" + Instant.now().toString() + "\""
                        + "}]"
                        + "}";

                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = json.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }

                // The buffered POST is sent only when the response is read.
                int responseCode = connection.getResponseCode();
                if (responseCode < 200 || responseCode >= 300) {
                    getLogger().warning("Discord webhook returned code: " + responseCode);
                }

                connection.disconnect();
            } catch (Exception e) {
                getLogger().warning("Failed to send Discord message: " + e.getMessage());
            }
        });
    }

    /**
     * Assembles the embed JSON by hand: a fixed title, an optional thumbnail keyed by the victim's
     * name, the configured description, and the current time from Instant.toString, which is
     * ISO-8601 in UTC.
     */
    private String buildDiscordEmbed(String victimTeam, String victimName,
                                     String killerTeam, String killerName) {
        StringBuilder embed = new StringBuilder();
        embed.append("{");
        embed.append("\"embeds\": [{");
        embed.append("\"title\": \"⚔ ELIMINATION ⚔\",");
        embed.append("\"color\": 16711680,");

        // The thumbnail object ends with a comma because the description always follows, so the
        // JSON is valid with or without it.
        if (discordShowHeads) {
            embed.append("\"thumbnail\": {");
            embed.append("\"url\": \"https://mc-heads.net/avatar/" + escapeJson(victimName) + "\""); // Victim's head
            embed.append("},");
        }

        // Build the description from the config format
        String description = discordMessageFormat
                .replace("{victim_team}", victimTeam)
                .replace("{victim}", victimName)
                .replace("{killer_team}", killerTeam)
                .replace("{killer}", killerName);

        // Placeholders are filled with raw values and the whole description is escaped once
        // afterward, so a double quote from a name or from the template is written as a backslash
        // followed by the quote.
        embed.append("\"description\": \"" + escapeJson(description) + "\",");
        embed.append("\"timestamp\": \"" + Instant.now().toString() + "\"");
        embed.append("}]");
        embed.append("}");

        return embed.toString();
    }

    /**
     * Backslashes are replaced first so that the backslashes added for quotes, newlines, carriage
     * returns and tabs are not doubled a second time.
     */
    private String escapeJson(String text) {
        return text.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    // Static instance getter
    public static EliminationPlus getInstance() {
        // Null until onEnable has run.
        return instance;
    }

    // Reload method for commands
    public void reloadPlugin() {
        // Rereads only the configuration values; the listener, the command executor and the
        // dependency flags set in onEnable stay as they are.
        loadConfig();
        getLogger().info("Plugin reloaded!");
    }
}
