/*
 * Fills one caller-supplied AttachmentItem from an invoice image response parsed with SAX. Element
 * text is collected between start and end, and the frontFlag field links the elements. A FRONTFLAG
 * of N sends the next IMAGEDES and IMAGEDATA into the mime type and preview; otherwise they go to
 * the file name and content. Faults and HTML pages put a message in the file name and set a
 * negative code, while the return element's text goes to the shared ResponseParser.
 */
package app.telsanix.response;

import java.text.DateFormat;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.ui.AttachmentItem;
import app.ui.Base64Util;

/** SAX Parser for Invoice Image Data
 * @see DefaultHandler DefaultHandler
 */
public class InvoiceImageHandler extends DefaultHandler {
	
	static private ResponseParser parser = new ResponseParser();
	
	// parsing support
	StringBuffer text = null;
	boolean collecting = false;
	
	// status
	int resultCode = 0;
	/**
	 * True from a FRONTFLAG of N until the next IMAGEDATA end clears it.
	 */
	private boolean frontFlag = false;
	private DateFormat dateFormat;

	// data container
	AttachmentItem image;

	/** Constructor
	 * @param image place holder for image details
	 */
	public InvoiceImageHandler(AttachmentItem image) {
		this.image = image;
		dateFormat = DateFormat.getDateInstance();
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
			// The file name carries the fault text, and the code becomes -10.
			image.fileName = text.toString();
			
		} else if (localName.equals("html")) {
			collecting = false;
			resultCode = -12;		
			image.fileName = "Server error";
			
		} else if (localName.equals("FRONTFLAG")) {
			collecting = false;
			
			// This branch never clears frontFlag or selected; any value other than N leaves both
			// as they were.
			if (text.toString().equals("N")) {
				frontFlag = true;
				image.selected = true;
			}
	
		} else if (localName.equals("IMAGEDES")) {
			collecting = false;
			if (frontFlag) {
				image.mimeType = text.toString();
			} else {
				image.fileName = text.toString();
			}
			
		} else if (localName.equals("IMAGEDATA")) {
			collecting = false;
			
			if (frontFlag) {
				// Clearing the flag after the preview sends the next IMAGEDES and IMAGEDATA to the
				// file name and content.
				image.preview = Base64Util.decode(text.toString(), 0);
				frontFlag = false;
				
			} else {
				image.content = Base64Util.decode(text.toString(), 0);
			}
			
		} else if (localName.equals("GetInvoiceImageDataReturn")) {
			resultCode = parser.parseInvoiceImage(text.toString(), image);
		}
	}

	@Override
	public void startDocument() {}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (localName.equals("faultstring")) {
			text = new StringBuffer("");
			collecting = true;
		
		} else if (localName.equals("FRONTFLAG")) {
			text = new StringBuffer("");
			collecting = true;
			
		} else if (localName.equals("IMAGEDES")){
			text = new StringBuffer("");
			collecting = true;
			
		} else if (localName.equals("IMAGEDATA")){
			text = new StringBuffer("");
			collecting = true;

		} else if (localName.equals("GetInvoiceImageDataReturn")) {
			text = new StringBuffer("");
			collecting = true;
		}
	}
}
