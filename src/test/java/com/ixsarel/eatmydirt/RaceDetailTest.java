/*
 * Drives the race detail screen: race data and runs fetched from the server for a race opened from
 * Nearby, and the pending state of a race stored locally but not uploaded. The helpers build the
 * server race, its ghost and a local race, open the detail either through Nearby or by local id,
 * and read run rows as "name position time".
 */
package com.ixsarel.eatmydirt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixsarel.eatmydirt.library.EatMyDirtAPI;
import com.ixsarel.eatmydirt.model.DBManager;
import com.ixsarel.eatmydirt.model.Race;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RaceDetailTest extends AppTest {

	/** Checkpoints 556 m apart, northwards along longitude -8.61 from the default fix. */
	static final double[] TRACK = { 41.15, 41.155, 41.16 };

	@Test
	public void detailShowsTheRaceItsRunsFromTheServerItsLeaderboardAndMyBestRun() throws Exception {
		FragmentChangeActivity main = login("fb1", "Ana Lima");
		// Another user creates the race and rates it 4, then the logged-in user posts a 2:30.250
		// run with the session cookie kept in preferences.
		http("POST", "rate/", brunosRace(), "race", "1", "value", "4");
		http("POST", "run/", prefs().getString("session_id", ""), "race", "1", "ghost_geometry", ghost("00:02:30.250"), "top_speed", "9");
		RaceDetailActivity detail = fromNearby(main);
		assertEquals("Foz Loop", text(detail, R.id.raceDetail_track_name));
		// The checkpoints span 0.01° of latitude, about 1.1 km.
		assertEquals("1.1 km", text(detail, R.id.raceDetail_distance));
		assertEquals("Bruno Costa", text(detail, R.id.raceDetail_track_creator_name));
		assertEquals("Along the river", text(detail, R.id.raceDetail_race_description));
		assertEquals("2", text(detail, R.id.raceDetail_runners));
		assertEquals(4, ((RatingBar) detail.findViewById(R.id.raceDetail_one_race_cell_ratingbar)).getRating(), 0);
		ImageView transport = (ImageView) detail.findViewById(R.id.raceDetail_race_transport);
		// Transport "2" from brunosRace shows the bike icon.
		assertEquals(R.drawable.icon_bike, shadowOf(transport.getDrawable()).getCreatedFromResId());
		// Runs are ranked by time: the 2:00 run first, then the 2:30.250 run, which is also this
		// user's best run.
		assertEquals("Bruno Costa 1 00:02:00.000, Ana Lima 2 00:02:30.250", rows(detail, R.id.raceDetail_runsList));
		assertEquals("Ana Lima 2 00:02:30.250", rows(detail, R.id.race_detail_my_run));
		assertTrue(detail.findViewById(R.id.go_to_track_button).isEnabled());
		DBManager db = new DBManager(context);
		db.open();
		// Only the best run's three ghost points are stored locally, and only once.
		assertEquals("the best run's ghost, once", 3, ((List<?>) db.getListOfObjectFromDB("Ghostpoint", "")).size());
		db.close();
	}

	@Test
	public void aRaceWaitingToBeUploadedShowsThePendingWarning() {
		login("fb1", "Ana Lima");
		// Transport 1 with RACE_PENDING: the creator shown is the logged-in user with one runner,
		// the warning shows, and run times are hidden with no rows.
		RaceDetailActivity detail = detail(context, newRace(context, 1, TRACK));
		assertEquals("Ana Lima", text(detail, R.id.raceDetail_track_creator_name));
		assertEquals("1", text(detail, R.id.raceDetail_runners));
		assertEquals("This race is waiting to be uploaded", text(detail, R.id.run_warning_message));
		assertEquals(View.GONE, detail.findViewById(R.id.raceDetail_runs_time).getVisibility());
		assertEquals("", rows(detail, R.id.raceDetail_runsList));
	}

	/** The run rows of a list: name, position and time. */
	static String rows(android.app.Activity activity, int id) {
		ViewGroup list = (ViewGroup) activity.findViewById(id);
		// Rows are joined with ", ", so an empty list gives "". Every child must contain the three
		// run views.
		String rows = "";
		for (int i = 0; i < list.getChildCount(); i++)
			rows += (i > 0 ? ", " : "") + text(list.getChildAt(i), R.id.run_username) + " " + text(list.getChildAt(i), R.id.run_position) + " "
					+ text(list.getChildAt(i), R.id.run_time);
		return rows;
	}

	/** A new race stored as SaveRaceActivity stores it, with checkpoints at the given latitudes; returns its local id. */
	static long newRace(Context context, int transport, double... latitudes) {
		Race race = new Race();
		race.setName("Foz Loop");
		race.setDetail("Along the river");
		race.setTransport(transport);
		race.setActive(true);
		race.setPending(EatMyDirtAPI.RACE_PENDING);
		ArrayList<MarkerOptions> checkpoints = new ArrayList<MarkerOptions>();
		for (double latitude : latitudes)
			checkpoints.add(new MarkerOptions().position(new LatLng(latitude, -8.61)));
		return new EatMyDirtAPI().createRace(context, race, checkpoints);
	}

	static RaceDetailActivity detail(Context context, long id) {
		// The local id goes in the "id" extra. Idling lets the screen finish loading before the
		// caller reads it.
		RaceDetailActivity detail = Robolectric.buildActivity(RaceDetailActivity.class, new Intent(context, RaceDetailActivity.class).putExtra("id", id))
				.setup().get();
		idle();
		return detail;
	}

	/** Opens Nearby from the menu and taps its first race. */
	static RaceDetailActivity fromNearby(FragmentChangeActivity main) {
		ListView list = NearbyTest.menu(main, 1);
		// Taps the first, that is the nearest, race in the list.
		list.performItemClick(list.getChildAt(0), 0, 0);
		return started(main, RaceDetailActivity.class);
	}

	/** Bruno registers on another device and creates the bike race on TRACK, run in 2 minutes; returns his cookie. */
	static String brunosRace() throws IOException {
		// Registers on "device2" so this user is separate from the one logged in on this device.
		// The id is read the same way as in NearbyTest.session.
		String id = http("POST", "user/", null, "facebook_id", "fb2", "facebook_name", "Bruno Costa", "app_device_id", "device2").replaceAll("\\D", "");
		String cookie = http("GET", "login/" + id + "/device2/", null);
		String track = "[{\"lat\":41.15,\"lon\":-8.61},{\"lat\":41.155,\"lon\":-8.61},{\"lat\":41.16,\"lon\":-8.61}]";
		http("POST", "race/", cookie, "name", "Foz Loop", "description", "Along the river", "transport", "2", "checkpoints", track,
				"ghost_geometry", ghost("00:02:00.000"), "top_speed", "30");
		return cookie;
	}

	/** A ghost through TRACK at a steady pace, ending at the given time. */
	static String ghost(String end) {
		// Three points at TRACK's latitudes. The first 556 m takes one minute, and the second leg
		// ends at the given time.
		return "[{\"lat\":41.15,\"lon\":-8.61,\"speed\":0,\"heading\":0,\"time\":\"00:00:00.000\"},"
				+ "{\"lat\":41.155,\"lon\":-8.61,\"speed\":0,\"heading\":0,\"time\":\"00:01:00.000\"},"
				+ "{\"lat\":41.16,\"lon\":-8.61,\"speed\":0,\"heading\":0,\"time\":\"" + end + "\"}]";
	}
}
