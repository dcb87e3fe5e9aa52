package com.zalnetro.magnifier;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Turns start_automatically on or off, in the default shared preferences that MainActivity reads.
 */
public class Settings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
