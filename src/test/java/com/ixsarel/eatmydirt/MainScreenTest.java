/*
 * Drives the main screen: its sliding-menu rows for logged-out and logged-in users, how rows
 * switch the content fragment, the leaderboard, invite and rate actions, rotation, and quitting
 * while a screen is still loading. The helpers read rows from the ListView children currently laid
 * out, so the menu is opened and the looper idled before reading.
 */
package com.ixsarel.eatmydirt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.facebook.widget.WebDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainScreenTest extends AppTest {

	@Test
	public void menuRowsForALoggedOutAndThenALoggedInUser() {
		// Logging in adds the user's name row and Invite Friends, and Logout replaces Login. The
		// row indexes used across the tests follow these lists: 4 is Rate App when logged out, 6
		// is Invite Friends and 7 is Logout when logged in.
		assertEquals("[My Races, Nearby, Leaderboard, Settings, Rate App, Login]", rows(loginLater()).toString());
		assertEquals("[My Races, Nearby, Leaderboard, Settings, Ana Lima, Rate App, Invite Friends, Logout]",
				rows(login("fb1", "Ana Lima")).toString());
	}

	@Test
	public void rowsSwitchTheContentAndTheActionBarListSwitchesNearbyBetweenListAndMap() {
		FragmentChangeActivity main = loginLater();
		menuRow(main, 1);
		assertTrue(main.mContent instanceof NearbyActivity);
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, main.getSupportActionBar().getNavigationMode());
		// Item 1 of the action bar list swaps in the map fragment, and item 0 swaps the list back.
		NearbyTest.map(main);
		assertTrue(main.mContent instanceof NearbyMapActivity);
		assertNotNull(main.findViewById(R.id.map_nearby_map));
		main.getSupportActionBar().setSelectedNavigationItem(0);
		idle();
		assertTrue(main.mContent instanceof NearbyActivity);
		assertNotNull(main.findViewById(R.id.nearbylist));
		menuRow(main, 2);
		assertTrue(main.mContent instanceof LeaderboardActivity);
		assertEquals("Leaderboard", main.getSupportActionBar().getTitle());
		menuRow(main, 0);
		assertTrue(main.mContent instanceof MyRacesActivity);
		assertEquals("My Races", main.getSupportActionBar().getTitle());
		// A content row closes the menu. Row 3, Settings, starts a separate activity instead of
		// changing the content.
		assertFalse(main.getSlidingMenu().isMenuShowing());
		menuRow(main, 3);
		started(main, SettingsActivity.class);
	}

	@Test
	public void leaderboardListsTopUsersByScoreUnderTheLoggedInUsersHeader() throws IOException {
		FragmentChangeActivity main = login("fbAna", "Ana");
		NearbyTest.race("Bo", "B1", 41.151, -8.61);
		NearbyTest.race("Cy", "C1", 41.152, -8.61);
		NearbyTest.race("Cy", "C2", 41.153, -8.61);
		menuRow(main, 2);
		ListView list = (ListView) main.findViewById(R.id.leaderboardlist);
		// The first row is the header with the logged-in user: position 3 with 0 points and no
		// races. The list follows: two races give 12 points and one gives 6, so each race here
		// counts 6 points, and the header's user appears again third.
		assertEquals("[Ana 3 0, Cy 1 12, Bo 2 6, Ana 3 0]", texts(list, R.id.header_leaderboardName, R.id.header_leaderboardPosition,
				R.id.header_leaderboardPoints, R.id.leaderboardName, R.id.leaderboardPosition, R.id.leaderboardPoints).toString());
	}

	@Test
	public void inviteFriendsAsksToPublishAndSendsTheRequest() {
		FragmentChangeActivity main = login("fb1", "Ana Lima");
		menuRow(main, 6);
		assertEquals("Request sent", toast());
		assertEquals(1, WebDialog.SENT_REQUESTS.size());
		assertEquals("Come check out my app.", WebDialog.SENT_REQUESTS.get(0).getString("message"));
		// A cancelled result for that request code must not send a second request.
		shadowOf(main).callOnActivityResult(0xface, Activity.RESULT_CANCELED, null);
		assertEquals("a declined permission screen sends nothing", 1, WebDialog.SENT_REQUESTS.size());
	}

	@Test
	public void rateAppOpensTheMarketOrSaysItCouldNotLaunchIt() {
		FragmentChangeActivity main = loginLater();
		menuRow(main, 4);
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.ixsarel.eatmydirt", market.getDataString());
		// With checkActivities on, Robolectric refuses intents no activity resolves, so the second
		// tap reaches the "Couldn't launch the market" toast.
		shadowOf(main.getApplication()).checkActivities(true);
		menuRow(main, 4);
		assertEquals("Couldn't launch the market", toast());
	}

	@Test
	public void theMainScreenAndItsMenuComeBackAfterARotation() {
		// recreate() rebuilds the activity as on a configuration change. The content, its view and
		// the menu must all come back.
		ActivityController<FragmentChangeActivity> main = loginLaterMain().recreate();
		idle();
		assertTrue(main.get().mContent instanceof MyRacesActivity);
		assertNotNull(main.get().findViewById(R.id.my_races_text));
		assertEquals("[My Races, Nearby, Leaderboard, Settings, Rate App, Login]", rows(main.get()).toString());
	}

	@Test
	public void quittingWhileNearbyOrTheLeaderboardLoadsLetsTheirAnswerArriveLater() {
		for (int row : new int[] { 1, 2 }) {
			ActivityController<FragmentChangeActivity> main = loginLaterMain();
			List<Runnable> requests = new ArrayList<Runnable>();
			// AsyncTask work is queued instead of run, so each request completes only after the
			// main screen is destroyed. The executor is reset at the end of each pass so the next
			// row and later tests run tasks directly again. Rows 1 and 2 are Nearby and
			// Leaderboard.
			ShadowPausedAsyncTask.overrideExecutor(requests::add);
			menuRow(main.get(), row);
			quitFromTheLoadingDialog(main);
			requests.forEach(Runnable::run);
			idle();
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		}
	}

	@Test
	public void quittingWhileTheLeaderboardWaitsOfflineStopsItsTimer() throws InterruptedException {
		List<Throwable> thrown = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Errors thrown on other threads are collected instead of crashing. The 700 ms sleep gives
		// the leaderboard's offline timer time to fire after destroy, and the old handler is
		// restored before asserting.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
		ActivityController<FragmentChangeActivity> main = loginLaterMain();
		offline();
		menuRow(main.get(), 2);
		quitFromTheLoadingDialog(main);
		Thread.sleep(700);
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertEquals("[]", thrown.toString());
	}

	/** Cancels the loading dialog, answers Yes to quitting, and the main screen is destroyed. */
	private static void quitFromTheLoadingDialog(ActivityController<FragmentChangeActivity> main) {
		// Cancelling the loading dialog brings up the quit question, and the idle shows it before
		// it is answered.
		ShadowDialog.getLatestDialog().cancel();
		idle();
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		main.pause().stop().destroy();
	}

	@Test
	@Config(qualifiers = "h240dp")
	public void onAShortScreenMenuRowsKeepTheirOwnLookWhenScrolled() {
		FragmentChangeActivity main = login("fb1", "Ana Lima");
		main.getSlidingMenu().showMenu();
		idle();
		ListView menu = (ListView) main.findViewById(android.R.id.list);
		for (int i = 0; i < 4; i++)
			menu.scrollListBy(60);
		// After four 60-pixel scrolls down, the selected My Races row is off screen, so no shown
		// row may be highlighted.
		assertEquals("[]", withVisible(menu, R.id.selected_item_highlight).toString());
		for (int i = 0; i < 4; i++)
			menu.scrollListBy(-60);
		assertEquals("[My Races, Nearby, Leaderboard, Settings, Ana Lima]", withVisible(menu, R.id.row_icon).toString());
		assertEquals("[My Races]", withVisible(menu, R.id.selected_item_highlight).toString());
	}

	/** The titles of the shown menu rows in which the given view is visible. */
	private static List<String> withVisible(ListView menu, int id) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < menu.getChildCount(); i++)
			if (menu.getChildAt(i).findViewById(id).getVisibility() == View.VISIBLE)
				rows.add(((TextView) menu.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		return rows;
	}

	/** Each shown row's texts in the given views (those the row has). */
	private static List<String> texts(ListView list, int... ids) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			String row = "";
			for (int id : ids)
				if (list.getChildAt(i).findViewById(id) != null)
					row += " " + ((TextView) list.getChildAt(i).findViewById(id)).getText();
			rows.add(row.trim());
		}
		return rows;
	}

	private static List<String> rows(FragmentChangeActivity main) {
		// The menu is opened and the looper idled first so its rows exist as children. Rows that
		// are not VISIBLE are left out, which is how the rows of the other login state disappear.
		main.getSlidingMenu().showMenu();
		idle();
		ListView menu = (ListView) main.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < menu.getChildCount(); i++)
			if (menu.getChildAt(i).getVisibility() == View.VISIBLE)
				rows.add(((TextView) menu.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		return rows;
	}
}
