/*
 * Wraps the Facebook SDK in a lazily created singleton that issues Graph API requests and reports
 * the results to the rest of the app as local broadcasts. Each request runs asynchronously. On
 * success its callback first stores the result where a getter exposes it (the profile or the
 * business ids). It then broadcasts an intent whose action is one of the k-constants and whose
 * extras carry the error and the JSON body as strings. Observers register for those actions with
 * LocalBroadcastManager and can read the stored values through the getters once notified. Logout
 * broadcasts with no response at all.
 */
package com.bridatro.starstrikers.Facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.bridatro.starstrikers.Application.App;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookController {

    private static void initInstance() {
        if (instance == null) {
            instance = new FacebookController();
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized FacebookController getInstance() {
        if (instance == null) initInstance();
        return instance;
    }

    private static FacebookController instance;
    public static final String kFacebookLogin = "facebooklogin";
    public static final String kFacebookBusinessIds = "facebookbusinessids";
    public static final String kFacebookFriends = "facebookfriends";
    public static final String kFacebookLogout = "facebooklogout";

    private JSONObject aboutMe;
    private FacebookController() {

    }

    private JSONArray myIds;

    /**
     * The intent action is the request type. "error" carries the response error, and "object" and
     * "array" carry the JSON bodies serialized to strings, each added only when present. A null
     * response, as on logout, sends the bare action.
     */
    private void notifyObservers(String type, GraphResponse response) {
        Intent i = new Intent(type);
        if (response != null) {
            i.putExtra("error", response.getError());
            if (response.getJSONObject() != null) i.putExtra("object", response.getJSONObject().toString());
            if (response.getJSONArray() != null) i.putExtra("array", response.getJSONArray().toString());
        }
        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(i);
    }

    public boolean isFacebookLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return (accessToken != null);
    }

    public void getAppFriends() {
        GraphRequest request = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                "me/friends",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // Only error-free responses are broadcast; on error no intent is sent.
                        if (response.getError() == null) notifyObservers(kFacebookFriends, response);
                    }
                });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "installed,id,name");
        // Requests up to 1000 friends in one page, with the installed, id and name fields for
        // each.
        parameters.putString("limit", "1000");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public void facebookLogout() {
        LoginManager.getInstance().logOut();
        notifyObservers(kFacebookLogout, null);
    }

    public JSONObject getAboutMe() {
        return aboutMe;
    }

    public void requestMe() {

        // With no current access token nothing is requested and no broadcast follows.
        if (isFacebookLoggedIn()) {
            GraphRequest request = GraphRequest.newGraphPathRequest(
                    AccessToken.getCurrentAccessToken(),
                    "me",
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            if(response.getError() == null){
                                // aboutMe is stored before the broadcast, so a kFacebookLogin
                                // receiver can already read it through getAboutMe.
                                aboutMe = response.getJSONObject();
                                notifyObservers(kFacebookLogin, response);
                            }
                        }
                    });

            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,first_name,last_name,email,age_range");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    public JSONArray getMyIds() {
        return myIds;
    }

    public void requestIdentifiers() {

        if (AccessToken.getCurrentAccessToken() != null) {
            GraphRequest request = GraphRequest.newGraphPathRequest(
                    AccessToken.getCurrentAccessToken(),
                    "me/ids_for_business?limit=1000",
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            if (response.getError() == null) {
                                try {
                                    // The ids come from the "data" array of the response object.
                                    // If that array is absent, the JSONException is printed, myIds
                                    // stays unchanged and no broadcast is sent.
                                    myIds = response.getJSONObject().getJSONArray("data");
                                    notifyObservers(kFacebookBusinessIds, response);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

            Bundle parameters = new Bundle();
            parameters.putString("fields", "");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    public void shareLinkContent(Map<String, String> payload) {

        // Reads the "link", "title" and "desc" entries of payload for the shared URL, title and
        // description.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(payload.get("link")))
                .setContentTitle(payload.get("title"))
                .setContentDescription( payload.get("desc"))
                .build();

        // ShareDialog needs an Activity, so this cast requires App.getContext to return one; any
        // other context throws ClassCastException.
        ShareDialog shareDialog = new ShareDialog(((Activity)App.getContext()));
        shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);

    }
}
