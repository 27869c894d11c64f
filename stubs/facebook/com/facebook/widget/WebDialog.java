// Stand-in for the Facebook Android SDK 3.x WebDialog: the app-request dialog completes at once and keeps what was sent.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		/**
		 * Accepts a null or closed session. The SDK's builder throws a FacebookException for one
		 * that is not open, whereas show() here reports it through the listener.
		 */
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.session = session;
			this.parameters = parameters;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(this);
		}
	}

	/** Test hook: each sent request's parameters plus its "request" id, oldest first. */
	public static final List<Bundle> SENT_REQUESTS = new ArrayList<Bundle>();

	private final RequestsDialogBuilder builder;

	private WebDialog(RequestsDialogBuilder builder) {
		this.builder = builder;
	}

	/** Sends when the session is open, and fails with an authorization error otherwise. */
	public void show() {
		Bundle values = null;
		FacebookException error = null;
		if (builder.session != null && builder.session.isOpened()) {
			values = new Bundle(builder.parameters);
			values.putString("request", String.valueOf(1000 + SENT_REQUESTS.size()));
			SENT_REQUESTS.add(values);
		} else {
			error = new FacebookAuthorizationException("Session is not open");
		}
		if (builder.listener != null) {
			builder.listener.onComplete(values, error);
		}
	}
}
