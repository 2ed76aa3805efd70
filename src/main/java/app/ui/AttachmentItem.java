/*
 * Holds one attachment's data; toString gives the file name, which is what an ArrayAdapter shows
 * by default.
 */
package app.ui;

public class AttachmentItem {
	public int id;
	public String fileName = new String();
	public boolean selected = false;
	public byte [] preview;
	public byte [] content;
	public String mimeType = new String();
	
	public AttachmentItem () {
		super();
	}
	
	public AttachmentItem (int id) {
		super();
		this.id = id;
	}
	
	@Override
	public String toString() {
		return fileName;
	}
}
