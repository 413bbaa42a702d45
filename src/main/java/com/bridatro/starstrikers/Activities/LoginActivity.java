/*
 * Offers the sign-in choices and runs the Facebook sign-in against the app's own server. The SDK
 * success callback calls requestMe. When the kFacebookLogin broadcast arrives, the receiver
 * requests business-scoped ids, and when kFacebookBusinessIds arrives it posts those ids to
 * "addLogin". A code 0 reply stores the session, registers for notifications, requests home data
 * and closes the screen; code 2 posts the Facebook profile to "addUser", whose reply is handled
 * the same way. The other providers go through RegistrationManager, while sign in and registration
 * open their own activities.
 */
package com.bridatro.starstrikers.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.bridatro.starstrikers.BuildConfig;
import com.bridatro.starstrikers.Config.Utils;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.Data.RequestManager;
import com.bridatro.starstrikers.Facebook.FacebookController;
import com.bridatro.starstrikers.Gigya.RegistrationManager;
import com.bridatro.starstrikers.LoadingView.LoadingView;
import com.bridatro.starstrikers.Notifications.NotificationUtils;
import com.bridatro.starstrikers.R;
import com.gigya.socialize.android.GSAPI;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity
{
    /**
     * Routes activity results to the Facebook SDK; it is created in onCreate, so onActivityResult
     * depends on onCreate having run first.
     */
    private CallbackManager         callbackManager;
    /**
     * Taken from the launching intent's "submitting" extra (false when absent) and passed on
     * unchanged to RegisterActivity.
     */
    private boolean                 submitting;

    /**
     * Drives the Facebook flow: "facebooklogin" fetches the scoped ids, and "facebookbusinessids"
     * sends them to the server. It is registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver mFacebookReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            // Logged in ok
            if (intent.getAction().equals(FacebookController.kFacebookLogin))
            {
                // The spinner is dismissed and shown again at once, so it stays up through the id
                // request that follows.
                LoadingView.dismiss();
                Log.v("FACEBOOK", "Login Success");

                LoadingView.show(false);
                FacebookController.getInstance().requestIdentifiers();
            }
            // Got the business scoped identifiers
            else if (intent.getAction().equals(FacebookController.kFacebookBusinessIds))
            {
                LoadingView.dismiss();
                Log.v("FACEBOOK", "Got scoped ids");

                // The ids are passed on as a JSON array and sent to the server as its string form.
                JSONArray ids = FacebookController.getInstance().getMyIds();
                attemptFbLogin(ids);
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The Gigya SDK gets the permission results first; results it does not handle get no
        // further processing here.
        GSAPI gsapi = GSAPI.getInstance();
        if (gsapi.handleAndroidPermissionsResult(requestCode, permissions, grantResults))
        {
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This forwarding lets the result of the Facebook login screen reach the callback
        // registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        submitting = getIntent().getBooleanExtra("submitting", false);

        // The set of sign in buttons depends on the build configuration
        if (BuildConfig.FLAVOR.equalsIgnoreCase("daznConfig"))
        {
            findViewById(R.id.facebookBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.twitterBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.lineBtn).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.twitterBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.facebookBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.googleBtn).setVisibility(View.VISIBLE);
        }

        TextView    loginMsg1   = (TextView)findViewById(R.id.loginMsg1);
        // A missing "prize" extra gives 0; the amount is grouped for the locale, so 10000 shows as
        // "10,000" in an English locale, and then put into the sign-up message.
        int         prize       = getIntent().getIntExtra("prize", 0);
        String      msg1        = String.format(Locale.getDefault(), getString(R.string.signUpNowToWin),
                                                NumberFormat.getNumberInstance(Locale.getDefault()).format(prize));
        loginMsg1.setText(msg1);

        callbackManager = CallbackManager.Factory.create();
        // Only a successful SDK login moves the flow on; cancel and error show a toast and leave
        // the user on this screen.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                FacebookController.getInstance().requestMe();
            }

            @Override
            public void onCancel() {
                Utils.showToast("Cancelled");
            }

            @Override
            public void onError(FacebookException exception) {
                Utils.showToast(exception.getLocalizedMessage());
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // One receiver is registered twice, once for each action, and the single unregister call
        // in onPause removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mFacebookReceiver, new IntentFilter(FacebookController.kFacebookLogin));
        LocalBroadcastManager.getInstance(this).registerReceiver(mFacebookReceiver, new IntentFilter(FacebookController.kFacebookBusinessIds));
    }

    public void onPause()
    {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFacebookReceiver);
    }

    public void closeBtnPressed(View v)
    {
        finish();
    }

    public void loginPressed(View v)
    {
        startActivity(new Intent(this, SignInActivity.class));
    }

    public void facebookLoginPressed(View v)
    {
        // Each social button passes only its provider name string to RegistrationManager.
        RegistrationManager.getInstance().loginWithProvider("facebook");
    }

    public void twitterLoginPressed(View v)
    {
        RegistrationManager.getInstance().loginWithProvider("twitter");
    }

    public void googleLoginPressed(View v)
    {
        RegistrationManager.getInstance().loginWithProvider("googleplus");
    }

    public void lineLoginPressed(View v)
    {
        RegistrationManager.getInstance().loginWithProvider("line");
    }

    public void registerPressed(View v)
    {
        Intent  intent = new Intent(this, RegisterActivity.class);
        // The submitting flag goes through so the registration screen gets the same value this
        // screen was launched with.
        intent.putExtra("submitting", submitting);
        startActivity(intent);
    }

    private void attemptFbLogin(JSONArray ids)
    {
        // Attempt to login to our service
        LoadingView.show(false);
        // The app id and the ids for business are posted together; the spinner shown above is
        // dismissed in both response callbacks.
        RequestParams   params  = new RequestParams();
        params.put("appid", Utils.getAppId());
        params.put("idsforbusiness", ids.toString());

        RequestManager.post("addLogin", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                LoadingView.dismiss();
                try
                {
                    // A body that is not valid JSON is handled as a null response, which shows an
                    // alert with no text.
                    JSONObject response = new JSONObject(new String(responseBody));
                    handleFbLoginRequest(response);
                }
                catch (JSONException e)
                {
                    handleFbLoginRequest(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                LoadingView.dismiss();
                // A transport failure shows the error's message and leaves the user on this
                // screen.
                Utils.showSimpleAlert(error.getLocalizedMessage());
            }

        });
    }

    private void handleFbLoginRequest(JSONObject response)
    {
        if (response != null)
        {
            // A missing code reads as -1 and so falls into the generic alert branch; code 0 also
            // needs a data object to count as a login.
            int responseCode = response.optInt("code", -1);
            String msg = response.optString("msg", "");
            JSONObject data = response.optJSONObject("data");
            if (responseCode == 0 && data != null)
            {
                // OK, so a successful login
                String sessionId = data.optString("sessionid", "");
                // Missing fields fall back to an empty session id and a user id of 0.
                int userId = data.optInt("userid", 0);
                Utils.setSession(sessionId, userId);

                NotificationUtils.registerForRemoteNotifications();

                // Request home data now
                DataModel.getInstance().getData(DataModel.Requests.eHomeRequest, null, true);

                // The screen closes only after the session is stored and the home request has been
                // issued.
                finish();

            }
            else if (responseCode == 2)
            {
                // unregistered
                fbRegistration();
            }
            else
            {
                // Something unknown came back
                int stringId = getResources().getIdentifier(response.optString("localised_msg", ""),
                        "string",
                        getApplicationContext().getPackageName());
                // getIdentifier returns 0 when "localised_msg" names no string resource, including
                // when that field is absent, and the server's plain msg is shown instead.
                if (stringId != 0)
                {
                    Utils.showSimpleAlert(getString(stringId));
                }
                else
                {
                    Utils.showSimpleAlert(msg);
                }
            }
        }
        else
        {
            // A reply that could not be parsed shows an alert with no text.
            Utils.showSimpleAlert("");
        }
    }

    private void fbRegistration()
    {
        // Builds the sign-up request from the Facebook profile cached by FacebookController,
        // adding the app id.
        LoadingView.show(false);
        JSONObject userFb = FacebookController.getInstance().getAboutMe();
        RequestParams   params  = new RequestParams();
        params.put("fbuserid", userFb.optString("id"));
        params.put("firstname", userFb.optString("first_name"));
        params.put("lastname", userFb.optString("last_name"));
        params.put("email", userFb.optString("email"));
        params.put("appid", Utils.getAppId());
        // Locale.US keeps the minimum age from the profile's age_range object in ASCII digits.
        params.put("fbminage", String.format(Locale.US, "%d", userFb.optJSONObject("age_range").optInt("min")));
        // The picture URL is built from the Facebook user id, so it needs no separate image
        // lookup.
        params.put("imageurl", String.format(Locale.getDefault(), "https://graph.facebook.com/%s/picture?type=large", userFb.optString("id")));

        RequestManager.post("addUser", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                LoadingView.dismiss();
                try
                {
                    JSONObject response = new JSONObject(new String(responseBody));
                    handleFbRegistration(response);
                }
                catch (JSONException e)
                {
                    handleFbRegistration(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                // Like the login request, a transport failure shows the error's message.
                LoadingView.dismiss();
                Utils.showSimpleAlert(error.getLocalizedMessage());
            }

        });

    }

    /**
     * Works like handleFbLoginRequest, except that code 2 has no special case and an unparsed
     * reply shows the registration-failed string.
     */
    private void handleFbRegistration(JSONObject response)
    {
        if (response != null)
        {
            int responseCode = response.optInt("code", -1);
            String msg = response.optString("msg", "");
            JSONObject data = response.optJSONObject("data");
            if (responseCode == 0 && data != null)
            {
                // OK, so a successful login
                String sessionId = data.optString("sessionid", "");
                int userId = data.optInt("userid", 0);
                Utils.setSession(sessionId, userId);

                NotificationUtils.registerForRemoteNotifications();

                // Request home data now
                DataModel.getInstance().getData(DataModel.Requests.eHomeRequest, null, true);

                finish();
            }
            else
            {
                // Something unknown came back
                int stringId = getResources().getIdentifier(response.optString("localised_msg", ""),
                        "string",
                        getApplicationContext().getPackageName());
                if (stringId != 0)
                {
                    Utils.showSimpleAlert(getString(stringId));
                }
                else
                {
                    Utils.showSimpleAlert(msg);
                }
            }
        }
        else
            Utils.showSimpleAlert(getString(R.string.facebook_registration_failed));
    }

}
