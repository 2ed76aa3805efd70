/*
 * Lets the user change the password. submitPasswordChange checks the three fields on the UI
 * thread, then calls TelsaNixClient.changePassword on a worker thread. The worker records the
 * outcome in resultStatus and calls showResult, which posts back to the UI thread. On success it
 * stores the new password in SecurePrefs, updates the login activity's username field, sets the
 * summary flags from viewList, opens the main menu and finishes. On failure it re-enables Submit,
 * clears the fields and shows the message. The fields are also cleared on each onRestart and
 * onResume.
 */
package com.evremex.telsanix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.core.SecurePrefs;

import app.ui.MenuItem2;

public class PasswordChangeScreen extends Activity {
	
	public SecurePrefs prefsStore;
	public TelsaNixClient appState;
	
	private EditText oldPasswordField;
	private EditText newPasswordField;
	private EditText confirmPasswordField;
	private TextView errorText;
	
	private TableRow oldPasswordRow;
	private TableRow newPasswordRow;
	private TableRow confirmPasswordRow;
	private TableRow titleRow;
	private TableRow summaryRow;
	private TableRow messageRow;
	
	private Button submitButton;
	
	private PackageInfo packageInfo = null;

	/**
	 * Outcome of the last change attempt: 0 for success, -1 for failure. The worker writes it
	 * before calling showResult, and the UI runnable reads it.
	 */
	private int resultStatus = 0;
	
