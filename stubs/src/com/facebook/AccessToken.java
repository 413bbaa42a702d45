/* Stand-in for the Facebook SDK (a sign-in and share service that is not served here): written
 * from this app's calls only. See README.md. */
package com.facebook;

import org.json.JSONObject;

/**
 * The signed-in Facebook account: its user id and the profile that the graph stand-in answers
 * from. The Gigya stand-in sets it when a user signs in through Facebook.
 */
public class AccessToken {
    private static AccessToken current;

    private final String userId;
    private final JSONObject profile;

    public AccessToken(String userId, JSONObject profile) {
        this.userId = userId;
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
        if (token != null) GraphRequest.remember(token);
    }

    public String getUserId() {
        return userId;
    }

    JSONObject getProfile() {
        return profile;
    }
}
