/*
 * Parses an invoice history response with SAX into Balance rows added to the caller's list. Each
 * row is built over several end events: STATUSFROM creates it, the following status, date, time,
 * user and workflow elements fill it, and STATUSAGEOFCASE adds it to the list, so this order is
 * required within each row. Dates and times are parsed with formats owned by the handler, and a
 * missing or unreadable value is stored as null. Faults and HTML pages add one message row with a
 * negative code, while the return element's text goes to the shared ResponseParser.
 */
package app.telsanix.response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.ui.Balance;

/** SAX Parser for Invoice History
 * @see DefaultHandler DefaultHandler
 */
public class InvoiceHistoryHandler extends DefaultHandler {
	
	static private ResponseParser parser = new ResponseParser();
	
	// parsing support
	StringBuffer text = null;
	boolean collecting = false;
	
	// status
	int resultCode = 0;

	// for formatting
	private SimpleDateFormat dateFormat;
	/**
	 * Times are 12-hour. Because hh runs from 1 to 12, 12:00:00 AM is midnight.
	 */
	private SimpleDateFormat timeFormat;
	
	// current data object used to hold history details
	private Balance currentEntry;

	// output collector	
	ArrayList<Balance> entries; 
	
	/** Constructor
	 * @param entries all history details
	 */
	public InvoiceHistoryHandler(ArrayList<Balance> entries) {
		this.entries = entries;
		// SimpleDateFormat is lenient by default, so an out-of-range value rolls over instead of
		// failing: month 13 becomes January of the next year.
		this.dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		// Parsing only a time yields that time on the epoch day in the default time zone, so
		// 02:15:00 PM gives 14:15.
		this.timeFormat = new SimpleDateFormat("hh:mm:ss a");
	}
	
	/** Gets the result code (negative if the service returned an error)
	 * @return the result code
	 */
	public int getResultCode() {
		return resultCode;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (collecting) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endDocument() {}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (localName.equals("faultstring")) {
			collecting = false;
			resultCode = -10;
			// The fault message becomes a row of its own, with code -10.
			entries.add(new Balance(text.toString()));
			
		} else if (localName.equals("html")) {
			collecting = false;
			resultCode = -12;		
			entries.add(new Balance("Server error."));

		} else if (localName.equals("STATUSFROM")) {
			collecting = false;
			// STATUSFROM must come first in a row. It creates the Balance that the later ends
			// fill, and any of those ends before it meets a null entry.
			currentEntry = new Balance(text.toString());

		} else if (localName.equals("STATUSTO")) {
			collecting = false;
			currentEntry.statusTo = text.toString();
			
		} else if (localName.equals("STATUSFROMDATE")) {
			collecting = false;
			
			// Only a truly empty string skips parsing. Whitespace-only text reaches parse, throws
			// ParseException and also ends up as null.
			if (! text.toString().equals("")) {
				try {
					// parse reads from the start and may ignore trailing characters, so extra text
					// after a valid date is dropped.
					currentEntry.fromDate = dateFormat.parse(text.toString());
				} catch (ParseException e) {
					currentEntry.fromDate = null;
				}
			} else {
				currentEntry.fromDate = null;
			}
			
		} else if (localName.equals("STATUSTODATE")) {
			collecting = false;
			
			if (! text.toString().equals("")) {
				try {
					currentEntry.toDate = dateFormat.parse(text.toString());
				} catch (ParseException e) {
					currentEntry.toDate = null;
				}
			} else {
				currentEntry.toDate = null;
			}
			
		} else if (localName.equals("STATUSFROMTIME")) {
			collecting = false;
			
			if (! text.toString().equals("")) {
				try {
					// The text is upper-cased first, so 02:15:00 pm is read the same as 02:15:00
					// PM.
					currentEntry.fromTime = timeFormat.parse(text.toString().toUpperCase());
				} catch (ParseException e) {
					currentEntry.fromTime = null;
				}
			} else {
				currentEntry.fromTime = null;
			}
			
		} else if (localName.equals("STATUSTOTIME")) {
			collecting = false;
			
			if (! text.toString().equals("")) {
				try {
					currentEntry.toTime = timeFormat.parse(text.toString().toUpperCase());
				} catch (ParseException e) {
					currentEntry.toTime  = null;
				}
			} else {
				currentEntry.toTime = null;
			}
			
		} else if (localName.equals("STATUSCREATEDBYUSER")) {
			collecting = false;
			currentEntry.createdByUser = text.toString();

		} else if (localName.equals("STATUSCREATEDBYUNAME")) {
			collecting = false;
			currentEntry.createdByName = text.toString();

		} else if (localName.equals("STATUSWORKFLOWNAME")) {
			collecting = false;
			currentEntry.workflowName = text.toString();
			
		} else if (localName.equals("STATUSAGEOFCASE")) {
			collecting = false;
			currentEntry.ageOfCase = text.toString();
			// The row is added only here. A row without STATUSAGEOFCASE is lost when the next
			// STATUSFROM replaces it.
			entries.add(currentEntry);
			
		} else if (localName.equals("GetInvoiceHistoryReturn")) {
			// The collected return text goes to the shared parser, and its result becomes the
			// code.
			resultCode = parser.parseInvoiceHistory(text.toString(), entries);
		}
	}

	@Override
	public void startDocument() {}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Every recognised start clears the buffer. There is no else branch, so unknown elements
		// leave collecting as it was.
		if (localName.equals("faultstring")) {
			text = new StringBuffer("");
			collecting = true;
		
		} else if (localName.equals("STATUSFROM")) {
			text = new StringBuffer("");
			collecting = true;

		} else if (localName.equals("STATUSTO")) {
			text = new StringBuffer("");
			collecting = true;
							
		} else if (localName.equals("STATUSFROMDATE")) {
			text = new StringBuffer("");
			collecting = true;
							
		} else if (localName.equals("STATUSFROMTIME")) {
			text = new StringBuffer("");
			collecting = true;
							
		} else if (localName.equals("STATUSTODATE")) {
			text = new StringBuffer("");
			collecting = true;
							
		} else if (localName.equals("STATUSTOTIME")) {
			text = new StringBuffer("");
			collecting = true;
							
		} else if (localName.equals("STATUSCREATEDBYUSER")) {
			text = new StringBuffer("");
			collecting = true;

		} else if (localName.equals("STATUSCREATEDBYUNAME")) {
			text = new StringBuffer("");
			collecting = true;

		} else if (localName.equals("STATUSWORKFLOWNAME")) {
			text = new StringBuffer("");
			collecting = true;
							
		} else if (localName.equals("STATUSAGEOFCASE")) {
			text = new StringBuffer("");
			collecting = true;

		} else if (localName.equals("GetInvoiceHistoryReturn")) {
			text = new StringBuffer("");
			collecting = true;
		}
	}
}
