package cz.galremex.ndplayerstats.nDplayerStats.libs.gson;

import java.lang.reflect.Field;

/**
 * A strategy for translating field names into JSON property names.
 */
public interface FieldNamingStrategy {
    /**
     * Returns the JSON field name for the given field.
     * 
     * @param f the field
     * @return the field name as it will appear in JSON
     */
    String translateName(Field f);
}
