package com.evremex.telsanix;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.NoteAdapter;
import app.ui.NoteItem;

/**
 *
 * Class for the Notes list display
 */

public class NotesListScreen extends ListActivity
{
  /**
   * session is the shared TelsaNixClient singleton. Its notes list backs the adapter, and its
   * selected invoice and PO indexes choose which record's notes are deleted.
   */
  public TelsaNixClient session;
  private Runnable refreshTask = null;
  private ListView listView;
  private TextView titleView;
  private Button backButton;
  private Button addButton;
  private Button editButton;
  private Button deleteButton;
  private ProgressDialog loadingDialog = null;
  private static ProgressDialog deleteProgress;
  private int listType;

  private void closeScreen()
  {
    finish();
  }

  /**
   * Asks for confirmation before deleting the selected notes. With nothing selected it does
   * nothing. The OK handler reads the selection again when tapped and runs the delete on a worker
   * thread, so the UI thread never waits on the server.
   */
  private void confirmDelete()
  {
    final NoteAdapter adapter = (NoteAdapter)listView.getAdapter();
    // count how many items we have selected for deletion
    int selectCount = adapter.getSelectedCount();

    if (selectCount > 0)
    {
      // show a confirmation dialog
      AlertDialog alertview = new AlertDialog.Builder(this).create();
      alertview.setTitle("Delete");

      if (selectCount > 1)
        alertview.setMessage("Are you sure you want to delete these items?");
      else
        alertview.setMessage("Are you sure you want to delete this item?");
      
      alertview.setButton("OK", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          // construct an array of Note objects to send over to the server
          final java.util.ArrayList<NoteItem> notes = new java.util.ArrayList<NoteItem>();
          // The selection array is indexed by list position and must have an entry for every row
          // up to getCount().
          boolean[] selItems = ((NoteAdapter)listView.getAdapter()).getSelected();

          for (int i=0; i<listView.getCount(); i++)
            if (selItems[i])
              notes.add((NoteItem)((NoteAdapter)listView.getAdapter()).getItem(i));

          // This is kept in a static field so onDeleteFinished can dismiss it from the UI thread
          // once the worker is done.
          deleteProgress = ProgressDialog.show(NotesListScreen.this, "Please wait", "Deleting...", true);

          // run the delete in a separate thread
          Runnable deleteTask = new Runnable()
          {
            public void run()
            {
               String sResult = "";

               // listType 0 deletes against the selected invoice summary, sending its numeric id
               // as a string. listType 1 deletes against the selected purchase order. Any other
               // value leaves sResult empty, which onDeleteFinished reports as an error.
               if (listType == 0)
                 sResult = session.deleteInvoiceNotes(
                         new Integer(session.invoiceSummaries.get(session.selectedInvoiceIndex).payId).toString(),
                         notes);
               else if (listType == 1)
                 sResult = session.deletePoNotes(
                         session.purchaseOrders.get(session.selectedPoIndex).poNum,
                         notes);
                       
              onDeleteFinished(sResult);
            }
          };

          Thread t = new Thread(null, deleteTask, "load_del_all_worker1");
          t.start();
        }
      });

