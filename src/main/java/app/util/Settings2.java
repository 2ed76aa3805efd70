/*
 * Builds a one-line text form of a map for display or logging, for example "a=1, b=2".
 */
package app.util;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Text form of a settings map: "key=value" pairs joined by ", ", in the map's own order.
 */
public final class Settings2 {
	private Settings2() {
	}

	public static String format(Map map) {
		StringBuilder text = new StringBuilder();
		for (Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
			Entry entry = (Entry) i.next();
			// The separator goes before every entry except the first; an empty map gives "".
			if (text.length() > 0) {
				text.append(", ");
			}
			// Keys and values are appended through their string form, so a null key or value
			// appears as "null".
			text.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return text.toString();
	}
}
