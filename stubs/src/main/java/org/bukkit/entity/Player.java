// Stand-in for a Bukkit player: not Bukkit's code. Messages go to the host's output as
// "[name] message"; an opened inventory is printed with its filled slots.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class Player extends LivingEntity implements CommandSender, InventoryHolder {

    private final Server server;
    private final String name;
    private World world;
    private boolean online = true;
    private InventoryView openView;

    public Player(Server server, UUID uuid, String name, World world) {
        super(uuid, "PLAYER");
        this.server = server;
        this.name = name;
        this.world = world;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        server.getOutput().println("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(this, node);
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    /** The open view; with none open, the player's own crafting view, as on a server. */
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(new Inventory(this, 9, "Crafting"));
    }

    public InventoryView openInventory(Inventory inventory) {
        openView = new InventoryView(inventory);
        server.getOutput().println("[" + name + "] opened inventory: " + inventory.getTitle());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                server.getOutput().println("  slot " + slot + ": " + item);
            }
        }
        return openView;
    }
}
