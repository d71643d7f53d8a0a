/*
 * Checks the player-facing stats commands and /ndpsinfo on a fresh server per test, always started
 * from the same fixture. In that fixture Steve is an operator who has killed Alex twice and one
 * zombie, and Alex is a plain player. Each test compares chat lines, tagged with the player or
 * console that receives them, against the plug-in's message texts. The same commands are also sent
 * from the console or from a non-op to hit the sender and permission checks.
 */
package cz.galremex.ndplayerstats.nDplayerStats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /stats, /statsgui, /resetstats and /ndpsinfo, and their permission and player checks. */
class CommandsTest {

    @TempDir
    Path dir;

    private Host host;

    @BeforeEach
    void startWithTwoKills() throws Exception {
        host = new Host(dir);
        host.start();
        // Gives Steve 3 kills (2 PvP, 1 PvE) and 0 deaths, and gives Alex 2 PvP deaths.
        host.run("join Steve", "join Alex", "op Steve", "death Alex Steve", "death Alex Steve", "mobkill Steve ZOMBIE");
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void statsShowsTheConfiguredLines() {
        // Alex has no kills over 2 deaths, so K/D is 0.00, and with Steve's 3 kills ahead Alex
        // ranks #2.
        assertEquals("""
                [Steve] [NDStats] Statistics of Alex:
                [Steve] Kills: 0 (PvP 0, PvE 0)
                [Steve] Deaths: 2 (PvP 2, PvE 0)
                [Steve] K/D: 0.00
                [Steve] Killstreak: 0 (highest 0)
                [Steve] Play time: 0m
                [Steve] Rank: #2
                """, host.run("Steve: /stats Alex"));
        String steve = host.run("Steve: /stats Steve");
        // The zombie kill adds to kills but not to the streak, which stays at the 2 PvP kills.
        // With no deaths, K/D shows the kill count, 3.00.
        assertTrue(steve.contains("Kills: 3 (PvP 2, PvE 1)") && steve.contains("Killstreak: 2 (highest 2)")
                && steve.contains("K/D: 3.00") && steve.contains("Rank: #1"), steve);

        assertEquals("[Steve] [NDStats] Usage: /stats <player>\n", host.run("Steve: /stats"));
        // The console may not use /stats even though it holds every permission.
        assertEquals("[console] [NDStats] This command can only be used by players!\n", host.run("/stats Steve"));
        // The target must be online, so an unknown name is refused.
        assertTrue(host.run("Steve: /stats Nobody").contains("is not online"));
    }

    @Test
    void statsGuiShowsTheTargetCancelsClicksAndRefreshesOnTheHead() {
        String out = host.run("Steve: /statsgui Alex");
        // The output lists the opened inventory and its slots, which lets the assertions read item
        // names and lore.
        assertTrue(out.startsWith("[Steve] [NDStats] Opening statistics of Alex...\n[Steve] opened inventory: Alex statistics\n"), out);
        assertTrue(out.contains("slot 4: PLAYER_HEAD 'Alex' [Click to refresh, , Play Time: 0m]"), out);
        assertTrue(out.contains("slot 13: SKELETON_SKULL 'Deaths' [Total deaths: 2, PvP deaths: 2, PvE deaths: 0, K/D Ratio: 0.00]"), out);

        // A click on any other slot is cancelled and does nothing else.
        assertEquals("[click] cancelled\n", host.run("click Steve 11"));
        host.run("death Alex");
        // After Alex dies once more, a click on the head in slot 4 redraws the menu with 3 deaths
        // and sends the refresh message, and the click is still cancelled.
        out = host.run("click Steve 4");
        assertTrue(out.contains("slot 13: SKELETON_SKULL 'Deaths' [Total deaths: 3,") && out.endsWith("[Steve] Statistics refreshed!\n[click] cancelled\n"), out);

        assertEquals("[Steve] [NDStats] Player Nobody is not online.\n", host.run("Steve: /statsgui Nobody"));
        assertEquals("[console] [NDStats] This command can only be used by players!\n", host.run("/statsgui Alex"));
    }

    @Test
    void resetStatsZeroesAStoredPlayerAndTellsThem() {
        // The offline Al is reset, not the online Alex whose name starts with "Al".
        host.run("join Al", "death Al", "quit Al");
        assertEquals("[Steve] [NDStats] Statistics of Al have been reset.\n", host.run("Steve: /resetstats Al"));
        // The player_<name> placeholders read stored players whether they are online or not, which
        // is how the offline Al can be checked.
        assertEquals("[papi] 2 0\n", host.run("papi Steve %ndplayerstats_player_Alex_deaths% %ndplayerstats_player_Al_deaths%"));

        // Resetting an online target also messages that player, which the offline Al could not
        // receive.
        String out = host.run("Steve: /resetstats Alex");
        assertEquals("[Steve] [NDStats] Statistics of Alex have been reset.\n"
                + "[Alex] Your statistics have been reset by an administrator.\n", out);
        // With no kills and no deaths, K/D reads 0.00.
        assertEquals("[papi] 0 0.00\n", host.run("papi Alex %ndplayerstats_deaths% %ndplayerstats_kd%"));
        assertTrue(host.run("Steve: /stats Alex").contains("Deaths: 0 (PvP 0, PvE 0)"));

        assertEquals("[Steve] [NDStats] Player Nobody was not found.\n", host.run("Steve: /resetstats Nobody"));
        assertEquals("[Alex] [NDStats] You don't have permission to use this command!\n", host.run("Alex: /resetstats Steve"));
        // Steve's 3 kills survive both resets, so a reset touches only its target.
        assertEquals("[papi] 3\n", host.run("papi Steve %ndplayerstats_all_kills%"));
    }

    @Test
    void ndpsInfoShowsTheOlderInfoLinesToOps() {
        // The older info command prints four fixed lines and is also limited to operators.
        assertEquals("""
                [Steve] Plugin Information:
                [Steve] Version: 1.0.2
                [Steve] Author: ExampleAuthor
                [Steve] Description: A Minecraft plugin for tracking player statistics like kills, deaths, KD ratio, and killstreaks.
                """, host.run("Steve: /ndpsinfo"));
        assertEquals("[Alex] [NDStats] You don't have permission to use this command!\n", host.run("Alex: /ndpsinfo"));
    }
}
