// Stand-in for a Minecraft server: not Bukkit's code. It loads plug-in jars from their plugin.yml
// and turns typed lines (see STAND-IN.md) into what a server does.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final PrintStream out;
    private final File folder;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler;
    private final Map<String, Player> online = new ConcurrentHashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, Set<String>> grants = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            out.println("[console] " + message);
        }

        public boolean hasPermission(String node) {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    };

    /** Starts a server whose plug-ins keep their data under folder/plugins. */
    public Server(File folder, PrintStream out, boolean placeholderApi) {
        this.folder = folder;
        this.out = out;
        this.scheduler = new BukkitScheduler(out);
        Bukkit.setServer(this);
        PlaceholderAPI.reset(placeholderApi);
        // The PlaceholderAPI entry here is a bare plug-in record with no code, so checks for that
        // plug-in find it enabled, while placeholders are filled by this stub's static registry.
        if (placeholderApi) {
            pluginManager.add(new Plugin() {
                public String getName() {
                    return "PlaceholderAPI";
                }

                public boolean isEnabled() {
                    return true;
                }
            });
        }
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        List<String> jars = new ArrayList<>(Arrays.asList(args));
        Server server = new Server(new File("."), out, !jars.remove("--no-placeholderapi"));
        for (String jar : jars) {
            server.load(new File(jar));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.run(line);
        }
        server.stop();
    }

    /** Loads a plug-in jar (or classes folder) from its plugin.yml and enables it. */
    public JavaPlugin load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream yml = new URLClassLoader(new URL[]{file.toURI().toURL()}, null).getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(yml);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.initialize(this, description, new File(folder, "plugins/" + description.getName()), file);
        pluginManager.add(plugin);
        pluginManager.enablePlugin(plugin);
        scheduler.awaitIdle();
        return plugin;
    }

    /** Disables every plug-in, as the stop command does. */
    public void stop() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            pluginManager.disablePlugin(plugin);
        }
        scheduler.awaitIdle();
        scheduler.shutdown();
    }

    /** Carries out one input line, then waits for the tasks that it started. */
    public void run(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            if (line.trim().isEmpty()) {
                return;
            } else if (line.trim().startsWith("/")) {
                dispatchCommand(console, line.trim().substring(1));
            } else if (w[0].endsWith(":") && w.length > 1 && w[1].startsWith("/")) {
                dispatchCommand(player(w[0].substring(0, w[0].length() - 1)), line.substring(line.indexOf('/') + 1).trim());
            } else {
                switch (w[0]) {
                    case "join" -> join(w[1]);
                    case "quit" -> {
                        Player player = player(w[1]);
                        pluginManager.callEvent(new PlayerQuitEvent(player));
                        player.setOnline(false);
                        online.remove(player.getName().toLowerCase());
                    }
                    case "op" -> ops.add(w[1].toLowerCase());
                    case "perm" -> grants.computeIfAbsent(w[1].toLowerCase(), k -> new HashSet<>()).add(w[2]);
                    case "world" -> player(w[1]).setWorld(getWorld(w[2]));
                    case "damage" -> pluginManager.callEvent(new EntityDamageEvent(player(w[1]), EntityDamageEvent.DamageCause.valueOf(w[2].toUpperCase())));
                    case "death" -> {
                        Player victim = player(w[1]);
                        victim.setKiller(w.length > 2 ? player(w[2]) : null);
                        pluginManager.callEvent(new PlayerDeathEvent(victim));
                        victim.setKiller(null);
                    }
                    case "mobkill" -> {
                        LivingEntity mob = new LivingEntity(UUID.randomUUID(), w.length > 2 ? w[2].toUpperCase() : "ZOMBIE");
                        mob.setKiller(player(w[1]));
                        pluginManager.callEvent(new EntityDeathEvent(mob));
                    }
                    case "click" -> {
                        Player player = player(w[1]);
                        InventoryView view = player.getOpenInventory();
                        InventoryClickEvent event = new InventoryClickEvent(view, player, Integer.parseInt(w[2]));
                        pluginManager.callEvent(event);
                        out.println("[click] " + (event.isCancelled() ? "cancelled" : "allowed"));
                    }
                    case "papi" -> {
                        String[] parts = line.trim().split("\\s+", 3);
                        out.println("[papi] " + PlaceholderAPI.setPlaceholders(player(w[1]), parts.length > 2 ? parts[2] : ""));
                    }
                    case "tick" -> scheduler.tick(Integer.parseInt(w[1]));
                    default -> out.println("Unknown input: " + line);
                }
            }
        } catch (RuntimeException e) {
            out.println("Error: " + e);
        }
        scheduler.awaitIdle();
    }

    private void join(String name) {
        Player player = online.get(name.toLowerCase());
        if (player == null) {
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            player = new Player(this, uuid, name, getWorld("world"));
            online.put(name.toLowerCase(), player);
            pluginManager.callEvent(new PlayerJoinEvent(player));
        }
    }

    private Player player(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player online named " + name);
        }
        return player;
    }

    private World getWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    /** Runs a command line (without its slash) for the sender, as the server's command map does. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        PluginCommand command = pluginManager.getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Op, a granted node, or the node's plugin.yml default (op when none is declared). */
    public boolean hasPermission(Player player, String node) {
        boolean op = ops.contains(player.getName().toLowerCase());
        if (op || grants.getOrDefault(player.getName().toLowerCase(), Set.of()).contains(node)) {
            return true;
        }
        String value = pluginManager.getPermissionDefault(node);
        return switch (value == null ? "op" : value.toLowerCase()) {
            case "true" -> true;
            case "not op" -> !op;
            case "op" -> op;
            default -> false;
        };
    }

    public PrintStream getOutput() {
        return out;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        // Returns a fresh copy, so later joins and quits do not show in it; Bukkit returns a live,
        // read-only view.
        return new ArrayList<>(online.values());
    }

    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase());
    }

    /** The exact name, else the online player whose name starts with it (the shortest such name). */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        Player found = null;
        for (Player player : getOnlinePlayers()) {
            if (player.getName().toLowerCase().startsWith(name.toLowerCase())
                    && (found == null || player.getName().length() < found.getName().length())) {
                found = player;
            }
        }
        return found;
    }

    public Player getPlayer(UUID uuid) {
        for (Player player : getOnlinePlayers()) {
            if (player.getUniqueId().equals(uuid)) {
                return player;
            }
        }
        return null;
    }
}
