/*
 * Holds the next approver of an invoice or purchase order as three text fields that all default to
 * "".
 */
package app.ui;

/**
 * Next approver of an invoice or purchase order; the one-argument constructor sets only nextStatus.
 */
public class Approver {
	public String nextStatus = "";
	public String groupName = "";
	public String username = "";

	public Approver (String nextStatus) {
		super();
		this.nextStatus = nextStatus;
	}

	public Approver () {
		super();
	}
}
