package cz.galremex.ndplayerstats.nDplayerStats.libs.gson;

import java.lang.reflect.Type;

/**
 * An interface for creating instances of a class that do not have a no-args constructor.
 */
public interface InstanceCreator<T> {
    /**
     * Creates an instance of the type specified.
     * 
     * @param type the specific type of object to create
     * @return a new instance of the specified type
     */
    T createInstance(Type type);
}
