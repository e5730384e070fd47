// Stand-in for the Facebook Android SDK 3.0 (com.facebook.Session): a sign-in session with no login
// screen and no network. Opening it grants at once a token made here; every state change goes to
// its StatusCallback.
package com.facebook;

import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private final String m_applicationId;
	private final StatusCallback m_callback;
	private SessionState m_state = SessionState.CREATED;
	private String m_accessToken = null;

	/**
	 * This constructor is package-private in this stub, whereas the SDK's Session has a public
	 * constructor that takes a Context.
	 */
	Session(String applicationId, StatusCallback callback) {
		m_applicationId = applicationId;
		m_callback = callback;
	}

	public SessionState getState() {
		return m_state;
	}

	public boolean isOpened() {
		return m_state.isOpened();
	}

	/** null unless the session is open. */
	public String getAccessToken() {
		return m_accessToken;
	}

	void openForPublish() {
		m_accessToken = "standin-" + UUID.randomUUID();
		setState(SessionState.OPENED);
	}

	public void close() {
		m_accessToken = null;
		setState(SessionState.CLOSED);
	}

	private void setState(SessionState state) {
		m_state = state;
		if (m_callback != null) {
			m_callback.call(this, state, null);
		}
	}
}
