// Stand-in for a Bukkit entity: not Bukkit's code.
package org.bukkit.entity;

import java.util.UUID;

public class Entity {

    private final UUID uuid;

    public Entity(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUniqueId() {
        return uuid;
    }
}
