/*
 * Robolectric tests that run races in RaceActivity. GPS readings go in through the shadow
 * LocationManager, always at longitude -8.61, and the race timer moves only when ShadowSystemClock
 * is advanced. The app's ticks come from java.util.Timer threads, so time and start advance the
 * clock and then poll with waitFor until the screen shows the change. Each test follows the same
 * order: build or goToTrack, then track, then start, then readings and time steps. Each then
 * checks the finish popup, the Run, Race and Ghostpoint rows in the local database and, where
 * logged in, the race on the server.
 */
package com.ixsarel.eatmydirt;

import static com.ixsarel.eatmydirt.RaceDetailTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ixsarel.eatmydirt.model.DBManager;
import com.ixsarel.eatmydirt.model.Ghostpoint;
import com.ixsarel.eatmydirt.model.Race;
import com.ixsarel.eatmydirt.model.Run;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

/** The race clock is Robolectric's: it moves only when a test moves it (frames take no time here). */
public class RaceRunTest extends AppTest {

	@Test
	public void aNewRaceIsRunCheckpointByCheckpointRatedAndUploadedWithItsCheckpointsAndGhost() throws Exception {
		login("fb1", "Ana Lima");
		long id = newRace(context, 1, TRACK);
		// 41.1503 is about 33 m from the start at 41.15, which is too far, so the first press only
		// shows the toast.
		RaceActivity race = goToTrack(detail(context, id), 41.1503);
		click(race, R.id.startButton);
		assertEquals(context.getString(R.string.race1stCheckpoint), toast());
		// About 5.6 m from the start, which is close enough for the next press to begin the
		// countdown.
		fix(41.15005, 0);
		View countdown = race.findViewById(R.id.countdown);
		race.findViewById(R.id.startButton).performClick();
		// The countdown shows bck_1 two seconds in, and the race is running after four.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		waitFor(() -> countdown.getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.bck_1, shadowOf(((ImageView) countdown).getDrawable()).getCreatedFromResId());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		waitFor(() -> running(race));
		fix(41.15, 0);
		time(race, 60000);
		fix(41.16, 0); // the finish, before checkpoint 2: not reached yet
		time(race, 60000);
		fix(41.155, 0);
		// Reaching the second checkpoint does not finish the run.
		assertEquals(View.GONE, race.findViewById(R.id.popupView).getVisibility());
		time(race, 60500);
		fix(41.16, 0);
		// The clock totals 60000 + 60000 + 60500 = 180500 ms: the popup shows 00:03:00 without
		// milliseconds, while the stored run keeps 00:03:00.500.
		assertEquals("00:03:00", text(race, R.id.popupYourTimeText));
		click(race, R.id.popupNextButton);
		// Next without a rating is refused with a toast.
		assertEquals("Please, rate this race", toast());
		rate(race, 4);
		assertEquals("1", text(race, R.id.popupPositionText));
		assertEquals("11", text(race, R.id.popupPointsText));
		Race stored = (Race) stored("Race", "_id = " + id).get(0);
		Run run = (Run) stored("Run", "race_id = " + id).get(0);
		assertEquals(1, stored.getServer_id());
		assertEquals(2, stored.getPending());
		assertEquals("00:03:00.500 1 false", run.getTime() + " " + run.getPosition() + " " + run.getPending());
		JSONObject onServer = new JSONObject(http("GET", "race/1/", prefs().getString("session_id", "")));
		assertEquals("00:03:00.500", onServer.getJSONArray("runs").getJSONObject(0).getString("time"));
		// The server gets three checkpoints and as many ghost points as readings taken while
		// running: 41.15, 41.16, 41.155 and 41.16.
		assertEquals(3, onServer.getJSONArray("checkpoints").length());
		assertEquals(4, onServer.getJSONArray("ghost").length());
	}

