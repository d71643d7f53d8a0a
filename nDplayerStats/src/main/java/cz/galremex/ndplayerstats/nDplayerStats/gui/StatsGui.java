/*
 * Builds and opens an inventory that shows one player's combat and play-time figures to another
 * player. open reads every figure from the plugin's stats manager once, then hands the plain
 * values to three item builders and a head builder. Each builder reads its slot, name and lore
 * from the plugin config under gui.items, falls back to built-in defaults, fills in placeholders
 * and turns & colour codes into §. Items go in the order kills, deaths, killstreak, head, so a
 * later item overwrites an earlier one that shares its slot, and the gray filler then takes only
 * the slots left empty.
 */
package cz.galremex.ndplayerstats.nDplayerStats.gui;

import cz.galremex.ndplayerstats.nDplayerStats.Ndplayerstats;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class StatsGui {
    
    public static void open(Player viewer, Player target, Ndplayerstats plugin) {
        FileConfiguration config = plugin.getConfig();
        
        // Get title from config
        String title = config.getString("gui.title", "&9{player}'s Statistics");
        if (title == null) {
            title = "&9{player}'s Statistics"; // Fallback if title is null
        }
        // The & to § swap runs after {player} is filled in, so it also applies to any & inside the
        // inserted name.
        title = title.replace("{player}", target.getName()).replace('&', '§');
        // A size is kept only if it is a multiple of 9 from 9 to 54; for example, 30 leaves 3
        // after % 9 and becomes 27, while 45 is kept.
        int size = config.getInt("gui.size", 27);
        
        // Ensure size is valid
        if (size % 9 != 0 || size < 9 || size > 54) {
            size = 27; // Default to 27 slots if invalid
        }
        
        // Held by the viewer, as the click listener of the older GUI recognises its views by holder
        // and title.
        Inventory gui = Bukkit.createInventory(viewer, size, title);
        
        // Get player stats
        UUID targetUUID = target.getUniqueId();
        // Every figure is read up front, so the builders below take plain numbers and never touch
        // the stats manager.
        int kills = plugin.getStatsManager().getKills(targetUUID);
        int deaths = plugin.getStatsManager().getDeaths(targetUUID);
        double kd = plugin.getStatsManager().getKDRatio(targetUUID);
        int killstreak = plugin.getStatsManager().getKillstreak(targetUUID);
        int highestKillstreak = plugin.getStatsManager().getHighestKillstreak(targetUUID);
        int pvpKills = plugin.getStatsManager().getPvPKills(targetUUID);
        int pveKills = plugin.getStatsManager().getPvEKills(targetUUID);
        int pvpDeaths = plugin.getStatsManager().getPvPDeaths(targetUUID);
        int pveDeaths = plugin.getStatsManager().getPvEDeaths(targetUUID);
        int rank = plugin.getStatsManager().getPlayerRank(targetUUID);
        long playTime = plugin.getStatsManager().getPlayTime(targetUUID);
        
        // Create kills item
        createKillsItem(gui, config, kills, pvpKills, pveKills, rank);
        
        // Create deaths item
        createDeathsItem(gui, config, deaths, pvpDeaths, pveDeaths, kd);
        
        // Create killstreak item
        createKillstreakItem(gui, config, killstreak, highestKillstreak);
        
        // Create player head
        createPlayerHead(gui, config, target, playTime);
        
        // Fill empty slots
        fillEmptySlots(gui);
        
        // Open inventory
        viewer.openInventory(gui);
    }
    
    /**
     * Builds the kills item with kills, PvP kills, PvE kills and leaderboard rank, at slot 11 by
     * default.
     */
    private static void createKillsItem(Inventory gui, FileConfiguration config, int kills, 
                                       int pvpKills, int pveKills, int rank) {
        // Get material
        String materialName = config.getString("gui.items.kills.material", "DIAMOND_SWORD");
        Material material = getMaterial(materialName, Material.DIAMOND_SWORD);
        
        // Get slot
        int slot = config.getInt("gui.items.kills.slot", 11);
        
        // Get name
        String name = config.getString("gui.items.kills.name", "&aKills").replace('&', '§');
        
        // Get lore
        List<String> lore = new ArrayList<>();
        // Bukkit returns an empty list when the path is missing. An empty list selects the
        // built-in lore, and any non-empty list replaces that lore entirely.
        List<String> configLore = config.getStringList("gui.items.kills.lore");
        
        if (configLore.isEmpty()) {
            lore.add("§7Total kills: §f" + kills);
            lore.add("§7PvP kills: §f" + pvpKills);
            lore.add("§7PvE kills: §f" + pveKills);
            // Only a positive rank is shown, as "#3" for rank 3; zero or negative shows
            // "Unranked".
            lore.add("§7Rank: §f" + (rank > 0 ? "#" + rank : "Unranked"));
        } else {
            for (String line : configLore) {
                if (line == null) continue; // Skip null entries
                
                // Placeholders that are not listed here stay in the line as literal text. The
                // colour swap comes last, so substituted values are converted too.
                line = line.replace("{kills}", String.valueOf(kills))
                        .replace("{pvp_kills}", String.valueOf(pvpKills))
                        .replace("{pve_kills}", String.valueOf(pveKills))
                        .replace("{rank}", rank > 0 ? "#" + rank : "Unranked")
                        .replace('&', '§');
                lore.add(line);
            }
        }
        
        // Create item
        createAndSetItem(gui, material, slot, name, lore);
    }
    
    /**
     * Builds the deaths item with death counts and the K/D ratio, at slot 13 by default.
     */
    private static void createDeathsItem(Inventory gui, FileConfiguration config, int deaths, 
                                        int pvpDeaths, int pveDeaths, double kd) {
        // Get material
        String materialName = config.getString("gui.items.deaths.material", "SKELETON_SKULL");
        Material material = getMaterial(materialName, Material.SKELETON_SKULL);
        
        // Get slot
        int slot = config.getInt("gui.items.deaths.slot", 13);
        
        // Get name
        String name = config.getString("gui.items.deaths.name", "&6Deaths").replace('&', '§');
        
        // Get lore
        List<String> lore = new ArrayList<>();
        List<String> configLore = config.getStringList("gui.items.deaths.lore");
        
        if (configLore.isEmpty()) {
            lore.add("§7Total deaths: §f" + deaths);
            lore.add("§7PvP deaths: §f" + pvpDeaths);
            lore.add("§7PvE deaths: §f" + pveDeaths);
            // The ratio is shown with two decimals, so 1.5 shows as "1.50". String.format uses the
            // default locale, so the decimal separator can be a comma.
            lore.add("§7K/D Ratio: §f" + String.format("%.2f", kd));
        } else {
            for (String line : configLore) {
                if (line == null) continue; // Skip null entries
                
                line = line.replace("{deaths}", String.valueOf(deaths))
                        .replace("{pvp_deaths}", String.valueOf(pvpDeaths))
                        .replace("{pve_deaths}", String.valueOf(pveDeaths))
                        .replace("{kd}", String.format("%.2f", kd))
                        .replace('&', '§');
                lore.add(line);
            }
        }
        
        // Create item
        createAndSetItem(gui, material, slot, name, lore);
    }
    
    /**
     * Builds the killstreak item with the current and highest streak, at slot 15 by default.
     */
    private static void createKillstreakItem(Inventory gui, FileConfiguration config, int killstreak, 
                                           int highestKillstreak) {
        // Get material
        String materialName = config.getString("gui.items.killstreak.material", "TOTEM_OF_UNDYING");
        Material material = getMaterial(materialName, Material.TOTEM_OF_UNDYING);
        
        // Get slot
        int slot = config.getInt("gui.items.killstreak.slot", 15);
        
        // Get name
        String name = config.getString("gui.items.killstreak.name", "&2Killstreak").replace('&', '§');
        
        // Get lore
        List<String> lore = new ArrayList<>();
        List<String> configLore = config.getStringList("gui.items.killstreak.lore");
        
        if (configLore.isEmpty()) {
            lore.add("§7Current: §f" + killstreak);
            lore.add("§7Highest: §f" + highestKillstreak);
        } else {
            for (String line : configLore) {
                if (line == null) continue; // Skip null entries
                
                line = line.replace("{killstreak}", String.valueOf(killstreak))
                        .replace("{highest_killstreak}", String.valueOf(highestKillstreak))
                        .replace('&', '§');
                lore.add(line);
            }
        }
        
        // Create item
        createAndSetItem(gui, material, slot, name, lore);
    }
    
    /**
     * Builds the target's head item, at slot 4 by default. Its material is always PLAYER_HEAD and
     * cannot be set in the config, but its name and lore can.
     */
    private static void createPlayerHead(Inventory gui, FileConfiguration config, Player target, long playTime) {
        // Get slot
        int slot = config.getInt("gui.items.info.slot", 4);
        
        // Create player head
        ItemStack headItem = new ItemStack(Material.PLAYER_HEAD);
        // The cast holds because the stack was created as PLAYER_HEAD, whose meta is a SkullMeta.
        SkullMeta headMeta = (SkullMeta) headItem.getItemMeta();
        headMeta.setOwningPlayer(target);
        
        // Get name
        String name = config.getString("gui.items.info.name", "&e{player}");
        if (name == null) {
            name = "&e{player}"; // Fallback if name is null
        }
        name = name.replace("{player}", target.getName()).replace('&', '§');
        headMeta.setDisplayName(name);
        
        // Get lore
        List<String> lore = new ArrayList<>();
        List<String> configLore = config.getStringList("gui.items.info.lore");
        
        if (configLore.isEmpty()) {
            lore.add("§7Click to refresh");
            // An empty string adds a blank spacer line between the two lore entries.
            lore.add("");
            lore.add("§7Play Time: §f" + formatPlayTime(playTime));
        } else {
            for (String line : configLore) {
                if (line == null) continue; // Skip null entries
                
                // Play time is formatted once per lore line that contains the placeholder, using
                // the same rules as the default lore.
                line = line.replace("{playtime}", formatPlayTime(playTime))
                        .replace("{player}", target.getName())
                        .replace('&', '§');
                lore.add(line);
            }
        }
        
        headMeta.setLore(lore);
        headItem.setItemMeta(headMeta);
        
        gui.setItem(slot, headItem);
    }
    
    /**
     * Shared by the three stat items. Meta edits take effect only when written back with
     * setItemMeta, so that call must come before the item is placed.
     */
    private static void createAndSetItem(Inventory gui, Material material, int slot, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        item.setItemMeta(meta);
        gui.setItem(slot, item);
    }
    
    private static void fillEmptySlots(Inventory gui) {
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        // A single space leaves the pane with no readable name when hovered.
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);
        
        for (int i = 0; i < gui.getSize(); i++) {
            // Only empty slots are filled, so the stat items placed earlier are kept. This is why
            // the method must run after the builders.
            if (gui.getItem(i) == null) {
                gui.setItem(i, filler);
            }
        }
    }
    
    /**
     * Resolves a config material name, returning the given default when the name is missing, empty
     * or not a Material constant.
     */
    private static Material getMaterial(String materialName, Material defaultMaterial) {
        if (materialName == null || materialName.isEmpty()) {
            return defaultMaterial;
        }
        
        try {
            // Upper-casing lets lower-case names match, so "diamond_sword" resolves to
            // DIAMOND_SWORD. A typo raises IllegalArgumentException, which the catch below turns
            // into the default.
            return Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            return defaultMaterial;
        }
    }
    
    // Format play time into a readable format (days, hours, minutes)
    private static String formatPlayTime(long minutes) {
        // The input is a count of minutes. Values under an hour print as minutes only, so 45 gives
        // "45m".
        if (minutes < 60) {
            return minutes + "m";
        } else if (minutes < 1440) { // Less than a day
            long hours = minutes / 60;
            long remainingMinutes = minutes % 60;
            // A zero minute part is dropped: 125 gives "2h 5m", while 120 gives "2h".
            return remainingMinutes > 0 ? hours + "h " + remainingMinutes + "m" : hours + "h";
        } else { // A day or more
            long days = minutes / 1440;
            // Hours are taken from what is left after whole days. For 1500 minutes that is 1 day,
            // and 60 minutes left gives 1 hour.
            long remainingHours = (minutes % 1440) / 60;
            // Because 1440 is a multiple of 60, minutes % 60 equals the minutes left after both
            // days and hours. So 1441 gives "1d 1m", with the zero hour part left out.
            long remainingMinutes = minutes % 60;
            
            StringBuilder result = new StringBuilder();
            result.append(days).append("d");
            
            if (remainingHours > 0) {
                result.append(" ").append(remainingHours).append("h");
            }
            
            if (remainingMinutes > 0) {
                result.append(" ").append(remainingMinutes).append("m");
            }
            
            return result.toString().trim();
        }
    }
}
