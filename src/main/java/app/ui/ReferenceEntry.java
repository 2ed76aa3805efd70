/*
 * Holds a reference's name, code and instance text, each an empty string until set.
 */
package app.ui;

public class ReferenceEntry {

    public String name = "";
    public String code = "";
    public String instance = "";
    
	public ReferenceEntry(){
    }
    		
    public ReferenceEntry(String name){
    	this.name = name;
    }
}