	@Test
	public void aRunOnAServerRaceChasesTheBestRunsGhostAndIsAddedToItsRuns() throws Exception {
		FragmentChangeActivity main = login("fb1", "Ana Lima");
		brunosRace();
		RaceActivity race = goToTrack(fromNearby(main), 41.15);
		start(race);
		fix(41.15, 0);
		time(race, 30000);
		fix(41.152, 0);
		// After 30 s the best run's ghost is at 41.1525.
		assertEquals(41.1525, ghost(race).latitude, 1e-9);
		time(race, 60000);
		fix(41.155, 0);
		assertEquals(41.1575, ghost(race).latitude, 1e-9);
		time(race, 60000);
		fix(41.16, 0);
		rate(race, 3);
		assertEquals("2", text(race, R.id.popupPositionText));
		assertEquals("6", text(race, R.id.popupPointsText));
		// The run is stored at 30 + 60 + 60 = 150 s, that is 00:02:30.000, in second position.
		Run run = (Run) stored("Run", "time = '00:02:30.000'").get(0);
		assertEquals(2, run.getPosition());
		assertFalse(run.getPending());
		JSONObject onServer = new JSONObject(http("GET", "race/1/", prefs().getString("session_id", "")));
		// The run is appended on the server as the race's second run.
		assertEquals("00:02:30.000", onServer.getJSONArray("runs").getJSONObject(1).getString("time"));
	}

	@Test
	public void aFinishedRunIsSharedOnFacebookWithThePopupSwitchOn() throws Exception {
		SettingsActivity settings = SettingsTest.open(login("fb1", "Ana Lima"));
		// Settings row 3 is tapped before the race; the popup switch then shows and starts
		// checked.
		SettingsTest.tap(settings, 3);
		settings.finish();
		RaceActivity race = goToTrack(detail(context, newRace(context, 1, TRACK)), 41.15);
		start(race);
		runTrack(race);
		rate(race, 5);
		assertEquals(View.VISIBLE, race.findViewById(R.id.popupSwitch).getVisibility());
		assertTrue(((CompoundButton) race.findViewById(R.id.popupSwitch)).isChecked());
		click(race, R.id.popupOkButton);
		shadowOf(race).callOnActivityResult(64206, Activity.RESULT_OK, null); // the permission screen's answer
		assertEquals(1, Request.POSTED.size());
		Request post = Request.POSTED.get(0);
		assertEquals("me/feed", post.getGraphPath());
		// The message carries runTrack's two minutes as 00:02:00, without milliseconds, and the
		// name is the race's.
		assertEquals("just ran this track in 00:02:00. Think you can beat it? EatMyDirt!", post.getGraphObject().getProperty("message"));
		assertEquals("Foz Loop", post.getGraphObject().getProperty("name"));
		assertTrue(race.isFinishing());
	}

	@Test
	public void withNoFacebookSessionOkStillClosesTheFinishedRun() throws Exception {
		login("fb1", "Ana Lima");
		RaceActivity race = goToTrack(detail(context, newRace(context, 1, TRACK)), 41.15);
		start(race);
		runTrack(race);
		rate(race, 5);
		Session.setActiveSession(null); // as when the app comes back on this screen after being killed
		click(race, R.id.popupOkButton);
		// OK still closes the screen even though nothing can be posted.
		assertTrue(race.isFinishing());
	}

	@Test
	public void runningTooFastForTheTransportMakesTheRunInvalid() throws Exception {
		login("fb1", "Ana Lima");
		long id = newRace(context, 1, TRACK);
		RaceActivity race = goToTrack(detail(context, id), 41.15);
		start(race);
		fix(41.15, 0);
		time(race, 60000);
		// 11 m/s is 39.6 km/h, over transport 1's limit of 36 km/h, so the Invalid Race dialog
		// shows at once while the run goes on to the finish.
		fix(41.155, 11);
		assertEquals("Invalid Race", dialog().getTitle());
		time(race, 60000);
		fix(41.16, 0);
		click(race, R.id.popupNextButton);
		assertTrue(race.isFinishing());
		// An invalid run leaves no Run row, and the race is not uploaded: its server id stays 0.
		assertTrue(stored("Run", null).isEmpty());
		assertEquals(0, ((Race) stored("Race", "_id = " + id).get(0)).getServer_id());
	}

	@Test
	public void offlineTheRunStaysPendingAndTheDetailSaysTheRaceIsNotUploaded() throws Exception {
		login("fb1", "Ana Lima");
		long id = newRace(context, 1, TRACK);
		RaceActivity race = goToTrack(detail(context, id), 41.15);
		start(race);
		// With the network gone before the run, the run is kept pending and the race keeps pending
		// 0, so the detail shows the not-uploaded warning.
		offline();
		runTrack(race);
		rate(race, 4);
		assertEquals("Network unavailable", dialog().getTitle());
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(race.isFinishing());
		Run run = (Run) stored("Run", "race_id = " + id).get(0);
		assertEquals("00:02:00.000 true", run.getTime() + " " + run.getPending());
		assertEquals(0, ((Race) stored("Race", "_id = " + id).get(0)).getPending());
		assertEquals(context.getString(R.string.race_not_uploaded_warning), text(detail(context, id), R.id.run_warning_message));
	}

