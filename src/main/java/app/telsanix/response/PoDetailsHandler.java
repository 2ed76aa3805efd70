/*
 * Reads the line items of a purchase order from a SAX stream into the list given to the
 * constructor. The GL and tax labels come from start-tag attributes. Field text comes from the
 * buffer filled between a listed start tag and its end tag, and goes into the PoDetail begun at
 * the last DATAITEM start. Numbers go through blankToZero, and the two dates through this
 * handler's own date format. Each line is added when its DATAITEM ends. The return element's text
 * goes to ResponseParser with the same list, which sets status. Callers read getStatus once
 * parsing ends.
 */
package app.telsanix.response;

import android.util.Log;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.ui.PoDetail;

/**
 * Fills the caller's list with one PoDetail per DATAITEM of a purchase order's line items. The
 * tags follow InvoiceAcctEntryHandler, plus the line's price, quantity and audit fields. A fault or
 * an html page instead adds a single entry carrying the message.
 */
public class PoDetailsHandler extends DefaultHandler {
	/**
	 * Owned by the caller; rows, message entries and the parser's rows all end up in it.
	 */
	ArrayList<PoDetail> details;

	/**
	 * Replaced at every DATAITEM start and added to details at that DATAITEM's end.
	 */
	private PoDetail current;
	/**
	 * Static, so one ResponseParser serves all PoDetailsHandler instances.
	 */
	private static ResponseParser parser = new ResponseParser();
	private SimpleDateFormat dateFormat;
	
	/**
	 * A new buffer is made at each listed start tag, so one field's text never carries into the
	 * next.
	 */
	StringBuffer content = null;
	boolean reading = false;
	
	/**
	 * 0 until a fault (-10), an html element (-12) or the parser's result sets it.
	 */
	int status = 0;
	public int getStatus() { return status; }
	
	public PoDetailsHandler(ArrayList<PoDetail> details) {
		this.details = details;
		// Created and updated dates carry a date and a time, in the same pattern as the other
		// purchase order dates (see PoDataHandler).
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
	}

	/**
	 * Empty or whitespace-only text becomes "0", so blank amounts and quantities read as zero.
	 */
	public String blankToZero(String data) {
		// Trimming also keeps spaces away from BigDecimal and Integer, which would reject them: "
		// 12.50 " gives "12.50", and "   " gives "0".
		if (data.trim().equals(""))
			return "0";
		else
			return data.trim();
	}

	/**
	 * A missing attribute gives "", because the screens call equals and toLowerCase on the GL and
	 * tax labels.
	 */
	private String attribute(Attributes atts, String name) {
		// Attributes.getValue returns null for an absent attribute, which this replaces.
		String value = atts.getValue(name);
		return (value == null) ? "" : value;
	}

