package com.evremex.telsanix;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.ui.InstanceFilterAdapter;
import app.ui.InstanceOption;

/** Allows choosing an instance */
public class InstanceFilterScreen extends ListActivity{
	private Button backButton;
	private ListView instanceList;
	private TextView statusText;
	/** Shared client object */
	public TelsaNixClient sharedState;
	/** Closes screen */
	private void closeScreen()
	{
		finish();
	}
	
	
	/** Shows result of loading the instance list */
	private void showLoadResult(final String result)
	{
		// Called from the worker thread, so view work is posted to the UI thread.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// "ok" means the worker has filled TelsaNixClient.instanceList; its rows go into the
				// adapter's own list here, on the UI thread (addAll notifies). Any other string is
				// shown as the error text, and OK closes the screen.
				if(result.equals("ok"))
				{
					InstanceFilterAdapter adapter = (InstanceFilterAdapter)instanceList.getAdapter();
					adapter.addAll(TelsaNixClient.instanceList);
					statusText.setText("Select Instance");
				}
				// If an error occurrs show it.
				else
				{
				AlertDialog alert = new AlertDialog.Builder(InstanceFilterScreen.this).create();
				alert.setTitle("Error");
				alert.setMessage("The following error occurred: " + result);
				alert.setButton("OK", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				alert.show();
				}
			}
		});
	}
	
	/** Saves selected instance to the first filter setting and closes screen. */
	private void selectInstance(int index)
	{
		// Always writes filter 0. The list position is also stored as selectedNoteIndex, so it
		// must match instanceList order.
		TelsaNixClient.filters.get(0).value = TelsaNixClient.instanceList.get(index).label;
		// The id is sent to the server as a decimal string.
		TelsaNixClient.filters.get(0).displayName = (new Integer(TelsaNixClient.instanceList.get(index).id)).toString();
		TelsaNixClient.filterAdapter.notifyDataSetChanged();
		TelsaNixClient.selectedNoteIndex = index;
		finish();
	}

	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instance_filter_screen);
        sharedState = TelsaNixClient.getInstance();
		
        instanceList = (ListView)findViewById(android.R.id.list);
        backButton = (Button)findViewById(R.id.btnBackFilter);
        statusText = (TextView)findViewById(R.id.txtInvList1);
        statusText.setText("Loading...");
        // Cleared before the load so entries from an earlier visit are not picked. The adapter
        // gets its own list, which showLoadResult fills on the UI thread.
        TelsaNixClient.instanceList.clear();
		// Create adapter for listing set up with instance objects
		setListAdapter(new InstanceFilterAdapter(this, R.layout.instance_filter_item, new ArrayList<InstanceOption>()));
        
		// Click handler for instance list items
		instanceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				selectInstance(pos);
			}
		});

        // Click handler for back button
    	backButton.setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View v) {
				closeScreen();
			}
    	});

        // Request list of instances
        Runnable loadTask = new Runnable()
        {
    		public void run() {
    			showLoadResult(sharedState.getInstanceList());
    		}	
        };
        
		// Loading runs off the UI thread; its result string goes to showLoadResult.
		Thread worker = new Thread(null, loadTask, "update_worker1");
		worker.start();
    }

}
