/*
 * Renders each accounting entry as a list row whose layout depends on where it sits: single, top,
 * middle or bottom. The constructor builds a currency formatter once from the stored locale
 * setting. getView inflates a fresh row on every call, then fills the building reference, four
 * code-name pairs, the description and the formatted net amount. Row placement is judged against
 * appState.invoiceAcctEntries while the row data comes from items.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evremex.telsanix.TelsaNixClient;
import com.evremex.telsanix.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class AccountEntryAdapter extends ArrayAdapter<AccountEntry> {

    private ArrayList<AccountEntry> items;
    private LocaleManager settings;
    /**
     * Built once in the constructor, so a locale change after construction is not picked up by
     * this adapter.
     */
    private NumberFormat currencyFormat;
	private TelsaNixClient appState = TelsaNixClient.getInstance();
    
    public AccountEntryAdapter(Context context, int textViewResourceId, ArrayList<AccountEntry> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            
            // Get Locale instance
        	settings = LocaleManager.getInstance();
            
            // Get Locale settings
            Locale localePlaces = new Locale(settings.getLanguage(settings.getString("locale")), settings.getCountry(settings.getString("locale")));
			
			// Currency object
            currencyFormat = NumberFormat.getCurrencyInstance(localePlaces);
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            
        	int layout; 
        	
        	// Positions are compared with the size of appState.invoiceAcctEntries, not items, so
        	// the two are expected to match. With 3 entries, row 0 is top, row 1 is middle and row
        	// 2 is bottom.
        	if (appState.invoiceAcctEntries.size() == 1)
        		layout = R.layout.acct_entry_item_single;
        	else if (position == 0)
        		layout = R.layout.acct_entry_item_top;
        	else if (position == appState.invoiceAcctEntries.size() - 1)
        		layout = R.layout.acct_entry_item_bottom;
        	else
        		layout = R.layout.acct_entry_item_middle;
            
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is overwritten here, so every call inflates a new row in the layout
            // chosen above; passing null as the parent means no parent layout params are applied
            // at inflate time.
            v = vi.inflate(layout, null);
			
			AccountEntry invoiceAcctEntry = items.get(position);
    
            // A null entry leaves the inflated row with its layout's default text.
            if (invoiceAcctEntry != null) {
                    TextView labelText = (TextView) v.findViewById(R.id.lblBldgRefValue);
                    if (labelText !=null) {
                            labelText.setText(invoiceAcctEntry.buildingRef);
                    }

                    labelText = (TextView) v.findViewById(R.id.lblAcctValue);
                    if (labelText !=null) {
                    	// Each code field pairs with its name as "code-name", for example "5000"
                    	// and "Repairs" give "5000-Repairs"; an empty code blanks the label even
                    	// when a name is present.
                    	if (invoiceAcctEntry.glField1.equals("")) {
                            labelText.setText("");
                    	} else {
                        	labelText.setText(invoiceAcctEntry.glField1 + "-" + invoiceAcctEntry.glName1);
                    	}
                    }

                    // The second to fourth pairs follow the same rule as the first.
                    labelText = (TextView) v.findViewById(R.id.lblJobValue);
                    if (labelText !=null) {
                    	if (invoiceAcctEntry.glField2.equals("")) {
                            labelText.setText("");
                    	} else {
                            labelText.setText(invoiceAcctEntry.glField2 + "-" + invoiceAcctEntry.glName2);
                    	}
                    }

                    labelText = (TextView) v.findViewById(R.id.lblCostValue);
                    if (labelText !=null) {
                    	if (invoiceAcctEntry.glField3.equals("")) {
                            labelText.setText("");
                    	} else {
                            labelText.setText(invoiceAcctEntry.glField3 + "-" + invoiceAcctEntry.glName3);
                    	}
                    }

                    labelText = (TextView) v.findViewById(R.id.lblCategoryValue);
                    if (labelText !=null) {
                    	if (invoiceAcctEntry.glField4.equals("")) {
                            labelText.setText("");
                    	} else {
                            labelText.setText(invoiceAcctEntry.glField4 + "-" + invoiceAcctEntry.glName4);
                    	}
                    }

                    labelText = (TextView) v.findViewById(R.id.lblDescriptionValue);
                    if (labelText !=null) {
                            labelText.setText(invoiceAcctEntry.itemDescription);
                    }

                    labelText = (TextView) v.findViewById(R.id.lblAmtValue);
                    if (labelText !=null) {
                        // netAmount is boxed and formatted in the locale's currency style, so 12.5
                        // under US English shows as "$12.50".
                        labelText.setText(currencyFormat.format(new Double(invoiceAcctEntry.netAmount)));
                    }
            }
            return v;
    }    
}
