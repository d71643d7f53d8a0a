/*
 * Starts and stops the plugin and serves two stat stores side by side. The event handlers update a
 * name-keyed tree loaded from stats.yml and an in-memory killstreak map, and save the file after
 * each change. Most commands instead read, rank and reset players by UUID through the stats
 * manager, and build their lines from the messages config. onEnable depends on its order:
 * stats.yml is loaded before the StatsLoader is built. The stats manager, placeholder hook and GUI
 * executor are only created after the database connects.
 */
package cz.galremex.ndplayerstats.nDplayerStats;

import cz.galremex.ndplayerstats.nDplayerStats.config.MessagesConfig;
import cz.galremex.ndplayerstats.nDplayerStats.database.Database;
import cz.galremex.ndplayerstats.nDplayerStats.libs.gson.JsonParser;
import cz.galremex.ndplayerstats.nDplayerStats.placeholders.StatsPlaceholderExpansion;
import cz.galremex.ndplayerstats.nDplayerStats.utils.StatsManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit plugin that keeps kills, deaths, killstreak and K/D per player name in stats.yml, and is
 * its own listener and command executor for /stats, /resetstats, /ndpsinfo, /ndps, /leaderboard
 * and /resetstatsall. It also starts the newer part: messages, storage and the stats manager.
 */
public class Ndplayerstats extends JavaPlugin implements Listener {

    /**
     * In-memory tree of stats.yml, keyed by player name with the sub-keys kills, deaths,
     * killstreak and kdRatio. getStatsConfig() and StatsLoader hand out this same object, so their
     * callers see a change before it is saved.
     */
    private FileConfiguration statsConfig;
    private File statsFile;
    /**
     * Current killstreak per player name. It is seeded from stats.yml on join, bumped on each kill
     * and zeroed on death. On quit it is written back and then removed. getKillstreak reads this
     * map, not the file.
     */
    private Map<String, Integer> killstreaks;

    private MessagesConfig messagesConfig;
    private StatsLoader statsLoader;
    private Database database;
    /**
     * Stays null when the database cannot connect, because onEnable returns before this is
     * assigned.
     */
    private StatsManager statsManager;

    /**
     * stats.yml as the newer part reaches it: the same file and FileConfiguration as statsConfig,
     * so neither part's save drops the other's entries.
     */
    public class StatsLoader {

        /**
         * Runs inside onEnable after statsFile is set. A missing file is created by saving the
         * current, possibly empty, tree.
         */
        StatsLoader() {
            if (!statsFile.exists()) {
                saveStatsConfig();
            }
        }

        public FileConfiguration getConfig() {
            return statsConfig;
        }

