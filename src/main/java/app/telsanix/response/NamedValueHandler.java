/*
 * Collects name/value status entries into a list the caller owns, from a SOAP-style response. The
 * text of the element named by tagName is buffered. When that text is not empty, it goes to
 * ResponseParser.parseStatus, which parses it as a second XML document with a fresh handler on the
 * same list. There, PRIMARY and SECONDARY elements add entries built from their name and value
 * attributes. A faultstring or html element adds one entry holding the message and sets result to
 * -10 or -12.
 */
package app.telsanix.response;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.ui.InvoiceStatus;

public class NamedValueHandler extends DefaultHandler {
	private String tagName;
	ArrayList<InvoiceStatus> values;
	
	private static ResponseParser parser = new ResponseParser();
	
	StringBuffer content = null;
    boolean reading = false;
    
    int result = 0;
    public int getResult() { return result; }
    
    public NamedValueHandler(ArrayList<InvoiceStatus> values, String tagName) {
            this.values = values;
            this.tagName = tagName;
    }

    public void characters(char[] data, int offset, int count) {
            if (reading)
                    content.append(data, offset, count);
    }

    public void endDocument() {
    }

    public void endElement(String uri, String localName, String qName) {
    	boolean found = false;
    	// The fault entry holds the text buffered since the faultstring start; the html entry
    	// holds a fixed message, because html never starts a buffer.
    	if (!found && localName.equals("faultstring"))  { found = true; reading = false; result = -10; values.add(new InvoiceStatus(content.toString())); }
    	if (!found && localName.equals("html"))  { found = true; reading = false; result = -12; values.add(new InvoiceStatus("Server error.")); }
    	if (!found && localName.equals(tagName))  { 
    		found = true; 
    		// Empty text skips the nested parse, which leaves result at 0 and the list unchanged;
    		// otherwise the inner parse's code replaces result.
    		if (!content.toString().equals("")) {
                result = parser.parseStatus(content.toString(), values, tagName);
    		}
    	}
    }

    public void startDocument() {
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) {
    	boolean found = false;
    	if (!found && 
    			(localName.equals("faultstring") || 
    			 localName.equals("STATUS")))  { 
    		content = new StringBuffer("");
    		reading = true; 
    	}
    	
    	if (!found && (localName.equals("PRIMARY") )) {
    		InvoiceStatus value = new InvoiceStatus(atts.getValue("name"));
    		value.code 		= atts.getValue("value");
        	// The OR yields 0xFFFFFFFF, all 32 bits set (int -1). Only PRIMARY entries get this
        	// value.
        	value.highlight	= 0xFF000000 | 0x00FFFFFF;
        	
        	values.add(value);
    	}
    	
    	// SECONDARY entries take name and value like PRIMARY ones but leave highlight at its
    	// default.
    	if (!found && (localName.equals("SECONDARY"))) {
    		InvoiceStatus value = new InvoiceStatus(atts.getValue("name"));
    		value.code = atts.getValue("value");
        	
        	values.add(value);
    	}
    	
    	if (!found && (localName.equals(tagName)))  { 
    		content = new StringBuffer(""); 
    		reading = true; 
    	}
    }
}
