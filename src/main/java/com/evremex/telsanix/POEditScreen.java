/*
 * Displays and edits one purchase order from a shared static list in TelsaNixClient, and moves
 * through that list with the up and down buttons. The field currentIndex is the position shown,
 * and it is copied into TelsaNixClient.selectedPoIndex whenever it changes, so the allocation load
 * and the status screen read the same order. The first display, each page change and a save-error
 * retry show a progress dialog and run updateTask on a new thread. The public methods
 * refreshDisplay, updateStatusView, buildAllocationRows, showError and showSaveError do their view
 * work inside runOnUiThread, so worker threads can call them. Allocation rows are inserted into
 * allocItemsLayout and tracked in addedViews, so collapsing or paging removes exactly those rows.
 */
package com.evremex.telsanix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.ui.LocaleManager;
import app.ui.PoDetail;

/**
 * Shows one purchase order from TelsaNixClient.purchaseOrders at currentIndex. It offers up/down
 * paging, a collapsible allocation section and links to the status, receive, history, approver and
 * notes screens. Network calls run on short-lived threads, and the public methods post their view
 * work to the UI thread.
 */
public class POEditScreen extends Activity {
	
	/**
	 * Position of the shown order in TelsaNixClient.purchaseOrders; the paging methods only move
	 * it within 0 to selectedReceiveIndex - 1, and every change is mirrored into
	 * TelsaNixClient.selectedPoIndex.
	 */
	private int currentIndex;	
	/**
	 * Both formatters are built once in onCreate from the locale held by LocaleManager, and they
	 * are reused for every order and every allocation amount.
	 */
	private DateFormat dateFormat;
	private NumberFormat currencyFormat;	
	
   	/**
   	 * Obtained from TelsaNixClient.getInstance(); static members such as purchaseOrders and
   	 * statusChoices are also read through this reference, which resolves to the same static
   	 * fields.
   	 */
   	public TelsaNixClient repository;
   	/**
   	 * Calls getPoStatus with the current order's poNum; only refreshDisplay starts it.
   	 */
   	private Runnable loadTask;
   	/**
   	 * Calls getPoData with currentIndex, which is read when the thread runs, so it uses the index
   	 * at that moment rather than the index when the thread was created.
   	 */
   	private Runnable updateTask;
   	/**
   	 * One shared dialog reference: each show replaces it, and updateStatusView, showError and
   	 * showSaveError dismiss whichever dialog it holds when they run.
   	 */
   	private ProgressDialog progressDialog;
   	
   	private TextView titleText;

	private TextView poNumText;	
	private TextView descriptionText;
	private TextView statusText; 
	private TextView receiveText; 
	private TextView orderDateText; 
	private TextView vendorText; 
	private TextView buildingText; 
	private TextView buildingLabel;
	private TextView amountText;
	private Button upButton;
	private Button downButton;
	private Button backButton;

	private ImageView arrowImage;	
	
	private RelativeLayout allocButtonLayout;	
	private LinearLayout allocItemsLayout;
	private RelativeLayout historyLayout;
	private RelativeLayout statusLayout;
	private RelativeLayout receiveLayout;

	private RelativeLayout notesLayout;
	private RelativeLayout nextApproverLayout;
		
	private ImageView dropdownArrow;
	
	/**
	 * Sent with the status screen request and matched in onActivityResult.
	 */
	private final int requestCodeStatus = 17;
	private final int requestCodeSecond = 18;
	private final int requestCodeThird = 19;
	
	/**
	 * True while allocItemsLayout shows the allocation section, whether that is the loading row or
	 * the detail rows.
	 */
	private boolean allocExpanded = false;
	
	private LocaleManager localeManager;
	
	/**
	 * The views this screen has added to allocItemsLayout; removing each of them and clearing the
	 * list returns the section to its collapsed state without touching any other child of the
	 * layout.
	 */
	private ArrayList<View> addedViews = new ArrayList<View>();
		    
