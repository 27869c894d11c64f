/*
 * Tests three parts of EatMyDirtAPI: unit formatting, the login check and the sync of nearby races
 * with the test server. The sync test downloads races, adds local rows around them, changes the
 * server as another user, then syncs again and inspects every table.
 */
package com.ixsarel.eatmydirt;

import static org.junit.Assert.*;

import android.content.Context;

import com.ixsarel.eatmydirt.library.EatMyDirtAPI;
import com.ixsarel.eatmydirt.model.Checkpoint;
import com.ixsarel.eatmydirt.model.DBManager;
import com.ixsarel.eatmydirt.model.Ghostpoint;
import com.ixsarel.eatmydirt.model.Race;
import com.ixsarel.eatmydirt.model.Run;
import com.ixsarel.eatmydirt.model.User;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EatMyDirtAPITest extends AppTest {

	@Test
	public void metersToSelectedMetricShowsMetresKilometresFeetOrMiles() {
		// Pairs with metres by index: the first four use km and the rest miles. 1609 m is just
		// under a mile, so it shows as 5279 ft, and at 10000000 m km drops its decimal.
		String[] expected = { "999 m", "1.0 km", "9999.9 km", "10000 km", "5279 ft", "1.0 mi", "9999.7 mi", "12427 mi" };
		float[] metres = { 999, 1000, 9999900, 10000000, 1609, 1610, 16093000, 20000000 };
		for (int i = 0; i < metres.length; i++)
			assertEquals(expected[i], EatMyDirtAPI.metersToSelectedMetric(metres[i], i < 4 ? "km" : "miles"));
	}

	@Test
	public void loginChecksFailWithNoStoredSessionOrWhenTheServerLoginFails() throws Exception {
		// No session is stored yet, so this is false.
		assertFalse(new EatMyDirtAPI().isLoggedIn(context));
		MyRacesTest.uploadRaces();
		prefs().edit().putString("facebook_id", "fb1").putString("facebook_name", "Ana Lima").putString("device_app_id", "device1").commit();
		// Overrides loginOnServer to return ERROR, so testLogin must pass that error on even
		// though preferences are stored.
		EatMyDirtAPI api = new EatMyDirtAPI() {
			@Override
			public String loginOnServer(String userServerId, String facebookId, String facebookName, Context context) {
				return ERROR;
			}
		};
		assertEquals(EatMyDirtAPI.ERROR, api.testLogin(context));
	}

	@Test
	public void nearbySyncDropsGoneRacesAndOthersRunsDeactivatesRunOnesKeepsOwnAndAddsNew() throws Exception {
		loginLater();
		NearbyTest.race("Bo", "Gone", 41.151, -8.61);
		NearbyTest.race("Bo", "Ran", 41.152, -8.61);
		NearbyTest.race("Bo", "Stays", 41.153, -8.61);
		// The first sync stores the three races locally, with server ids 1 to 3 in creation order.
		assertEquals("Ok", new EatMyDirtAPI().getNearbyRaces("41.15", "-8.61", "900000000", context));
		DBManager db = new DBManager(context);
		db.open();
		long me = ((User) db.getObjectFromDB("User", "server_id = 0")).getId();
		Race gone = (Race) db.getObjectFromDB("Race", "server_id = 1"), ran = (Race) db.getObjectFromDB("Race", "server_id = 2");
		Checkpoint checkpoint = new Checkpoint();
		checkpoint.setRace_id(gone.getId());
		db.createCheckpoint(checkpoint);
		Ghostpoint ghost = new Ghostpoint();
		// A run by the race's creator rather than the local user, carrying one ghostpoint.
		ghost.setRun_id(run(db, ran.getId(), ran.getUser_id()));
		ghost.setTime("00:01:00.000");
		db.createGhostpoint(ghost);
		// The local user's own run of Ran, which must survive the sync.
		long myRun = run(db, ran.getId(), me);
		Race mine = new Race();
		mine.setName("Mine");
		mine.setDetail("");
		mine.setUser_id(me);
		mine.setActive(true);
		// A local race with no server id, which the sync must keep.
		db.createRace(mine);
		db.close();
		String bo = NearbyTest.session("Bo");
		// Deactivated on the server as Bo; race 3 stays active, and a fourth race is added next.
		http("PUT", "race/1/deactivate/", bo);
		http("PUT", "race/2/deactivate/", bo);
		NearbyTest.race("Bo", "New", 41.16, -8.61);
		assertEquals("Ok", new EatMyDirtAPI().getNearbyRaces("41.15", "-8.61", "900000000", context));
		db.open();
		List<String> races = new ArrayList<String>();
		for (Race race : (List<Race>) db.getListOfObjectFromDB("Race", ""))
			races.add(race.getName() + " " + race.getServer_id() + " " + race.getActive());
		// Gone is dropped with its checkpoint, Ran is kept but inactive because the local user ran
		// it, and New arrives as server id 4.
		assertEquals("[Ran 2 false, Stays 3 true, Mine 0 true, New 4 true]", races.toString());
		assertEquals(myRun, ((Run) db.getObjectFromDB("Run", "")).getId());
		assertEquals(0, ((List<?>) db.getListOfObjectFromDB("Ghostpoint", "")).size());
		assertEquals(0, ((List<?>) db.getListOfObjectFromDB("Checkpoint", "")).size());
		assertEquals(1, ((List<?>) db.getListOfObjectFromDB("Run", "")).size());
		db.close();
	}

	private static long run(DBManager db, long race, long user) {
		Run run = new Run();
		run.setRace_id(race);
		run.setUser_id(user);
		run.setTime("00:01:00.000");
		return db.createRun(run).getId();
	}
}
