/*
 * Reads the result of a change-password call. The code is 0 when SaveChangePasswordReturn holds
 * exactly Y, -2 for any other text, -10 after a faultstring and -12 after an html element. The
 * text behind the outcome is appended to the caller's buffer, which
 * ResponseParser.parseChangePassword passes through to its own caller.
 */
package app.telsanix.response;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SaveChangePasswordHandler extends DefaultHandler {
	private StringBuffer output;		//  -> Filled with the content of the matched element.
	private static ResponseParser parser = new ResponseParser();
	
	StringBuffer content = null;
    boolean reading = false;
    
    int result = 0;
    public int getResult() { return result; }
    
    public SaveChangePasswordHandler(StringBuffer output) {
    	super();
    	this.output = output;		//  -> Constructor to receive StringBuffer  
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
    	// The fault text buffered since the faultstring start is what gets appended below.
    	if (!found && localName.equals("faultstring"))  { found = true; reading = false; result = -10;}
    	// An html element never starts a buffer, so a fixed message is put into content for the
    	// append below.
    	if (!found && localName.equals("html"))  { found = true; reading = false; result = -12; content = new StringBuffer("Server error.");}
    	if (!found && localName.equals("SaveChangePasswordReturn")) {
    		found = true;
    		// Only an exact match counts: "y" or "Y " gives -2.
    		if (content.toString().equals("Y")) {
    			result = 0;
    		}
    		else {
    			result = -2;
    		}
    	}
    	
    	// The fault, the html page and the return element set found, so the caller's buffer gets
    	// the fault message, "Server error." or the return text.
    	if (found)
    		output.append(content);

    }

    @Override
    public void startDocument() {

    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
    	boolean found = false;
    	
    	if (!found && (localName.equals("faultstring")))  { 
    		content = new StringBuffer("");
    		reading = true; 
    	}
    	
    	if (!found && (localName.equals("SaveChangePasswordReturn")))  { 
    		content = new StringBuffer("");
    		reading = true; 
    	}
    }
}
