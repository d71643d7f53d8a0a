package cz.galremex.ndplayerstats.nDplayerStats.libs.gson;

import cz.galremex.ndplayerstats.nDplayerStats.libs.gson.stream.JsonReader;

import java.io.IOException;

/**
 * A strategy that converts a JsonReader to a Number.
 */
public interface ToNumberStrategy {
    /**
     * Reads a number from the JSON stream.
     * 
     * @param in the JSON stream
     * @return the number read
     * @throws IOException if an I/O error occurs
     */
    Number readNumber(JsonReader in) throws IOException;
}
