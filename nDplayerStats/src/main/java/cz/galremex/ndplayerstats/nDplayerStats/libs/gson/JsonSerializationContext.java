package cz.galremex.ndplayerstats.nDplayerStats.libs.gson;

import java.lang.reflect.Type;

/**
 * Context for serialization that is passed to a custom serializer during invocation of its
 * serialize method.
 */
public interface JsonSerializationContext {
    /**
     * Invokes default serialization on the specified object.
     * 
     * @param src the object that needs to be converted to Json
     * @return the corresponding JsonElement
     */
    JsonElement serialize(Object src);

    /**
     * Invokes default serialization on the specified object, with the knowledge that the object is
     * of a specific type.
     * 
     * @param src the object that needs to be converted to Json
     * @param typeOfSrc the actual type of the source object
     * @return the corresponding JsonElement
     */
    JsonElement serialize(Object src, Type typeOfSrc);
}
