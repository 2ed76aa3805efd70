/*
 * Reads invoice or purchase order dashboard statuses from a SAX stream into the list given to the
 * constructor. Each listed start tag opens a new buffer and the matching end tag stores its text
 * in the InvoiceStatus begun at the last DATAITEM. The count and total are parsed as numbers
 * through orZero, and each finished status is added when its DATAITEM ends. Either return element
 * hands its whole text, with the same list, to ResponseParser, whose result becomes the code. A
 * fault adds its text as a status and sets -10; an html element adds a fixed message and sets -12.
 */
package app.telsanix.response;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.ui.InvoiceStatus;

/** SAX Parser for Dashboard Data (invoice or purchase order statuses with their counts)
 * @see DefaultHandler DefaultHandler
 */
public class DashboardDataHandler extends DefaultHandler {
	
	/**
	 * Static, so one ResponseParser serves all instances, including those of PoDashboardHandler.
	 */
	static private ResponseParser parser = new ResponseParser();
	
	// parsing support
	StringBuffer text = null;
	boolean collecting = false;
	
	// status
	int resultCode = 0;

	// current data object used to hold status data
	private InvoiceStatus currentStatus;

	// output collector	
	ArrayList<InvoiceStatus> statuses; 
	
	/** Constructor
	 * @param statuses collector for the dashboard statuses
	 */
	public DashboardDataHandler(ArrayList<InvoiceStatus> statuses) {
		this.statuses = statuses;
	}
	
	/** Gets the result code (negative if the service returned an error)
	 * @return the result code
	 */
	public int getResultCode() {
		return resultCode;
	}

	/** Returns "0" for blank text, else the text itself
	 * @param text the text to check
	 * @return the text or "0"
	 */
	public String orZero(String text) {
		// Blank text becomes "0" so that the count and total parse. Other non-numeric text
		// still throws, and the parser reports -9.
		return text.trim().equals("") ? "0" : text.trim();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text can come in several chunks per element, so it is appended, and only while a listed
		// element is open.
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
			// The login reads the fault text from the first entry (invoiceDashboardItems.get(0).name).
			statuses.add(new InvoiceStatus(text.toString()));
			
		} else if (localName.equals("html")) {
			// The html element's own text is never collected, so a fixed message is stored in its
			// place.
			collecting = false;
			resultCode = -12;		
			statuses.add(new InvoiceStatus("Server error."));

		} else if (localName.equals("STATUSNAME")) {
			collecting = false;
			// The name is also the status filter the invoice list sends back (sStatus).
			currentStatus.name = text.toString();
		} else if (localName.equals("STATUSCODE")) {
			collecting = false;
			currentStatus.code = text.toString();
		} else if (localName.equals("STATUSCOUNT")) {
			// orZero trims first, so " 42 " becomes 42, and empty or whitespace-only text becomes
			// 0.
			collecting = false;
			// The count is the number of invoices in the status; the dashboard copies it to
			// totalCount when the status is opened.
			currentStatus.count = new Integer(orZero(text.toString()));
		} else if (localName.equals("STATUSTOTAL")) {
			collecting = false;
			// BigDecimal keeps the scale of the text, so "1500.50" gives 1500.50 and a blank total
			// gives 0.
			currentStatus.total = new BigDecimal(orZero(text.toString()));

		} else if (localName.equals("DATAITEM")) {
			// The status is added at the end of DATAITEM, after all its fields have been set.
			statuses.add(currentStatus);

		} else if (localName.equals("GetDashboardDataReturn") || localName.equals("GetPODashboardDataReturn")) {
			// The parser's return value replaces any code set earlier in the document. The
			// purchase order dashboard's inner document has the same rows.
			resultCode = parser.parseDashboard(text.toString(), statuses);
		}
	}

	@Override
	public void startDocument() {}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Both return elements are collected like fields, so their whole inner text reaches the
		// parser when they end.
		if (localName.equals("faultstring")
				|| localName.equals("STATUSNAME")
				|| localName.equals("STATUSCODE")
				|| localName.equals("STATUSCOUNT")
				|| localName.equals("STATUSTOTAL")
				|| localName.equals("GetDashboardDataReturn")
				|| localName.equals("GetPODashboardDataReturn")) {
			text = new StringBuffer("");
			collecting = true;
			
		} else if (localName.equals("DATAITEM")) {
			// Each DATAITEM starts a fresh status, so its fields must sit inside one.
			currentStatus = new InvoiceStatus("");
			collecting = false;

		} else {
			// Any element not listed stops collecting, so wrapper text is not appended to the last
			// field's buffer.
			collecting = false;
		}
	}
}
