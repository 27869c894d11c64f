// Stand-in for the Facebook Android SDK 3.x Response: the outcome of a Request (the app reads nothing from it).
package com.facebook;

/**
 * Empty here; the SDK's Response carries the returned GraphObject and any error.
 */
public class Response {
	Response() {
	}
}
