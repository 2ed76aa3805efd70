package app.telsanix.response;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.ui.InstanceOption;

/** SAX Parser for Instance List
 * @see DefaultHandler DefaultHandler
 */
public class InstanceListHandler extends DefaultHandler {
	
	static private ResponseParser parser = new ResponseParser();
	
	// parsing support
	StringBuffer text = null;
	boolean collecting = false;
	
	// status
	int resultCode = 0;

	// current data object used to hold instance details
	private InstanceOption currentInstance;

	// output collector	
	ArrayList<InstanceOption> instances; 
	
	/** Constructor
	 * @param instances collector for the instances
	 */
	public InstanceListHandler(ArrayList<InstanceOption> instances) {
		this.instances = instances;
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
		// Blank or whitespace-only text becomes "0" so that new Integer can parse it. Other
		// non-numeric text still throws. A null argument throws at trim.
		String rc = text;
		
		if (text.trim().equals("")) {
			rc = "0";
		}
		
		return rc;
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
			instances.add(new InstanceOption(text.toString()));
			
		} else if (localName.equals("html")) {
			collecting = false;
			resultCode = -12;		
			instances.add(new InstanceOption("Server error."));

		} else if (localName.equals("INSTANCENAME")) {
			collecting = false;
			// Each instance starts at INSTANCENAME. INSTANCEID writes into this object, so it must
			// come after the name.
			currentInstance = new InstanceOption(text.toString());

		} else if (localName.equals("INSTANCEID")) {
			// An instance reaches the list only at the end of INSTANCEID. A name without a
			// following id is dropped, and two ids after one name add the same object twice.
			currentInstance.id = new Integer(orZero(text.toString()));
			instances.add(currentInstance);
			
		} else if (localName.equals("GetInstanceListReturn")) {
			// The parser's return value replaces any code set earlier in the document.
			resultCode = parser.parseInstanceList(text.toString(), instances);
		}
	}

	@Override
	public void startDocument() {}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (localName.equals("faultstring")) {
			text = new StringBuffer("");
			collecting = true;
		
		} else if (localName.equals("INSTANCENAME")) {
			text = new StringBuffer("");
			collecting = true;

		} else if (localName.equals("INSTANCEID")) {
			text = new StringBuffer("");
			collecting = true;
							
		} else if (localName.equals("GetInstanceListReturn")) {
			text = new StringBuffer("");
			collecting = true;
		}
	}
}
