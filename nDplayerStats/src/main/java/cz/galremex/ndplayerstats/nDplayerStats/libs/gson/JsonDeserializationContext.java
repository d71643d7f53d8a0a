package cz.galremex.ndplayerstats.nDplayerStats.libs.gson;

import java.lang.reflect.Type;

/**
 * Context for deserialization that is passed to a custom deserializer during invocation of its
 * deserialize method.
 */
public interface JsonDeserializationContext {
    /**
     * Deserializes a json element to an object of the specified type.
     * 
     * @param json the parsed json tree representation
     * @param type the type of T
     * @return an object of type T from the json
     */
    <T> T deserialize(JsonElement json, Type type) throws JsonParseException;
}
