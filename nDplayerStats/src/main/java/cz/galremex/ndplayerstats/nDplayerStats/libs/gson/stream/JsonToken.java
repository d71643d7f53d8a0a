/*
 * Enumerates the kinds of token a streaming JSON reader reports, from structural brackets and
 * names to scalar values and END_DOCUMENT.
 */
package cz.galremex.ndplayerstats.nDplayerStats.libs.gson.stream;

public enum JsonToken {

	BEGIN_ARRAY,

	END_ARRAY,

	BEGIN_OBJECT,

	END_OBJECT,

	NAME,

	STRING,

	NUMBER,

	BOOLEAN,

	NULL,

	END_DOCUMENT
}
