/*
 * Hosts the app's main screen: a side menu list built from the shared TelsaNixClient.viewList
 * beside a container that shows one task fragment at a time. onCreate checks the login, binds the
 * menu, blanks the urls of some items and opens the invoice dashboard. Each menu tap picks a
 * fragment by the item's id or url. Back, logout, result code 999 and an idle gap of more than 20
 * minutes all reset the shared client and finish. The menuHidden flag and toggleMenuPanel
 * alternate the list's visibility on each call.
 */
package com.evremex.telsanix;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.GregorianCalendar;

import app.core.InvoiceDashboardFragment;
import app.core.PoDashboardFragment;
import app.core.PoReceiveDashFragment;
import app.core.SecurePrefs;
import app.core.WebLinkFragment;

import app.ui.MenuItem2;
import app.ui.MenuAdapter;
import analytics.EventBuilder;

public class MainMenuManagerActivity extends FragmentActivity
{
	/**
	 * Outer layout whose width toggleMenuPanel changes each time the list is shown or hidden.
	 */
	private LinearLayout topLayout;
	/**
	 * Fragment last put into taskFragment; onActivityResult, onBackPressed and the javascript
	 * branch decide what to do by its type.
	 */
	private Fragment currentFragment;
	private final int menuRequestCode = 11;
	private final int fragmentRequestCode = 12;
	/**
	 * Read and flipped by toggleMenuPanel: while false the next call shows the list, while true
	 * the next call hides it.
	 */
	private boolean menuHidden = false;
	/**
	 * Time of the last onPause; onResume uses it for the idle check and clears it, and null means
	 * no pause is pending.
	 */
	private GregorianCalendar pauseTime = null;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupMenu()
	{
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void prepareExit()
	{
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Only a menu request can return plain codes; a fragment request is passed on only when
		// the receive dashboard is the fragment shown, so results for any other fragment are
		// dropped.
		if (requestCode == menuRequestCode)
		{
			switch (resultCode)
			{
			case 1:
				break;
			// Result 999 is the exit signal shared with the last branch below: the client state is
			// reset before the activity finishes.
			case 999:
				prepareExit();
				TelsaNixClient.reset();
				finish();
				break;
			default:
				break;
			}
		}
		else if (requestCode == fragmentRequestCode)
		{
			if (currentFragment instanceof PoReceiveDashFragment)
			{
				PoReceiveDashFragment fragment = (PoReceiveDashFragment) currentFragment;
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
		else if (resultCode == 999)
		{
			prepareExit();
			TelsaNixClient.reset();
			finish();
		}
	}

	public TelsaNixClient appState;
	// global reference to shared prefs storage
	public SecurePrefs prefs;
	private ListView menuList;

	@Override
	public void onBackPressed()
	{
		// Back inside a web fragment first walks that page's history; the activity only closes
		// once goBackInPage returns -1, while any other fragment closes it at once.
		if (this.currentFragment instanceof WebLinkFragment)
		{
			if (((WebLinkFragment) this.currentFragment).goBackInPage() == -1)
			{
				TelsaNixClient.reset();
				System.gc();
				finish();
				super.onBackPressed();
			}
		}
		else
		{
			TelsaNixClient.reset();
			System.gc();
			finish();
			super.onBackPressed();
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.menu_fragment_container);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		prefs = SecurePrefs.getInstance(this);
		// appState will contain shared data used by whole app
		appState = TelsaNixClient.getInstance();
		// The static menuActivity reference is set before the login check, so it also points at an
		// instance that finishes straight away.
		TelsaNixClient.menuActivity = this;
		
		// Without a login the caller gets result 999 and no views, listener or fragment are set
		// up.
		if (!TelsaNixClient.isLoggedIn()) {
			setResult(999);
			finish();
			return;
		}

		menuList = (ListView) findViewById(R.id.lstMenus);
		topLayout = (LinearLayout)findViewById(R.id.topLayout);

		// The adapter and the click handler both index TelsaNixClient.viewList by position, so the
		// two must see the same list in the same order.
		MenuAdapter adapter = new MenuAdapter(this,
				R.layout.instance_filter_item, TelsaNixClient.viewList);
		menuList.setAdapter(adapter);

		setupMenu();

		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, final View item,
					final int position, long id)
			{
				MenuItem2 item1 = TelsaNixClient.viewList.get(position);

				// Header rows ignore taps.
				if (!item1.isHeader)
				{
					// Tapping the row already selected skips the fragment swap and only toggles
					// the panel below; a new row is stored as selected, the defaults are rebuilt
					// and the list is redrawn to show the selection.
					if (TelsaNixClient.selectedApproverIndex != position)
					{
						TelsaNixClient.selectedApproverIndex = position;

						appState.initDefaults();

						((MenuAdapter) menuList.getAdapter()).notifyDataSetChanged();

						// The item id picks the fragment, for example "POReceive" or
						// "Procurement_POReceiveAction" both open PoReceiveDashFragment; each such
						// branch then falls through to the panel toggle.
						if (item1.id.equals("InvoiceSummary"))
						{
							FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
							currentFragment = new InvoiceDashboardFragment();
							transaction.replace(R.id.taskFragment, currentFragment);
							transaction.commit();
						}
						else if (item1.id.equals("POSummary") || item1.id.equals("Procurement_ReviewPurchaseOrder"))
						{
							FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
							currentFragment = new PoDashboardFragment();
							transaction.replace(R.id.taskFragment, currentFragment);
							transaction.commit();
						}
						else if (item1.id.equals("POReceive") || item1.id.equals("Procurement_POReceiveAction"))
						{
							FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
							currentFragment = new PoReceiveDashFragment();
							transaction.replace(R.id.taskFragment, currentFragment);
							transaction.commit();
						}
						else if (item1.id.equals("Shopping_Marketplace"))
						{
							FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
							currentFragment = new WebLinkFragment();
							((WebLinkFragment)currentFragment).linkUrl = item1.url;
							transaction.replace(R.id.taskFragment, currentFragment);
							transaction.commit();
						}						
						else if (item1.id.equals("Logout"))
						{
							prepareExit();
							appState.analyticsTracker.setScreenName("/logout");
							appState.analyticsTracker.send(
									new EventBuilder()
									.setCategory("UX")
									.setAction("menu")
									.setLabel("logout")
									.build());

							appState.reset();
							System.gc();
							finish();
							return;
							
						}
						else if (item1.url.startsWith("javascript:"))
						{
							if (currentFragment != null && currentFragment instanceof WebLinkFragment) 
								((WebLinkFragment)currentFragment).loadLink(item1.url);
							else
							{
								FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
								currentFragment = new WebLinkFragment();
								((WebLinkFragment)currentFragment).linkUrl = item1.url;
								transaction.replace(R.id.taskFragment, currentFragment);
								transaction.commit();
							}							
						}
						else
						{
							// Any other item loads its url as a link in a fresh web
							// fragment, after the panel is toggled. This branch returns before the
							// toggle below, so an item with an empty url changes neither the
							// fragment nor the panel.
							if (!item1.url.equals(""))
							{
								FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
								currentFragment = new WebLinkFragment();
								((WebLinkFragment)currentFragment).linkUrl = item1.url;
								
								transaction.replace(R.id.taskFragment, currentFragment);
								transaction.commit();
								
								toggleMenuPanel();
							}
							return;
						}
					}

					toggleMenuPanel();
				}
			}
		});

		// Items whose id contains "Home" or "Cart", or equals "Marketplace", get an empty url, so
		// unless an earlier id branch matches them, a tap on them reaches the last branch and
		// changes nothing.
		for (MenuItem2 item : TelsaNixClient.viewList)
		{
			if (item.id.contains("Home")
					|| item.id.equals("Marketplace"))
			{
				item.url = "";
			}
			
			if (item.id.contains("Cart"))
			{
				item.url = "";
			}
		}

		// The first fragment shown is always the invoice dashboard, whatever row
		// selectedApproverIndex points at.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		currentFragment = new InvoiceDashboardFragment();

		transaction.replace(R.id.taskFragment, currentFragment);

		transaction.commit();
	}