	/**
	 * msg is shown only on the failure path; success ignores it.
	 */
	public void showResult(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
            	if (resultStatus == 0) {
            		// Stores the new password field's text under "password" in the prefs store.
            		prefsStore.putString("password", newPasswordField.getText().toString());
                    TelsaNixClient.activity.usernameField.setText(String.valueOf(TelsaNixClient.getUserId()));
            		
            		// flag which summary views are present in the view list
            		for (MenuItem2 cell : TelsaNixClient.viewList) {
        				// Sets flags only for "InvoiceSummary" and "POSummary"; "POReceive" takes
        				// no action. The flags are only ever set to true here.
        				if (cell.id.equals("InvoiceSummary")) {
            				TelsaNixClient.hasInvoiceSummary = true;
            			}
        				else if (cell.id.equals("POSummary")) {
        					TelsaNixClient.hasPoSummary = true;
        				}
        				else if (cell.id.equals("POReceive")) {
        					
        				}
            		}
            		
            		Intent myIntent = null;
            		// The worker clears mustChangePassword before a success result, so on this path the
            		// intent is always the main menu.
            		if (!TelsaNixClient.mustChangePassword) {
            			myIntent = new Intent(PasswordChangeScreen.this, MainMenuManagerActivity.class);
            		}
                    // Launches the main menu and closes this screen.
                    startActivity(myIntent);
                    
                    submitButton.setText("Submit");
                    finish();
            	}
            	else {
            		// Failure: re-enables the button disabled during the request and clears all
            		// three fields before showing the error.
            		submitButton.setText("Submit");
            		submitButton.setEnabled(true);
            		
            		oldPasswordField.setText("");
                    newPasswordField.setText("");
                    confirmPasswordField.setText("");
                    
            		AlertDialog alertDialog = new AlertDialog.Builder(PasswordChangeScreen.this).create();
                	alertDialog.setTitle("Change Password Error");
		            alertDialog.setMessage(msg);
		            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		                     public void onClick(DialogInterface dialog, int which) {
		                     }
		            });
		            alertDialog.show();	
            	}
            }
        });
    }
	
	/**
	 * Runs the checks in order and stops at the first failure. These checks use the untrimmed
	 * text, while the worker sends trimmed values.
	 */
	public void submitPasswordChange() {
		if (oldPasswordField.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "Old password cannot be empty.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (newPasswordField.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "New password cannot be empty.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (confirmPasswordField.getText().toString().equals("")) {
        	Toast.makeText(getApplicationContext(), "Confirm password cannot be empty.", Toast.LENGTH_SHORT).show();
            return;
        }
        // On a mismatch all three fields are cleared, not just the confirm field.
        if(!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString())){
        	oldPasswordField.setText("");
            newPasswordField.setText("");
            confirmPasswordField.setText("");
            
        	AlertDialog alertDialog = new AlertDialog.Builder(PasswordChangeScreen.this).create();
        	alertDialog.setTitle("Change Password Error");
            alertDialog.setMessage("Your new and confirm passwords do not match.");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                     }
            });
            alertDialog.show();	
            return;
        }
        
        // Exact, case-sensitive comparison of the new and old text.
        if(newPasswordField.getText().toString().equals(oldPasswordField.getText().toString())) {
        	Toast.makeText(getApplicationContext(), "New password cannot be the same as the old password.", Toast.LENGTH_SHORT).show();
        	return;
        }
        
        // attempt to change password on a worker thread
        Runnable changeTask=new Runnable() {
			public void run() {
				// Blocking network call on the worker thread.
				String result = TelsaNixClient.changePassword(
						oldPasswordField.getText().toString().trim(),
						newPasswordField.getText().toString().trim(),
						confirmPasswordField.getText().toString().trim());
								
				// Only the exact string "OK" is success; any other string is shown as the error.
				if (result.equals("OK")) {
					// Cleared before showResult runs, so the success path opens the main menu.
					TelsaNixClient.mustChangePassword = false;
					resultStatus = 0;
					showResult("Success");
				}
				else {
					resultStatus = -1;
					showResult(result);
				}
			}
	    };
	    
	    // Disabling the button stops a second submit while a request is running. Only the failure
	    // path in showResult re-enables it.
	    submitButton.setText("Processing...");
	    submitButton.setEnabled(false);
		Thread thread1 = new Thread(null, changeTask, "pw_worker");
		thread1.start();
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_change_screen);
        
        submitButton = (Button)findViewById(R.id.btnSubmit);
        oldPasswordField = (EditText)findViewById(R.id.txtOldPwd);
        newPasswordField = (EditText)findViewById(R.id.txtNewPwd);
        confirmPasswordField = (EditText)findViewById(R.id.txtConfPwd);
        errorText = (TextView)findViewById(R.id.txtErr);
        
        titleRow = (TableRow)findViewById(R.id.tableRow1);
        oldPasswordRow = (TableRow)findViewById(R.id.tableRow2);
        newPasswordRow = (TableRow)findViewById(R.id.tableRow3);
        confirmPasswordRow = (TableRow)findViewById(R.id.tableRow4);
        summaryRow = (TableRow)findViewById(R.id.tableRow5);
        messageRow = (TableRow)findViewById(R.id.tableRow7);
        
        submitButton.setClickable(true);
        submitButton.setOnClickListener(new View.OnClickListener() {  
        	public void onClick(View v) {
        		submitPasswordChange();
            }
        });
        
        // Enter moves focus to the next field only on ACTION_DOWN, so one press moves once. It
        // returns true for both down and up, so the key is not handled further.
        oldPasswordField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	if (keyCode == KeyEvent.KEYCODE_ENTER) {
            		if (event.getAction() == KeyEvent.ACTION_DOWN) {
            			newPasswordField.requestFocus();
            		}
                    return true;
            	}
            	return false;
            }
        });
        
        newPasswordField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	if (keyCode == KeyEvent.KEYCODE_ENTER) {
            		if (event.getAction() == KeyEvent.ACTION_DOWN) {
            			confirmPasswordField.requestFocus();
            		}
                    return true;
            	}
            	return false;
            }
        });
        
        confirmPasswordField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	if (keyCode == KeyEvent.KEYCODE_ENTER) {
            		if (event.getAction() == KeyEvent.ACTION_DOWN) {
            			submitButton.requestFocus();
            		}
                    return true;
            	}
            	return false;
            }
        });
        
        // Tapping a row focuses its field and puts the cursor at the end of the text.
        oldPasswordRow.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	             oldPasswordField.requestFocus();
	             oldPasswordField.setSelection(oldPasswordField.length(), oldPasswordField.length());
	        }
        });
        
        newPasswordRow.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	             newPasswordField.requestFocus();
	             newPasswordField.setSelection(newPasswordField.length(), newPasswordField.length());
	        }
        });
        
        confirmPasswordRow.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	             confirmPasswordField.requestFocus();
	             confirmPasswordField.setSelection(confirmPasswordField.length(), confirmPasswordField.length());
	        }
        });
        
       prefsStore = SecurePrefs.getInstance(this);
       appState = TelsaNixClient.getInstance();
       
       // shared preferences backing the prefs store
       SecurePrefs.prefs = getSharedPreferences("evremex_telsanix", Context.MODE_PRIVATE);
       
       // The prompt names the current user id.
       errorText.setText("User " + TelsaNixClient.getUserId() + 
    		", your system admin has requested you to change your password.");
       
    }

	@Override
	protected void onRestart(){
	    // The fields are cleared before super.onRestart, so a returning screen never shows earlier
	    // input.
	    oldPasswordField.setText("");
	    newPasswordField.setText("");
	    confirmPasswordField.setText("");
	    
	    super.onRestart();
	    
	    appState = TelsaNixClient.getInstance();
	}
	
	@Override
	protected void onResume(){
	    // Also cleared on every return to the foreground, which includes right after onRestart.
	    oldPasswordField.setText("");
        newPasswordField.setText("");
        confirmPasswordField.setText("");
        
	    super.onResume();
	}
}
