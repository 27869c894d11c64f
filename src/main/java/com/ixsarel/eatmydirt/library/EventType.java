/*
 * Integer codes naming each kind of request or operation, passed as eventType to the completion
 * callbacks. The fifteen values run from 0 to 14 with no gaps or repeats, so a listener can tell
 * them apart with a plain switch.
 */
package com.ixsarel.eatmydirt.library;

public class EventType {

	public static final int GET_NEARBY_RACES = 0;
	public static final int GET_LEADERBOARD = 1;
	public static final int GET_MYRACES = 2;
	public static final int TEST_LOGIN = 3;
	public static final int REGISTER_AND_LOGIN = 4;
	public static final int GET_RUNS = 5;
	public static final int DEACTIVATE_RACE = 6;
	public static final int GET_NEARBY_MAP_RACES = 7;
	public static final int DEACTIVATE_OLD_RACE = 8;
	public static final int CREATE_RACE = 9;
	public static final int GET_RUNS_OF_USER = 10;
	public static final int ADD_RACE_TO_SERVER = 11;
	public static final int ADD_RUN_TO_SERVER = 12;
	public static final int RATE_RACE_ON_SERVER = 13;
	public static final int LOG_ON_SERVER = 14;
	
}
