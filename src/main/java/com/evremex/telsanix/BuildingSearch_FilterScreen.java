/*
 * Activity that only shows the building_search_screen layout, with no handlers or state.
 */
package com.evremex.telsanix;

import android.app.Activity;
import android.os.Bundle;

public class BuildingSearch_FilterScreen extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.building_search_screen);

	}

}
