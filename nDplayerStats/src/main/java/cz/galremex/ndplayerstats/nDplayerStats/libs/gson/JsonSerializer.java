package cz.galremex.ndplayerstats.nDplayerStats.libs.gson;

import java.lang.reflect.Type;

/**
 * Interface representing the contract for serializing an object into a JSON.
 * This interface is implemented to create custom serializers.
 */
public interface JsonSerializer<T> {
    /**
     * Gson invokes this call-back method during serialization when it encounters a field of the
     * specified type.
     *
     * @param src The object to serialize
     * @param typeOfSrc The actual type of the object being serialized
     * @param context The serialization context
     * @return JsonElement representing the serialized form of the object
     */
    JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
