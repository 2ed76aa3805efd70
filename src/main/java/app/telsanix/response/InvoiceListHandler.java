/*
 * Reads one page of invoices from a SAX stream into the list given to the constructor. Listed
 * start tags open a fresh buffer, and the matching end tags convert the text into the InvoiceItem
 * begun at the last DATAITEM start. Numbers are read through orZero, dates through toDate with
 * this handler's own date format, and the amount is parsed only when it is non-blank. Each invoice
 * is added when its DATAITEM ends. The GetInvoicesReturn text goes with the same list to
 * ResponseParser, and the parser's result becomes the code. A fault or an html element instead
 * adds one message entry with code -10 or -12.
 */
package app.telsanix.response;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.ui.InvoiceItem;

/** SAX Parser for the Invoice List
 * @see DefaultHandler DefaultHandler
 */
public class InvoiceListHandler extends DefaultHandler {
	
	/**
	 * Static, so every InvoiceListHandler instance shares this one ResponseParser.
	 */
	static private ResponseParser parser = new ResponseParser();
	
	// parsing support
	StringBuffer text = null;
	boolean collecting = false;
	
	// status
	int resultCode = 0;

	// for formatting
	private SimpleDateFormat dateFormat;

	// current data object used to hold invoice data
	private InvoiceItem currentInvoice;

	// output collector	
	ArrayList<InvoiceItem> invoices; 
	
	/** Constructor
	 * @param invoices collector for the invoices of one page
	 */
	public InvoiceListHandler(ArrayList<InvoiceItem> invoices) {
		// The list belongs to the caller, and every row and message entry is added to it, after
		// anything it already holds.
		this.invoices = invoices;
		// Invoice dates are sent as two-digit month, two-digit day and four-digit year, as in the
		// invoice history.
		this.dateFormat = new SimpleDateFormat("MM/dd/yyyy");
	}
	
	/** Gets the result code (negative if the service returned an error)
	 * @return the result code
	 */
	public int getResultCode() {
		// This is 0 until a fault, an html element or the parser sets it, so it is only meaningful
		// after parsing has finished.
		return resultCode;
	}

	/** Returns "0" for blank text, else the text itself
	 * @param text the text to check
	 * @return the text or "0"
	 */
	public String orZero(String text) {
		// Blank text becomes "0" so that numbers parse. Other non-numeric text still throws, and
		// the parser reports -9.
		return text.trim().equals("") ? "0" : text.trim();
	}

	/** Parses a date
	 * @param text the date text
	 * @return the date, or null for empty or unparsable text
	 */
	private Date toDate(String text) {
		try {
			// DateFormat.parse throws ParseException for text it cannot read, empty text included.
			// The null that results is not reflected in resultCode.
			return dateFormat.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split an element's text, so the chunks are appended to the buffer opened by the
		// last listed start tag.
		if (collecting) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endDocument() {}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// The fault text becomes an InvoiceItem in the same list as the invoices, so the code, not
		// the list size, tells the two cases apart.
		if (localName.equals("faultstring")) {
			collecting = false;
			resultCode = -10;
			invoices.add(new InvoiceItem(text.toString()));
			
		} else if (localName.equals("html")) {
			collecting = false;
			resultCode = -12;		
			invoices.add(new InvoiceItem("Server error."));

		} else if (localName.equals("PAYID")) {
			collecting = false;
			// orZero trims, so " 1042 " gives 1042 and blank text gives 0.
			currentInvoice.payId = new Integer(orZero(text.toString()));
		} else if (localName.equals("INVOICENUM")) {
			collecting = false;
			currentInvoice.invoiceNum = text.toString();
		} else if (localName.equals("INVOICEDESC")) {
			collecting = false;
			currentInvoice.summary = text.toString();
		} else if (localName.equals("STATUS")) {
			collecting = false;
			currentInvoice.status = text.toString();
		} else if (localName.equals("STATUSCODE")) {
			collecting = false;
			currentInvoice.statusCode = text.toString();
		} else if (localName.equals("INVOICEDATE")) {
			collecting = false;
			// Each of the three dates goes through toDate on its own, so a bad due date leaves the
			// invoice date untouched.
			currentInvoice.invoiceDate = toDate(text.toString());
		} else if (localName.equals("DUEDATE")) {
			collecting = false;
			currentInvoice.dueDate = toDate(text.toString());
		} else if (localName.equals("PERIODDATE")) {
			collecting = false;
			currentInvoice.periodDate = toDate(text.toString());
		} else if (localName.equals("VENDORREF")) {
			collecting = false;
			currentInvoice.vendorRef = text.toString();
		} else if (localName.equals("VENDORNAME")) {
			collecting = false;
			currentInvoice.vendorName = text.toString();
		} else if (localName.equals("BLDGREF")) {
			collecting = false;
			currentInvoice.buildingRef = text.toString();
		} else if (localName.equals("BLDGNAME")) {
			collecting = false;
			currentInvoice.buildingName = text.toString();
		} else if (localName.equals("AMOUNT")) {
			collecting = false;
			// An empty amount stays null, which the list and edit screens show as empty text.
			if (! text.toString().trim().equals("")) {
				// The text is trimmed before parsing, so " 250.75 " gives 250.75 with scale 2. A
				// value that is not a number throws NumberFormatException out of the handler.
				currentInvoice.amount = new BigDecimal(text.toString().trim());
			}
		} else if (localName.equals("IMAGECOUNT")) {
			collecting = false;
			// A blank image count becomes 0 through orZero, never null.
			currentInvoice.imageCount = new Integer(orZero(text.toString()));

		} else if (localName.equals("DATAITEM")) {
			// The invoice is added at the end of DATAITEM, after all its fields have been set.
			invoices.add(currentInvoice);

		} else if (localName.equals("GetInvoicesReturn")) {
			// The parser's return value replaces any code set earlier in the document.
			resultCode = parser.parseInvoices(text.toString(), invoices);
		}
	}

	@Override
	public void startDocument() {}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// GetInvoicesReturn is collected like a field, so its whole text is available when it
		// ends.
		if (localName.equals("faultstring")
				|| localName.equals("PAYID")
				|| localName.equals("INVOICENUM")
				|| localName.equals("INVOICEDESC")
				|| localName.equals("STATUS")
				|| localName.equals("STATUSCODE")
				|| localName.equals("INVOICEDATE")
				|| localName.equals("DUEDATE")
				|| localName.equals("PERIODDATE")
				|| localName.equals("VENDORREF")
				|| localName.equals("VENDORNAME")
				|| localName.equals("BLDGREF")
				|| localName.equals("BLDGNAME")
				|| localName.equals("AMOUNT")
				|| localName.equals("IMAGECOUNT")
				|| localName.equals("GetInvoicesReturn")) {
			text = new StringBuffer("");
			collecting = true;
			
		} else if (localName.equals("DATAITEM")) {
			// Each DATAITEM starts a fresh invoice, so its fields must sit inside one.
			currentInvoice = new InvoiceItem();
			collecting = false;

		} else {
			// Any element not listed stops collecting, so wrapper text is not appended to the last
			// field's buffer.
			collecting = false;
		}
	}
}
