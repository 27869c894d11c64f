// Stand-in for the Facebook Android SDK 3.x GraphUser: the signed-in user's profile.
package com.facebook.model;

/**
 * Lacks the SDK's other profile getters, such as getFirstName and getBirthday.
 */
public interface GraphUser extends GraphObject {
	String getId();

	String getName();

	String getUsername();
}