      alertview.setButton2("Cancel", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {

        }
      });

      alertview.show();

    }
  }
  
  /**
   * Flips the adapter between single-tap mode, where a tap opens a note, and multi-select mode,
   * where taps pick notes to delete. Leaving multi-select resets the Delete button to its narrow
   * disabled look; entering it only relabels Edit.
   */
  private void toggleEditMode()
  {
    // get the scaling factor
    float factor = getResources().getDisplayMetrics().density;

    if (((NoteAdapter)listView.getAdapter()).isMultiSelect())
    {
      // set the button to the Edit state
      editButton.setText("Edit");
      deleteButton.setText("Delete");
      deleteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_button_disabled));
      // Converts dp to pixels with rounding: 65 dp at density 1.5 is 97.5 + 0.5, so 98 px.
      deleteButton.getLayoutParams().width = (int)((65 * factor) + 0.5f);
    }
    else
    {
      // set the button to the Cancel state
      editButton.setText("Cancel");
    }

    ((NoteAdapter)listView.getAdapter()).setMultiSelect(!((NoteAdapter)listView.getAdapter()).isMultiSelect());
    ((NoteAdapter)listView.getAdapter()).notifyDataSetChanged();
    
  }

  /**
   * In multi-select mode a tap toggles the selection, and only notes whose editable field is "YES"
   * can be selected. Otherwise the tap opens the note in NotesEditScreen.
   */
  private void onItemSelected(int nIndex)
  {
    // get the scaling factor
    float factor = getResources().getDisplayMetrics().density;

    if (((NoteAdapter)listView.getAdapter()).isMultiSelect())
    {
      if (session.notes.get(nIndex).editable.equals("YES"))
      {
        ((NoteAdapter)listView.getAdapter()).toggleSelection(nIndex);

        int selectCount = ((NoteAdapter)listView.getAdapter()).getSelectedCount();
        
        // With no selection the button goes back to its narrow disabled look. With a count it
        // widens to 90 dp to fit a label such as "Delete (3)".
        if (selectCount == 0)
        {
          deleteButton.setText("Delete");
          deleteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_button_disabled));
          deleteButton.getLayoutParams().width = (int)((65 * factor) + 0.5f);
        }
        else
        {
          deleteButton.setText("Delete (" + new Integer(selectCount).toString() + ")");
          deleteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_button_normal_bg));
          deleteButton.getLayoutParams().width = (int)((90 * factor) + 0.5f);
        }

        ((NoteAdapter)listView.getAdapter()).notifyDataSetChanged();
      }

    }
    else
    {
      Intent intent = new Intent(this, NotesEditScreen.class);
      intent.putExtra("nIndex",nIndex);
      intent.putExtra("nType",listType);
      // Uses request code 1. Any return from the edit screen reloads the list through
      // onActivityResult.
      startActivityForResult(intent, 1);
    }

  }
  
  /**
   * Called from the delete worker thread, so all UI work is posted to the UI thread. The list is
   * reloaded on success and on failure; on failure, only after the error dialog is acknowledged.
   */
  public void onDeleteFinished(final String sResult)
  {
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        // dismiss the progress dialog now
        deleteProgress.dismiss();

        if (!sResult.equals("OK"))
        {
          // error occurred while deleting
          AlertDialog alertview = new AlertDialog.Builder(NotesListScreen.this).create();
          alertview.setTitle("Error Deleting Note");
          alertview.setMessage("The following error occurred: " + sResult);

          alertview.setButton("OK", new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              // wipe and reload the list
              onActivityResult(0,0,null);
            }
          });

          alertview.show();
        }
        else
        {
          // wipe and reload the list upon successful delete
          onActivityResult(0,0,null);
        }

      }
    });
  }

  /**
   * Also called directly with (0, 0, null) after a delete. Whatever the request or result, it
   * leaves multi-select, resets both buttons, and reruns refreshTask on a new thread behind the
   * loading dialog.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    // get the scaling factor
    float factor = getResources().getDisplayMetrics().density;

    // set the button to the Edit state
    editButton.setText("Edit");
    deleteButton.setText("Delete");
    deleteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_button_disabled));
    deleteButton.getLayoutParams().width = (int)((65 * factor) + 0.5f);

    ((NoteAdapter)listView.getAdapter()).setMultiSelect(false);

    // wipe and reread the list
    loadingDialog.show();
    Thread t = new Thread(null,refreshTask,"refresh_worker");
    t.start();

  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    
    super.onCreate(savedInstanceState);
    setContentView(R.layout.notes_list_screen);

    session = TelsaNixClient.getInstance();

    backButton = (Button)findViewById(R.id.btnBackFilter);
    addButton = (Button)findViewById(R.id.btnAddNew);
    editButton = (Button)findViewById(R.id.btnEdit);
    deleteButton = (Button)findViewById(R.id.btnDelete);

    // A payID extra opens list type 0 (invoice) and a poNum extra opens list type 1 (purchase
    // order). The button shows a 1-based position, so index 0 reads "1 of ...".
    if (getIntent().getExtras().getString("payID") != null)
    {
      backButton.setText((session.selectedInvoiceIndex + 1) + " of " + session.selectedReceiveIndex);
      listType = 0;
    }
    else if (getIntent().getExtras().getString("poNum") != null)
    {
      backButton.setText((session.selectedPoIndex + 1) + " of " + session.selectedReceiveIndex);
      listType = 1;
    }
    else
    {
      finish();
    }


    loadingDialog = ProgressDialog.show(this, "Please wait", "Loading...", true);
    
    // create the runnable task for refreshing the notes
    refreshTask = new Runnable()
    {
      public void run()
      {
        // Both extras are passed. The one that was not supplied comes back from the Bundle as
        // null.
        final String sResult = session.getNotes(getIntent().getExtras().getString("payID"),getIntent().getExtras().getString("poNum"));
        
        NotesListScreen.this.runOnUiThread(new Runnable()
        {
          public void run()
          {
            // Only "OK" means success. Any other string is shown as the error message, and
            // dismissing it closes the screen.
            if (!sResult.equals("OK"))
            {
              // error occurred: hide the loading dialog and show a dialog
              loadingDialog.dismiss();
              AlertDialog alertview = new AlertDialog.Builder(NotesListScreen.this).create();
              alertview.setTitle("Error");
              alertview.setMessage(sResult);

              alertview.setButton("OK", new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int which)
                {
                   finish();
                }
              });

              alertview.show();

            }
            else
            {
              // success: hide the dialog and refresh the list
              ((NoteAdapter)listView.getAdapter()).notifyDataSetChanged();
              loadingDialog.dismiss();
            }
            
          }
        });

      }
    };


    // set up a blank list just so we can get a ListView object with
    // which to work with
    setListAdapter(new NoteAdapter(this, R.layout.notes_list_item, session.notes, listType));

    // use a new thread for the refresh so as not to block the UI
    Thread t = new Thread(null,refreshTask,"load_worker1");

    listView = (ListView)findViewById(android.R.id.list);
    titleView = (TextView)findViewById(R.id.txtInvList1);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> l, View view, int position, long id)
      {
        onItemSelected(position);
      }
    });
    
    // The thread is started only after listView is assigned, because the refresh callback reads
    // it.
    t.start();
    titleView.setText("Notes");
    
    // set up the click handlers for the buttons
    backButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        closeScreen();
      }
    });

    addButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        Intent intent = new Intent(NotesListScreen.this, NotesEditScreen.class);
        // Passes -1 in place of a list position, since no existing note is chosen.
        intent.putExtra("nIndex",-1);
        intent.putExtra("nType",listType);
        startActivityForResult(intent, 1);
      }
    });

    editButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        toggleEditMode();
      }
    });

    deleteButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        confirmDelete();
      }
    });

  }

  @Override
    protected void onDestroy()
    {

      // notes lives on the session singleton, so it is emptied here to keep these notes from
      // outliving the screen.
      session.notes.clear();
      super.onDestroy();
    }

}
