/*
 * Reads the yes/no result of a purchase-order receive save as a code: 0 for exactly Y, -2 for any
 * other text, -10 for a faultstring and -12 for an html element. The fault text is buffered but
 * not kept, so callers get only the code.
 */
package app.telsanix.response;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SavePoReceiveHandler extends DefaultHandler {
	private static ResponseParser parser = new ResponseParser();
	
	StringBuffer content = null;
    boolean reading = false;
    
    int result = 0;
    public int getResult() { return result; }
    
    public SavePoReceiveHandler() {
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
    	if (!found && localName.equals("faultstring"))  { found = true; reading = false; result = -10; }
    	if (!found && localName.equals("html"))  { found = true; reading = false; result = -12; }
    	// The single and the list save responses both end here, so one handler serves either call.
    	if (!found && (localName.equals("SavePOReceiveReturn") || localName.equals("SavePOReceiveListReturn")))  {
    		if (content.toString().equals("Y")) {
    			result = 0;
    		}
    		else {
    			result = -2;
    		}
    	}
    }

    @Override
    public void startDocument() {

    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
    	boolean found = false;
    	
    	if (!found &&
				(localName.equals("faultstring") || 
				 localName.equals("STATUS") || 
				 localName.equals("SavePOReceiveReturn") || 
				 localName.equals("SavePOReceiveListReturn")))  { 
    		content = new StringBuffer("");
    		reading = true; 
    	}
    }
}
