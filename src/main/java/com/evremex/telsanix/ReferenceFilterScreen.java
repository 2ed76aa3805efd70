/*
 * Lets the user search references of one type and pick one for a filter row. search posts the
 * query on a worker thread. showSearchResult then runs on the UI thread, refills references and
 * refreshes the adapter that shares that list. selectReference writes the choice into
 * TelsaNixClient.filters, notifies the filter adapter and closes the screen.
 */
package com.evremex.telsanix;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.ui.ReferenceEntry;
import app.ui.ReferenceSearchAdapter;

/**
 * Searches vendor, building or supplier references (extra refType) and writes the chosen one into
 * filter refIndex: value gets the shown text, displayName the reference code sent to the server.
 * The optional extra "search" is the text typed in the filter row; it is searched at once.
 */
public class ReferenceFilterScreen extends ListActivity {
	/**
	 * -1 when the extra is missing, which makes onCreate close the screen at once.
	 */
	private int refIndex;
	private String refType;
	private Button backButton;
	private Button searchButton;
	private EditText searchText;
	private TextView titleView;
	private ListView referenceList;
	/** Rows behind the adapter. Only the UI thread changes them. */
	private ArrayList<ReferenceEntry> references = new ArrayList<ReferenceEntry>();

	/** Closes screen */
	private void closeScreen()
	{
		finish();
	}

	/**
	 * Sends refType and the typed text, joined by " ~ " as the other criteria strings are, on a
	 * worker thread. Like the filter rows, it needs more than 2 characters.
	 */
	private void search()
	{
		final String text = searchText.getText().toString().trim();
		// Shorter text sends no request and leaves the title unchanged.
		if (text.length() < 3)
			return;
		titleView.setText("Searching...");
		Runnable searchTask = new Runnable()
		{
			public void run() {
				final ArrayList<ReferenceEntry> found = new ArrayList<ReferenceEntry>();
				// Example: refType "T" and text "abc" send "T ~ abc"; the found rows arrive in the
				// list passed in.
				final String result = TelsaNixClient.getReferenceList(refType + " ~ " + text, found);
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						showSearchResult(result, found);
					}
				});
			}
		};
		Thread worker = new Thread(null, searchTask, "ref_worker1");
		worker.start();
	}

	/** "ok" shows the found references; any other string is shown as the error. */
	private void showSearchResult(String result, ArrayList<ReferenceEntry> found)
	{
		// Cleared before either branch, so an error leaves the list empty.
		references.clear();
		if (result.equals("ok"))
		{
			references.addAll(found);
			// An empty "ok" result is shown as "No matches".
			titleView.setText(found.isEmpty() ? "No matches" : "Select " + refType);
		}
		else
		{
			titleView.setText("Select " + refType);
			AlertDialog alert = new AlertDialog.Builder(ReferenceFilterScreen.this).create();
			alert.setTitle("Error");
			alert.setMessage("The following error occurred: " + result);
			alert.setButton("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alert.show();
		}
		((ReferenceSearchAdapter) referenceList.getAdapter()).notifyDataSetChanged();
	}

	/** Saves the chosen reference to filter refIndex and closes screen. */
	private void selectReference(int index)
	{
		ReferenceEntry entry = references.get(index);
		// Example: name "N" with code "C" shows as "N (C)", while only "C" goes into displayName.
		TelsaNixClient.filters.get(refIndex).value = entry.name + " (" + entry.code + ")";
		TelsaNixClient.filters.get(refIndex).displayName = entry.code;
		TelsaNixClient.filterAdapter.notifyDataSetChanged();
		// Records the chosen list position on the client as selectedNoteIndex.
		TelsaNixClient.selectedNoteIndex = index;
		finish();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reference_filter_screen);
		refIndex = getIntent().getIntExtra("refIndex", -1);
		refType = getIntent().getStringExtra("refType");

		if (refIndex == -1)
		{
			// Exit if no filter index provided
			finish();
			return;
		}

		referenceList = (ListView) findViewById(android.R.id.list);
		backButton = (Button) findViewById(R.id.btnBackFilter);
		searchButton = (Button) findViewById(R.id.btnRefSearch);
		searchText = (EditText) findViewById(R.id.txtRefSearch);
		titleView = (TextView) findViewById(R.id.txtInvList1);
		titleView.setText("Select " + refType);

		// The adapter wraps references itself, so every change to that list must be followed by
		// notifyDataSetChanged.
		setListAdapter(new ReferenceSearchAdapter(this, R.layout.reference_search_item, references));

		referenceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				selectReference(pos);
			}
		});

		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				closeScreen();
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				search();
			}
		});

		// Text typed in the filter row comes in as "search"; the dashboard taps pass none.
		String initial = getIntent().getStringExtra("search");
		// With no extra, nothing is searched until the button is pressed.
		if (initial != null)
		{
			searchText.setText(initial);
			searchText.setSelection(initial.length());
			search();
		}
	}

}
