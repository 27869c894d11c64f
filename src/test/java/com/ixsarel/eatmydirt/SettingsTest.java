/*
 * Tests of the settings screen, opened from the main menu's fourth row. They check that the unit
 * and map-type lists show the choice as their summary and change how nearby shows distances and
 * the map, and that row 2 turns the three help overlays back on. tap clicks a list row through its
 * child view; pick taps a row and then a choice in the dialog it opens.
 */
package com.ixsarel.eatmydirt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

public class SettingsTest extends AppTest {

	@Test
	public void unitsAndMapTypeShowInTheirSummariesAndInNearby() throws IOException {
		FragmentChangeActivity main = loginLater();
		NearbyTest.race("Bo", "Near", 41.151, -8.61);
		SettingsActivity settings = open(main);
		// Defaults before any pick.
		assertEquals("km hybrid", summaries(settings));
		pick(settings, 0, 1);
		pick(settings, 1, 1);
		assertEquals("miles satellite", summaries(settings));
		settings.finish();
		// After the switch to miles, nearby shows the race's distance in feet.
		assertEquals("[Near 364 ft]", NearbyTest.rows(NearbyTest.menu(main, 1)).toString());
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, NearbyTest.map(main).getMapType());
	}

	@Test
	public void helpBoxResetsTheThreeHelpOverlays() {
		FragmentChangeActivity main = loginLater();
		// Right after loginLater, the My Races help is already off.
		assertFalse(prefs().getBoolean("helpPrefMyRaces", true));
		SettingsActivity settings = open(main);
		tap(settings, 2);
		settings.finish();
		for (String overlay : new String[] { "helpPrefMyRaces", "helpPrefEditor", "helpPrefRace" })
			assertTrue(overlay, prefs().getBoolean(overlay, false));
		// Leaving the first menu row and coming back shows its help overlay again.
		menuRow(main, 1);
		menuRow(main, 0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.help_layout).getVisibility());
	}

	static SettingsActivity open(FragmentChangeActivity main) {
		menuRow(main, 3);
		return started(main, SettingsActivity.class);
	}

	private static String summaries(SettingsActivity settings) {
		return settings.findPreference("mileskmPref").getSummary() + " " + settings.findPreference("mapPref").getSummary();
	}

	static void tap(SettingsActivity settings, int row) {
		ListView list = settings.getListView();
		// Both the position and the id are the row index.
		list.performItemClick(list.getChildAt(row), row, row);
		idle();
	}

	/** Taps the list setting in the row and picks the choice in its dialog, after a garbage collection as a device may run. */
	private static void pick(SettingsActivity settings, int row, int choice) {
		System.gc();
		tap(settings, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		idle();
	}
}
