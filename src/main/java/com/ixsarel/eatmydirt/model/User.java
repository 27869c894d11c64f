/*
 * Holds a runner: a local id, the server's id, the Facebook id, the display name and a score.
 */
package com.ixsarel.eatmydirt.model;

/**
 * A runner; server_id 0 is the unknown local user.
 */
public class User {

	private long id;
	private String facebook_id;
	private String name;
	private int score;
	/**
	 * An int, while the other types' server ids are longs. EatMyDirtAPITest finds the local user
	 * with server_id = 0.
	 */
	private int server_id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFacebook_id() {
		return facebook_id;
	}

	public void setFacebook_id(String facebook_id) {
		this.facebook_id = facebook_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getServer_id() {
		return server_id;
	}

	public void setServer_id(int server_id) {
		this.server_id = server_id;
	}

}
