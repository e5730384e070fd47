// Stand-in for the Facebook Android SDK 3.0 (com.facebook.model.GraphObject): a Graph answer over a JSONObject.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {

	/**
	 * Only getInnerJSONObject is here; the SDK's GraphObject also has getProperty and asMap.
	 */
	JSONObject getInnerJSONObject();

	final class Factory {

		public static GraphObject create(final JSONObject json) {
			return new GraphObject() {
				@Override
				public JSONObject getInnerJSONObject() {
					return json;
				}
			};
		}
	}
}
