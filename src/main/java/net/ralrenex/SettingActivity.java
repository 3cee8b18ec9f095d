/*
 * Shows the preference screen inflated from R.xml.preference. The framework writes changed values
 * to the default shared preferences, where MyPreference reads them.
 */
package net.ralrenex;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Viewer settings, stored under the keys MyPreference reads.
 */
public class SettingActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);
	}
}
