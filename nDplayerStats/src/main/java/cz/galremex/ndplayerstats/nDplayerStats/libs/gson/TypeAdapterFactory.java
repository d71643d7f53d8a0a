package cz.galremex.ndplayerstats.nDplayerStats.libs.gson;

import cz.galremex.ndplayerstats.nDplayerStats.libs.gson.reflect.TypeToken;

/**
 * Creates type adapters for set of related types. For example, an enum type
 * factory would create type adapters for all enums.
 */
public interface TypeAdapterFactory {
    /**
     * Returns a type adapter for {@code type}, or null if this factory doesn't
     * support {@code type}.
     * 
     * @param gson the Gson instance
     * @param type the type token
     * @param <T> the type parameter
     * @return a type adapter for the given type, or null if this factory doesn't support it
     */
    <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
