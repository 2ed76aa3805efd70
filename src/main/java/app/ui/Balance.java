/*
 * Holds one invoice status change. The text fields default to "", while the four Date fields stay
 * null until they are assigned.
 */
package app.ui;

import java.util.Date;

/**
 * One invoice status change; the one-argument constructor sets only fromStatus.
 */
public class Balance {
	public String fromStatus = "";
	public String statusTo = "";
	/**
	 * No constructor sets the dates, so readers must allow null.
	 */
	public Date fromDate;
	public Date toDate;
	public Date fromTime;
	public Date toTime;
	public String createdByUser = "";
	public String createdByName = "";
	public String workflowName = "";
	public String ageOfCase = "";

	public Balance (String fromStatus) {
		super();
		this.fromStatus = fromStatus;
	}
}
