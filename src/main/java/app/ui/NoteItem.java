/*
 * Holds one note as text; NoteAdapter parses dateText with a fixed pattern, and an editable value
 * of "YES" lets the note show a check mark in multi-select.
 */
package app.ui;

public class NoteItem {
	public String id = "";
	public String subject = null;
	public String description = null;
	public String content = "";
	public String username = "";
	public String dateText = "";
	public String editable = "";
	
	public NoteItem (String id) {
		super();
		this.id = id;
	}
	
	public NoteItem () {
		super();
	}
}
