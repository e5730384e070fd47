// Stand-in for the Facebook Android SDK 3.0 (com.facebook.FacebookActivity): an Activity base that
// keeps one Session and reports its state changes to onSessionStateChange. Opening for publish signs
// in at once, with no login screen and no network.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;

public class FacebookActivity extends Activity {

	private Session m_session = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/** Called on every state change of the current session. */
	protected void onSessionStateChange(SessionState state, Exception exception) {
	}

	/** null until a session is opened. */
	protected final Session getSession() {
		return m_session;
	}

	protected final boolean isSessionOpen() {
		return m_session != null && m_session.isOpened();
	}

	/** null when there is no session. */
	protected final SessionState getSessionState() {
		return m_session == null ? null : m_session.getState();
	}

	/** A closed or missing session is replaced by a new one; it then ends in onSessionStateChange(OPENED, null). */
	protected final void openSessionForPublish(String applicationId, List<String> permissions) {
		if (m_session == null || m_session.getState().isClosed()) {
			m_session = new Session(applicationId, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (session == m_session) {
						onSessionStateChange(state, exception);
					}
				}
			});
		}
		m_session.openForPublish();
	}
}
