// Stand-in for Bukkit's Material: not Bukkit's code, the item types the plug-in and its config name.
package org.bukkit;

public enum Material {
    DIAMOND_SWORD, SKELETON_SKULL, TOTEM_OF_UNDYING, PLAYER_HEAD, SPECTRAL_ARROW, GRAY_STAINED_GLASS_PANE
}
