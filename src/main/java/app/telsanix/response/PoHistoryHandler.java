/*
 * Reads a purchase order's status history from a SAX stream into the list given to the
 * constructor. A listed start tag opens a fresh buffer, and the matching end tag copies the text
 * into the StatusLogItem begun at the last DATAITEM start. The date is parsed with this handler's
 * own format, and each entry is added when its DATAITEM ends. The GetPOHistoryReturn text goes
 * with the same list to ResponseParser, whose result becomes the status. A fault or an html
 * element instead adds one message entry with -10 or -12.
 */
package app.telsanix.response;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.ui.StatusLogItem;

/**
 * Fills the caller's list with one StatusLogItem per DATAITEM of a purchase order's status
 * history. A fault or an html page instead adds a single entry carrying the message.
 */
public class PoHistoryHandler extends DefaultHandler {
	/**
	 * Owned by the caller; entries and any message entry are added in document order.
	 */
	ArrayList<StatusLogItem> entries;

	/**
	 * Replaced at each DATAITEM start and added to entries when that DATAITEM ends.
	 */
	private StatusLogItem current;
	/**
	 * Static, so all PoHistoryHandler instances share one ResponseParser.
	 */
	private static ResponseParser parser = new ResponseParser();
	private SimpleDateFormat dateFormat;
	
	StringBuffer content = null;
	boolean reading = false;
	
	/**
	 * 0 until a fault, an html element or the parser sets it, so read it after parsing.
	 */
	int status = 0;
	public int getStatus() { return status; }
	
	public PoHistoryHandler(ArrayList<StatusLogItem> entries) {
		this.entries = entries;
		// The status date carries the date and the time of the change in one value, in the same
		// pattern as the other purchase order dates (see PoDataHandler).
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
	}

	@Override
	public void characters(char[] data, int offset, int count) {
		// Text can arrive in several chunks, so it is appended while reading is on.
		if (reading)
			content.append(data, offset, count);
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// found skips the remaining tests once a branch has matched.
		boolean found = false;
		// The fault text shares the list with the history entries, so status tells callers which
		// kind the list holds.
		if (!found && localName.equals("faultstring"))  { found = true; reading = false; status = -10; entries.add(new StatusLogItem(content.toString())); }
		if (!found && localName.equals("html"))  { found = true; reading = false; status = -12; entries.add(new StatusLogItem("Server error.")); }
		// These fill current, which exists only once a DATAITEM has started, so they must sit
		// inside one.
		if (!found && localName.equals("STATUSFROM"))  { found = true; reading = false; current.fromStatus = content.toString(); }
		if (!found && localName.equals("STATUSTO"))  { found = true; reading = false; current.toStatus = content.toString(); }
		if (!found && localName.equals("STATUSDATE"))  { 
			found = true; reading = false; 
			
			// Empty text leaves the date null, which the detail screen shows as empty. Text that
			// doesn't match the pattern is only logged and leaves it null too.
			if (!content.toString().equals("")) {
				try { current.date = dateFormat.parse(content.toString()); } 
				catch (ParseException e) { Log.d("TelsaNix date error", e.getMessage()); }
			}
		}
		// STATUSBY fills user, and the two workflow tags fill wfFrom and wfTo, all as plain text.
		if (!found && localName.equals("STATUSBY"))  { found = true; reading = false; current.user = content.toString(); }
		if (!found && localName.equals("WFFROM"))  { found = true; reading = false; current.wfFrom = content.toString(); }
		if (!found && localName.equals("WFTO"))  { found = true; reading = false; current.wfTo = content.toString(); }
		// reading is not touched here; the field end tags inside the item have already turned it
		// off.
		if (!found && localName.equals("DATAITEM"))  { found = true; entries.add(current); }
		
		// The return element's text is itself an XML document. It is parsed again into the same
		// list, and that parse's code becomes the status.
		if (!found && localName.equals("GetPOHistoryReturn")) { status = parser.parsePoHistory(content.toString(), entries); }
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		boolean found = false;
		// Only these elements open a new buffer and turn reading on; DATAITEM and unlisted tags
		// leave reading as it is.
		if (!found &&
				(localName.equals("faultstring") || 
				 localName.equals("STATUSFROM") ||
				 localName.equals("STATUSTO") ||
				 localName.equals("STATUSDATE") ||
				 localName.equals("STATUSBY") ||
				 localName.equals("WFFROM") ||
				 localName.equals("WFTO") ||
				 localName.equals("GetPOHistoryReturn")))  { 
			found = true;
			content = new StringBuffer("");
			reading = true; 
		}
		
		// A fresh item per DATAITEM keeps each history entry a separate object in the list.
		if (!found && localName.equals("DATAITEM"))  { 
			found = true;
			current = new StatusLogItem();
		}
	}
}
