/*
 * Handles /statsgui <player>. It requires a player sender with permission and an online target
 * named exactly, then hands off to the gui package's StatsGui.open. The constructor registers the
 * same object as a listener, so creating it is what turns on click handling. A click in any view
 * titled with the "§9" prefix and " §astatistics" suffix is cancelled. A click on the configured
 * info slot that holds a player head reopens the view for that head's owner.
 */
package cz.galremex.ndplayerstats.nDplayerStats;

import java.util.Collections;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class StatsGui implements CommandExecutor, Listener {

    private Ndplayerstats plugin;

    public StatsGui(Ndplayerstats plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessagesConfig().getPlayerOnly());
            return true;
        }

        if (!player.hasPermission("ndplayerstats.statsgui")) {
            player.sendMessage(plugin.getMessagesConfig().getNoPermission());
            return true;
        }

        if (args.length != 1) {
            player.sendMessage(plugin.getMessagesConfig().getUsage("/statsgui <player>"));
            return true;
        }

        // getPlayerExact needs the full name, not a prefix. Both a null result and an offline
        // player get the offline message.
        Player targetPlayer = Bukkit.getPlayerExact(args[0]);
        if (targetPlayer == null || !targetPlayer.isOnline()) {
            player.sendMessage(plugin.getMessagesConfig().getGuiPlayerOffline(args[0]));
            return true;
        }

        player.sendMessage(plugin.getMessagesConfig().getGuiOpening(targetPlayer.getName()));
        cz.galremex.ndplayerstats.nDplayerStats.gui.StatsGui.open(player, targetPlayer, plugin);
        return true;
    }

    private void openStatsGUI(Player player, Player targetPlayer) {
        FileConfiguration statsConfig = plugin.getStatsConfig();
        Inventory gui = Bukkit.createInventory(player, 9, "§9" + targetPlayer.getName() + " §astatistics");


        ItemStack killsItem = new ItemStack(Material.SPECTRAL_ARROW);
        ItemMeta killsMeta = killsItem.getItemMeta();
        killsMeta.setDisplayName("§aKills");
        killsMeta.setLore(Collections.singletonList("§c" + statsConfig.getInt(targetPlayer.getName() + ".kills", 0)));
        killsItem.setItemMeta(killsMeta);
        gui.setItem(1, killsItem);

        ItemStack deathsItem = new ItemStack(Material.SKELETON_SKULL);
        ItemMeta deathsMeta = deathsItem.getItemMeta();
        deathsMeta.setDisplayName("§6Deaths");
        deathsMeta.setLore(Collections.singletonList("§c" + statsConfig.getInt(targetPlayer.getName() + ".deaths", 0)));
        deathsItem.setItemMeta(deathsMeta);
        gui.setItem(3, deathsItem);

        ItemStack killstreakItem = new ItemStack(Material.TOTEM_OF_UNDYING);
        ItemMeta killstreakMeta = killstreakItem.getItemMeta();
        killstreakMeta.setDisplayName("§2Killstreak");
        killstreakMeta.setLore(Collections.singletonList("§c" + plugin.getKillstreak(targetPlayer.getName())));
        killstreakItem.setItemMeta(killstreakMeta);
        gui.setItem(5, killstreakItem);

        ItemStack kdRatioItem = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta kdRatioMeta = kdRatioItem.getItemMeta();
        kdRatioMeta.setDisplayName("§aK/D Ratio");
        double kdRatioValue = statsConfig.getDouble(targetPlayer.getName() + ".kdRatio", 0.0);
        kdRatioMeta.setLore(Collections.singletonList("§c" + String.format("%.2f", kdRatioValue)));
        kdRatioItem.setItemMeta(kdRatioMeta);
        gui.setItem(7, kdRatioItem);


        player.openInventory(gui);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {

        // Only clicks in an inventory held by a player pass. The open view's title must look like
        // "§9<name> §astatistics", and every click in such a view is cancelled so items stay in
        // place.
        if (event.getClickedInventory() != null && event.getClickedInventory().getHolder() instanceof Player player) {
            if (player.getOpenInventory() != null) {
                if (player.getOpenInventory().getTitle().startsWith("§9") && player.getOpenInventory().getTitle().endsWith(" §astatistics")) {
                    event.setCancelled(true);
                    // The head of the configured GUI refreshes it with fresh stats.
                    if (event.getRawSlot() == plugin.getConfig().getInt("gui.items.info.slot", 4)
                            && event.getCurrentItem() != null && event.getCurrentItem().getItemMeta() instanceof SkullMeta skull) {
                        Player target = Bukkit.getPlayer(skull.getOwningPlayer().getUniqueId());
                        // When the head's owner is offline, nothing is refreshed and no message is
                        // sent.
                        if (target != null) {
                            cz.galremex.ndplayerstats.nDplayerStats.gui.StatsGui.open(player, target, plugin);
                            player.sendMessage(plugin.getMessagesConfig().getGuiRefreshed());
                        }
                    }
                }
            }
        }
    }
}
