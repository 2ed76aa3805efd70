/*
 * Renders NoteItem entries as note rows and tracks a per-position selection array for multi-select
 * mode. The array is replaced with an all-false one when multi-select is switched or when
 * notifyDataSetChanged finds the list size changed. mode picks the title line: 0 shows each note's
 * description, 1 shows "PO Notes", and any other value sets no title. Date and time formats come
 * from LocaleManager's "locale" string at construction.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evremex.telsanix.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NoteAdapter extends ArrayAdapter<NoteItem> {
	private ArrayList<NoteItem> items;
	private int mode;

	/**
	 * Holds one flag per list position. getSelected hands out this same array, so after a
	 * replacement an earlier reference still points at the old array.
	 */
	private boolean [] selected;
	
	private boolean multiSelect = false;
	private DateFormat dateFormat;
	private DateFormat timeFormat;
	private LocaleManager localizer;
	
	public NoteAdapter(Context context, int textViewResourceId, ArrayList<NoteItem> fields, int mode) {
		super(context, textViewResourceId, fields);
		this.items = fields;
		this.mode = mode;
		this.selected = new boolean [fields.size()];
		localizer = LocaleManager.getInstance(); 
		Locale loc = new Locale(localizer.getLanguage(localizer.getString("locale")), localizer.getCountry(localizer.getString("locale")));
		this.dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, loc);
		this.timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, loc);
	}
	
	public boolean [] getSelected () {
		return this.selected;
	}
	
	public boolean isMultiSelect () {
		return this.multiSelect;
	}
	
	/**
	 * Counts the true flags across the whole array, so it returns 0 right after any reset.
	 */
	public int getSelectedCount() {
		int count = 0;
		
		for (int i = 0; i < this.selected.length; i++) {
			if (this.selected[i] == true) {
				count += 1;
			}
		}
		
		return count;
	}
	
	/**
	 * Switching multi-select either on or off clears every selection.
	 */
	public void setMultiSelect (boolean b) {
		this.multiSelect = b;
		this.selected = new boolean [this.items.size()];
	}
	
	/**
	 * index must lie within the current array. The row's look changes only on its next getView,
	 * for example after notifyDataSetChanged.
	 */
	public void toggleSelection (int index) {
		selected [index] = !selected[index];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.notes_list_item, null);
		}
		
		// In multi-select, a selected row gets the selected background whatever its position; the
		// others alternate as in the normal branch, odd positions light and even dark.
		if (multiSelect == true) {
			if (selected[position] == true) {
				v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.status_list_item_multiselect_selected_bg));
			}
			else {
				if (position % 2 ==1) {
					v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.status_list_item_multiselect_light_bg));
				}
				else {
					v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.status_list_item_multiselect_dark_bg));
				}
			}
		}
		else {
			if (position % 2 ==1) {
				v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.status_list_item_light_bg));
			}
			else {
				v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.status_list_item_dark_bg));
			}
		}
		
		NoteItem f = items.get(position);
		if (f != null) {
			TextView tt1 = (TextView) v.findViewById(R.id.txtDescription);
			TextView tt2 = (TextView) v.findViewById(R.id.txtNoteContent);
			TextView tt3 = (TextView) v.findViewById(R.id.txtUsername);
			TextView tt4 = (TextView) v.findViewById(R.id.txtDate);
			
			if (mode == 0) {
				if (tt1 != null) {tt1.setText (f.description);}
			}
			else if (mode == 1) {
				if (tt1 != null) {tt1.setText ("PO Notes");}
			}
			
			if (tt2 != null) {tt2.setText (f.content);}
			if (tt3 != null) {tt3.setText (f.username);}			 

			if (tt4 != null) {
				try {
					// dateText must be in year-month-day hour:minute:second.fraction form. Text
					// that fails to parse, including the default empty string, leaves the date
					// field blank.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
					Date d = formatter.parse(f.dateText);
					tt4.setText (dateFormat.format(d) + " " + timeFormat.format (d));
				} catch (ParseException e) {
					tt4.setText ("");
					e.printStackTrace();
				}
			}
			
			ImageView iv = (ImageView) v.findViewById(R.id.imgCheck);
			// The check mark shows only in multi-select mode for notes whose editable is "YES".
			if (multiSelect == true && f.editable.equals("YES")) {
				iv.setVisibility (View.VISIBLE);
			}
			else {
				iv.setVisibility(View.GONE);
			}
			
			// The circle follows the selected flag even while hidden, so it is already right when
			// multi-select shows it.
			if (selected[position] == true) {
				iv.setBackgroundDrawable(iv.getResources().getDrawable(R.drawable.listitem_circle_selected));
			}
			else {
				iv.setBackgroundDrawable(iv.getResources().getDrawable(R.drawable.listitem_circle_unselected));				
			}
		}
		
		return v;
	}
	
	@Override
	public void notifyDataSetChanged () {
		// The array is reset only on a size change. Selections therefore survive in-place edits
		// but are all dropped when a note is added or removed, because positions would no longer
		// line up.
		if (this.items.size() != this.selected.length) {
			this.selected = new boolean [this.items.size()];
		}
		super.notifyDataSetChanged();
	}
	
}
