/*
 * Defines a no-argument factory callback whose construct method returns a value of type T.
 */
package cz.galremex.ndplayerstats.nDplayerStats.libs.gson.internal;

public interface ObjectConstructor<T> {
	T construct();
}
