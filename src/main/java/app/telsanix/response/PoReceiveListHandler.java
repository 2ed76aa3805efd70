/*
 * Turns a PO receive list reply into InvoiceDetail rows in the caller's list, as a SAX handler.
 * startElement opens a fresh text buffer for each known field, and endElement converts that text
 * into the current row. DATAITEM creates a row and appends it when it closes. TOTALCOUNT, when
 * present, is stored, and endDocument then appends one paging marker row. The
 * GetPOReceiveListReturn text is parsed again with the same list and getCount, so that inner parse
 * is the one that adds the marker.
 */
package app.telsanix.response;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.ui.InvoiceDetail;

/**
 * Fills the caller's list with one InvoiceDetail per DATAITEM of the PO receive lines; PODESC
 * goes into label. A fault or an html page instead adds a single entry carrying the message.
 */
public class PoReceiveListHandler extends DefaultHandler {
	/**
	 * Owned by the caller; rows, error entries and the marker are appended, never removed.
	 */
	ArrayList<InvoiceDetail> items;

	private InvoiceDetail current;
	private static ResponseParser parser = new ResponseParser();
	/**
	 * A row whose RECEIVEDATE text doesn't match this pattern keeps the date set at DATAITEM
	 * start.
	 */
	private SimpleDateFormat dateFormat;
	
	/**
	 * The page just requested, used to tell whether more rows remain after it.
	 */
	private int getCount;
	/**
	 * TOTALCOUNT of the paged receive list; stays -1 when the reply has none.
	 */
	private int total = -1;
	
	StringBuffer content = null;
	boolean reading = false;
	
	int status = 0;
	public int getStatus() { return status; }
	
	public PoReceiveListHandler(ArrayList<InvoiceDetail> items, int getCount) {
		this.items = items;
		this.getCount = getCount;
		// The receive date has no time part; the same pattern is used when a receive is saved.
		dateFormat = new SimpleDateFormat("MM/dd/yyyy");
	}

	/**
	 * Empty or whitespace-only text becomes "0", so blank ids and quantities read as zero.
	 */
	public String blankToZero(String data) {
		// Trims the text for both the blank test and the returned value, so " 12 " becomes "12".
		if (data.trim().equals(""))
			return "0";
		else
			return data.trim();
	}

	@Override
	public void characters(char[] data, int offset, int count) {
		// Text is buffered only between the start and end of a listed element; the buffer is
		// replaced at each such start.
		if (reading)
			content.append(data, offset, count);
	}

