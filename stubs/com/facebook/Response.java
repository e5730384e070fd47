// Stand-in for the Facebook Android SDK 3.0 (com.facebook.Response): the answer to a Graph request,
// either a graph object or an error.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

	private final GraphObject m_graphObject;
	private final FacebookRequestError m_error;

	Response(GraphObject graphObject, FacebookRequestError error) {
		m_graphObject = graphObject;
		m_error = error;
	}

	/** null when the request failed. */
	public GraphObject getGraphObject() {
		return m_graphObject;
	}

	/** null when the request succeeded. */
	public FacebookRequestError getError() {
		return m_error;
	}
}
