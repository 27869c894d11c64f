/*
 * Tests DBManager against the simulated device's database, with a fresh DBManager opened before
 * each test and closed after it. The helpers store users, checkpoints, and runs with ghostpoints.
 * The tests then check how a whole race reads back, joined and ordered, and that getOrCreateObject
 * reuses a row that matches its condition.
 */
package com.ixsarel.eatmydirt;

import static org.junit.Assert.*;

import com.ixsarel.eatmydirt.model.Checkpoint;
import com.ixsarel.eatmydirt.model.DBManager;
import com.ixsarel.eatmydirt.model.Ghostpoint;
import com.ixsarel.eatmydirt.model.Race;
import com.ixsarel.eatmydirt.model.Run;
import com.ixsarel.eatmydirt.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;

public class DBManagerTest extends AppTest {

	private DBManager db;

	@Before
	public void open() {
		db = new DBManager(context);
		db.open();
	}

	@After
	public void close() {
		db.close();
	}

	/**
	 * The Facebook id comes from serverId, so 3 gives "fb3".
	 */
	private User user(int serverId, String name) {
		User user = new User();
		user.setServer_id(serverId);
		user.setName(name);
		user.setFacebook_id("fb" + serverId);
		return user;
	}

	private void checkpoint(long raceId, int position, double latitude) {
		Checkpoint checkpoint = new Checkpoint();
		checkpoint.setRace_id(raceId);
		checkpoint.setPosition(position);
		checkpoint.setLatitude(latitude);
		checkpoint.setLongitude(-8.61);
		db.createCheckpoint(checkpoint);
	}

	/**
	 * Returns the run that createRun gave back, so its id is known for the ghostpoints, whose
	 * times are "00:00:00", "00:00:01" and so on.
	 */
	private Run run(long raceId, long userId, String time, int ghostpoints) {
		Run run = new Run();
		run.setRace_id(raceId);
		run.setUser_id(userId);
		run.setTime(time);
		run = db.createRun(run);
		for (int i = 0; i < ghostpoints; i++) {
			Ghostpoint ghostpoint = new Ghostpoint();
			ghostpoint.setRun_id(run.getId());
			ghostpoint.setTime("00:00:0" + i);
			db.createGhostpoint(ghostpoint);
		}
		return run;
	}

	@Test
	public void aRaceIsStoredUpdatedReadWithItsCheckpointsRunsAndGhostAndDeleted() {
		User creator = db.createUser(user(3, "Ana Lima"));
		Race race = new Race();
		race.setName("Hill");
		race.setDetail("Up");
		race.setUser_id(creator.getId());
		race.setFirstLatitude(41.15);
		race.setFirstLongitude(-8.61);
		race.setPending(1);
		race.setTransport(2);
		race.setActive(true);
		race = db.createRace(race);
		// Stored out of order, so the read below proves that checkpoints come back sorted by
		// position.
		checkpoint(race.getId(), 2, 41.152);
		checkpoint(race.getId(), 1, 41.15);
		// The slower run is stored first, yet the fastest still reads back first, with its two
		// ghostpoints.
		run(race.getId(), creator.getId(), "00:02:10", 3);
		Run fastest = run(race.getId(), creator.getId(), "00:01:30", 2);
		race.setName("Hill east");
		race.setPending(2);
		race.setDistance(222);
		// Updated after the children exist, so the read shows the new name, pending and distance
		// next to untouched fields such as active.
		db.updateRaceInDB(race);

		Race read = db.getAllInformationOfRace(race.getId());
		assertEquals("Hill east", read.getName());
		assertEquals(2, read.getPending());
		assertEquals(222, read.getDistance());
		assertTrue(read.getActive());
		assertEquals("Ana Lima", read.getUser().getName());
		assertEquals(1, read.getCheckpoints().get(0).getPosition());
		assertEquals(41.152, read.getCheckpoints().get(1).getLatitude(), 1e-9);
		assertEquals(fastest.getId(), read.getRuns().get(0).getId());
		assertEquals(2, read.getRuns().get(0).getGhostpoints().size());
		assertEquals("00:02:10", read.getRuns().get(1).getTime());

		// deleteFromDB returns the number of rows removed, and afterwards getObjectFromDB finds no
		// row and returns null.
		assertEquals(1, db.deleteFromDB("Race", "_id = " + race.getId()));
		assertNull(db.getObjectFromDB("Race", "_id = " + race.getId()));
	}

	@Test
	public void getOrCreateObjectKeepsOneRowPerServerId() {
		User first = (User) db.getOrCreateObject("User", "server_id = 7", user(7, "Ana Lima"));
		// A second call with the same condition returns the stored row unchanged and ignores the
		// new object's name.
		User again = (User) db.getOrCreateObject("User", "server_id = 7", user(7, "Other name"));
		assertEquals(first.getId(), again.getId());
		assertEquals("Ana Lima", again.getName());
		assertEquals(1, ((ArrayList<?>) db.getListOfObjectFromDB("User", "server_id = 7")).size());
	}
}
