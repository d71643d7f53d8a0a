/*
 * Stores per-player statistics either in the plugin's YAML stats configuration or in one players
 * table in MySQL or SQLite, with the backend chosen by loadConfig. loadConfig must run before
 * connect. connect opens the JDBC connection, creates the table and indexes, fills the two
 * in-memory name caches in the background and starts a periodic heartbeat that reconnects when the
 * connection is found closed. The public reads and writes return CompletableFutures: YAML work
 * runs on the calling thread and completes at once, while SQL work runs in Bukkit async tasks that
 * share one Connection. The uuid/name caches are fed by loading, lookups and writes, and lookups
 * check them before any query.
 */
package cz.galremex.ndplayerstats.nDplayerStats.database;

import cz.galremex.ndplayerstats.nDplayerStats.Ndplayerstats;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.scheduler.BukkitTask;

public class Database {
    private final Ndplayerstats plugin;
    /**
     * Set by loadConfig; once initialized is true, loadConfig no longer changes it.
     */
    private DatabaseType databaseType;

    public enum DatabaseType {
        YAML, MYSQL, SQLITE
    }

    /**
     * Volatile because async query tasks, the heartbeat and the caller's thread all read and write
     * these flags. connected is cleared whenever the connection is closed or found unusable;
     * initialized is set by a successful connect and nothing in this class clears it.
     */
    private volatile boolean connected = false;
    private volatile boolean initialized = false;
    /**
     * The single JDBC connection used by every async task; connect replaces it and closeConnection
     * sets it to null.
     */
    private Connection connection;
    /**
     * At most one heartbeat is kept, because startHeartbeat cancels the previous task before it
     * schedules a new one.
     */
    private BukkitTask heartbeatTask;

    /**
     * loadConfig fills only the fields for the chosen backend, so for example host stays null
     * under SQLite.
     */
    private String host, databaseName, username, password, tablePrefix, sqliteFilename;
    private int port;
    private boolean useSSL;

    /**
     * Two mirrored caches: uuid to name, and lowercased name to uuid, so name lookups ignore case.
     * They are concurrent maps because async query tasks write to them.
     */
    private final Map<UUID, String> uuidToNameCache = new ConcurrentHashMap<>();
    private final Map<String, UUID> nameToUUIDCache = new ConcurrentHashMap<>();

    // Whitelist of column names that may be concatenated into SQL queries
    private static final Set<String> ALLOWED_STATS = new HashSet<>(Arrays.asList(
            "kills", "deaths", "pvp_kills", "pve_kills", "killstreak", "highest_killstreak", "play_time", "pvp_deaths", "pve_deaths"
    ));

    /**
     * reconnect makes at most three attempts and sleeps five seconds before each one, so a
     * reconnect that fails blocks its thread for about fifteen seconds plus the time spent
     * connecting.
     */
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MS = 5000;

