/*
 * Drives the login screen and what login changes, using Robolectric. It covers logging in later,
 * Facebook login of a new account or one already on the server, logout, and uploading races and
 * runs stored while logged out. Each test builds state first: local rows through storeRace and
 * storeRun, or server rows through otherDeviceWithARace. It then logs in and reads the outcome
 * back from the local database, the shared preferences and the server's HTTP answers.
 */
package com.ixsarel.eatmydirt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;

import com.facebook.Session;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixsarel.eatmydirt.library.EatMyDirtAPI;
import com.ixsarel.eatmydirt.model.DBManager;
import com.ixsarel.eatmydirt.model.Ghostpoint;
import com.ixsarel.eatmydirt.model.Race;
import com.ixsarel.eatmydirt.model.Run;
import com.ixsarel.eatmydirt.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class LoginTest extends AppTest {

	/**
	 * START and END are 0.002° of latitude apart, about 222 m north. FAR is 0.01° away in both
	 * latitude and longitude, so a run that ends there never reaches END, and the pending-runs
	 * test expects such runs to be dropped.
	 */
	static final double[] START = { 41.15, -8.61 }, END = { 41.152, -8.61 }, FAR = { 41.16, -8.6 };

	@Test
	public void loginLaterMakesTheUnknownUserAndOpensMyRaces() {
		FragmentChangeActivity main = loginLater();
		assertTrue(main.mContent instanceof MyRacesActivity);
		// Logging in later creates a local User with server_id 0 and stores user_id "0". Other
		// tests find the logged-out owner through that row.
		assertEquals("Unknown user", ((User) read("User", "server_id = 0")).getName());
		assertEquals("0", prefs().getString("user_id", ""));
	}

	@Test
	public void loginScreenStaysWithoutAnAccountLocationOrNetwork() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.facebookButton);
		// Cancelling the Facebook dialog must hand control back, so both buttons are enabled
		// again.
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertTrue(login.facebookButton.isEnabled() && login.loginLaterButton.isEnabled());
		// Each refusal below shows a toast and nothing else: no activity is started and the login
		// screen does not finish.
		noLocation();
		click(login, R.id.loginLaterButton);
		assertEquals("Location required", toast());
		click(login, R.id.facebookButton);
		assertEquals("Location required", toast());
		offline();
		click(login, R.id.facebookButton);
		assertEquals("Error while trying to login. Check your internet connection", toast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void facebookLoginOfANewAccountRegistersAndOpensTheMainScreen() throws Exception {
		login("fb1", "Ana Lima");
		assertEquals("1", prefs().getString("user_id", ""));
		assertTrue(prefs().getString("session_id", "").contains("sessionid="));
		assertEquals("Welcome, Ana Lima!", prefs().getString("loginMessage", ""));
		assertEquals("fb1", ((User) read("User", "server_id = 1")).getFacebook_id());
		// The server's login-test answer shows whether the account is bound to this device
		// ("device1").
		assertTrue(http("GET", "logintest/fb1/device1/", null).contains("\"same_app_device_id\":\"true\""));
	}

	@Test
	public void facebookLoginOfAnAccountFromAnotherDeviceAsksThenLoadsItsRacesAndRuns() throws Exception {
		// The server already holds fb9 as user 1, created from "device2", so logging in here with
		// fb9 raises the "Existing account" question.
		otherDeviceWithARace("fb9", "Rui Sousa");
		Session.setTestAccount("fb9", "Rui Sousa", "rui.sousa", "pt_PT", "male", "fb9@example.com");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.facebookButton);
		assertEquals("Existing account", dialog().getTitle());
		// Answering No aborts the login: nothing is started and the facebook_id preference stays
		// empty.
		answerDialog(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", prefs().getString("facebook_id", ""));
		click(login, R.id.facebookButton);
		// Cancelling the question instead must also re-enable both buttons and close mDialog.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertTrue(login.facebookButton.isEnabled() && login.loginLaterButton.isEnabled());
		assertFalse(login.mDialog.isShowing());

		click(login, R.id.facebookButton);
		// Answering Yes logs in. The race "Hill" and its one-minute run then come down to the
		// local database, owned by the local user and marked RACE_ON_SERVER, and the account is
		// re-bound to "device1".
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		started(login, FragmentChangeActivity.class);
		User me = (User) read("User", "server_id = 1");
		Race race = (Race) read("Race", "server_id = 1");
		assertEquals("Hill", race.getName());
		assertEquals(me.getId(), race.getUser_id());
		assertEquals(EatMyDirtAPI.RACE_ON_SERVER, race.getPending());
		Run run = (Run) read("Run", "user_id = " + me.getId());
		assertEquals(race.getId(), run.getRace_id());
		assertEquals("00:01:00.000", run.getTime());
		assertTrue(http("GET", "logintest/fb9/device1/", null).contains("\"same_app_device_id\":\"true\""));
	}

	@Test
	public void logoutFromTheMenuClearsCredentialsAndReturnsToLogin() {
		FragmentChangeActivity main = login("fb1", "Ana Lima");
		// Row 7 is Logout in the logged-in menu (see MainScreenTest's row list). It must clear all
		// three credentials, close the Facebook session and return to the login screen.
		menuRow(main, 7);
		assertEquals("", prefs().getString("facebook_id", null));
		assertEquals("0", prefs().getString("user_id", null));
		assertEquals("", prefs().getString("session_id", null));
		assertTrue(Session.getActiveSession().isClosed());
		assertTrue(main.isFinishing());
		started(main, LoginActivity.class);
	}

	@Test
	public void aRaceCreatedAndRunWhileLoggedOutIsUploadedAtLogin() throws Exception {
		loginLater();
		// The race and its run are stored under the local user with server_id 0, that is, while
		// logged out.
		long raceId = storeRace("Park loop");
		long runId = storeRun(raceId, ((User) read("User", "server_id = 0")).getId(), START, END).getId();

		// Login must move them to the new user (server user 1) and upload them. The race gets
		// server id 1 and RACE_ON_SERVER, and the run is no longer pending, at position 1.
		login("fb1", "Ana Lima");
		Race race = (Race) read("Race", "_id = " + raceId);
		assertEquals(EatMyDirtAPI.RACE_ON_SERVER, race.getPending());
		assertEquals(1, race.getServer_id());
		assertEquals(((User) read("User", "server_id = 1")).getId(), race.getUser_id());
		Run run = (Run) read("Run", "_id = " + runId);
		assertFalse(run.getPending());
		assertEquals(1, run.getPosition());
		// The race must now appear in a 1000 m nearby query around START, with the rating value
		// the server reports.
		String nearby = http("GET", "nearby/41.15/-8.61/1000/", null);
		assertTrue(nearby, nearby.contains("\"name\":\"Park loop\"") && nearby.contains("\"rate_value\":3.0"));
	}

	@Test
	public void pendingRunsAndRacesAreSentAtTheNextLoginAndMissedOnesDropped() throws Exception {
		// fb9 takes server user 1, so fb1 registers as user 2, which is why the local user is read
		// with server_id = 2.
		otherDeviceWithARace("fb9", "Rui Sousa");
		login("fb1", "Ana Lima");
		// Fetching nearby races stores "Hill" locally with server_id 1, so the runs below can
		// point at it.
		new EatMyDirtAPI().getNearbyRaces("41.15", "-8.61", "1000", context);
		long hillId = ((Race) read("Race", "server_id = 1")).getId(), mineId = storeRace("Mine");
		long me = ((User) read("User", "server_id = 2")).getId();
		// passed goes from START to END and so reaches the finish; missed ends at FAR instead.
		long passed = storeRun(hillId, me, START, END).getId(), missed = storeRun(hillId, me, START, FAR).getId();
		// "Mine" is stored as RACE_READY_TO_SERVER, and its only run also ends at FAR, away from
		// its END checkpoint.
		long mineRun = storeRun(mineId, me, START, FAR).getId();

		// The second login sends the pending items. The run that finished is uploaded, the missed
		// run is deleted, and "Mine" falls back to RACE_PENDING with its run deleted.
		login("fb1", "Ana Lima");
		Run run = (Run) read("Run", "_id = " + passed);
		assertFalse(run.getPending());
		assertEquals(1, run.getPosition());
		assertNull(read("Run", "_id = " + missed));
		assertEquals(EatMyDirtAPI.RACE_PENDING, ((Race) read("Race", "_id = " + mineId)).getPending());
		assertNull(read("Run", "_id = " + mineRun));
	}

	@Test
	public void screensSendTheirUsageLogLine() {
		FragmentChangeActivity main = loginLater();
		// Rows 2 and 3 are Leaderboard and Settings. Together with the login and My Races screens
		// this gives four log lines, in the order the screens opened.
		menuRow(main, 2);
		menuRow(main, 3);
		started(main, SettingsActivity.class);
		List<String> labels = new ArrayList<String>();
		for (Map<String, String> line : server.getLog())
			labels.add(line.get("label1"));
		assertEquals(Arrays.asList("Android_LoginScreen", "Android_MyRaces", "Android_Leaderboard", "Android_Settings"), labels);
		// The "ze" field of each log line carries the app device id.
		assertEquals("device1", server.getLog().get(0).get("ze"));
	}

	@Test
	public void backOnTheMainAndLoginScreensAsksBeforeQuitting() {
		FragmentChangeActivity main = loginLater();
		// Back on the main screen asks first. Answering No keeps the activity, and Yes finishes
		// it.
		main.onBackPressed();
		assertEquals("Quitting EatMyDirt", dialog().getTitle());
		answerDialog(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		main.onBackPressed();
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The login screen handles back in onKeyDown and must return true so the key counts as
		// consumed.
		assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("Do you really want to finish EatMyDirt?", dialog().getMessage());
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(login.isFinishing());
	}

	/**
	 * Each call opens and closes its own DBManager. where is a raw SQL condition, and the result
	 * is cast by the caller. Tests use assertNull on it when a row is meant to be gone.
	 */
	private Object read(String table, String where) {
		DBManager db = new DBManager(context);
		db.open();
		Object found = db.getObjectFromDB(table, where);
		db.close();
		return found;
	}

	/** A race as SaveRaceActivity stores it, ready to send as after its creator's run. */
	private long storeRace(String name) {
		// The race gets two checkpoints, START and END. createRace returns its local id, which the
		// callers use to query it.
		Race race = new Race();
		race.setName(name);
		race.setDetail("");
		race.setTransport(EatMyDirtAPI.WALKING);
		race.setActive(true);
		race.setPending(EatMyDirtAPI.RACE_READY_TO_SERVER);
		ArrayList<MarkerOptions> checkpoints = new ArrayList<MarkerOptions>();
		for (double[] p : new double[][] { START, END })
			checkpoints.add(new MarkerOptions().position(new LatLng(p[0], p[1])));
		return new EatMyDirtAPI().createRace(context, race, checkpoints);
	}

	/** A pending run as RaceActivity stores it: the run and its ghostpoints at the given places, 25 s apart. */
	private Run storeRun(long raceId, long userId, double[]... places) {
		// The run's time is that of its last ghostpoint. With two places it is time(1) =
		// "00:00:25.000", and with three it is "00:00:50.000".
		DBManager db = new DBManager(context);
		db.open();
		Run run = new Run();
		run.setRace_id(raceId);
		run.setUser_id(userId);
		run.setPending(true);
		run.setSpeed(3);
		run.setTime(time(places.length - 1));
		// createRun returns the stored run with its id. The ghostpoints need that id, so they can
		// only be created after it.
		run = db.createRun(run);
		for (int i = 0; i < places.length; i++) {
			Ghostpoint g = new Ghostpoint();
			g.setRun_id(run.getId());
			g.setLatitude(places[i][0]);
			g.setLongitude(places[i][1]);
			g.setTime(time(i));
			db.createGhostpoint(g);
		}
		db.close();
		return run;
	}

	private static String time(int step) {
		// step × 25 seconds in the seconds field. For example, step 2 gives "00:00:50.000".
		return String.format("00:00:%02d.000", step * 25);
	}

	/** Another device registers the facebook id as user 1 and creates the race "Hill" with its 1-minute run. */
	private static void otherDeviceWithARace(String facebookId, String name) throws IOException {
		// On the fresh server this registration becomes user 1, which is why the login path is
		// "login/1/device2/". Its answer is the cookie sent with the race.
		http("POST", "user/", null, "facebook_id", facebookId, "facebook_name", name, "app_device_id", "device2");
		String cookie = http("GET", "login/1/device2/", null);
		// Two ghost points, at START at 0 s and at END at 60 s, so the run the server records
		// takes "00:01:00.000".
		String point = "{\"lat\":%s,\"lon\":%s,\"speed\":3,\"heading\":0,\"time\":\"%s\"}";
		http("POST", "race/", cookie, "name", "Hill", "description", "Steep", "transport", "1", "top_speed", "3",
				"checkpoints", "[{\"lat\":41.15,\"lon\":-8.61},{\"lat\":41.152,\"lon\":-8.61}]",
				"ghost_geometry", "[" + String.format(point, START[0], START[1], "00:00:00.000") + ","
						+ String.format(point, END[0], END[1], "00:01:00.000") + "]");
	}
}
