/*
 * Wraps one writable SQLite database and maps rows of its six tables to Race, Run, User,
 * Checkpoint, Ghostpoint and Rate objects and back. Callers must call open before any other
 * method, since every query goes through the database field it sets. The generic readers take a
 * table name and a raw WHERE string and pick a cursorTo* mapper by comparing that name with
 * capitalised strings such as "Race". Create methods insert a row and read it back, update methods
 * rewrite one row by _id, and getAllInformationOfRace combines several readers to assemble one
 * race with its related rows.
 */
package com.ixsarel.eatmydirt.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DBManager {

	private SQLiteDatabase database;
	private DBHelper dbHelper;

	/**
	 * Projections used by the create methods when reading back a new row; each lists columns in
	 * table order so the positional reads in the cursorTo* mappers line up.
	 */
	private String[] allColumnsRace = { "_id", "server_id", "user_id",
			"rate_id", "name", "detail", "firstLatitude", "firstLongitude",
			"distance", "distanceTo", "pending", "rating", "rates_num",
			"transport", "runners", "active" };
	private String[] allColumnsRun = { "_id", "server_id", "race_id", "date",
			"user_id", "pending", "position", "speed", "time" };
	private String[] allColumnsUser = { "_id", "facebook_id", "name", "score",
			"server_id" };
	private String[] allColumnsCheckpoint = { "_id", "race_id", "latitude",
			"longitude", "position" };
	private String[] allColumnsGhostpoint = { "_id", "run_id", "latitude",
			"longitude", "speed", "time", "altitude", "course", "heading",
			"horizontal", "vertical" };
	private String[] allColumnsRate = { "_id", "user_id", "race_id", "value" };

	public DBManager(Context context) {
		dbHelper = new DBHelper(context);
	}

	/**
	 * The first call may run DBHelper.onCreate or onUpgrade before returning the database.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * The database field still holds the closed handle afterwards, so open must be called again
	 * before further queries.
	 */
	public void close() {
		dbHelper.close();
	}

	/**
	 * The loop overwrites object on each row, so with several matches the last row returned by
	 * SQLite wins; no match, or a table name outside the six listed, returns null. A null where
	 * applies no filter.
	 */
	public Object getObjectFromDB(String table, String where) {

		Object object = null;

		// A null projection returns every column in table order, which is the order the mappers
		// read by index.
		Cursor cursor = database.query(table, null, where, null, null, null,
				null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if (table.equals("Race"))
				object = cursorToRace(cursor);
			else if (table.equals("Run"))
				object = cursorToRun(cursor);
			else if (table.equals("User"))
				object = cursorToUser(cursor);
			else if (table.equals("Checkpoint"))
				object = cursorToCheckpoint(cursor);
			else if (table.equals("Ghostpoint"))
				object = cursorToGhostpoint(cursor);
			else if (table.equals("Rate"))
				object = cursorToRate(cursor);
			cursor.moveToNext();
		}

		cursor.close();

		return object;

	}
	
	/**
	 * Counts matching rows first, then either reads the match through getObjectFromDB or inserts
	 * the given object. where serves only the existence check, so an inserted row comes from
	 * object alone and need not satisfy it. object must be the class that fits table or the cast
	 * throws ClassCastException; an unknown table name returns null and inserts nothing.
	 */
	public Object getOrCreateObject(String table, String where, Object object) {

		Object obj = null;

		Cursor cursor = database.query(table, null, where, null, null, null,
				null);
		int count = cursor.getCount();
		// Closed before getObjectFromDB opens its own cursor on the same query.
		cursor.close();
		
		if(count > 0) {
			obj = getObjectFromDB(table, where);
		} else {
			if (table.equals("Race"))
				obj = createRace((Race) object);
			else if (table.equals("Run"))
				obj = createRun((Run) object);
			else if (table.equals("User"))
				obj = createUser((User) object);
			else if (table.equals("Checkpoint"))
				obj = createCheckpoint((Checkpoint) object);
			else if (table.equals("Ghostpoint"))
				obj = createGhostpoint((Ghostpoint) object);
			else if (table.equals("Rate"))
				obj = createRate((Rate) object);
		}

		return obj;

	}

	/**
	 * Same dispatch as getObjectFromDB but keeps every row in order. It is declared to return
	 * Object, yet the value is always an ArrayList, which lets callers cast it to a list such as
	 * ArrayList<Ghostpoint>. No matching rows gives an empty list; with an unknown table name each
	 * row adds a null.
	 */
	public Object getListOfObjectFromDB(String table, String where) {

		List<Object> objects = new ArrayList<Object>();

		Object object = null;

		Cursor cursor = database.query(table, null, where, null, null, null,
				null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if (table.equals("Race"))
				object = cursorToRace(cursor);
			else if (table.equals("Run"))
				object = cursorToRun(cursor);
			else if (table.equals("User"))
				object = cursorToUser(cursor);
			else if (table.equals("Checkpoint"))
				object = cursorToCheckpoint(cursor);
			else if (table.equals("Ghostpoint"))
				object = cursorToGhostpoint(cursor);
			else if (table.equals("Rate"))
				object = cursorToRate(cursor);
			objects.add(object);
			cursor.moveToNext();
		}

		cursor.close();

		return objects;

	}
	
	/**
	 * orderBy is a raw ORDER BY clause without the keywords, for example "position ASC"; null
	 * leaves row order to SQLite.
	 */
	public Object getListOfObjectFromDBWithOrder(String table, String where, String orderBy) {

		List<Object> objects = new ArrayList<Object>();

		Object object = null;

		Cursor cursor = database.query(table, null, where, null, null, null,
				orderBy);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if (table.equals("Race"))
				object = cursorToRace(cursor);
			else if (table.equals("Run"))
				object = cursorToRun(cursor);
			else if (table.equals("User"))
				object = cursorToUser(cursor);
			else if (table.equals("Checkpoint"))
				object = cursorToCheckpoint(cursor);
			else if (table.equals("Ghostpoint"))
				object = cursorToGhostpoint(cursor);
			else if (table.equals("Rate"))
				object = cursorToRate(cursor);
			objects.add(object);
			cursor.moveToNext();
		}

		cursor.close();

		return objects;

	}
	
	/**
	 * limit is the LIMIT clause as text, so "10" returns at most ten rows after ordering.
	 */
	public Object getListOfObjectFromDBWithOrderAndLimit(String table, String where, String orderBy, String limit) {

		List<Object> objects = new ArrayList<Object>();

		Object object = null;

		Cursor cursor = database.query(table, null, where, null, null, null,
				orderBy, limit);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if (table.equals("Race"))
				object = cursorToRace(cursor);
			else if (table.equals("Run"))
				object = cursorToRun(cursor);
			else if (table.equals("User"))
				object = cursorToUser(cursor);
			else if (table.equals("Checkpoint"))
				object = cursorToCheckpoint(cursor);
			else if (table.equals("Ghostpoint"))
				object = cursorToGhostpoint(cursor);
			else if (table.equals("Rate"))
				object = cursorToRate(cursor);
			objects.add(object);
			cursor.moveToNext();
		}

		cursor.close();

		return objects;

	}

	/**
	 * Builds a full race in five reads: the race row by _id, its runs ordered by time, its
	 * checkpoints by position, the creator whose User._id equals the race's user_id, and
	 * ghostpoints for the first run only. The casts hold because the list readers return ArrayList
	 * instances.
	 */
	public Race getAllInformationOfRace(long race_id) {

		// Get race
		Race race = (Race) getObjectFromDB("Race", "_id =" + race_id);

		// Get runs
		ArrayList<Run> runs = (ArrayList<Run>) getListOfObjectFromDBWithOrder(
				"Run", "race_id =" + race_id, "time");

		// Get checkpoints
		ArrayList<Checkpoint> checkpoints = (ArrayList<Checkpoint>) getListOfObjectFromDBWithOrder(
				"Checkpoint", "race_id =" + race_id, "position ASC");
		
		// Get creator
		User creator = (User) getObjectFromDB("User", "_id =" + race.getUser_id());

		// Set creator and checkpoints to race
		race.setCheckpoints(checkpoints);
		// Checkpoints and creator are always set, even when the lists are empty or no user row
		// matches and creator is null.
		race.setUser(creator);

		// Runs are sorted on the text time column, so runs.get(0) is the one whose string sorts
		// first, for example "00:05:10" before "00:12:00". When there are no runs, setRuns is
		// skipped.
		if (runs.size() > 0) {

			// Get ghostpoints of the first run
			Run firstRun = runs.get(0);

			// Only this run gets its ghostpoints loaded; the other runs in the list carry none.
			ArrayList<Ghostpoint> ghostpoints = (ArrayList<Ghostpoint>) getListOfObjectFromDB(
					"Ghostpoint", "run_id =" + firstRun.getId());

			// Set ghostpoints
			firstRun.setGhostpoints(ghostpoints);
			
			// Set runs to race
			race.setRuns(runs);
		}

		return race;

	}

	/**
	 * Inserts every field except _id, which SQLite assigns, then re-reads the row by the returned
	 * rowid so the result carries the generated id.
	 */
	public Race createRace(Race race) {
		ContentValues values = new ContentValues();
		values.put("server_id", race.getServer_id());
		values.put("user_id", race.getUser_id());
		values.put("rate_id", race.getRate_id());
		values.put("name", race.getName());
		values.put("detail", race.getDetail());
		values.put("firstLatitude", race.getFirstLatitude());
		values.put("firstLongitude", race.getFirstLongitude());
		values.put("distance", race.getDistance());
		values.put("distanceTo", race.getDistanceTo());
		values.put("pending", race.getPending());
		values.put("rating", race.getRating());
		values.put("rates_num", race.getRates_num());
		values.put("transport", race.getTransport());
		values.put("runners", race.getRunners());
		values.put("active", race.getActive());

		long insertId = database
				.insert(DBHelper.TABLE_RACE, null, values);
		// allColumnsRace fixes the column order that cursorToRace's positional reads expect.
		Cursor cursor = database.query(DBHelper.TABLE_RACE,
				allColumnsRace, "_id = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		Race newRace = cursorToRace(cursor);
		cursor.close();
		return newRace;
	}
	
	/**
	 * Same insert-then-reload steps as createRace; in the returned Run, cursorToRun turns pending
	 * into a boolean.
	 */
	public Run createRun(Run run) {
		ContentValues values = new ContentValues();
		values.put("server_id", run.getServer_id());
		values.put("race_id", run.getRace_id());
		values.put("user_id", run.getUser_id());
		values.put("date", run.getDate());
		values.put("pending", run.getPending());
		values.put("position", run.getPosition());
		values.put("speed", run.getSpeed());
		values.put("time", run.getTime());

		long insertId = database
				.insert(DBHelper.TABLE_RUN, null, values);
		Cursor cursor = database.query(DBHelper.TABLE_RUN,
				allColumnsRun, "_id = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		Run newRun = cursorToRun(cursor);
		cursor.close();
		return newRun;
	}
	
	/**
	 * Same insert-then-reload steps; the returned User has its generated _id.
	 */
	public User createUser(User user) {
		ContentValues values = new ContentValues();
		values.put("facebook_id", user.getFacebook_id());
		values.put("name", user.getName());
		values.put("score", user.getScore());
		values.put("server_id", user.getServer_id());

		long insertId = database
				.insert(DBHelper.TABLE_USER, null, values);
		Cursor cursor = database.query(DBHelper.TABLE_USER,
				allColumnsUser, "_id = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		User newUser = cursorToUser(cursor);
		cursor.close();
		return newUser;
	}
	
	/**
	 * Same insert-then-reload steps; position is kept so getAllInformationOfRace can sort
	 * checkpoints by it.
	 */
	public Checkpoint createCheckpoint(Checkpoint checkpoint) {
		ContentValues values = new ContentValues();
		values.put("race_id", checkpoint.getRace_id());
		values.put("latitude", checkpoint.getLatitude());
		values.put("longitude", checkpoint.getLongitude());
		values.put("position", checkpoint.getPosition());

		long insertId = database
				.insert(DBHelper.TABLE_CHECKPOINT, null, values);
		Cursor cursor = database.query(DBHelper.TABLE_CHECKPOINT,
				allColumnsCheckpoint, "_id = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		Checkpoint newCheckpoint = cursorToCheckpoint(cursor);
		cursor.close();
		return newCheckpoint;
	}
	
	/**
	 * Same insert-then-reload steps; the returned Ghostpoint has its generated _id.
	 */
	public Ghostpoint createGhostpoint(Ghostpoint ghostpoint) {
		ContentValues values = new ContentValues();
		values.put("run_id", ghostpoint.getRun_id());
		values.put("latitude", ghostpoint.getLatitude());
		values.put("longitude", ghostpoint.getLongitude());
		values.put("speed", ghostpoint.getSpeed());
		values.put("time", ghostpoint.getTime());
		values.put("altitude", ghostpoint.getAltitude());
		values.put("course", ghostpoint.getCourse());
		values.put("heading", ghostpoint.getHeading());
		values.put("horizontal", ghostpoint.getHorizontal());
		values.put("vertical", ghostpoint.getVertical());

		long insertId = database
				.insert(DBHelper.TABLE_GHOSTPOINT, null, values);
		Cursor cursor = database.query(DBHelper.TABLE_GHOSTPOINT,
				allColumnsGhostpoint, "_id = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		Ghostpoint newGhostpoint = cursorToGhostpoint(cursor);
		cursor.close();
		return newGhostpoint;
	}
	
	/**
	 * Same insert-then-reload steps; the returned Rate has its generated _id.
	 */
	public Rate createRate(Rate rate) {
		ContentValues values = new ContentValues();
		values.put("user_id", rate.getUser_id());
		values.put("race_id", rate.getRace_id());
		values.put("value", rate.getValue());

		long insertId = database
				.insert(DBHelper.TABLE_RATE, null, values);
		Cursor cursor = database.query(DBHelper.TABLE_RATE,
				allColumnsRate, "_id = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		Rate newRate = cursorToRate(cursor);
		cursor.close();
		return newRate;
	}

	/**
	 * Rewrites every column except _id in the row whose _id equals race.getId(). The affected-row
	 * count from update is dropped, so an id with no row changes nothing and reports nothing.
	 */
	public void updateRaceInDB(Race race) {
		ContentValues values = new ContentValues();
		values.put("server_id", race.getServer_id());
		values.put("user_id", race.getUser_id());
		values.put("rate_id", race.getRate_id());
		values.put("name", race.getName());
		values.put("detail", race.getDetail());
		values.put("firstLatitude", race.getFirstLatitude());
		values.put("firstLongitude", race.getFirstLongitude());
		values.put("distance", race.getDistance());
		values.put("distanceTo", race.getDistanceTo());
		values.put("pending", race.getPending());
		values.put("rating", race.getRating());
		values.put("rates_num", race.getRates_num());
		values.put("transport", race.getTransport());
		values.put("runners", race.getRunners());
		values.put("active", race.getActive());

		database.update(DBHelper.TABLE_RACE,
				values, "_id=" + race.getId(), null);
	}
	
	/**
	 * As updateRaceInDB, keyed on run.getId().
	 */
	public void updateRunInDB(Run run) {
		ContentValues values = new ContentValues();
		values.put("server_id", run.getServer_id());
		values.put("race_id", run.getRace_id());
		values.put("user_id", run.getUser_id());
		values.put("date", run.getDate());
		values.put("pending", run.getPending());
		values.put("position", run.getPosition());
		values.put("speed", run.getSpeed());
		values.put("time", run.getTime());

		database.update(DBHelper.TABLE_RUN,
				values, "_id=" + run.getId(), null);
	}
	
	/**
	 * As updateRaceInDB, keyed on user.getId().
	 */
	public void updateUserInDB(User user) {
		ContentValues values = new ContentValues();
		values.put("facebook_id", user.getFacebook_id());
		values.put("name", user.getName());
		values.put("score", user.getScore());
		values.put("server_id", user.getServer_id());

		database.update(DBHelper.TABLE_USER,
				values, "_id=" + user.getId(), null);
	}
	
	/**
	 * As updateRaceInDB, keyed on checkpoint.getId().
	 */
	public void updateCheckpointInDB(Checkpoint checkpoint) {
		ContentValues values = new ContentValues();
		values.put("race_id", checkpoint.getRace_id());
		values.put("latitude", checkpoint.getLatitude());
		values.put("longitude", checkpoint.getLongitude());
		values.put("position", checkpoint.getPosition());

		database.update(DBHelper.TABLE_CHECKPOINT,
				values, "_id=" + checkpoint.getId(), null);
	}
	
	/**
	 * As updateRaceInDB, keyed on ghostpoint.getId().
	 */
	public void updateGhostpointInDB(Ghostpoint ghostpoint) {
		ContentValues values = new ContentValues();
		values.put("run_id", ghostpoint.getRun_id());
		values.put("latitude", ghostpoint.getLatitude());
		values.put("longitude", ghostpoint.getLongitude());
		values.put("speed", ghostpoint.getSpeed());
		values.put("time", ghostpoint.getTime());
		values.put("altitude", ghostpoint.getAltitude());
		values.put("course", ghostpoint.getCourse());
		values.put("heading", ghostpoint.getHeading());
		values.put("horizontal", ghostpoint.getHorizontal());
		values.put("vertical", ghostpoint.getVertical());

		database.update(DBHelper.TABLE_GHOSTPOINT,
				values, "_id=" + ghostpoint.getId(), null);
	}
	
	/**
	 * As updateRaceInDB, keyed on rate.getId().
	 */
	public void updateRateInDB(Rate rate) {
		ContentValues values = new ContentValues();
		values.put("user_id", rate.getUser_id());
		values.put("race_id", rate.getRace_id());
		values.put("value", rate.getValue());

		database.update(DBHelper.TABLE_RATE,
				values, "_id=" + rate.getId(), null);
	}
	
	/**
	 * whereClause is raw SQL and a null one deletes every row of the table; returns the number of
	 * rows removed.
	 */
	public int deleteFromDB(String table, String whereClause) {
		return database.delete(table, whereClause, null);
	}

	/**
	 * Reads by index, so the cursor must list columns in table order, as a null projection or
	 * allColumnsRace gives. _id is read as long and the other integer columns as int.
	 */
	private Race cursorToRace(Cursor cursor) {

		Race race = new Race();
		race.setId(cursor.getLong(0));
		race.setServer_id(cursor.getInt(1));
		race.setUser_id(cursor.getInt(2));
		race.setRate_id(cursor.getInt(3));
		race.setName(cursor.getString(4));
		race.setDetail(cursor.getString(5));
		race.setFirstLatitude(cursor.getDouble(6));
		race.setFirstLongitude(cursor.getDouble(7));
		race.setDistance(cursor.getInt(8));
		race.setDistanceTo(cursor.getInt(9));
		race.setPending(cursor.getInt(10));
		race.setRating(cursor.getFloat(11));
		race.setRates_num(cursor.getInt(12));
		race.setTransport(cursor.getInt(13));
		race.setRunners(cursor.getInt(14));
		// Any stored value above zero reads as active, and zero as inactive.
		race.setActive(cursor.getInt(15) > 0 ? true : false);

		return race;
	}
	
	private Run cursorToRun(Cursor cursor) {

		Run run = new Run();
		run.setId(cursor.getLong(0));
		run.setServer_id(cursor.getInt(1));
		run.setRace_id(cursor.getInt(2));
		run.setDate(cursor.getString(3));
		run.setUser_id(cursor.getInt(4));
		// pending becomes a boolean here, while cursorToRace keeps a race's pending as an int.
		run.setPending(cursor.getInt(5) > 0 ? true : false);
		run.setPosition(cursor.getInt(6));
		run.setSpeed(cursor.getFloat(7));
		run.setTime(cursor.getString(8));

		return run;
	}
	
	private User cursorToUser(Cursor cursor) {

		User user = new User();
		user.setId(cursor.getLong(0));
		// getString returns the stored integer facebook_id as its decimal text.
		user.setFacebook_id(cursor.getString(1));
		user.setName(cursor.getString(2));
		user.setScore(cursor.getInt(3));
		user.setServer_id(cursor.getInt(4));

		return user;
	}
	
	private Checkpoint cursorToCheckpoint(Cursor cursor) {

		Checkpoint checkpoint = new Checkpoint();
		checkpoint.setId(cursor.getLong(0));
		checkpoint.setRace_id(cursor.getLong(1));
		checkpoint.setLatitude(cursor.getDouble(2));
		checkpoint.setLongitude(cursor.getDouble(3));
		checkpoint.setPosition(cursor.getInt(4));

		return checkpoint;
	}
	
	/**
	 * Reads the eleven ghostpoint columns by position, in the order of allColumnsGhostpoint.
	 */
	private Ghostpoint cursorToGhostpoint(Cursor cursor) {

		Ghostpoint ghostpoint = new Ghostpoint();
		ghostpoint.setId(cursor.getLong(0));
		ghostpoint.setRun_id(cursor.getLong(1));
		ghostpoint.setLatitude(cursor.getDouble(2));
		ghostpoint.setLongitude(cursor.getDouble(3));
		ghostpoint.setSpeed(cursor.getFloat(4));
		ghostpoint.setTime(cursor.getString(5));
		ghostpoint.setAltitude(cursor.getFloat(6));
		ghostpoint.setCourse(cursor.getFloat(7));
		ghostpoint.setHeading(cursor.getFloat(8));
		ghostpoint.setHorizontal(cursor.getFloat(9));
		ghostpoint.setVertical(cursor.getFloat(10));

		return ghostpoint;
	}
	
	/**
	 * Reads the four rate columns by position, with ids as long and value as float.
	 */
	private Rate cursorToRate(Cursor cursor) {

		Rate rate = new Rate();
		rate.setId(cursor.getLong(0));
		rate.setUser_id(cursor.getLong(1));
		rate.setRace_id(cursor.getLong(2));
		rate.setValue(cursor.getFloat(3));

		return rate;
	}

}
