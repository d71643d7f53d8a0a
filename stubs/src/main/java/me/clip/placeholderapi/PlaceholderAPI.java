// Stand-in for PlaceholderAPI: not its code. The registry of expansions, and the filling of
// %identifier_params% placeholders that the host asks for.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();
    private static volatile boolean present;

    private PlaceholderAPI() {
    }

    /** A new server starts with no expansions; without PlaceholderAPI none can register. */
    public static void reset(boolean installed) {
        present = installed;
        EXPANSIONS.clear();
    }

    public static boolean register(PlaceholderExpansion expansion) {
        if (!present || !expansion.canRegister()) {
            return false;
        }
        EXPANSIONS.put(expansion.getIdentifier().toLowerCase(), expansion);
        return true;
    }

    /** A placeholder no expansion answers (null) stays as it was written. */
    public static String setPlaceholders(Player player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase());
            String value = expansion == null ? null : expansion.onPlaceholderRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
