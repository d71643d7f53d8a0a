package cz.galremex.ndplayerstats.nDplayerStats.libs.gson;

/**
 * A mechanism for excluding fields and types of objects from serialization or deserialization.
 */
public interface ExclusionStrategy {
    /**
     * Returns true if the field should be excluded from serialization.
     * 
     * @param f the field to check for exclusion
     * @return true if the field should be excluded
     */
    boolean shouldSkipField(FieldAttributes f);

    /**
     * Returns true if the class should be excluded from serialization.
     * 
     * @param clazz the class to check for exclusion
     * @return true if the class should be excluded
     */
    boolean shouldSkipClass(Class<?> clazz);
}
