/*
 * Binds each approver in the list to a next_approver_item row showing its next status, group name
 * and username on alternating backgrounds. getView reuses the recycled row it is given and
 * inflates only when none is supplied.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evremex.telsanix.R;

import java.util.ArrayList;

public class ApproverAdapter extends ArrayAdapter<Approver> {
	/**
	 * This is the same list object passed to the superclass, so changes made through either one
	 * are seen by getView.
	 */
	private ArrayList<Approver> items;
	
	public ApproverAdapter(Context context, int textViewResourceId, ArrayList<Approver> fields) {
		super(context, textViewResourceId, fields);
		this.items = fields;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.next_approver_item, null);
		}
		
		// Odd positions get the light background and even ones the dark, so position 0 is dark and
		// 1 is light. The background is set on every call because a recycled row can move from an
		// even position to an odd one.
		if (position % 2 ==1) {
			convertView.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.status_list_item_light_bg));
		}
		else {
			convertView.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.status_list_item_dark_bg));
		}
		
		Approver f = items.get(position);
		// A null entry leaves the row's text views untouched, so a recycled row keeps whatever
		// text it already had.
		if (f != null) {
			TextView tt1 = (TextView) convertView.findViewById(R.id.txtNextStat);
			TextView tt2 = (TextView) convertView.findViewById(R.id.txtGroupName);
			TextView tt3 = (TextView) convertView.findViewById(R.id.txtUsername);
			
			if (tt1 != null) {tt1.setText (f.nextStatus);}
			if (tt2 != null) {tt2.setText (f.groupName);}
			if (tt3 != null) {tt3.setText (f.username);}			
		}
		
		return convertView;
	}
	
}
