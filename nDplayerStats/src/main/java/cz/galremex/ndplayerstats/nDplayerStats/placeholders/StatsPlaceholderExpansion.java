/*
 * Resolves PlaceholderAPI placeholders under the ndplayerstats prefix into text taken from the
 * plugin's stats manager and config. onPlaceholderRequest lowercases the identifier and sends it
 * to one of three kinds of lookup: the requesting player's own stats, names in the top three
 * leaderboard places, or a few stats of another player looked up by name. getPlayerAtPosition
 * returns leaderboard names, and formatRank turns rank numbers into colored bracketed labels,
 * using getColorForRank for ranks inside the display limit. Config values are read again on each
 * request and are not cached in fields.
 */
package cz.galremex.ndplayerstats.nDplayerStats.placeholders;

import cz.galremex.ndplayerstats.nDplayerStats.Ndplayerstats;

import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

public class StatsPlaceholderExpansion extends PlaceholderExpansion {
    
    /**
     * Owning plugin, the source of the stats manager, the config and the version string on each
     * request.
     */
    private final Ndplayerstats plugin;
    
    public StatsPlaceholderExpansion(Ndplayerstats plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public String getIdentifier() {
        // Placeholders are written as %ndplayerstats_<identifier>%, and only the part after this
        // prefix reaches onPlaceholderRequest.
        return "ndplayerstats";
    }
    
    @Override
    public String getAuthor() {
        return "PluginAuthor";
    }
    
    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }
    
    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }
    
    @Override
    public boolean canRegister() {
        return true;
    }
    
    @Override
    public String onPlaceholderRequest(Player player, String identifier) {
        // Requests without a player return empty text before any lookup, including the
        // player_<name>_ form that does not use the requesting player.
        if (player == null) {
            return "";
        }
        
        // Check if ranks are enabled for rank-related placeholders
        if (!plugin.getConfig().getBoolean("ranks.enabled", true) && 
            (identifier.toLowerCase().startsWith("rank_prefix") || identifier.toLowerCase().startsWith("rank"))) {
            // With ranks disabled, any identifier starting with rank is blanked, and the
            // startsWith("rank") test already covers rank_prefix and rank_number; the
            // player_<name>_rank form is not caught here, but formatRank blanks it the same way.
            return "";
        }
        
        // Matching is case-insensitive, so kills, KILLS and Kills all reach the same case.
        switch (identifier.toLowerCase()) {
            case "kills":
            case "pvp_kills":
                // kills is an alias for pvp_kills, while all_kills gives the combined count from
                // getKills.
                return String.valueOf(plugin.getStatsManager().getPvPKills(player.getUniqueId()));
                
            case "pve_kills":
                return String.valueOf(plugin.getStatsManager().getPvEKills(player.getUniqueId()));
                
            case "all_kills":
                return String.valueOf(plugin.getStatsManager().getKills(player.getUniqueId()));
                
            case "deaths":
                return String.valueOf(plugin.getStatsManager().getDeaths(player.getUniqueId()));
                
            case "pvp_deaths":
                return String.valueOf(plugin.getStatsManager().getPvPDeaths(player.getUniqueId()));
            
            case "pve_deaths":
                return String.valueOf(plugin.getStatsManager().getPvEDeaths(player.getUniqueId()));
            
            case "all_deaths":
                // all_deaths and deaths both read getDeaths, so they return the same value.
                return String.valueOf(plugin.getStatsManager().getDeaths(player.getUniqueId()));
                
            case "kd":
                // Rounds to two decimals in the default locale, so 1.5 becomes 1.50, and some
                // locales print 1,50.
                return String.format("%.2f", plugin.getStatsManager().getKDRatio(player.getUniqueId()));
                
            case "killstreak":
                return String.valueOf(plugin.getStatsManager().getKillstreak(player.getUniqueId()));
                
            case "highestkillstreak":
                return String.valueOf(plugin.getStatsManager().getHighestKillstreak(player.getUniqueId()));
                
            case "playtime":
                // playtime is the formatted form of the same number that playtime_minutes returns
                // raw.
                return plugin.getStatsManager().formatPlayTime(plugin.getStatsManager().getPlayTime(player.getUniqueId()));
                
            case "playtime_minutes":
                return String.valueOf(plugin.getStatsManager().getPlayTime(player.getUniqueId()));
            
            case "rank":
                // rank gives the colored label from formatRank, and rank_number gives the bare
                // integer that formatRank would decorate.
                return formatRank(plugin.getStatsManager().getPlayerRank(player.getUniqueId()));
            
            case "rank_number":
                return String.valueOf(plugin.getStatsManager().getPlayerRank(player.getUniqueId()));
            
            // Leaderboard positions (top 3)
            case "kills_1":
                // Each case gives the name at that place, or empty text when the board is shorter
                // or the place is past the configured maximum.
                return getPlayerAtPosition("kills", 1);
            case "kills_2":
                return getPlayerAtPosition("kills", 2);
            case "kills_3":
                return getPlayerAtPosition("kills", 3);
            
            case "deaths_1":
                return getPlayerAtPosition("deaths", 1);
            case "deaths_2":
                return getPlayerAtPosition("deaths", 2);
            case "deaths_3":
                return getPlayerAtPosition("deaths", 3);
            
            case "kd_1":
                return getPlayerAtPosition("kd", 1);
            case "kd_2":
                return getPlayerAtPosition("kd", 2);
            case "kd_3":
                return getPlayerAtPosition("kd", 3);
            
            default:
                // Stats of another player by name (e.g., %ndplayerstats_player_<name>_kills%)
                if (identifier.toLowerCase().startsWith("player_")) {
                    // A limit of 3 keeps everything after the second underscore as the stat, so
                    // player_Steve_kills gives [player, Steve, kills]; player_Some_Name_kills
                    // gives the name Some and the stat Name_kills, which matches no case and falls
                    // through to null.
                    String[] parts = identifier.split("_", 3);
                    if (parts.length == 3) {
                        String targetPlayerName = parts[1];
                        String statType = parts[2];

                        switch (statType.toLowerCase()) {
                            case "kills":
                                // kills here means PvP kills, like the kills alias above, and the
                                // name keeps the case it had in the identifier.
                                return String.valueOf(plugin.getStatsManager().getPvPKills(targetPlayerName));
                            case "deaths":
                                return String.valueOf(plugin.getStatsManager().getDeaths(targetPlayerName));
                            case "rank":
                                return formatRank(plugin.getStatsManager().getPlayerRank(targetPlayerName));
                        }
                    }
                }
        }
        
        // Null tells PlaceholderAPI the identifier is unknown, so it leaves the placeholder as
        // written, unlike the empty strings returned for known placeholders that have nothing to
        // show.
        return null; // Placeholder not recognized
    }
    
    /**
     * Returns the player name at a 1-based leaderboard place for kills, deaths or kd, and empty
     * text for an invalid place, a short board, an unknown stat type or a failed lookup.
     */
    private String getPlayerAtPosition(String statType, int position) {
        if (position < 1) {
            return "";
        }
        
        // Places past the configured maximum are refused before any leaderboard query is made.
        int maxPosition = plugin.getStatsManager().getLeaderboardMaxPosition();
        if (position > maxPosition) {
            return ""; // Position exceeds configured maximum
        }
        
        try {
            switch (statType.toLowerCase()) {
                case "kills":
                    // Asks for exactly position entries and takes the last one, so for place 3 a
                    // three-entry list yields index 2, while a two-entry list yields empty text.
                    List<Map.Entry<String, Integer>> topKills = plugin.getStatsManager().getTopKillsByName(position);
                    return position <= topKills.size() ? topKills.get(position - 1).getKey() : "";
                    
                case "deaths":
                    List<Map.Entry<String, Integer>> topDeaths = plugin.getStatsManager().getTopDeaths(position);
                    return position <= topDeaths.size() ? topDeaths.get(position - 1).getKey() : "";
                    
                case "kd":
                    List<Map.Entry<String, Double>> topKD = plugin.getStatsManager().getTopKDRatio(position);
                    return position <= topKD.size() ? topKD.get(position - 1).getKey() : "";
            }
        } catch (Exception e) {
            return "";
        }
        
        return "";
    }
    
    /**
     * Format rank with colors and settings
     * 
     * @param rank The player's rank
     * @return Formatted rank string
     */
    private String formatRank(int rank) {
        // Checked here as well because the player_<name>_rank path reaches formatRank without the
        // rank guard in onPlaceholderRequest.
        if (!plugin.getConfig().getBoolean("ranks.enabled", true)) {
            return "";
        }
        
        boolean showUnranked = plugin.getConfig().getBoolean("ranks.show-unranked", true);
        int maxDisplayRank = plugin.getConfig().getInt("ranks.max-display-rank", 999);
        boolean showMaxPlus = plugin.getConfig().getBoolean("ranks.show-max-plus", true);
        
        String unrankedText = plugin.getConfig().getString("ranks.unranked-text", "Unranked");
        String unrankedColor = plugin.getConfig().getString("ranks.unranked-color", "&7");
        // The fallback label follows the display limit, so with max-display-rank 50 and no
        // max-plus-text it reads 50+.
        String maxPlusText = plugin.getConfig().getString("ranks.max-plus-text", maxDisplayRank + "+");
        String maxPlusColor = plugin.getConfig().getString("ranks.max-plus-color", "&8");
        
        // Config colors use & codes, and swapping & for § turns &7 into §7; the null branch
        // substitutes the same defaults.
        unrankedColor = unrankedColor != null ? unrankedColor.replace('&', '§') : "§7";
        maxPlusColor = maxPlusColor != null ? maxPlusColor.replace('&', '§') : "§8";
        
        // Handle unranked players (rank 0)
        if (rank == 0) {
            if (showUnranked) {
                return unrankedColor + "[" + unrankedText + "]";
            }
            return "";
        }
        
        // Handle players beyond max display rank
        if (rank > maxDisplayRank) {
            if (showMaxPlus) {
                return maxPlusColor + "[" + maxPlusText + "]";
            }
            return "";
        }
        
        // For example, rank 5 with leaderboard.colors.5 set to &e gives §e[#5].
        String color = getColorForRank(rank);
        return color + "[#" + rank + "]";
    }

    /**
     * Picks a color for a rank: the max-plus color above the display limit, otherwise
     * leaderboard.colors.<rank>, then leaderboard.colors.others, and finally white (&f).
     */
    private String getColorForRank(int rank) {
        int maxDisplayRank = plugin.getConfig().getInt("ranks.max-display-rank", 999);
        if (rank > maxDisplayRank) {
            String maxPlusColor = plugin.getConfig().getString("ranks.max-plus-color", "&8");
            return maxPlusColor != null ? maxPlusColor.replace('&', '§') : "§8";
        }
        
        // The rank number itself is the config key, as in leaderboard.colors.1, and an empty value
        // counts as unset and falls back to others.
        String color = plugin.getConfig().getString("leaderboard.colors." + rank);
        if (color == null || color.isEmpty()) {
            color = plugin.getConfig().getString("leaderboard.colors.others", "&f");
        }
        return color != null ? color.replace('&', '§') : "§f";
    }
}
