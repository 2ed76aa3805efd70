package app.ui;

import java.util.Date;

/**
 * Data holder for one PO receive line; rows with flags other than 0 are the receive list's
 * marker and placeholder rows. toString returns label, so list widgets show the label and text
 * comparisons test it.
 */
public class InvoiceDetail {
    public Date receiveDate = null;
    public int poNum;
    public String vendorName = new String();
    public String buildingName = new String();
    public String issue = new String();
    public String comments = new String();
    
    public int flags = 0;
    public int rowId;
    public int shipId;
    
    public String building = new String();
    public String buildingRef = new String();
    public String label = new String();
    public String vendorRef = new String();
    public String vendor= new String();
    public int qtyReceived = 0;
    public int qtyShipped = 0;
    public int qtyPending = 0;
    public int sortOrder = 0;
    
    public InvoiceDetail(){
    
}
    		
    /**
     * The name becomes label, which toString returns.
     */
    public InvoiceDetail(String name){
    	label = name;
    }
    
    public String toString() {
            return label;
    }
    
}
