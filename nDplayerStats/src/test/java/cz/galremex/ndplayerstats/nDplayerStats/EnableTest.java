/*
 * Checks start-up with and without PlaceholderAPI present. The plug-in must create its three data
 * files, either announce the placeholder hook or warn that it is missing, and keep counting stats
 * in both cases.
 */
package cz.galremex.ndplayerstats.nDplayerStats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnableTest {

    @TempDir
    Path dir;

    @Test
    void enableMakesTheFilesAndRegistersListenersCommandsAndExpansion() throws Exception {
        Host host = new Host(dir);
        String out = host.start();
        // Both lines are printed as the plug-in registers its placeholder expansion.
        assertTrue(out.contains("[console] [NDStats] PlaceholderAPI support enabled!"), out);
        assertTrue(out.contains("[console] Use %ndplayerstats_all_kills%"), out);
        for (String file : new String[]{"config.yml", "messages.yml", "stats.yml"}) {
            assertTrue(Files.exists(host.data(file)), file);
        }

        // A zombie kill that then shows through the placeholder proves the expansion answers
        // requests.
        host.run("join Steve", "mobkill Steve ZOMBIE");
        assertEquals("[papi] 1\n", host.run("papi Steve %ndplayerstats_all_kills%"));
        assertTrue(host.run("Steve: /stats Steve").contains("[Steve] [NDStats] Statistics of Steve:"));
        host.stop();
    }

    @Test
    void withoutPlaceholderApiTheWarningIsLoggedAndTheRestWorks() throws Exception {
        // false starts the server without PlaceholderAPI, so no expansion can register.
        Host host = new Host(dir, false);
        String out = host.start();
        assertTrue(out.contains("WARNING: PlaceholderAPI not found, plugin functionality may be limited!"), out);
        assertFalse(out.contains("PlaceholderAPI support enabled"), out);

        host.run("join Steve", "death Steve");
        // A death with no killer counts as PvE.
        assertTrue(host.run("Steve: /stats Steve").contains("Deaths: 1 (PvP 0, PvE 1)"));
        host.stop();
    }
}
