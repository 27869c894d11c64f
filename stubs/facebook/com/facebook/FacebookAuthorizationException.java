// Stand-in for the Facebook Android SDK 3.x FacebookAuthorizationException: sign-in or permission refused.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
