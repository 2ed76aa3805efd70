/*
 * Holds one menu entry; in MenuAdapter, isHeader picks the header layout showing sectionTitle,
 * while other rows show title.
 */
package app.ui;

public class MenuItem2 {
	public String id = "";
	public String title = "";
	public String sectionTitle = "";
	public String subtitle = "";
	public String url = "";

	public boolean isHeader = false;
	
	public MenuItem2 (String id) {
		super();
		this.id = id;
	}
	
	public MenuItem2 () {
		super();
	}
}
