/*
 * Adds or edits one invoice or PO note. onCreate loads an existing note from TelsaNixClient.notes,
 * fills and locks the fields, and keeps the comments label padded to the edit field's height. Save
 * checks the fields, copies their text into the note and starts a worker that calls
 * saveInvoiceNote or savePoNote. The worker hands the result string to showSaveResult, which runs
 * on the UI thread. onResume sends back result 999 when the user is no longer logged in.
 */
package com.evremex.telsanix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.ui.LocaleManager;
import app.ui.NoteItem;

/**
 * Adds or edits one note. Extra nIndex is -1 for a new note, otherwise an index into
 * TelsaNixClient.notes. Extra nType is 0 for an invoice note and 1 for a PO note.
 */
public class NotesEditScreen extends Activity {
	public TelsaNixClient appState;

	protected void saveNote()
	{
		if (note == null)
			note = new NoteItem();
		
		// Only invoice notes need a description; a value of spaces alone counts as blank because
		// of trim. PO notes skip this, since their type field is filled and locked in onCreate.
		if (noteType == 0 && typeEdit.getText().toString().trim().equals(""))
		{
			AlertDialog alertDialog = new AlertDialog.Builder(NotesEditScreen.this).create();
			alertDialog.setTitle("Error Saving Note");
			alertDialog.setMessage("Description cannot be blank");
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			alertDialog.show();
			return;
		}
		// When editing, note is the entry taken from TelsaNixClient.notes, so these assignments
		// change that list entry before the save result is known.
		note.content = commentsEdit.getText().toString();
		
		Runnable saveNoteRun;
		Thread thread;

		// The dialog is kept in a field so showSaveResult can dismiss it from the posted runnable.
		progressDialog = ProgressDialog.show(NotesEditScreen.this, "Please wait", "Saving...", true);
		
		if (noteType == 0)
		{
			note.description = typeEdit.getText().toString();

			saveNoteRun = new Runnable() {
				public void run() {
					// The mode is "add" for a new note (index -1) and "modify" otherwise, and the
					// invoice key is the selected summary's payId as a decimal string, e.g. 4521
					// gives "4521".
					String errorMessage = appState.saveInvoiceNote((noteIndex == -1)?"add":"modify", 
							(new Integer(TelsaNixClient.invoiceSummaries.get(TelsaNixClient.selectedInvoiceIndex).payId)).toString(), 
							note);
					showSaveResult(errorMessage);
				}
			};

			thread = new Thread(null, saveNoteRun, "save_note1");
		}
		else if (noteType == 1)
		{
			note.subject = typeEdit.getText().toString();
			
			saveNoteRun = new Runnable()
			{
				public void run()
				{
					// PO notes are keyed by the poNum of the selected purchase order.
					String errorMessage = appState.savePoNote((noteIndex == -1)?"add":"modify", 
							TelsaNixClient.purchaseOrders.get(TelsaNixClient.selectedPoIndex).poNum,					
							note);
					showSaveResult(errorMessage);
				}
			};

			thread = new Thread(null, saveNoteRun, "save_note2");
		}
		else
		{
			return;
		}
		
		thread.start();
	}
	
