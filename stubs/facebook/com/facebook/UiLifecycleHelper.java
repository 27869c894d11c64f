// Stand-in for the Facebook Android SDK 3.x UiLifecycleHelper: from onCreate to onDestroy its callback hears the Session's answers to its activity's permission requests.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	final Activity activity;
	final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * Only registers the helper; the SDK's onCreate also restores or creates the active session.
	 */
	public void onCreate(Bundle savedInstanceState) {
		Session.helpers.add(this);
	}

	public void onDestroy() {
		Session.helpers.remove(this);
	}

	// The stand-in never leaves the app, so there is nothing to resume, save or receive.
	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
