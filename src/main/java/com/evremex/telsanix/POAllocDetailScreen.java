/*
 * Shows one purchase-order allocation line, taken from session.poDetails at the index passed in
 * the "allocIndex" extra, as a read-only detail page. onCreate does all the work in one pass: it
 * leaves early when the session is logged out or the index is missing, builds locale-aware date,
 * time and currency formatters, then copies each field of the chosen row into its view. GL rows
 * with an empty account are hidden. The tax block is made visible only when the row has a tax rate
 * group. The back button shows the PO position and is widened for longer labels. onResume ends the
 * screen with result code 999 whenever the session has logged out.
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
 *
 * PO allocation detail screen
 */

public class POAllocDetailScreen extends Activity
{
  /**
   * Shared TelsaNixClient singleton: poDetails supplies the allocation rows, and selectedPoIndex
   * and selectedReceiveIndex supply the back button label.
   */
  public TelsaNixClient session;

  // screen items
  private int allocIndex;
  private TextView titleView;
  private Button backButton;
  private RelativeLayout gl1Layout;
  private RelativeLayout gl2Layout;
  private RelativeLayout gl3Layout;
  private RelativeLayout gl4Layout;
  private LinearLayout taxRateGroupLayout;
  private LinearLayout tranTypeLayout;
  private LinearLayout tax1Layout;
  private LinearLayout tax2Layout;
  private TextView bldgRefLabel;
  private TextView bldgNameLabel;
  private TextView bldgRefValue;
  private TextView bldgNameValue;
  private TextView itemDescValue;
  private TextView gl1Account;
  private TextView gl2Account;
  private TextView gl3Account;
  private TextView gl4Account;
  private TextView gl1Type;
  private TextView gl2Type;
  private TextView gl3Type;
  private TextView gl4Type;
  private TextView gl1NameValue;
  private TextView gl2NameValue;
  private TextView gl3NameValue;
  private TextView gl4NameValue;
  private TextView gl1DescValue;
  private TextView gl2DescValue;
  private TextView gl3DescValue;
  private TextView gl4DescValue;
  private TextView unitPriceValue;
  private TextView qtyValue;
  private TextView uomValue;
  private TextView amountValue;
  private TextView taxValue;
  private TextView taxRateGroupLabel;
  private TextView taxRateGroupValue;
  private TextView tranTypeValue;
  private TextView tax1Label;
  private TextView tax2Label;
  private TextView tax1Value;
  private TextView tax2Value;
  private TextView totalAmtValue;
  private TextView createdByValue;
  private TextView createdDateValue;
  private TextView updatedByValue;
  private TextView updatedDateValue;

  /**
   * Built once in onCreate from the LocaleManager locale and reused for every date, time and money
   * field on the page.
   */
  private DateFormat dateFormat;
  private DateFormat timeFormat;
  private NumberFormat currencyFormat;
  private LocaleManager localeManager;

  private final int defaultCode = Gravity.CENTER;
  private final int fallbackCode = Gravity.CENTER;


 
  /** Called when the activity is first created. */
  @Override
    public void onCreate(Bundle savedInstanceState)
    {

      super.onCreate(savedInstanceState);
      setContentView(R.layout.po_alloc_detail);

      session = TelsaNixClient.getInstance();

      // finish() only schedules the close and does not stop this method, so the return is what
      // keeps a logged-out screen from reading poDetails and wiring views.
      if (!session.isLoggedIn())
      {
        finish();
        return;
      }

      // getInt falls back to -1 when "allocIndex" is missing, but the Intent must still carry an
      // extras bundle for getExtras() to be dereferenced.
      allocIndex = getIntent().getExtras().getInt("allocIndex",-1);

      if (allocIndex == -1)
      {
        // something is amiss; just quit now
        finish();
        return;
      }

      localeManager = LocaleManager.getInstance();
      // The stored "locale" string goes through LocaleManager twice, once for its language part
      // and once for its country part, so currency symbols and date order follow both, not just
      // the language.
      Locale locale = new Locale(localeManager.getLanguage(localeManager.getString("locale")),localeManager.getCountry(localeManager.getString("locale")));
      // Dates use the SHORT style and times the MEDIUM style; the two are joined with a space
      // wherever a timestamp is shown.
      dateFormat = DateFormat.getDateInstance(DateFormat.SHORT,locale);
      timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM,locale);
      currencyFormat = NumberFormat.getCurrencyInstance(locale);

      titleView = (TextView)findViewById(R.id.lblTitle);

      // Each GL account row is wrapped in its own layout so that an unused account can be hidden
      // as a whole, including its type, name and description.
      gl1Layout = (RelativeLayout)findViewById(R.id.gl1Layout);
      gl2Layout = (RelativeLayout)findViewById(R.id.gl2Layout);
      gl3Layout = (RelativeLayout)findViewById(R.id.gl3Layout);
      gl4Layout = (RelativeLayout)findViewById(R.id.gl4Layout);

