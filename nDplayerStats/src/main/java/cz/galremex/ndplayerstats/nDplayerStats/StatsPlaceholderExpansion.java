/*
 * PlaceholderAPI expansion under the identifier "ndplayerstats". It answers kills, deaths, kd and
 * killstreak for a player: the first three from the name-keyed stats.yml values, and killstreak
 * from the plugin's live killstreak map.
 */
package cz.galremex.ndplayerstats.nDplayerStats;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

public class StatsPlaceholderExpansion extends PlaceholderExpansion {

    private final Ndplayerstats plugin;

    public StatsPlaceholderExpansion(Ndplayerstats plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "ndplayerstats";
    }

    @Override
    public String getAuthor() {
        return plugin.getDescription().getAuthors().toString();
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public String onPlaceholderRequest(Player player, String identifier) {
        // A request without a player gets an empty string.
        if (player == null) {
            return "";
        }

        String playerName = player.getName();

        int kills = plugin.getStatsConfig().getInt(playerName + ".kills", 0);
        int deaths = plugin.getStatsConfig().getInt(playerName + ".deaths", 0);
        double kdRatio = plugin.getStatsConfig().getDouble(playerName + ".kdRatio", 0.0);

        // Identifiers match in any case. kd shows two decimals, and killstreak is 0 for a player
        // with no entry in the live map.
        switch (identifier.toLowerCase()) {
            case "kills":
                return String.valueOf(kills);
            case "deaths":
                return String.valueOf(deaths);
            case "kd":
                return String.format("%.2f", kdRatio);
            case "killstreak":
                return String.valueOf(plugin.getKillstreak(playerName));
            default:
                return null; // Placeholder not found
        }
    }
}
