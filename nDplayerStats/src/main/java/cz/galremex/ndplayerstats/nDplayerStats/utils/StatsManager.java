/*
 * Tracks kills, deaths, kill streaks and play time for a Bukkit server. Each counter is stored
 * either in the plugin's YAML stats file or through the Database's SQL methods, and the database
 * type is checked on every call to choose between them. Joins and quits open and close play-time
 * sessions. Deaths pass through world and play-time filters, then a per-pair kill-rate check,
 * before any stat changes. Reads go through getStat, which blocks on a future on SQL, and name
 * lookups use a lowercase name-to-UUID map backed by the database's own name cache. Config values
 * are copied into volatile fields by refreshConfigValues, which must run before startTasks because
 * the timers are scheduled from those fields.
 */
package cz.galremex.ndplayerstats.nDplayerStats.utils;

import cz.galremex.ndplayerstats.nDplayerStats.Ndplayerstats;
import cz.galremex.ndplayerstats.nDplayerStats.database.Database;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Registered as a Listener. The stat writers and the YAML savers are synchronized on this
 * instance.
 */
public class StatsManager implements Listener {

    private final Ndplayerstats plugin;
    private final Database database;
    /**
     * Holds in-memory records for online players only: an entry is put on join and removed on
     * quit.
     */
    private final Map<UUID, PlayerStats> playerStatsCache = new ConcurrentHashMap<>();
    /**
     * Keyed as "kills_" plus the limit, so getTopKills(10) stores under "kills_10". Every tracked
     * death and every reset empties it.
     */
    private final Map<String, List<Map.Entry<UUID, Integer>>> leaderboardCache = new ConcurrentHashMap<>();
    /**
     * Epoch-millisecond time of the last top-kills computation. One value is shared by all cache
     * keys, and 0 makes any cached entry count as expired.
     */
    private volatile long lastLeaderboardUpdate = 0;
    private BukkitTask leaderboardUpdateTask;

    /**
     * Timer handles are kept so cancelTasks can stop them. A null handle means that timer is not
     * running.
     */
    private BukkitTask saveTask;
    private BukkitTask playTimeTask;
    /**
     * Keys are lowercased names, so lookups ignore case. A name later used by another UUID
     * overwrites the older mapping.
     */
    private final Map<String, UUID> nameToUUID = new ConcurrentHashMap<>();
    /**
     * Start of the current uncredited play-time stretch in epoch millis. It is moved forward each
     * time whole minutes are credited.
     */
    private final Map<UUID, Long> loginTimes = new ConcurrentHashMap<>();
    /**
     * Latest damage cause per player. It is overwritten on every hit and dropped on quit.
     */
    private final Map<UUID, EntityDamageEvent.DamageCause> lastDamageCause = new ConcurrentHashMap<>();

    // Anti-kill abuse tracking
    // Structure: killerUUID -> victimUUID -> list of timestamps
    private final Map<UUID, Map<UUID, List<Long>>> killTimestamps = new ConcurrentHashMap<>();
    // Cooldown end times: killerUUID -> victimUUID -> end timestamp
    private final Map<UUID, Map<UUID, Long>> cooldownEndTimes = new ConcurrentHashMap<>();

    // Configuration cache
    private volatile boolean deathTrackingEnabled = true;
    private volatile boolean countPvPDeaths = true;
    private volatile boolean countPvEDeaths = true;
    /**
     * An empty list means every world is tracked; otherwise only the listed worlds are. A world in
     * excludedWorlds is skipped even if it is listed here.
     */
    private volatile List<String> enabledWorlds = new ArrayList<>();
    private volatile List<String> excludedWorlds = new ArrayList<>();
    /**
     * Compared with the victim's stored play_time minutes in shouldTrackDeath.
     */
    private volatile long minPlaytimeMinutes = 0;

    /**
     * Read by getPlayerRank: when false, every rank is 0.
     */
    private volatile boolean ranksEnabled = true;
    /**
     * A player with fewer kills than this gets rank 0.
     */
    private volatile int minKillsForRank = 0;
    private volatile boolean showUnranked = true;
    private volatile int maxDisplayRank = 999;
    private volatile boolean showMaxPlus = true;
    private volatile String unrankedText = "Unranked";
    private volatile String unrankedColor = "&7";
    private volatile String maxPlusText = "999+";
    private volatile String maxPlusColor = "&8";

    /**
     * When false, death-triggered saves run on the calling thread instead of a scheduler thread.
     */
    private volatile boolean asyncOperations = true;
    /**
     * When false, getTopKills recomputes on every call, though it still writes the result into the
     * cache.
     */
    private volatile boolean cacheStats = true;
    /**
     * In seconds; the default 300 gives a 300000 ms window in getTopKills.
     */
    private volatile long cacheTTL = 300;
    private volatile boolean trackPlayTime = true;
    private volatile boolean trackPvPKills = true;
    private volatile boolean trackPvEKills = true;
    private volatile boolean trackHighestKillstreak = true;
    /**
     * Seconds between automatic saves. It is multiplied by 20 into ticks, and a value of 0 or less
     * schedules no save timer.
     */
    private volatile long saveInterval = 300;
    /**
     * Upper bound on the length of every name-based leaderboard list.
     */
    private volatile int leaderboardMaxPosition = 100;

    // Anti-kill abuse config
    private volatile boolean antiAbuseEnabled = true;
    /**
     * A killer-victim pair may have this many kills inside the window; the next one triggers the
     * cooldown.
     */
    private volatile int maxKillsPerVictim = 2;
    private volatile long timeWindowSeconds = 30;
    private volatile long cooldownSeconds = 60;
    private volatile boolean countDeathOnAbuse = true;
    private volatile boolean notifyKiller = true;
    private volatile boolean notifyVictim = true;
    private volatile String antiAbuseBypassPermission = "ndplayerstats.antiabuse.bypass";
    private volatile List<String> antiAbuseEnabledWorlds = new ArrayList<>();
    private volatile List<String> antiAbuseExcludedWorlds = new ArrayList<>();

