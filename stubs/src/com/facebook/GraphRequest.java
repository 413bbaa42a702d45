/* Stand-in for the Facebook SDK (a sign-in and share service that is not served here): written
 * from this app's calls only. See README.md. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers the graph paths this app asks for from the signed-in account: "me" (the profile, only
 * the fields asked for), "me/ids_for_business" (the account's id) and "me/friends" (the other
 * Facebook accounts that signed in on this device). The callback runs on the main thread.
 */
public class GraphRequest {
    private static final List<AccessToken> knownAccounts = new ArrayList<>();

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    /**
     * Called when an account signs in, so that it is a friend of the accounts that sign in later.
     */
    static synchronized void remember(AccessToken token) {
        for (AccessToken known : knownAccounts) {
            if (known.getUserId().equals(token.getUserId())) return;
        }
        knownAccounts.add(token);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final GraphResponse response = execute();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response);
            }
        });
    }

    private GraphResponse execute() {
        if (accessToken == null || AccessToken.getCurrentAccessToken() == null) {
            return new GraphResponse(null, null, new FacebookRequestError("No signed-in Facebook account"));
        }
        try {
            String path = graphPath.split("\\?")[0];
            if (path.equals("me")) {
                JSONObject me = new JSONObject();
                JSONObject profile = accessToken.getProfile();
                for (String field : parameters.getString("fields", "id").split(",")) {
                    if (profile.has(field)) me.put(field, profile.get(field));
                }
                return new GraphResponse(me, null, null);
            } else if (path.equals("me/ids_for_business")) {
                JSONArray ids = new JSONArray().put(new JSONObject().put("id", accessToken.getUserId()));
                return new GraphResponse(new JSONObject().put("data", ids), null, null);
            } else if (path.equals("me/friends")) {
                JSONArray friends = new JSONArray();
                synchronized (GraphRequest.class) {
                    for (AccessToken known : knownAccounts) {
                        if (!known.getUserId().equals(accessToken.getUserId())) {
                            friends.put(new JSONObject().put("id", known.getUserId())
                                    .put("name", known.getProfile().optString("first_name") + " " + known.getProfile().optString("last_name"))
                                    .put("installed", true));
                        }
                    }
                }
                return new GraphResponse(new JSONObject().put("data", friends), null, null);
            }
            return new GraphResponse(null, null, new FacebookRequestError("Unknown path " + graphPath));
        } catch (JSONException e) {
            return new GraphResponse(null, null, new FacebookRequestError(e.getMessage()));
        }
    }
}
