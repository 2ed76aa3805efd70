/*
 * Carries one filter row's label, value, display text, kind code and reference type; toString
 * returns displayName.
 */
package app.ui;

public class FilterItem {

    public String label = new String();
    public String value = new String();
    public String displayName = new String(); 
    public int type = 0;
    public String refType = "";
            
    public FilterItem(){
    }
    
    public String toString() {
            return displayName;
    }
}
