/*
 * Exposes the library version string as a constant and blocks instantiation with a private
 * constructor.
 */
package cz.galremex.ndplayerstats.nDplayerStats.libs.gson.internal;

public final class GsonBuildConfig {

	public static final String VERSION = "2.10.1";

	private GsonBuildConfig() {}
}
