/*
 * Read-only view of one invoice allocation entry. onCreate leaves at once unless the session is
 * logged in and an index is given. It then looks up the views and copies the entry's building,
 * unit, item, GL, amount, status and allocation fields into them, with amounts formatted as
 * currency for the locale that LocaleManager reports. GL rows with an empty account stay hidden,
 * and the tax rows appear only for entries with a tax rate group. The back button closes the
 * screen and shows a position label whose length sets its width, and onResume closes the screen
 * with result 999 once the session has ended.
 */
package com.evremex.telsanix;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Locale;

import app.ui.LocaleManager;

/**
 * Shows one entry of TelsaNixClient.invoiceAcctEntries, at the index passed in the "allocIndex"
 * extra.
 */
public class InvoiceAllocDetailScreen extends Activity {

	/**
	 * Tax rows, filled and shown only when the entry has a tax rate group.
	 */
	private TextView tax1Value;
	private TextView tax2Value;
	private TextView tax1Label;
	private TextView tax2Label;
	private TextView totalValue;
	
	/**
	 * GL type labels; each shows the entry's type in lower case.
	 */
	private TextView gl1Type;
	private TextView gl2Type;
	private TextView gl3Type;
	private TextView gl4Type;
	
	// GL account number fields
	private TextView gl1Account;
	private TextView gl2Account;
	private TextView gl3Account;
	private TextView gl4Account;
	
	// GL account name fields
	private TextView gl1NameValue;
	private TextView gl2NameValue;
	private TextView gl3NameValue;
	private TextView gl4NameValue;
	
	// GL account description fields
	private TextView gl1DescValue;
	private TextView gl2DescValue;
	private TextView gl3DescValue;
	private TextView gl4DescValue;
	private TextView netAmtLabel;
	
	private TextView unitNumValue;
	private TextView itemDescValue;
	private TextView bldgRefValue;
	private TextView bldgNameValue;
	
	// Value fields
	private TextView netAmtValue;
	private TextView apuValue;
	private TextView paymentValue;
	private TextView poValue;
	private TextView woValue;
	private TextView flatAllocValue;
	private TextView percentAllocValue;
	private TextView unitAllocValue;
	
	private TextView titleView;
	private TextView taxRate1Value;
	private TextView taxRate2Value;
	private TextView tranTypeValue;
	private TextView bldgRefLabel;
	private TextView bldgNameLabel;
	private TextView taxRateGroupLabel;
	private TextView taxRateGroupValue;
	
	private Button backButton;
	// Layouts that hold optional display items
	private LinearLayout tax2Layout;
	private LinearLayout tax1Layout;
	private LinearLayout totalLayout;
	private LinearLayout tranTypeLayout;
	private LinearLayout taxRate1Layout;
	private LinearLayout taxRate2Layout;
	private RelativeLayout gl1Layout;
	private RelativeLayout gl2Layout;
	private RelativeLayout gl3Layout;
	private RelativeLayout gl4Layout;
	private LinearLayout taxRateGroupLayout;
	/**
	 * Position in TelsaNixClient.invoiceAcctEntries; -1 means the extra was missing, and the
	 * screen closes.
	 */
	private int allocIndex;
	private DateFormat timeFormat;
	private DateFormat dateFormat;
	/**
	 * Currency format for the LocaleManager locale, used for the net, tax and total amounts.
	 */
	private NumberFormat currencyFormat;
	private LocaleManager localeManager;
	/** Shared client object */
	public TelsaNixClient sharedState;
	private final int defaultGravity = Gravity.CENTER;
	private final int defaultPadding = 17;
	
