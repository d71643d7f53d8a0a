/*
 * Plays one fixed session against each storage backend, restarts the server, and checks that the
 * numbers come back through commands, placeholders and the GUI. The backend is chosen by rewriting
 * database.type in config.yml before the first start. The MySQL test needs a reachable MySQL
 * server and clears its own table first. The last test points MySQL at a closed port and expects
 * the plug-in to turn itself off.
 */
package cz.galremex.ndplayerstats.nDplayerStats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each backend keeps a new player's stats across a restart; a storage that cannot connect disables the plug-in. */
class StorageTest {

    /**
     * The MySQL test opens its own connections here, outside the plug-in, to clear the table
     * before the run and read the rows after it.
     */
    private static final String MYSQL = "jdbc:mysql://127.0.0.1:3306/test?useSSL=false&allowPublicKeyRetrieval=true";

    @TempDir
    Path dir;

    /** Plays the same kills and deaths, restarts, and checks that /stats, placeholders and the GUI still show them. */
    private void playRestartAndCheck(Host host) throws Exception {
        host.start();
        // Steve kills Alex twice, dies with no killer, then kills a zombie. His streak ends at 0
        // after a highest of 2, because the later zombie kill does not add to it.
        host.run("join Steve", "join Alex", "death Alex Steve", "death Alex Steve", "death Steve", "mobkill Steve ZOMBIE");
        host.stop();

        // A second start on the same folder must read back what the first one saved on stop.
        host.start();
        // Steve is made op again because the server keeps ops only in memory, and every start
        // builds a new server.
        host.run("join Steve", "join Alex", "op Steve");
        String stats = host.run("Steve: /stats Steve");
        assertTrue(stats.contains("Kills: 3 (PvP 2, PvE 1)") && stats.contains("Deaths: 1 (PvP 0, PvE 1)")
                && stats.contains("Killstreak: 0 (highest 2)"), stats);
        // Alex has 2 deaths and no kills and leads the deaths list, so deaths_1 names Alex.
        assertEquals("[papi] 2 0 Alex\n", host.run("papi Alex %ndplayerstats_deaths% %ndplayerstats_kills% %ndplayerstats_deaths_1%"));
        assertTrue(host.run("Steve: /statsgui Alex").contains("[Total deaths: 2, PvP deaths: 2,"));
        host.stop();
    }

    @Test
    void yamlKeepsStatsAcrossARestartAndAutosaves() throws Exception {
        Host host = new Host(dir);
        playRestartAndCheck(host);

        host.start();
        host.run("join Steve", "mobkill Steve ZOMBIE");
        // Stats are stored in stats.yml under the player's UUID, for example <uuid>.kills.
        String steveKills = Host.uuid("Steve") + ".kills";
        // The new zombie kill is still only in memory, so the file keeps the 3 that were saved on
        // the last stop.
        assertEquals(3, YamlConfiguration.loadConfiguration(host.data("stats.yml").toFile()).getInt(steveKills));
        // Advancing the scheduler by 6000 ticks runs the autosave, after which the file holds 4.
        host.run("tick 6000");
        assertEquals(4, YamlConfiguration.loadConfiguration(host.data("stats.yml").toFile()).getInt(steveKills));
        host.stop();
    }

    @Test
    void sqliteKeepsStatsAcrossARestart() throws Exception {
        Host host = new Host(dir);
        host.config("type: YAML", "type: SQLITE");
        playRestartAndCheck(host);
        // The SQLite data lands in database.db in the data folder.
        assertTrue(Files.size(host.data("database.db")) > 0);
    }

    @Test
    void mysqlKeepsStatsAcrossARestart() throws Exception {
        // Dropping the table first removes rows from earlier runs, so the ordered query below sees
        // only this run's two players.
        try (Connection connection = DriverManager.getConnection(MYSQL, "root", "");
             Statement statement = connection.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS ndpstest_players");
        }
        Host host = new Host(dir);
        // The prefix becomes ndpstest_, which is why the table queried below is ndpstest_players.
        host.config("type: YAML", "type: MYSQL", "host: localhost", "host: 127.0.0.1",
                "database: mc_server", "database: test", "table-prefix: ndps_", "table-prefix: ndpstest_");
        playRestartAndCheck(host);

        try (Connection connection = DriverManager.getConnection(MYSQL, "root", "");
             Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT name, kills, deaths FROM ndpstest_players ORDER BY name")) {
            assertTrue(rows.next());
            // Rows come ordered by name: Alex with 0 kills and 2 deaths, then Steve with 3 and 1.
            assertEquals("Alex 0 2", rows.getString(1) + " " + rows.getInt(2) + " " + rows.getInt(3));
            assertTrue(rows.next());
            assertEquals("Steve 3 1", rows.getString(1) + " " + rows.getInt(2) + " " + rows.getInt(3));
        }
    }

    @Test
    void aStorageThatCannotConnectDisablesThePlugin() throws Exception {
        Host host = new Host(dir);
        // Nothing is expected to listen for MySQL on local port 1, so the connection fails while
        // the plug-in is being enabled.
        host.config("type: YAML", "type: MYSQL", "host: localhost", "host: 127.0.0.1", "port: 3306", "port: 1");
        String out = host.start();
        assertTrue(out.contains("[console] [NDStats] Failed to connect to database!\n"
                + "[console] Check console for details.\n"
                + "[console] Configured database type: MYSQL\n"), out);
        host.run("join Steve", "op Steve");
        // The plug-in has disabled itself, so its commands are gone and the server gives its
        // generic unknown-command reply.
        assertEquals("[Steve] Unknown command. Type \"/help\" for help.\n", host.run("Steve: /stats Steve"));
        host.stop();
    }
}