	@Test
	public void aResetRunLeavesNoSpeedPointsOrInvalidMarkToTheNextRun() throws Exception {
		RaceActivity race = track(build(newRace(context, 1, TRACK)).get(), 41.15);
		start(race);
		fix(41.15, 11); // 40 km/h on a bike: over its limit
		// Pressing start while running and confirming resets the run, so the second start begins
		// clean.
		click(race, R.id.startButton);
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		start(race);
		runTrack(race);
		rate(race, 4);
		// The new run's stored speed is 0 and it has three ghost points, one per runTrack reading,
		// with none kept from before the reset.
		assertEquals(0, ((Run) stored("Run", null).get(0)).getSpeed(), 0);
		assertEquals(3, stored("Ghostpoint", null).size());
	}

	@Test
	public void aSecondTapInTheCountdownLeavesOneRaceClockAndClosingTheScreenStopsIt() throws Exception {
		ActivityController<RaceActivity> screen = build(newRace(context, 1, TRACK));
		RaceActivity race = track(screen.get(), 41.15);
		// One tap here, then start taps again while the first countdown is still running.
		race.findViewById(R.id.startButton).performClick();
		start(race);
		time(race, 60000);
		Thread.sleep(1500); // the first countdown's timer would have fired again
		idle();
		// The timer shows exactly the one minute moved; a second race clock would show more.
		assertEquals("00:01:00.000", text(race, R.id.timeText));
		screen.pause().stop().destroy();
		Thread.sleep(50); // a tick on its way at destroy shows the same time
		idle();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		Thread.sleep(100);
		idle();
		// The clock moved a second but the text is unchanged, because the timer stopped with the
		// screen.
		assertEquals("00:01:00.000", text(race, R.id.timeText));
	}

	@Test
	public void convertToDateGivesHoursMinutesSecondsAndMilliseconds() {
		RaceActivity race = new RaceActivity();
		// 83456 ms is 1 min 23 s 456 ms, and false drops the milliseconds.
		assertEquals("00:01:23.456", race.convertToDate(83456, true));
		assertEquals("00:01:23", race.convertToDate(83456, false));
		// 3723004 ms = 3600000 + 120000 + 3000 + 4.
		assertEquals("01:02:03.004", race.convertToDate(3723004, true));
		// Hours do not wrap at 24: 93600000 ms is 26 h.
		assertEquals("26:00:00.000", race.convertToDate(93600000, true));
	}

	@Test
	public void adjustGhostpointsThinsTheRunToAHundredPointsKeepingTheCheckpointSamples() throws Exception {
		RaceActivity race = track(build(newRace(context, 1, TRACK)).get(), 41.15);
		start(race);
		fix(41.15, 0);
		// Latitudes 41.15004 up to 41.154, all short of the 41.155 checkpoint, taken 100 ms apart.
		for (int i = 1; i <= 100; i++) {
			time(race, 100);
			fix(41.15 + i * 0.00004, 0);
		}
		time(race, 100);
		fix(41.155, 0);
		time(race, 100);
		fix(41.16, 0);
		rate(race, 3);
		List<Object> ghost = stored("Ghostpoint", null);
		// 102 fixes and 3 checkpoint samples: 97 fixes sampled, less the two at the samples' times
		assertEquals(98, ghost.size());
		String times = "";
		for (int i = 0; i < ghost.size(); i++) {
			Ghostpoint point = (Ghostpoint) ghost.get(i);
			assertTrue(i == 0 || point.getTime().compareTo(((Ghostpoint) ghost.get(i - 1)).getTime()) > 0);
			times += point.getLatitude() == 41.15 || point.getLatitude() == 41.155 || point.getLatitude() == 41.16 ? point.getTime() + " " : "";
		}
		// The checkpoint samples fall at 0 s, at 100 × 100 ms + 100 ms = 10.1 s, and at 10.2 s. No
		// reading in between matches their latitudes, and the loop above requires times to
		// strictly rise.
		assertEquals("00:00:00.000 00:00:10.100 00:00:10.200 ", times);
	}