	/**
	 * Runs on every return to the screen, so a session that ends while the screen is in the
	 * background closes it with result code 999, the same code InvoiceAllocListScreen sets when it
	 * finds no session.
	 */
	@Override
	protected void onResume(){
		
		// check if you are logged in
		if(!TelsaNixClient.isLoggedIn())
		{
			setResult (999);
			finish();
			
		}
		
		// super.onResume is still called after finish, because Activity requires it in every
		// onResume.
		super.onResume();
	}
	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The layout is inflated before the login check, so a logged-out start finishes without a
        // result code, unlike onResume.
        setContentView(R.layout.invoice_alloc_detail);   
        sharedState = TelsaNixClient.getInstance();
        // Redirect if not logged in
		if(!TelsaNixClient.isLoggedIn())
		{
			finish();
			return;
		}
		// getInt returns -1 when the key is missing. Any other value is used directly as the list
		// index, so callers must pass a position within invoiceAcctEntries, as
		// InvoiceAllocListScreen does with the tapped row.
		allocIndex = getIntent().getExtras().getInt("allocIndex", -1);
		// Exit if allocation index not provided
		if(allocIndex == -1)
		{
			finish();
			return;
		}
		
		localeManager = LocaleManager.getInstance();
		// The Locale is built from the language and the country that LocaleManager derives from
		// its "locale" string, so currency formatting follows both parts.
		Locale locale = new Locale(localeManager.getLanguage(localeManager.getString("locale")), localeManager.getCountry(localeManager.getString("locale")));
		dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
		timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
		currencyFormat = NumberFormat.getCurrencyInstance(locale);
		
		// Cache references to screen items
		titleView = (TextView)findViewById(R.id.lblTitle);
		taxRateGroupLayout = (LinearLayout)findViewById(R.id.taxRateGroupLayout);
		taxRate1Layout = (LinearLayout)findViewById(R.id.taxRate1Layout);
		taxRate2Layout = (LinearLayout)findViewById(R.id.taxRate2Layout);
		tranTypeLayout = (LinearLayout)findViewById(R.id.tranTypeLayout);
		tax1Layout = (LinearLayout)findViewById(R.id.tax1Layout);
		tax2Layout = (LinearLayout)findViewById(R.id.tax2Layout);
		totalLayout = (LinearLayout)findViewById(R.id.totalLayout);
		gl1Layout = (RelativeLayout)findViewById(R.id.gl1Layout);
		gl2Layout = (RelativeLayout)findViewById(R.id.gl2Layout);
		gl3Layout = (RelativeLayout)findViewById(R.id.gl3Layout);
		gl4Layout = (RelativeLayout)findViewById(R.id.gl4Layout);
		totalLayout = (LinearLayout)findViewById(R.id.totalLayout);
		bldgRefLabel = (TextView)findViewById(R.id.lblBldgRef);
		bldgNameLabel = (TextView)findViewById(R.id.lblBldgName);
		bldgRefValue = (TextView)findViewById(R.id.lblBldgRefValue);
		bldgNameValue = (TextView)findViewById(R.id.lblBldgNameValue);
		unitNumValue = (TextView)findViewById(R.id.lblUnitNumValue);
		itemDescValue = (TextView)findViewById(R.id.lblItmDescValue);
		gl1Account = (TextView)findViewById(R.id.lblGL1Account);
		gl2Account = (TextView)findViewById(R.id.lblGL2Account);
		gl3Account = (TextView)findViewById(R.id.lblGL3Account);
		gl4Account = (TextView)findViewById(R.id.lblGL4Account);	
		gl1Type = (TextView)findViewById(R.id.lblGL1Type);
		gl2Type = (TextView)findViewById(R.id.lblGL2Type);
		gl3Type = (TextView)findViewById(R.id.lblGL3Type);
		gl4Type = (TextView)findViewById(R.id.lblGL4Type);
		gl1NameValue = (TextView)findViewById(R.id.lblGL1NameValue);
		gl2NameValue = (TextView)findViewById(R.id.lblGL2NameValue);
		gl3NameValue = (TextView)findViewById(R.id.lblGL3NameValue);
		gl4NameValue = (TextView)findViewById(R.id.lblGL4NameValue);
		gl1DescValue = (TextView)findViewById(R.id.lblGL1DescValue);
		gl2DescValue = (TextView)findViewById(R.id.lblGL2DescValue);
		gl3DescValue = (TextView)findViewById(R.id.lblGL3DescValue);
		gl4DescValue = (TextView)findViewById(R.id.lblGL4DescValue);
		netAmtLabel = (TextView)findViewById(R.id.lblNetAmt);
		netAmtValue = (TextView)findViewById(R.id.lblNetAmtValue);
		apuValue = (TextView)findViewById(R.id.lblAPUValue);
		paymentValue = (TextView)findViewById(R.id.lblPaymentValue);
		taxRateGroupLabel = (TextView)findViewById(R.id.lblTaxRateGroup);
		taxRateGroupValue = (TextView)findViewById(R.id.lblTaxRateGroupValue);
		taxRate1Value = (TextView)findViewById(R.id.lblTaxRate1Value);
		taxRate2Value = (TextView)findViewById(R.id.lblTaxRate2Value);
		tranTypeValue = (TextView)findViewById(R.id.lblTranTypeValue);
		tax1Label = (TextView)findViewById(R.id.lblTax1);
		tax2Label = (TextView)findViewById(R.id.lblTax2);
		tax1Value = (TextView)findViewById(R.id.lblTax1Value);
		tax2Value = (TextView)findViewById(R.id.lblTax2Value);
		totalValue = (TextView)findViewById(R.id.lblTotalValue);
		poValue = (TextView)findViewById(R.id.lblPOValue);
		woValue = (TextView)findViewById(R.id.lblWOValue);
		flatAllocValue = (TextView)findViewById(R.id.lblFlatAllocValue);
		percentAllocValue = (TextView)findViewById(R.id.lblPercentAllocValue);
		unitAllocValue = (TextView)findViewById(R.id.lblUnitAllocValue);
		backButton = (Button)findViewById(R.id.btnBackInvHist);
		
