package app.telsanix.response;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.ui.MenuItem2;
import app.ui.SelectOption;

/** SAX Parser for Dashboard Views
 * @see DefaultHandler DefaultHandler
 */
public class DashboardViewsHandler extends DefaultHandler {
	
	/**
	 * One parser is shared by every instance of this handler.
	 */
	static private ResponseParser parser = new ResponseParser();
	
	// parsing support
	StringBuffer text = null;
	boolean collecting = false;
	
	// status
	int resultCode = 0;
	int featureCount = 0;

	// current data object used to hold view data
	private SelectOption currentView;

	// output collectors	
	ArrayList<SelectOption> views; 
	ArrayList<MenuItem2> features; 
	
	/** Constructor
	 * @param views collector for the dashboard views
	 * @param features collector for the features
	 */
	public DashboardViewsHandler(ArrayList<SelectOption> views, ArrayList<MenuItem2> features) {
		this.views = views;
		this.features = features;
	}
	
	/** Gets the combined result code of the views and the features (negative if the service returned an error)
	 * @return the result code
	 */
	public int getResultCode() {
		// The view code plus the feature count. A view code of 5 with 3 features gives 8, and a
		// fault code of -10 with 3 features gives -7.
		return resultCode + featureCount;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (collecting) {
			// SAX may deliver one element's text in several chunks, so text is appended rather
			// than replaced. text is null until the first collecting element starts.
			text.append(ch, start, length);
		}
	}

	@Override
	public void endDocument() {}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// faultstring and html set a negative code and add one message option to views, so callers
		// find the error text in the list.
		if (localName.equals("faultstring")) {
			collecting = false;
			resultCode = -10;
			views.add(new SelectOption(text.toString()));
			
		} else if (localName.equals("html")) {
			collecting = false;
			resultCode = -12;		
			views.add(new SelectOption("Server error."));
			
		} else if (localName.equals("NAME")) {
			collecting = false;
			currentView.label = text.toString();
		} else if (localName.equals("ID")) {
			// ID text must be an integer. Blank or non-numeric text throws NumberFormatException.
			currentView.index = new Integer(text.toString());
		
		} else if (localName.equals("DATAITEM")) {
			// The view is added at the end of DATAITEM, after its ID and NAME have been filled.
			views.add(currentView);

		} else if (localName.equals("GetDashboardViewsReturn")) {
			// The parser's return value replaces any code set earlier in the document.
			resultCode = parser.parseDashboardViews(text.toString(), views, features);
			
		} else if (localName.equals("FEATURES")) {
			// An empty FEATURES element leaves featureCount at 0.
			if (! text.toString().equals("")) {
				featureCount = parser.parseFeatures(text.toString(), features);
			}
		}
	}

	@Override
	public void startDocument() {}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (localName.equals("faultstring")) {
			text = new StringBuffer("");
			collecting = true;
			currentView = new SelectOption();
		
		} else if (localName.equals("DATAITEM")) {
			text = new StringBuffer("");
			collecting = true;
			currentView = new SelectOption();
		} else if (localName.equals("ID")) {
			text = new StringBuffer("");
			collecting = true;
		} else if (localName.equals("NAME")) {
			text = new StringBuffer("");
			collecting = true;
							
		} else if (localName.equals("GetDashboardViewsReturn")) {
			text = new StringBuffer("");
			collecting = true;
			
		} else if (localName.equals("FEATURES")) {
			text = new StringBuffer("");
			collecting = true;
		}
	}
}