	@Test
	public void aRunIsInvalidJustOverItsTransportsSpeedLimit() throws Exception {
		int[] limits = { 36, 90, 430, 500, 12600, 350, 22, 251, 95, 300 }; // km/h, transports 1 to 10
		for (int transport = 1; transport <= 10; transport++) {
			RaceActivity race = track(build(newRace(context, transport, 41.15, 41.155)).get(), 41.15);
			start(race);
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			// 1 km/h under the limit, in m/s (for transport 1, 35 / 3.6 ≈ 9.72), raises no new
			// dialog.
			fix(41.15, (limits[transport - 1] - 1) / 3.6f);
			assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
			// 1 km/h over the limit (37 / 3.6 ≈ 10.28 m/s for transport 1) raises a new Invalid
			// Race dialog.
			fix(41.155, (limits[transport - 1] + 1) / 3.6f);
			assertNotSame(shown, ShadowAlertDialog.getLatestAlertDialog());
			assertEquals("Invalid Race", dialog().getTitle());
		}
	}

	private ActivityController<RaceActivity> build(long id) {
		// Opens the race screen for a stored race, passing its local id in the "id" extra.
		return Robolectric.buildActivity(RaceActivity.class, new Intent(context, RaceActivity.class).putExtra("id", id)).setup();
	}

	/** Goes to the track from the detail, as a logged-in user does. */
	private RaceActivity goToTrack(RaceDetailActivity detail, double latitude) {
		click(detail, R.id.go_to_track_button);
		return track(started(detail, RaceActivity.class), latitude);
	}

	/** Freezes the clock between frames and gives a fix at the latitude. */
	private RaceActivity track(RaceActivity race, double latitude) {
		// With zero frame delay, idling runs frames without moving the clock, so only advanceBy
		// times the race.
		ShadowChoreographer.setFrameDelay(Duration.ZERO);
		fix(latitude, 0);
		idle();
		return race;
	}

	/** Presses start and lets the countdown run out. */
	private static void start(RaceActivity race) throws InterruptedException {
		race.findViewById(R.id.startButton).performClick();
		// Four seconds cover the whole countdown; the first test sees it still showing at two.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
		waitFor(() -> running(race));
	}

	private static boolean running(RaceActivity race) {
		Button start = (Button) race.findViewById(R.id.startButton);
		// Running is read off the start button, whose background becomes stop_race once the race
		// clock starts.
		return shadowOf(start.getBackground()).getCreatedFromResId() == R.drawable.stop_race;
	}

	/** From the start to the finish of TRACK, a minute a checkpoint. */
	private void runTrack(RaceActivity race) throws InterruptedException {
		fix(TRACK[0], 0);
		time(race, 60000);
		fix(TRACK[1], 0);
		time(race, 60000);
		fix(TRACK[2], 0);
	}

	private void fix(double latitude, float speed) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		// Longitude is fixed, so distances here come only from latitude; the speed is in metres
		// per second.
		location.setLongitude(-8.61);
		location.setSpeed(speed);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	/** Moves the clock on and waits for the race's timer to show it. */
	private static void time(RaceActivity race, long millis) throws InterruptedException {
		TextView clock = (TextView) race.findViewById(R.id.timeText);
		String shown = clock.getText().toString();
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		// Waits until the shown text differs, so a step too small to change the text fails once
		// waitFor runs out of tries.
		waitFor(() -> !clock.getText().toString().equals(shown));
	}

	/** Waits for the app's java.util.Timer threads to post their next tick. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Runs at most 10000 rounds of a 1 ms sleep and an idle, at least 10 s in all, before the
		// final assert fails the test.
		for (int i = 0; i < 10000 && !done.getAsBoolean(); i++) {
			Thread.sleep(1);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void rate(RaceActivity race, int stars) {
		((RatingBar) race.findViewById(R.id.popupRating)).setRating(stars);
		click(race, R.id.popupNextButton);
	}

	private static LatLng ghost(RaceActivity race) {
		// The ghost is the marker whose snippet is "Ghost"; the method returns null if the map has
		// none.
		for (Marker marker : ((SupportMapFragment) race.getSupportFragmentManager().findFragmentById(R.id.mapRace)).getMap().getMarkers())
			if ("Ghost".equals(marker.getSnippet()))
				return marker.getPosition();
		return null;
	}

	@SuppressWarnings("unchecked")
	private List<Object> stored(String table, String where) {
		DBManager db = new DBManager(context);
		db.open();
		List<Object> rows = (List<Object>) db.getListOfObjectFromDB(table, where);
		db.close();
		return rows;
	}
}
