/*
 * Builds the filter screen's rows, each kind chosen by FilterItem.type: 1 is a free text box, 2 a
 * numeric box of up to 12 characters, 3 a checkbox and anything else a label and value. Text boxes
 * write every edit back into the item's value and displayName, while checkboxes write "Y" or "N"
 * into appState.filters at the same position. When the item has a refType, typing more than two
 * characters or clicking the row or box opens ReferenceFilterScreen with the row index, refType
 * and current text. selectedPosition, set by focus and clicks, decides which box takes focus when
 * rows are redrawn.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evremex.telsanix.TelsaNixClient;
import com.evremex.telsanix.R;
import com.evremex.telsanix.ReferenceFilterScreen;

import java.util.ArrayList;

public class FilterAdapter extends ArrayAdapter<FilterItem> {

    private ArrayList<FilterItem> items;
    /**
     * Index of the row whose edit box last gained focus or was clicked; -1 means none. getView
     * asks that row's box for focus and sends focus elsewhere for the other rows.
     */
    public int selectedPosition = -1; 
    public boolean visible = true;
    /**
     * Reassigned on every getView to the row just drawn, so it points at the most recently built
     * row, not a fixed one.
     */
    public LinearLayout rowLayout = null;
    /**
     * Kept to start ReferenceFilterScreen from the row listeners.
     */
    private Context context;
	private TelsaNixClient appState = TelsaNixClient.getInstance();
    
	public FilterAdapter(Context context, int textViewResourceId, ArrayList<FilterItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.context = context;
    }
	  
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FilterItem filterItem = items.get(position);
        View v = convertView;
        

        // The type picks the layout. A passed-in convertView is used only for a checkbox or plain
        // row that already has that layout; rows with an edit box are always new, because an old
        // box's watchers would fire again on setText.
        if (v == null || filterItem.type == 1 || filterItem.type == 2
        		|| v.findViewById(filterItem.type == 3 ? R.id.chkEnabled : R.id.txtFilterValue) == null) {
            if (filterItem.type == 1 || filterItem.type == 2) {
	        	v = vi.inflate(R.layout.filter_txtbox_item, null);
	        	// setOnClickListener further down makes a view clickable again, so rows with a
	        	// refType end up clickable despite this call.
	        	v.setClickable(false);
            } else if(filterItem.type == 3) {
            	v = vi.inflate(R.layout.filter_chkbox_item, null);
            } else {
            	v = vi.inflate(R.layout.filter_item, null);
            }
        }

        if (filterItem != null) {
	            TextView labelText = (TextView) v.findViewById(R.id.txtFilterName);
	            TextView valueText = (TextView) v.findViewById(R.id.txtFilterValue);
	            
	            rowLayout = (LinearLayout) v.findViewById(R.id.linearLayout1);
	            
	            EditText editText = (EditText) v.findViewById(R.id.txtEditFilter);
	            
	            if (labelText !=null) {
	                    labelText.setText(filterItem.label);
	            }
	            if (valueText !=null) {
	                    valueText.setText(filterItem.value);
	            }
	            if (filterItem.type == 3) {
	            	
	            	final CheckBox checkBox = (CheckBox) v.findViewById(R.id.chkEnabled);
	            	// The checkbox reads appState.filters at this position, so that list is
	            	// expected to line up with items.
	            	checkBox.setText(appState.filters.get(position).value);
	            	// Only the exact text "Y" checks the box; any other value, including "N",
	            	// leaves it unchecked.
	            	if (appState.filters.get(position).displayName.equals("Y")) {
	            		checkBox.setChecked(true);
	            	} else {
	            		checkBox.setChecked(false);
	            	}
	            	// The click writes back to appState.filters, not to filterItem, so the checked
	            	// state lives in that shared list.
	            	checkBox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (checkBox.isChecked()) 
								appState.filters.get(position).displayName = "Y";
							else 
								appState.filters.get(position).displayName = "N";
						}
					});
	            }
	            
	            if (editText != null) {
	            	// The text is set before this call adds its watchers, and edit-box rows are
	            	// always freshly inflated, so this setText triggers none of the watchers
	            	// below.
	            	editText.setText(filterItem.value);
	            	if (position == selectedPosition) {
	    	        	if (editText.hasFocus() == false)
	    	        		editText.requestFocus();
	    	        } else {
	    	        	// Moving focus to the row layout keeps a non-selected box from holding
	    	        	// focus after a redraw.
	    	        	rowLayout.requestFocus();
	    	        }
	            	if (filterItem.type == 2) {
		            	int maxLength = 12;
		            	// Input stops at 12 characters, so a 13th typed digit is dropped, and the
		            	// number input type brings up a numeric keyboard.
		            	editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
		            	editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		            	editText.addTextChangedListener(new TextWatcher(){
		                    public void afterTextChanged(Editable s){
		                    	// Both fields get the same text, so toString, which returns
		                    	// displayName, and the value shown on redraw follow the typed
		                    	// input.
		                    	filterItem.displayName = editText.getText().toString();
		                    	filterItem.value = editText.getText().toString();
		                    }
		                    public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
		                    	// Requires override
		                    }
		                    public void  onTextChanged (CharSequence s, int start, int before, int count) {
		                    	// Requires override
		                    }
		            	});
		            }
	            	if (filterItem.type == 1) {
	            		editText.addTextChangedListener(new TextWatcher(){
		                    public void afterTextChanged(Editable s){
		                    	filterItem.displayName = editText.getText().toString();
		                    	filterItem.value = editText.getText().toString();
		                    }
		                    public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
		                    	// Requires override
		                    }
		                    public void  onTextChanged (CharSequence s, int start, int before, int count) {
		                    	// Requires override
		                    }
		            	});
	            	}
	            	if (filterItem.refType.equals("") == false) {
		            	editText.addTextChangedListener(new TextWatcher(){
		                    public void afterTextChanged(Editable s){
		                    	// Fires on every edit once the text passes two characters, so
		                    	// typing "abcd" opens the screen for "abc" and again for "abcd".
		                    	if (editText.getText().length() > 2) {
			            			Intent showRefScreen = new Intent(context, ReferenceFilterScreen.class);
			            			
			            			// startActivity returns without waiting for the screen, so the
			            			// box is disabled only while the launch is requested and is
			            			// re-enabled at once.
			            			editText.setEnabled(false);
			            			showRefScreen.putExtra("refIndex", position);
			            			showRefScreen.putExtra("refType", filterItem.refType);
			            			showRefScreen.putExtra("search", editText.getText().toString());
			            			context.startActivity(showRefScreen);
			            			editText.setEnabled(true);
		                    	}
		                    }
		                    public void  beforeTextChanged(CharSequence s, int start, int count,int after) {
		                    	// Requires override
		                    }
		                    public void  onTextChanged (CharSequence s, int start, int before, int count) {
		                    	// Requires override
		                    }
		            	});
		            
		            	editText.setOnClickListener(new View.OnClickListener(){
		            		@Override
		            		public void onClick(View clicked) {
		            			// A click selects the row even when the text is too short to
		            			// search; nothing else happens then.
		            			selectedPosition = position;
		            			
		            			if (editText.length() > 2) {
			            			Intent showRefScreen = new Intent(context, ReferenceFilterScreen.class);
		
			            			showRefScreen.putExtra("refIndex", position);
			            			showRefScreen.putExtra("refType", filterItem.refType);
			            			showRefScreen.putExtra("search", editText.getText().toString());
			            			context.startActivity(showRefScreen);
		            			}
		            		}
		            	});
	            	}
	            	editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// Only focus gains are recorded; losing focus leaves selectedPosition
							// pointing at this row.
							if (hasFocus)
								selectedPosition = position;
						}
					});
	            	if (filterItem.refType.equals("") == false) {
		    			// A row click with more than two characters searches just like the box
		    			// click; otherwise it moves focus into the box.
		    			v.setOnClickListener(new View.OnClickListener() { 
		    				public void onClick(View  v) { 
		    					selectedPosition = position;
		    					
		            			if (editText.length() > 2) {
			            			Intent showRefScreen = new Intent(context, ReferenceFilterScreen.class);
		
			            			showRefScreen.putExtra("refIndex", position);
			            			showRefScreen.putExtra("refType", filterItem.refType);
			            			showRefScreen.putExtra("search", editText.getText().toString());
			            			context.startActivity(showRefScreen);
		            			} else {
		            				editText.requestFocus();
		            				// An equal start and end puts the cursor after the last
		            				// character, e.g. at 2 for "ab".
		            				editText.setSelection(editText.length(), editText.length());
		            			}
		    				} 
		    			}); 
	            	}
	            }
        }
            
        return v;
    }    
}
