/*
 * Builds ReferenceEntry objects into a list the caller owns. A DATAITEM start creates current, the
 * REFERENCE, NAME and INSTANCE ends copy their buffered text into it, and the DATAITEM end appends
 * it, so those fields must come inside a DATAITEM. The text of GetReferenceListReturn is parsed
 * again through ResponseParser.parseReferenceList into the same list, and its code becomes result.
 * faultstring and html add an entry holding the message and set -10 or -12.
 */
package app.telsanix.response;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.ui.ReferenceEntry;

public class ReferenceListHandler extends DefaultHandler {
	ArrayList<ReferenceEntry> references;

	private ReferenceEntry current;
	private static ResponseParser parser = new ResponseParser();
	
	StringBuffer content = null;
    boolean reading = false;
    
    int result = 0;
    public int getResult() { return result; }
    
    public ReferenceListHandler(ArrayList<ReferenceEntry> references) {
            this.references = references;
    }

    @Override
    public void characters(char[] data, int offset, int count) {
            if (reading)
                    content.append(data, offset, count);
    }

    @Override
    public void endDocument() {      
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
    	boolean found = false;
    	if (!found && localName.equals("faultstring"))  { found = true; reading = false; result = -10; references.add(new ReferenceEntry(content.toString())); }
    	if (!found && localName.equals("html"))  { found = true; reading = false; result = -12; references.add(new ReferenceEntry("Server error.")); }
    	// Only REFERENCE clears reading. After NAME and INSTANCE it stays set, but each later
    	// field start replaces content, so stray text never reaches another field.
    	if (!found && localName.equals("REFERENCE"))  { found = true; reading = false; current.code = content.toString(); }
    	if (!found && localName.equals("NAME"))  { found = true; current.name = content.toString(); }
    	if (!found && localName.equals("INSTANCE"))  { found = true; current.instance = content.toString(); }
    	if (!found && localName.equals("DATAITEM"))  { found = true; references.add(current); }
    	
    	if (!found && localName.equals("GetReferenceListReturn")) { result = parser.parseReferenceList(content.toString(), references); }
    }

    @Override
    public void startDocument() {

    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
    	boolean found = false;
    	if (!found &&
				(localName.equals("faultstring") || 
				 localName.equals("REFERENCE") ||
				 localName.equals("NAME") ||
				 localName.equals("INSTANCE")))  { 
    		content = new StringBuffer("");
    		reading = true; 
    	}
    	
    	if (!found && localName.equals("GetReferenceListReturn"))  { 
    		content = new StringBuffer("");
    		reading = true;
    	}
    	
    	if (!found && localName.equals("DATAITEM"))  { 
    		// A new object for each item keeps the entries already in the list from being
    		// overwritten by the next item's fields.
    		current = new ReferenceEntry();
    	}
    }
}
