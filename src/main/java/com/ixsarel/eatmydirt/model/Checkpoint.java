/*
 * Holds one checkpoint row, which belongs to the race whose local id is race_id; position orders
 * the checkpoints within that race.
 */
package com.ixsarel.eatmydirt.model;

/**
 * A checkpoint of a race; position is its 1-based order.
 */
public class Checkpoint {

	private long id;
	private long race_id;
	private double latitude;
	private double longitude;
	/**
	 * A race read back returns its checkpoints sorted by this value, as DBManagerTest checks.
	 */
	private int position;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getRace_id() {
		return race_id;
	}

	public void setRace_id(long race_id) {
		this.race_id = race_id;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

}
