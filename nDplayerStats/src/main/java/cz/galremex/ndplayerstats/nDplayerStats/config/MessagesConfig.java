/*
 * Loads messages.yml from the plugin's data folder, copying the bundled resource there on first
 * run, then adds any keys the bundled copy has that the file lacks and writes the file back.
 * Single-line getters look a path up in that loaded config, fall back to a hard-coded default,
 * substitute {prefix} and named {key} placeholders, and translate & color codes. The multi-line
 * getters read numbered lines from the plugin's main config instead, but still take the prefix
 * from messages.yml. The constructor loads right away, so every getter sees a loaded config, and
 * reloadMessages replaces it with a fresh read from disk.
 */
package cz.galremex.ndplayerstats.nDplayerStats.config;

import cz.galremex.ndplayerstats.nDplayerStats.Ndplayerstats;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class MessagesConfig {

    /**
     * Owning plugin, which supplies the data folder, bundled resources, the logger and the main
     * config that the multi-line getters read.
     */
    private final Ndplayerstats plugin;
    /**
     * Replaced as a whole on every load, so references taken through getConfig before a reload
     * still point at the old object.
     */
    private FileConfiguration messagesConfig;
    private File messagesFile;

    public MessagesConfig(Ndplayerstats plugin) {
        this.plugin = plugin;
        // Loading here means messagesConfig is non-null before any getter can run.
        loadMessages();
    }

    public void loadMessages() {
        messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        
        // Create default messages.yml if it doesn't exist
        if (!messagesFile.exists()) {
            // With replace set to false, an existing file is never overwritten, so the copy only
            // happens on first run or after the file is deleted.
            plugin.saveResource("messages.yml", false);
        }
        
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
        
        // Load default messages from resources
        try {
            // If the jar has no bundled messages.yml, getResource returns null and
            // InputStreamReader throws; the catch below logs that and the file values loaded above
            // stay in use.
            Reader defaultMessages = new InputStreamReader(
                plugin.getResource("messages.yml"), 
                StandardCharsets.UTF_8
            );
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(defaultMessages);
            
            // Merge defaults with existing config (add new messages that don't exist)
            for (String key : defaultConfig.getKeys(true)) {
                // Keys come from getKeys(true), so nested paths such as gui.opening are checked
                // one by one, and a value already in the file is never overwritten.
                if (!messagesConfig.contains(key)) {
                    messagesConfig.set(key, defaultConfig.get(key));
                }
            }
            
            // Runs on every load, even when no key was added, so a reload also rewrites the file
            // in the format the YAML library writes.
            saveMessages();
        } catch (Exception e) {
            plugin.getLogger().warning("Could not load default messages: " + e.getMessage());
        }
    }

    public void saveMessages() {
        try {
            // A failed write is only logged, and the merged values stay in memory, so getters
            // still see them until the next load.
            messagesConfig.save(messagesFile);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not save messages.yml: " + e.getMessage());
        }
    }

    /**
     * Re-runs the whole load, including the merge and save, and re-reads whatever the file now
     * holds on disk.
     */
    public void reloadMessages() {
        loadMessages();
    }

    /**
     * Get a message from messages.yml, falling back to the given default value
     */
    public String getMessageWithDefault(String path, String defaultValue) {
        // First try messages.yml
        String message = messagesConfig.getString(path);
        
        // Fallback to the supplied default
        if (message == null || message.isEmpty()) {
            // An empty string in the file counts as missing, so a blank entry falls back to the
            // code default instead of sending an empty line.
            message = defaultValue;
        }
        
        if (message == null) {
            // Reached only when the path is absent and the caller passed a null default, as
            // getMessage does, so callers never get null back.
            return "";
        }
        
        // Replace {prefix} placeholder
        if (message.contains("{prefix}")) {
            // The prefix is read raw and inserted before translation, so its & codes are converted
            // along with the message. Example: "{prefix}&cNo" becomes "&8[&6NDStats&8] &r&cNo"
            // when prefix is not set, and then every &x becomes a color code.
            String prefix = messagesConfig.getString("prefix", "&8[&6NDStats&8] &r");
            message = message.replace("{prefix}", prefix);
        }
        
        return ChatColor.translateAlternateColorCodes('&', message);
    }
    
    public String getMessage(String path) {
        // With only a path, Java picks this overload over the varargs one. The default is null, so
        // a missing or empty entry yields "".
        return getMessageWithDefault(path, null);
    }

    public String getMessage(String path, String... replacements) {
        // Color codes are already translated here, so replacement values below go in as they are
        // and any & in them stays literal.
        String message = getMessageWithDefault(path, null);
        if (message == null || message.isEmpty()) {
            // An empty result means the path was missing or blank, so there is nothing to
            // substitute into.
            return "";
        }
        // Replacements are read as name/value pairs. ("old","MySQL","new","SQLite") replaces {old}
        // with MySQL and {new} with SQLite, and an unpaired last element is ignored.
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                message = message.replace("{" + replacements[i] + "}", replacements[i + 1]);
            }
        }
        return message;
    }

    /**
     * Every line gets the same replacements, and the returned list is empty when stats-command.1
     * is absent.
     */
    public List<String> getStatsCommandMessages(String... replacements) {
        List<String> messages = new ArrayList<>();
        
        // Load messages from config.yml (stats-command section)
        for (int i = 1; i <= 20; i++) {
            String path = "stats-command." + i;
            // Line text comes from the plugin's main config, not from messages.yml, and unlike
            // getMessageWithDefault there is no code default for it.
            String message = plugin.getConfig().getString(path);
            if (message == null) break;
            
            for (int j = 0; j < replacements.length; j += 2) {
                if (j + 1 < replacements.length) {
                    message = message.replace("{" + replacements[j] + "}", replacements[j + 1]);
                }
            }
            // The prefix is substituted after the named replacements, so a {prefix} coming from a
            // replacement value is expanded too.
            if (message.contains("{prefix}")) {
                String prefix = messagesConfig.getString("prefix", "&8[&6NDStats&8] &r");
                message = message.replace("{prefix}", prefix);
            }
            // Translation runs after substitution, so & codes inside replacement values are
            // converted here, unlike in getMessage.
            messages.add(ChatColor.translateAlternateColorCodes('&', message));
        }
        
        return messages;
    }

    public List<String> getLeaderboardKillsMessages(String... replacements) {
        List<String> messages = new ArrayList<>();
        
        // Same numbered-line scheme as the stats lines, but capped at 10 lines for the kills
        // leaderboard.
        for (int i = 1; i <= 10; i++) {
            String path = "leaderboard-kills-command." + i;
            String message = plugin.getConfig().getString(path);
            if (message == null) break;
            
            for (int j = 0; j < replacements.length; j += 2) {
                if (j + 1 < replacements.length) {
                    message = message.replace("{" + replacements[j] + "}", replacements[j + 1]);
                }
            }
            if (message.contains("{prefix}")) {
                String prefix = messagesConfig.getString("prefix", "&8[&6NDStats&8] &r");
                message = message.replace("{prefix}", prefix);
            }
            messages.add(ChatColor.translateAlternateColorCodes('&', message));
        }
        
        return messages;
    }

    public List<String> getLeaderboardKdMessages(String... replacements) {
        List<String> messages = new ArrayList<>();
        
        // Capped at 10 lines and read from leaderboard-kd-command.N in the main config.
        for (int i = 1; i <= 10; i++) {
            String path = "leaderboard-kd-command." + i;
            String message = plugin.getConfig().getString(path);
            if (message == null) break;
            
            for (int j = 0; j < replacements.length; j += 2) {
                if (j + 1 < replacements.length) {
                    message = message.replace("{" + replacements[j] + "}", replacements[j + 1]);
                }
            }
            if (message.contains("{prefix}")) {
                String prefix = messagesConfig.getString("prefix", "&8[&6NDStats&8] &r");
                message = message.replace("{prefix}", prefix);
            }
            messages.add(ChatColor.translateAlternateColorCodes('&', message));
        }
        
        return messages;
    }

    public List<String> getAdminLookupMessages(String... replacements) {
        List<String> messages = new ArrayList<>();
        
        // Up to 20 numbered lines are read from admin-lookup-command.N in the main config.
        for (int i = 1; i <= 20; i++) {
            String path = "admin-lookup-command." + i;
            String message = plugin.getConfig().getString(path);
            if (message == null) break;
            
            for (int j = 0; j < replacements.length; j += 2) {
                if (j + 1 < replacements.length) {
                    message = message.replace("{" + replacements[j] + "}", replacements[j + 1]);
                }
            }
            if (message.contains("{prefix}")) {
                String prefix = messagesConfig.getString("prefix", "&8[&6NDStats&8] &r");
                message = message.replace("{prefix}", prefix);
            }
            messages.add(ChatColor.translateAlternateColorCodes('&', message));
        }
        
        return messages;
    }

    // Generic messages
    public String getNoPermission() {
        // The hard-coded text is used only when no-permission is missing or empty in messages.yml,
        // and its {prefix} is still expanded.
        return getMessageWithDefault("no-permission", "{prefix}&cYou don't have permission to use this command!");
    }

    public String getPlayerOnly() {
        return getMessageWithDefault("player-only", "{prefix}&cThis command can only be used by players!");
    }

    public String getPlayerNotFound(String player) {
        // There is no code default, so if player-not-found is absent the sender gets an empty
        // string.
        return getMessage("player-not-found", "player", player);
    }

    public String getUsage(String usage) {
        return getMessage("usage", "usage", usage);
    }

    public String getStatsUnranked() {
        // This default has no prefix or color codes, which suits its use as a value placed inside
        // other text.
        return getMessageWithDefault("stats-unranked", "Unranked (no stats)");
    }

    public String getLeaderboardDisabled() {
        return getMessageWithDefault("leaderboard-disabled", "{prefix}&cThe leaderboard is currently disabled!");
    }

    public String getLeaderboardNoPlayers() {
        return getMessageWithDefault("leaderboard-no-players", "&7No players with statistics yet!");
    }

    public String getStatsReset(String player) {
        return getMessage("stats-reset", "player", player);
    }

    public String getStatsResetNotify() {
        return getMessageWithDefault("stats-reset-notify", "&cYour statistics have been reset by an administrator.");
    }

    public String getStatsAllReset() {
        return getMessageWithDefault("stats-all-reset", "&cAll player statistics have been reset by an administrator.");
    }

    public String getStatsAllResetSuccess(int count) {
        // The count is turned into text so it can fill the {count} placeholder.
        return getMessage("stats-all-reset-success", "count", String.valueOf(count));
    }

    public String getStatsAllResetError(String error) {
        return getMessage("stats-all-reset-error", "error", error);
    }

    public String getStatsAllResetWarning() {
        return getMessageWithDefault("stats-all-reset-warning", "&c&lWARNING: This will reset ALL player statistics!");
    }

    public String getStatsAllResetWarning2() {
        return getMessageWithDefault("stats-all-reset-warning2", "&cThis action cannot be undone!");
    }

    public String getStatsAllResetConfirm() {
        // The confirm subcommand named here is only display text, and nothing in this method
        // checks it.
        return getMessageWithDefault("stats-all-reset-confirm", "&eType &6/resetstatsall confirm &eto reset all stats");
    }

    public String getStatsAllResetSql() {
        return getMessageWithDefault("stats-all-reset-sql", "&eResetting all statistics using SQL...");
    }

    public String getGuiOpening(String player) {
        // The path is nested under the gui section, so the YAML key is opening inside gui.
        return getMessage("gui.opening", "player", player);
    }

    public String getGuiRefreshed() {
        return getMessageWithDefault("gui.refreshed", "&aStatistics refreshed!");
    }

    public String getGuiPlayerOffline(String player) {
        return getMessage("gui.player-offline", "player", player);
    }

    public String getAntiAbuseKillerMessage(String victim) {
        return getMessage("anti-kill-abuse.killer-message", "victim", victim);
    }

    public String getAntiAbuseVictimMessage(String killer, boolean deathCounted) {
        // The flag picks one of two message paths, and both fill only the {killer} placeholder.
        String path = deathCounted ? "anti-kill-abuse.victim-message-death-counted" : "anti-kill-abuse.victim-message-death-not-counted";
        return getMessage(path, "killer", killer);
    }
    
    // Admin messages
    public String getAdminReloaded() {
        return getMessageWithDefault("admin.reloaded", "{prefix}&aConfiguration reloaded!");
    }

    public String getAdminReloadError(String error) {
        return getMessage("admin.reload-error", "error", error);
    }

    public String getAdminHelpHeader() {
        return getMessageWithDefault("admin.help-header", "&6=== NDPlayerStats Admin ===");
    }

    public String getAdminHelpReload() {
        return getMessageWithDefault("admin.help-reload", "&e/ndps reload &7- Reload config");
    }

    public String getAdminHelpLookup() {
        return getMessageWithDefault("admin.help-lookup", "&e/ndps lookup <player> &7- Lookup player stats");
    }

    public String getAdminHelpInfo() {
        return getMessageWithDefault("admin.help-info", "&e/ndps info &7- Show plugin info");
    }

    public String getAdminHelpHelp() {
        return getMessageWithDefault("admin.help-help", "&e/ndps help &7- Show this help");
    }

    public String getAdminHelpUpdate() {
        return getMessageWithDefault("admin.help-update", "&e/ndps update &7- Check for updates");
    }

    public String getUpdateChecking() {
        return getMessageWithDefault("admin.update-checking", "&eChecking for updates...");
    }

    public String getUpdateFailed() {
        return getMessageWithDefault("admin.update-failed", "&cFailed to check for updates. Check console for details.");
    }

    public String getAdminHelpNote() {
        return getMessageWithDefault("admin.help-note", "&cNote: Database type changes require server restart!");
    }

    public String getAdminInfoHeader() {
        return getMessageWithDefault("admin.info-header", "&6=== NDPlayerStats Info ===");
    }

    public String getAdminInfoVersion(String version) {
        return getMessage("admin.info-version", "version", version);
    }

    public String getAdminInfoAuthor(String author) {
        return getMessage("admin.info-author", "author", author);
    }

    public String getAdminInfoDatabase(String database) {
        return getMessage("admin.info-database", "database", database);
    }

    public String getAdminInfoRanks(String ranks) {
        return getMessage("admin.info-ranks", "ranks", ranks);
    }

    public String getAdminInfoPapi(String papi) {
        return getMessage("admin.info-papi", "papi", papi);
    }

    public String getAdminUnknownCommand() {
        return getMessageWithDefault("admin.unknown-command", "&cUnknown command. Use /ndps help");
    }

    public String getAdminDbChangeWarning(String oldType, String newType) {
        // Passes two pairs, so both {old} and {new} are replaced in a single pass over the text.
        return getMessage("admin.db-change-warning", "old", oldType, "new", newType);
    }

    public String getAdminDbChangeRestart() {
        return getMessageWithDefault("admin.db-change-restart", "&cDatabase type changes require server restart!");
    }

    public String getAdminDbChangeUsing(String current) {
        return getMessage("admin.db-change-using", "current", current);
    }

    // PAPI messages
    public String getPapiEnabled() {
        return getMessageWithDefault("papi-enabled", "&a[NDStats] PlaceholderAPI support enabled!");
    }

    public String getPapiExample() {
        // The %...% tokens are not {key} placeholders, so they pass through unchanged as literal
        // text.
        return getMessageWithDefault("papi-example", "&7Use %ndplayerstats_all_kills%, %ndplayerstats_pvp_kills%, %ndplayerstats_pve_kills%");
    }

    public String getDbFailed() {
        return getMessageWithDefault("db-failed", "&c[NDStats] Failed to connect to database!");
    }

    public String getDbCheckConsole() {
        return getMessageWithDefault("db-check-console", "&cCheck console for details.");
    }

    public String getDbConfigType(String type) {
        // The {type} placeholder is filled with the given text, and a missing entry gives "".
        return getMessage("db-config-type", "type", type);
    }

    public FileConfiguration getConfig() {
        // Returns the live config object, so changes made through it affect later getters and are
        // written by the next saveMessages, while reloadMessages swaps in a new object.
        return messagesConfig;
    }
}
