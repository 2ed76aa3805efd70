/*
 * Holds one purchase order line as public fields. Money values start at BigDecimal.ZERO, text
 * starts at "", and the tax amounts start as the string "0".
 */
package app.ui;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One line item of a purchase order. taxRateGroup stays null when the line has no tax block; the
 * one-argument constructor sets only itemDesc.
 */
public class PoDetail {
	public String bldgRef = "";
	public String bldgName = "";
	public String bldgUnit = "";
	public String itemDesc = "";
	public String gl1Account = "", gl2Account = "", gl3Account = "", gl4Account = "";
	public String gl1Type = "", gl2Type = "", gl3Type = "", gl4Type = "";
	public String gl1Name = "", gl2Name = "", gl3Name = "", gl4Name = "";
	public String gl1Desc = "", gl2Desc = "", gl3Desc = "", gl4Desc = "";
	/**
	 * The amounts start at ZERO rather than null, so sums over lines can use them directly.
	 */
	public BigDecimal unitPrice = BigDecimal.ZERO;
	public BigDecimal amount = BigDecimal.ZERO;
	public BigDecimal tax = BigDecimal.ZERO;
	public BigDecimal totalAmount = BigDecimal.ZERO;
	/**
	 * Defaults to 0 when the line has no quantity.
	 */
	public int qty;
	public String uom = "";
	public String createdBy = "";
	public String updatedBy = "";
	/**
	 * Both dates stay null until set.
	 */
	public Date createdDate;
	public Date updatedDate;
	public String taxRateGroup;
	public String taxRateGroupLabel = "";
	public String tax1Label = "";
	public String tax2Label = "";
	public String tranType = "";
	public String tax1Amount = "0";
	public String tax2Amount = "0";
	/**
	 * The rates stay null until set, unlike the amount fields above.
	 */
	public BigDecimal tax1Rate;
	public BigDecimal tax2Rate;

	public PoDetail () {
		super();
	}

	public PoDetail (String itemDesc) {
		super();
		this.itemDesc = itemDesc;
	}
}
