// Stand-in for the Facebook SDK (a sign-in service that can't be had here): only the members the app calls.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphResponse {
    private final String body;

    GraphResponse(String body) {
        this.body = body;
    }

    /** The answer as a JSON object, or null when it is none. */
    public JSONObject getJSONObject() {
        try {
            return body == null ? null : new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }
}
