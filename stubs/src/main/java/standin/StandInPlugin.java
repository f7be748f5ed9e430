// Stand-in for the plug-ins PlaceholderAPI, SimpleTeam and UltimateTeams, present for getPlugin.
// A team plug-in keeps the console's team assignments and answers its placeholder through the
// PlaceholderAPI stand-in: %team_name% for SimpleTeam, %ultimateteams_teamName% for UltimateTeams.
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.plugin.Plugin;

final class StandInPlugin implements Plugin {
    static final List<String> NAMES = List.of("PlaceholderAPI", "SimpleTeam", "UltimateTeams");
    private static final Map<String, List<String>> PLACEHOLDERS = Map.of(
            "SimpleTeam", List.of("team", "name"), "UltimateTeams", List.of("ultimateteams", "teamName"));

    private final String name;
    final Map<String, String> teams = new HashMap<>();

    StandInPlugin(String name) {
        this.name = name;
    }

    boolean keepsTeams() {
        return PLACEHOLDERS.containsKey(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void onEnable() {
        List<String> placeholder = PLACEHOLDERS.get(name);
        if (placeholder != null) {
            PlaceholderAPI.registerExpansion(placeholder.get(0), (player, params) ->
                    params.equals(placeholder.get(1)) ? teams.getOrDefault(player.getName(), "") : null);
        }
    }

    @Override
    public void onDisable() {
        if (keepsTeams()) {
            PlaceholderAPI.unregisterExpansion(PLACEHOLDERS.get(name).get(0));
        }
    }
}
