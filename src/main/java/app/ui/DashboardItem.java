package app.ui;

import java.math.BigDecimal;
import java.util.Date;

/** Data object for one row of the purchase order list
 */
public class DashboardItem {
	
	/** Instance the purchase order belongs to **/
	public int instanceId;
	
	/** Number of the purchase order **/
	public String poNum = new String();
	
	/** Description of the purchase order **/
	public String poDesc = new String(); 
	
	/** Description of the status **/
	public String description = new String();
	
	/** Code of the purchase order status **/
	public String statusCode = new String();
	
	/** Reference for the Building **/
	public String buildingRef = new String();
	
	/** Name of the Building **/
	public String buildingName = new String();
	
	/** Reference for the Purchase Order vendor **/
	public String vendorRef = new String();;
	
	/** Name of the Purchase Order vendor **/
	public String vendorName =  new String();
	
	/** Receiving status of the purchase order **/
	public String receiveStatus = new String();
	
	/** Order date of the purchase order **/
	public Date orderDate;
	
	/** Date sent as REQDATE for the purchase order **/
	public Date reqDate;
	
	/** Amount (Payables) **/
	public BigDecimal amount;

	/** Whether the purchase order can be received **/
	public boolean canReceive = false;
	
	/** Ship notice **/
	public String shipNotice = "";
	
	/** Set on the "load more" and "No Results" rows, which are not orders **/
	public boolean loadMore = false;
	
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
