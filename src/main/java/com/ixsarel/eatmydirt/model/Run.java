/*
 * Holds one user's attempt at a race, linked by race_id and user_id, with a local id and a
 * server_id. The time is text such as "00:01:30". Reading a race returns its runs ordered by that
 * time, fastest first, each with its ghostpoints.
 */
package com.ixsarel.eatmydirt.model;

import java.util.ArrayList;

/**
 * One run of a race: its time, position, top speed and ghostpoints.
 */
public class Run {

	private long id;
	private long server_id;
	private long race_id;
	private long user_id;
	private String date;
	private String time;
	/**
	 * A boolean here, unlike Race, whose pending is an int code.
	 */
	private boolean pending;
	private int position;
	private double speed;
	private ArrayList<Ghostpoint> ghostpoints;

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

	public long getRace_id() {
		return race_id;
	}

	public void setRace_id(long race_id) {
		this.race_id = race_id;
	}

	public long getUser_id() {
		return user_id;
	}

	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean getPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public ArrayList<Ghostpoint> getGhostpoints() {
		return ghostpoints;
	}

	public void setGhostpoints(ArrayList<Ghostpoint> ghostpoints) {
		this.ghostpoints = ghostpoints;
	}

}
