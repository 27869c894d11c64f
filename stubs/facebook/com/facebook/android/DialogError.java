// Stand-in for the Facebook Android SDK's old com.facebook.android.DialogError (only named by the app).
package com.facebook.android;

/**
 * Only a default constructor here; the SDK's takes a message, error code and failing URL.
 */
public class DialogError extends Throwable {
}