	@Override
	public void characters(char[] data, int offset, int count) {
		// SAX may split an element's text, so the chunks are appended while reading is on.
		if (reading)
			content.append(data, offset, count);
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// found turns the tests into an else-if chain: once one branch matches, the later tests
		// are skipped.
		boolean found = false;
		if (!found && localName.equals("faultstring"))  { found = true; reading = false; status = -10; details.add(new PoDetail(content.toString())); }
		// The html element's text is never read, so a fixed message is added in its place.
		if (!found && localName.equals("html"))  { found = true; reading = false; status = -12; details.add(new PoDetail("Server error.")); }
		// These fill current, which exists only once a DATAITEM has started, so they must sit
		// inside one. An empty GL field hides its row on the screens.
		if (!found && localName.equals("BLDGREF"))  { found = true; reading = false; current.bldgRef = content.toString(); }
		if (!found && localName.equals("BLDGNAME"))  { found = true; reading = false; current.bldgName = content.toString(); }
		if (!found && localName.equals("UNITNO"))  { found = true; reading = false; current.bldgUnit = content.toString(); }
		if (!found && localName.equals("ITEMDESC"))  { found = true; reading = false; current.itemDesc = content.toString(); }
		if (!found && localName.equals("GLFIELD1"))  { found = true; reading = false; current.gl1Account = content.toString(); }
		if (!found && localName.equals("GLFIELD2"))  { found = true; reading = false; current.gl2Account = content.toString(); }
		if (!found && localName.equals("GLFIELD3"))  { found = true; reading = false; current.gl3Account = content.toString(); }
		if (!found && localName.equals("GLFIELD4"))  { found = true; reading = false; current.gl4Account = content.toString(); }
		// taxRateGroup stays null when the element is missing, which hides the tax block.
		if (!found && localName.equals("TAXRATEGROUP"))  { found = true; reading = false; current.taxRateGroup = content.toString(); }
		// A blank rate reads as 0, and " 8.25 " gives 8.25.
		if (!found && localName.equals("TAXRATE1"))  { found = true; reading = false; current.tax1Rate = new BigDecimal(blankToZero(content.toString())); }
		if (!found && localName.equals("TAXRATE2"))  { found = true; reading = false; current.tax2Rate = new BigDecimal(blankToZero(content.toString())); }
		if (!found && localName.equals("TRANTYPE"))  { found = true; reading = false; current.tranType = content.toString(); }
		// The tax amounts stay text; the detail screen turns them into a Double.
		if (!found && localName.equals("TAXAMOUNT1"))  { found = true; reading = false; current.tax1Amount = blankToZero(content.toString()); }
		if (!found && localName.equals("TAXAMOUNT2"))  { found = true; reading = false; current.tax2Amount = blankToZero(content.toString()); }
		if (!found && localName.equals("UNITPRICE"))  { found = true; reading = false; current.unitPrice = new BigDecimal(blankToZero(content.toString())); }
		// Integer accepts only whole numbers, so "3" gives 3 and blank text gives 0, while "2.5"
		// throws NumberFormatException out of the handler.
		if (!found && localName.equals("QTY"))  { found = true; reading = false; current.qty = new Integer(blankToZero(content.toString())); }
		if (!found && localName.equals("UOM"))  { found = true; reading = false; current.uom = content.toString(); }
		// Amount, tax and total are parsed separately from the text, and none is computed from the
		// others here.
		if (!found && localName.equals("AMOUNT"))  { found = true; reading = false; current.amount = new BigDecimal(blankToZero(content.toString())); }
		if (!found && localName.equals("TAX"))  { found = true; reading = false; current.tax = new BigDecimal(blankToZero(content.toString())); }
		if (!found && localName.equals("TOTALAMT"))  { found = true; reading = false; current.totalAmount = new BigDecimal(blankToZero(content.toString())); }
		if (!found && localName.equals("CREATEDBY"))  { found = true; reading = false; current.createdBy = content.toString(); }
		if (!found && localName.equals("UPDATEDBY"))  { found = true; reading = false; current.updatedBy = content.toString(); }
		// Empty text leaves a date null, which the screens show as empty. Text that doesn't match
		// the pattern is only logged and leaves it null too.
		if (!found && localName.equals("CREATEDDATE"))  { 
			found = true; reading = false; 
			if (!content.toString().equals("")) {
				// dateFormat belongs to this instance, so parsing here does not touch other
				// handlers' formats.
				try { current.createdDate = dateFormat.parse(content.toString()); } 
				catch (ParseException e) { Log.d("TelsaNix date error", e.getMessage()); }
			}
		}
		if (!found && localName.equals("UPDATEDDATE"))  { 
			found = true; reading = false; 
			if (!content.toString().equals("")) {
				try { current.updatedDate = dateFormat.parse(content.toString()); } 
				catch (ParseException e) { Log.d("TelsaNix date error", e.getMessage()); }
			}
		}
		// reading is left alone here; each field's own end tag has already turned it off.
		if (!found && localName.equals("DATAITEM"))  { found = true; details.add(current); }
		
		// The return element's text is itself an XML document. It is parsed again into the same
		// list, and that parse's code becomes the status.
		if (!found && localName.equals("GetPODetailsReturn")) { status = parser.parsePoDetails(content.toString(), details); }
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		// The attribute lines below leave found false, so a GLFIELD, TAXRATEGROUP or TAXAMOUNT tag
		// also reaches the block that starts reading its text.
		boolean found = false;
		// Attributes are available only at element start, so the GL and tax labels are read here.
		if (!found && localName.equals("GLFIELD1"))  { current.gl1Type = attribute(atts, "Type"); current.gl1Name = attribute(atts, "Name"); current.gl1Desc = attribute(atts, "Description"); }
		if (!found && localName.equals("GLFIELD2"))  { current.gl2Type = attribute(atts, "Type"); current.gl2Name = attribute(atts, "Name"); current.gl2Desc = attribute(atts, "Description"); }
		if (!found && localName.equals("GLFIELD3"))  { current.gl3Type = attribute(atts, "Type"); current.gl3Name = attribute(atts, "Name"); current.gl3Desc = attribute(atts, "Description"); }
		if (!found && localName.equals("GLFIELD4"))  { current.gl4Type = attribute(atts, "Type"); current.gl4Name = attribute(atts, "Name"); current.gl4Desc = attribute(atts, "Description"); }
		// The group label is kept apart from the group text that the TAXRATEGROUP end tag stores.
		if (!found && localName.equals("TAXRATEGROUP"))  { current.taxRateGroupLabel = attribute(atts, "Label"); }
		if (!found && localName.equals("TAXAMOUNT1"))  { current.tax1Label = attribute(atts, "Label"); }
		if (!found && localName.equals("TAXAMOUNT2"))  { current.tax2Label = attribute(atts, "Label"); }
		
		// Only these elements start a fresh buffer and turn reading on.
		if (!found &&
				(localName.equals("faultstring") || 
				 localName.equals("BLDGREF") ||
				 localName.equals("BLDGNAME") ||
				 localName.equals("UNITNO") ||
				 localName.equals("ITEMDESC") ||
				 localName.equals("GLFIELD1") ||
				 localName.equals("GLFIELD2") ||
				 localName.equals("GLFIELD3") ||
				 localName.equals("GLFIELD4") ||
				 localName.equals("TAXRATEGROUP") ||
				 localName.equals("TAXRATE1") ||
				 localName.equals("TAXRATE2") ||
				 localName.equals("TRANTYPE") ||
				 localName.equals("TAXAMOUNT1") ||
				 localName.equals("TAXAMOUNT2") ||
				 localName.equals("UNITPRICE") ||
				 localName.equals("QTY") ||
				 localName.equals("UOM") ||
				 localName.equals("AMOUNT") ||
				 localName.equals("TAX") ||
				 localName.equals("TOTALAMT") ||
				 localName.equals("CREATEDBY") ||
				 localName.equals("CREATEDDATE") ||
				 localName.equals("UPDATEDBY") ||
				 localName.equals("UPDATEDDATE") ||
				 localName.equals("GetPODetailsReturn")))  { 
			found = true;
			content = new StringBuffer("");
			reading = true; 
		}
		
		// Unlike the other handlers, a DATAITEM start or an unlisted tag does not turn reading
		// off.
		if (!found && localName.equals("DATAITEM"))  { 
			found = true;
			current = new PoDetail();
		}
	}
}
