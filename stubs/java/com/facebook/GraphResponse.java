/* Stand-in for the Facebook SDK's GraphResponse: a JSON body, or without one an error. */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject json;
    private final FacebookRequestError error;

    GraphResponse(JSONObject json) {
        this.json = json;
        this.error = (json == null) ? new FacebookRequestError("Graph API unavailable") : null;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "GraphResponse(" + (error != null ? error : json) + ")";
    }
}