	/**
	 * Called from the save worker; the dialog is always dismissed, and on success the screen stays
	 * open with no message.
	 */
	public void showSaveResult(final String errorMessage)
	{
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run()
			{
				progressDialog.dismiss();
				if (!errorMessage.equals("OK"))
				{
					AlertDialog alertDialog = new AlertDialog.Builder(NotesEditScreen.this).create();
					alertDialog.setTitle("Error Saving Note");
					alertDialog.setMessage(errorMessage);
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					alertDialog.show();
				}
			}
		});
	}
	/**
	 * Null until saveNote makes a new note; for an existing note it is the same object that is
	 * held in TelsaNixClient.notes.
	 */
	private NoteItem note = null;
	private boolean pendingSave = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		// Screen density turns the 10 dp offset used for the label padding into pixels.
		final float scale = getResources().getDisplayMetrics().density;
		setContentView(R.layout.notes_edit_screen);
		appState = TelsaNixClient.getInstance();

		// Bundle.getInt returns 0 for a missing key, so without nIndex the screen edits the note
		// at index 0 and does not add a new one.
		noteIndex = getIntent().getExtras().getInt("nIndex");
		noteType = getIntent().getExtras().getInt("nType");

		localeManager = LocaleManager.getInstance();
		dateFormat = DateFormat.getDateInstance(
				DateFormat.SHORT,
				new Locale(localeManager.getString("locale")));
		
		typeLabel = (TextView) findViewById(R.id.lblType);
		commentsLabel = (TextView) findViewById(R.id.lblComments);
		typeEdit  = (EditText) findViewById(R.id.txtType);
		commentsEdit = (EditText) findViewById(R.id.txtComments);
		noteTitleView = (TextView) findViewById(R.id.txtTitle);
		saveButton = (Button) findViewById(R.id.btnSave);
		backButton = (Button) findViewById(R.id.btnBackNotes);
		
		
		if (noteIndex != -1)
		{
			note = TelsaNixClient.notes.get(noteIndex);
			// Notes whose editable is "NO" open read-only: both fields and Save are disabled.
			if (note.editable.equals("NO"))
			{
				typeEdit.setEnabled(false);
				commentsEdit.setEnabled(false);
				saveButton.setEnabled(false);
			}
		}
		else
			noteTitleView.setText("Add Notes");

		// Type 0 puts the description in the first field; type 1 puts the subject there, defaults
		// it to "PO Notes" for a new note and always locks it.
		if (noteType == 0) {
			typeLabel.setText("desc");
			if (noteIndex != -1) {
				typeEdit.setText(note.description);
				commentsEdit.setText(note.content);
			}

		} else if (noteType == 1) {
			typeLabel.setText("type");
			if (noteIndex != -1) {
				typeEdit.setText(note.subject);
				commentsEdit.setText(note.content);
			} else {
				typeEdit.setText("PO Notes");
			}
			typeEdit.setEnabled(false);
		}

		// Resize the comments label to match the edit field
		commentsEdit.measure(-1, -1);
		
		// The padding is the field height less 10 dp, e.g. a height of 120 px at scale 2.0 gives
		// 120 - 20.5 = 99.5, cut to 99.
		commentsLabel.setPadding(0, 0, 0, (int) (commentsEdit.getMeasuredHeight() - (10*scale + 0.5f))); 
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveNote();

			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		refreshRunnable = new Runnable()
		{
			public void run(){
				appState.getInvoiceStatus(TelsaNixClient.invoiceSummaries.get(noteIndex).payId);
			}
		};	

		commentsEdit.addTextChangedListener(new TextWatcher () {
			final float scale = getResources().getDisplayMetrics().density;
			
			@Override 
			  public void afterTextChanged (Editable s)
			  {
				// getMeasuredHeight gives the height from the field's most recent measure pass, so
				// the padding follows the field as the text grows or shrinks.
				commentsLabel.setPadding(0, 0, 0, (int) (commentsEdit.getMeasuredHeight() - (10*scale + 0.5f))); 
			  }
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
				}
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					
				}		
			  });
	}
	
	private ArrayList<View> views = new ArrayList < View >();
	
	private LocaleManager localeManager;
	
	private TextView typeLabel;
	private TextView commentsLabel;
	private EditText typeEdit;
	private EditText commentsEdit;
	private TextView noteTitleView;

	private Button saveButton;
	private Button backButton;
	private int noteType;
	private int noteIndex;
	private DateFormat dateFormat;
	
	private Runnable refreshRunnable;
	private ProgressDialog progressDialog;

	@Override
	protected void onResume()
	{
		if (!TelsaNixClient.isLoggedIn())
		{
			// 999 is the same code the menu screen treats as an exit signal.
			setResult(999);
			finish();
		}
		
		super.onResume();
	}
	
}
