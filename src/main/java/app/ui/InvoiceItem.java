/*
 * Holds one invoice row: building and vendor references and names, dates, amount and status
 * fields. The loadMore flag marks a placeholder row rather than a real invoice. toString returns
 * summary, which InvoiceListAdapter2 compares with "No Results" to pick the placeholder's layout.
 */
package app.ui;

import java.math.BigDecimal;
import java.util.Date;

public class InvoiceItem {
	public int rowId;
	public int payId;
	public String summary = new String();
	public String url = new String();
	public String buildingRef = new String();
	public String buildingName = new String();
	public String vendorRef = new String();
	public String vendorName = new String();
	public Date dueDate;
	public BigDecimal amount;
	public int imageCount = 0;
	public boolean loadMore = false;
	public String notes = new String();
	
	public String status;
	public String statusCode = new String();
	public String invoiceNum = new String();
	public Date invoiceDate;
	public Date periodDate;
	public Date createdDate;
	public Date paidDate;
	
	public InvoiceItem () {
		super();
	}
	
	public InvoiceItem (String summary) {
		super();
		this.summary = summary;
	}
	
	@Override
	public String toString() {
		return summary;
	}
}
