// Stand-in for the Facebook Android SDK 3.x Request: answers from the test's account and keeps the posts instead of sending them.
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/** Test hook: the posts that went out, oldest first. */
	public static final List<Request> POSTED = new ArrayList<Request>();

	private final Session session;
	private final String graphPath;
	private final GraphObject graphObject;
	private final Callback callback;

	private Request(Session session, String graphPath, GraphObject graphObject, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.graphObject = graphObject;
		this.callback = callback;
	}

	/** The callback runs at once, with the account when the session is open and null otherwise. */
	public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
		callback.onCompleted(session != null && session.isOpened() ? Session.account : null, new Response());
	}

	public static Request newPostRequest(Session session, String graphPath, GraphObject graphObject, Callback callback) {
		return new Request(session, graphPath, graphObject, callback);
	}

	/** Posts only through an open session holding publish_actions; the callback runs at once. */
	public void executeAsync() {
		// Without an open session holding publish_actions, the post is dropped silently and the
		// callback's Response carries no error; the SDK would send the request and report the
		// Graph API's error in the Response.
		if (session != null && session.isOpened() && session.getPermissions().contains("publish_actions")) {
			POSTED.add(this);
		}
		if (callback != null) {
			callback.onCompleted(new Response());
		}
	}

	public String getGraphPath() {
		return graphPath;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}
}
