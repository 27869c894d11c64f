// Stand-in for the Facebook Android SDK 3.x GraphObject: a Graph API object's properties, over a JSONObject.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	Object getProperty(String propertyName);

	final class Factory {
		private Factory() {
		}

		/** The object also answers as a GraphUser. */
		public static GraphObject create(final JSONObject json) {
			// The SDK's one-argument create gives only a GraphObject, never a GraphUser.
			return new GraphUser() {
				public Object getProperty(String propertyName) {
					return json.opt(propertyName);
				}

				public String getId() {
					return json.optString("id", null);
				}

				public String getName() {
					return json.optString("name", null);
				}

				public String getUsername() {
					return json.optString("username", null);
				}
			};
		}
	}
}
