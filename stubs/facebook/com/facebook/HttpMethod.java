// Stand-in for the Facebook Android SDK 3.x HttpMethod: the HTTP verbs, whose names the app sends to its own server.
package com.facebook;

/**
 * Only GET and POST here, unlike the SDK's enum, which also has DELETE.
 */
public enum HttpMethod {
	GET, POST
}
