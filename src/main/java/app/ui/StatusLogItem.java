/*
 * Holds one status-change record as strings plus a date; StatusLogAdapter shows only fromStatus
 * and toStatus. The one-argument constructor sets fromStatus alone.
 */
package app.ui;

import java.util.Date;

public class StatusLogItem {
	public String action = "";
	public Date date;
	public String user = "";
	public String fromStatus = "";
	public String toStatus = "";
	public String comment = "";
	public String role = "";
	public String note = "";
	public String wfFrom = "";
	public String wfTo = "";
	
	public StatusLogItem (String fromStatus) {
		super();
		this.fromStatus = fromStatus;
	}
	
	public StatusLogItem () {
		super();
	}
}