        public void saveConfig() {
            saveStatsConfig();
        }
    }

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);

        // These fields must be set before StatsLoader is built, because its constructor and
        // getConfig reach statsFile and statsConfig directly. A stats.yml that does not exist yet
        // loads as an empty configuration.
        statsFile = new File(getDataFolder(), "stats.yml");
        statsConfig = YamlConfiguration.loadConfiguration(statsFile);
        killstreaks = new HashMap<>();

        // Writes the bundled config.yml to the data folder only when none exists, so on a first
        // start the later getConfig() reads find the shipped file.
        saveDefaultConfig();
        messagesConfig = new MessagesConfig(this);
        statsLoader = new StatsLoader();
        database = new Database(this);
        database.loadConfig();
        // On a failed connection the reason is printed to the console, the plugin disables itself
        // and the rest of setup is skipped. That leaves statsManager null, which is why onDisable
        // checks it.
        if (!database.connect()) {
            getServer().getConsoleSender().sendMessage(messagesConfig.getDbFailed());
            getServer().getConsoleSender().sendMessage(messagesConfig.getDbCheckConsole());
            getServer().getConsoleSender().sendMessage(messagesConfig.getDbConfigType(String.valueOf(database.getDatabaseType())));
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        statsManager = new StatsManager(this, database);
        // The stats manager is a second listener, registered beside this class's own handlers,
        // which keep writing stats.yml by name.
        getServer().getPluginManager().registerEvents(statsManager, this);

        // PlaceholderAPI is detected by plugin name only. The expansion registered here is the one
        // from the placeholders package.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new StatsPlaceholderExpansion(this).register();
            getServer().getConsoleSender().sendMessage(messagesConfig.getPapiEnabled());
            getServer().getConsoleSender().sendMessage(messagesConfig.getPapiExample());
        } else {
            getLogger().warning("PlaceholderAPI not found, plugin functionality may be limited!");
        }

        // The other commands fall back to this class's onCommand, which JavaPlugin serves as the
        // default executor. /statsgui gets its own executor, and building it also registers that
        // executor as a listener.
        getCommand("statsgui").setExecutor(new StatsGui(this));
    }

    @Override
    public void onDisable() {
        // A plug-in that could not connect is disabled before the stats manager exists.
        if (statsManager != null) {
            statsManager.shutdown();
        }
        if (database != null) {
            database.disconnect();
        }
        // Flushes whatever the handlers and commands left in statsConfig, also after a start that
        // failed to connect.
        saveStatsConfig();
    }

    // Synchronized: the newer part also saves this file from scheduler threads.
    private synchronized void saveStatsConfig() {
        try {
            statsConfig.save(statsFile);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "An error occurred when saving the stats.yml configuration: ", e);
        }
    }

    /**
     * Sets each of the four keys to zero only when it is absent, so a first join creates kills 0,
     * deaths 0, killstreak 0 and kdRatio 0.0 while existing values stay. The saved streak then
     * seeds the map, and the file is written at once.
     */
    private void loadPlayerStats(Player player) {
        String playerName = player.getName();
        if (!statsConfig.contains(playerName + ".kills")) {
            statsConfig.set(playerName + ".kills", 0);
        }
        if (!statsConfig.contains(playerName + ".deaths")) {
            statsConfig.set(playerName + ".deaths", 0);
        }
        if (!statsConfig.contains(playerName + ".killstreak")) {
            statsConfig.set(playerName + ".killstreak", 0);
        }
        if (!statsConfig.contains(playerName + ".kdRatio")) {
            statsConfig.set(playerName + ".kdRatio", 0.0);
        }
        killstreaks.put(playerName, statsConfig.getInt(playerName + ".killstreak", 0));
        saveStatsConfig();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        loadPlayerStats(player);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        String playerName = player.getName();
        // The live streak goes back to the file before the map entry is dropped. A name with no
        // entry is stored as 0.
        statsConfig.set(playerName + ".killstreak", killstreaks.getOrDefault(playerName, 0));
        saveStatsConfig();
        killstreaks.remove(playerName);
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        // getKiller() is null for deaths without a player killer, such as falls or mobs, and those
        // take the else branch.
        Player killer = victim.getKiller();
        String victimName = victim.getName();

        // The reference comparison excludes a player who killed themselves, so that death counts
        // only against the victim.
        if (killer != null && killer != victim) {
            String killerName = killer.getName();

            // Both counts are read before they are incremented, so the ratios below use kills + 1
            // and deaths + 1. Example: a killer at 4 kills and 2 deaths reaches 5 kills and a K/D
            // of 2.5. A victim at 3 kills and 1 death reaches 2 deaths and a K/D of 1.5.
            int kills = statsConfig.getInt(killerName + ".kills", 0);
            statsConfig.set(killerName + ".kills", kills + 1);
            int deaths = statsConfig.getInt(victimName + ".deaths", 0);
            statsConfig.set(victimName + ".deaths", deaths + 1);

            int killerDeaths = statsConfig.getInt(killerName + ".deaths", 0);
            double killerKdRatio = calculateKDRatio(kills + 1, killerDeaths);
            statsConfig.set(killerName + ".kdRatio", killerKdRatio);

            double victimKdRatio = calculateKDRatio(statsConfig.getInt(victimName + ".kills", 0), deaths + 1);
            statsConfig.set(victimName + ".kdRatio", victimKdRatio);

            // The streak grows from the in-memory value, not from stats.yml, and the new value is
            // mirrored into the file.
            increaseKillstreak(killerName);
        } else {
            // No one is credited here; only the victim's deaths and K/D move. For example, 0 kills
            // and 2 deaths becomes 3 deaths and a K/D of 0.0.
            int deaths = statsConfig.getInt(victimName + ".deaths", 0);
            statsConfig.set(victimName + ".deaths", deaths + 1);

            double victimKdRatio = calculateKDRatio(statsConfig.getInt(victimName + ".kills", 0), deaths + 1);
            statsConfig.set(victimName + ".kdRatio", victimKdRatio);
        }
        // Runs for every death, with or without a killer. The single save afterwards writes all of
        // this handler's changes together.
        resetKillstreak(victimName);
        saveStatsConfig();
    }

    private void resetPlayerStats(String playerName) {
        statsConfig.set(playerName + ".kills", 0);
        statsConfig.set(playerName + ".deaths", 0);
        statsConfig.set(playerName + ".killstreak", 0);
        statsConfig.set(playerName + ".kdRatio", 0.0);
        resetKillstreak(playerName);
        saveStatsConfig();
        Player player = getServer().getPlayer(playerName);
        if (player != null) {
            player.sendMessage("§aYour stats have been reset.");
        }
    }

    /**
     * File and map change together, because quit copies the map back over the file.
     */
    private void resetKillstreak(String playerName) {
        statsConfig.set(playerName + ".killstreak", 0);
        killstreaks.put(playerName, 0);
    }

    private void increaseKillstreak(String playerName) {
        int killstreak = killstreaks.getOrDefault(playerName, 0) + 1;
        statsConfig.set(playerName + ".killstreak", killstreak);
        killstreaks.put(playerName, killstreak);
    }

    /**
     * With no deaths the kill count itself is the ratio, so 3 kills and 0 deaths gives 3.0 instead
     * of dividing by zero. Otherwise it divides, so 7 kills and 2 deaths gives 3.5.
     */
    private double calculateKDRatio(int kills, int deaths) {
        if (deaths == 0) {
            return kills;
        }
        return (double) kills / deaths;
    }

    public FileConfiguration getStatsConfig() {
        return statsConfig;
    }

    /**
     * Returns 0 for any name not in the map, which includes players who have quit.
     */
    public int getKillstreak(String playerName) {
        return killstreaks.getOrDefault(playerName, 0);
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    public StatsLoader getStatsLoader() {
        return statsLoader;
    }

    public MessagesConfig getMessagesConfig() {
        return messagesConfig;
    }

    /**
     * The placeholders of the stats-command and admin-lookup-command lines of config.yml.
     */
    private String[] statsReplacements(String name, UUID uuid) {
        // Entries alternate key then value, for example "kills" followed by "12". A rank of 0 or
        // less shows the unranked text; otherwise it is prefixed, so rank 3 becomes "#3". The K/D
        // is rounded to two decimals in the default locale.
        int rank = statsManager.getPlayerRank(uuid);
        return new String[]{"player", name, "uuid", uuid.toString(),
                "kills", String.valueOf(statsManager.getKills(uuid)),
                "deaths", String.valueOf(statsManager.getDeaths(uuid)),
                "kd", String.format("%.2f", statsManager.getKDRatio(uuid)),
                "killstreak", String.valueOf(statsManager.getKillstreak(uuid)),
                "highest_killstreak", String.valueOf(statsManager.getHighestKillstreak(uuid)),
                "pvp_kills", String.valueOf(statsManager.getPvPKills(uuid)),
                "pve_kills", String.valueOf(statsManager.getPvEKills(uuid)),
                "pvp_deaths", String.valueOf(statsManager.getPvPDeaths(uuid)),
                "pve_deaths", String.valueOf(statsManager.getPvEDeaths(uuid)),
                "playtime", statsManager.formatPlayTime(statsManager.getPlayTime(uuid)),
                "rank", rank > 0 ? "#" + rank : messagesConfig.getStatsUnranked()};
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Branches on the command's registered name, not the typed label, so aliases reach the
        // same branch. Every handled case returns true, refusals included; only an unknown name
        // returns false.
        if (command.getName().equalsIgnoreCase("stats")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(messagesConfig.getPlayerOnly());
                return true;
            }

            if (!player.hasPermission("ndplayerstats.stats")) {
                player.sendMessage(messagesConfig.getNoPermission());
                return true;
            }

            if (args.length != 1) {
                player.sendMessage(messagesConfig.getUsage("/stats <player>"));
                return true;
            }

            // Only online players are found here, and the lines show the matched player's own name
            // rather than the typed argument.
            Player target = getServer().getPlayer(args[0]);
            if (target == null) {
                player.sendMessage("§cPlayer with name '" + args[0] + "' is not online.");
                return true;
            }

            messagesConfig.getStatsCommandMessages(statsReplacements(target.getName(), target.getUniqueId())).forEach(player::sendMessage);
            return true;
        } else if (command.getName().equalsIgnoreCase("resetstats")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(messagesConfig.getPlayerOnly());
                return true;
            }

            if (!player.hasPermission("ndplayerstats.resetstats")) {
                player.sendMessage(messagesConfig.getNoPermission());
                return true;
            }

            if (args.length != 1) {
                player.sendMessage(messagesConfig.getUsage("/resetstats <player>"));
                return true;
            }

            // Unlike /stats, the name resolves through the stats manager, so a player who is
            // offline but has stored stats can still be reset. An online target is told
            // afterwards.
            UUID uuid = statsManager.getUUIDFromName(args[0]);
            if (uuid == null) {
                player.sendMessage(messagesConfig.getPlayerNotFound(args[0]));
                return true;
            }
            statsManager.resetStats(uuid);
            player.sendMessage(messagesConfig.getStatsReset(args[0]));
            Player target = getServer().getPlayer(uuid);
            if (target != null) {
                target.sendMessage(messagesConfig.getStatsResetNotify());
            }
            return true;
        } else if (command.getName().equalsIgnoreCase("ndpsinfo")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(messagesConfig.getPlayerOnly());
                return true;
            }

            if (!player.hasPermission("ndplayerstats.ndpsinfo")) {
                player.sendMessage(messagesConfig.getNoPermission());
                return true;
            }

            player.sendMessage("§aPlugin Information:");
            player.sendMessage("§7Version: §e1.0.2");
            player.sendMessage("§7Author: §eExampleAuthor");
            player.sendMessage("§7Description: §eA Minecraft plugin for tracking player statistics like kills, deaths, KD ratio, and killstreaks.");
            return true;
        } else if (command.getName().equalsIgnoreCase("ndps")) {
            if (!sender.hasPermission("ndplayerstats.ndps")) {
                sender.sendMessage(messagesConfig.getNoPermission());
                return true;
            }

            // With no argument the help list is shown. Subcommands are matched in lower case, so
            // "/ndps RELOAD" also reloads.
            switch (args.length == 0 ? "help" : args[0].toLowerCase()) {
                case "help" -> List.of(messagesConfig.getAdminHelpHeader(), messagesConfig.getAdminHelpReload(),
                        messagesConfig.getAdminHelpLookup(), messagesConfig.getAdminHelpInfo(), messagesConfig.getAdminHelpHelp(),
                        messagesConfig.getAdminHelpUpdate(), messagesConfig.getAdminHelpNote()).forEach(sender::sendMessage);
                case "reload" -> reloadPlugin(sender);
                case "lookup" -> {
                    // Needs exactly one name after lookup. The name as typed, not as stored, fills
                    // the player placeholder.
                    if (args.length != 2) {
                        sender.sendMessage(messagesConfig.getUsage("/ndps lookup <player>"));
                        return true;
                    }
                    // Any stored player, online or not.
                    UUID uuid = statsManager.getUUIDFromName(args[1]);
                    if (uuid == null) {
                        sender.sendMessage(messagesConfig.getPlayerNotFound(args[1]));
                        return true;
                    }
                    messagesConfig.getAdminLookupMessages(statsReplacements(args[1], uuid)).forEach(sender::sendMessage);
                }
                case "info" -> {
                    sender.sendMessage(messagesConfig.getAdminInfoHeader());
                    sender.sendMessage(messagesConfig.getAdminInfoVersion(getDescription().getVersion()));
                    sender.sendMessage(messagesConfig.getAdminInfoAuthor(String.join(", ", getDescription().getAuthors())));
                    sender.sendMessage(messagesConfig.getAdminInfoDatabase(String.valueOf(database.getDatabaseType())));
                    // A missing ranks.enabled key counts as enabled.
                    sender.sendMessage(messagesConfig.getAdminInfoRanks(getConfig().getBoolean("ranks.enabled", true) ? "enabled" : "disabled"));
                    sender.sendMessage(messagesConfig.getAdminInfoPapi(getServer().getPluginManager().getPlugin("PlaceholderAPI") != null ? "hooked" : "not hooked"));
                }
                case "update" -> checkForUpdate(sender);
                default -> sender.sendMessage(messagesConfig.getAdminUnknownCommand());
            }
            return true;
        } else if (command.getName().equalsIgnoreCase("leaderboard")) {
            if (!sender.hasPermission("ndplayerstats.leaderboard")) {
                sender.sendMessage(messagesConfig.getNoPermission());
                return true;
            }

            // Accepts no argument, or one of kills or kd in any case; "/leaderboard deaths", for
            // example, gets the usage line. This check runs before the enabled check, so a
            // malformed call shows usage even when the board is off.
            if (args.length > 1 || (args.length == 1 && !args[0].equalsIgnoreCase("kills") && !args[0].equalsIgnoreCase("kd"))) {
                sender.sendMessage(messagesConfig.getUsage("/leaderboard [kills|kd]"));
                return true;
            }

            if (!getConfig().getBoolean("leaderboard.enabled", true)) {
                sender.sendMessage(messagesConfig.getLeaderboardDisabled());
                return true;
            }

            // Kills is the default board. leaderboard.size sets how many entries are fetched, 10
            // when unset.
            boolean kd = args.length == 1 && args[0].equalsIgnoreCase("kd");
            int size = getConfig().getInt("leaderboard.size", 10);
            List<? extends Map.Entry<String, ? extends Number>> top = kd ? statsManager.getTopKDRatio(size) : statsManager.getTopKillsByName(size);
            if (top.isEmpty()) {
                sender.sendMessage(messagesConfig.getLeaderboardNoPlayers());
                return true;
            }

            // {player_N}, {kills_N} or {kd_N}, and {color_N} for positions 1 to 10; an empty
            // position shows "-" and 0.
            String[] replacements = new String[60];
            // Each position writes six strings starting at (i - 1) * 6, so position 3 fills
            // indexes 12 to 17 and ten positions fill all 60. A size above 10 still shows only the
            // first ten entries.
            for (int i = 1; i <= 10; i++) {
                Map.Entry<String, ? extends Number> entry = i <= top.size() ? top.get(i - 1) : null;
                // K/D values get two decimals, so 2.5 becomes "2.50"; kill counts use their plain
                // string form.
                String value = entry == null ? "0" : kd ? String.format("%.2f", entry.getValue().doubleValue()) : String.valueOf(entry.getValue());
                String[] position = {"player_" + i, entry == null ? "-" : entry.getKey(), (kd ? "kd_" : "kills_") + i, value,
                        "color_" + i, statsManager.getColorForRank(i)};
                System.arraycopy(position, 0, replacements, (i - 1) * 6, 6);
            }
            (kd ? messagesConfig.getLeaderboardKdMessages(replacements) : messagesConfig.getLeaderboardKillsMessages(replacements))
                    .forEach(sender::sendMessage);
            return true;
        } else if (command.getName().equalsIgnoreCase("resetstatsall")) {
            if (!sender.hasPermission("ndplayerstats.resetstatsall")) {
                sender.sendMessage(messagesConfig.getNoPermission());
                return true;
            }

            // Anything but exactly one argument equal to confirm, in any case, only prints the
            // warning, so a bare /resetstatsall changes nothing.
            if (args.length != 1 || !args[0].equalsIgnoreCase("confirm")) {
                sender.sendMessage(messagesConfig.getStatsAllResetWarning());
                sender.sendMessage(messagesConfig.getStatsAllResetWarning2());
                sender.sendMessage(messagesConfig.getStatsAllResetConfirm());
                return true;
            }

            // The backup is taken before any reset starts.
            database.backupDatabase();
            try {
                // YAML storage is reset one stored UUID at a time through the stats manager. Other
                // storage types run one bulk reset and wait at most 10 seconds; a timeout lands in
                // the catch below as an error message.
                if (database.getDatabaseType() == Database.DatabaseType.YAML) {
                    for (UUID uuid : database.getAllPlayers().get().keySet()) {
                        statsManager.resetStats(uuid);
                    }
                } else {
                    sender.sendMessage(messagesConfig.getStatsAllResetSql());
                    database.resetAllStats().get(10, TimeUnit.SECONDS);
                }
                // The total is read only after the reset has finished.
                sender.sendMessage(messagesConfig.getStatsAllResetSuccess(statsManager.getTotalPlayers()));
                for (Player online : getServer().getOnlinePlayers()) {
                    online.sendMessage(messagesConfig.getStatsAllReset());
                }
            } catch (Exception e) {
                // String.valueOf turns an exception without a message into the text null.
                sender.sendMessage(messagesConfig.getStatsAllResetError(String.valueOf(e.getMessage())));
            }
            return true;
        }

        return false;
    }

    /**
     * Reads config.yml and messages.yml again. The storage type stays as connected until a
     * restart, so a changed database.type is only reported.
     */
    private void reloadPlugin(CommandSender sender) {
        try {
            // config.yml is re-read first, because the manager refresh, the task restart and the
            // database-type check after it use its new values.
            reloadConfig();
            messagesConfig.reloadMessages();
            statsManager.refreshConfigValues();
            statsManager.restartTasks();
            // A missing database.type counts as YAML, and upper-casing lets a configured "yaml"
            // match the current type's string form.
            String configured = getConfig().getString("database.type", "YAML").toUpperCase();
            String current = String.valueOf(database.getDatabaseType());
            // Only a mismatch prints the warnings; the existing connection is kept either way.
            if (!configured.equals(current)) {
                sender.sendMessage(messagesConfig.getAdminDbChangeWarning(current, configured));
                sender.sendMessage(messagesConfig.getAdminDbChangeRestart());
                sender.sendMessage(messagesConfig.getAdminDbChangeUsing(current));
            }
            sender.sendMessage(messagesConfig.getAdminReloaded());
        } catch (Exception e) {
            sender.sendMessage(messagesConfig.getAdminReloadError(String.valueOf(e.getMessage())));
        }
    }

    /**
     * Off the main thread, asks update-checker.url for the latest release ({"tag_name": "v1.0.3"})
     * and compares it with plugin.yml's version.
     */
    private void checkForUpdate(CommandSender sender) {
        sender.sendMessage(messagesConfig.getUpdateChecking());
        // The URL is read on the calling thread. A missing key yields an empty string, which fails
        // at new URL and ends in the failure message.
        String url = getConfig().getString("update-checker.url", "");
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Connecting and reading each give up after 5 seconds, so a stalled server ends in
                // the catch below.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    // One leading v is stripped before comparing with plugin.yml's version, so tag
                    // "v1.0.3" against version 1.0.3 reports up to date. Any tag that differs is
                    // reported as available.
                    String latest = JsonParser.parseReader(reader).getAsJsonObject().get("tag_name").getAsString().replaceFirst("^v", "");
                    sender.sendMessage(latest.equals(getDescription().getVersion())
                            ? messagesConfig.getMessage("admin.update-latest")
                            : messagesConfig.getMessage("admin.update-available", "version", latest));
                }
            } catch (Exception e) {
                // Any failure lands here and is logged, then reported to the sender; this includes
                // a reply that is not JSON or has no tag_name.
                getLogger().warning("Update check failed: " + e);
                sender.sendMessage(messagesConfig.getUpdateFailed());
            }
        });
    }
}
