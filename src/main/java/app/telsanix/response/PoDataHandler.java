/*
 * Fills one DashboardItem from a purchase-order response. startElement opens a fresh text buffer
 * for each known field element, characters appends to it while reading is set, and endElement
 * converts the text and stores it in the matching field of target. The GetPODataReturn element
 * carries the record as text. At its end, that text goes to ResponseParser.parsePoData, which
 * parses it as its own document with a new handler writing into the same target, and that call's
 * code becomes result. faultstring and html end with result -10 or -12 and a message in
 * description.
 */
package app.telsanix.response;

import android.util.Log;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.ui.DashboardItem;

public class PoDataHandler extends DefaultHandler {
	private DashboardItem target;

	private static ResponseParser parser = new ResponseParser();
	private SimpleDateFormat dateFormat;
	
	StringBuffer content = null;
    boolean reading = false;
    
    int result = 0;
    public int getResult() { return result; }
    
    // Fills a single record into the given item.
    public PoDataHandler(DashboardItem target) {
            this.target = target;
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
    }

    /**
     * Maps whitespace-only text to "0" so INSTANCEID can become an Integer: "  " gives "0", while
     * "42" is returned as is. Non-numeric text still makes new Integer throw.
     */
    public String blankToZero(String data) {
            if (data.trim().equals(""))
                    return "0";
            else
                    return data;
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
    	// found turns the tests below into an else-if chain: once one branch has run for an end
    	// tag, no later branch can run.
    	boolean found = false;
    	// description is also written by POSTATUS, so whichever of these ends last decides what
    	// description holds.
    	if (!found && localName.equals("faultstring"))  { found = true; reading = false; result = -10; target.description = content.toString(); }
    	if (!found && localName.equals("html"))  { found = true; reading = false; result = -12; target.description = "Server error."; }
    	if (!found && localName.equals("INSTANCEID"))  { found = true; reading = false; target.instanceId = new Integer(blankToZero(content.toString())); }
    	if (!found && localName.equals("PONUM"))  { found = true; reading = false; target.poNum = content.toString(); }
    	if (!found && localName.equals("PODESC"))  { found = true; reading = false; target.poDesc = content.toString(); }
    	// Empty text sets orderDate to null. Text that does not fit the formatter's pattern is
    	// logged at debug level, and the field keeps whatever value it had.
    	if (!found && localName.equals("ORDERDATE"))  { 
    		found = true; reading = false; 
    		
    		if (!content.toString().equals("")) {
        		try { target.orderDate = dateFormat.parse(content.toString()); } 
        		catch (ParseException e) { Log.d("TelsaNix date error", e.getMessage()); }
    		}
    		else
    			target.orderDate = null;
    	}
    	// Same rules as ORDERDATE: empty text clears reqDate, and unparseable text is logged and
    	// ignored.
    	if (!found && localName.equals("REQDATE"))  { 
    		found = true; reading = false; 
    		
    		if (!content.toString().equals("")) {
        		try { target.reqDate = dateFormat.parse(content.toString()); } 
        		catch (ParseException e) { Log.d("TelsaNix date error", e.getMessage()); }
    		}
    		else
    			target.reqDate = null;
    	}
    	if (!found && localName.equals("POSTATUS"))  { found = true; reading = false; target.description = content.toString(); }
    	if (!found && localName.equals("POSTATUSCODE"))  { found = true; reading = false; target.statusCode  = content.toString(); }
    	// BigDecimal needs numeric text. Empty or non-numeric text throws NumberFormatException
    	// out of endElement, which ends the parse with an exception.
    	if (!found && localName.equals("POTOTALAMT"))  { found = true; reading = false; target.amount = new BigDecimal(content.toString()); }
    	if (!found && localName.equals("POBLDGREF"))  { found = true; reading = false; target.buildingRef = content.toString(); }
    	if (!found && localName.equals("POBLDGNAME"))  { found = true; reading = false; target.buildingName = content.toString(); }
    	if (!found && localName.equals("POVENREF"))  { 
    		found = true; reading = false; 
    		target.vendorRef = content.toString(); 
    	}
    	if (!found && localName.equals("POVENNAME"))  { found = true; reading = false; target.vendorName = content.toString(); }
    	if (!found && localName.equals("RECEIVESTATUS"))  { found = true; reading = false; target.receiveStatus = content.toString(); }
    	if (!found && localName.equals("CANRECEIVE"))  { found = true; reading = false; 
    		// Only an exact "Y" sets canReceive. Blank or lowercase text clears it.
    		if (content.toString().equals("Y"))  target.canReceive = true;
    		else target.canReceive = false;
    	}
    	if (!found && localName.equals("SHIPNOTICE"))  { found = true; reading = false; target.shipNotice = content.toString(); }
    	
    	// This test is last in the chain and does not set found or clear reading. The nested parse
    	// uses its own handler, so its fields land in target while this handler's flags stay as
    	// they are.
    	if (!found && localName.equals("GetPODataReturn")) { result = parser.parsePoData(content.toString(), target); }
    }

    @Override
    public void startDocument() {

    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
    	boolean found = false;
    	// Every field tested in endElement starts a fresh buffer here, so no field's text carries
    	// over from an earlier one; html does not start a buffer.
    	if (!found && 
    			(localName.equals("faultstring") || 
    			 localName.equals("INSTANCEID") ||
    			 localName.equals("PONUM") ||
    			 localName.equals("PODESC") ||
    			 localName.equals("ORDERDATE") ||
    			 localName.equals("REQDATE") ||
    			 localName.equals("POSTATUS") ||
    			 localName.equals("POSTATUSCODE") ||
    			 localName.equals("POTOTALAMT") ||
    			 localName.equals("POBLDGREF") ||
    			 localName.equals("POBLDGNAME") ||
    			 localName.equals("POVENREF") ||
    			 localName.equals("POVENNAME") ||
    			 localName.equals("RECEIVESTATUS") ||
    			 localName.equals("CANRECEIVE") || 
    			 localName.equals("SHIPNOTICE")))  { 
    		content = new StringBuffer("");
    		reading = true; 
    	}
    	
    	if (!found && localName.equals("GetPODataReturn"))  { 
    		content = new StringBuffer("");
    		reading = true;
    	}
    }
}
