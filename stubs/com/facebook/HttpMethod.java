// Stand-in for the Facebook Android SDK 3.0 (com.facebook.HttpMethod): the method of a Graph request.
package com.facebook;

public enum HttpMethod {
	GET,
	/**
	 * The SDK's HttpMethod also has DELETE, which this stub lacks.
	 */
	POST
}
