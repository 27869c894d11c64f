/*
 * Holds one user's score of one race, linked by user_id and race_id; value is a float, so
 * fractional scores fit.
 */
package com.ixsarel.eatmydirt.model;

/**
 * A user's rating of a race.
 */
public class Rate {

	private long id;
	private long user_id;
	private long race_id;
	private float value;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getUser_id() {
		return user_id;
	}

	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}

	public long getRace_id() {
		return race_id;
	}

	public void setRace_id(long race_id) {
		this.race_id = race_id;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

}
