/*
 * Keeps raw entries and copies them out under keys turned to text and prefixed; toString goes
 * through Settings2.format.
 */
package app.keyvalue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import app.util.Settings2;

public class PrefixMapAlt {
	Map entries = new HashMap();
	
	// Returns a copy of the entries with every key prefixed
	public final Map withPrefix(String prefix){
		Map prefixMap = new HashMap();
        for (Iterator i = entries.entrySet().iterator(); i.hasNext(); ) {
            Entry entry = (Entry) i.next();
            // Key 3 with prefix "p_" becomes "p_3"; two keys with equal text land on one key, so
            // one value is lost.
            prefixMap.put(prefix.concat(String.valueOf(entry.getKey())), entry.getValue());
        }
        return prefixMap;
	}
	
	@Override 
	public String toString(){
		return Settings2.format(entries);
	}
}
