/*
 * Holds a race both as a local database row and as what is sent to the server. It carries two ids:
 * id is the local row key and server_id is the server's, which is 0 for a race made only locally,
 * such as "Mine" in EatMyDirtAPITest. The checkpoints, runs and user fields are filled only when
 * the whole race is read, as getAllInformationOfRace does in DBManagerTest.
 */
package com.ixsarel.eatmydirt.model;

import java.util.ArrayList;

/**
 * A track: its start, checkpoints, creator and runs.
 */
public class Race {

	private long id;
	private long server_id;
	private long user_id;
	private long rate_id;
	private String name;
	private String detail;
	private double firstLatitude;
	private double firstLongitude;
	/**
	 * Path length in whole metres through the checkpoints, as SaveRaceActivity stores it.
	 */
	private int distance;
	private int distanceTo;
	/**
	 * An int code. SaveRaceActivity sets EatMyDirtAPI.RACE_PENDING, and the tests use 1 and 2.
	 */
	private int pending;
	private double rating;
	private int rates_num;
	/**
	 * Ranges from 1 to 10, in the order of SaveRaceActivity's TRANSPORTS list.
	 */
	private int transport;
	private int runners;
	/**
	 * Becomes false once the race is deactivated, for example when an edit replaces it, or when it
	 * was deactivated on the server and a sync finds this.
	 */
	private boolean active;
	/**
	 * Read back ordered by Checkpoint position.
	 */
	private ArrayList<Checkpoint> checkpoints;
	/**
	 * Read back with the fastest time first, per DBManagerTest.
	 */
	private ArrayList<Run> runs;
	private User user;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getServer_id() {
		return server_id;
	}

	public void setServer_id(long server_id) {
		this.server_id = server_id;
	}

	public long getUser_id() {
		return user_id;
	}

	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}

	public long getRate_id() {
		return rate_id;
	}

	public void setRate_id(long rate_id) {
		this.rate_id = rate_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public double getFirstLatitude() {
		return firstLatitude;
	}

	public void setFirstLatitude(double firstLatitude) {
		this.firstLatitude = firstLatitude;
	}

	public double getFirstLongitude() {
		return firstLongitude;
	}

	public void setFirstLongitude(double firstLongitude) {
		this.firstLongitude = firstLongitude;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getDistanceTo() {
		return distanceTo;
	}

	public void setDistanceTo(int distanceTo) {
		this.distanceTo = distanceTo;
	}

	public int getPending() {
		return pending;
	}

	public void setPending(int pending) {
		this.pending = pending;
	}

	public double getRating() {
		return rating;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public int getRates_num() {
		return rates_num;
	}

	public void setRates_num(int rates_num) {
		this.rates_num = rates_num;
	}

	public int getTransport() {
		return transport;
	}

	public void setTransport(int transport) {
		this.transport = transport;
	}

	public int getRunners() {
		return runners;
	}

	public void setRunners(int runners) {
		this.runners = runners;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public ArrayList<Checkpoint> getCheckpoints() {
		return checkpoints;
	}

	public void setCheckpoints(ArrayList<Checkpoint> checkpoints) {
		this.checkpoints = checkpoints;
	}

	public ArrayList<Run> getRuns() {
		return runs;
	}

	public void setRuns(ArrayList<Run> runs) {
		this.runs = runs;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

}
