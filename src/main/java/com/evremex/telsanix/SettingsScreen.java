/*
 * Edits two stored preferences directly from their widgets. Each change is committed at once, so
 * there is no save step and leaving the screen loses nothing.
 */
package com.evremex.telsanix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

/**
 * Settings: single sign-on on/off ("pref_SSO") and the server address ("pref_server", e.g.
 * http://127.0.0.1:8080), both kept in the "evremex_telsanix" preferences that Main reads.
 */
public class SettingsScreen extends Activity {

	private SharedPreferences settings;
	private CheckBox ssoBox;
	private EditText serverField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_screen);

		// Private mode keeps these values readable only by this app.
		settings = getSharedPreferences("evremex_telsanix", Context.MODE_PRIVATE);
		ssoBox = (CheckBox)findViewById(R.id.chkPrefSSO);
		serverField = (EditText)findViewById(R.id.txtServer);

		// The SSO box defaults to unchecked and the server field to empty.
		ssoBox.setChecked(settings.getBoolean("pref_SSO", false));
		serverField.setText(settings.getString("pref_server", ""));

		ssoBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// commit writes each toggle synchronously on the UI thread.
				settings.edit().putBoolean("pref_SSO", checked).commit();
			}
		});

		serverField.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Every keystroke stores the trimmed text without validation; clearing the field
				// stores "".
				settings.edit().putString("pref_server", s.toString().trim()).commit();
			}
		});
	}
}
