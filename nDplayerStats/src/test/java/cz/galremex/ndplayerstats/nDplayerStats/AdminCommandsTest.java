/*
 * Checks the admin and leaderboard commands end to end on a fresh server for each test, comparing
 * the chat output with colour codes already stripped. Every test starts from the fixture built in
 * startWithKills, whose kills and deaths give all the expected numbers below, and the server is
 * stopped afterwards. Steve is the only operator, so Bob's lines double as permission checks.
 * Quitting a player before a command tests the paths that read stored players rather than online
 * ones.
 */
package cz.galremex.ndplayerstats.nDplayerStats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /ndps, /leaderboard and /resetstatsall. */
class AdminCommandsTest {

    /**
     * JUnit gives each test its own empty folder, so stats.yml, config.yml and backups never carry
     * over between tests.
     */
    @TempDir
    Path dir;

    private Host host;

    @BeforeEach
    void startWithKills() throws Exception {
        host = new Host(dir);
        host.start();
        // Afterwards Steve has 3 kills (Alex twice, Bob once) and 1 death, Alex has 1 kill and 2
        // deaths, and Bob has 0 kills and 2 deaths, one of them with no killer and so PvE. Steve
        // kills Alex only twice, so no kill here reaches the repeat-victim limit that TrackingTest
        // triggers on the third.
        host.run("join Steve", "join Alex", "join Bob", "op Steve",
                "death Alex Steve", "death Alex Steve", "death Bob Steve", "death Steve Alex", "death Bob");
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void ndpsHelpInfoLookupAndUnknown() {
        String help = host.run("Steve: /ndps");
        assertTrue(help.startsWith("[Steve] === NDPlayerStats Admin ===\n[Steve] /ndps reload - Reload config\n"), help);
        // The help block is expected to be exactly seven lines, and the bare command must print
        // the same text as the help subcommand.
        assertEquals(7, help.lines().count());
        assertEquals(help, host.run("Steve: /ndps help"));

        assertEquals("""
                [Steve] === NDPlayerStats Info ===
                [Steve] Version: 1.0.2
                [Steve] Author: ExampleAuthor
                [Steve] Database: YAML
                [Steve] Ranks: enabled
                [Steve] PlaceholderAPI: hooked
                """, host.run("Steve: /ndps info"));

        // Alex goes offline first, so lookup has to find the player among stored stats; the header
        // expects the name-based UUID that Host.uuid derives.
        host.run("quit Alex");
        String lookup = host.run("Steve: /ndps lookup Alex");
        assertTrue(lookup.startsWith("[Steve] [NDStats] Lookup of Alex (" + Host.uuid("Alex") + ")\n[Steve] Kills: 1 (PvP 1, PvE 0)\n"), lookup);
        // Rank #2 follows from ordering by kills: Steve 3, Alex 1, Bob 0.
        assertTrue(lookup.contains("Deaths: 2 (PvP 2, PvE 0)") && lookup.contains("Rank: #2"), lookup);
        // An unseen name, a missing argument, an unknown subcommand and a non-op sender each get
        // their own one-line reply.
        assertEquals("[Steve] [NDStats] Player Nobody was not found.\n", host.run("Steve: /ndps lookup Nobody"));
        assertEquals("[Steve] [NDStats] Usage: /ndps lookup <player>\n", host.run("Steve: /ndps lookup"));
        assertEquals("[Steve] Unknown command. Use /ndps help\n", host.run("Steve: /ndps frobnicate"));
        assertEquals("[Bob] [NDStats] You don't have permission to use this command!\n", host.run("Bob: /ndps info"));
    }

    @Test
    void ndpsReloadReadsTheFilesAgainAndWarnsOfADatabaseChange() throws Exception {
        // Both the database type in config.yml and a line in messages.yml are edited on disk
        // before the reload.
        host.config("type: YAML", "type: SQLITE");
        Files.writeString(host.data("messages.yml"), Files.readString(host.data("messages.yml"))
                .replace("Configuration reloaded!", "Reloaded again!"));
        // Log lines tagged with the plug-in name are removed before comparing, which leaves only
        // chat. The change of database type is only warned about, while the edited message is
        // already in use, so messages are reloaded but the storage backend is kept until a
        // restart.
        assertEquals("""
                [console] [NDStats] database.type changed from YAML to SQLITE.
                [console] Database type changes require server restart!
                [console] Still using: YAML
                [console] [NDStats] Reloaded again!
                """, host.run("/ndps reload").replaceAll("\\[nDplayerStats].*\n", ""));
        // Confirms that the running backend really stayed YAML after the reload.
        assertTrue(host.run("Steve: /ndps info").contains("Database: YAML"));
    }

    @Test
    void ndpsUpdateComparesTheLatestReleaseWithThisVersion() throws Exception {
        // A one-element array lets the handler lambda read a tag that the test changes between
        // requests; a plain local could not be reassigned, because lambdas capture only
        // effectively final locals.
        String[] tag = {"v1.0.3"};
        // Port 0 asks the system for any free port, which is read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/latest", exchange -> {
            byte[] body = ("{\"tag_name\": \"" + tag[0] + "\", \"name\": \"release\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The shipped config has an empty update url, so pointing it at this server and
            // reloading makes /ndps update query it.
            host.config("url: ''", "url: http://127.0.0.1:" + server.getAddress().getPort() + "/latest");
            host.run("/ndps reload");
            // Tag v1.0.3 is newer than the running 1.0.2, and the reply shows the version without
            // the leading v.
            assertEquals("[Steve] Checking for updates...\n[Steve] [NDStats] A new version is available: 1.0.3\n", host.run("Steve: /ndps update"));
            tag[0] = "v1.0.2";
            assertEquals("[Steve] Checking for updates...\n[Steve] [NDStats] You are running the latest version.\n", host.run("Steve: /ndps update"));
            // This tag closes the JSON string early, so the body is no longer a valid JSON object
            // and the check has to fail.
            tag[0] = "\", \"broken";
            assertTrue(host.run("Steve: /ndps update").endsWith("[Steve] Failed to check for updates. Check console for details.\n"));
        } finally {
            server.stop(0);
        }

        // Binding a socket to port 0 and closing it at once yields a port that nothing listens on,
        // so the next request is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Swaps the old port in the stored url for the closed one; the server above is stopped,
        // but its address still reports the port it had.
        host.config(":" + server.getAddress().getPort() + "/", ":" + closedPort + "/");
        host.run("/ndps reload");
        String out = host.run("Steve: /ndps update");
        // The refused connection is logged as a warning naming the exception class, while the
        // player sees only the generic failure line.
        assertTrue(out.contains("WARNING: Update check failed: java.net.ConnectException"), out);
        assertTrue(out.endsWith("[Steve] Failed to check for updates. Check console for details.\n"), out);
    }

    @Test
    void leaderboardRanksByKillsAndKd() throws Exception {
        String kills = host.run("Steve: /leaderboard");
        // Ranks follow kills (3, 1, 0). Rows past the last player are still printed, with a dash
        // for the name and 0 kills.
        assertTrue(kills.startsWith("[Steve] #1 Steve - 3 kills\n[Steve] #2 Alex - 1 kills\n[Steve] #3 Bob - 0 kills\n[Steve] #4 - - 0 kills\n"), kills);
        // Ten rows in all: three players and seven empty ones.
        assertEquals(10, kills.lines().count());
        // Kills is the default type, and Bob, who is not an op, gets the same board.
        assertEquals(kills.replace("[Steve]", "[Bob]"), host.run("Bob: /leaderboard kills"));
        String kd = host.run("Bob: /leaderboard kd");
        // K/D is shown with two decimals for players: Steve 3/1 = 3.00, Alex 1/2 = 0.50, Bob 0/2 =
        // 0.00. Empty rows print a bare 0.
        assertTrue(kd.startsWith("[Bob] #1 Steve - K/D 3.00\n[Bob] #2 Alex - K/D 0.50\n[Bob] #3 Bob - K/D 0.00\n[Bob] #4 - - K/D 0\n"), kd);
        // Only kills and kd are accepted as types; anything else prints the usage line.
        assertEquals("[Bob] [NDStats] Usage: /leaderboard [kills|kd]\n", host.run("Bob: /leaderboard deaths"));

        // Only the first match of the find text is replaced, so the parent key and indentation are
        // included to hit the leaderboard flag and not another enabled key such as the ranks one.
        host.config("leaderboard:\n  enabled: true", "leaderboard:\n  enabled: false");
        host.run("/ndps reload");
        assertEquals("[Bob] [NDStats] The leaderboard is currently disabled!\n", host.run("Bob: /leaderboard"));
    }

    @Test
    void leaderboardWithNobodyYet(@TempDir Path empty) throws Exception {
        // Its own folder means no stored stats at all; it is stopped here by hand because the
        // AfterEach stops only the fixture host.
        Host fresh = new Host(empty);
        fresh.start();
        fresh.run("join Steve");
        // Steve has joined but has neither kills nor deaths, which is not enough to appear, so
        // even the kd board gives the empty message instead of dash rows.
        assertEquals("[Steve] No players with statistics yet!\n", fresh.run("Steve: /leaderboard kd"));
        fresh.stop();
    }

    @Test
    void resetStatsAllWarnsThenBacksUpAndZeroesEveryone() throws IOException {
        // Without confirm nothing is reset; only the warning is shown.
        assertEquals("""
                [Steve] WARNING: This will reset ALL player statistics!
                [Steve] This action cannot be undone!
                [Steve] Type /resetstatsall confirm to reset all stats
                """, host.run("Steve: /resetstatsall"));
        // Bob is refused even with confirm, so the confirm word cannot get around the permission.
        assertEquals("[Bob] [NDStats] You don't have permission to use this command!\n", host.run("Bob: /resetstatsall confirm"));

        // Alex is offline during the reset, so only Steve and Bob get the broadcast, yet Alex's
        // stored stats are zeroed too, as the lookup below shows.
        host.run("quit Alex");
        String out = host.run("/resetstatsall confirm");
        // Sent from the console, which holds every permission on this server.
        assertTrue(out.contains("[console] [NDStats] Statistics of 6 players have been reset."), out);
        assertTrue(out.contains("[Steve] All player statistics have been reset by an administrator.")
                && out.contains("[Bob] All player statistics have been reset by an administrator."), out);
        // Exactly one file named stats_backup_, then digits, then .yml, is expected in the data
        // folder.
        try (Stream<Path> files = Files.list(host.data(""))) {
            assertEquals(1, files.filter(f -> f.getFileName().toString().matches("stats_backup_\\d+\\.yml")).count());
        }
        // The placeholders read the zeroed stats, and the leaderboard below falls back to its
        // empty message because nobody has kills or deaths left.
        assertEquals("[papi] 0 0\n", host.run("papi Steve %ndplayerstats_all_kills% %ndplayerstats_deaths%"));
        assertTrue(host.run("Steve: /ndps lookup Alex").contains("Deaths: 0 (PvP 0, PvE 0)"));
        assertEquals("[Steve] No players with statistics yet!\n", host.run("Steve: /leaderboard"));
    }
}
