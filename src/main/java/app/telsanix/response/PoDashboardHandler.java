/*
 * Delegates all purchase order dashboard parsing to DashboardDataHandler, and getStatus returns
 * exactly the inherited result code.
 */
package app.telsanix.response;

import java.util.ArrayList;

import app.ui.InvoiceStatus;

/**
 * Purchase order dashboard: the same status rows as the invoice dashboard, read by
 * DashboardDataHandler, with the result under the name the purchase order handlers use.
 */
public class PoDashboardHandler extends DashboardDataHandler {

	public PoDashboardHandler(ArrayList<InvoiceStatus> statuses) {
		super(statuses);
	}

	public int getStatus() {
		return getResultCode();
	}
}
