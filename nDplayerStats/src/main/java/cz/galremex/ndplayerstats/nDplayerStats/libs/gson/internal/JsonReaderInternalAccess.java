/*
 * Declares one hook, promoteNameToValue, that works on a JsonReader, and a public static INSTANCE
 * field that holds the implementation callers reach it through.
 */
package cz.galremex.ndplayerstats.nDplayerStats.libs.gson.internal;

import cz.galremex.ndplayerstats.nDplayerStats.libs.gson.stream.JsonReader;

import java.io.IOException;

public abstract class JsonReaderInternalAccess {
	public static JsonReaderInternalAccess INSTANCE;
	public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