	@Override
	protected void onPause() 
	{
		pauseTime = (GregorianCalendar) GregorianCalendar.getInstance();
		super.onPause();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// The singleton is fetched again after a restart so appState refers to the current client
		// instance.
		appState = TelsaNixClient.getInstance();
	}

	@Override
	protected void onResume()
	{
		if (!TelsaNixClient.isLoggedIn())
			finish();
		
		super.onResume();

		if (pauseTime != null)
		{
			// Both times are cut to whole minutes before subtracting, e.g. a pause at 59,000 ms is
			// minute 0 and a resume at 1,260,000 ms is minute 21, so 21 > 20 logs out after about
			// 20 minutes and 1 second.
			long ts = GregorianCalendar.getInstance().getTimeInMillis();
			ts = ts / (1 * 60 * 1000);
			long pt = pauseTime.getTimeInMillis() / (1 * 60 * 1000);
				
			int idleMinutes = (int) (ts - pt);
			
	
			// More than 20 idle minutes logs the user out with the user id and company alias
			// attached to the event; otherwise the pause mark is cleared so it is not counted
			// again.
			if (idleMinutes > 20)
			{
				prepareExit();
				appState.analyticsTracker.setScreenName("/auto_logout");
				appState.analyticsTracker.send(
						new EventBuilder()
						.setCategory("UX")
						.setAction("menu")
						.setLabel("logout")
						.setCustomDimension(1, TelsaNixClient.getUserId())
						.setCustomDimension(2, TelsaNixClient.getCompanyAlias())
						.build());
				
				appState.reset();
				finish();
				return;
			}
			pauseTime = null;
		}
	}

	public void toggleMenuPanel() 
	{
		if (menuHidden)
		{
			this.menuList.setVisibility(View.GONE);
			this.topLayout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			
		}
		else
		{
			this.menuList.setVisibility(View.VISIBLE);
			// Showing the list sets the outer width to the display width plus the list's width,
			// e.g. 800 + 300 = 1100 px; hiding sets it back to WRAP_CONTENT.
			this.topLayout.getLayoutParams().width = this.getWindowManager().getDefaultDisplay().getWidth() + this.menuList.getLayoutParams().width ;
			
		}
		
		menuHidden = !menuHidden;
	}
}
