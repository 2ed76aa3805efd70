/*
 * Reads menu features from a SAX stream into the list given to the constructor. A listed start tag
 * opens a new buffer. The end tags for ID, NAME, SECTION and URL copy their text into the
 * MenuItem2 begun at the last DATAITEM start, and that item is added when the DATAITEM ends. No
 * return element is handled and ResponseParser is never called, so the code changes only on a
 * fault (-10, with its text added as an entry) or an html element (-12, with a fixed message).
 */
package app.telsanix.response;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.ui.MenuItem2;

/** SAX Parser for the menu features found in the FEATURES text of the Dashboard Views reply
 * @see DefaultHandler DefaultHandler
 */
public class MenuHandler extends DefaultHandler {
	
	// parsing support
	StringBuffer text = null;
	boolean collecting = false;
	
	// status
	int resultCode = 0;

	// current data object used to hold feature data
	private MenuItem2 currentFeature;

	// output collector	
	ArrayList<MenuItem2> features; 
	
	/** Constructor
	 * @param features collector for the menu features
	 */
	public MenuHandler(ArrayList<MenuItem2> features) {
		// Owned by the caller; features and any message entry are added to it in document order.
		this.features = features;
	}
	
	/** Gets the result code (negative if the service returned an error)
	 * @return the result code
	 */
	public int getResultCode() {
		// DashboardViewsHandler adds this code to its own, so success must stay 0.
		return resultCode;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text arrives in chunks, so it is appended while a listed element is open.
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
			// The fault message goes into the same list as the features, so callers check the code
			// before showing entries as menu items.
			features.add(new MenuItem2(text.toString()));
			
		} else if (localName.equals("html")) {
			// The html element's text is never collected, so a fixed message is added in its
			// place.
			collecting = false;
			resultCode = -12;		
			features.add(new MenuItem2("Server error."));

		} else if (localName.equals("ID")) {
			collecting = false;
			// The id names the screen the entry opens, e.g. InvoiceSummary or POReceive.
			currentFeature.id = text.toString();
		} else if (localName.equals("NAME")) {
			collecting = false;
			currentFeature.title = text.toString();
		} else if (localName.equals("SECTION")) {
			collecting = false;
			currentFeature.sectionTitle = text.toString();
		} else if (localName.equals("URL")) {
			collecting = false;
			// The link (or "javascript:" text) opened by web entries is kept in url.
			currentFeature.url = text.toString();

		} else if (localName.equals("DATAITEM")) {
			// The feature is added at the end of DATAITEM, after all its fields have been set.
			features.add(currentFeature);
		}
	}

	@Override
	public void startDocument() {}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Only these elements collect text; every other start tag stops collecting.
		if (localName.equals("faultstring")
				|| localName.equals("ID")
				|| localName.equals("NAME")
				|| localName.equals("SECTION")
				|| localName.equals("URL")) {
			text = new StringBuffer("");
			collecting = true;
			
		} else if (localName.equals("DATAITEM")) {
			// Each DATAITEM starts a fresh feature, so its fields must sit inside one.
			currentFeature = new MenuItem2();
			collecting = false;

		} else {
			// Any element not listed stops collecting, so wrapper text is not appended to the last
			// field's buffer.
			collecting = false;
		}
	}
}
