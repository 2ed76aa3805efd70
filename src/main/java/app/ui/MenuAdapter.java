/*
 * Renders MenuItem2 entries as section headers or menu rows, inflating a fresh view on each call.
 * A non-header row whose position equals TelsaNixClient's selectedApproverIndex is drawn as
 * selected, with white text, the selected background and a fixed 40 dp height. That index
 * therefore counts header rows as positions too.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evremex.telsanix.TelsaNixClient;
import com.evremex.telsanix.R;

import java.util.ArrayList;

public class MenuAdapter extends ArrayAdapter<MenuItem2> {

	
	private ArrayList<MenuItem2> items;

	public MenuAdapter(Context context, int textViewResourceId, ArrayList<MenuItem2> fields) {
		super(context, textViewResourceId, fields);
		this.items = fields;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		MenuItem2 f = items.get(position);
		TelsaNixClient appState = TelsaNixClient.getInstance();
		if (f != null) {
			if (f.isHeader == true) {
				convertView = vi.inflate(R.layout.menu_section_header_item, null);
				TextView tt = (TextView) convertView.findViewById(R.id.txtSectionTitle);
				ImageView iv = (ImageView) convertView.findViewById(R.id.imgCheck);
				
				if (tt != null) {tt.setText (f.sectionTitle);}	
			}
			else {
				convertView = vi.inflate(R.layout.main_menu_item, null);	
				convertView.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.menu_item_normal_bg));
				TextView tt = (TextView) convertView.findViewById(R.id.txtSectionTitle);
				// The selected-row branch calls tt.setTextColor without a null check, so
				// main_menu_item must contain txtSectionTitle.
				if (tt != null) {tt.setText (f.title);}
				
				// CHECK TO SEE IF THIS IS THE SELECTED APPROVER
				if (position == appState.selectedApproverIndex)
				{
					tt.setTextColor(Color.WHITE);
					convertView.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.menu_item_select_bg));
					// The height converts 40 dp to pixels with rounding: at density 1.5 this is
					// 40*1.5+0.5 = 60.5, cast to 60 pixels. Density is read from
					// appState.menuActivity, so that activity must be set whenever a selected row
					// is drawn.
					convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int)(40*appState.menuActivity.getResources().getDisplayMetrics().density+0.5f)));

				}
			}
		}
		
		return convertView;
	}	
}
