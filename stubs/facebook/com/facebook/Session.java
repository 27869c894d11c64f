// Stand-in for the Facebook Android SDK 3.x Session: signs in only the account a test sets, with no network.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		StatusCallback callback;

		public OpenRequest(Fragment fragment) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final Activity activity;
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.activity = activity;
			this.permissions = permissions;
		}
	}

	/** The device's signed-in account (null: none) and whether its token is cached. */
	static GraphUser account;
	private static boolean tokenCached;
	private static Session active;
	/** The live UiLifecycleHelpers: each hears the permission requests of its activity. */
	static final List<UiLifecycleHelper> helpers = new ArrayList<UiLifecycleHelper>();

	private SessionState state;
	private final List<String> permissions = new ArrayList<String>();

	public Session(Context context) {
		state = account != null && tokenCached ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	/** Test hook: a signed-in account with a cached token. */
	public static void setTestAccount(String id, String name, String username, String locale, String gender, String email) {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id).put("name", name).put("username", username).put("locale", locale).put("gender", gender).put("email", email);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		account = (GraphUser) GraphObject.Factory.create(json);
		tokenCached = true;
	}

	/** Test hook: no account, no active session, nothing recorded. */
	public static void resetForTest() {
		account = null;
		tokenCached = false;
		active = null;
		helpers.clear();
		Request.POSTED.clear();
		WebDialog.SENT_REQUESTS.clear();
	}

	public static Session getActiveSession() {
		return active;
	}

	public static void setActiveSession(Session session) {
		active = session;
	}

	/** Nothing is saved in the instance state, so there is nothing to restore. */
	public static Session restoreSession(Context context, Object tokenCache, StatusCallback callback, Bundle bundle) {
		return null;
	}

	/**
	 * allowLoginUi is ignored, and the session always becomes active and opens, with the callback
	 * run before this returns. The SDK's opens only when login UI is allowed or a token is cached,
	 * and returns null otherwise.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUi, StatusCallback callback) {
		Session session = new Session(activity);
		active = session;
		session.open(callback);
		return session;
	}

	public void openForRead(OpenRequest request) {
		open(request.callback);
	}

	private void open(StatusCallback callback) {
		Exception exception = account == null ? new FacebookAuthorizationException("No account signed in") : null;
		tokenCached = account != null;
		state = account == null ? SessionState.CLOSED_LOGIN_FAILED : SessionState.OPENED;
		if (callback != null) {
			callback.call(this, state, exception);
		}
	}

	/**
	 * Granted at once when open: the requesting activity's UiLifecycleHelper callbacks then get
	 * OPENED_TOKEN_UPDATED, or else the state unchanged with a FacebookAuthorizationException.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		Exception exception = null;
		if (state.isOpened()) {
			permissions.addAll(request.permissions);
			state = SessionState.OPENED_TOKEN_UPDATED;
		} else {
			exception = new FacebookAuthorizationException("Session is not open");
		}
		for (UiLifecycleHelper helper : new ArrayList<UiLifecycleHelper>(helpers)) {
			if (helper.activity == request.activity) {
				helper.callback.call(this, state, exception);
			}
		}
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Always false here; the SDK's returns true when the result belongs to its own login
		// request.
		return false;
	}

	public void close() {
		permissions.clear();
		state = SessionState.CLOSED;
	}

	public void closeAndClearTokenInformation() {
		tokenCached = false;
		close();
	}
}