	@Override
	public void endDocument() {
		// Only the paged receive list (the PO receive dashboard) carries TOTALCOUNT. Its screen
		// takes the last row as a marker (Results 1 to size-1), and a flags 1 row is the only way
		// to load the next page, so the marker is added here as PoReceiveDashFragment builds it.
		// The one-PO summary (getPoReceiveSummary) has no TOTALCOUNT and gets no marker, because
		// its screen shows every row as a receive line.
		if (total >= 0) {
			// Pages hold 50 rows (countPerPage in getPoReceiveList).
			boolean more = (getCount * 50) < total;
			// Example: getCount 2 and total 120 give 100 < 120, so "Load More Orders..." with
			// flags 1; getCount 3 gives 150 < 120 false, so "All Results Shown" with flags 2.
			InvoiceDetail marker = new InvoiceDetail(more ? "Load More Orders..." : "All Results Shown");
			marker.flags = more ? 1 : 2;
			// The marker row carries the total count in poNum rather than an order number.
			marker.poNum = total;
			items.add(marker);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		boolean found = false;
		if (!found && localName.equals("faultstring"))  { found = true; reading = false; status = -10; items.add(new InvoiceDetail(content.toString())); }
		if (!found && localName.equals("html"))  { found = true; reading = false; status = -12; items.add(new InvoiceDetail("Server error.")); }
		if (!found && localName.equals("TOTALCOUNT"))  { 
			found = true; reading = false; 
			// Text that is neither blank nor an integer throws NumberFormatException out of the
			// parse.
			total = new Integer(blankToZero(content.toString()));
			// Also published on the client as a static, so it outlives this handler.
			com.evremex.telsanix.TelsaNixClient.totalCount = total;
		}
		// These fill current, which exists only once a DATAITEM has started, so they must sit
		// inside one.
		if (!found && localName.equals("RCVID"))  { found = true; reading = false; current.rowId = new Integer(blankToZero(content.toString())); }
		if (!found && localName.equals("SHIPID"))  { found = true; reading = false; current.shipId = new Integer(blankToZero(content.toString())); }
		if (!found && localName.equals("PONUM"))  { found = true; reading = false; current.poNum = new Integer(blankToZero(content.toString())); }
		// Text fields keep their raw, untrimmed text; only the numeric fields go through
		// blankToZero.
		if (!found && localName.equals("PODESC"))  { found = true; reading = false; current.label = content.toString(); }
		if (!found && localName.equals("VENDORNAME"))  { found = true; reading = false; current.vendor = content.toString(); }
		if (!found && localName.equals("VENDORREF"))  { found = true; reading = false; current.vendorRef = content.toString(); }
		if (!found && localName.equals("BLDGNAME"))  { found = true; reading = false; current.building = content.toString(); }
		if (!found && localName.equals("BLDGREF"))  { found = true; reading = false; current.buildingRef = content.toString(); }
		if (!found && localName.equals("QTYSHIPPED"))  { found = true; reading = false; current.qtyShipped = new Integer(blankToZero(content.toString())); }
		if (!found && localName.equals("QTYPENDING"))  { found = true; reading = false; current.qtyPending = new Integer(blankToZero(content.toString())); }
		if (!found && localName.equals("QTYRECEIVED"))  { found = true; reading = false; current.qtyReceived = new Integer(blankToZero(content.toString())); }
		if (!found && localName.equals("RECEIVEDATE"))  { 
			found = true; reading = false; 
			// Empty text keeps today's date set at DATAITEM start. Text that doesn't match the
			// pattern is only logged and keeps it too.
			if (!content.toString().equals("")) {
				try { current.receiveDate = dateFormat.parse(content.toString()); } 
				catch (ParseException e) { Log.d("TelsaNix date error", e.getMessage()); }
			}
		}
		if (!found && localName.equals("ISSUE"))  { found = true; reading = false; current.issue = content.toString(); }
		if (!found && localName.equals("COMMENTS"))  { found = true; reading = false; current.comments = content.toString(); }
		// current is not reset here; the next DATAITEM start replaces it.
		if (!found && localName.equals("DATAITEM"))  { found = true; items.add(current); }
		
		// The return element's text is itself an XML document. It is parsed again into the same
		// list, and that parse's code becomes the status.
		if (!found && localName.equals("GetPOReceiveListReturn")) { status = parser.parsePoReceiveList(content.toString(), items, getCount); }
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		boolean found = false;
		// DATAITEM is not in this list, so text between a row's fields is not buffered.
		if (!found &&
				(localName.equals("faultstring") || 
				 localName.equals("TOTALCOUNT") ||
				 localName.equals("RCVID") ||
				 localName.equals("SHIPID") ||
				 localName.equals("PONUM") ||
				 localName.equals("PODESC") ||
				 localName.equals("VENDORNAME") ||
				 localName.equals("VENDORREF") ||
				 localName.equals("BLDGNAME") ||
				 localName.equals("BLDGREF") ||
				 localName.equals("QTYSHIPPED") ||
				 localName.equals("QTYPENDING") ||
				 localName.equals("QTYRECEIVED") ||
				 localName.equals("RECEIVEDATE") ||
				 localName.equals("ISSUE") ||
				 localName.equals("COMMENTS") ||
				 localName.equals("GetPOReceiveListReturn")))  { 
			found = true;
			content = new StringBuffer("");
			reading = true; 
		}
		
		if (!found && localName.equals("DATAITEM"))  { 
			found = true;
			current = new InvoiceDetail();
			// The detail screen formats the receive date without a null check, so a line not
			// yet received starts at today, the date a receive is saved with.
			current.receiveDate = new Date();
		}
	}
}
