// Stand-in for PlaceholderAPI's class me.clip.placeholderapi.PlaceholderAPI: fills each
// %identifier_params% whose identifier a plug-in has registered and leaves the others as written.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    private static final Map<String, BiFunction<Player, String, String>> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    /** The expansion answers (player, params), or null to leave the placeholder as written. */
    public static void registerExpansion(String identifier, BiFunction<Player, String, String> expansion) {
        EXPANSIONS.put(identifier.toLowerCase(), expansion);
    }

    public static void unregisterExpansion(String identifier) {
        EXPANSIONS.remove(identifier.toLowerCase());
    }

    public static String setPlaceholders(Player player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            BiFunction<Player, String, String> expansion = EXPANSIONS.get(matcher.group(1).toLowerCase());
            String value = expansion != null ? expansion.apply(player, matcher.group(2)) : null;
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
