/*
 * Parses an invoice account-entry response with SAX, turning each DATAITEM into an AccountEntry
 * added to the caller's list. A DATAITEM start creates the entry. Each field start clears the text
 * buffer and turns collecting on, characters appends to it, and the matching end copies the text
 * into the entry; some starts also copy attributes. The DATAITEM end adds the entry to the list. A
 * SOAP fault or HTML page instead adds one message entry and sets a negative code, while the
 * return element's text goes to the shared ResponseParser, whose answer becomes the code.
 */
package app.telsanix.response;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.ui.AccountEntry;

/** SAX Parser for Invoice Account Entry Data
 * @see DefaultHandler DefaultHandler
 */
public class InvoiceAcctEntryHandler extends DefaultHandler {
	
	/**
	 * Because the field is static, one parser object serves every handler of this class.
	 */
	static private ResponseParser parser = new ResponseParser();
	
	// parsing support
	StringBuffer text = null;
	/**
	 * Starts set this flag, and characters reads it: text is appended only while it is true. Most
	 * field ends leave it on, so any text after them lands in the old buffer, which the next field
	 * start replaces.
	 */
	boolean collecting = false;
	
	// status
	int resultCode = 0;

	// current data object used to hold account entry data
	private AccountEntry currentEntry;

	// output collector	
	ArrayList<AccountEntry> entries; 
	
	/** Constructor
	 * @param entries all entries available for the invoice
	 */
	public InvoiceAcctEntryHandler(ArrayList<AccountEntry> entries) {
		// Keeps the caller's own list, so entries are added to it in place as parsing proceeds.
		this.entries = entries;
	}
	
	/** Gets the result code (negative if the service returned an error)
	 * @return the result code
	 */
	public int getResultCode() {
		// Stays 0 unless a fault (-10), an HTML page (-12) or the return element sets it, and the
		// last of these to end wins.
		return resultCode;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one element's text over several calls, so the pieces are appended rather
		// than assigned.
		if (collecting) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endDocument() {}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// The fault text becomes an entry of its own, so the caller reads the message through the
		// same list.
		if (localName.equals("faultstring")) {
			collecting = false;
			resultCode = -10;
			entries.add(new AccountEntry(text.toString()));
			
		} else if (localName.equals("html")) {
			// Text may still be null if the page is the first thing parsed, so only a fixed
			// message is stored.
			collecting = false;
			resultCode = -12;		
			entries.add(new AccountEntry("Server error."));
			
		} else if (localName.equals("BLDGREF")) {
			collecting = false;
			// Field ends rely on a DATAITEM start having created currentEntry; a field outside any
			// item throws a NullPointerException.
			currentEntry.buildingRef = text.toString();
		} else if (localName.equals("BLDGNAME")) {
			// Text is stored exactly as collected, untrimmed.
			currentEntry.buildingName = text.toString();
		} else if (localName.equals("UNITNO")) {
			currentEntry.unitNo = text.toString();
		} else if (localName.equals("ITEMDESC")) {
			currentEntry.itemDescription = text.toString();
		} else if (localName.equals("GLFIELD1")) {
			currentEntry.glField1 = text.toString();
		} else if (localName.equals("GLFIELD2")) {
			currentEntry.glField2 = text.toString();
		} else if (localName.equals("GLFIELD3")) {
			currentEntry.glField3 = text.toString();
		} else if (localName.equals("GLFIELD4")) {
			currentEntry.glField4 = text.toString();
		} else if (localName.equals("TAXRATEGROUP")) {
			currentEntry.taxRateGroup = text.toString();
		} else if (localName.equals("TAXRATE1")) {
			// BigDecimal rejects empty or blank text, so such a TAXRATE1 ends the parse with a
			// NumberFormatException.
			currentEntry.taxRate1 = new BigDecimal(text.toString());
			// Pads to at least two places and keeps any further digits: "7.5" becomes 7.50, while
			// "7.125" stays 7.125.
			currentEntry.taxRate1 = currentEntry.taxRate1.setScale(Math.max(2, currentEntry.taxRate1.scale()));
		} else if (localName.equals("TAXRATE2")) {
			currentEntry.taxRate2 = new BigDecimal(text.toString());
			// setScale only ever raises the scale here, so no rounding mode is needed: 8 becomes
			// 8.00.
			currentEntry.taxRate2 = currentEntry.taxRate2.setScale(Math.max(2, currentEntry.taxRate2.scale()));
		} else if (localName.equals("TRANTYPE")) {
			currentEntry.tranType = text.toString();
		} else if (localName.equals("NETAMT")) {
			// Amounts and allocations stay as strings; only the two tax rates are turned into
			// numbers.
			currentEntry.netAmount = text.toString();
		} else if (localName.equals("TAXAMOUNT1")) {
			currentEntry.taxAmount1 = text.toString();
		} else if (localName.equals("TAXAMOUNT2")) {
			currentEntry.taxAmount2 = text.toString();
		} else if (localName.equals("TAXTOTAL")) {
			currentEntry.taxTotal = text.toString();
		} else if (localName.equals("APUSTATUS")) {
			currentEntry.apuStatus = text.toString();
		} else if (localName.equals("PAYMENTSTATUS")) {
			currentEntry.paymentStatus = text.toString();
		} else if (localName.equals("PONUM")) {
			currentEntry.poNum = text.toString();
		} else if (localName.equals("WONUM")) {
			currentEntry.woNum = text.toString();
		} else if (localName.equals("FLATALLOC")) {
			currentEntry.flatAlloc = text.toString();
		} else if (localName.equals("PERCENTALLOC")) {
			currentEntry.percentAlloc = text.toString();
		} else if (localName.equals("UNITALLOC")) {
			currentEntry.unitAlloc = text.toString();
		
		} else if (localName.equals("DATAITEM")) {
			// Adds the entry built since the matching DATAITEM start. The next start makes a new
			// object, so consecutive items are separate objects.
			entries.add(currentEntry);

			
		} else if (localName.equals("GetInvoiceAcctEntryReturn")) {
			// Gets whatever was collected since the return element started, unless a nested
			// element reset or stopped the buffer, and the result replaces any earlier code.
			resultCode = parser.parseAcctEntries(text.toString(), entries);
		}
	}

