/*
 * Marks a type adapter that hands serialization to another adapter, which callers can obtain
 * through getSerializationDelegate.
 */
package cz.galremex.ndplayerstats.nDplayerStats.libs.gson.internal.bind;

import cz.galremex.ndplayerstats.nDplayerStats.libs.gson.TypeAdapter;

public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {

	public abstract TypeAdapter<T> getSerializationDelegate();
}
