// Stand-in for the Facebook Android SDK 3.0 (com.facebook.FacebookRequestError): why a Graph request failed.
package com.facebook;

public final class FacebookRequestError {

	private final String m_errorMessage;

	FacebookRequestError(String errorMessage) {
		m_errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "FacebookRequestError: " + m_errorMessage;
	}
}
