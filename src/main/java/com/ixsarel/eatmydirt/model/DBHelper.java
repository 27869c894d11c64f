/*
 * Defines the local SQLite schema of six tables and lets Android's SQLiteOpenHelper create it the
 * first time the database file is opened and rebuild it when the version number rises. Race, run,
 * user, checkpoint, ghostpoint and rate rows each get an autoincrement _id. Rows refer to each
 * other only through plain integer columns such as race_id, run_id and user_id, with no
 * foreign-key constraints. Column order in each CREATE statement matters, because DBManager reads
 * query results by position.
 */
package com.ixsarel.eatmydirt.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Public so DBManager can name tables in inserts, updates and deletes; SQLite matches table
	 * names case-insensitively, so queries passing "Race" reach this same table.
	 */
	public static final String TABLE_RACE = "race";
	public static final String TABLE_RUN = "run";
	public static final String TABLE_USER = "user";
	public static final String TABLE_CHECKPOINT = "checkpoint";
	public static final String TABLE_GHOSTPOINT = "ghostpoint";
	public static final String TABLE_RATE = "rate";

	private static final String DATABASE_NAME = "eatmydirt.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on an existing file, which discards all
	 * stored rows.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Column order here fixes the indexes cursorToRace reads, from _id at 0 to active at 15;
	 * pending, transport and active are stored as integers.
	 */
	private static final String DATABASE_CREATE_RACE =

	"create table "
			+ TABLE_RACE
			+ "( _id integer primary key autoincrement, "
			+ " server_id integer not null, "
			+ " user_id integer not null, "
			+ " rate_id integer, "
			+ " name text not null, "
			+ " detail text not null, "
			+ " firstLatitude real not null, "
			+ " firstLongitude real not null, "
			+ " distance integer, "
			+ " distanceTo integer, "
			+ " pending integer not null, "
			+ " rating real, "
			+ " rates_num integer, "
			+ " transport integer not null, "
			+ " runners integer, " + " active integer not null);";

	/**
	 * time is a text column, so ordering runs by it compares strings, not durations.
	 */
	private static final String DATABASE_CREATE_RUN =

	"create table "
			+ TABLE_RUN
			+ "( _id integer primary key autoincrement, "
			+ " server_id integer not null, "
			+ " race_id integer not null, "
			+ " date text, "
			+ " user_id integer not null, "
			+ " pending integer not null, "
			+ " position integer not null, "
			+ " speed real not null, " + " time text not null);";

	private static final String DATABASE_CREATE_USER =

	"create table " + TABLE_USER + "( _id integer primary key autoincrement, "
			+ " facebook_id integer not null, " + " name text not null, "
			+ " score integer, " + " server_id integer not null);";

	private static final String DATABASE_CREATE_CHECKPOINT =

	"create table "
			+ TABLE_CHECKPOINT
			+ "( _id integer primary key autoincrement, "
			+ " race_id integer not null, "
			+ " latitude real not null, "
			+ " longitude real not null, " + " position integer not null);";

	/**
	 * Each ghostpoint belongs to one run through run_id; only the coordinates, speed and time are
	 * required.
	 */
	private static final String DATABASE_CREATE_GHOSTPOINT =

	"create table "
			+ TABLE_GHOSTPOINT
			+ "( _id integer primary key autoincrement, "
			+ " run_id integer not null, "
			+ " latitude real not null, "
			+ " longitude real not null, "
			+ " speed real not null, "
			+ " time text not null, "
			+ " altitude real, "
			+ " course real, "
			+ " heading real, "
			+ " horizontal real, " + " vertical real);";

	private static final String DATABASE_CREATE_RATE =

	"create table "
			+ TABLE_RATE
			+ "( _id integer primary key autoincrement, "
			+ " user_id integer not null, "
			+ " race_id integer not null, " + " value real not null);";

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE_RACE);
		database.execSQL(DATABASE_CREATE_RUN);
		database.execSQL(DATABASE_CREATE_USER);
		database.execSQL(DATABASE_CREATE_CHECKPOINT);
		database.execSQL(DATABASE_CREATE_GHOSTPOINT);
		database.execSQL(DATABASE_CREATE_RATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(DBHelper.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RACE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RUN);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHECKPOINT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GHOSTPOINT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RATE);
		onCreate(db);
	}

}
