package cz.galremex.ndplayerstats.nDplayerStats.libs.gson;

import java.lang.reflect.Type;

/**
 * Interface representing the contract for deserializing a JSON value of the specified type.
 * This interface is implemented to create custom deserializers.
 */
public interface JsonDeserializer<T> {
    /**
     * Gson invokes this call-back method during deserialization when it encounters a field of the
     * specified type.
     *
     * @param json The Json data being deserialized
     * @param typeOfT The type of the Object to deserialize to
     * @param context The deserialization context
     * @return A deserialized object of the specified type typeOfT which is a subclass of T
     * @throws JsonParseException if json is not in the expected format of typeOfT
     */
    T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException;
}
