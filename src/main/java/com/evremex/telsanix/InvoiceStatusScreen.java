/*
 * Shows the status choices held by the shared client as a selectable list and records the one the
 * user picks in the client's static pendingSaveIndex. onCreate exits with result 999 when no one
 * is logged in. Otherwise it resets the index to 0 and wires the list and both buttons. A tap
 * stores the position and reveals the save button. Cancel sets the index to -1 and closes, while
 * save closes with result 900 and leaves the index as last set.
 */
package com.evremex.telsanix;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.ui.StatusFilterAdapter;

public class InvoiceStatusScreen extends ListActivity {

    public ListView statusList;
    private Button cancelButton;
    private Button saveButton;
    private LinearLayout saveLayout;
    

    public TelsaNixClient appState;
    private String message = "";
    public boolean loaded = true;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        appState = TelsaNixClient.getInstance();
        if(!TelsaNixClient.isLoggedIn()) 
        {//go back to login
            setResult(999);
            finish();
            return;
        }
        
        // Reset on every open so an index from an earlier visit never carries over into this one.
        TelsaNixClient.pendingSaveIndex = 0;
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        // Only the y offset in the window's layout attributes is changed, set to 200.
        wl.y = 200;
        
        setContentView(R.layout.invoice_status_screen);
        statusList = (ListView) findViewById(android.R.id.list);
	
		LinearLayout footerView = new LinearLayout(this);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Converts 69 dp to pixels rounded to nearest: at density 2.0, 69 * 2.0 + 0.5 = 138.5,
		// which the cast truncates to 138.
		int pixels = (int) (69 * metrics.density + 0.5f);
		footerView.setMinimumHeight(pixels);
        
        cancelButton = (Button)findViewById(R.id.btnCancel);
        saveButton  = (Button)findViewById(R.id.btnSave); 
        saveLayout = (LinearLayout)findViewById(R.id.saveLayout);
                
        StatusFilterAdapter adapter = new StatusFilterAdapter(this, R.layout.instance_filter_item, appState.statusChoices);
        setListAdapter(adapter);
        // Item taps are the only way the selection changes; rows are bound by the adapter from
        // appState.statusChoices.
        statusList.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
            	selectItem(position);
            }
        });
       
       
        cancelButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View v) 
            {
            	onCancel();
            }
        });
        
        saveButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View v) 
            {
            	onSave();
            }
        });
        
    }
    
    private void onCancel() 
    {
    	TelsaNixClient.pendingSaveIndex = -1;
    	finish();
    }
    
    private void onSave() 
    {
		setResult(900);
    	finish();
    }
    
    private void selectItem(int position)
    {
    	// No header rows are added to this list, so the tapped position maps straight to the index
    	// in statusChoices.
    	TelsaNixClient.pendingSaveIndex = position;
        StatusFilterAdapter adapter = (StatusFilterAdapter)statusList.getAdapter();
        saveButton.setVisibility(View.VISIBLE);
        // Makes the list rebind its rows after the static index has changed.
        adapter.notifyDataSetChanged();
    }
}
