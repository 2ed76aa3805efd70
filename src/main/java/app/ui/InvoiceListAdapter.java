/*
 * Shows dashboard items with a short date and a currency amount, both formatted for the stored
 * locale. The constructor builds the two formatters once; getView then picks a layout from
 * loadMore and the item's text, inflates a new row, sets an alternating background and fills only
 * the views that layout has. Regular rows get vendor and building references and names, the date
 * and the amount; load-more rows get description and vendorRef; no-results rows get nothing.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evremex.telsanix.R;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Renders DashboardItem rows. Rows with loadMore set are placeholder rows, either no-results
 * or load-more, told apart by their toString text.
 */
public class InvoiceListAdapter extends ArrayAdapter<DashboardItem> {

    private ArrayList<DashboardItem> items;
    private LocaleManager settings;
    private NumberFormat currencyFormat;
    private DateFormat dateFormat;
	    
    
    public InvoiceListAdapter(Context context, int textViewResourceId, ArrayList<DashboardItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            
        	// Get Locale instance
        	settings = LocaleManager.getInstance();
            
            // Get Locale settings
            Locale localePlaces = new Locale(settings.getLanguage(settings.getString("locale")), settings.getCountry(settings.getString("locale")));
			
			// Date and currency formats
            dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, localePlaces);
            // Built once here, so a locale change later is not seen by this adapter.
            currencyFormat = NumberFormat.getCurrencyInstance(localePlaces);
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            DashboardItem order = items.get(position);
            int viewId = R.layout.invoice_list_item;
            
            // With loadMore set, an item whose toString is exactly "No Results" gets the
            // no-results layout and any other text the load-more one; without it the regular
            // layout is used.
            if(order.loadMore == true)
            	{
            		if (order.toString().equals("No Results"))
            			viewId = R.layout.invoice_list_no_results;
            		else
            			viewId = R.layout.invoice_list_load_more;
            	}
            
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is overwritten, so each row is built from scratch in the layout just
            // chosen; after it, odd positions get the light background and even ones the dark, so
            // row 0 is dark.
            v = vi.inflate(viewId, null);
			
			// Alternate list background color
			if (position % 2 == 1)
				v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.status_list_item_light_bg));
			else  
				v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.status_list_item_dark_bg));
			
            // The no-results row gets no text from here; it shows its layout as inflated.
            if (order.loadMore == true) {
            	if (!order.toString().equals("No Results"))
            	{
            		// Each text view is optional, so a layout lacking one of them is skipped
            		// rather than failing.
            		TextView txtTop = (TextView) v.findViewById(R.id.txtLoadMoreOverview);
            		TextView txtBottom = (TextView) v.findViewById(R.id.txtLoadMoreDetail);
            		
            		if (txtTop != null)
            			txtTop.setText(order.description);
            		
            		if (txtBottom != null)
            			txtBottom.setText(order.vendorRef);                  
            	}
            }
            else {
            		TextView invoicelabel1 = (TextView) v.findViewById(R.id.txtVendorRef);
                    TextView invoicelabel2 = (TextView) v.findViewById(R.id.txtVendorName);
                    TextView invoicelabel3 = (TextView) v.findViewById(R.id.txtBuildingRef);
                    TextView invoicelabel4 = (TextView) v.findViewById(R.id.txtBuildingName);
                    TextView dateText = (TextView) v.findViewById(R.id.txtDuedate);
                    TextView amountText = (TextView) v.findViewById(R.id.txtAmount);
                    
                    if (invoicelabel1 !=null)
                            invoicelabel1.setText(order.vendorRef);
                    if (invoicelabel2 !=null)
                            invoicelabel2.setText(order.vendorName);
                    if (invoicelabel3 !=null)
                            invoicelabel3.setText(order.buildingRef);
                    if (invoicelabel4 !=null)
                            invoicelabel4.setText(order.buildingName);
                    if (dateText !=null)
                    	{
                    	// A null order date shows as empty text and is never passed to the
                    	// formatter.
                    	if (order.orderDate != null)
                    		dateText.setText(dateFormat.format(order.orderDate));
                    	else
                    		dateText.setText("");
                    	}
                    
                    if (amountText !=null) {
                    	String  amount = "";
                    	
                    	// The amount goes through its plain string into a double, so an amount of
                    	// 1500 under US English shows as "$1,500.00"; a null amount shows as empty
                    	// text.
                    	if (order.amount != null)
                    		amount = currencyFormat.format(new Double(order.amount.toPlainString()).doubleValue());
                    	amountText.setText(amount);
                    }
            }
            
            return v;
    }    

}
