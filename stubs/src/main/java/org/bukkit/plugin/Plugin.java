// Stand-in for Bukkit's Plugin: not Bukkit's code.
package org.bukkit.plugin;

public interface Plugin {

    String getName();

    boolean isEnabled();
}
