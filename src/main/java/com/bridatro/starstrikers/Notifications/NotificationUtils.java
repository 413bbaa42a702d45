package com.bridatro.starstrikers.Notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bridatro.starstrikers.Application.App;
import com.bridatro.starstrikers.Config.Const;
import com.bridatro.starstrikers.Config.Utils;
import com.bridatro.starstrikers.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The registration ID is kept in the "gcmid" preferences file together with the app version code
 * it was obtained under.
 */
public class NotificationUtils {

    /**
     * Renaming these keys makes stored IDs unreadable, which forces a new registration.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";

    public static final String k_gcm_id = "gcmid";
    public static final String PROPERTY_REG_ID = "registration_id";

    // Check required Google services are available and do we have a registration id for push
    public static void registerForRemoteNotifications() {
        if (checkPlayServices()) {
            String regid = getRegistrationId();
            // An empty result means either nothing is stored or the version code changed. Both
            // cases cause a new registration.
            if (regid.isEmpty()) {
                registerInBackground();
            }
        } else {
            // When Play services is unavailable, nothing is stored and the user is not prompted. A
            // later call tries again.
            Log.v(Utils.class.getCanonicalName(), "*** Can't register for push notifictions ***");
        }
    }

    // Helper for clearing the push id stored on the device
    public static void clearPushRegid() {
        String regid = getRegistrationId();
        // Clearing writes "" instead of removing the key, and "" is what getRegistrationId treats
        // as absent. When the stored ID belongs to an older version code, it already reads as
        // absent, so nothing is written.
        if (!regid.isEmpty()) {
            final SharedPreferences prefs = App.getContext().getSharedPreferences(k_gcm_id, Context.MODE_PRIVATE);
            int appVersion = getAppVersion();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PROPERTY_REG_ID, "");
            editor.putInt(PROPERTY_APP_VERSION, appVersion);
            editor.apply();
        }
    }

    // Get the apps version code from package manager
    private static int getAppVersion() {
        try {
            PackageInfo packageInfo = App.getContext().getPackageManager()
                    .getPackageInfo(App.getContext().getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up this app's own package should not fail. If it does, the unchecked
            // exception reaches the caller.
            throw new RuntimeException("Could not get package name: " + e.getLocalizedMessage());
        }
    }

    // Check Google play services is available
    private static boolean checkPlayServices() {
        int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.getContext());
        // Any result other than SUCCESS, such as missing or outdated, counts as unavailable.
        return resultCode == ConnectionResult.SUCCESS;
    }

    // Check the version and return a previously stored registration id, if one isn't present,
    // this will return empty string to indicate a new one should be obtained
    private static String getRegistrationId() {
        final SharedPreferences prefs = App.getContext().getSharedPreferences(k_gcm_id, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.v(Utils.class.getCanonicalName(), "*** Push id not found ***");
            return "";
        }
        // An ID stored under a different version code is ignored. For example, stored under 12
        // with current 13 returns "" and triggers a new registration.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            Log.v(Utils.class.getCanonicalName(), "*** App version changed ***");
            return "";
        }
        return registrationId;
    }

    // Request a new registration id from Google
    private static void registerInBackground() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(App.getContext());
                    // register blocks on network I/O, which is why it runs inside doInBackground.
                    // On IOException nothing is stored, so the next registerForRemoteNotifications
                    // call tries again.
                    String aRegid = gcm.register(App.getContext().getString(R.string.push_sender_id));
                    if (aRegid != null) {
                        // The ID is stored only once the backend has taken it, so a send skipped
                        // for lack of connection or session, or a failed one, is tried again on
                        // the next call. Once stored, it is not sent again until it is cleared or
                        // the version code changes.
                        sendRegistrationIdToBackend(aRegid);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(null, null, null);
    }

    // Send the registration id to the backend API to be tied to our user
    private static void sendRegistrationIdToBackend(final String aRegid) {

        // Check we have a connection and session before this
        if (Utils.hasDataConnection(false) && Utils.hasSession(false)) {

            // A new request queue is created on each call. The listeners below run on the main
            // thread.
            RequestQueue queue = Volley.newRequestQueue(App.getContext());
            String req = Const.kBaseUrl() + "addPushToken";

            StringRequest stringRequest =
                new StringRequest(Request.Method.POST, req,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.v(Utils.class.getCanonicalName(), "*** Push id sent to backend ***");
                            Log.v(Utils.class.getCanonicalName(), response);
                            storeRegistrationId(aRegid);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.v(Utils.class.getCanonicalName(), "*** Push id failed to send to backend ***");
                        }
                    })
                {
                    @Override
                    protected Map<String,String> getParams()
                    {
                        // StringRequest posts these as a form-encoded body.
                        Map<String, String> params = new HashMap<>();
                        params.put("token", aRegid);
                        params.put("sessionid", Utils.getSession());
                        params.put("platform", "a");
                        return params;
                    }
                };

                queue.add(stringRequest);
        }
    }

    // Store the registration id and version
    private static void storeRegistrationId(String regId) {
        final SharedPreferences prefs = App.getContext().getSharedPreferences(k_gcm_id, Context.MODE_PRIVATE);
        int appVersion = getAppVersion();
        Log.v(Utils.class.getCanonicalName(), "*** App version changed ***");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // apply updates the in-memory preferences at once and writes to disk later, so an
        // immediate getRegistrationId already sees the new ID.
        editor.apply();
    }

}