    public Database(Ndplayerstats plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads the backend type and its settings from config. After a connect has succeeded, later
     * calls return early, so a later call never switches the backend.
     */
    public void loadConfig() {
        if (initialized) {
            plugin.getLogger().info("Database already initialized, keeping current type: " + databaseType);
            return;
        }

        // The type string is uppercased, so 'sqlite' selects SQLITE. An unknown value makes
        // valueOf throw, and the catch falls back to YAML.
        String type = plugin.getConfig().getString("database.type", "YAML").toUpperCase();
        try {
            this.databaseType = DatabaseType.valueOf(type);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid database type '" + type + "'. Using YAML instead.");
            this.databaseType = DatabaseType.YAML;
        }

        // SQLite also reads the prefix from the mysql section, so the default 'ndps_' gives the
        // table name ndps_players for both SQL backends.
        if (databaseType == DatabaseType.MYSQL || databaseType == DatabaseType.SQLITE) {
            this.tablePrefix = plugin.getConfig().getString("database.mysql.table-prefix", "ndps_");
        }

        if (databaseType == DatabaseType.MYSQL) {
            this.host = plugin.getConfig().getString("database.mysql.host", "localhost");
            this.port = plugin.getConfig().getInt("database.mysql.port", 3306);
            this.databaseName = plugin.getConfig().getString("database.mysql.database", "mc_server");
            this.username = plugin.getConfig().getString("database.mysql.username", "root");
            this.password = plugin.getConfig().getString("database.mysql.password", "");
            this.useSSL = plugin.getConfig().getBoolean("database.mysql.ssl", false);
        } else if (databaseType == DatabaseType.SQLITE) {
            this.sqliteFilename = plugin.getConfig().getString("database.sqlite.filename", "database.db");
        }
    }

    /**
     * Returns true at once for YAML without touching JDBC. For SQL it first drops any existing
     * connection, so a second call, such as the one from reconnect, replaces the connection
     * instead of opening a second one. On failure it logs and returns false, and connected is not
     * set.
     */
    public boolean connect() {
        if (databaseType == DatabaseType.YAML) {
            connected = true;
            initialized = true;
            return true;
        }

        closeConnection();

        try {
            connection = createConnection();
            if (connection != null && !connection.isClosed()) {
                // The tables are created before connected is set, so a failing CREATE throws into
                // the catch below and the connect is reported as failed.
                createTables();
                connected = true;
                initialized = true;
                plugin.getLogger().info("Successfully connected to " + databaseType + " database!");

                // The name cache and the heartbeat start only after a successful SQL connect. A
                // reconnect replaces the heartbeat task rather than adding one.
                loadCacheAsync();
                startHeartbeat();

                return true;
            }
            plugin.getLogger().severe("Failed to connect to " + databaseType + " database");
            return false;
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to connect to " + databaseType + " database: " + e.getMessage());
            return false;
        }
    }

    /**
     * Builds the JDBC URL for the configured backend. It returns null for YAML, a case connect
     * never passes here.
     */
    private Connection createConnection() throws SQLException {
        if (databaseType == DatabaseType.MYSQL) {
            String url = "jdbc:mysql://" + host + ":" + port + "/" + databaseName;
            // When ssl is true the URL gets no query parameters at all, so the driver's defaults
            // apply to the encoding and key-retrieval options as well.
            if (!useSSL) {
                url += "?useSSL=false&allowPublicKeyRetrieval=true&useUnicode=true&characterEncoding=utf8";
            }
            return DriverManager.getConnection(url, username, password);
        } else if (databaseType == DatabaseType.SQLITE) {
            File dataFolder = plugin.getDataFolder();
            // The data folder may not exist yet on a first run; the SQLite driver creates the
            // database file inside it when it connects.
            if (!dataFolder.exists()) {
                dataFolder.mkdirs();
            }
            File dbFile = new File(dataFolder, sqliteFilename);
            String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();
            Connection conn = DriverManager.getConnection(url);

            try (Statement stmt = conn.createStatement()) {
                stmt.execute("PRAGMA journal_mode=WAL;");
                stmt.execute("PRAGMA synchronous=NORMAL;");
            }
            return conn;
        }
        return null;
    }

    /**
     * Errors while closing are ignored. The finally block still sets the field to null and clears
     * connected, so later getConnection calls throw at once instead of using the old connection.
     */
    private void closeConnection() {
        if (connection != null) {
            try {
                if (!connection.isClosed()) {
                    connection.close();
                }
            } catch (SQLException ignored) {
            } finally {
                connection = null;
                connected = false;
            }
        }
    }

    /**
     * The task first runs after 6000 ticks and then every 6000 ticks, which is five minutes at 20
     * ticks per second. An SQLException from isClosed is treated the same as a lost connection.
     */
    private void startHeartbeat() {
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
        }
        heartbeatTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            if (databaseType == DatabaseType.YAML) return;

            try {
                // Only a null connection or isClosed returning true triggers a reconnect.
                // reconnect runs on this async thread and can block it through its retry delays.
                if (connection == null || connection.isClosed()) {
                    connected = false;
                    plugin.getLogger().warning("Database connection lost, attempting to reconnect...");
                    reconnect();
                }
            } catch (SQLException e) {
                connected = false;
                plugin.getLogger().warning("Database heartbeat failed: " + e.getMessage());
                reconnect();
            }
        }, 6000L, 6000L);
    }

    /**
     * Synchronized so that concurrent callers cannot reconnect in parallel. The connected check
     * makes a caller that was waiting return once an earlier one has succeeded. Each successful
     * connect also calls startHeartbeat, which cancels the timer task running this method and
     * schedules a fresh one.
     */
    private synchronized void reconnect() {
        if (connected) return;

        for (int i = 0; i < MAX_RETRIES; i++) {
            try {
                Thread.sleep(RETRY_DELAY_MS);
                if (connect()) {
                    plugin.getLogger().info("Database reconnected successfully!");
                    return;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops without trying again.
                Thread.currentThread().interrupt();
                return;
            }
        }
        plugin.getLogger().severe("Failed to reconnect to database after " + MAX_RETRIES + " attempts");
    }

    /**
     * Every statement uses IF NOT EXISTS, so running this on each connect and reconnect leaves an
     * existing table and its rows untouched.
     */
    private void createTables() throws SQLException {
        if (databaseType == DatabaseType.YAML || connection == null || connection.isClosed()) {
            return;
        }

        String createPlayersTable = getCreateTableQuery();
        // These indexes support the descending leaderboard order for kills, deaths and play_time,
        // and the exact-name lookup in getUUIDFromName.
        String createIndexKills = "CREATE INDEX IF NOT EXISTS idx_kills ON " + tablePrefix + "players (kills DESC)";
        String createIndexDeaths = "CREATE INDEX IF NOT EXISTS idx_deaths ON " + tablePrefix + "players (deaths DESC)";
        String createIndexPlaytime = "CREATE INDEX IF NOT EXISTS idx_playtime ON " + tablePrefix + "players (play_time DESC)";
        String createIndexName = "CREATE INDEX IF NOT EXISTS idx_name ON " + tablePrefix + "players (name)";

        try (Statement stmt = connection.createStatement()) {
            stmt.execute(createPlayersTable);
            stmt.execute(createIndexKills);
            stmt.execute(createIndexDeaths);
            stmt.execute(createIndexPlaytime);
            stmt.execute(createIndexName);
        }
    }

    /**
     * Both variants have the same columns, and every stat is a DOUBLE, so counters and play_time
     * share one numeric type. Only MySQL gets ON UPDATE CURRENT_TIMESTAMP, so in SQLite
     * last_updated keeps the time the row was inserted.
     */
    private String getCreateTableQuery() {
        if (databaseType == DatabaseType.MYSQL) {
            return "CREATE TABLE IF NOT EXISTS " + tablePrefix + "players (" +
                    "uuid VARCHAR(36) PRIMARY KEY," +
                    "name VARCHAR(32) NOT NULL," +
                    "kills DOUBLE DEFAULT 0," +
                    "deaths DOUBLE DEFAULT 0," +
                    "pvp_kills DOUBLE DEFAULT 0," +
                    "pve_kills DOUBLE DEFAULT 0," +
                    "killstreak DOUBLE DEFAULT 0," +
                    "highest_killstreak DOUBLE DEFAULT 0," +
                    "play_time DOUBLE DEFAULT 0," +
                    "pvp_deaths DOUBLE DEFAULT 0," +
                    "pve_deaths DOUBLE DEFAULT 0," +
                    "last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP" +
                    ")";
        } else {
            return "CREATE TABLE IF NOT EXISTS " + tablePrefix + "players (" +
                    "uuid VARCHAR(36) PRIMARY KEY," +
                    "name VARCHAR(32) NOT NULL," +
                    "kills DOUBLE DEFAULT 0," +
                    "deaths DOUBLE DEFAULT 0," +
                    "pvp_kills DOUBLE DEFAULT 0," +
                    "pve_kills DOUBLE DEFAULT 0," +
                    "killstreak DOUBLE DEFAULT 0," +
                    "highest_killstreak DOUBLE DEFAULT 0," +
                    "play_time DOUBLE DEFAULT 0," +
                    "pvp_deaths DOUBLE DEFAULT 0," +
                    "pve_deaths DOUBLE DEFAULT 0," +
                    "last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                    ")";
        }
    }

    /**
     * Reads every row's uuid and name on an async task and adds them to both caches. Rows whose
     * uuid does not parse are skipped and not counted. Existing cache entries are overwritten, and
     * the caches are not cleared first.
     */
    private void loadCacheAsync() {
        if (databaseType == DatabaseType.YAML || connection == null) return;

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                if (connection == null || connection.isClosed()) return;

                String query = "SELECT uuid, name FROM " + tablePrefix + "players";
                try (PreparedStatement stmt = connection.prepareStatement(query);
                     ResultSet rs = stmt.executeQuery()) {

                    int count = 0;
                    while (rs.next()) {
                        String uuidStr = rs.getString("uuid");
                        String name = rs.getString("name");

                        try {
                            UUID uuid = UUID.fromString(uuidStr);
                            uuidToNameCache.put(uuid, name);
                            // Lowercased exactly as in addToCache, so getCachedUUID finds the
                            // entry whatever the case of the query.
                            nameToUUIDCache.put(name.toLowerCase(), uuid);
                            count++;
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    plugin.getLogger().info("Loaded " + count + " player names into cache");
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("Failed to load name cache: " + e.getMessage());
            }
        });
    }

    /**
     * Also called after successful createPlayer, getPlayerName and updatePlayerName queries, which
     * keeps both directions in step.
     */
    public void addToCache(UUID uuid, String name) {
        uuidToNameCache.put(uuid, name);
        nameToUUIDCache.put(name.toLowerCase(), uuid);
    }

    /**
     * Finds the name through the uuid map, so the name entry is removed only when the uuid entry
     * still records that name.
     */
    public void removeFromCache(UUID uuid) {
        String name = uuidToNameCache.remove(uuid);
        if (name != null) {
            nameToUUIDCache.remove(name.toLowerCase());
        }
    }

    public void clearCache() {
        uuidToNameCache.clear();
        nameToUUIDCache.clear();
    }

    public String getCachedName(UUID uuid) {
        return uuidToNameCache.get(uuid);
    }

    /**
     * Lowercases the argument to match how the keys are stored; a null name throws a
     * NullPointerException.
     */
    public UUID getCachedUUID(String name) {
        return nameToUUIDCache.get(name.toLowerCase());
    }

    /**
     * Returns null only for YAML. For SQL it returns the open connection, or else clears connected
     * and throws, and each caller's catch turns that into its own failure result. The heartbeat is
     * what actually reconnects.
     */
    private Connection getConnection() throws SQLException {
        if (databaseType == DatabaseType.YAML) return null;
        if (connection != null && !connection.isClosed()) return connection;
        connected = false;
        throw new SQLException("Database connection is not available");
    }

    /**
     * Inserts a row with zero stats for a new uuid, or only renames an existing row. setStat and
     * incrementStat are plain UPDATEs, so they change nothing for a player until this insert has
     * completed. For YAML it completes without writing anything.
     */
    public CompletableFuture<Void> createPlayer(UUID uuid, String name) {
        CompletableFuture<Void> future = new CompletableFuture<>();

        if (databaseType == DatabaseType.YAML) {
            future.complete(null);
            return future;
        }

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Connection conn = getConnection();
                if (conn == null) {
                    future.completeExceptionally(new SQLException("No database connection"));
                    return;
                }

                String query;
                if (databaseType == DatabaseType.MYSQL) {
                    // The name is bound twice: parameter 2 for the insert and parameter 3 for the
                    // update branch.
                    query = "INSERT INTO " + tablePrefix + "players (uuid, name) VALUES (?, ?) " +
                            "ON DUPLICATE KEY UPDATE name = ?";
                } else {
                    // SQLite's upsert does the same: an existing row keeps its stats.
                    query = "INSERT INTO " + tablePrefix + "players (uuid, name) VALUES (?, ?) " +
                            "ON CONFLICT(uuid) DO UPDATE SET name = ?";
                }

                try (PreparedStatement stmt = conn.prepareStatement(query)) {
                    stmt.setString(1, uuid.toString());
                    stmt.setString(2, name);
                    stmt.setString(3, name);
                    stmt.executeUpdate();

                    addToCache(uuid, name);
                    future.complete(null);
                }
            } catch (SQLException e) {
                future.completeExceptionally(e);
            }
        });

        return future;
    }

    /**
     * An unknown stat name or a null uuid yields 0.0 before any lookup. Every failure path also
     * completes normally with 0.0, so a missing row, a lost connection and an SQL error all look
     * the same to the caller.
     */
    public CompletableFuture<Double> getStat(UUID uuid, String stat) {
        CompletableFuture<Double> future = new CompletableFuture<>();

        if (uuid == null || !ALLOWED_STATS.contains(stat)) {
            future.complete(0.0);
            return future;
        }

        if (databaseType == DatabaseType.YAML) {
            // YAML paths have the form '<uuid>.<stat>', for example '<uuid>.kills'; a missing
            // entry reads as 0.
            double value = plugin.getStatsLoader().getConfig().getDouble(uuid.toString() + "." + stat, 0);
            future.complete(value);
            return future;
        }

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Connection conn = getConnection();
                if (conn == null || conn.isClosed()) {
                    future.complete(0.0);
                    return;
                }

                // stat has already passed the ALLOWED_STATS check, so only one of the listed
                // column names can reach this concatenation.
                String query = "SELECT " + stat + " FROM " + tablePrefix + "players WHERE uuid = ?";

                try (PreparedStatement stmt = conn.prepareStatement(query)) {
                    stmt.setString(1, uuid.toString());
                    try (ResultSet rs = stmt.executeQuery()) {
                        future.complete(rs.next() ? rs.getDouble(stat) : 0.0);
                    }
                }
            } catch (SQLException e) {
                future.complete(0.0);
            }
        });

        return future;
    }

    /**
     * Overwrites one stat. An unknown stat name completes normally and writes nothing. For SQL,
     * when no row exists for the uuid, the UPDATE changes zero rows and the future still completes
     * normally.
     */
    public CompletableFuture<Void> setStat(UUID uuid, String stat, double value) {
        CompletableFuture<Void> future = new CompletableFuture<>();

        if (!ALLOWED_STATS.contains(stat)) {
            future.complete(null);
            return future;
        }

        if (databaseType == DatabaseType.YAML) {
            // Only the in-memory configuration returned by the stats loader is changed here.
            plugin.getStatsLoader().getConfig().set(uuid.toString() + "." + stat, value);
            future.complete(null);
            return future;
        }

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Connection conn = getConnection();
                if (conn == null) {
                    future.completeExceptionally(new SQLException("No database connection"));
                    return;
                }

                String query = "UPDATE " + tablePrefix + "players SET " + stat + " = ? WHERE uuid = ?";
                try (PreparedStatement stmt = conn.prepareStatement(query)) {
                    stmt.setDouble(1, value);
                    stmt.setString(2, uuid.toString());
                    stmt.executeUpdate();
                    future.complete(null);
                }
            } catch (SQLException e) {
                future.completeExceptionally(e);
            }
        });

        return future;
    }

    /**
     * Adds amount to the current value, and a negative amount subtracts. For example, kills of 4
     * with an amount of 1 becomes 5.
     */
    public CompletableFuture<Void> incrementStat(UUID uuid, String stat, double amount) {
        CompletableFuture<Void> future = new CompletableFuture<>();

        if (!ALLOWED_STATS.contains(stat)) {
            future.complete(null);
            return future;
        }

        if (databaseType == DatabaseType.YAML) {
            FileConfiguration statsConfig = plugin.getStatsLoader().getConfig();
            // A read-modify-write on the configuration in which a missing value counts as 0, so
            // the first increment of 1 stores 1.0.
            double current = statsConfig.getDouble(uuid.toString() + "." + stat, 0);
            statsConfig.set(uuid.toString() + "." + stat, current + amount);
            future.complete(null);
            return future;
        }

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Connection conn = getConnection();
                if (conn == null) {
                    future.completeExceptionally(new SQLException("No database connection"));
                    return;
                }

                // The addition happens inside the single UPDATE (stat = stat + ?), so concurrent
                // async increments do not overwrite each other's results in the database. As with
                // setStat, nothing changes when the row does not exist.
                String query = "UPDATE " + tablePrefix + "players SET " + stat + " = " + stat + " + ? WHERE uuid = ?";
                try (PreparedStatement stmt = conn.prepareStatement(query)) {
                    stmt.setDouble(1, amount);
                    stmt.setString(2, uuid.toString());
                    stmt.executeUpdate();
                    future.complete(null);
                }
            } catch (SQLException e) {
                future.completeExceptionally(e);
            }
        });

        return future;
    }

    /**
     * Returns up to limit players, ordered from highest to lowest stat. Both backends keep only
     * players whose stat is above 0 and who have at least one kill or death, so a player with only
     * play time is left out. An unknown stat gives an empty map. SQL errors are logged, and the
     * map holds whatever rows were read before the failure.
     */
    public CompletableFuture<Map<UUID, Double>> getTopPlayers(String stat, int limit) {
        CompletableFuture<Map<UUID, Double>> future = new CompletableFuture<>();

        if (!ALLOWED_STATS.contains(stat)) {
            future.complete(new HashMap<>());
            return future;
        }

        if (databaseType == DatabaseType.YAML) {
            future.complete(getTopPlayersYaml(stat, limit));
            return future;
        }

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // LinkedHashMap keeps the ORDER BY order for callers that iterate the result.
            Map<UUID, Double> topPlayers = new LinkedHashMap<>();

            try {
                Connection conn = getConnection();
                if (conn == null) {
                    future.complete(topPlayers);
                    return;
                }

                // For stat 'play_time' and limit 10, this selects uuid and play_time for rows with
                // play_time above 0 and either kills or deaths above 0, highest first, at most 10
                // rows.
                String query = "SELECT uuid, " + stat + " FROM " + tablePrefix + "players " +
                        "WHERE (" + stat + " > 0) AND (kills > 0 OR deaths > 0) " +
                        "ORDER BY " + stat + " DESC LIMIT ?";

                try (PreparedStatement stmt = conn.prepareStatement(query)) {
                    stmt.setInt(1, limit);
                    try (ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            UUID uuid = UUID.fromString(rs.getString("uuid"));
                            double value = rs.getDouble(stat);
                            topPlayers.put(uuid, value);
                        }
                    }
                }

                future.complete(topPlayers);
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to get top players: " + e.getMessage());
                future.complete(topPlayers);
            }
        });

        return future;
    }

    /**
     * Scans every top-level key of the stats configuration, and only 36-character keys that parse
     * as UUIDs are used. For example, with kills A=10, B=0, C=7 (each with a death) and limit 2, B
     * is dropped by the value > 0 test and the result is A=10, then C=7.
     */
    private Map<UUID, Double> getTopPlayersYaml(String stat, int limit) {
        Map<UUID, Double> topPlayers = new HashMap<>();
        FileConfiguration statsConfig = plugin.getStatsLoader().getConfig();

        for (String key : statsConfig.getKeys(false)) {
            if (key.length() == 36) {
                try {
                    UUID uuid = UUID.fromString(key);
                    double value = statsConfig.getDouble(key + "." + stat, 0);
                    double kills = statsConfig.getDouble(key + ".kills", 0);
                    double deaths = statsConfig.getDouble(key + ".deaths", 0);

                    if (value > 0 && (kills > 0 || deaths > 0)) {
                        topPlayers.put(uuid, value);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        // Sorted by value in descending order, cut to limit, and collected into a LinkedHashMap so
        // the order survives. The merge function is never used because the keys are already
        // unique.
        return topPlayers.entrySet().stream()
                .sorted(Map.Entry.<UUID, Double>comparingByValue().reversed())
                .limit(limit)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                        (e1, e2) -> e1, LinkedHashMap::new));
    }

    /**
     * This is only the kills leaderboard: players with zero kills are left out, and the values are
     * kill counts.
     */
    public CompletableFuture<Map<UUID, Double>> getAllPlayersWithStats(int limit) {
        return getTopPlayers("kills", limit);
    }

    /**
     * Maps every stored uuid to its name. YAML entries without a name get 'Unknown', and SQL
     * errors are logged and return the rows read so far. Unlike the single lookups, this does not
     * fill the caches.
     */
    public CompletableFuture<Map<UUID, String>> getAllPlayers() {
        CompletableFuture<Map<UUID, String>> future = new CompletableFuture<>();

        if (databaseType == DatabaseType.YAML) {
            Map<UUID, String> players = new HashMap<>();
            FileConfiguration statsConfig = plugin.getStatsLoader().getConfig();

            for (String key : statsConfig.getKeys(false)) {
                if (key.length() == 36) {
                    try {
                        UUID uuid = UUID.fromString(key);
                        String name = statsConfig.getString(key + ".name", "Unknown");
                        players.put(uuid, name);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
            future.complete(players);
            return future;
        }

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            Map<UUID, String> players = new HashMap<>();

            try {
                Connection conn = getConnection();
                if (conn == null) {
                    future.complete(players);
                    return;
                }

                String query = "SELECT uuid, name FROM " + tablePrefix + "players";
                try (PreparedStatement stmt = conn.prepareStatement(query);
                     ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        UUID uuid = UUID.fromString(rs.getString("uuid"));
                        String name = rs.getString("name");
                        players.put(uuid, name);
                    }
                }

                future.complete(players);
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to get all players: " + e.getMessage());
                future.complete(players);
            }
        });

        return future;
    }

    /**
     * Resolves a name from the cache first, ignoring case, and the cache is checked for YAML too.
     * A null or empty name completes with null, as do a name that is not found and any SQL error.
     * A database hit is cached under the lowercased name, but only in the name-to-uuid direction.
     */
    public CompletableFuture<UUID> getUUIDFromName(String playerName) {
        CompletableFuture<UUID> future = new CompletableFuture<>();

        if (playerName == null || playerName.isEmpty()) {
            future.complete(null);
            return future;
        }

        UUID cached = nameToUUIDCache.get(playerName.toLowerCase());
        if (cached != null) {
            future.complete(cached);
            return future;
        }

        if (databaseType == DatabaseType.YAML) {
            future.complete(getUUIDFromNameYaml(playerName));
            return future;
        }

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Connection conn = getConnection();
                if (conn == null) {
                    future.complete(null);
                    return;
                }

                // Compared with = on the spelling given; whether case matters here depends on the
                // database's collation, unlike the cache and YAML lookups.
                String query = "SELECT uuid FROM " + tablePrefix + "players WHERE name = ?";
                try (PreparedStatement stmt = conn.prepareStatement(query)) {
                    stmt.setString(1, playerName);
                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            UUID uuid = UUID.fromString(rs.getString("uuid"));

                            nameToUUIDCache.put(playerName.toLowerCase(), uuid);

                            future.complete(uuid);
                        } else {
                            future.complete(null);
                        }
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to get UUID from name: " + e.getMessage());
                future.complete(null);
            }
        });

        return future;
    }

    /**
     * A linear scan of all 36-character keys that compares each stored name without regard to
     * case. The first matching key that parses as a UUID wins and is cached.
     */
    private UUID getUUIDFromNameYaml(String playerName) {
        FileConfiguration statsConfig = plugin.getStatsLoader().getConfig();

        for (String key : statsConfig.getKeys(false)) {
            if (key.length() == 36) {
                String storedName = statsConfig.getString(key + ".name", "");
                if (storedName.equalsIgnoreCase(playerName)) {
                    try {
                        UUID uuid = UUID.fromString(key);
                        nameToUUIDCache.put(playerName.toLowerCase(), uuid);
                        return uuid;
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resolves a uuid to a name from the cache, then from YAML or SQL. A null uuid, a miss or a
     * failure yields the literal 'Unknown'. SQL hits go into both caches, while YAML hits are not
     * cached.
     */
    public CompletableFuture<String> getPlayerName(UUID uuid) {
        CompletableFuture<String> future = new CompletableFuture<>();

        if (uuid == null) {
            future.complete("Unknown");
            return future;
        }

        String cached = uuidToNameCache.get(uuid);
        if (cached != null) {
            future.complete(cached);
            return future;
        }

        if (databaseType == DatabaseType.YAML) {
            String name = plugin.getStatsLoader().getConfig().getString(uuid.toString() + ".name", "Unknown");
            future.complete(name);
            return future;
        }

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Connection conn = getConnection();
                if (conn == null) {
                    future.complete("Unknown");
                    return;
                }

                String query = "SELECT name FROM " + tablePrefix + "players WHERE uuid = ?";
                try (PreparedStatement stmt = conn.prepareStatement(query)) {
                    stmt.setString(1, uuid.toString());
                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            String name = rs.getString("name");
                            addToCache(uuid, name);
                            future.complete(name);
                        } else {
                            future.complete("Unknown");
                        }
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to get player name: " + e.getMessage());
                future.complete("Unknown");
            }
        });

        return future;
    }

    /**
     * Sets all nine stat columns to zero in every row and keeps the uuids and names, so players
     * stay resolvable by name. For YAML it completes without changing anything.
     */
    public CompletableFuture<Void> resetAllStats() {
        CompletableFuture<Void> future = new CompletableFuture<>();

        if (databaseType == DatabaseType.YAML) {
            future.complete(null);
            return future;
        }

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Connection conn = getConnection();
                if (conn == null) {
                    future.completeExceptionally(new SQLException("No database connection"));
                    return;
                }

                String query = "UPDATE " + tablePrefix + "players SET " +
                        "kills = 0, deaths = 0, pvp_kills = 0, pve_kills = 0, " +
                        "killstreak = 0, highest_killstreak = 0, play_time = 0, " +
                        "pvp_deaths = 0, pve_deaths = 0";

                try (PreparedStatement stmt = conn.prepareStatement(query)) {
                    int affected = stmt.executeUpdate();
                    plugin.getLogger().info("Reset statistics for " + affected + " players");
                    future.complete(null);
                }
            } catch (SQLException e) {
                future.completeExceptionally(e);
            }
        });

        return future;
    }

    /**
     * A fire-and-forget rename: no future is returned, failures are only logged, and the cache is
     * updated only after the UPDATE has run. A uuid with no row gets no insert, though the cache
     * still records the name.
     */
    public void updatePlayerName(UUID uuid, String name) {
        if (databaseType == DatabaseType.YAML) return;

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Connection conn = getConnection();
                if (conn == null) return;

                String query = "UPDATE " + tablePrefix + "players SET name = ? WHERE uuid = ?";
                try (PreparedStatement stmt = conn.prepareStatement(query)) {
                    stmt.setString(1, name);
                    stmt.setString(2, uuid.toString());
                    stmt.executeUpdate();

                    addToCache(uuid, name);
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to update player name: " + e.getMessage());
            }
        });
    }

    /**
     * Copies the backing file into the data folder under a timestamped name; for MySQL it only
     * logs a message.
     */
    public void backupDatabase() {
        if (databaseType == DatabaseType.YAML) {
            backupYamlFile("stats.yml");
            plugin.getLogger().info("YAML database backed up successfully");
        } else if (databaseType == DatabaseType.SQLITE) {
            backupSQLiteDatabase();
        } else if (databaseType == DatabaseType.MYSQL) {
            plugin.getLogger().info("MySQL backup not implemented automatically. Use your database tools.");
        }
    }

    private void backupYamlFile(String filename) {
        try {
            File original = new File(plugin.getDataFolder(), filename);
            if (!original.exists()) return;

            // Milliseconds since the epoch keep successive backups apart; for example 'stats.yml'
            // becomes 'stats_backup_<millis>.yml'. A missing source file returns quietly without
            // logging.
            String timestamp = String.valueOf(System.currentTimeMillis());
            String backupName = filename.replace(".yml", "_backup_" + timestamp + ".yml");
            File backup = new File(plugin.getDataFolder(), backupName);

            Files.copy(original.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().info("Backup created: " + backupName);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to backup YAML file: " + e.getMessage());
        }
    }

    private void backupSQLiteDatabase() {
        try {
            File original = new File(plugin.getDataFolder(), sqliteFilename);
            if (!original.exists()) return;

            String timestamp = String.valueOf(System.currentTimeMillis());
            // For example 'database.db' becomes 'database_backup_<millis>.db'. The file is copied
            // while the connection stays open.
            String backupName = sqliteFilename.replace(".db", "_backup_" + timestamp + ".db");
            File backup = new File(plugin.getDataFolder(), backupName);

            Files.copy(original.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().info("SQLite backup created: " + backupName);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to backup SQLite database: " + e.getMessage());
        }
    }

    /**
     * For SQL it closes the connection and clears connected through closeConnection.
     */
    public void disconnect() {
        if (databaseType == DatabaseType.YAML) {
            return;
        }
        closeConnection();
        plugin.getLogger().info("Disconnected from " + databaseType + " database");
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    /**
     * Cleared only when a method or the heartbeat notices that the connection is closed, so it can
     * briefly report true for a connection that has already dropped.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Once true it stays true in this class, which is what makes loadConfig keep the current type.
     */
    public boolean isInitialized() {
        return initialized;
    }
}
