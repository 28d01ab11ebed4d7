/*
 * Drives the Preferences activity under Robolectric and reads back the shared preferences Main
 * uses. It checks that the transition time is stored in milliseconds with a title in seconds, that
 * unparsable text leaves both unchanged, and that the random and rotate checkboxes are written
 * through; a second test clicks the first list entry and checks its toast.
 */
package net.selvania.imView;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	@Test
	public void secondsAreStoredAsMillisecondsUnparsableInputKeepsThemAndChecksAreCopied() {
		Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
		SharedPreferences stored = p.getSharedPreferences(Main.PREFS_NAME, Context.MODE_PRIVATE);
		EditTextPreference time = (EditTextPreference) p.findPreference("TRANSITION_TIME0");
		assertEquals("Transition time: 2s", time.getTitle());

		time.setText("3");
		// Typing 3 seconds stores 3 × 1000 = 3000 milliseconds and rewrites the title to match.
		assertEquals(3000, stored.getInt(Main.TRANSITION_TIME, 0));
		assertEquals("Transition time: 3s", time.getTitle());
		for (String bad : new String[] { "", "abc" }) {
			time.setText(bad);
			assertEquals(3000, stored.getInt(Main.TRANSITION_TIME, 0));
			assertEquals("Transition time: 3s", time.getTitle());
		}

		((CheckBoxPreference) p.findPreference(Main.RANDOM)).setChecked(false);
		((CheckBoxPreference) p.findPreference(Main.ROTATE)).setChecked(false);
		// Each getBoolean default is the opposite of the expected value, so the assertion passes
		// only if the checkbox really wrote it.
		assertFalse(stored.getBoolean(Main.RANDOM, true));
		assertFalse(stored.getBoolean(Main.ROTATE, true));
		((CheckBoxPreference) p.findPreference(Main.ROTATE)).setChecked(true);
		assertTrue(stored.getBoolean(Main.ROTATE, false));
	}

	@Test
	public void theCustomPreferenceShowsAToastWhenClicked() {
		Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
		// Runs what is pending on the main looper so the list is ready before the click.
		ShadowLooper.idleMainLooper();
		p.getListView().performItemClick(null, 0, 0);
		assertEquals("The custom preference has been clicked", ShadowToast.getTextOfLatestToast());
	}
}
