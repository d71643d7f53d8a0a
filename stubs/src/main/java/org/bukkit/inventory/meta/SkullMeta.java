// Stand-in for Bukkit's SkullMeta: not Bukkit's code, a head's owner.
package org.bukkit.inventory.meta;

import org.bukkit.entity.Player;

public class SkullMeta extends ItemMeta {

    private Player owner;

    public Player getOwningPlayer() {
        return owner;
    }

    public void setOwningPlayer(Player owner) {
        this.owner = owner;
    }
}
