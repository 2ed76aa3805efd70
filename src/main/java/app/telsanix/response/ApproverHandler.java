/*
 * Reads the next approvers of an invoice or purchase order from a SAX stream into the list given
 * to the constructor. A listed start tag opens a fresh text buffer and turns collecting on,
 * characters fills that buffer, and the matching end tag copies the text into the Approver begun
 * at the last DATAITEM start. The return element's whole text is passed with the same list to
 * ResponseParser, and the parser's result becomes the result code. A fault or an html element
 * instead adds one message Approver and sets a negative code, so callers check getResultCode after
 * parsing and before using the entries.
 */
package app.telsanix.response;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.ui.Approver;

/** SAX Parser for the Next Approvers of an invoice or a purchase order
 * @see DefaultHandler DefaultHandler
 */
public class ApproverHandler extends DefaultHandler {
	
	/**
	 * Static, so one ResponseParser serves every ApproverHandler instance.
	 */
	static private ResponseParser parser = new ResponseParser();
	
	// parsing support
	StringBuffer text = null;
	boolean collecting = false;
	
	// status
	int resultCode = 0;

	// current data object used to hold approver data
	private Approver currentApprover;

	// output collector	
	ArrayList<Approver> approvers; 
	
	/** Constructor
	 * @param approvers collector for the next approvers
	 */
	public ApproverHandler(ArrayList<Approver> approvers) {
		this.approvers = approvers;
	}
	
	/** Gets the result code (negative if the service returned an error)
	 * @return the result code
	 */
	public int getResultCode() {
		return resultCode;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one element's text over several calls, so the chunks are appended, but
		// only between a listed start tag and whatever turns collecting off.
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
			approvers.add(new Approver(text.toString()));
			
		} else if (localName.equals("html")) {
			// The text of an html element is never collected, so a fixed message is added instead,
			// and -12 keeps this case apart from a service fault's -10.
			collecting = false;
			resultCode = -12;		
			approvers.add(new Approver("Server error."));

		} else if (localName.equals("NEXTSTATUS")) {
			collecting = false;
			currentApprover.nextStatus = text.toString();
		} else if (localName.equals("GROUPNAME")) {
			collecting = false;
			currentApprover.groupName = text.toString();
		} else if (localName.equals("USERNAME")) {
			collecting = false;
			currentApprover.username = text.toString();

		} else if (localName.equals("DATAITEM")) {
			// The approver is added at the end of DATAITEM, after all its fields have been set.
			approvers.add(currentApprover);

		} else if (localName.equals("GetInvoiceNextApproverReturn")
				|| localName.equals("GetPONextApproverReturn")) {
			// Invoices and purchase orders reply with the same rows under their own return
			// element. The parser's return value replaces any code set earlier in the document.
			resultCode = parser.parseNextApprovers(text.toString(), approvers);
		}
	}

	@Override
	public void startDocument() {}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (localName.equals("faultstring")
				|| localName.equals("NEXTSTATUS")
				|| localName.equals("GROUPNAME")
				|| localName.equals("USERNAME")
				|| localName.equals("GetInvoiceNextApproverReturn")
				|| localName.equals("GetPONextApproverReturn")) {
			text = new StringBuffer("");
			collecting = true;
			
		} else if (localName.equals("DATAITEM")) {
			// Each DATAITEM starts a fresh approver, so its fields must sit inside one.
			currentApprover = new Approver();
			collecting = false;

		} else {
			// Any element not listed stops collecting, so wrapper text is not appended to the last
			// field's buffer.
			collecting = false;
		}
	}
}