	@Override
	public void startDocument() {}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Matching uses localName, which SAX fills in only when the parser is namespace-aware.
		if (localName.equals("faultstring")) {
			text = new StringBuffer("");
			collecting = true;
		
		} else if (localName.equals("BLDGREF")) {
			text = new StringBuffer("");
			collecting = true;
		} else if (localName.equals("BLDGNAME")) {
			text = new StringBuffer("");
			collecting = true;
		} else if (localName.equals("UNITNO")) {
			text = new StringBuffer("");
			collecting = true;
		} else if (localName.equals("ITEMDESC")) {
			text = new StringBuffer("");
			collecting = true;
		} else if (localName.equals("GLFIELD1")) {
			// Attributes are only available at the start. getValue yields null for a missing
			// attribute, so the type, name and description are null when absent.
			currentEntry.glType1 = attributes.getValue("Type"); 
			currentEntry.glName1 = attributes.getValue("Name"); 
			currentEntry.glDescription1 = attributes.getValue("Description"); 
			text = new StringBuffer("");
			collecting = true;
		} else if (localName.equals("GLFIELD2")) {
			currentEntry.glType2 = attributes.getValue("Type"); 
			currentEntry.glName2 = attributes.getValue("Name"); 
			currentEntry.glDescription2 = attributes.getValue("Description"); 
			text = new StringBuffer("");
			collecting = true;
		} else if (localName.equals("GLFIELD3")) {
			currentEntry.glType3 = attributes.getValue("Type"); 
			currentEntry.glName3 = attributes.getValue("Name"); 
			currentEntry.glDescription3 = attributes.getValue("Description"); 
			text = new StringBuffer("");
			collecting = true;
		} else if (localName.equals("GLFIELD4")) {
			currentEntry.glType4 = attributes.getValue("Type"); 
			currentEntry.glName4 = attributes.getValue("Name"); 
			currentEntry.glDescription4 = attributes.getValue("Description"); 
			text = new StringBuffer("");
			collecting = true;
		} else if (localName.equals("TAXRATEGROUP")) {
			currentEntry.taxRateGroupLabel = attributes.getValue("Label"); 
			text = new StringBuffer("");
			collecting = true;
		} else if (localName.equals("TAXRATE1")) {
			text = new StringBuffer("");
			collecting = true;
		} else if (localName.equals("TAXRATE2")) {
			text = new StringBuffer("");
			collecting = true;
		} else if (localName.equals("TRANTYPE")) {
			text = new StringBuffer("");
			collecting = true;
		} else if (localName.equals("NETAMT")) {
			// The amount labels come from attributes here, before the value itself arrives at the
			// end.
			currentEntry.netAmountLabel = attributes.getValue("Label"); 
			text = new StringBuffer("");
			collecting = true;
		} else if (localName.equals("TAXAMOUNT1")) {
			currentEntry.taxAmount1Label = attributes.getValue("Label"); 
			text = new StringBuffer("");
			collecting = true;
		} else if (localName.equals("TAXAMOUNT2")) {
			currentEntry.taxAmount2Label = attributes.getValue("Label"); 
			text = new StringBuffer("");
			collecting = true;
		} else if (localName.equals("TAXTOTAL")) {
			text = new StringBuffer("");
			collecting = true;
		} else if (localName.equals("APUSTATUS")) {
			text = new StringBuffer("");
			collecting = true;
		} else if (localName.equals("PAYMENTSTATUS")) {
			text = new StringBuffer("");
			collecting = true;
		} else if (localName.equals("PONUM")) {
			text = new StringBuffer("");
			collecting = true;
		} else if (localName.equals("WONUM")) {
			text = new StringBuffer("");
			collecting = true;
		} else if (localName.equals("FLATALLOC")) {
			text = new StringBuffer("");
			collecting = true;
		} else if (localName.equals("PERCENTALLOC")) {
			text = new StringBuffer("");
			collecting = true;
		} else if (localName.equals("UNITALLOC")) {
			text = new StringBuffer("");
			collecting = true;
			
		} else if (localName.equals("DATAITEM")) {
			// Starts a fresh entry but leaves text and collecting as they were; the fields inside
			// reset both.
			currentEntry = new AccountEntry();

		} else if (localName.equals("GetInvoiceAcctEntryReturn")) {
			text = new StringBuffer("");
			collecting = true;
			
		} else {
			// Any other element stops collecting, so text inside unknown elements is not appended
			// to the last field's buffer until a known element starts.
			collecting = false;
		}
	}
}
