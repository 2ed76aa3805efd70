/*
 * Reads the notes of an invoice or purchase order from a SAX stream into the list given to the
 * constructor. A listed start tag opens a fresh buffer, characters fills it, and the matching end
 * tag copies the text into the NoteItem begun at the last DATAITEM start. The note is added when
 * that DATAITEM ends. Every field is kept as plain text, dates and edit flags included. Either
 * return element passes its whole text, with the same list, to ResponseParser, and the parser's
 * result becomes the code. A fault or an html element instead adds one message NoteItem with code
 * -10 or -12.
 */
package app.telsanix.response;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.ui.NoteItem;

/** SAX Parser for the Notes of an invoice or a purchase order
 * @see DefaultHandler DefaultHandler
 */
public class NotesHandler extends DefaultHandler {
	
	/**
	 * Static, so one ResponseParser serves every NotesHandler instance.
	 */
	static private ResponseParser parser = new ResponseParser();
	
	// parsing support
	StringBuffer text = null;
	boolean collecting = false;
	
	// status
	int resultCode = 0;

	// current data object used to hold note data
	private NoteItem currentNote;

	// output collector	
	ArrayList<NoteItem> notes; 
	
	/** Constructor
	 * @param notes collector for the notes
	 */
	public NotesHandler(ArrayList<NoteItem> notes) {
		// Owned by the caller; notes and any message entry are added to it in document order.
		this.notes = notes;
	}
	
	/** Gets the result code (negative if the service returned an error)
	 * @return the result code
	 */
	public int getResultCode() {
		// Read this after parsing: it is 0 unless a fault, an html element or the parser has set
		// it.
		return resultCode;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split an element's text over several calls, so the chunks are appended while
		// collecting is on.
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
			// The fault text is added as a NoteItem alongside any notes, so the code tells callers
			// whether the list holds a message.
			notes.add(new NoteItem(text.toString()));
			
		} else if (localName.equals("html")) {
			// The html element's text is never collected, so a fixed message is added in its
			// place.
			collecting = false;
			resultCode = -12;		
			notes.add(new NoteItem("Server error."));

		} else if (localName.equals("NOTEID")) {
			collecting = false;
			// The id stays text, with no number parsing, so any form the service sends is kept as
			// is.
			currentNote.id = text.toString();
		} else if (localName.equals("NOTEDESC")) {
			collecting = false;
			// Invoice notes carry a description, purchase order notes a type (subject).
			currentNote.description = text.toString();
		} else if (localName.equals("NOTETYPE")) {
			collecting = false;
			currentNote.subject = text.toString();
		} else if (localName.equals("NOTECOMMENTS")) {
			collecting = false;
			currentNote.content = text.toString();
		} else if (localName.equals("USERNAME")) {
			collecting = false;
			// USERNAME is stored as the note's username; no other element feeds that field.
			currentNote.username = text.toString();
		} else if (localName.equals("NOTEDATE")) {
			collecting = false;
			// The date is kept as text; NoteAdapter parses it with "yyyy-MM-dd HH:mm:ss.S".
			currentNote.dateText = text.toString();
		} else if (localName.equals("NOTEEDIT")) {
			collecting = false;
			// "YES" when the user may change or delete the note, "NO" for a read-only note.
			currentNote.editable = text.toString();

		} else if (localName.equals("DATAITEM")) {
			// The note is added at the end of DATAITEM, after all its fields have been set.
			notes.add(currentNote);

		} else if (localName.equals("GetInvoiceNotesReturn")
				|| localName.equals("GetPONotesReturn")) {
			// Invoices and purchase orders reply with the same rows under their own return
			// element. The parser's return value replaces any code set earlier in the document.
			resultCode = parser.parseNotes(text.toString(), notes);
		}
	}

	@Override
	public void startDocument() {}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Both return elements are collected like fields, so the parser receives their full inner
		// text when they end.
		if (localName.equals("faultstring")
				|| localName.equals("NOTEID")
				|| localName.equals("NOTEDESC")
				|| localName.equals("NOTETYPE")
				|| localName.equals("NOTECOMMENTS")
				|| localName.equals("USERNAME")
				|| localName.equals("NOTEDATE")
				|| localName.equals("NOTEEDIT")
				|| localName.equals("GetInvoiceNotesReturn")
				|| localName.equals("GetPONotesReturn")) {
			text = new StringBuffer("");
			collecting = true;
			
		} else if (localName.equals("DATAITEM")) {
			// Each DATAITEM starts a fresh note, so its fields must sit inside one.
			currentNote = new NoteItem();
			collecting = false;

		} else {
			// Any element not listed stops collecting, so wrapper text is not appended to the last
			// field's buffer.
			collecting = false;
		}
	}
}
