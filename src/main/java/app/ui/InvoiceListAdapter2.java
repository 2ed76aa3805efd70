/*
 * Renders InvoiceItem entries as invoice rows, a load-more row or a no-results row, with
 * alternating backgrounds. The constructor builds the date and currency formats once from
 * LocaleManager's "locale" string. This means TelsaNixClient's activity must be set before the
 * adapter is created, and later locale changes don't reach an existing adapter.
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

public class InvoiceListAdapter2 extends ArrayAdapter<InvoiceItem> {
	private ArrayList<InvoiceItem> items;
	private DateFormat dateFormat;
	private NumberFormat currencyFormat;
	private LocaleManager localizer;
	
	public InvoiceListAdapter2(Context context, int textViewResourceId, ArrayList<InvoiceItem> fields) {
		super(context, textViewResourceId, fields);
		this.items = fields;
		localizer = LocaleManager.getInstance(); 
		// A "locale" of "en_GB" becomes "en-GB", giving language "en" and country "GB". A value of
		// "fr" has no country part, so the country falls back to "US".
		Locale loc = new Locale(localizer.getLanguage(localizer.getString("locale")), localizer.getCountry(localizer.getString("locale")));
		this.dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, loc);
		this.currencyFormat = NumberFormat.getCurrencyInstance(loc);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		InvoiceItem f = items.get(position);
		LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int itemLayout;
		
		// Placeholder rows are told apart by loadMore plus the summary text. A summary of "No
		// Results" picks the no-results layout; any other summary picks the load-more layout, with
		// summary and vendorRef as its two lines.
		if (f.loadMore == true) {
			if (f.toString().equals("No Results")) {
				itemLayout = R.layout.invoice_list_no_results;
				v = vi.inflate(itemLayout, null);				
			}
			else {
				v = vi.inflate(R.layout.invoice_list_load_more, null);
			}
		}
		else {
			// A fresh view is inflated on every call, so a recycled load-more row is never reused
			// for an invoice, nor the other way round.
			v = vi.inflate(R.layout.invoice_list_item, null);			
		}
		
		if (position % 2 ==1) {
			v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.status_list_item_light_bg));
		}
		else {
			v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.status_list_item_dark_bg));
		}
		
		if (f.loadMore == true) {
			if (!f.toString().equals("No Results")) {
				TextView tt1 = (TextView) v.findViewById(R.id.txtLoadMoreOverview);
				TextView tt2 = (TextView) v.findViewById(R.id.txtLoadMoreDetail);
				if (tt1 != null) {tt1.setText (f.summary);}
				if (tt2 != null) {tt2.setText (f.vendorRef);}
			}
		}
		else {
			TextView tt1 = (TextView) v.findViewById(R.id.txtVendorRef);
			TextView tt2 = (TextView) v.findViewById(R.id.txtVendorName);
			TextView tt3 = (TextView) v.findViewById(R.id.txtBuildingRef);
			TextView tt4 = (TextView) v.findViewById(R.id.txtBuildingName);
			TextView tt5 = (TextView) v.findViewById(R.id.txtDuedate);
			TextView tt6 = (TextView) v.findViewById(R.id.txtAmount);

			if (tt1 != null) {tt1.setText (f.vendorRef);}
			if (tt2 != null) {tt2.setText (f.vendorName);}
			
			if (tt3 != null) {tt3.setText (f.buildingRef);}
			if (tt4 != null) {tt4.setText (f.buildingName);}

			if (tt5 != null) {
				if (f.dueDate != null) {tt5.setText (dateFormat.format(f.dueDate));}
				else {tt5.setText ("");}
			}
			
			// formattedAmount stays empty when amount is null, so the amount field shows nothing.
			String formattedAmount = "";
			if (tt6 != null) {
				if (f.amount != null) {				
					// The BigDecimal passes through its plain string to a double, so the amount
					// takes on double precision. For example, 1234.5 under a US locale shows as
					// $1,234.50.
					double d = new Double (f.amount.toPlainString()).doubleValue();
					formattedAmount = currencyFormat.format (d);
				}
				tt6.setText (formattedAmount);
			}
		}
		
		return v;
	}	

}
