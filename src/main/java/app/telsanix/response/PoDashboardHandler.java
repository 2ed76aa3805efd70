package app.telsanix.response;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.ui.InvoiceStatus;

/**
 * Fills the caller's list with one InvoiceStatus per DATAITEM of the purchase order dashboard. A
 * fault or an html page instead adds a single entry carrying the message.
 */
public class PoDashboardHandler extends DefaultHandler {
	ArrayList<InvoiceStatus> statuses;

	private InvoiceStatus current;
	private static ResponseParser parser = new ResponseParser();
	
	StringBuffer content = null;
	boolean reading = false;
	
	int status = 0;
	public int getStatus() { return status; }
	
	public PoDashboardHandler(ArrayList<InvoiceStatus> statuses) {
		this.statuses = statuses;
	}

	/**
	 * Empty or whitespace-only text becomes "0", so a blank count or total reads as zero.
	 */
	public String blankToZero(String data) {
		if (data.trim().equals(""))
			return "0";
		else
			return data.trim();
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
		if (!found && localName.equals("faultstring"))  { found = true; reading = false; status = -10; statuses.add(new InvoiceStatus(content.toString())); }
		if (!found && localName.equals("html"))  { found = true; reading = false; status = -12; statuses.add(new InvoiceStatus("Server error.")); }
		// These fill current, which exists only once a DATAITEM has started, so they must sit
		// inside one. The name is also the status filter the PO list sends back (sStatus), and
		// the count becomes the list's pageSize when the status is opened.
		if (!found && localName.equals("STATUSNAME"))  { found = true; reading = false; current.name = content.toString(); }
		if (!found && localName.equals("STATUSCODE"))  { found = true; reading = false; current.code = content.toString(); }
		if (!found && localName.equals("STATUSCOUNT"))  { found = true; reading = false; current.count = new Integer(blankToZero(content.toString())); }
		if (!found && localName.equals("STATUSTOTAL"))  { found = true; reading = false; current.total = new BigDecimal(blankToZero(content.toString())); }
		if (!found && localName.equals("DATAITEM"))  { found = true; statuses.add(current); }
		
		// The return element's text is itself an XML document. It is parsed again into the same
		// list, and that parse's code becomes the status.
		if (!found && localName.equals("GetPODashboardDataReturn")) { status = parser.parsePoDashboard(content.toString(), statuses); }
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		boolean found = false;
		if (!found &&
				(localName.equals("faultstring") || 
				 localName.equals("STATUSNAME") ||
				 localName.equals("STATUSCODE") ||
				 localName.equals("STATUSCOUNT") ||
				 localName.equals("STATUSTOTAL") ||
				 localName.equals("GetPODashboardDataReturn")))  { 
			found = true;
			content = new StringBuffer("");
			reading = true; 
		}
		
		if (!found && localName.equals("DATAITEM"))  { 
			found = true;
			current = new InvoiceStatus("");
		}
	}
}