      taxRateGroupLayout = (LinearLayout)findViewById(R.id.taxRateGroupLayout);
      tranTypeLayout = (LinearLayout)findViewById(R.id.tranTypeLayout);
      tax1Layout = (LinearLayout)findViewById(R.id.tax1Layout);
      tax2Layout = (LinearLayout)findViewById(R.id.tax2Layout);

      bldgRefLabel = (TextView)findViewById(R.id.lblBldgRef);
      bldgNameLabel = (TextView)findViewById(R.id.lblBldgName);
      bldgRefValue = (TextView)findViewById(R.id.lblBldgRefValue);
      bldgNameValue = (TextView)findViewById(R.id.lblBldgNameValue);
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
      unitPriceValue = (TextView)findViewById(R.id.lblUnitPriceValue);
      qtyValue = (TextView)findViewById(R.id.lblQTYValue);
      uomValue = (TextView)findViewById(R.id.lblUOMValue);
      amountValue = (TextView)findViewById(R.id.lblAmountValue);
      taxValue = (TextView)findViewById(R.id.lblTaxValue);
      taxRateGroupLabel = (TextView)findViewById(R.id.lblTaxRateGroup);
      taxRateGroupValue = (TextView)findViewById(R.id.lblTaxRateGroupValue);
      tranTypeValue = (TextView)findViewById(R.id.lblTranTypeValue);
      tax1Label = (TextView)findViewById(R.id.lblTax1);
      tax2Label = (TextView)findViewById(R.id.lblTax2);
      tax1Value = (TextView)findViewById(R.id.lblTax1Value);
      tax2Value = (TextView)findViewById(R.id.lblTax2Value);
      totalAmtValue = (TextView)findViewById(R.id.lblTotalAmtValue);
      createdByValue = (TextView)findViewById(R.id.lblCreatedByValue);
      createdDateValue = (TextView)findViewById(R.id.lblCreatedDateValue);
      updatedByValue = (TextView)findViewById(R.id.lblUpdatedByValue);
      updatedDateValue = (TextView)findViewById(R.id.lblUpdatedDateValue);

      backButton = (Button)findViewById(R.id.btnBackPOHist);

      bldgRefLabel.setText(localeManager.getString("AllocBldgRef"));
      bldgNameLabel.setText(localeManager.getString("AllocBldgName"));
      bldgRefValue.setText(session.poDetails.get(allocIndex).bldgRef);
      bldgNameValue.setText(session.poDetails.get(allocIndex).bldgName);
      itemDescValue.setText(session.poDetails.get(allocIndex).itemDesc);
      gl1Account.setText(session.poDetails.get(allocIndex).gl1Account);
      gl2Account.setText(session.poDetails.get(allocIndex).gl2Account);
      gl3Account.setText(session.poDetails.get(allocIndex).gl3Account);
      gl4Account.setText(session.poDetails.get(allocIndex).gl4Account);

      // An empty account string collapses that row with GONE, so the rows below move up; rows that
      // have an account keep the visibility the layout gives them.
      if (session.poDetails.get(allocIndex).gl1Account.equals(""))
         gl1Layout.setVisibility(View.GONE);

      if (session.poDetails.get(allocIndex).gl2Account.equals(""))
         gl2Layout.setVisibility(View.GONE);

      if (session.poDetails.get(allocIndex).gl3Account.equals(""))
         gl3Layout.setVisibility(View.GONE);

      if (session.poDetails.get(allocIndex).gl4Account.equals(""))
         gl4Layout.setVisibility(View.GONE);

      // Type labels are shown in lower case whatever case the row holds.
      gl1Type.setText(session.poDetails.get(allocIndex).gl1Type.toLowerCase());
      gl2Type.setText(session.poDetails.get(allocIndex).gl2Type.toLowerCase());
      gl3Type.setText(session.poDetails.get(allocIndex).gl3Type.toLowerCase());
      gl4Type.setText(session.poDetails.get(allocIndex).gl4Type.toLowerCase());
      gl1NameValue.setText(session.poDetails.get(allocIndex).gl1Name);
      gl2NameValue.setText(session.poDetails.get(allocIndex).gl2Name);
      gl3NameValue.setText(session.poDetails.get(allocIndex).gl3Name);
      gl4NameValue.setText(session.poDetails.get(allocIndex).gl4Name);
      gl1DescValue.setText(session.poDetails.get(allocIndex).gl1Desc);
      gl2DescValue.setText(session.poDetails.get(allocIndex).gl2Desc);
      gl3DescValue.setText(session.poDetails.get(allocIndex).gl3Desc);
      gl4DescValue.setText(session.poDetails.get(allocIndex).gl4Desc);
      // Money fields are turned into doubles and formatted with the locale's currency style; for
      // example, 12.5 shows as "$12.50" under a US locale.
      unitPriceValue.setText(currencyFormat.format(session.poDetails.get(allocIndex).unitPrice.doubleValue()));
      // The quantity is a whole number and is shown as plain digits, without grouping or currency.
      qtyValue.setText(new Integer(session.poDetails.get(allocIndex).qty).toString());
      uomValue.setText(session.poDetails.get(allocIndex).uom);
      amountValue.setText(currencyFormat.format(session.poDetails.get(allocIndex).amount.doubleValue()));
      taxValue.setText(currencyFormat.format(session.poDetails.get(allocIndex).tax.doubleValue()));
      totalAmtValue.setText(currencyFormat.format(session.poDetails.get(allocIndex).totalAmount.doubleValue()));
      createdByValue.setText(session.poDetails.get(allocIndex).createdBy);

