/*
 * Checks that withPrefix prepends the prefix to every key of entries, whatever the key's type, and
 * that toString writes an entry as key=value.
 */
package app.keyvalue;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class PrefixMapTest {

	@Test
	public void withPrefixPrefixesEveryKeyAndToStringListsTheEntries() {
		PrefixMap map = new PrefixMap();
		map.entries.put("cd", "Main");
		// An Integer key shows that the prefix is joined to the key's text: 1 becomes "&1".
		map.entries.put(1, "x");

		Map prefixed = map.withPrefix("&");
		assertEquals(2, prefixed.size());
		assertEquals("Main", prefixed.get("&cd"));
		assertEquals("x", prefixed.get("&1"));

		// With a single entry left, the expected text is just that one key=value pair.
		map.entries.remove(1);
		assertEquals("cd=Main", map.toString());
	}
}
