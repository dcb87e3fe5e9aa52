/*
 * Sets start_automatically, opens Settings to check that the box is ticked, and clicks the first
 * list row to untick it. It then checks that a new main screen shows its buttons and starts
 * nothing.
 */
package com.zalnetro.magnifier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void untickingStartAutomaticallyStopsTheAutomaticStart() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		pref.edit().putBoolean("start_automatically", true).commit();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		CheckBoxPreference checkbox = (CheckBoxPreference) settings.findPreference("start_automatically");
		assertTrue(checkbox.isChecked());

		ListView list = settings.getListView();
		// The first row is the start_automatically box; the click needs the row's view, which
		// getView builds from the adapter.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Reading with a default of true makes the check fail if the key was removed rather than
		// set to false.
		assertFalse(pref.getBoolean("start_automatically", true));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(main.findViewById(R.id.start_btn));
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
