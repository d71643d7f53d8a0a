// Stand-in for a Bukkit living entity (a mob, or a player): not Bukkit's code.
package org.bukkit.entity;

import java.util.UUID;

public class LivingEntity extends Entity {

    private final String type;
    private Player killer;

    public LivingEntity(UUID uuid, String type) {
        super(uuid);
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }
}
