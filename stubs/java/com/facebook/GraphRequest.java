/* Stand-in for the Facebook SDK's GraphRequest: no Graph API answers here, so each request completes (posted
   to the main looper) with an error response unless a test has set a JSON body for its graph path
   ("me", "me/friends", or the path the caller gives). Each request sent is logged under "GraphRequest". */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {
    private static final Map<String, JSONObject> responses = new HashMap<>();
    private final String graphPath;
    private final Callback callback;
    private HttpMethod httpMethod;
    private Bundle parameters;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, r -> callback.onCompleted(r.getJSONObject(), r));
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", null, HttpMethod.GET,
                r -> callback.onCompleted(r.getJSONObject() != null ? r.getJSONObject().optJSONArray("data") : null, r));
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
    }

    public static GraphRequest newDeleteObjectRequest(AccessToken accessToken, String id, Callback callback) {
        return new GraphRequest(accessToken, id, null, HttpMethod.DELETE, callback);
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        Log.i("GraphRequest", httpMethod + " " + graphPath + " " + parameters);
        GraphResponse response = new GraphResponse(responses.get(graphPath));
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
    }

    // Test setter: requests for graphPath then answer with body (null: the error response again).
    public static void setResponse(String graphPath, JSONObject body) {
        responses.put(graphPath, body);
    }
}
