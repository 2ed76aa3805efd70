/*
 * Holds one status with its code, count, sort order, highlight flag and BigDecimal total and
 * balance; toString returns the name.
 */
package app.ui;

import java.math.BigDecimal;

public class InvoiceStatus {

    public String name = new String();
    public String code = new String();
    public int count;
    public int sortOrder;
    public int highlight = 0;
    public BigDecimal total;
    public BigDecimal balance;
    
    public InvoiceStatus(String name){
    	this.name = name;
    }
    
    public String toString() {
            return name;
    }
}
