/*
 * Holds one sample recorded during a run and is tied to that run by run_id. Reading a race in
 * DBManager returns each run with its ghostpoints. Apart from the two coordinates, the
 * measurements are floats, and the time is kept as text such as "00:01:00.000" in the tests.
 */
package com.ixsarel.eatmydirt.model;

/**
 * A recorded point of a run.
 */
public class Ghostpoint {

	private long id;
	/**
	 * Holds the local id of the owning Run. When a sync drops that run, rows that point at it are
	 * removed too, as EatMyDirtAPITest checks.
	 */
	private long run_id;
	private double latitude;
	private double longitude;
	private float speed;
	private float altitude;
	private float course;
	private float heading;
	private float horizontal;
	private float vertical;
	/**
	 * Stored as text; the tests store both "00:00:01" and "00:01:00.000", and nothing here
	 * enforces one format.
	 */
	private String time;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getRun_id() {
		return run_id;
	}

	public void setRun_id(long run_id) {
		this.run_id = run_id;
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

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getAltitude() {
		return altitude;
	}

	public void setAltitude(float altitude) {
		this.altitude = altitude;
	}

	public float getCourse() {
		return course;
	}

	public void setCourse(float course) {
		this.course = course;
	}

	public float getHeading() {
		return heading;
	}

	public void setHeading(float heading) {
		this.heading = heading;
	}

	public float getHorizontal() {
		return horizontal;
	}

	public void setHorizontal(float horizontal) {
		this.horizontal = horizontal;
	}

	public float getVertical() {
		return vertical;
	}

	public void setVertical(float vertical) {
		this.vertical = vertical;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

}
