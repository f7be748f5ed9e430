/*
 * Turns player deaths into elimination announcements: it reads settings from the config, and on
 * each qualifying death it may switch the victim to spectator mode, broadcast a chat line and a
 * title to everyone, play a sound to everyone, and post an embed to a Discord webhook. Team names
 * come from PlaceholderAPI placeholders. When team support is on, a death can also trigger a
 * team-elimination check that counts which online teammates are in spectator mode. Runtime toggles
 * start from the config on every load, and the command executor flips them. Webhook posts run off
 * the server thread so HTTP latency never stalls the tick.
 */
package com.garvirel.elimination;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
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
     * Set in onEnable, so getInstance returns null before the plugin has enabled.
     */
    private static EliminationPlus instance;
    private FileConfiguration config;
    /**
     * Only decides whether team-elimination checks run; team names are still resolved only when
     * PlaceholderAPI was found.
     */
    private boolean teamsEnabled = false;
    private boolean placeholderAPIEnabled = false;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    
    public boolean areTeamsEnabled() {
        return teamsEnabled;
    }
    /**
     * An empty value disables every webhook send, even while the Discord toggle is on.
     */
    private String discordWebhook;
    private boolean discordEnabled;
    private boolean discordShowHeads;
    private String discordMessageFormat;
    private String gameMessageFormat;
    private String gameTitle;
    private String gameSubtitle;
    private String teamEliminatedMessage;
    private String teamEliminatedByMessage;
    private boolean soundsEnabled;
    private String eliminationSound;
    private float soundVolume;
    private float soundPitch;
    private boolean titlesEnabled;
    private boolean messagesEnabled;
    /**
     * Persisted under the "toggle" section together with mob deaths, unlike the four switches
     * below.
     */
    private boolean autoSpectatorEnabled;
    private boolean saveToggleState;
    private boolean mobDeathsEnabled;

    
    // Toggle variables
    private boolean discordToggle;
    /**
     * These runtime switches are copied from their "enabled" config values on each load, so a
     * reload resets them and their changes are never saved.
     */
    private boolean soundsToggle;
    private boolean titlesToggle;
    private boolean messagesToggle;
    
    @Override
    public void onEnable() {
        // Assigned first so anything that reaches getInstance during the rest of startup sees this
        // instance.
        instance = this;
        // Writes the bundled default config only when no file exists yet, so loadConfig always has
        // a file to read.
        saveDefaultConfig();
        // Config must be loaded before the listener is registered, otherwise a death during
        // startup would read null formats.
        loadConfig();
        
        // Register event listener
        getServer().getPluginManager().registerEvents(this, this);
        
        // Register command
        getCommand("eliminationplus").setExecutor(new EliminationCommand(this));
        
        // Check for PlaceholderAPI
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // Without this flag getPlayerTeam returns null for everyone, so no team names appear
            // in messages.
            placeholderAPIEnabled = true;
            getLogger().info("PlaceholderAPI found! Team placeholders will be supported.");
        } else {
            getLogger().info("PlaceholderAPI not found. Team features disabled.");
        }
        
        // Check for UltimateTeams
        if (Bukkit.getPluginManager().getPlugin("UltimateTeams") != null) {
            // Team tracking needs one of these plugins to be present, but team names still come
            // only through the placeholders, so it has no effect without PlaceholderAPI.
            teamsEnabled = true;
            getLogger().info("UltimateTeams found! Team tracking enabled.");
        } else if (Bukkit.getPluginManager().getPlugin("SimpleTeam") != null) {
            teamsEnabled = true;
            getLogger().info("SimpleTeam found! Team tracking enabled.");
        } else {
            getLogger().info("No team plugin found. Running in solo mode.");
        }
        
        getLogger().info("EliminationPlus v" + getDescription().getVersion() + " has been enabled!");
        getLogger().info("Auto-spectator mode is " + (autoSpectatorEnabled ? "ENABLED" : "DISABLED"));
    }
    
    @Override
    public void onDisable() {
        getLogger().info("EliminationPlus has been disabled!");
    }
    
    public void loadConfig() {
        // Re-reads the file from disk, discarding any in-memory changes that were not saved.
        reloadConfig();
        config = getConfig();
        
        // Load Discord settings
        discordWebhook = config.getString("discord.webhook-url", "");
        discordEnabled = config.getBoolean("discord.enabled", true);
        // Each config "enabled" flag seeds its runtime toggle, which is why a reload undoes
        // earlier command toggles.
        discordToggle = discordEnabled;
        discordShowHeads = config.getBoolean("discord.show-player-heads", true);
        discordMessageFormat = config.getString("discord.message-format", 
            "**{victim_team}** {victim} has been eliminated by **{killer_team}** {killer}");
        
        gameMessageFormat = config.getString("messages.elimination-format",
            "<red><bold>{victim_team}</bold> <white>{victim} <gray>has been eliminated by <red><bold>{killer_team}</bold> <white>{killer}");
        
        teamEliminatedMessage = config.getString("messages.team-eliminated-format",
            "<red><bold>{team}</bold> <white>has been eliminated!");
        
        teamEliminatedByMessage = config.getString("messages.team-eliminated-by-format",
            "<red><bold>{victim_team}</bold> <white>has been eliminated by <red><bold>{killer_team}</bold>");
        
        messagesEnabled = config.getBoolean("messages.enabled", true);
        messagesToggle = messagesEnabled;
        
        gameTitle = config.getString("titles.title", 
            "<red><bold>⚔ ELIMINATED ⚔");
        gameSubtitle = config.getString("titles.subtitle", 
            "<white>{victim} <gray>was killed by <white>{killer}");
        titlesEnabled = config.getBoolean("titles.enabled", true);
        titlesToggle = titlesEnabled;
        
        soundsEnabled = config.getBoolean("sounds.enabled", true);
        soundsToggle = soundsEnabled;
        // Stored as a vanilla key without namespace; the death handler lower-cases it and looks it
        // up in the sound registry.
        eliminationSound = config.getString("sounds.elimination-sound", "entity.lightning_bolt.thunder");
        // The config stores doubles; the narrowing cast matches the float parameters of playSound.
        soundVolume = (float) config.getDouble("sounds.volume", 1.0);
        soundPitch = (float) config.getDouble("sounds.pitch", 1.0);
        
        // Runs last because it reads from the config object assigned above.
        loadToggleSettings();
    }
    
    private void loadToggleSettings() {
        // Defaults differ: auto-spectator is on and mob deaths are off unless the config says
        // otherwise.
        autoSpectatorEnabled = config.getBoolean("toggle.auto-spectator", true);
        saveToggleState = config.getBoolean("toggle.save-state", true);
        mobDeathsEnabled = config.getBoolean("toggle.mob-deaths", false);
    }
    
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Teams are resolved once, before the gamemode change, and the resolved names are shared
        // by every output.
        Player victim = event.getPlayer();
        // getKiller is null for any death not credited to a player, which is how mob and
        // environment deaths are recognised.
        Player killer = victim.getKiller();
        
        getLogger().info("Player died: " + victim.getName());
        getLogger().info("autoSpectatorEnabled = " + autoSpectatorEnabled);
        
        // Check if this is a PvP death (killed by player) or should count as elimination
        if (killer == null && !mobDeathsEnabled) {
            getLogger().info("Mob death ignored - mob-deaths toggle is OFF");
            return;
        }

        String victimTeam = getPlayerTeam(victim);
        String killerTeam = killer != null ? getPlayerTeam(killer) : null;
        
        // Blank strings stand in for missing teams and killer because the String.replace calls
        // below reject a null replacement.
        final String victimTeamDisplay = victimTeam != null ? victimTeam : "";
        final String killerTeamDisplay = killerTeam != null ? killerTeam : "";
        final String victimName = victim.getName();
        final String killerName = killer != null ? killer.getName() : "";
        
        // Handle spectator mode based on toggle - run on next tick
        if (autoSpectatorEnabled) {
            getLogger().info("Auto-spectator is ENABLED - putting player in spectator");
            // The gamemode change is deferred to the next tick via runTask instead of being made
            // inside the death event.
            new BukkitRunnable() {
                @Override
                public void run() {
                    victim.setGameMode(GameMode.SPECTATOR);
                    getLogger().info("Player " + victim.getName() + " is now in spectator mode");
                    
                    // Check if the entire victim's team is eliminated (only if teams enabled)
                    if (teamsEnabled && victimTeam != null) {
                        // Running inside the task means the victim is already in spectator mode
                        // when teammates are counted, so the victim counts as dead.
                        checkTeamElimination(victimTeam, killerTeam);
                    }
                }
            }.runTask(this);
        } else {
            getLogger().info("Auto-spectator is DISABLED - player will respawn normally");
            // Even if not putting in spectator, still check team elimination for announcements
            if (teamsEnabled && victimTeam != null) {
                // Here the check runs at once, so only members already in spectator mode count as
                // dead; the victim counts as dead only if they were already in spectator mode.
                checkTeamElimination(victimTeam, killerTeam);
            }
        }
        
        // Send Discord message
        if (discordToggle && !discordWebhook.isEmpty()) {
            sendDiscordMessageAsync(victimTeamDisplay, victimName, killerTeamDisplay, killerName);
        }
        
        // Send game message (Minecraft chat)
        if (messagesToggle) {
            // Names and teams are tag-escaped before deserializing so a name containing
            // MiniMessage tags prints literally; with no killer the placeholders become blank
            // text.
            String message = gameMessageFormat
                    .replace("{victim_team}", miniMessage.escapeTags(victimTeamDisplay))
                    .replace("{victim}", miniMessage.escapeTags(victimName))
                    .replace("{killer_team}", miniMessage.escapeTags(killerTeamDisplay))
                    .replace("{killer}", miniMessage.escapeTags(killerName));
            
            // Broadcast goes to every online player and the console in a single call.
            Bukkit.broadcast(miniMessage.deserialize(message));
        }
        
        // Show title to all players
        if (titlesToggle) {
            // Only the subtitle is filled in; the title text is deserialized as configured, with
            // no placeholders replaced.
            String subtitle = gameSubtitle
                    .replace("{victim_team}", miniMessage.escapeTags(victimTeamDisplay))
                    .replace("{victim}", miniMessage.escapeTags(victimName))
                    .replace("{killer_team}", miniMessage.escapeTags(killerTeamDisplay))
                    .replace("{killer}", miniMessage.escapeTags(killerName));
            
            // The same title is sent to each online player, including the victim.
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.showTitle(Title.title(
                    miniMessage.deserialize(gameTitle),
                    miniMessage.deserialize(subtitle)
                ));
            }
        }
        
        // Play sound
        if (soundsToggle) {
            try {
                // Sound keys are lowercase
                String soundName = eliminationSound.toLowerCase();
                
                // Namespaced key like "minecraft:entity.lightning_bolt.thunder"
                NamespacedKey soundKey = NamespacedKey.minecraft(soundName);
                
                // Get the sound from the registry
                Sound sound = Registry.SOUNDS.get(soundKey);
                
                // An unknown sound key gives null: no sound is played and a warning is logged.
                if (sound != null) {
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        // Played at each listener's own location, so everyone hears it at the
                        // configured volume no matter where the death happened.
                        player.playSound(player.getLocation(), sound, soundVolume, soundPitch);
                    }
                } else {
                    getLogger().warning("Could not find sound: " + eliminationSound);
                }
            } catch (Exception e) {
                getLogger().warning("Error playing sound: " + e.getMessage());
            }
        }
    }
    
    /**
     * Returns the team name or null; callers treat null as solo. PlaceholderAPI returns a
     * placeholder unchanged when nothing handles it, so an unchanged string means "not found".
     */
    private String getPlayerTeam(Player player) {
        if (!placeholderAPIEnabled) return null;
        
        try {
            // Try UltimateTeams placeholder first
            String teamName = PlaceholderAPI.setPlaceholders(player, "%ultimateteams_teamName%");
            getLogger().info("UltimateTeams placeholder returned: '" + teamName + "' for player " + player.getName());
            
            // If that doesn't work, try SimpleTeam
            if (teamName == null || teamName.isEmpty() || teamName.equals("%ultimateteams_teamName%")) {
                getLogger().info("UltimateTeams didn't work, trying SimpleTeam...");
                teamName = PlaceholderAPI.setPlaceholders(player, "%team_name%");
                getLogger().info("SimpleTeam placeholder returned: '" + teamName + "'");
            }
            
            // Return null if no team found
            if (teamName == null || teamName.isEmpty() || teamName.equals("%team_name%") || teamName.equals("%ultimateteams_teamName%")) {
                getLogger().info("No team found for player " + player.getName());
                return null;
            }
            
            getLogger().info("Player " + player.getName() + " is in team: " + teamName);
            return teamName;
        } catch (Exception e) {
            getLogger().warning("Error getting player team: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Checks if all players of a team are in spectator mode and announces elimination
     * @return true if the team was eliminated
     */
    private boolean checkTeamElimination(String teamName, String killerTeam) {
        // The callers pass only non-null names, but the guard still returns false for empty input.
        if (teamName == null || teamName.isEmpty()) {
            getLogger().info("checkTeamElimination: teamName is null or empty");
            return false;
        }
        
        getLogger().info("========== CHECKING TEAM ELIMINATION ==========");
        getLogger().info("Checking team: " + teamName);
        
        // Check all online players to see if they're all in spectator
        List<String> teamMembers = new ArrayList<>();
        List<String> aliveMembers = new ArrayList<>();
        List<String> deadMembers = new ArrayList<>();
        
        // Only online players are counted, so teammates who are offline count neither as alive nor
        // as dead.
        for (Player player : Bukkit.getOnlinePlayers()) {
            String playerTeam = getPlayerTeam(player);
            
            if (teamName.equals(playerTeam)) {
                teamMembers.add(player.getName());
                // Any gamemode other than spectator counts as alive. Example: A in spectator and B
                // in survival gives alive [B], so the team is not eliminated.
                if (player.getGameMode() != GameMode.SPECTATOR) {
                    aliveMembers.add(player.getName());
                    getLogger().info("  ALIVE: " + player.getName() + " (gamemode: " + player.getGameMode() + ")");
                } else {
                    deadMembers.add(player.getName());
                    getLogger().info("  DEAD: " + player.getName() + " (gamemode: SPECTATOR)");
                }
            }
        }
        
        getLogger().info("Team " + teamName + " members: " + teamMembers);
        getLogger().info("Alive members: " + aliveMembers);
        getLogger().info("Dead members: " + deadMembers);
        
        // If team has members and all are dead, announce team elimination
        boolean eliminated = aliveMembers.isEmpty() && !teamMembers.isEmpty();
        getLogger().info("Team eliminated? " + eliminated);
        
        if (eliminated) {
            // The "eliminated by" form is used only when a different, known killer team exists; no
            // killer, a solo killer or a teamkill falls back to the plain message.
            if (killerTeam != null && !killerTeam.isEmpty() && !killerTeam.equals(teamName)) {
                String message = teamEliminatedByMessage
                        .replace("{victim_team}", miniMessage.escapeTags(teamName))
                        .replace("{killer_team}", miniMessage.escapeTags(killerTeam));
                Bukkit.broadcast(miniMessage.deserialize(message));
                
                // Discord gets the team post under the same toggle and webhook condition as the
                // per-death post.
                if (discordToggle && !discordWebhook.isEmpty()) {
                    sendTeamEliminationToDiscordAsync(teamName, killerTeam);
                }
            } else {
                String message = teamEliminatedMessage
                        .replace("{team}", miniMessage.escapeTags(teamName));
                Bukkit.broadcast(miniMessage.deserialize(message));
                
                if (discordToggle && !discordWebhook.isEmpty()) {
                    sendTeamEliminationToDiscordAsync(teamName, null);
                }
            }
        }
        
        getLogger().info("================================================");
        return eliminated;
    }
    
    private void sendDiscordMessageAsync(String victimTeam, String victimName, String killerTeam, String killerName) {
        // Runs on the common fork-join pool, so the death handler returns before any network I/O
        // happens.
        CompletableFuture.runAsync(() -> {
            try {
                // The webhook field is read when the task runs, so a reload between scheduling and
                // running changes the target URL.
                URL url = new URL(discordWebhook);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                
                // The JSON is built inside the task, so the head-thumbnail and format settings are
                // also read at send time.
                String json = buildDiscordEmbed(victimTeam, victimName, killerTeam, killerName);
                
                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = json.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }
                
                // Any status outside 200 to 299 is logged but not retried.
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
    
    private void sendTeamEliminationToDiscordAsync(String victimTeam, String killerTeam) {
        CompletableFuture.runAsync(() -> {
            try {
                URL url = new URL(discordWebhook);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                
                // Team names are JSON-escaped here because they are inserted directly between
                // quotes; a null killer team selects the shorter wording.
                String description = killerTeam != null
                        ? "**" + escapeJson(victimTeam) + "** has been eliminated by **" + escapeJson(killerTeam) + "**!"
                        : "**" + escapeJson(victimTeam) + "** has been eliminated!";
                String json = "{" +
                        "\"embeds\": [{" +
                        "\"title\": \"🏆 TEAM ELIMINATED 🏆\"," +
                        "\"color\": 16711680," +
                        "\"description\": \"" + description + "\"," +
                        "\"timestamp\": \"" + Instant.now().toString() + "\"" +
                        "}]" +
                        "}";
                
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
     * Builds the embed JSON by hand, so every value placed between quotes must pass through
     * escapeJson.
     */
    private String buildDiscordEmbed(String victimTeam, String victimName, String killerTeam, String killerName) {
        StringBuilder embed = new StringBuilder();
        embed.append("{");
        embed.append("\"embeds\": [{");
        embed.append("\"title\": \"⚔ ELIMINATION ⚔\",");
        embed.append("\"color\": 16711680,"); // Red color
        
        // The thumbnail block ends with a comma because the description field always follows it.
        if (discordShowHeads) {
            embed.append("\"thumbnail\": {");
            embed.append("\"url\": \"https://mc-heads.net/avatar/" + escapeJson(victimName) + "\"");
            embed.append("},");
        }
        
        // Values are inserted unescaped and the whole description is escaped once, so quotes in
        // both the format and the names are escaped exactly once.
        String description = discordMessageFormat
                .replace("{victim_team}", victimTeam)
                .replace("{victim}", victimName)
                .replace("{killer_team}", killerTeam)
                .replace("{killer}", killerName);
        
        embed.append("\"description\": \"" + escapeJson(description) + "\",");
        embed.append("\"timestamp\": \"" + Instant.now().toString() + "\"");
        embed.append("}]");
        embed.append("}");
        
        return embed.toString();
    }
    
    private String escapeJson(String text) {
        // Backslashes are doubled first; done later, they would double the backslashes added for
        // quotes. Example: a"b becomes a\"b.
        return text.replace("\\", "\\\\")
                   .replace("\"", "\\\"")
                   .replace("\n", "\\n")
                   .replace("\r", "\\r")
                   .replace("\t", "\\t");
    }
    
    // Toggle methods
    public boolean toggleAutoSpectator() {
        // Saved only when toggle save-state is on; saveConfig writes the file, so the change
        // survives a reload.
        autoSpectatorEnabled = !autoSpectatorEnabled;
        getLogger().info("toggleAutoSpectator() called - new value: " + autoSpectatorEnabled);
        if (saveToggleState) {
            config.set("toggle.auto-spectator", autoSpectatorEnabled);
            saveConfig();
        }
        return autoSpectatorEnabled;
    }
    
    public boolean toggleDiscord() {
        // Not written to the config, so a reload restores the discord.enabled value.
        discordToggle = !discordToggle;
        getLogger().info("Discord toggled: " + discordToggle);
        return discordToggle;
    }
    
    public boolean toggleSounds() {
        soundsToggle = !soundsToggle;
        getLogger().info("Sounds toggled: " + soundsToggle);
        return soundsToggle;
    }
    
    public boolean toggleTitles() {
        titlesToggle = !titlesToggle;
        getLogger().info("Titles toggled: " + titlesToggle);
        return titlesToggle;
    }
    
    public boolean toggleMessages() {
        messagesToggle = !messagesToggle;
        getLogger().info("Messages toggled: " + messagesToggle);
        return messagesToggle;
    }
    
    public boolean toggleMobDeaths() {
        // Persisted the same way as auto-spectator, under toggle.mob-deaths.
        mobDeathsEnabled = !mobDeathsEnabled;
        getLogger().info("Mob deaths toggled: " + mobDeathsEnabled);
        if (saveToggleState) {
            config.set("toggle.mob-deaths", mobDeathsEnabled);
            saveConfig();
        }
        return mobDeathsEnabled;
    }
    
    // Getter methods
    public boolean isAutoSpectatorEnabled() {
        return autoSpectatorEnabled;
    }
    
    public boolean isDiscordEnabled() {
        // Same condition the sending code checks, unlike isDiscordToggled which ignores the
        // webhook.
        return discordToggle && !discordWebhook.isEmpty();
    }
    
    public boolean isDiscordToggled() {
        return discordToggle;
    }

    
    public boolean isSoundsToggled() {
        return soundsToggle;
    }
    
    public boolean isTitlesToggled() {
        return titlesToggle;
    }
    
    public boolean isMessagesToggled() {
        return messagesToggle;
    }
    
    public boolean isMobDeathsEnabled() {
        return mobDeathsEnabled;
    }
    
    public static EliminationPlus getInstance() {
        return instance;
    }
    
    public void reloadPlugin() {
        // Re-reads settings and resets the runtime toggles; PlaceholderAPI and team-plugin
        // detection from startup is not repeated.
        loadConfig();
        getLogger().info("Plugin reloaded!");
    }
}
