/*
 * Lets the user type a piece of text and hands it back to the calling activity. onCreate fills the
 * title and text from the extras. Save returns the text, and Back finishes without setting a
 * result, so the caller receives the default canceled result.
 */
package com.evremex.telsanix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Edits a piece of text for the caller. Its only caller (POReceiveDetailScreen) passes filterIndex
 * -10, initString and screenTitle; the text goes back as the result Intent's action string with
 * result code 1, as DateFilterScreen does for an index below -1. Back returns no result.
 */
public class TextFilterScreen extends Activity {

	private Button backButton;
	private Button saveButton;
	private TextView titleView;
	private EditText textEdit;

	/** Closes screen */
	private void closeScreen()
	{
		finish();
	}

	/** Returns the typed text to the caller */
	private void saveText()
	{
		// The text travels as the Intent's action string, not as an extra; it is untrimmed, and
		// empty text is returned too.
		setResult(1, new Intent(textEdit.getText().toString()));
		finish();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_filter_screen);

		titleView = (TextView) findViewById(R.id.txtTitle);
		backButton = (Button) findViewById(R.id.btnBackFilter);
		saveButton = (Button) findViewById(R.id.btnSave);
		textEdit = (EditText) findViewById(R.id.txtFilterText);

		String sTitle = getIntent().getStringExtra("screenTitle");
		// A missing extra leaves the layout's own text in place.
		if (sTitle != null) titleView.setText(sTitle);
		String initString = getIntent().getStringExtra("initString");
		if (initString != null) textEdit.setText(initString);

		saveButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				saveText();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				closeScreen();
			}
		});
	}

}
