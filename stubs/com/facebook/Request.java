// Stand-in for the Facebook Android SDK 3.0 (com.facebook.Request): a Graph request served here instead
// of by the Graph service. Only "POST me/photos" is served: with an open session and "picture" bytes,
// it writes the picture (picture.jpg) and the "caption" (caption.txt, UTF-8) to a new folder
// <java.io.tmpdir>/facebook-standin/me/photos/<id>/ and answers {"id":"<id>"}. Anything else answers an error.
package com.facebook;

import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session m_session;
	private final String m_graphPath;
	private final Bundle m_parameters;
	private final HttpMethod m_httpMethod;
	private final Callback m_callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		m_session = session;
		m_graphPath = graphPath;
		m_parameters = parameters == null ? new Bundle() : parameters;
		m_httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		m_callback = callback;
	}

	/** Runs the requests off the main thread, then calls their callbacks on the main thread. */
	public static void executeBatchAsync(final Request... requests) {
		new AsyncTask<Void, Void, Response[]>() {
			@Override
			protected Response[] doInBackground(Void... params) {
				Response[] responses = new Response[requests.length];
				for (int i = 0; i < requests.length; i++) {
					responses[i] = requests[i].serve();
				}
				return responses;
			}

			@Override
			protected void onPostExecute(Response[] responses) {
				for (int i = 0; i < requests.length; i++) {
					if (requests[i].m_callback != null) {
						requests[i].m_callback.onCompleted(responses[i]);
					}
				}
			}
		}.execute();
	}

	private Response serve() {
		if (m_session == null || !m_session.isOpened()) {
			return error("An active access token must be used");
		}
		if (m_httpMethod != HttpMethod.POST || !"me/photos".equals(m_graphPath)) {
			return error(m_httpMethod + " " + m_graphPath + " is not served by the stand-in");
		}
		byte[] picture = m_parameters.getByteArray("picture");
		if (picture == null) {
			return error("Requires upload file");
		}
		try {
			Path photos = new File(System.getProperty("java.io.tmpdir"), "facebook-standin/me/photos").toPath();
			Files.createDirectories(photos);
			Path post = Files.createTempDirectory(photos, "");
			Files.write(post.resolve("picture.jpg"), picture);
			String caption = m_parameters.getString("caption");
			if (caption != null) {
				Files.write(post.resolve("caption.txt"), caption.getBytes(StandardCharsets.UTF_8));
			}
			JSONObject json = new JSONObject();
			json.put("id", post.getFileName().toString());
			return new Response(GraphObject.Factory.create(json), null);
		} catch (Exception e) {
			return error(e.toString());
		}
	}

	private static Response error(String message) {
		return new Response(null, new FacebookRequestError(message));
	}
}