	/**
	 * Moves to the next order and redraws every field for it. The guard stops at
	 * selectedReceiveIndex - 1: with 5 orders and currentIndex 3, the index becomes 4, the down
	 * arrow gets the disabled image and the title reads 5 of 5, and a further tap returns at once.
	 * The up arrow is always re-enabled, because an earlier order now exists.
	 */
	private void showNextPo() {

		if (currentIndex >= TelsaNixClient.selectedReceiveIndex - 1)
			return;
		
		currentIndex++;
		
		// Mirrors the index so that the allocation load and the status screen pick this order.
		TelsaNixClient.selectedPoIndex = currentIndex;		
		
		if (currentIndex == TelsaNixClient.selectedReceiveIndex - 1)
			downButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.invoice_arrowdown_disabled));
		else
			downButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.invoice_arrowdown_bg));
		
		upButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.invoice_arrowup_bg));

		titleText.setText((currentIndex + 1) + " of " + TelsaNixClient.selectedReceiveIndex);

		poNumText.setText(TelsaNixClient.purchaseOrders.get(currentIndex).poNum);
		descriptionText.setText(TelsaNixClient.purchaseOrders.get(currentIndex).poDesc);
		statusText.setText(TelsaNixClient.purchaseOrders.get(currentIndex).description);

		// A missing date or amount is shown as empty text, so the formatter is never given null.
		if (TelsaNixClient.purchaseOrders.get(currentIndex).orderDate != null)
			orderDateText.setText(dateFormat.format(TelsaNixClient.purchaseOrders.get(currentIndex).orderDate));
		else
			orderDateText.setText("");
		
		vendorText.setText(TelsaNixClient.purchaseOrders.get(currentIndex).vendorName);
		buildingText.setText(TelsaNixClient.purchaseOrders.get(currentIndex).buildingName);		

		if (TelsaNixClient.purchaseOrders.get(currentIndex).amount != null)
			amountText.setText(currencyFormat.format(TelsaNixClient.purchaseOrders.get(currentIndex).amount.doubleValue()));
		else
			amountText.setText("");		
		
		// An expanded section holds the previous order's rows, so it is collapsed and those rows
		// are removed; clearing the flag also makes a late buildAllocationRows call for the old
		// order add nothing.
		if (allocExpanded) {
			allocExpanded = false;

			allocButtonLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.history_status_single_bg));
			dropdownArrow.setImageResource(R.drawable.ic_arrow_down);
			
			View[] views = new View[addedViews.size()];
			views = addedViews.toArray(views);
			
			for (View view : views) {
				allocItemsLayout.removeView(view);
			}
			
			addedViews.clear();
		}
		
		receiveText.setText(TelsaNixClient.purchaseOrders.get(currentIndex).receiveStatus);

		// This dialog stays up until updateStatusView, showError or showSaveError dismisses it.
		progressDialog = ProgressDialog.show(POEditScreen.this, "Please wait", "Checking purchase order status...", true);
		
		Thread thread = new Thread(null,  updateTask, "update_worker5");
		thread.start();
	}
	
	/**
	 * Mirror of showNextPo in the other direction: at index 0 it returns without any change,
	 * reaching 0 shows the disabled up arrow, and the down arrow is always re-enabled.
	 */
	private void showPreviousPo() {
		
		if (currentIndex <= 0)
			return;
		
		currentIndex--;
		
		TelsaNixClient.selectedPoIndex = currentIndex;				
		
		if (currentIndex == 0) 
			upButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.invoice_arrowup_disabled));
		else
			upButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.invoice_arrowup_bg));
		
		downButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.invoice_arrowdown_bg));

		titleText.setText((currentIndex + 1) + " of " + TelsaNixClient.selectedReceiveIndex);

		poNumText.setText(TelsaNixClient.purchaseOrders.get(currentIndex).poNum);
		descriptionText.setText(TelsaNixClient.purchaseOrders.get(currentIndex).poDesc);
		statusText.setText(TelsaNixClient.purchaseOrders.get(currentIndex).description);

		if (TelsaNixClient.purchaseOrders.get(currentIndex).orderDate != null)
			orderDateText.setText(dateFormat.format(TelsaNixClient.purchaseOrders.get(currentIndex).orderDate));
		else
			orderDateText.setText("");
		
		vendorText.setText(TelsaNixClient.purchaseOrders.get(currentIndex).vendorName);
		buildingText.setText(TelsaNixClient.purchaseOrders.get(currentIndex).buildingName);		
		
		if (TelsaNixClient.purchaseOrders.get(currentIndex).amount != null)
			amountText.setText(currencyFormat.format(TelsaNixClient.purchaseOrders.get(currentIndex).amount.doubleValue()));
		else
			amountText.setText("");

		// Collapsed for the same reason as in showNextPo.
		if (allocExpanded) {
			allocExpanded = false;

			allocButtonLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.history_status_single_bg));
			dropdownArrow.setImageResource(R.drawable.ic_arrow_down);			
			
			View[] views = new View[addedViews.size()];
			views = addedViews.toArray(views);
			
			for (View view : views) {
				allocItemsLayout.removeView(view);
			}
			
			addedViews.clear();
		}
		
		receiveText.setText(TelsaNixClient.purchaseOrders.get(currentIndex).receiveStatus);

		progressDialog = ProgressDialog.show(POEditScreen.this, "Please wait", "Checking purchase order status...", true);
		
		Thread thread = new Thread(null,  updateTask, "update_worker4");
		thread.start();
	}	

	/**
	 * With an empty statusChoices list, a tap on the status row does nothing.
	 */
	private void openStatusScreen() {
		
		if (TelsaNixClient.statusChoices.size() > 0) {
			
			// The intent carries no extras, so the order is identified only through
			// selectedPoIndex, which is refreshed here first.
			TelsaNixClient.selectedPoIndex = currentIndex;		
			
			Intent intent = new Intent(POEditScreen.this, InvoiceStatusScreen.class);
			startActivityForResult(intent, requestCodeStatus);
		}
	}
	
	/**
	 * Collapses or expands the allocation section. Collapsing removes every tracked view.
	 * Expanding shows a loading row at once and starts a thread that calls getPoDetails for the
	 * order at selectedPoIndex; buildAllocationRows, when called, replaces that row with one row
	 * per entry in repository.poDetails.
	 */
	private void toggleAllocations() {
					
		if (allocExpanded) {
			allocExpanded = false;

			allocButtonLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.history_status_single_bg));
			dropdownArrow.setImageResource(R.drawable.ic_arrow_down);
			
			View[] views = new View[addedViews.size()];
			views = addedViews.toArray(views);
			
			for (View view : views) {
				allocItemsLayout.removeView(view);
			}
			
			addedViews.clear();
		}
		else {
			
			allocExpanded = true;

			allocButtonLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.history_status_top_bg));
			dropdownArrow.setImageResource(R.drawable.ic_arrow_up);
			
			LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The loading row is tracked like the detail rows, so either a collapse or
			// buildAllocationRows removes it.
			View view = inflater.inflate(R.layout.gl_loading_item_bottom, null);
			allocItemsLayout.addView(view);
			addedViews.add(view);
			
			// load allocs		
			
			Runnable loadAllocsTask = new Runnable() {
			    public void run() {
					
			    	// Reads selectedPoIndex rather than currentIndex; the two match here because
			    	// every change of currentIndex in this class also sets selectedPoIndex.
			    	repository.getPoDetails(TelsaNixClient.purchaseOrders.get(TelsaNixClient.selectedPoIndex).poNum);
			    }
			};

			Thread thread = new Thread(null,  loadAllocsTask, "load_alloc_worker1");
			thread.start();
		}					
	}
		
	/**
	 * Rebuilds the allocation rows from repository.poDetails. Empty GL 2 to GL 4 lines are hidden,
	 * and the labels below them move up. The row height and the arrow position shrink to match,
	 * all measured in density-scaled pixels.
	 */
	protected void buildAllocationRows() {
		
		// All view changes happen in the posted runnable, so the thread that loaded the details
		// may call this method.
		runOnUiThread(new Runnable() {
            public void run() {				
			
				// A load that ends after the section was collapsed (or left for another order)
				// adds nothing.
				if (!allocExpanded)
					return;
				
				// Removes the loading row, or the rows from an earlier call, before the new rows
				// are added.
				View[] views = new View[addedViews.size()];
				views = addedViews.toArray(views);
				
				for (View view : views) {
					allocItemsLayout.removeView(view);
				}
				
				addedViews.clear();
				
				// With no details only the loading row goes.
				if (repository.poDetails.size() < 1)
					return;
				
				View view;
								
				for (int i = 0; i < repository.poDetails.size(); i++) {
	
					LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);								
										
					// The last row, which is also the only row when there is a single detail, uses
					// the bottom background; every other row uses the middle one.
					if (repository.poDetails.size() == 1 || i == (repository.poDetails.size() - 1))
						view = inflater.inflate(R.layout.inv_gl_item_bottom, null);
					else 
						view = inflater.inflate(R.layout.inv_gl_item_middle, null);
					
					// Converts dp to pixels as dp * density + 0.5, truncated; at density 1.5, 20
					// dp becomes 30.5 and then 30 px.
					float scale = getResources().getDisplayMetrics().density;
					
					PoDetail item = repository.poDetails.get(i);
					
					if (item != null) {
																   
						// Pixels freed by hidden GL lines; each empty GL 2, GL 3 or GL 4 name adds
						// one 20 dp line height.
						int offset = 0;

						TextView label = (TextView)view.findViewById(R.id.lblBldgRef);		
						
						if (label != null)
							label.setText(localeManager.getString("lineitem.bldgref"));
															
						label = (TextView)view.findViewById(R.id.lblBldgRefValue);
						if (label != null)
							label.setText(item.bldgRef);
						
						label = (TextView)view.findViewById(R.id.lblBldgUnit);		
						if (label != null)
							label.setText("unit");
																
						label = (TextView)view.findViewById(R.id.lblBldgUnitValue);
						if (label != null)
							label.setText(item.bldgUnit);
						
						label = (TextView)view.findViewById(R.id.lblGL1);
						// An empty type falls back to the numbered default, and any other type is
						// shown in lower case.
						if (label != null)
							label.setText(item.gl1Type.equals("") ? "gl 1" : item.gl1Type.toLowerCase());
						
						label = (TextView)view.findViewById(R.id.lblGL1Name);
						if (label != null) {
							if (item.gl1Name.equals(""))
								label.setText("");
							else
								label.setText(item.gl1Name);
						}

						label = (TextView)view.findViewById(R.id.lblGL1Desc);
						if (label != null) {
							if (item.gl1Desc.equals(""))
								label.setText("");
							else
								label.setText(item.gl1Desc);
						}

						TextView lblGL2 = (TextView)view.findViewById(R.id.lblGL2);

						TextView lblGL2Name = (TextView)view.findViewById(R.id.lblGL2Name);

						TextView lblGL2Desc = (TextView)view.findViewById(R.id.lblGL2Desc);
						
						// A GL line counts as absent when its name is empty, whatever its type or
						// description holds.
						if (item.gl2Name.equals("")) {
							
							// GONE takes the line out of the layout, and its 20 dp goes into
							// offset so that the later labels can move up by the same amount.
							lblGL2.setVisibility(View.GONE);
							lblGL2Name.setVisibility(View.GONE);
							lblGL2Desc.setVisibility(View.GONE);
							offset += (int)(20 * scale + 0.5f);
						}
						else {
							
							if (lblGL2 != null)
								lblGL2.setText(item.gl2Type.equals("") ? "gl 2" : item.gl2Type.toLowerCase());

							if (lblGL2Name != null) {
								if (item.gl2Name.equals(""))
									lblGL2Name.setText("");
								else
									lblGL2Name.setText(item.gl2Name);
							}
							
							if (lblGL2Desc != null) {
								if (item.gl2Desc.equals(""))
									lblGL2Desc.setText("");
								else									
									lblGL2Desc.setText(item.gl2Desc);
							}
						}

						TextView lblGL3 = (TextView)view.findViewById(R.id.lblGL3);

						TextView lblGL3Name = (TextView)view.findViewById(R.id.lblGL3Name);

						TextView lblGL3Desc = (TextView)view.findViewById(R.id.lblGL3Desc);
						
						if (item.gl3Name.equals("")) {
							
							lblGL3.setVisibility(View.GONE);
							lblGL3Name.setVisibility(View.GONE);
							lblGL3Desc.setVisibility(View.GONE);												
							
							offset += (int)(20 * scale + 0.5f);
						}
						else {
							
							// The GL 3 label normally sits 68 dp from the top, one 20 dp step
							// below GL 2. With GL 2 hidden it moves up by offset; at density 2 its
							// margin is 136 - 40 = 96 px. The new params keep only this top margin
							// and a 65 dp width.
							if (offset > 0) {
								
								LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(65 * scale + 0.5f), LayoutParams.WRAP_CONTENT);							
								layoutParams.setMargins(0, (int)(68 * scale + 0.5f) - offset, 0, 0);								 
								lblGL3.setLayoutParams(layoutParams);
							}
							
							if (lblGL3 != null)
								lblGL3.setText(item.gl3Type.equals("") ? "gl 3" : item.gl3Type.toLowerCase());

							if (lblGL3Name != null) {
								if (item.gl3Name.equals(""))
									lblGL3Name.setText("");
								else
									lblGL3Name.setText(item.gl3Name);
							}
							
							if (lblGL3Desc != null) {
								if (item.gl3Desc.equals(""))
									lblGL3Desc.setText("");
								else									
									lblGL3Desc.setText(item.gl3Desc);
							}
						}
																				
						TextView lblGL4 = (TextView)view.findViewById(R.id.lblGL4);

						TextView lblGL4Name = (TextView)view.findViewById(R.id.lblGL4Name);

						TextView lblGL4Desc = (TextView)view.findViewById(R.id.lblGL4Desc);
						
						if (item.gl4Name.equals("")) {
							
							lblGL4.setVisibility(View.GONE);
							lblGL4Name.setVisibility(View.GONE);
							lblGL4Desc.setVisibility(View.GONE);												
							
							offset += (int)(20 * scale + 0.5f);
						}
						else {
							
							// Same shift for GL 4, whose place is 88 dp. Here offset counts hidden
							// GL 2 and GL 3 lines, so with both hidden at density 2 the margin is
							// 176 - 80 = 96 px, the spot GL 2 would hold.
							if (offset > 0) {
								
								LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(65 * scale + 0.5f), LayoutParams.WRAP_CONTENT);							
								layoutParams.setMargins(0, (int)(88 * scale + 0.5f) - offset, 0, 0);								 
								lblGL4.setLayoutParams(layoutParams);
							}
							
							if (lblGL4 != null)
								lblGL4.setText(item.gl4Type.equals("") ? "gl 4" : item.gl4Type.toLowerCase());

							if (lblGL4Name != null) {
								if (item.gl4Name.equals(""))
									lblGL4Name.setText("");
								else
									lblGL4Name.setText(item.gl4Name);
							}
							
							if (lblGL4Desc != null) {
								if (item.gl4Desc.equals(""))
									lblGL4Desc.setText("");
								else									
									lblGL4Desc.setText(item.gl4Desc);
							}
						}
						
						final TextView lblDescription = (TextView)view.findViewById(R.id.lblDescriptionValue);
						TextView lblDesc = (TextView)view.findViewById(R.id.lblDescription);
						TextView lblAmt = (TextView)view.findViewById(R.id.lblAmtValue);
						
						// The description label's place is 108 dp, the next 20 dp step, and it
						// moves up by all hidden lines together.
						if (offset > 0) {
							
							LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(65 * scale + 0.5f), LayoutParams.WRAP_CONTENT);							
							layoutParams.setMargins(0, (int)(108 * scale + 0.5f) - offset, 0, 0);								 
							lblDesc.setLayoutParams(layoutParams);							
						}
						
						if (lblDescription != null) 
							lblDescription.setText(item.itemDesc);
						
						if (lblAmt != null) 
							lblAmt.setText(currencyFormat.format(item.amount.doubleValue()));
												
						// Copied into a final local so that each row's click handler keeps its own
						// position in poDetails, which it passes as allocIndex.
						final int index = i;
						
						ImageView imgIcon = (ImageView)view.findViewById(R.id.icon);		
						// Tapping a row's icon opens the detail screen for that allocation.
						imgIcon.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View view) {						
	
								Intent intent = new Intent(POEditScreen.this, POAllocDetailScreen.class);						
								intent.putExtra("allocIndex", index);							
								startActivity(intent);
							}
						});
						
						imgIcon.setFocusable(true);	
						imgIcon.setClickable(true);

						RelativeLayout glLayout = (RelativeLayout)view.findViewById(R.id.glLayout);		
						// Row height is 140 dp minus the freed space; at density 2 with two GL
						// lines hidden this is 280 - 80 = 200 px.
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, (int)(140 * scale + 0.5f) - offset);
						glLayout.setLayoutParams(params);						

						ImageView imgArrow = (ImageView)view.findViewById(R.id.imgArrow);
						
						params = new RelativeLayout.LayoutParams((int)(18 * scale + 0.5f), (int)(18 * scale + 0.5f));
						// The arrow moves up by half the freed space, so it stays near the
						// vertical middle of the shorter row; at density 2 with offset 80 its top
						// margin is 112 - 40 = 72 px.
						params.setMargins(0, (int)(56 * scale + 0.5f) - offset / 2, (int)(10 * scale + 0.5f), 0);
						
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						imgArrow.setLayoutParams(params);
						
						allocItemsLayout.addView(view);
						
						// Tracked so that a collapse, a page change or the next rebuild removes
						// it.
						addedViews.add(view);
					}						
				}
			}
		});
	}	
	
	/**
	 * Runs the status check again without showing a progress dialog.
	 */
	public void refreshStatus() {
		
		Thread thread = new Thread(null, updateTask, "update_worker3");		
		thread.start();				
	}
	
	/**
	 * Dismisses the current wait dialog and shows the message; pressing OK closes this screen.
	 */
	public void showError(final String message) {
		
		runOnUiThread(new Runnable() {
            public void run() {			
				
        		progressDialog.dismiss();
        		
    			AlertDialog alert = new AlertDialog.Builder(POEditScreen.this).create();
    			alert.setTitle("Error");
    			alert.setMessage(message);
    			alert.setButton("OK", new DialogInterface.OnClickListener() {
    				
    				public void onClick(DialogInterface arg0, int arg1) {
    					POEditScreen.this.finish();
    				}
    			});
    			alert.show();
			}
		});
	}	
	
	public void updateStatusView() {

		runOnUiThread(new Runnable() {
            public void run() {
        		
        		// repository.statusChoices is the same static list openStatusScreen checks.
        		// The row therefore looks tappable only when tapping it opens the status screen.
        		if (repository.statusChoices.size() > 0) {
        			
        			statusLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.invoice_edit_status_bg));
        			arrowImage.setVisibility(View.VISIBLE);        			        			
        		}
        		else {
        			
        			statusLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.invoice_editfield_middle_normal));
        			arrowImage.setVisibility(View.INVISIBLE);        			
        		}               	
        		
        		// Ends the wait that was shown while the status was being checked.
        		progressDialog.dismiss();        		
			}
		});
	}	
	
	/**
	 * Redraws the text fields for currentIndex on the UI thread, then starts loadTask on a new
	 * thread to fetch the order's status by poNum. The arrows and the allocation section are left
	 * unchanged.
	 */
	public void refreshDisplay() {
						
		runOnUiThread(new Runnable() {
            public void run() {
            
        		titleText.setText((currentIndex + 1) + " of " + repository.selectedReceiveIndex);
        		poNumText.setText(repository.purchaseOrders.get(currentIndex).poNum);
        		descriptionText.setText(repository.purchaseOrders.get(currentIndex).poDesc);
        		statusText.setText(repository.purchaseOrders.get(currentIndex).description);
        		
        		if (repository.purchaseOrders.get(currentIndex).orderDate != null)
        			orderDateText.setText(dateFormat.format(repository.purchaseOrders.get(currentIndex).orderDate));
        		else
        			orderDateText.setText("");
        		
        		vendorText.setText(repository.purchaseOrders.get(currentIndex).vendorName);
        		buildingText.setText(repository.purchaseOrders.get(currentIndex).buildingName);
        		
        		if (repository.purchaseOrders.get(currentIndex).amount != null)
        			amountText.setText(currencyFormat.format(repository.purchaseOrders.get(currentIndex).amount.doubleValue()));
        		else
        			amountText.setText("");

        		receiveText.setText(repository.purchaseOrders.get(currentIndex).receiveStatus);
			}
		});	
				    	
    	// Started right after the redraw is posted, so the redraw and the status fetch can
    	// overlap; loadTask reads currentIndex when its thread runs.
    	Thread thread = new Thread(null,  loadTask, "load_worker");
		thread.start();
    }	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		
		// Only the status screen's result is handled. The chosen status is saved only on result
		// code 900; any other code leaves the order unchanged.
		if (requestCode == requestCodeStatus) {
			if (resultCode == 900) {
				
				// Save the selected status for this purchase order
		    	
		    	Runnable saveTask = new Runnable() {
		    	    public void run() {
		    	    
		    	    	// pendingSaveIndex picks the chosen entry in statusChoices, and that
		    	    	// entry's code field is sent as the new status of the current order.
		    	    	repository.savePurchaseOrder(repository.purchaseOrders.get(currentIndex).poNum, repository.statusChoices.get(repository.pendingSaveIndex).code);
		    	    }
		    	};

		    	// The save runs on its own thread while this dialog waits; showSaveError, when
		    	// called, dismisses it.
		    	progressDialog = ProgressDialog.show(POEditScreen.this, "Please wait", "Saving new status...", true);
		    	
	    		Thread thread = new Thread(null, saveTask	, "save_worker");

	    		thread.start();
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.po_edit_screen);
	    
	    repository = TelsaNixClient.getInstance();	    

        // The list position chosen before this screen opened; -1 means no order was chosen, so the
        // screen closes before it reads the list.
        currentIndex = TelsaNixClient.selectedPoIndex;

        if (currentIndex == -1) {
        	this.finish();
        	return;
        }
        
        // Stores this instance in a static field of the client; the public methods below wrap
        // their view work in runOnUiThread, so any thread may call them.
        TelsaNixClient.poEditScreen = this;

        localeManager = LocaleManager.getInstance();

		// Language and country both come from the same locale string, and LocaleManager parses
		// each of them.
		Locale locale = new Locale(localeManager.getLanguage(localeManager.getString("locale")), localeManager.getCountry(localeManager.getString("locale")));							        			
        
        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        currencyFormat = NumberFormat.getCurrencyInstance(locale);

        titleText = (TextView)findViewById(R.id.lblTitle);
        
        receiveLayout = (RelativeLayout)findViewById(R.id.receiveLayout);
        statusLayout = (RelativeLayout)findViewById(R.id.statusLayout);
        allocButtonLayout = (RelativeLayout)findViewById(R.id.allocBtnLayout);
        allocItemsLayout = (LinearLayout)findViewById(R.id.allocItemsLayout);
        historyLayout = (RelativeLayout)findViewById(R.id.histLayout);
        nextApproverLayout = (RelativeLayout)findViewById(R.id.nextApproverLayout);
        notesLayout = (RelativeLayout)findViewById(R.id.notesLayout);
        arrowImage = (ImageView)findViewById(R.id.imgArrow);        
        dropdownArrow = (ImageView)findViewById(R.id.imgDropdownArrow);
        
        poNumText = (TextView)findViewById(R.id.txtPONum);
        descriptionText = (TextView)findViewById(R.id.txtDescription);
        statusText = (TextView)findViewById(R.id.txtPOStatus);
        receiveText = (TextView)findViewById(R.id.txtReceive);
        orderDateText = (TextView)findViewById(R.id.txtOrderDate);
        vendorText = (TextView)findViewById(R.id.txtVendor);
        buildingLabel = (TextView)findViewById(R.id.lblBuilding);
        buildingText = (TextView)findViewById(R.id.txtBuilding);
        amountText = (TextView)findViewById(R.id.txtAmount);
        
        upButton = (Button)findViewById(R.id.btnInvUp);
        downButton = (Button)findViewById(R.id.btnInvDown);
        backButton = (Button)findViewById(R.id.btnBackList);
        
        // Fills the same fields as showNextPo, once, for the starting order; here the building
        // label text also comes from LocaleManager.
        titleText.setText((currentIndex + 1) + " of " + TelsaNixClient.selectedReceiveIndex);
        
        poNumText.setText(TelsaNixClient.purchaseOrders.get(currentIndex).poNum);
        descriptionText.setText(TelsaNixClient.purchaseOrders.get(currentIndex).poDesc);
        statusText.setText(TelsaNixClient.purchaseOrders.get(currentIndex).description);
        
        if (TelsaNixClient.purchaseOrders.get(currentIndex).orderDate != null)
        	orderDateText.setText(dateFormat.format(TelsaNixClient.purchaseOrders.get(currentIndex).orderDate));
        else
        	orderDateText.setText("");
        
        vendorText.setText(TelsaNixClient.purchaseOrders.get(currentIndex).vendorName);

        buildingLabel.setText(localeManager.getString("POBuilding"));
        buildingText.setText(TelsaNixClient.purchaseOrders.get(currentIndex).buildingName); 

        if (TelsaNixClient.purchaseOrders.get(currentIndex).amount != null)
        	amountText.setText(currencyFormat.format(TelsaNixClient.purchaseOrders.get(currentIndex).amount.doubleValue()));
        else
        	amountText.setText("");
        
        receiveText.setText(TelsaNixClient.purchaseOrders.get(currentIndex).receiveStatus);

    	// The arrow images show whether each direction can move; the first order gets the disabled
    	// up arrow and the last gets the disabled down arrow.
    	if (currentIndex == 0) 
    		upButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.invoice_arrowup_disabled));
    	else
    		upButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.invoice_arrowup_bg));
    	
    	if (currentIndex == TelsaNixClient.selectedReceiveIndex - 1)
    		downButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.invoice_arrowdown_disabled));
    	else
    		downButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.invoice_arrowdown_bg));
    	

    	// Paging clicks can only arrive after onCreate returns, so updateTask is assigned by then
    	// even though it is set further down.
    	upButton.setOnClickListener(new View.OnClickListener() {
		    
		    public void onClick(View view) {
		    	
		        showPreviousPo();
		    }
		});
    	
    	downButton.setOnClickListener(new View.OnClickListener() {
		    
		    public void onClick(View view) {
		    	
		        showNextPo();
		    }
		});
    	
    	backButton.setOnClickListener(new View.OnClickListener() {
		    
		    public void onClick(View view) {
		    	
		        finish();
		    }
		});
    	
    	statusLayout.setOnClickListener(new View.OnClickListener() {
		    
		    public void onClick(View view) {		    	
		    	
		    	openStatusScreen();
		    }
		});
    	
    	// The receive and history intents carry no extras, while the approver and notes intents
    	// pass the current poNum.
    	receiveLayout.setOnClickListener(new View.OnClickListener() {
		    
		    public void onClick(View view) {		    	
		    	
		        Intent intent = new Intent(POEditScreen.this, POReceiveListScreen.class);
		        startActivity(intent);		    	
		    }
		});
    	
    	allocButtonLayout.setOnClickListener(new View.OnClickListener() {
		    
		    public void onClick(View view) {
		    	
		    	toggleAllocations();
		    }
		});
    	
    	historyLayout.setOnClickListener(new View.OnClickListener() {
		    
		    public void onClick(View view) {		    	
		    	
		        Intent intent = new Intent(POEditScreen.this, POHistoryScreen.class);
		        startActivity(intent);		    	
		    }
		});
    	
    	nextApproverLayout.setOnClickListener(new View.OnClickListener() {
		    
		    public void onClick(View view) {		    	
		    	
		        Intent intent = new Intent(POEditScreen.this, NextApproverScreen.class);
		    	intent.putExtra("poNum", repository.purchaseOrders.get(currentIndex).poNum);
		        startActivity(intent);		    	
		    }
		});
    	
    	notesLayout.setOnClickListener(new View.OnClickListener() {
		    
		    public void onClick(View view) {		    	
		    	
		    	Intent intent = new Intent(POEditScreen.this, NotesListScreen.class);
		    	intent.putExtra("poNum", repository.purchaseOrders.get(currentIndex).poNum);
		        startActivity(intent);		    	
		    }
		});
    	
    	loadTask = new Runnable() {
    	    public void run() {
    	    	// Load the PO
    	    	repository.getPoStatus(repository.purchaseOrders.get(currentIndex).poNum);
    	    }
    	};
    	
    	updateTask = new Runnable() {
    	    public void run() {
    	    	// Check the status for this PO
    	    	repository.getPoData(currentIndex);    	    	 
    	    }
    	};

        if (TelsaNixClient.selectedPoIndex == -1) {
        	this.finish();
        	return;
        }

		// First status check for the opening order; updateStatusView, showError or showSaveError
		// dismisses the dialog.
		progressDialog = ProgressDialog.show(POEditScreen.this, "Please wait", "Checking purchase order status...", true);

		Thread thread = new Thread(null,  updateTask, "update_worker1");
		thread.start();		        
	}	
	
	/**
	 * Closes with result 999 when the client reports that no one is logged in; super.onResume
	 * still runs, because Android requires that call even for a finishing activity.
	 */
	@Override
	protected void onResume() {
		
		if (!TelsaNixClient.isLoggedIn()) {
			setResult(999);
			this.finish();
		}
		
		super.onResume();
	}
	
	/**
	 * Works like showError, but OK keeps the screen open: it shows a new wait dialog and reruns
	 * updateTask, so the status is reloaded for the current order after the failed save.
	 */
	public void showSaveError(final String message) {
		
		runOnUiThread(new Runnable() {
            public void run() {
            	
        		progressDialog.dismiss();
        		
    			AlertDialog alert = new AlertDialog.Builder(POEditScreen.this).create();
    			alert.setTitle("Save Error");
    			alert.setMessage(message);
    			alert.setButton("OK", new DialogInterface.OnClickListener() {
    				
    				public void onClick(DialogInterface arg0, int arg1) {
    					
    	        		progressDialog = ProgressDialog.show(POEditScreen.this, "Please wait", "Checking purchase order status...", true);

    	        		Thread thread = new Thread(null,  updateTask, "update_worker2");
    	        		thread.start();
    				}
    			});
    			alert.show();
			}
		});     
	}
}
