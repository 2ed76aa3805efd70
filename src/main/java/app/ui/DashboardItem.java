package app.ui;

import java.math.BigDecimal;
import java.util.Date;

/** Data object for Dashboard list
 */
public class DashboardItem {
	
	/** Primary Key for the item, if required **/
	public int number;
	
	/** Name of the Building **/
	public String buildingName = new String();
	
	/** Reference for the Building **/
	public String buildingRef = new String(); 
	
	/** Description of the status **/
	public String description = new String();
	
	/** Name of the Purchase Order vendor **/
	public String vendorName = new String();
	
	/** Reference for the Purchase Order vendor **/
	public String vendorRef = new String();
	
	/** Status of the action needed **/
	public String status = new String();
	
	/** Status of the payment **/
	public String paymentStatus = new String();;
	
	/** Name of the workflow **/
	public String workflowName =  new String();
	
	/** Owner of the record **/
	public String createdBy = new String();
	
	/** Start date (Purchase Order, Payables), for status **/
	public Date startDate;
	
	/** End date (Purchase Order, Payables), for status **/
	public Date endDate;
	
	/** Amount (Payables) **/
	public BigDecimal amount;

	/** Selected (multi-select context) **/
	public boolean selected = false;
	
	/** Note **/
	public String note = "";
	
	/** Attachment **/
	public boolean hasAttachment = false;
	
	/** Empty Constructor **/
	public DashboardItem() {}
	
	/** Constructor with just a description string
	 * @param description the description 
	 */
	public DashboardItem(String description) {
		// Replaces the empty default. A null argument makes toString return null.
		this.description = description;
	}
	
	/** Returns the description string
	 * @return the description
	 */
	@Override
	public String toString() {
		// Only description makes up the string. No other field affects it.
		return this.description;
	}

}
