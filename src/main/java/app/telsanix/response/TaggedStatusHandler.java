/*
 * Turns a save response into a status and a message for ResponseParser.parseSaveResult. The
 * element named by tagName gives 0 for exactly Y and -2 otherwise. A faultstring sets -10 and
 * makes its text the message; an html element sets -12 and leaves the message empty.
 */
package app.telsanix.response;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class TaggedStatusHandler extends DefaultHandler {
	private String tagName;
	private static ResponseParser parser = new ResponseParser();
	
	StringBuffer content = null;
    boolean reading = false;
    
    int status = 0;
    public int getStatus() { return status; }
    
    /**
     * The message starts empty, so getMessage returns "" unless a fault ended.
     */
    private String message = "";
    public String getMessage() { return message; }
    
    public TaggedStatusHandler(String tagName) {
            this.tagName = tagName;
    }

    public void characters(char[] data, int offset, int count) {
    	if (reading) content.append(data, offset, count);
    }

    public void endDocument() {}

    public void endElement(String uri, String localName, String qName) {
    	// faultstring and html are checked first, so a tagName equal to either of them never
    	// reaches the Y test.
    	if (localName.equals("faultstring"))  { 
    		reading = false; 
    		status = -10; 
    		message = content.toString();
    	}
    	else if (localName.equals("html"))  { 
    		reading = false; 
    		status = -12; 
    	}
    	else if (localName.equals(tagName))  { 
    		if (content.toString().equals("Y")) { 
    			status = 0;
    		}
    		else { 
    			status = -2; 
    		}
    	}
    }

    public void startDocument() {}

    public void startElement(String uri, String localName, String qName, Attributes atts) {
    	if (localName.equals("faultstring") || 
    		localName.equals("STATUS"))  { 
    		content = new StringBuffer(""); 
    		reading = true; 
    	}
    	else if (localName.equals(tagName))  { 
    		content = new StringBuffer(""); 
    		reading = true; 
    	}
    }
}
