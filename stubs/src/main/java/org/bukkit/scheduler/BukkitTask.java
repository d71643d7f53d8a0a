// Stand-in for Bukkit's BukkitTask: not Bukkit's code.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
