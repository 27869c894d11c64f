/*
 * Robolectric tests that drive the race editor through its action-bar menu, the save screen and
 * the result hand-off back to the screen that opened it. Each test then checks the markers on the
 * editor's map, the rows in the local database and what the server still lists. The helpers build
 * on each other: menu picks an item by title, addCheckpointAtMyLocation and doneAndSave call it,
 * and returnResult must follow each finished screen so that its caller receives the result.
 * EditorActivity.checkpoints is static and outlives each test, so it is cleared before every one.
 */
package com.ixsarel.eatmydirt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixsarel.eatmydirt.model.Checkpoint;
import com.ixsarel.eatmydirt.model.DBManager;
import com.ixsarel.eatmydirt.model.Race;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class RaceEditingTest extends AppTest {

	/**
	 * Body of the nearby endpoint when it finds no race; the edit and delete tests compare against
	 * it to show that the race has left the server's listing.
	 */
	private static final String NO_RACES_NEARBY = "{\"races_result\":[]}";

	@Before
	public void emptyEditor() {
		// The static field survives between tests in one run, so without this an earlier test's
		// checkpoints would seed the next editor.
		EditorActivity.checkpoints = null;
	}

	/** Opens the action bar menu as the window does and picks the item with this title. */
	private static void menu(Activity activity, String title) {
		// A fresh MenuBuilder is made on each call, so the items reflect the activity's state at
		// this moment: onCreatePanelMenu with the options panel runs the activity's
		// onCreateOptionsMenu into it.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// onMenuItemSelected with the options panel reaches onOptionsItemSelected, the same path a
		// tap in the action bar takes.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(menu, title));
		idle();
	}

	/**
	 * Searches depth-first in menu order, and a match inside a submenu is returned ahead of its
	 * parent: an item titled "More" whose submenu holds "Done" yields "Done". Gives null when no
	 * item has the title.
	 */
	private static MenuItem item(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			MenuItem found = item.hasSubMenu() ? item(item.getSubMenu(), title) : null;
			if (title.equals(item.getTitle()) || found != null)
				return found != null ? found : item;
		}
		return null;
	}

	/** The finished activity's result arrives at the one that started it with this intent. */
	private static void returnResult(Activity finished, Activity caller, Intent request) {
		// Checked first so that a screen that did not close fails here, instead of handing back a
		// result code it never set.
		assertTrue(finished.isFinishing());
		// receiveResult looks up the request code by the intent the caller started, so request
		// must be that same intent object.
		shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	private static GoogleMap map(EditorActivity editor) {
		// The map the tests count markers on and click; it is the one in the fragment under
		// R.id.mapview.
		return ((SupportMapFragment) editor.getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();
	}

	/** The editor centres on the new fix through My Location and adds a checkpoint there. */
	private void addCheckpointAtMyLocation(EditorActivity editor, double latitude, double longitude) {
		// The location is processed before My Location so the map centres on it, and Add
		// Checkpoint then puts the marker there, as the first test checks at marker index 1.
		setLocation(latitude, longitude);
		idle();
		menu(editor, "My Location");
		menu(editor, "Add Checkpoint");
	}

	/** Done in the editor, then the save screen names the race (by bicycle) and saves it. */
	private static void doneAndSave(EditorActivity editor, String name) {
		menu(editor, "Done");
		Intent toSave = shadowOf(editor).getNextStartedActivity();
		SaveRaceActivity save = Robolectric.buildActivity(SaveRaceActivity.class, toSave).setup().get();
		((EditText) save.findViewById(R.id.save_race_name)).setText(name);
		((EditText) save.findViewById(R.id.save_race_description)).setText("Up the hill");
		((Spinner) save.findViewById(R.id.save_race_transport)).setSelection(1);
		// Spinner position 1 comes back as transport 2 on the stored race.
		click(save, R.id.save_race_button);
		// The save screen's result goes to the editor under toSave, the intent that started the
		// save screen.
		returnResult(save, editor, toSave);
	}

	/**
	 * Reads back the race and its checkpoints by local id, through its own DBManager that is
	 * closed before returning.
	 */
	private Race storedRace(long id) {
		DBManager db = new DBManager(context);
		db.open();
		Race race = db.getAllInformationOfRace(id);
		db.close();
		return race;
	}

	private static void assertCheckpoint(Checkpoint checkpoint, int position, double latitude, double longitude) {
		assertEquals(position, checkpoint.getPosition());
		// Coordinates are doubles that went through storage, so they are compared within 1e-9
		// rather than exactly.
		assertEquals(latitude, checkpoint.getLatitude(), 1e-9);
		assertEquals(longitude, checkpoint.getLongitude(), 1e-9);
	}

	@Test
	public void createARaceFromMyRacesEndsOnItsDetail() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.loginLaterButton);
		ActivityController<FragmentChangeActivity> controller = Robolectric.buildActivity(FragmentChangeActivity.class,
				shadowOf(login).getNextStartedActivity()).setup();
		FragmentChangeActivity main = controller.get();
		idle();
		click(main, R.id.new_race_cell_button);
		Intent toEditor = shadowOf(main).getNextStartedActivity();
		// Main goes to the background while the editor covers it; restart().resume() near the end
		// brings it back to check that its race list changed.
		controller.pause().stop();
		EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, toEditor).setup().get();
		idle();
		// With no checkpoint, Done refuses with a toast and the editor stays open.
		menu(editor, "Done");
		assertEquals("You must at least define the start and end of the track!", toast());
		// No location has been set yet, so both checkpoints land on the same spot and Done refuses
		// them as too close together.
		menu(editor, "Add Checkpoint");
		menu(editor, "Add Checkpoint");
		assertEquals(2, map(editor).getMarkers().size());
		menu(editor, "Done");
		assertEquals("Spread the chekpoints or add new ones!", toast());
		menu(editor, "Remove Checkpoint");
		assertEquals(1, map(editor).getMarkers().size());
		// The checkpoint left is at 41.15, -8.61; the new one goes 0.002 degrees north.
		addCheckpointAtMyLocation(editor, 41.152, -8.61);
		assertEquals(new LatLng(41.152, -8.61), map(editor).getMarkers().get(1).getPosition());
		doneAndSave(editor, "Hill climb");
		returnResult(editor, main, toEditor);

		RaceDetailActivity detail = started(main, RaceDetailActivity.class);
		assertEquals("Hill climb", ((TextView) detail.findViewById(R.id.raceDetail_track_name)).getText().toString());
		Race race = storedRace(detail.local_race_id);
		// 0.002 degrees of latitude is about 222.4 m at roughly 111.2 km a degree, and it is
		// stored as 222.
		assertEquals(222, race.getDistance());
		assertEquals(2, race.getTransport());
		assertEquals(41.15, race.getFirstLatitude(), 1e-9);
		assertCheckpoint(race.getCheckpoints().get(0), 1, 41.15, -8.61);
		assertCheckpoint(race.getCheckpoints().get(1), 2, 41.152, -8.61);
		// Back on main, the pager has two pages and the race cell names the saved race.
		controller.restart().resume();
		idle();
		assertEquals(2, ((ViewPager) main.findViewById(R.id.panelpager)).getAdapter().getCount());
		assertEquals("Hill climb", ((TextView) main.findViewById(R.id.one_race_cell_race_name)).getText().toString());
	}

	/** The detail screen of race "Hill", created and run by the logged-in user and uploaded. */
	private RaceDetailActivity uploadedRaceDetail() throws IOException {
		MyRacesTest.uploadRaces("Hill");
		FragmentChangeActivity main = login("fb1", "Ana Lima");
		click(main, R.id.one_race_inv_button);
		return started(main, RaceDetailActivity.class);
	}

	@Test
	public void editingARaceReplacesItWithTheEditedCheckpoints() throws IOException {
		RaceDetailActivity detail = uploadedRaceDetail();
		menu(detail, "Edit");
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		Intent toEditor = shadowOf(detail).getNextStartedActivity();
		EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, toEditor).setup().get();
		idle();
		assertEquals(2, map(editor).getMarkers().size());
		menu(editor, "Remove Checkpoint");
		addCheckpointAtMyLocation(editor, 41.15, -8.608);
		doneAndSave(editor, "Hill east");
		returnResult(editor, detail, toEditor);

		// Editing takes the race off the server: nearby is empty and no local row keeps server id
		// 1. The detail's local id still holds the race, now under its new name.
		assertEquals(NO_RACES_NEARBY, http("GET", "nearby/41.15/-8.61/5000/", null));
		DBManager db = new DBManager(context);
		db.open();
		assertNull(db.getObjectFromDB("Race", "server_id = 1"));
		db.close();
		Race race = storedRace(detail.local_race_id);
		assertEquals("Hill east", race.getName());
		assertEquals(2, race.getCheckpoints().size());
		assertCheckpoint(race.getCheckpoints().get(0), 1, 41.15, -8.61);
		// 0.002 degrees of longitude at latitude 41.15 is about 167 m east.
		assertCheckpoint(race.getCheckpoints().get(1), 2, 41.15, -8.608);
	}

	@Test
	public void theEditorKeepsItsCheckpointsBackFromTheSaveScreenAndWhenRecreated() throws IOException {
		RaceDetailActivity detail = uploadedRaceDetail();
		menu(detail, "Edit");
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup();
		idle();
		// Done opens the save screen; the pause-stop-restart cycle that follows is the editor
		// coming back from that screen without saving.
		menu(controller.get(), "Done");
		controller.pause().stop().restart().start().resume();
		// The static list still holds both uploaded checkpoints after the round trip.
		assertEquals(2, EditorActivity.checkpoints.size());
		// recreate builds a new editor instance, which redraws its two markers from the static
		// list and goes on adding to it.
		EditorActivity editor = controller.recreate().get();
		idle();
		assertEquals(2, map(editor).getMarkers().size());
		menu(editor, "Add Checkpoint");
		assertEquals(3, map(editor).getMarkers().size());
	}

	@Test
	public void tappingTheSelectedCheckpointAgainReusesItsIcon() {
		EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, new Intent().putExtra("id", "-1")).setup().get();
		idle();
		// One marker is tapped three times, so every tap after the first hits the marker that is
		// already selected.
		menu(editor, "Add Checkpoint");
		for (int i = 0; i < 3; i++)
			map(editor).clickMarker(map(editor).getMarkers().get(0));
		// Only one cached icon remains after three taps: a repeated tap on the selected marker
		// reuses its bitmap rather than adding another.
		assertEquals(1, editor.selectedMarkersBitmap.size());
	}

	@Test
	public void deletingARaceDeactivatesItAndGoesBackToTheMainScreen() throws IOException {
		RaceDetailActivity detail = uploadedRaceDetail();
		long id = detail.local_race_id;
		assertEquals(2, storedRace(id).getCheckpoints().size());
		// Once confirmed, Remove empties the server's nearby list, deletes the local race row and
		// its checkpoints, and closes the detail in favour of the main screen.
		menu(detail, "Remove");
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(NO_RACES_NEARBY, http("GET", "nearby/41.15/-8.61/5000/", null));
		DBManager db = new DBManager(context);
		db.open();
		assertNull(db.getObjectFromDB("Race", "_id = " + id));
		assertTrue(((ArrayList<?>) db.getListOfObjectFromDB("Checkpoint", "race_id = " + id)).isEmpty());
		db.close();
		assertTrue(detail.isFinishing());
		assertEquals(FragmentChangeActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void totalDistanceIsThePathThroughTheCheckpointsInOrder() {
		MarkerOptions start = new MarkerOptions().position(new LatLng(41.15, -8.61));
		MarkerOptions north = new MarkerOptions().position(new LatLng(41.152, -8.61));
		// One point gives 0. Legs are summed in list order, so start, north, start is two legs of
		// 222.1 m, 444.2 m in all, not the 0 between its ends.
		assertEquals(0, SaveRaceActivity.totalDistance(new ArrayList<MarkerOptions>(Arrays.asList(start))), 0);
		assertEquals(222.1, SaveRaceActivity.totalDistance(new ArrayList<MarkerOptions>(Arrays.asList(start, north))), 0.5);
		assertEquals(444.2, SaveRaceActivity.totalDistance(new ArrayList<MarkerOptions>(Arrays.asList(start, north, start))), 1);
	}
}