      // A missing created date leaves the field blank instead of being passed to the formatter;
      // otherwise it shows as date then time, for example "3/4/21 2:05:09 PM" under a US locale.
      if (session.poDetails.get(allocIndex).createdDate != null)
        createdDateValue.setText(dateFormat.format(session.poDetails.get(allocIndex).createdDate) + " " +
                                 timeFormat.format(session.poDetails.get(allocIndex).createdDate));
      else
        createdDateValue.setText("");

      updatedByValue.setText(session.poDetails.get(allocIndex).updatedBy);

      // Same rule as the created date: null gives an empty field, otherwise date and time
      // separated by a space.
      if (session.poDetails.get(allocIndex).updatedDate != null)
         updatedDateValue.setText(dateFormat.format(session.poDetails.get(allocIndex).updatedDate) + " " +
                               timeFormat.format(session.poDetails.get(allocIndex).updatedDate));
      else
        updatedDateValue.setText("");

      // Back only closes this screen, returning to whichever activity started it.
      backButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          finish();
        }
      });
      
      // A non-null tax rate group makes the rate group and both tax rows visible; the transaction
      // type row is shown only when its text is non-empty.
      if (session.poDetails.get(allocIndex).taxRateGroup != null)
      {
         taxRateGroupLayout.setVisibility(View.VISIBLE);

         // only display the Transaction Type if it has a value
         if (!session.poDetails.get(allocIndex).tranType.equals(""))
           tranTypeLayout.setVisibility(View.VISIBLE);

         tax1Layout.setVisibility(View.VISIBLE);
         tax2Layout.setVisibility(View.VISIBLE);

         taxRateGroupLabel.setText(session.poDetails.get(allocIndex).taxRateGroupLabel.toLowerCase());
         taxRateGroupValue.setText(session.poDetails.get(allocIndex).taxRateGroup);
         tranTypeValue.setText(session.poDetails.get(allocIndex).tranType);
         tax1Label.setText(session.poDetails.get(allocIndex).tax1Label.toLowerCase());
         tax2Label.setText(session.poDetails.get(allocIndex).tax2Label.toLowerCase());
         // Each tax line reads amount " @ " rate, with the amount in currency form and the rate
         // text left as it comes; for example, 5.0 and "8%" give "$5.00 @ 8%" under a US locale.
         tax1Value.setText(currencyFormat.format(new Double(session.poDetails.get(allocIndex).tax1Amount)) + " @ " + session.poDetails.get(allocIndex).tax1Rate);
         tax2Value.setText(currencyFormat.format(new Double(session.poDetails.get(allocIndex).tax2Amount)) + " @ " + session.poDetails.get(allocIndex).tax2Rate);
      }
      

      // The label is the 1-based PO position over selectedReceiveIndex. For example,
      // selectedPoIndex 2 and selectedReceiveIndex 15 give "3 of 15", which is 7 characters and
      // keeps the default width. "10 of 100" is 9 characters and gets 70 dp, and "100 of 250" is
      // 10 characters and gets 78 dp.
      backButton.setText((session.selectedPoIndex + 1) + " of " + session.selectedReceiveIndex);
      if (backButton.getText().toString().length() > 9)
      {
        // get the scaling factor
        float factor = getResources().getDisplayMetrics().density;
        // The dp width is multiplied by the display density and truncated to pixels; for example,
        // 78 at density 1.5 gives 117 px.
        backButton.getLayoutParams().width = (int)(78 * factor);
        backButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.summary_back_button_bg));
      }
      else if (backButton.getText().toString().length() > 7)
      {
        // get the scaling factor
        float factor = getResources().getDisplayMetrics().density;
        backButton.getLayoutParams().width = (int)(70 * factor);
        backButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.summary_back_button_bg));
      }

    }

  /**
   * This check runs on every return to the screen. Setting result 999 before finish lets the
   * starting activity detect a logged-out session in onActivityResult.
   */
  @Override
    protected void onResume()
    {
      if (!session.isLoggedIn())
      {
        setResult(999);
        finish();
      }
      super.onResume();
    }

}
