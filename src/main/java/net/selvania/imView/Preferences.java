/*
 * Shows the settings screen and mirrors its values into the MyPrefsFile store that Main reads. The
 * transition time is edited as a seconds string under TRANSITION_TIME + "0" and kept in
 * MyPrefsFile as milliseconds under TRANSITION_TIME; onCreate seeds the field from the stored
 * milliseconds, and onSharedPreferenceChanged converts each edit back. RANDOM and ROTATE are
 * copied across as booleans. The change listener is registered in onResume and removed in onPause,
 * so it reacts only while the screen is in front.
 */
package net.selvania.imView;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

public class Preferences extends PreferenceActivity
		implements
			SharedPreferences.OnSharedPreferenceChangeListener {

	private EditTextPreference transTime;
	private CheckBoxPreference random;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preference);

		Preference customPref = findPreference(Main.PREFS_NAME);

		SharedPreferences settings = getSharedPreferences(Main.PREFS_NAME,
				Context.MODE_PRIVATE);

		transTime = (EditTextPreference) this.getPreferenceScreen()
				.findPreference(Main.TRANSITION_TIME + "0");
		random = (CheckBoxPreference) this.getPreferenceScreen()
				.findPreference(Main.RANDOM);

		SharedPreferences.Editor editor = customPref.getEditor();
		// Milliseconds to seconds with integer division: 2000 gives 2, and 2500 also gives 2. The
		// text field reads a string.
		editor.putString(Main.TRANSITION_TIME + "0",
				"" + settings.getInt(Main.TRANSITION_TIME, 2000) / 1000);
		// The listener is registered only in onResume, so this seeding write does not reach
		// onSharedPreferenceChanged and cannot round the stored milliseconds, e.g. 2500 is not
		// rewritten as 2000.
		editor.commit();

		transTime.setTitle("Transition time: "
				+ settings.getInt(Main.TRANSITION_TIME, 2000) / 1000 + "s");

		customPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					// Only shows a toast and records a fixed string in a separate
					// myCustomSharedPrefs file; nothing in MyPrefsFile is touched.
					public boolean onPreferenceClick(Preference preference) {
						Toast
								.makeText(getBaseContext(),
										"The custom preference has been clicked",
										Toast.LENGTH_LONG).show();
						SharedPreferences customSharedPreference = getSharedPreferences(
								"myCustomSharedPrefs", Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor = customSharedPreference.edit();
						editor.putString("myCustomPref",
								"The preference has been clicked");
						editor.commit();
						return true;
					}

				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		SharedPreferences settings = getSharedPreferences(Main.PREFS_NAME,
				Context.MODE_PRIVATE);

		if (key.equals(Main.TRANSITION_TIME + "0")) {
			try {
				// Example: entering "5" stores 5000; on unparsable text the stored value is left
				// as it was, and the title below shows the old time.
				int value = Integer
						.parseInt(sharedPreferences.getString(Main.TRANSITION_TIME
								+ "0", "2000"));

				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(Main.TRANSITION_TIME, value * 1000);
				editor.commit();
			} catch (NumberFormatException e) {
				Log.e("PREFERENCE", "Unparsable", e);
			}

			transTime.setTitle("Transition time: "
					+ settings.getInt(Main.TRANSITION_TIME, 2000) / 1000 + "s");
		} else if (key.equals(Main.RANDOM)) {
			SharedPreferences.Editor editor = settings.edit();
			// The default of true matches the default Main uses when it reads ROTATE.
			boolean value = sharedPreferences.getBoolean(Main.RANDOM, true);
			editor.putBoolean(Main.RANDOM, value);
			editor.commit();
		} else if (key.equals(Main.ROTATE)) {
			SharedPreferences.Editor editor = settings.edit();
			boolean value = sharedPreferences.getBoolean(Main.ROTATE, true);
			editor.putBoolean(Main.ROTATE, value);
			editor.commit();
		}

	}
}
