package cz.galremex.ndplayerstats;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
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
 * its own listener and command executor for /stats, /resetstats and /ndpsinfo.
 */
public class Ndplayerstats extends JavaPlugin implements Listener {

    private FileConfiguration statsConfig;
    private File statsFile;
    /**
     * In-memory killstreak per player name; for killstreaks the GUI, placeholders and /stats read
     * this map, not the file.
     */
    private Map<String, Integer> killstreaks;

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);

        statsFile = new File(getDataFolder(), "stats.yml");
        // A missing or empty stats.yml gives an empty configuration, so each player's defaults are
        // filled in on join.
        statsConfig = YamlConfiguration.loadConfiguration(statsFile);
        killstreaks = new HashMap<>();

        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new StatsPlaceholderExpansion(this).register();
        } else {
            getLogger().warning("PlaceholderAPI not found, plugin functionality may be limited!");
        }

        // Throws a NullPointerException if plugin.yml does not declare statsgui.
        getCommand("statsgui").setExecutor(new StatsGui(this));
    }

    @Override
    public void onDisable() {
        saveStatsConfig();
    }

    private void saveStatsConfig() {
        try {
            statsConfig.save(statsFile);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "An error occurred when saving the stats.yml configuration: ", e);
        }
    }

    /**
     * Fills in only the missing keys, so existing totals survive rejoining; the killstreak stored
     * on quit is restored into the map.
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
        // Saves on every join so the new default entries reach disk straight away.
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
        // Copies the in-memory streak to the file before the entry is dropped; removing first
        // would store 0.
        statsConfig.set(playerName + ".killstreak", killstreaks.getOrDefault(playerName, 0));
        saveStatsConfig();
        killstreaks.remove(playerName);
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        String victimName = victim.getName();

        // Only a kill by another player counts; environment deaths and self-kills add a death
        // without crediting anyone.
        if (killer != null && killer != victim) {
            String killerName = killer.getName();

            int kills = statsConfig.getInt(killerName + ".kills", 0);
            statsConfig.set(killerName + ".kills", kills + 1);
            int deaths = statsConfig.getInt(victimName + ".deaths", 0);
            statsConfig.set(victimName + ".deaths", deaths + 1);

            int killerDeaths = statsConfig.getInt(killerName + ".deaths", 0);
            // Uses the incremented kill count rather than re-reading the config, e.g. 4 kills and
            // 2 deaths becomes 5 / 2 = 2.5.
            double killerKdRatio = calculateKDRatio(kills + 1, killerDeaths);
            statsConfig.set(killerName + ".kdRatio", killerKdRatio);

            // Victim ratio uses the new death total; 3 kills and 1 death becomes 3 / 2 = 1.5.
            double victimKdRatio = calculateKDRatio(statsConfig.getInt(victimName + ".kills", 0), deaths + 1);
            statsConfig.set(victimName + ".kdRatio", victimKdRatio);

            increaseKillstreak(killerName);
        } else {
            int deaths = statsConfig.getInt(victimName + ".deaths", 0);
            statsConfig.set(victimName + ".deaths", deaths + 1);

            double victimKdRatio = calculateKDRatio(statsConfig.getInt(victimName + ".kills", 0), deaths + 1);
            statsConfig.set(victimName + ".kdRatio", victimKdRatio);
        }
        // Runs in both branches, so any death ends the victim's streak.
        resetKillstreak(victimName);
        saveStatsConfig();
    }

    /**
     * Stats are keyed by the literal argument, so a name typed with different case writes a
     * separate entry.
     */
    private void resetPlayerStats(String playerName) {
        statsConfig.set(playerName + ".kills", 0);
        statsConfig.set(playerName + ".deaths", 0);
        statsConfig.set(playerName + ".killstreak", 0);
        statsConfig.set(playerName + ".kdRatio", 0.0);
        resetKillstreak(playerName);
        saveStatsConfig();
        // The message is sent only if a matching player is online; the reset itself happens either
        // way.
        Player player = getServer().getPlayer(playerName);
        if (player != null) {
            player.sendMessage("§aYour stats have been reset.");
        }
    }

    /**
     * Keeps the file and the map in step; every streak change writes both.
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
     * With zero deaths the ratio is the kill count itself, so 0 kills and 0 deaths gives 0 and 7
     * kills gives 7.0.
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

    public int getKillstreak(String playerName) {
        return killstreaks.getOrDefault(playerName, 0);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("stats")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("This command can only be used by a player.");
                return true;
            }

            if (!player.hasPermission("ndplayerstats.stats")) {
                player.sendMessage("§cYou don't have permission to use this command.");
                return true;
            }

            if (args.length != 1) {
                player.sendMessage("§cUsage: /stats <player>");
                return true;
            }

            // Matches online players by name prefix, unlike the exact lookup in /statsgui.
            Player target = getServer().getPlayer(args[0]);
            if (target == null) {
                player.sendMessage("§cPlayer with name '" + args[0] + "' is not online.");
                return true;
            }

            int kills = statsConfig.getInt(target.getName() + ".kills", 0);
            int deaths = statsConfig.getInt(target.getName() + ".deaths", 0);
            // Recomputed from kills and deaths, so it can differ from the stored kdRatio shown by
            // the GUI and placeholders.
            double kdRatio = calculateKDRatio(kills, deaths);
            int killstreak = getKillstreak(target.getName());

            player.sendMessage("§aPlayer statistics for " + target.getName() + ":");
            player.sendMessage("§7Kills: §e" + kills);
            player.sendMessage("§7Deaths: §e" + deaths);
            player.sendMessage("§7KD Ratio: §e" + String.format("%.2f", kdRatio));
            player.sendMessage("§7Killstreak: §e" + killstreak);

            return true;
        } else if (command.getName().equalsIgnoreCase("resetstats")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("This command can only be used by a player.");
                return true;
            }

            if (!player.hasPermission("ndplayerstats.resetstats")) {
                player.sendMessage("§cYou don't have permission to use this command.");
                return true;
            }

            if (args.length != 1) {
                player.sendMessage("§cUsage: /resetstats <player>");
                return true;
            }

            // No check that the player exists or is online; any name gets zeroed entries.
            resetPlayerStats(args[0]);
            return true;
        } else if (command.getName().equalsIgnoreCase("ndpsinfo")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("This command can only be used by a player.");
                return true;
            }

            player.sendMessage("§aPlugin Information:");
            player.sendMessage("§7Version: §e" + "1.0.2");
            player.sendMessage("§7Author: §e" + "ExampleAuthor");
            player.sendMessage("§7Description: §e" + "A Minecraft plugin for tracking player statistics like kills, deaths, KD ratio, and killstreaks.");
            return true;
        }

        // Returning false makes Bukkit show the command's usage text.
        return false;
    }
}