    /**
     * The only stat keys accepted by getStat, incrementStat and setStat. They are also the keys
     * zeroed for new YAML players and by resetStats.
     */
    private static final Set<String> ALLOWED_STATS = new HashSet<>(Arrays.asList(
            "kills", "deaths", "pvp_kills", "pve_kills",
            "killstreak", "highest_killstreak", "play_time",
            "pvp_deaths", "pve_deaths"
    ));

    /**
     * Config fields are loaded before startTasks reads saveInterval and trackPlayTime. The name
     * cache is then filled asynchronously, so early name lookups may fall through to storage.
     */
    public StatsManager(Ndplayerstats plugin, Database database) {
        this.plugin = plugin;
        this.database = database;

        refreshConfigValues();
        startTasks();
        loadNameCache();
    }

    /**
     * Does not reschedule timers, so a changed save interval or play-time switch applies only
     * after restartTasks. Clearing the leaderboard cache and zeroing its timestamp forces the next
     * getTopKills to rebuild under the new settings.
     */
    public synchronized void refreshConfigValues() {
        FileConfiguration config = plugin.getConfig();

        deathTrackingEnabled = config.getBoolean("stats.death-tracking.enabled", true);
        countPvPDeaths = config.getBoolean("stats.death-tracking.count-pvp-deaths", true);
        countPvEDeaths = config.getBoolean("stats.death-tracking.count-pve-deaths", true);
        // A fresh list is assigned each time rather than changing the current one in place, so a
        // handler already iterating the old list is unaffected.
        enabledWorlds = new ArrayList<>(config.getStringList("stats.death-tracking.enabled-worlds"));
        excludedWorlds = new ArrayList<>(config.getStringList("stats.death-tracking.excluded-worlds"));
        minPlaytimeMinutes = config.getLong("stats.death-tracking.minimum-playtime-minutes", 0);

        ranksEnabled = config.getBoolean("ranks.enabled", true);
        minKillsForRank = config.getInt("ranks.minimum-kills", 0);
        showUnranked = config.getBoolean("ranks.show-unranked", true);
        maxDisplayRank = config.getInt("ranks.max-display-rank", 999);
        showMaxPlus = config.getBoolean("ranks.show-max-plus", true);
        unrankedText = config.getString("ranks.unranked-text", "Unranked");
        unrankedColor = config.getString("ranks.unranked-color", "&7");
        maxPlusText = config.getString("ranks.max-plus-text", "999+");
        maxPlusColor = config.getString("ranks.max-plus-color", "&8");

        asyncOperations = config.getBoolean("performance.async-operations", true);
        cacheStats = config.getBoolean("performance.cache-stats", true);
        cacheTTL = config.getLong("performance.cache-ttl", 300);
        trackPlayTime = config.getBoolean("stats.track-play-time", true);
        trackPvPKills = config.getBoolean("stats.track-pvp-kills", true);
        trackPvEKills = config.getBoolean("stats.track-pve-kills", true);
        trackHighestKillstreak = config.getBoolean("stats.track-highest-killstreak", true);
        saveInterval = config.getLong("performance.save-interval", 300);
        leaderboardMaxPosition = config.getInt("leaderboard.max-position", 100);

        // Anti-kill abuse config
        antiAbuseEnabled = config.getBoolean("anti-kill-abuse.enabled", true);
        maxKillsPerVictim = config.getInt("anti-kill-abuse.max-kills-per-victim", 2);
        timeWindowSeconds = config.getLong("anti-kill-abuse.time-window-seconds", 30);
        cooldownSeconds = config.getLong("anti-kill-abuse.cooldown-seconds", 60);
        countDeathOnAbuse = config.getBoolean("anti-kill-abuse.count-death-on-abuse", true);
        notifyKiller = config.getBoolean("anti-kill-abuse.notify-killer", true);
        notifyVictim = config.getBoolean("anti-kill-abuse.notify-victim", true);
        antiAbuseBypassPermission = config.getString("anti-kill-abuse.bypass-permission", "ndplayerstats.antiabuse.bypass");
        antiAbuseEnabledWorlds = new ArrayList<>(config.getStringList("anti-kill-abuse.enabled-worlds"));
        antiAbuseExcludedWorlds = new ArrayList<>(config.getStringList("anti-kill-abuse.excluded-worlds"));

        leaderboardCache.clear();
        lastLeaderboardUpdate = 0;

        plugin.getLogger().info("Config values refreshed successfully");
    }

    /**
     * cancelTasks runs first so a second call cannot leave duplicate timers running.
     */
    private void startTasks() {
        cancelTasks();

        // Converts seconds to ticks at 20 per second: the default 300 s becomes 6000 ticks, used
        // for both the first delay and the period.
        long saveIntervalTicks = saveInterval * 20L;
        if (saveIntervalTicks > 0) {
            saveTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::saveAllStats,
                    saveIntervalTicks, saveIntervalTicks);
        }

