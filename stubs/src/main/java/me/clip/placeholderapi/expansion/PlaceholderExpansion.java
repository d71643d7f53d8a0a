// Stand-in for PlaceholderAPI's PlaceholderExpansion: not its code, the members the plug-in uses.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays across a PlaceholderAPI reload (the stand-in has none). */
    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    public boolean register() {
        return PlaceholderAPI.register(this);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }
}
