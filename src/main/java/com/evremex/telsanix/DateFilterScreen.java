package com.evremex.telsanix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.ui.LocaleManager;

/** Allows selection of a date */
public class DateFilterScreen extends Activity {

	private int filterIndex;
	private Button backButton;
	private Button saveButton;
	private TextView titleView;
	private DatePicker datePicker;
	private LinearLayout saveLayout;
	private DateFormat dateFormat;
	private SimpleDateFormat slashDateFormat;
	private LocaleManager localeManager;
	/** Shared client object */
	public TelsaNixClient sharedState;
	
	/** Closes screen */
	private void closeScreen()
	{
		finish();
	}
	
	/** Saves date on screen to filter setting */
	private void saveDateFilter()
	{
		// Saves new date filter value
		if(filterIndex < -1)
		{
			// An index below -1 means the caller only wants a date back. The MM/dd/yyyy date
			// becomes the result Intent's action string with result code 1, and no shared filter
			// is changed.
			Intent intent = new Intent(slashDateFormat.format(new Date(datePicker.getYear() - 1900, datePicker.getMonth(), datePicker.getDayOfMonth())));
			setResult(1, intent);
		}
		else
		{
			// Get date from date picker
			TelsaNixClient.filters.get(filterIndex).value = dateFormat.format(new Date(datePicker.getYear() - 1900, datePicker.getMonth(), datePicker.getDayOfMonth()));
			// Date counts years from 1900, hence the subtraction; DatePicker months are already
			// 0-based, as Date expects. The value sent to the server is kept as MM/dd/yyyy, and
			// onCreate splits it on "/" to restore the picker.
			TelsaNixClient.filters.get(filterIndex).displayName = slashDateFormat.format(new Date(datePicker.getYear() - 1900, datePicker.getMonth(), datePicker.getDayOfMonth()));
			// Makes the filter list show the new value.
			TelsaNixClient.filterAdapter.notifyDataSetChanged();
		}
		finish();
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_filter_screen);
        sharedState = TelsaNixClient.getInstance();
        localeManager = LocaleManager.getInstance();
        slashDateFormat =new SimpleDateFormat("MM/dd/yyyy");
        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, new Locale(localeManager.getString("locale")));
        // The extras must be present. A missing key gives -1, which closes the screen.
        filterIndex = getIntent().getExtras().getInt("filterIndex", -1);
        
        if(filterIndex == -1)
        {
        	// Exit if no filter index provided
        	finish();
        	// Skips all view setup once the screen is finishing.
        	return;
        }
        
        // Get text views for labels
		titleView = (TextView) findViewById(R.id.txtTitle);
		// Set date filter title
		String filterTitle = getIntent().getExtras().getString("filterTitle");
		if(filterTitle != null) titleView.setText(filterTitle);
		backButton = (Button) findViewById(R.id.btnBackFilter);
		saveButton = (Button) findViewById(R.id.btnSave);
		datePicker = (DatePicker) findViewById(R.id.dtPick1);
		saveLayout = (LinearLayout) findViewById(R.id.saveLayout);
        
        // Click handler for save button
    	saveButton.setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View v) {
				saveDateFilter();
			}
    	});

        backButton = (Button) findViewById(R.id.btnBackFilter);
        
        // Click handler for back button
        backButton.setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View v) {
				closeScreen();
			}
    	});
        
    	// initString must be MM/dd/yyyy. The month field is reduced by one for the picker, so "03"
    	// becomes 2.
    	if(filterIndex < -1)
    	{
            // Init date picker with the passed initial date
    		datePicker.init(new Integer(getIntent().getExtras().getString("initString").split("/")[2]),
        			new Integer(getIntent().getExtras().getString("initString").split("/")[0]) - 1,
        			new Integer(getIntent().getExtras().getString("initString").split("/")[1]), null);
    	}
    	else if(TelsaNixClient.filters.get(filterIndex).displayName.split("/").length > 2)
    	{
            // Init date picker with the stored filter date
    		datePicker.init(new Integer(TelsaNixClient.filters.get(filterIndex).displayName.split("/")[2]),
        			new Integer(TelsaNixClient.filters.get(filterIndex).displayName.split("/")[0]) - 1,
        			new Integer(TelsaNixClient.filters.get(filterIndex).displayName.split("/")[1]), null);
    	}
		
		
    }

}
