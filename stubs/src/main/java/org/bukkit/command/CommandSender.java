// Stand-in for Bukkit's CommandSender: not Bukkit's code, only what the plug-in calls.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String node);

    String getName();
}
