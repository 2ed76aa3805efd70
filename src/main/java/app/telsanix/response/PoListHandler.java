/*
 * Turns a purchase order list reply into DashboardItems in the caller's list, as a SAX handler.
 * Outside a row it buffers the text of faultstring and GetPOListReturn itself. Once a DATAITEM
 * starts, every start, text and end event inside it is passed to a PoDataHandler bound to that
 * row's new item, and the item is appended when the DATAITEM closes. Call getStatus after the
 * parse; it stays 0 when no fault, html page or nested parse set it.
 */
package app.telsanix.response;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.ui.DashboardItem;

/**
 * Fills the caller's list with one DashboardItem per DATAITEM of a purchase order list page. The
 * fields of each row are read by a PoDataHandler, so a listed order carries exactly what GetPOData
 * later refreshes in the same item. A fault or an html page instead adds a single entry carrying
 * the message.
 */
public class PoListHandler extends DefaultHandler {
	/**
	 * Owned by the caller; rows and error entries are only appended here, never cleared.
	 */
	ArrayList<DashboardItem> orders;

	private DashboardItem current;
	// Reads the fields of the current row; null outside a DATAITEM.
	private PoDataHandler rowHandler;
	private static ResponseParser parser = new ResponseParser();
	
	StringBuffer content = null;
	/**
	 * Gates characters: text outside a buffered element and outside a row is dropped.
	 */
	boolean reading = false;
	
	/**
	 * -10 after a fault, -12 after an html page, otherwise the code returned by the nested parse
	 * of GetPOListReturn.
	 */
	int status = 0;
	public int getStatus() { return status; }
	
	public PoListHandler(ArrayList<DashboardItem> orders) {
		this.orders = orders;
	}

	@Override
	public void characters(char[] data, int offset, int count) {
		// While a row is open its text goes only to PoDataHandler, so content is not extended by
		// row text.
		if (rowHandler != null)
			rowHandler.characters(data, offset, count);
		else if (reading)
			content.append(data, offset, count);
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		boolean found = false;
		if (!found && localName.equals("faultstring"))  { found = true; reading = false; status = -10; orders.add(new DashboardItem(content.toString())); }
		if (!found && localName.equals("html"))  { found = true; reading = false; status = -12; orders.add(new DashboardItem("Server error.")); }
		// Checked before the forwarding branch below, so the row's closing tag is not passed to
		// PoDataHandler and the item is appended exactly once.
		if (!found && localName.equals("DATAITEM"))  { found = true; rowHandler = null; orders.add(current); }
		// Inside a row every other element goes to PoDataHandler's tag map (PONUM, POVENNAME ...).
		if (!found && rowHandler != null)  { found = true; rowHandler.endElement(uri, localName, qName); }
		
		// The return element's text is itself an XML document. It is parsed again into the same
		// list, and that parse's code becomes the status.
		if (!found && localName.equals("GetPOListReturn")) { status = parser.parsePoList(content.toString(), orders); }
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		boolean found = false;
		// Forwarding comes first, so a DATAITEM start inside an open row goes to PoDataHandler
		// instead of opening a new row.
		if (!found && rowHandler != null)  { found = true; rowHandler.startElement(uri, localName, qName, atts); }
		
		if (!found &&
				(localName.equals("faultstring") || 
				 localName.equals("GetPOListReturn")))  { 
			found = true;
			content = new StringBuffer("");
			reading = true; 
		}
		
		if (!found && localName.equals("DATAITEM"))  { 
			found = true;
			current = new DashboardItem();
			rowHandler = new PoDataHandler(current);
		}
	}
}
