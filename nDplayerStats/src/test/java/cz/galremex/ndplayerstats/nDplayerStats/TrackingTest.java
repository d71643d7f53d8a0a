/*
 * Checks how kills, deaths, streaks and play time are counted and shown through placeholders, with
 * one server per test on its own folder. Some tests seed stats.yml or config.yml before the start
 * to set play time, excluded worlds or a minimum play time. Others read stats.yml after stop to
 * see what was saved. The papi input line prints its text with every placeholder filled in for the
 * named player.
 */
package cz.galremex.ndplayerstats.nDplayerStats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrackingTest {

    /**
     * Field order for the papi lines below: kills (all, PvP, PvE), deaths (all, PvP, PvE), current
     * streak, highest streak, then K/D.
     */
    private static final String ALL = "%ndplayerstats_all_kills% %ndplayerstats_pvp_kills% %ndplayerstats_pve_kills% "
            + "%ndplayerstats_all_deaths% %ndplayerstats_pvp_deaths% %ndplayerstats_pve_deaths% "
            + "%ndplayerstats_killstreak% %ndplayerstats_highestkillstreak% %ndplayerstats_kd%";

    @TempDir
    Path dir;

    @Test
    void killsDeathsAndStreaksAreCountedAndSaved() throws Exception {
        Host host = new Host(dir);
        host.start();
        host.run("join Steve", "join Alex", "death Alex Steve", "death Alex Steve", "mobkill Steve ZOMBIE");
        // Two PvP kills and one zombie give 3 kills, 2 of them PvP, no deaths and a streak of 2.
        // K/D is 3.00 because with no deaths it equals the kill count.
        assertEquals("[papi] 3 2 1 0 0 0 2 2 3.00\n", host.run("papi Steve " + ALL));
        // Lava damage followed by a death with no killer is a PvE death. Deaths go to 1, the
        // streak drops to 0 while the highest stays 2, and K/D is 3/1 = 3.00.
        host.run("damage Steve LAVA", "death Steve");
        assertEquals("[papi] 3 2 1 1 0 1 0 2 3.00\n", host.run("papi Steve " + ALL));
        assertEquals("[papi] 0 0 0 2 2 0 0 0 0.00\n", host.run("papi Alex " + ALL));
        host.stop();

        // Read after stop, so it shows what the plug-in saved on disable.
        YamlConfiguration stats = YamlConfiguration.loadConfiguration(host.data("stats.yml").toFile());
        UUID steve = Host.uuid("Steve");
        assertEquals("Steve", stats.getString(steve + ".name"));
        assertEquals(3, stats.getInt(steve + ".kills"));
        assertEquals(2, stats.getInt(steve + ".highest_killstreak"));
        assertEquals(2, stats.getInt(Host.uuid("Alex") + ".pvp_deaths"));
    }

    @Test
    void deathsInExcludedWorldsOrBeforeTheMinimumPlaytimeAreNotTracked() throws Exception {
        Host host = new Host(dir);
        // Marks arena as an excluded world and sets a minimum play time of five minutes.
        host.config("excluded-worlds: []", "excluded-worlds: [arena]", "minimum-playtime-minutes: 0", "minimum-playtime-minutes: 5");
        // Steve is seeded with 10 minutes of play, past the minimum, while Alex starts with none.
        // The config call above has already created the data folder.
        Files.writeString(host.data("stats.yml"), Host.uuid("Steve") + ":\n  name: Steve\n  play_time: 10\n");
        host.start();
        // Steve dies in arena, then kills Alex, who is in the normal world but has no play time.
        host.run("join Steve", "join Alex", "world Steve arena", "death Steve", "death Alex Steve");
        // Neither Steve's death nor his kill counts, and the next line shows that Alex's death
        // does not count either.
        assertEquals("[papi] 0 0\n", host.run("papi Steve %ndplayerstats_deaths% %ndplayerstats_kills%"));
        assertEquals("[papi] 0\n", host.run("papi Alex %ndplayerstats_deaths%"));
        // Back in the normal world, Steve's next death counts.
        host.run("world Steve world", "death Steve");
        assertEquals("[papi] 1\n", host.run("papi Steve %ndplayerstats_deaths%"));
        host.stop();
    }

    @Test
    void killsOfTheSameVictimPastTheLimitAreNotCountedUnlessBypassed() throws Exception {
        Host host = new Host(dir);
        host.start();
        host.run("join Steve", "join Alex", "join Bob", "death Alex Steve", "death Alex Steve");
        // On the third kill of Alex, both players are told; Steve's kill does not count, but
        // Alex's death still does.
        String out = host.run("death Alex Steve");
        assertTrue(out.contains("[Steve] [NDStats] Killing Alex again so soon does not count."), out);
        assertTrue(out.contains("[Alex] [NDStats] Steve killed you too often; your death still counts."), out);
        // The cooldown keeps the next kill uncounted too.
        assertTrue(host.run("death Alex Steve").contains("does not count"));
        // Only the first two kills count, so kills and streak are both 2, while Alex has all 4
        // deaths.
        assertEquals("[papi] 2 2\n", host.run("papi Steve %ndplayerstats_kills% %ndplayerstats_killstreak%"));
        assertEquals("[papi] 4\n", host.run("papi Alex %ndplayerstats_deaths%"));

        // With the bypass permission granted, Bob's third kill of Alex prints nothing, and all
        // three of his kills count.
        host.run("perm Bob ndplayerstats.antiabuse.bypass", "death Alex Bob", "death Alex Bob");
        assertEquals("", host.run("death Alex Bob"));
        assertEquals("[papi] 3\n", host.run("papi Bob %ndplayerstats_kills%"));
        host.stop();
    }

    @Test
    void playtimeIsShownFormatted() throws Exception {
        Host host = new Host(dir);
        Files.createDirectories(host.data(""));
        Files.writeString(host.data("stats.yml"), Host.uuid("Steve") + ":\n  name: Steve\n  play_time: 59\n"
                + Host.uuid("Alex") + ":\n  name: Alex\n  play_time: 125\n"
                + Host.uuid("Bob") + ":\n  name: Bob\n  play_time: 1500\n");
        host.start();
        host.run("join Steve", "join Alex", "join Bob");
        // Play time is stored in minutes: 59 stays 59m, 125 becomes 2h 5m, and 1500 is 25 hours,
        // shown as 1d 1h with the zero minutes left out.
        assertEquals("[papi] 59m\n", host.run("papi Steve %ndplayerstats_playtime%"));
        assertEquals("[papi] 2h 5m\n", host.run("papi Alex %ndplayerstats_playtime%"));
        // playtime_minutes gives the raw stored number.
        assertEquals("[papi] 1d 1h 1500\n", host.run("papi Bob %ndplayerstats_playtime% %ndplayerstats_playtime_minutes%"));
        host.stop();
    }

    @Test
    void placeholdersServeRanksTopListsAndOtherPlayers() throws Exception {
        Host host = new Host(dir);
        host.start();
        // Steve has 3 kills and 1 death, Alex has 1 kill and 2 deaths, and Bob has 0 kills and 1
        // death.
        host.run("join Steve", "join Alex", "join Bob", "death Alex Steve", "death Alex Steve", "death Bob Steve", "death Steve Alex");
        // Ranks and top lists follow kills (Steve 3, Alex 1). deaths_1 is Alex with 2, kd_1 is
        // Steve, and an unknown placeholder is left exactly as written.
        assertEquals("[papi] [#1] 1 Steve Alex Alex Steve 2 [#2] %ndplayerstats_nothing%\n", host.run("papi Bob "
                + "%ndplayerstats_player_Steve_rank% %ndplayerstats_player_Alex_kills% %ndplayerstats_kills_1% %ndplayerstats_kills_2% "
                + "%ndplayerstats_deaths_1% %ndplayerstats_kd_1% %ndplayerstats_player_Alex_deaths% "
                + "%ndplayerstats_player_Alex_rank% %ndplayerstats_nothing%"));
        // rank wraps the position in [# ] and rank_number gives it bare; Bob is third.
        assertEquals("[papi] [#3] 3\n", host.run("papi Bob %ndplayerstats_rank% %ndplayerstats_rank_number%"));

        host.config("ranks:\n  enabled: true", "ranks:\n  enabled: false");
        host.run("/ndps reload");
        // With ranks off, the rank placeholder becomes empty, as the pipes around it show, while
        // kills still resolves to 0.
        assertEquals("[papi] ||0\n", host.run("papi Bob |%ndplayerstats_rank%|%ndplayerstats_kills%"));
        host.stop();
    }
}
