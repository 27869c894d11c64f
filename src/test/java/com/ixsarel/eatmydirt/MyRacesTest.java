/*
 * Drives the My Races screen: the count against the race limit, the pager of race cells ending in
 * a new-race cell, the list of the last five runs, and the refusals once the limit is reached.
 * Races come either from the server, registered for fb1 on device1 before login, or straight from
 * EatMyDirtAPI.createRace for the logged-out user.
 */
package com.ixsarel.eatmydirt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixsarel.eatmydirt.library.EatMyDirtAPI;
import com.ixsarel.eatmydirt.model.DBManager;
import com.ixsarel.eatmydirt.model.Race;
import com.ixsarel.eatmydirt.model.Run;
import com.ixsarel.eatmydirt.model.User;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class MyRacesTest extends AppTest {

	/** A start and a finish 222 m north of it, as the server stand-in's checkpoints or ghost. */
	static final String POINTS = "[{\"lat\":41.15,\"lon\":-8.61,\"speed\":2,\"heading\":0,\"time\":\"00:00:00\"},"
			+ "{\"lat\":41.152,\"lon\":-8.61,\"speed\":2,\"heading\":0,\"time\":\"00:01:%02d\"}]";

	/** Account fb1 ("Ana Lima") registered on this device at the server, where it created and ran the given races. */
	static void uploadRaces(String... names) throws IOException {
		http("POST", "user/", null, "facebook_id", "fb1", "facebook_name", "Ana Lima", "app_device_id", "device1");
		String cookie = http("GET", "login/1/device1/", null);
		for (int i = 0; i < names.length; i++) {
			// %02d takes the race index, so race i finishes at 00:01:0i. For example, the third
			// race (index 2) finishes at "00:01:02".
			String points = String.format(POINTS, i);
			http("POST", "race/", cookie, "name", names[i], "description", "Hill", "transport", "1", "top_speed", "2", "checkpoints", points,
					"ghost_geometry", points);
		}
	}

	@Test
	public void loggedInUserSeesTenRacesTheLastFiveRunsAndTheLimit() throws IOException {
		String[] names = new String[10];
		for (int i = 0; i < 10; i++)
			names[i] = "Race " + (i + 1);
		uploadRaces(names);
		FragmentChangeActivity main = login("fb1", "Ana Lima");
		// The text is the count over the limit, with a leading space: ten races out of ten
		// allowed.
		assertEquals(" 10/10", text(main.findViewById(android.R.id.content), R.id.my_races_text));
		ViewPager pager = (ViewPager) main.findViewById(R.id.panelpager);
		// Ten race pages plus the new-race cell.
		assertEquals(11, pager.getAdapter().getCount());
		LinearLayout runs = (LinearLayout) main.findViewById(R.id.my_races_activity_linear_layout);
		// Only the five newest runs are listed, newest first: Race 10 down to Race 6.
		assertEquals(5, runs.getChildCount());
		assertEquals("Race 10", text(runs.getChildAt(0), R.id.my_race_name));
		assertEquals("Race 6", text(runs.getChildAt(4), R.id.my_race_name));
		Set<String> shown = new TreeSet<String>();
		// The pager keeps only a few pages as children, so names are collected at each of ten
		// steps right and compared as a set.
		for (int i = 0; i < 10; i++) {
			for (int c = 0; c < pager.getChildCount(); c++)
				if (pager.getChildAt(c).findViewById(R.id.one_race_cell_race_name) != null)
					shown.add(text(pager.getChildAt(c), R.id.one_race_cell_race_name));
			click(main, R.id.rightArrow);
		}
		assertEquals(new TreeSet<String>(Arrays.asList(names)), shown);
		click(main, R.id.new_race_cell_button);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With ten races, the new-race button refuses with the "10 Tracks Max" dialog.
		assertEquals("10 Tracks Max", shadowOf(dialog).getTitle().toString());
	}

	/** The walking race "Park loop" as SaveRaceActivity stores it for the user logged in (or not); returns its local id. */
	private long storeRace(int pending) {
		Race race = new Race();
		race.setName("Park loop");
		race.setDetail("");
		race.setTransport(EatMyDirtAPI.WALKING);
		race.setActive(true);
		race.setPending(pending);
		return new EatMyDirtAPI().createRace(context, race, new ArrayList<MarkerOptions>(Arrays.asList(
				new MarkerOptions().position(new LatLng(41.15, -8.61)), new MarkerOptions().position(new LatLng(41.152, -8.61)))));
	}

	@Test
	public void withoutLoginOneRaceIsTheLimit() {
		// Logged out, the limit is one race, so this single stored race already fills it.
		storeRace(EatMyDirtAPI.RACE_PENDING);
		FragmentChangeActivity main = loginLater();
		assertEquals(" 1/1", text(main.findViewById(android.R.id.content), R.id.my_races_text));
		assertEquals("Park loop", text(main.findViewById(R.id.panelpager), R.id.one_race_cell_race_name));
		click(main, R.id.new_race_cell_button);
		assertEquals("Please login to create more races", dialog().getMessage());
	}

	@Test
	public void aRunMadeWhileAwayShowsInTheRunsOnReturn() {
		// The screen is stopped while a run is stored directly in the database. restart and resume
		// must then reload, so the runs list becomes visible with the race name.
		ActivityController<FragmentChangeActivity> main = loginLaterMain().pause().stop();
		Run run = new Run();
		run.setRace_id(storeRace(EatMyDirtAPI.RACE_ON_SERVER));
		run.setTime("00:01:00.000");
		DBManager db = new DBManager(context);
		db.open();
		run.setUser_id(((User) db.getObjectFromDB("User", "server_id = 0")).getId());
		db.createRun(run);
		db.close();
		main.restart().resume();
		idle();
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.my_races_activity_linear_layout).getVisibility());
		assertEquals("Park loop", text(main.get(), R.id.my_race_name));
	}
}
