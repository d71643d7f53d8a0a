// Stand-in for Bukkit's Event: not Bukkit's code.
package org.bukkit.event;

public abstract class Event {
}