		// Initialize display fields
		
		//set bldg labels
		bldgRefLabel.setText(localeManager.getString("lineitem.bldgref"));
		bldgNameLabel.setText(localeManager.getString("lineitem.bldgname"));
		
		// These values are copied as given, without formatting.
		bldgRefValue.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).buildingRef);
		bldgNameValue.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).buildingName);
		unitNumValue.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).unitNo);
		itemDescValue.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).itemDescription);
		gl1Account.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).glField1);
		gl2Account.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).glField2);
		gl3Account.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).glField3);
		gl4Account.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).glField4);
		
		// Hide layouts for non-present GL accounts
		if(TelsaNixClient.invoiceAcctEntries.get(allocIndex).glField1.equals("")) gl1Layout.setVisibility(View.GONE);
		if(TelsaNixClient.invoiceAcctEntries.get(allocIndex).glField2.equals("")) gl2Layout.setVisibility(View.GONE);
		if(TelsaNixClient.invoiceAcctEntries.get(allocIndex).glField3.equals("")) gl3Layout.setVisibility(View.GONE);
		if(TelsaNixClient.invoiceAcctEntries.get(allocIndex).glField4.equals("")) gl4Layout.setVisibility(View.GONE);
				
		// Type, name and description are set for all four GL rows even when a row is hidden above,
		// so hiding depends only on the account field being empty.
		gl1Type.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).glType1.toLowerCase());
		gl2Type.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).glType2.toLowerCase());
		gl3Type.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).glType3.toLowerCase());
		gl4Type.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).glType4.toLowerCase());
		
		gl1NameValue.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).glName1);
		gl2NameValue.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).glName2);
		gl3NameValue.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).glName3);
		gl4NameValue.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).glName4);
		
		gl1DescValue.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).glDescription1);
		gl2DescValue.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).glDescription2);
		gl3DescValue.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).glDescription3);
		gl4DescValue.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).glDescription4);
		
		// With a US locale, a netAmount of 1234.5 shows as $1,234.50.
		netAmtValue.setText(currencyFormat.format(new Double(TelsaNixClient.invoiceAcctEntries.get(allocIndex).netAmount)));
		// A label from the entry is lowercased; without one, the localized lineitem.netamt string
		// is used as is.
		if(TelsaNixClient.invoiceAcctEntries.get(allocIndex).netAmountLabel!=null)
		netAmtLabel.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).netAmountLabel.toLowerCase());
		else
			netAmtLabel.setText(localeManager.getString("lineitem.netamt"));
		// Status and allocation fields are shown as received, with no formatting.
		apuValue.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).apuStatus);
		paymentValue.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).paymentStatus);
		
		poValue.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).poNum);
		woValue.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).woNum);
		flatAllocValue.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).flatAlloc);
		percentAllocValue.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).percentAlloc);
		unitAllocValue.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).unitAlloc);

		// Set tax fields if present for allocation
		if(TelsaNixClient.invoiceAcctEntries.get(allocIndex).taxRateGroup != null)
		{
			// These tax rows become visible only here. When taxRateGroup is null, they keep
			// whatever visibility the layout gives them and their texts stay unset.
			taxRateGroupLayout.setVisibility(View.VISIBLE);
			// The transaction type row needs a non-empty tranType as well as a tax rate group.
			if(!TelsaNixClient.invoiceAcctEntries.get(allocIndex).tranType.equals("")) tranTypeLayout.setVisibility(View.VISIBLE);
			tax1Layout.setVisibility(View.VISIBLE);
			tax2Layout.setVisibility(View.VISIBLE);
			totalLayout.setVisibility(View.VISIBLE);
			taxRateGroupLabel.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).taxRateGroupLabel.toLowerCase());
			taxRateGroupValue.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).taxRateGroup);
			tranTypeValue.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).tranType);
			// Labels are lowercased. Each tax value below joins the currency amount with the raw
			// rate, so a taxAmount1 of 12.5 with a taxRate1 of "13%" gives "$12.50 @ 13%" in a US
			// locale, and the total uses the same currency format.
			tax1Label.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).taxAmount1Label.toLowerCase());
			tax2Label.setText(TelsaNixClient.invoiceAcctEntries.get(allocIndex).taxAmount2Label.toLowerCase());
			
			// Show amount and rate for tax 1
			tax1Value.setText(currencyFormat.format(new Double(TelsaNixClient.invoiceAcctEntries.get(allocIndex).taxAmount1)) + " @ " +TelsaNixClient.invoiceAcctEntries.get(allocIndex).taxRate1);
			
			// Show amount and rate for tax 2
			tax2Value.setText(currencyFormat.format(new Double(TelsaNixClient.invoiceAcctEntries.get(allocIndex).taxAmount2)) + " @ " +TelsaNixClient.invoiceAcctEntries.get(allocIndex).taxRate2);

			// Set total amount
			totalValue.setText(currencyFormat.format(new Double(TelsaNixClient.invoiceAcctEntries.get(allocIndex).taxTotal)));
		}
		
		// Click handler for back button
		backButton.setOnClickListener(new View.OnClickListener() {
			// Back only finishes, with no result code set, so the caller receives RESULT_CANCELED.
			public void onClick(View v) {
				finish();
			}
		});
		// The label is selectedInvoiceIndex + 1, then " of ", then selectedReceiveIndex. The
		// addition happens before the strings are joined, so an index of 2 with 15 gives "3 of
		// 15".
		backButton.setText(TelsaNixClient.selectedInvoiceIndex+1+" of "+TelsaNixClient.selectedReceiveIndex);
		
		// set back button width
		if(backButton.getText().toString().length()>9)
		backButton.getLayoutParams().width = (int) (78 * getResources().getDisplayMetrics().density);
		else
		{
			// Labels of 8 or 9 characters get 70dp, and longer ones get 78dp, converted to pixels
			// by the screen density (78 at density 2.0 is 156 px). Labels of 7 or fewer
			// characters, such as "3 of 15", return here and keep the layout's width and
			// background. The click listener and text are set above, so this early return still
			// leaves the button working.
			if(backButton.getText().toString().length()>7)
			backButton.getLayoutParams().width = (int) (70 * getResources().getDisplayMetrics().density);
			else
				return;
		}
		
		// set back button image
		backButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.summary_back_button_bg));
    }
 
}
