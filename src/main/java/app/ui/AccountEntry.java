/*
 * Holds one GL allocation row of an invoice as public fields. Most text fields start as "" and the
 * amount strings start as "0", so a row built from a sparse reply still has readable defaults.
 */
package app.ui;

import java.math.BigDecimal;

/**
 * One GL allocation row of an invoice. taxRateGroup and netAmountLabel stay null when the reply
 * has no tax block or label; the one-argument constructor sets only itemDescription.
 */
public class AccountEntry {
	public String buildingRef = "";
	public String buildingName = "";
	public String unitNo = "";
	public String itemDescription = "";
	public String glField1 = "", glField2 = "", glField3 = "", glField4 = "";
	public String glType1 = "", glType2 = "", glType3 = "", glType4 = "";
	public String glName1 = "", glName2 = "", glName3 = "", glName4 = "";
	public String glDescription1 = "", glDescription2 = "", glDescription3 = "", glDescription4 = "";
	/**
	 * Stays null rather than "" when no tax block is present, unlike the other text fields.
	 */
	public String taxRateGroup;
	public String taxRateGroupLabel;
	public BigDecimal taxRate1;
	public BigDecimal taxRate2;
	public String tranType = "";
	/**
	 * The amounts are kept as strings, not numbers, and start at "0".
	 */
	public String netAmount = "0";
	public String netAmountLabel;
	public String taxAmount1 = "0";
	public String taxAmount2 = "0";
	public String taxAmount1Label = "";
	public String taxAmount2Label = "";
	public String taxTotal = "0";
	public String apuStatus = "";
	public String paymentStatus = "";
	public String poNum = "";
	public String woNum = "";
	public String flatAlloc = "";
	public String percentAlloc = "";
	public String unitAlloc = "";

	public AccountEntry () {
		super();
	}

	public AccountEntry (String itemDescription) {
		super();
		this.itemDescription = itemDescription;
	}
}
