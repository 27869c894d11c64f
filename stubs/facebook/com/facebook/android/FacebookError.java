// Stand-in for the Facebook Android SDK's old com.facebook.android.FacebookError (only named by the app).
package com.facebook.android;

/**
 * Only a default constructor here; the SDK's takes a message and error details.
 */
public class FacebookError extends RuntimeException {
}
