/*
 * Wraps one server for a test. start builds it on the given folder and loads the compiled plug-in,
 * run feeds it input lines, and stop disables it. Each of them returns everything printed since
 * the previous call. All output goes into one buffer that every call drains, so each returned
 * string holds only that step's lines. Helpers locate files in the plug-in's data folder, rewrite
 * config.yml by text replacement, and compute the UUIDs the server gives players.
 */
package cz.galremex.ndplayerstats.nDplayerStats;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Server;

/**
 * Test helper: drives the stand-in host in-process with its input lines, on the compiled plug-in
 * (target/classes), and hands back what each step printed with colour codes removed.
 */
final class Host {

    private final Path folder;
    private final boolean placeholderApi;
    /**
     * Shared by every call: the server prints into it and take empties it.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private Server server;

    Host(Path folder, boolean placeholderApi) {
        this.folder = folder;
        this.placeholderApi = placeholderApi;
    }

    Host(Path folder) {
        this(folder, true);
    }

    String start() throws Exception {
        // Auto-flush is on, so each println reaches the buffer before take reads it. A Host can be
        // started again after stop, each time with a new server on the same folder.
        server = new Server(folder.toFile(), new PrintStream(buffer, true, StandardCharsets.UTF_8), placeholderApi);
        // The plug-in is loaded from the build output, so it has to be compiled before the tests
        // run.
        server.load(new File("target/classes"));
        return take();
    }

    String run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
        return take();
    }

    String stop() {
        server.stop();
        return take();
    }

    private String take() {
        // Removes each section sign together with the one character after it, the colour or format
        // code, so the expected texts can be written without them.
        String text = buffer.toString(StandardCharsets.UTF_8).replaceAll("\u00a7.", "");
        buffer.reset();
        return text;
    }

    Path data(String name) {
        // An empty name gives the data folder itself.
        return folder.resolve("plugins/nDplayerStats/" + name);
    }

    /** Writes config.yml before a start: the shipped one, each pair's first text replaced. */
    void config(String... pairs) throws IOException {
        Path config = data("config.yml");
        // Once the plug-in has written its own config.yml, edits build on that copy, which lets a
        // test change a setting after start and then run /ndps reload.
        String text = Files.exists(config) ? Files.readString(config) : Files.readString(Path.of("target/classes/config.yml"));
        // Pairs are read as find, then replace. Only the first match of each find text changes,
        // and a find text that is absent makes substring throw, because indexOf returns -1.
        for (int i = 0; i < pairs.length; i += 2) {
            int at = text.indexOf(pairs[i]);
            text = text.substring(0, at) + pairs[i + 1] + text.substring(at + pairs[i].length());
        }
        // The data folder may not exist yet when this runs before the first start.
        Files.createDirectories(config.getParent());
        Files.writeString(config, text);
    }

    static UUID uuid(String name) {
        // Uses the same formula as the server's join, so the keys in stats.yml can be predicted
        // from a name.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