        if (trackPlayTime) {
            // Every 1200 ticks, about one minute, open sessions are credited in whole minutes.
            playTimeTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::updatePlayTimes,
                    20 * 60, 20 * 60);
        }

        // Read straight from the config rather than from a cached field, with 60 s as the default.
        long updateInterval = plugin.getConfig().getLong("leaderboard.update-interval", 60);
        if (updateInterval > 0) {
            leaderboardUpdateTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin,
                    this::updateLeaderboardCache,
                    updateInterval * 20L,
                    updateInterval * 20L);
            plugin.getLogger().info("Leaderboard auto-update started (interval: " + updateInterval + "s)");
        }
    }

    /**
     * Timer-related settings from refreshConfigValues take effect only through this.
     */
    public void restartTasks() {
        cancelTasks();
        startTasks();
        plugin.getLogger().info("Background tasks restarted");
    }

    /**
     * Nulling each handle lets repeated calls and shutdown skip tasks that are already stopped.
     */
    private void cancelTasks() {
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
        if (playTimeTask != null) {
            playTimeTask.cancel();
            playTimeTask = null;
        }
        if (leaderboardUpdateTask != null) {
            leaderboardUpdateTask.cancel();
            leaderboardUpdateTask = null;
        }
    }

    /**
     * Warms the top-kills cache for the configured size, 10 by default; the returned list is not
     * used here.
     */
    private void updateLeaderboardCache() {
        int size = plugin.getConfig().getInt("leaderboard.size", 10);
        getTopKills(size);
    }

    /**
     * Runs off the main thread because it may scan the whole YAML file or wait on an SQL query.
     */
    public void loadNameCache() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            if (database.getDatabaseType() == Database.DatabaseType.YAML) {
                loadNameCacheFromYaml();
            } else {
                loadNameCacheFromSql();
            }
        });
    }

    /**
     * Non-UUID top-level keys are skipped. An entry with no name is cached as "Unknown", so the
     * key "unknown" points at the last such entry read.
     */
    private void loadNameCacheFromYaml() {
        FileConfiguration statsConfig = plugin.getStatsLoader().getConfig();
        for (String key : statsConfig.getKeys(false)) {
            if (isValidUUID(key)) {
                try {
                    UUID uuid = UUID.fromString(key);
                    String name = statsConfig.getString(key + ".name", "Unknown");
                    cachePlayerName(uuid, name);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    /**
     * The query's future completes later. On failure only a warning is logged and the name map
     * stays as it was.
     */
    private void loadNameCacheFromSql() {
        database.getAllPlayers().whenComplete((players, error) -> {
            if (error != null) {
                plugin.getLogger().warning("Failed to load player cache: " + error.getMessage());
                return;
            }
            for (Map.Entry<UUID, String> entry : players.entrySet()) {
                cachePlayerName(entry.getKey(), entry.getValue());
            }
        });
    }

    /**
     * Writes both the local lowercase map and the database's name cache, which playerExists reads
     * on SQL.
     */
    private void cachePlayerName(UUID uuid, String name) {
        nameToUUID.put(name.toLowerCase(), uuid);
        database.addToCache(uuid, name);
    }

    /**
     * The length test requires the canonical 36-character form before parsing.
     */
    private boolean isValidUUID(String key) {
        if (key.length() != 36) return false;
        try {
            UUID.fromString(key);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Drops every in-memory map, including session start times. Online players then get no
     * play-time credit until updatePlayTimes starts new sessions for them.
     */
    public void clearCache() {
        playerStatsCache.clear();
        leaderboardCache.clear();
        nameToUUID.clear();
        database.clearCache();
        loginTimes.clear();
        lastDamageCause.clear();
        killTimestamps.clear();
        cooldownEndTimes.clear();
        lastLeaderboardUpdate = 0;
    }

    /**
     * Runs on the main thread. On SQL, the getPlayTime call below blocks it while the stored value
     * is fetched.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String name = player.getName();

        loginTimes.put(uuid, System.currentTimeMillis());
        // On SQL, "exists" means the name is in the database's name cache, so it is checked
        // before cachePlayerName adds this player to that cache.
        boolean exists = playerExists(uuid);
        cachePlayerName(uuid, name);

        // The row creation or name update runs off the main thread. On YAML both paths save the
        // file themselves.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            if (!exists) {
                initializePlayer(uuid, name);
            } else {
                updatePlayerName(uuid, name);
            }
        });

        // Replaces any record left from an earlier session and seeds it with the stored play time.
        // For a brand-new player this read can run before the row is created, and it then yields
        // 0.
        PlayerStats stats = new PlayerStats(uuid, name);
        stats.setPlayTime(getPlayTime(uuid));
        playerStatsCache.put(uuid, stats);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Must run before loginTimes.remove, because it reads the session start.
        savePlayerPlayTime(uuid);
        loginTimes.remove(uuid);
        playerStatsCache.remove(uuid);
        lastDamageCause.remove(uuid);
        // Removes the quitting player's entries as killer.
        killTimestamps.remove(uuid);
        cooldownEndTimes.remove(uuid);
        // Also clean up as victim references
        for (Map<UUID, List<Long>> map : killTimestamps.values()) {
            map.remove(uuid);
        }
        for (Map<UUID, Long> map : cooldownEndTimes.values()) {
            map.remove(uuid);
        }
    }

    @EventHandler
    public void onPlayerDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player) {
            lastDamageCause.put(event.getEntity().getUniqueId(), event.getCause());
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        UUID victimUuid = victim.getUniqueId();

        // The filter applies to both sides: when the death is not tracked, the killer gets no kill
        // either.
        if (!shouldTrackDeath(victim)) {
            return;
        }

        // A death with a killer other than the victim counts as PvP. Deaths with no killer, and
        // self-kills, go to handleNonPvPDeath.
        if (killer != null && !killer.getUniqueId().equals(victimUuid)) {
            handlePvPKill(killer.getUniqueId(), victimUuid);
        } else {
            handleNonPvPDeath(victimUuid);
        }

        // Any death can change the top-kills order, so the cache is emptied and the next lookup
        // rebuilds it.
        leaderboardCache.clear();
        // YAML changes stay in memory until a save. On SQL, saveAllStats writes nothing.
        saveAllStatsAsync();
    }

    /**
     * Counts kills of non-player entities made by players. With PvE tracking on, such a kill
     * raises both kills and pve_kills.
     */
    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Ignore player deaths (handled by onPlayerDeath)
        if (entity instanceof Player) return;

        Player killer = entity.getKiller();
        // Deaths with no player credited as killer are ignored.
        if (killer == null) return;

        // PvE kill: killer killed a non-player entity
        if (!trackPvEKills) {
            // If PvE tracking is disabled, still count as a regular kill
            incrementStat(killer.getUniqueId(), "kills", 1);
            return;
        }

        incrementStat(killer.getUniqueId(), "kills", 1);
        incrementStat(killer.getUniqueId(), "pve_kills", 1);
        // No killstreak increment for PvE
    }

    /**
     * Example: with minimum-playtime-minutes set to 10 and a victim with 7 credited minutes, the
     * death is skipped entirely. Only minutes already credited to play_time count toward this.
     */
    private boolean shouldTrackDeath(Player victim) {
        if (!deathTrackingEnabled) return false;

        String worldName = victim.getWorld().getName();
        if (!enabledWorlds.isEmpty() && !enabledWorlds.contains(worldName)) return false;
        if (excludedWorlds.contains(worldName)) return false;

        long playtimeMinutes = getPlayTime(victim.getUniqueId());
        return playtimeMinutes >= minPlaytimeMinutes;
    }

    /**
     * On YAML, the presence of the player's top-level UUID key in the stats file decides.
     */
    private boolean playerExists(UUID uuid) {
        if (database.getDatabaseType() == Database.DatabaseType.YAML) {
            return plugin.getStatsLoader().getConfig().contains(uuid.toString());
        } else {
            return database.getCachedName(uuid) != null;
        }
    }

    /**
     * On YAML, a new player gets a full zeroed section that is saved at once.
     */
    private void initializePlayer(UUID uuid, String name) {
        if (database.getDatabaseType() == Database.DatabaseType.YAML) {
            initializePlayerYaml(uuid, name);
        } else {
            database.createPlayer(uuid, name);
        }
    }

    /**
     * Saves the file right after writing, so a new entry persists even without a later save.
     */
    private synchronized void initializePlayerYaml(UUID uuid, String name) {
        FileConfiguration statsConfig = plugin.getStatsLoader().getConfig();
        String path = uuid.toString();
        statsConfig.set(path + ".name", name);

        for (String stat : ALLOWED_STATS) {
            statsConfig.set(path + "." + stat, 0);
        }

        plugin.getStatsLoader().saveConfig();
    }

    private void updatePlayerName(UUID uuid, String name) {
        if (database.getDatabaseType() == Database.DatabaseType.YAML) {
            updatePlayerNameYaml(uuid, name);
        } else {
            database.updatePlayerName(uuid, name);
        }
    }

    /**
     * Rewrites the name only when it differs ignoring case, so a change in letter case alone is
     * not stored.
     */
    private synchronized void updatePlayerNameYaml(UUID uuid, String name) {
        FileConfiguration statsConfig = plugin.getStatsLoader().getConfig();
        String currentName = statsConfig.getString(uuid + ".name", "");
        if (!currentName.equalsIgnoreCase(name)) {
            statsConfig.set(uuid + ".name", name);
            plugin.getStatsLoader().saveConfig();
        }
    }

    /**
     * Checks if this kill is considered abuse based on anti-abuse rules.
     * Returns true if the kill should NOT count as PvP.
     */
    private boolean isKillAbuse(UUID killer, UUID victim, String worldName) {
        // Anti-abuse disabled?
        if (!antiAbuseEnabled) return false;

        // World not in enabled list?
        if (!antiAbuseEnabledWorlds.isEmpty() && !antiAbuseEnabledWorlds.contains(worldName)) return false;
        // World excluded?
        if (antiAbuseExcludedWorlds.contains(worldName)) return false;

        // Check bypass permission
        Player killerPlayer = Bukkit.getPlayer(killer);
        // A killer with the bypass permission returns before any timestamps are recorded, so none
        // build up for them.
        if (killerPlayer != null && killerPlayer.hasPermission(antiAbuseBypassPermission)) {
            return false;
        }

        // Example with the defaults (2 kills, 30 s window, 60 s cooldown): kills at 0 s and 10 s
        // leave two timestamps and both count. A third kill at 20 s makes three, sets the cooldown
        // end to 80 s and clears the list. A kill at 50 s is refused by the cooldown check without
        // adding a timestamp. One at 85 s starts a fresh list of one.
        long now = System.currentTimeMillis();

        // Check cooldown first
        Map<UUID, Long> victimCooldowns = cooldownEndTimes.get(killer);
        // An expired cooldown entry stays in the map; it simply stops matching once now passes it.
        if (victimCooldowns != null) {
            Long cooldownEnd = victimCooldowns.get(victim);
            if (cooldownEnd != null && now < cooldownEnd) {
                return true; // Still on cooldown for this victim
            }
        }

        // Get or create timestamp list for this killer-victim pair
        Map<UUID, List<Long>> victimMap = killTimestamps.computeIfAbsent(killer, k -> new ConcurrentHashMap<>());
        List<Long> timestamps = victimMap.computeIfAbsent(victim, k -> new ArrayList<>());

        // Remove timestamps outside the time window
        long windowMillis = timeWindowSeconds * 1000L;
        // A timestamp exactly windowMillis old is kept; only strictly older ones are removed.
        timestamps.removeIf(t -> (now - t) > windowMillis);

        // Add current timestamp
        timestamps.add(now);

        // Check if exceeded max kills per victim
        if (timestamps.size() > maxKillsPerVictim) {
            // Apply cooldown
            long cooldownMillis = cooldownSeconds * 1000L;
            long cooldownEnd = now + cooldownMillis;
            // Counts are per killer-victim pair, so a killer who hits the cap against one victim
            // still scores normally against others.
            victimCooldowns = cooldownEndTimes.computeIfAbsent(killer, k -> new ConcurrentHashMap<>());
            victimCooldowns.put(victim, cooldownEnd);

            // Clear timestamps
            timestamps.clear();
            return true;
        }

        return false;
    }

    private void handlePvPKill(UUID killerUuid, UUID victimUuid) {
        Player victimPlayer = Bukkit.getPlayer(victimUuid);
        // The victim's world drives the world filters. If the victim cannot be found, the name is
        // empty, which fails any non-empty enabled-worlds list, and the kill is then not treated
        // as abuse.
        String worldName = victimPlayer != null ? victimPlayer.getWorld().getName() : "";

        boolean isAbuse = isKillAbuse(killerUuid, victimUuid, worldName);

        // In this branch the killer's stats are left untouched, while the victim's streak still
        // resets.
        if (isAbuse) {
            // Notify killer
            if (notifyKiller) {
                Player killer = Bukkit.getPlayer(killerUuid);
                if (killer != null) {
                    String victimName = victimPlayer != null ? victimPlayer.getName() : "Unknown";
                    killer.sendMessage(plugin.getMessagesConfig().getAntiAbuseKillerMessage(victimName));
                }
            }

            // Notify victim
            if (notifyVictim && victimPlayer != null) {
                Player killer = Bukkit.getPlayer(killerUuid);
                String killerName = killer != null ? killer.getName() : "Unknown";
                // The victim's message is told whether the death still counted.
                victimPlayer.sendMessage(plugin.getMessagesConfig().getAntiAbuseVictimMessage(killerName, countDeathOnAbuse));
            }

            // Reset victim's killstreak
            setStat(victimUuid, "killstreak", 0);

            // Victim dies anyway (deaths count)
            if (countDeathOnAbuse) {
                incrementStat(victimUuid, "deaths", 1);
                if (countPvPDeaths) {
                    incrementStat(victimUuid, "pvp_deaths", 1);
                }
            }

            // DO NOT count kills, pvp_kills, killstreak for killer
            // Kill is NOT recorded
            return;
        }

        // Normal PvP kill - not abuse
        incrementStat(killerUuid, "kills", 1);
        if (trackPvPKills) {
            incrementStat(killerUuid, "pvp_kills", 1);
        }

        // A stored streak of 4 becomes 5. If the stored best was 4, it is raised to 5.
        int currentStreak = getKillstreak(killerUuid) + 1;
        setStat(killerUuid, "killstreak", currentStreak);

        if (trackHighestKillstreak) {
            int highest = getHighestKillstreak(killerUuid);
            if (currentStreak > highest) {
                setStat(killerUuid, "highest_killstreak", currentStreak);
            }
        }

        // As in handleNonPvPDeath, the death always counts; countPvPDeaths decides whether it
        // also counts as a PvP death.
        incrementStat(victimUuid, "deaths", 1);
        if (countPvPDeaths) {
            incrementStat(victimUuid, "pvp_deaths", 1);
        }
        // The victim's streak resets on every counted PvP death.
        setStat(victimUuid, "killstreak", 0);
    }

    /**
     * deaths always rises and pve_deaths rises only when countPvEDeaths is on. The streak resets,
     * so self-kills and deaths with no killer also end a streak.
     */
    private void handleNonPvPDeath(UUID victimUuid) {
        incrementStat(victimUuid, "deaths", 1);

        if (countPvEDeaths) {
            incrementStat(victimUuid, "pve_deaths", 1);
        }

        setStat(victimUuid, "killstreak", 0);
    }

    /**
     * Timer body, run about once a minute on a scheduler thread. A session 61 s old credits 1
     * minute and restarts from now, so the extra second is not carried over. A session under 60 s
     * credits nothing and keeps its start.
     */
    public void updatePlayTimes() {
        if (!trackPlayTime) return;

        long currentTime = System.currentTimeMillis();
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            Long loginTime = loginTimes.get(uuid);

            // A player with no session, for example after clearCache, starts one now and is
            // credited from the next run.
            if (loginTime == null) {
                loginTimes.put(uuid, currentTime);
                continue;
            }

            long sessionMinutes = TimeUnit.MILLISECONDS.toMinutes(currentTime - loginTime);
            if (sessionMinutes > 0) {
                // Added to the stored value rather than to a read of it, so a failed read cannot
                // overwrite the stored playtime.
                incrementStat(uuid, "play_time", (int) sessionMinutes);

                PlayerStats stats = playerStatsCache.get(uuid);
                if (stats != null) {
                    stats.addPlayTime(sessionMinutes);
                }

                loginTimes.put(uuid, currentTime);
            }
        }
    }

    /**
     * Credits the whole minutes since the last credit. It is called on quit, where the session is
     * removed right after, and at shutdown, after the timers are cancelled.
     */
    private void savePlayerPlayTime(UUID uuid) {
        if (!trackPlayTime) return;

        Long loginTime = loginTimes.get(uuid);
        if (loginTime != null) {
            long sessionMinutes = TimeUnit.MILLISECONDS.toMinutes(
                    System.currentTimeMillis() - loginTime
            );

            if (sessionMinutes > 0) {
                // Added to the stored value rather than to a read of it, so a failed read cannot
                // overwrite the stored playtime.
                incrementStat(uuid, "play_time", (int) sessionMinutes);

                PlayerStats stats = playerStatsCache.get(uuid);
                if (stats != null) {
                    stats.addPlayTime(sessionMinutes);
                }
            }
        }
    }

    /**
     * A null uuid or a stat outside ALLOWED_STATS reads as 0, so an unknown name resolved to null
     * also reads as 0. On YAML a missing player reads as 0 through the default.
     */
    private double getStat(UUID uuid, String stat) {
        if (uuid == null || !ALLOWED_STATS.contains(stat)) return 0;

        if (database.getDatabaseType() == Database.DatabaseType.YAML) {
            return plugin.getStatsLoader().getConfig().getDouble(uuid + "." + stat, 0);
        } else {
            try {
                // This blocks the calling thread for up to 5 seconds. A timeout or any failure
                // reads as 0, so a later set that is built on the read would build on that 0.
                Double value = database.getStat(uuid, stat).get(5, TimeUnit.SECONDS);
                return value != null ? value : 0;
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to get " + stat + " for " + uuid + ": " + e.getMessage());
                return 0;
            }
        }
    }

    /**
     * Each getter casts the double from getStat, so a stored 3.0 reads as 3. play_time is read as
     * a long.
     */
    public int getKills(UUID uuid) {
        return (int) getStat(uuid, "kills");
    }

    public int getDeaths(UUID uuid) {
        return (int) getStat(uuid, "deaths");
    }

    public int getPvPDeaths(UUID uuid) {
        return (int) getStat(uuid, "pvp_deaths");
    }

    public int getPvEDeaths(UUID uuid) {
        return (int) getStat(uuid, "pve_deaths");
    }

    public int getKillstreak(UUID uuid) {
        return (int) getStat(uuid, "killstreak");
    }

    public int getHighestKillstreak(UUID uuid) {
        return (int) getStat(uuid, "highest_killstreak");
    }

    public int getPvPKills(UUID uuid) {
        return (int) getStat(uuid, "pvp_kills");
    }

    public int getPvEKills(UUID uuid) {
        return (int) getStat(uuid, "pve_kills");
    }

    public long getPlayTime(UUID uuid) {
        return (long) getStat(uuid, "play_time");
    }

    /**
     * The name overloads resolve through getUUIDFromName. An unknown name gives null, which
     * getStat turns into 0.
     */
    public int getKills(String playerName) {
        return getKills(getUUIDFromName(playerName));
    }

    public int getDeaths(String playerName) {
        return getDeaths(getUUIDFromName(playerName));
    }

    public int getPvPDeaths(String playerName) {
        return getPvPDeaths(getUUIDFromName(playerName));
    }

    public int getPvEDeaths(String playerName) {
        return getPvEDeaths(getUUIDFromName(playerName));
    }

    public int getKillstreak(String playerName) {
        return getKillstreak(getUUIDFromName(playerName));
    }

    public int getHighestKillstreak(String playerName) {
        return getHighestKillstreak(getUUIDFromName(playerName));
    }

    public int getPvPKills(String playerName) {
        return getPvPKills(getUUIDFromName(playerName));
    }

    public int getPvEKills(String playerName) {
        return getPvEKills(getUUIDFromName(playerName));
    }

    public long getPlayTime(String playerName) {
        return getPlayTime(getUUIDFromName(playerName));
    }

    /**
     * With no deaths the kill count itself is the ratio: 5 kills and 0 deaths give 5.0, while 6
     * kills and 3 deaths give 2.0.
     */
    public double getKDRatio(UUID uuid) {
        if (uuid == null) return 0.0;
        int kills = getKills(uuid);
        int deaths = getDeaths(uuid);
        return deaths == 0 ? kills : (double) kills / deaths;
    }

    public double getKDRatio(String playerName) {
        return getKDRatio(getUUIDFromName(playerName));
    }

    /**
     * On YAML this reads, adds and writes back in memory only; the file changes on the next
     * saveAllStats. On SQL the database does the addition. The synchronized lock stops two YAML
     * increments from reading the same old value.
     */
    private synchronized void incrementStat(UUID uuid, String stat, int amount) {
        if (uuid == null || !ALLOWED_STATS.contains(stat)) return;

        if (database.getDatabaseType() == Database.DatabaseType.YAML) {
            FileConfiguration statsConfig = plugin.getStatsLoader().getConfig();
            int current = statsConfig.getInt(uuid + "." + stat, 0);
            statsConfig.set(uuid + "." + stat, current + amount);
        } else {
            database.incrementStat(uuid, stat, amount);
        }
    }

    /**
     * On YAML the value is written as a long into the in-memory config; on SQL it is passed to the
     * database.
     */
    private synchronized void setStat(UUID uuid, String stat, long value) {
        if (uuid == null || !ALLOWED_STATS.contains(stat)) return;

        if (database.getDatabaseType() == Database.DatabaseType.YAML) {
            plugin.getStatsLoader().getConfig().set(uuid + "." + stat, value);
        } else {
            database.setStat(uuid, stat, value);
        }
    }

    /**
     * Zeroes all nine stats, including play_time and both streaks, then clears the cached play
     * time and the leaderboard and saves on the calling thread. The open session start is kept, so
     * minutes from the current session are still credited afterwards.
     */
    public void resetStats(UUID uuid) {
        if (uuid == null) return;

        for (String stat : ALLOWED_STATS) {
            setStat(uuid, stat, 0);
        }

        PlayerStats stats = playerStatsCache.get(uuid);
        if (stats != null) {
            stats.setPlayTime(0);
        }

        leaderboardCache.clear();
        saveAllStats();
    }

    public void resetStats(String playerName) {
        resetStats(getUUIDFromName(playerName));
    }

    /**
     * Lookup order: an online player with this exact name, the local lowercase map, the database's
     * name cache (copied into the local map on a hit), then storage.
     */
    public UUID getUUIDFromName(String playerName) {
        if (playerName == null) return null;

        // Only an online player with exactly this name is taken; Bukkit.getPlayer would also match
        // a longer name that starts with it.
        Player player = Bukkit.getPlayerExact(playerName);
        if (player != null) {
            return player.getUniqueId();
        }

        UUID cachedUUID = nameToUUID.get(playerName.toLowerCase());
        if (cachedUUID != null) {
            return cachedUUID;
        }

        cachedUUID = database.getCachedUUID(playerName);
        if (cachedUUID != null) {
            nameToUUID.put(playerName.toLowerCase(), cachedUUID);
            return cachedUUID;
        }

        return getUUIDFromNameDatabase(playerName);
    }

    /**
     * On SQL this blocks for up to 5 s. A miss is not cached, so each lookup of an unknown name
     * queries again.
     */
    private UUID getUUIDFromNameDatabase(String playerName) {
        if (database.getDatabaseType() == Database.DatabaseType.YAML) {
            return getUUIDFromNameYaml(playerName);
        } else {
            try {
                UUID uuid = database.getUUIDFromName(playerName).get(5, TimeUnit.SECONDS);
                if (uuid != null) {
                    nameToUUID.put(playerName.toLowerCase(), uuid);
                }
                return uuid;
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to get UUID for " + playerName + ": " + e.getMessage());
                return null;
            }
        }
    }

    /**
     * Linear scan of every top-level key, comparing stored names ignoring case; the first match
     * wins.
     */
    private UUID getUUIDFromNameYaml(String playerName) {
        FileConfiguration statsConfig = plugin.getStatsLoader().getConfig();
        for (String key : statsConfig.getKeys(false)) {
            if (isValidUUID(key)) {
                String storedName = statsConfig.getString(key + ".name", "");
                if (storedName.equalsIgnoreCase(playerName)) {
                    try {
                        UUID uuid = UUID.fromString(key);
                        nameToUUID.put(playerName.toLowerCase(), uuid);
                        return uuid;
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Lookup order: online player, local map, the database's name cache, then storage, with
     * "Unknown" returned when every step misses.
     */
    public String getPlayerNameFromUUID(UUID uuid) {
        if (uuid == null) return "Unknown";

        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            return player.getName();
        }

        // This is a linear scan over the whole name map. Its keys are lowercased, so a hit answers
        // with the stored name, as the player spelled it.
        for (Map.Entry<String, UUID> entry : nameToUUID.entrySet()) {
            if (entry.getValue().equals(uuid)) {
                return getPlayerNameFromDatabase(uuid);
            }
        }

        // A cached "Unknown" counts as a miss and falls through to storage.
        String cachedName = database.getCachedName(uuid);
        if (cachedName != null && !cachedName.equals("Unknown")) {
            nameToUUID.put(cachedName.toLowerCase(), uuid);
            return cachedName;
        }

        return getPlayerNameFromDatabase(uuid);
    }

    /**
     * Only real names are cached, so a player stored as "Unknown" is looked up again on the next
     * call.
     */
    private String getPlayerNameFromDatabase(UUID uuid) {
        if (database.getDatabaseType() == Database.DatabaseType.YAML) {
            String name = plugin.getStatsLoader().getConfig().getString(uuid + ".name", "Unknown");
            if (!name.equals("Unknown")) {
                nameToUUID.put(name.toLowerCase(), uuid);
                database.addToCache(uuid, name);
            }
            return name;
        } else {
            try {
                String name = database.getPlayerName(uuid).get(5, TimeUnit.SECONDS);
                if (name != null && !name.equals("Unknown")) {
                    nameToUUID.put(name.toLowerCase(), uuid);
                    database.addToCache(uuid, name);
                    return name;
                }
                return "Unknown";
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to get name for UUID " + uuid + ": " + e.getMessage());
                return "Unknown";
            }
        }
    }

    /**
     * A cached list is reused while younger than cacheTTL, measured from the last computation of
     * any limit. With a TTL of 300 s, a "kills_10" list built 400 s ago is still served if
     * "kills_5" was computed 100 s ago.
     */
    public List<Map.Entry<UUID, Integer>> getTopKills(int limit) {
        String cacheKey = "kills_" + limit;
        if (cacheStats) {
            long now = System.currentTimeMillis();
            long cacheTTLMillis = TimeUnit.SECONDS.toMillis(cacheTTL);
            if (leaderboardCache.containsKey(cacheKey) && (now - lastLeaderboardUpdate) < cacheTTLMillis) {
                return leaderboardCache.get(cacheKey);
            }
        }

        Map<UUID, Integer> killsMap = getAllPlayersWithStats("kills");
        // Sorted by kills, highest first. Equal counts keep the HashMap's iteration order, which
        // is not defined.
        List<Map.Entry<UUID, Integer>> topKills = killsMap.entrySet().stream()
                .sorted(Map.Entry.<UUID, Integer>comparingByValue().reversed())
                .limit(limit)
                .collect(Collectors.toList());

        leaderboardCache.put(cacheKey, topKills);
        lastLeaderboardUpdate = System.currentTimeMillis();

        return topKills;
    }

    /**
     * Capped at leaderboardMaxPosition: asking for 500 with the default 100 gives at most 100
     * entries, each resolved to a name, possibly "Unknown".
     */
    public List<Map.Entry<String, Integer>> getTopKillsByName(int limit) {
        int maxPos = Math.min(limit, leaderboardMaxPosition);
        List<Map.Entry<UUID, Integer>> topKills = getTopKills(maxPos);
        List<Map.Entry<String, Integer>> result = new ArrayList<>();

        for (Map.Entry<UUID, Integer> entry : topKills) {
            String name = getPlayerNameFromUUID(entry.getKey());
            result.add(new AbstractMap.SimpleEntry<>(name, entry.getValue()));
        }

        return result;
    }

    public List<Map.Entry<String, Integer>> getTopDeaths(int limit) {
        return getTopList("deaths", limit);
    }

    /**
     * Only players present in the kills scan are ranked; on YAML those are players with at least
     * one kill or death.
     */
    public List<Map.Entry<String, Double>> getTopKDRatio(int limit) {
        int maxPos = Math.min(limit, leaderboardMaxPosition);
        Map<String, Double> kdMap = new HashMap<>();

        getAllPlayersWithStats("kills").keySet().forEach(uuid -> {
            // Every player is ranked before the list is cut to maxPos. Players with the same name
            // overwrite each other.
            String name = getPlayerNameFromUUID(uuid);
            kdMap.put(name, getKDRatio(uuid));
        });

        return kdMap.entrySet().stream()
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .limit(maxPos)
                .collect(Collectors.toList());
    }

    public List<Map.Entry<String, Integer>> getTopKillstreak(int limit) {
        return getTopList("killstreak", limit);
    }

    public List<Map.Entry<String, Integer>> getTopHighestKillstreak(int limit) {
        return getTopList("highest_killstreak", limit);
    }

    /**
     * Built the same way as getTopKDRatio, keyed by name, with each value read again through
     * getPlayTime.
     */
    public List<Map.Entry<String, Long>> getTopPlayTime(int limit) {
        int maxPos = Math.min(limit, leaderboardMaxPosition);
        Map<String, Long> playTimeMap = new HashMap<>();

        getAllPlayersWithStats("play_time").keySet().forEach(uuid -> {
            String name = getPlayerNameFromUUID(uuid);
            playTimeMap.put(name, getPlayTime(uuid));
        });

        return playTimeMap.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .limit(maxPos)
                .collect(Collectors.toList());
    }

    /**
     * The unchecked casts hold because play_time yields a Long and every other stat an Integer,
     * matching the types the public callers declare.
     */
    private <T extends Comparable<T>> List<Map.Entry<String, T>> getTopList(String stat, int limit) {
        int maxPos = Math.min(limit, leaderboardMaxPosition);
        Map<String, T> resultMap = new HashMap<>();

        // The scan only supplies the set of players. Each value is read again through getStat, one
        // read per player, and on SQL each read is a blocking query.
        getAllPlayersWithStats(stat).keySet().forEach(uuid -> {
            String name = getPlayerNameFromUUID(uuid);
            T value;
            if (stat.equals("play_time")) {
                value = (T) Long.valueOf(getPlayTime(uuid));
            } else {
                value = (T) Integer.valueOf((int) getStat(uuid, stat));
            }
            resultMap.put(name, value);
        });

        return resultMap.entrySet().stream()
                .sorted(Map.Entry.<String, T>comparingByValue().reversed())
                .limit(maxPos)
                .collect(Collectors.toList());
    }

    /**
     * On YAML this includes every UUID section with kills or deaths above 0, with the asked stat
     * truncated to int. A player who has only play time is therefore left out of every list.
     */
    private Map<UUID, Integer> getAllPlayersWithStats(String stat) {
        Map<UUID, Integer> allPlayers = new HashMap<>();

        if (database.getDatabaseType() == Database.DatabaseType.YAML) {
            FileConfiguration statsConfig = plugin.getStatsLoader().getConfig();
            for (String key : statsConfig.getKeys(false)) {
                if (isValidUUID(key)) {
                    try {
                        UUID uuid = UUID.fromString(key);
                        int value = (int) statsConfig.getDouble(key + "." + stat, 0);
                        int kills = statsConfig.getInt(key + ".kills", 0);
                        int deaths = statsConfig.getInt(key + ".deaths", 0);
                        if (kills > 0 || deaths > 0) {
                            allPlayers.put(uuid, value);
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        } else {
            try {
                // On SQL, the database ranks the players by the asked stat, capped at 10000 rows. A
                // failure gives an empty map.
                Map<UUID, Double> topPlayers = database.getTopPlayers(stat, 10000).get(10, TimeUnit.SECONDS);
                for (Map.Entry<UUID, Double> entry : topPlayers.entrySet()) {
                    // SQL values are truncated to int as well, so 7.9 becomes 7.
                    int value = entry.getValue().intValue();
                    allPlayers.put(entry.getKey(), value);
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to get all players: " + e.getMessage());
            }
        }

        return allPlayers;
    }

    /**
     * Returns 0 for unranked: when ranks are off, when kills are below minimum-kills (with a
     * minimum of 5, 3 kills give 0), when the player has no kills and no deaths, or when the
     * player is missing from the scan. Otherwise the rank is the 1-based position in the kill
     * order, so tied players get different ranks in an undefined order.
     */
    public int getPlayerRank(UUID uuid) {
        if (uuid == null || !ranksEnabled) return 0;

        int kills = getKills(uuid);
        if (kills < minKillsForRank) return 0;

        if (kills == 0 && getDeaths(uuid) == 0) return 0;

        // Rebuilt from a full scan on every call rather than from the leaderboard cache.
        List<Map.Entry<UUID, Integer>> sortedPlayers = new ArrayList<>(getAllPlayersWithStats("kills").entrySet());
        sortedPlayers.sort(Map.Entry.<UUID, Integer>comparingByValue().reversed());

        for (int i = 0; i < sortedPlayers.size(); i++) {
            if (sortedPlayers.get(i).getKey().equals(uuid)) {
                return i + 1;
            }
        }

        return 0;
    }

    public int getPlayerRank(String playerName) {
        return getPlayerRank(getUUIDFromName(playerName));
    }

    /**
     * Looks up "leaderboard.colors.<rank>", for example "leaderboard.colors.3", then falls back to
     * "leaderboard.colors.others" and finally to "&f", and converts the '&' code. A rank of 0 or
     * less gets "§f" directly.
     */
    public String getColorForRank(int rank) {
        if (rank <= 0) return "§f";

        String color = plugin.getConfig().getString("leaderboard.colors." + rank);
        if (color == null || color.isEmpty()) {
            color = plugin.getConfig().getString("leaderboard.colors.others", "&f");
        }

        return translateColor(color);
    }

    public int getLeaderboardMaxPosition() {
        return leaderboardMaxPosition;
    }

    /**
     * On YAML this counts every top-level key in the stats file, not only UUID sections. On SQL it
     * waits up to 5 s and gives 0 on failure.
     */
    public int getTotalPlayers() {
        if (database.getDatabaseType() == Database.DatabaseType.YAML) {
            return plugin.getStatsLoader().getConfig().getKeys(false).size();
        } else {
            try {
                return database.getAllPlayers().get(5, TimeUnit.SECONDS).size();
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * Examples: 45 gives "45m", 120 gives "2h", 125 gives "2h 5m", 1500 gives "1d 1h" and 1441
     * gives "1d 1m". Zero and negative values take the first branch, so 0 gives "0m".
     */
    public String formatPlayTime(long minutes) {
        if (minutes < 60) {
            return minutes + "m";
        } else if (minutes < 1440) {
            long hours = minutes / 60;
            long remainingMinutes = minutes % 60;
            return remainingMinutes > 0 ?
                    hours + "h " + remainingMinutes + "m" :
                    hours + "h";
        } else {
            long days = minutes / 1440;
            long remainingHours = (minutes % 1440) / 60;
            long remainingMinutes = minutes % 60;

            StringBuilder result = new StringBuilder();
            result.append(days).append("d");

            if (remainingHours > 0) {
                result.append(" ").append(remainingHours).append("h");
            }

            if (remainingMinutes > 0) {
                result.append(" ").append(remainingMinutes).append("m");
            }

            return result.toString().trim();
        }
    }

    /**
     * Swaps every '&' for '§', so "&7" becomes "§7"; null gives "§f".
     */
    private String translateColor(String text) {
        return text != null ? text.replace('&', '§') : "§f";
    }

    /**
     * The YAML writers and this save are synchronized, because the timers and asynchronous saves
     * reach the same configuration from scheduler threads while deaths arrive on the main thread.
     */
    public synchronized void saveAllStats() {
        // Only the YAML file is written; on SQL this does nothing.
        if (database.getDatabaseType() == Database.DatabaseType.YAML) {
            plugin.getStatsLoader().saveConfig();
        }
    }

    /**
     * With async-operations on, the save runs on a scheduler thread and the caller does not wait
     * for it.
     */
    private void saveAllStatsAsync() {
        if (asyncOperations) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, this::saveAllStats);
        } else {
            saveAllStats();
        }
    }

    /**
     * Timers are cancelled first so none runs during the final writes. Open sessions are then
     * credited, and the YAML file is written on the calling thread.
     */
    public void shutdown() {
        cancelTasks();

        if (trackPlayTime) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                savePlayerPlayTime(player.getUniqueId());
            }
        }

        saveAllStats();
    }

    /**
     * Keeps a per-session copy of an online player's play time. It is seeded from storage on join,
     * raised by the same minutes that are credited to storage, and zeroed by resetStats.
     */
    public static class PlayerStats {
        private final UUID uuid;
        private final String username;
        private long playTime;

        public PlayerStats(UUID uuid, String username) {
            this.uuid = uuid;
            this.username = username;
            this.playTime = 0;
        }

        public void addPlayTime(long minutes) {
            this.playTime += minutes;
        }

        public void setPlayTime(long minutes) {
            this.playTime = minutes;
        }

        public long getPlayTime() {
            return playTime;
        }

        public UUID getUuid() {
            return uuid;
        }

        public String getUsername() {
            return username;
        }
    }
}
