/*
 * Drives sign-up and sign-in against both the app's own server and the Gigya accounts SDK, as a
 * single shared instance that also listens to the SDK's login and logout events. The login and
 * registration entry points first clear per-attempt state with reset. If an SDK session is still
 * valid, they log out and park the request, and onLogout replays it once the logout event arrives.
 * Server replies and SDK errors funnel into handleGigyaError, which stores the registration token
 * and then chooses between asking for more data, finalizing registration, linking accounts,
 * resending verification or showing a message. Successful sign-ins store the app session and then
 * start the data load and show the landing view; a friends list is cached and announced by local
 * broadcast.
 */
package com.bridatro.starstrikers.Gigya;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.FacebookSdk;
import com.bridatro.starstrikers.Activities.CompleteRegistrationActivity;
import com.bridatro.starstrikers.Application.App;
import com.bridatro.starstrikers.Config.Const;
import com.bridatro.starstrikers.Config.Utils;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.Data.RequestManager;
import com.bridatro.starstrikers.Facebook.FacebookController;
import com.bridatro.starstrikers.LoadingView.LoadingView;
import com.bridatro.starstrikers.Notifications.NotificationUtils;
import com.bridatro.starstrikers.R;
import com.gigya.socialize.GSKeyNotFoundException;
import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.GSAPI;
import com.gigya.socialize.android.GSSession;
import com.gigya.socialize.android.event.GSAccountsEventListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the SDK's accounts event listener; the private constructor registers the instance, so
 * onLogin and onLogout reach this object only after getInstance has been called at least once.
 */
public class RegistrationManager implements GSAccountsEventListener {

    /**
     * Lazily created by initInstance, which only getInstance calls while holding the class lock.
     */
    static private RegistrationManager instance;
    /**
     * Action string of the local broadcast sent after loadUserFriends stores a new friends array;
     * the cached array can then be read with loadUserFriends(false).
     */
    static public String kGigyaFriendsLoaded = "gigyafriendsloaded";
    static private String TAG = RequestManager.class.getCanonicalName();

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    static public synchronized RegistrationManager getInstance()
    {
        if (instance == null)
        {
            initInstance();
        }
        return instance;
    }

    /**
     * Provider parked by loginWithProvider while an old SDK session logs out; onLogout uses and
     * clears it. reset does not touch it, nor nativeLogin, aUserDetails or aImage, because these
     * must survive until the logout event.
     */
    private String loginProvider;
    private String email;
    private String password;
    /**
     * Login ID of the existing account to link, set by handleGigyaError's link branch; it becomes
     * the link dialog's title and is sent to accounts.linkAccounts.
     */
    private String gigyaLoginID;
    /**
     * Registration token captured from error replies in handleGigyaError. addPendingData,
     * finalizeRegistration, resendVerification and linkAccounts all send it, so it must be set
     * before those run.
     */
    private String regToken;
    /**
     * User info data from socialize.getUserInfo on a social login. It is sent as JSON to
     * addSocialLogin and supplies the fallback email for a password reminder.
     */
    private GSObject gigyaUser;
    /**
     * True only while a native login waits for the logout event; onLogout then replays
     * doNativeLogin with the stored email and password and clears it.
     */
    private boolean nativeLogin;
    /**
     * Set by loginWithProvider; requestUserInfo uses it to choose the social sign-in over the
     * native login after the SDK reports a login.
     */
    private boolean isSocial;
    /**
     * Cached result of loadUserFriends; null until the first successful fetch and again after
     * reset.
     */
    private JSONArray friends;
    /**
     * Blocks overlapping friends requests; the response callback clears it whatever the outcome.
     */
    private boolean requestingFriends;

    /**
     * Details from additionalDetailsEntered; signInWithGigyaUser forwards some of them (supports,
     * twitter, mobile, country) to the server.
     */
    private HashMap<String,String> additionalDetails;
    /**
     * Registration image and details parked by nativeRegistration during a logout; onLogout
     * submits them and then nulls both.
     */
    private File aImage;
    private HashMap<String,String> aUserDetails;

    /**
     * The repeated null check keeps a second call harmless; getInstance is the only caller and
     * already holds the class lock.
     */
    static private void initInstance()
    {
        if (instance == null)
        {
            // Create the instance
            instance = new RegistrationManager();
        }
    }

    // Constructor is 'private'
    private RegistrationManager()
    {
        GSAPI.getInstance().setAccountsEventListener(this);
    }

    /**
     * Clears the identity, token and cache fields at the start of each login or registration, so
     * data from an earlier attempt cannot carry into the next. requestingFriends and the actions
     * parked for onLogout are kept.
     */
    private void reset(){
        regToken = null;
        gigyaLoginID = null;
        email = null;
        password = null;
        additionalDetails = null;
        gigyaUser = null;
        isSocial = false;
        friends = null;
    }

    /**
     * A session counts only when the SDK returns one and reports it valid. An expired session is
     * treated as none, so callers skip the logout step and go straight to the request.
     */
    private boolean hasSession() {
        GSSession session = GSAPI.getInstance().getSession();
        Log.v(TAG, (session != null && session.isValid() ? "FOUND GIGYA SESSION" : "NO GIGYA SESSION AVAILABLE"));
        return session != null && session.isValid();
    }

    /**
     * Sends the extra details collected after a registration stopped for missing data, using the
     * stored regToken. On success it finalizes registration; an SDK error goes back through
     * handleGigyaError, which may ask for data again.
     */
    private void addPendingData(HashMap<String,String> details){
        LoadingView.show(false);
        GSObject params = new GSObject();
        params.put("regToken", regToken);
        // data carries the consent flags; profile is added only when buildJSONGigyaProfile found
        // at least one field.
        params.put("data", buildJSONGigyaData(details));
        String profile = buildJSONGigyaProfile(details);
        if (profile!=null) params.put("profile", profile);
        GSAPI.getInstance().sendRequest("accounts.setAccountInfo", params, new GSResponseListener() {
            @Override
            public void onGSResponse(String method, GSResponse response, Object context) {
                LoadingView.dismiss();
                try {
                    if (response.getErrorCode()==0) {
                        finalizeRegistration();
                    } else {
                        handleGigyaError(response, null);
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * Maps form keys to account data flags and parses each value with Boolean.parseBoolean, so
     * only a case-insensitive "true" gives true. Example: terms "true" and sendemail "yes" give
     * terms true and subscribe false. Returns null when none of the four keys is present.
     */
    private String buildJSONGigyaData(HashMap<String,String> details){
        HashMap<String,Boolean> vars = new HashMap<String,Boolean>();
        if (details.containsKey("terms")) vars.put("terms", Boolean.parseBoolean(details.get("terms")));
        if (details.containsKey("sendemail")) vars.put("subscribe", Boolean.parseBoolean(details.get("sendemail")));
        if (details.containsKey("betfredcontact")) vars.put("comms3rdparty", Boolean.parseBoolean(details.get("betfredcontact")));
        if (details.containsKey("sendpush")) vars.put("pushNotifications", Boolean.parseBoolean(details.get("sendpush")));
        return (vars.size()==0) ? null: new Gson().toJson(vars);
    }

    /**
     * Builds the profile JSON from email, dob and mobile. dob must split on "/" into exactly three
     * parts, taken as day, month and year: "07/03/1990" gives birthDay "07", birthMonth "03" and
     * birthYear "1990", while "1990-03-07" adds nothing. An empty mobile is skipped, and the
     * method returns null if no field was added.
     */
    private String buildJSONGigyaProfile(HashMap<String,String> details){
        HashMap<String,Object> vars = new HashMap<String,Object>();
        if (details.containsKey("email")) vars.put("email", details.get("email"));
        if (details.containsKey("dob")) {
            String[] components = details.get("dob").split("/");
            if (components.length==3) {
                vars.put("birthDay", components[0]);
                vars.put("birthMonth", components[1]);
                vars.put("birthYear", components[2]);
            }
        }
        if (details.containsKey("mobile")) {
            String mobile = details.get("mobile");
            if (mobile.length()>0) {
                HashMap<String,String> phone = new HashMap<String,String>();
                phone.put("type", "mobile");
                phone.put("number", mobile);
                // phones holds a single object with type and number, not a list.
                vars.put("phones", phone);
            }
        }
        return (vars.size()==0) ? null: new Gson().toJson(vars);
    }

    /**
     * Common end of every successful sign-in: starts the data model load, then shows the landing
     * view.
     */
    private void moveToNextScreen(){
        DataModel.getInstance().beginDataLoad();
        Utils.showLanding();
    }

    /**
     * Registers through the app server. With a live SDK session it first logs out and parks the
     * details and image; the addUser request is then sent from onLogout instead of here.
     */
    public void nativeRegistration(HashMap<String, String> userDetails, File image)
    {
        reset();
        if (hasSession())
        {
            aUserDetails = userDetails;
            aImage = image;
            GSAPI.getInstance().logout();
        }
        else
        {
            doNativeRegistration(userDetails, image);
        }
    }

    /**
     * Entry point for the extra fields requested by handleGigyaError. Keeping them in
     * additionalDetails lets a later social sign-in forward them to the server as well.
     */
    public void additionalDetailsEntered(HashMap<String, String> details){
        additionalDetails = details;
        addPendingData(details);
    }

    /**
     * Starts a social login. isSocial is set after reset so that it survives into requestUserInfo;
     * with a live session the provider is parked and the login runs from onLogout.
     */
    public void loginWithProvider(String provider)
    {
        reset();
        isSocial = true;
        if (hasSession()) {
            loginProvider = provider;
            GSAPI.getInstance().logout();
        } else {
            // Any exception from doLoginWithProvider, such as a failed cast of the app context to
            // Activity, is only printed, so no login dialog or alert appears.
            try {
                doLoginWithProvider(provider);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The credentials are stored after reset because onLogout, requestUserInfo and
     * resendLoginRequestWithPassword read them later from the fields.
     */
    public void nativeLogin(String aEmail, String aPassword)
    {
        reset();
        email = aEmail;
        password = aPassword;
        if (hasSession())
        {
            nativeLogin = true;
            GSAPI.getInstance().logout();
        }
        else
        {
            doNativeLogin(email, password, null);
        }
    }

    /**
     * Posts the current app session id to addSyncUser, but only when an app session exists; the
     * result is only logged, so a failure goes unnoticed by the user.
     */
    public void syncUser(){
        if(Utils.hasSession(false)) {
            RequestParams dict = new RequestParams();
            dict.put("sessionid",Utils.getSession());
            RequestManager.post("addSyncUser", dict, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.v(TAG, "Gigya - sync user success");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.v(TAG, "Gigya - sync user failure");
                }
            });
        }
    }

    /**
     * Returns the cached array unless reload is true. Otherwise it starts a fetch and returns null
     * at once, and the new array arrives later through the kGigyaFriendsLoaded broadcast. No
     * request starts while one is already in flight or without a valid SDK session.
     */
    public JSONArray loadUserFriends(boolean reload) {
        if (friends!=null && !reload){
            return friends;
        }
        else if (!requestingFriends && hasSession()) {
            Log.v(TAG, "GIGYA - attempting loadUserFriends");
            LoadingView.show(true);
            requestingFriends = true;
            GSObject params = new GSObject();
            // Restricts the returned list to friends who are also users of this site.
            params.put("siteUsersOnly", true);
            GSAPI.getInstance().sendRequest("socialize.getFriendsInfo", params, new GSResponseListener() {
                @Override
                public void onGSResponse(String method, GSResponse response, Object context) {
                    LoadingView.dismiss();
                    requestingFriends = false;
                    try {
                        // SUCCESSFUL ================================================================================================
                        if (response.getErrorCode() == 0) {
                            Log.v(TAG, "GIGYA - loadUserFriends success");
                            // A success without data leaves the cache unchanged and sends no
                            // broadcast.
                            if (response.hasData()) {
                                // getJSONArray throws when "friends" is missing; the catch below
                                // prints it and the old cache stays.
                                JSONObject obj = new JSONObject(response.getResponseText());
                                friends = obj.getJSONArray("friends");
                                LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(new Intent(kGigyaFriendsLoaded));
                            }
                        }
                        // FAILED ====================================================================================================
                        else {
                            Log.v(TAG, "GIGYA - loadUserFriends failure");
                            handleGigyaError(response, null);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, null);
        }
        return null;
    }

    /**
     * Connects another social provider to the current SDK account, only when a session is valid.
     * On success it forces a friends reload so that the cache covers the new connection.
     */
    public void addConnectionToProvider(String provider, Activity activity)
    {
        if (hasSession()) {
            Log.v(TAG, "GIGYA - attempting addConnectionToProvider");
            LoadingView.show(false);
            GSObject params = new GSObject();
            params.put("provider",provider);
            GSAPI.getInstance().addConnection(activity, params, new GSResponseListener() {
                @Override
                public void onGSResponse(String method, GSResponse response, Object context) {
                    LoadingView.dismiss();
                    try {
                        // SUCCESSFUL ================================================================================================
                        if (response.getErrorCode() == 0) {
                            Log.v(TAG, "GIGYA - addConnectionToProvider success");
                            loadUserFriends(true); // reload any friend data
                        }
                        // FAILED ====================================================================================================
                        else {
                            Log.v(TAG, "GIGYA - addConnectionToProvider failure");
                            handleGigyaError(response, null);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, null);
        }
    }

    /**
     * Builds a multipart post to addUser: appid, an optional JPEG image, every caller detail, then
     * the device fields. A missing image file is only logged, and registration goes ahead without
     * the image.
     */
    private void doNativeRegistration(HashMap<String, String> UserDetails, File image)
    {
        RequestParams dict = new RequestParams();
        dict.put("appid",Utils.getAppId());
        if(image != null) {
            try {
                dict.put("image",image,"image/jpg");
            }
            catch(FileNotFoundException e) {
                Log.v(TAG, "File not found");
            }
        }

        Set set = UserDetails.entrySet();
        Iterator it = set.iterator();
        while(it.hasNext()){
            Map.Entry pair = (Map.Entry)it.next();
            dict.put((String)pair.getKey(), pair.getValue());
        }
        set = standardExtraDetails().entrySet();
        it = set.iterator();
        while(it.hasNext()){
            Map.Entry pair = (Map.Entry)it.next();
            dict.put((String)pair.getKey(), pair.getValue());
        }
        LoadingView.show(false);
        // Both outcomes end in handleRegistrationComplete; it dismisses the loader again, which is
        // harmless after the dismiss here.
        RequestManager.post("addUser", dict, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                Log.v(TAG, "GIGYA - doNativeRegistration success");
                LoadingView.dismiss();
                handleRegistrationComplete(bytes);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Log.v(TAG, "GIGYA - doNativeRegistration failure");
                LoadingView.dismiss();
                // Transport failures pass null, which handleRegistrationComplete turns into the
                // generic registration-failed alert; any body sent with the failure is ignored.
                handleRegistrationComplete(null);
            }
        });
    }

    /**
     * Interprets the addUser reply, which must hold an integer code and, on success, a data
     * object. A gigyaerror inside data takes priority over code, so even code 0 can lead into
     * handleGigyaError's flows. Any JSON problem, including a missing code, shows the generic
     * registration-failed alert.
     */
    private void handleRegistrationComplete(byte[] bytes) {
        LoadingView.dismiss();
        if(bytes != null) {
            try {
                JSONObject response = new JSONObject(new String(bytes));
                int responseCode = response.getInt("code");
                JSONObject dict = response.optJSONObject("data");
                if (dict!=null && dict.has("gigyaerror") && !dict.isNull("gigyaerror"))
                {
                    handleGigyaError(null, dict.getJSONObject("gigyaerror"));
                }
                else if(responseCode == 0) {
                    // A success without its data object is handled as a reply that failed to parse.
                    if (dict == null) throw new JSONException("no data");
                    // A missing sessionid or userid falls back to "" and 0 rather than failing.
                    Utils.setSession(dict.optString("sessionid", ""), dict.optInt("userid", 0));
                    String gigyaToken = dict.optString("gigyatoken", null);
                    String gigyaSecret = dict.optString("gigyasecret", null);
                    // The SDK session is created only if both token and secret came back;
                    // otherwise only the app session is set.
                    createGigyaSession(gigyaToken, gigyaSecret);
                    NotificationUtils.registerForRemoteNotifications();
                    Tracker mTracker = App.getTracker();
                    // Counts a manual registration in analytics before leaving the screen.
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Registration").setAction("Manual").setValue(1).build());
                    moveToNextScreen();
                } else {
                    // localised_msg is looked up as the name of a string resource. getIdentifier
                    // returns 0 when no such resource exists, for example for an empty name, and
                    // the raw msg is shown instead.
                    int stringId = App.getContext().getResources().getIdentifier(response.optString("localised_msg",""), "string", FacebookSdk.getApplicationContext().getPackageName());
                    if (stringId != 0) {
                        Utils.showSimpleAlert(App.getContext().getString(stringId));
                    } else {
                        Utils.showSimpleAlert(response.optString("msg", ""));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Utils.showSimpleAlert(App.getContext().getString(R.string.regfailed));
            }
        } else {
            Utils.showSimpleAlert(App.getContext().getString(R.string.regfailed));
        }
    }

    /**
     * Device fields sent with every server login and registration: the manufacturer as model, the
     * SDK level as deviceos (API 26 gives "Android 26"), the model name as deviceversion, and the
     * Android ID as gid.
     */
    private HashMap<String,Object> standardExtraDetails()
    {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("model", Build.MANUFACTURER);
        dict.put("deviceos",String.format(Locale.getDefault(), "Android %d", Build.VERSION.SDK_INT));
        dict.put("deviceversion", Build.MODEL);
        dict.put("gid", Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        return dict;
    }

    /**
     * Posts the credentials and device fields to addLogin. fitPassword is sent only on the retry
     * made from the password dialog after the server answered code 10.
     */
    private void doNativeLogin(String email, String password, String fitPassword)
    {
        LoadingView.show(false);
        RequestParams dict = new RequestParams();
        dict.put("email",email);
        dict.put("password",password);
        dict.put("appid", Utils.getAppId());
        if (fitPassword!=null){
            dict.put("fitpassword", fitPassword);
        }
        Set set = standardExtraDetails().entrySet();
        Iterator it = set.iterator();
        while(it.hasNext()){
            Map.Entry pair = (Map.Entry)it.next();
            dict.put((String)pair.getKey(), pair.getValue());
        }
        RequestManager.post("addLogin", dict, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                Log.v(TAG, "GIGYA - doNativeLogin success");
                LoadingView.dismiss();
                handleLoginComplete(bytes);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Log.v(TAG, "GIGYA - doNativeLogin failure");
                LoadingView.dismiss();
                handleLoginComplete(null);
            }
        });
    }

    /**
     * Same reply structure as handleRegistrationComplete, but code 10 opens the extra-password
     * dialog, the email may be remembered, and no analytics event is sent.
     */
    private void handleLoginComplete(byte[] bytes) {
        LoadingView.dismiss();
        if(bytes != null) {
            try {
                JSONObject response = new JSONObject(new String(bytes));
                int responseCode = response.getInt("code");
                JSONObject dict = response.optJSONObject("data");
                if (dict!=null && dict.has("gigyaerror") && !dict.isNull("gigyaerror"))
                {
                    handleGigyaError(null, dict.getJSONObject("gigyaerror"));
                }
                else if (responseCode == 0) {
                    if (dict == null) throw new JSONException("no data");
                    Utils.setSession(dict.optString("sessionid", ""), dict.optInt("userid", 0));
                    // rememberlogin is stored as text. Boolean.valueOf gives true only for "true"
                    // in any case and false for null, so the email is saved only when the flag was
                    // set to true.
                    boolean rememberLogin = Boolean.valueOf(Utils.getStringKey("rememberlogin"));
                    if(rememberLogin) {
                        // Saves the email field from nativeLogin, not anything from the reply.
                        Utils.setStringKey("emailaddress", email);
                    }
                    String gigyaToken = dict.optString("gigyatoken", null);
                    String gigyaSecret = dict.optString("gigyasecret", null);
                    createGigyaSession(gigyaToken, gigyaSecret);
                    NotificationUtils.registerForRemoteNotifications();
                    moveToNextScreen();
                }
                else if (responseCode == 10) {
                    showLinkFiTAccountAlert();
                }
                else {
                    // Uses the same resource-name lookup with msg fallback as the registration
                    // handler.
                    int stringId = App.getContext().getResources().getIdentifier(response.optString("localised_msg",""), "string", FacebookSdk.getApplicationContext().getPackageName());
                    if (stringId != 0) {
                        Utils.showSimpleAlert(App.getContext().getString(stringId));
                    } else {
                        Utils.showSimpleAlert(response.optString("msg", ""));
                    }
                }
            }
            catch (JSONException e) {
                Utils.showSimpleAlert(App.getContext().getString(R.string.vc_signin_txt_signinfailed));
            }
        } else {
            Utils.showSimpleAlert(App.getContext().getString(R.string.vc_signin_txt_signinfailed));
        }
    }

    /**
     * Installs the server-issued token and secret as the SDK session; if either is missing,
     * nothing happens.
     */
    private void createGigyaSession(String token, String secret)
    {
        if (token!=null && secret!=null)
        {
            GSSession session = new GSSession(token, secret);
            GSAPI.getInstance().setSession(session);
        }
    }

    /**
     * Asks for a further password after code 10. The dialog is built on App.getContext(), which
     * must be a context able to show dialogs. Submit retries through
     * resendLoginRequestWithPassword; the negative button requests a password reminder instead.
     */
    private void showLinkFiTAccountAlert()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(App.getContext());

        String appName = App.getContext().getString(R.string.appName);
        String message = App.getContext().getString(R.string.popup_link_text);

        // Setting Dialog Title
        alertDialog.setTitle(appName);

        // Setting Dialog Message
        alertDialog.setMessage(message);

        // Setting Cancelable
        alertDialog.setCancelable(true);

        // Create password input field
        final EditText input = new EditText(App.getContext());
        input.setHint(App.getContext().getString(R.string.login_password));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        input.setLayoutParams(lp);
        alertDialog.setView(input);

        // Setting Positive "Submit" Button
        alertDialog.setPositiveButton(R.string.submit,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String password = input.getText().toString();
                // An empty password is not sent; an alert is shown and the dialog closes.
                if (password.length() > 0) {
                    resendLoginRequestWithPassword(password);
                } else {
                    Utils.showSimpleAlert(App.getContext().getString(R.string.popup_err_pass_mins));
                }
            }
        });

        // Setting Negative "Password reminder" Button
        alertDialog.setNegativeButton(R.string.popup_password_title,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The native login email, when set, overrides the social user's email. With
                // neither, the empty string makes requestPasswordReminder do nothing.
                String email = "";
                if (gigyaUser!=null) email = gigyaUser.getString("email", "");
                if (RegistrationManager.this.email!=null) email = RegistrationManager.this.email;
                requestPasswordReminder(email);
            }
        });

        // Showing Alert Dialog
        alertDialog.show();
    }

    /**
     * The checks run in order: an empty email does nothing, an invalid address shows an alert, and
     * without a data connection nothing is sent. Only after all three pass is addPasswordReminder
     * posted.
     */
    private void requestPasswordReminder(String email)
    {
        if (email.length() > 0)
        {
            if (Utils.validEmailAddress(email))
            {
                if (Utils.hasDataConnection(true))
                {
                    RequestParams postVars = new RequestParams();
                    postVars.put("email", email);
                    postVars.put("appid", Utils.getAppId());
                    LoadingView.show(false);
                    RequestManager.post("addPasswordReminder", postVars, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            Log.v(TAG, "GIGYA - requestFiTPasswordReminder success");
                            LoadingView.dismiss();
                            handleReminderRequested(bytes);
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            Log.v(TAG, "GIGYA - requestFiTPasswordReminder success");
                            LoadingView.dismiss();
                            handleReminderRequested(null);
                        }
                    });
                }
            } else {
                Utils.showSimpleAlert(App.getContext().getString(R.string.popup_err_invalid_email));
            }
        }
    }

    /**
     * Shows the server's message for any reply with a body, whatever its code, and prefers the
     * localised resource. No body, or a body that is not JSON, shows the generic reminder-failed
     * alert.
     */
    private void handleReminderRequested(byte[] bytes)
    {
        LoadingView.dismiss();
        if (bytes!=null)
        {
            try
            {
                JSONObject response = new JSONObject(new String(bytes));
                int stringId = App.getContext().getResources().getIdentifier(response.optString("localised_msg",""), "string", FacebookSdk.getApplicationContext().getPackageName());
                if (stringId != 0) {
                    Utils.showSimpleAlert(App.getContext().getString(stringId));
                } else {
                    Utils.showSimpleAlert(response.optString("msg", ""));
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                Utils.showSimpleAlert(App.getContext().getString(R.string.vc_signin_txt_passwordrequestfailed));
            }
        }
        else
        {
            Utils.showSimpleAlert(App.getContext().getString(R.string.vc_signin_txt_passwordrequestfailed));
        }
    }

    /**
     * Retries whichever sign-in produced code 10. It uses the native login when both stored
     * credentials are non-empty, and otherwise the social sign-in with the stored gigyaUser,
     * passing the new password in both cases.
     */
    private void resendLoginRequestWithPassword(String linkPassword)
    {
        if (email!=null && password !=null && email.length()>0 && password.length()>0)
        {
            doNativeLogin(email, password, linkPassword);
        }
        else
        {
            signInWithGigyaUser(gigyaUser, linkPassword);
        }
    }

    /**
     * Posts the SDK user JSON, an optional link password, the device fields and any additional
     * details to addSocialLogin. Without a data connection nothing is sent and no loader is shown.
     */
    private void signInWithGigyaUser(GSObject userDetails, String linkPassword)
    {
        Log.v(TAG, "GIGYA - attempting signInWithGigyaUser");
        if (Utils.hasDataConnection(true))
        {
            RequestParams dict = new RequestParams();
            dict.put("appid",Utils.getAppId());
            if (userDetails!=null) dict.put("user", userDetails.toJsonString());
            if (linkPassword!=null) dict.put("password",linkPassword);
            Set set = standardExtraDetails().entrySet();
            Iterator it = set.iterator();
            while(it.hasNext()){
                Map.Entry pair = (Map.Entry)it.next();
                dict.put((String)pair.getKey(), pair.getValue());
            }
            if (additionalDetails!=null){
                // supports, twitter and mobile are put even when missing from the map, carrying
                // null; country is added only when present.
                dict.put("supports", additionalDetails.get("supports"));
                dict.put("twitter", additionalDetails.get("twitter"));
                dict.put("mobile", additionalDetails.get("mobile"));
                if (additionalDetails.containsKey("country")) dict.put("country", additionalDetails.get("country"));
            }
            LoadingView.show(false);
            RequestManager.post("addSocialLogin", dict, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    Log.v(TAG, "GIGYA - Sign in with Gigya user success");
                    LoadingView.dismiss();
                    handleGigyaSignInComplete(bytes);
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    Log.v(TAG, "GIGYA - Sign in with Gigya user failure");
                    LoadingView.dismiss();
                    handleGigyaSignInComplete(null);
                }
            });
        }
    }

    /**
     * Unlike the native handlers it has no gigyaerror branch. A code-0 reply without data throws
     * inside the try and shows sign-in failed. Success sets the app session, registers for push
     * and logs a Facebook registration event in analytics.
     */
    private void handleGigyaSignInComplete(byte[] bytes)
    {
        Log.v(TAG, "GIGYA - handleGigyaSignInComplete");
        LoadingView.dismiss();
        if (bytes!=null)
        {
            try
            {
                JSONObject response = new JSONObject(new String(bytes));
                int responseCode = response.getInt("code");
                if (responseCode == 0)
                {
                    JSONObject dict = response.getJSONObject("data");
                    Utils.setSession(dict.optString("sessionid",""), dict.optInt("userid",0));
                    NotificationUtils.registerForRemoteNotifications();
                    Tracker mTracker = App.getTracker();
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Registration").setAction("Facebook").setValue(1).build());
                    moveToNextScreen();
                }
                else if (responseCode == 10)
                {
                    showLinkFiTAccountAlert();
                }
                else
                {
                    int stringId = App.getContext().getResources().getIdentifier(response.optString("localised_msg", ""), "string", FacebookSdk.getApplicationContext().getPackageName());
                    if (stringId != 0)
                    {
                        Utils.showSimpleAlert(App.getContext().getString(stringId));
                    }
                    else
                    {
                        Utils.showSimpleAlert(response.optString("msg", ""));
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                Utils.showSimpleAlert(App.getContext().getString(R.string.vc_signin_txt_signinfailed));
            }
        }
        else
        {
            Utils.showSimpleAlert(App.getContext().getString(R.string.vc_signin_txt_signinfailed));
        }
    }

    //
    // GIGYA
    //

    private void doLoginWithProvider(String provider) throws Exception {

        // Opens the SDK's provider login, tagged with the app's regSource. App.getContext() is
        // cast to Activity, so it must be an Activity at this point or the cast throws.
        Log.v(TAG, "GIGYA - attempting doLoginWithProvider");
        LoadingView.show(false);
        GSObject params = new GSObject();
        params.put("provider",provider);
        params.put("regSource", Const.kRegSource());
        GSAPI.getInstance().login((Activity) App.getContext(), params, new GSResponseListener() {
            @Override
            public void onGSResponse(String method, GSResponse response, Object context) {
                LoadingView.dismiss();
                // Update Facebook me graph data
                FacebookController.getInstance().requestMe();
                int responseCode = response.getErrorCode();
                // LOGIN SUCCESSFUL ==========================================================================================
                if (responseCode == 0) {
                    Log.v(TAG, "GIGYA - doLoginWithProvider success");

                }
                // LOGIN FAILED ==============================================================================================
                else {
                    handleGigyaError(response, null);
                }
            }
        }, false, null);
    }

    /**
     * Reacts to any SDK account login reported to this listener. It needs a UID in the event data;
     * without one it only logs and nothing further runs.
     */
    @Override
    public void onLogin(GSObject gsObject, Object o) {
        Log.v(TAG, "GIGYA - accountDidLogin");
        try {
            Log.v(TAG, gsObject.toString());
            String UID = gsObject.getString("UID");
            requestUserInfo(UID);
        } catch (GSKeyNotFoundException e) {
            e.printStackTrace();
            Log.v(TAG, "GIGYA - requestUserInfo failed - key not found exception");
        }
    }

    /**
     * Fetches the SDK user for the UID, then signs in to the app server only if no app session
     * exists yet, so an app session already in place is not signed in again. Social logins send
     * the user data and native ones resend the stored credentials; with neither, nothing more
     * happens.
     */
    private void requestUserInfo(String uid) {
        Log.v(TAG, "GIGYA - attempting requestUserInfo");
        LoadingView.show(false);
        GSObject params = new GSObject();
        params.put("UID", uid);
        GSAPI.getInstance().sendRequest("socialize.getUserInfo", params, new GSResponseListener() {
            @Override
            public void onGSResponse(String method, GSResponse response, Object context) {
                LoadingView.dismiss();
                try {
                    // SUCCESSFUL ================================================================================================
                    if (response.getErrorCode() == 0) {
                        Log.v(TAG, "GIGYA - requestUserInfo success");

                        if (!Utils.hasSession(false)) {
                            if (isSocial) {
                                gigyaUser = response.getData();
                                signInWithGigyaUser(gigyaUser, null);
                            } else if (email!=null && password!=null) {
                                doNativeLogin(email, password, null);
                            }
                        }
                    } else {
                        Log.v(TAG, "GIGYA - requestUserInfo failure");
                        handleGigyaError(response, null);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * Shared handler for SDK responses (response) and server-relayed errors (serverResponse);
     * serverResponse wins for both regToken and the error code. Example: a server gigyaerror with
     * errorCode 403043 and an existingLoginID sets gigyaLoginID and opens the link dialog. Parsing
     * errors are only printed, so no alert appears.
     */
    private void handleGigyaError(GSResponse response, JSONObject serverResponse) {

        try {
            if (serverResponse != null && serverResponse.has("regToken")) {
                regToken = serverResponse.getString("regToken");
            } else if (response != null && response.getData().containsKey("regToken")) {
                regToken = response.getData().getString("regToken");
            }
            int errorCode;
            if (serverResponse != null && serverResponse.has("errorCode")) {
                errorCode = serverResponse.getInt("errorCode");
            } else {
                errorCode = response.getErrorCode();
            }
            // REQUIRES ADDITIONAL DATA ======================================================================================
            if (errorCode == 206001) {
                // check email either provided by Gigya or server response
                String aEmail = null, bEmail = null;
                // A server error always counts as having an email, but hasData is read only from
                // an SDK response, so server errors with this code always open the completion
                // screen with emailRequired false. From the SDK, terms in data plus an email at
                // the top level or in profile lets registration finalize directly.
                boolean hasData = false;
                if (response != null) {
                    GSObject responseObj = response.getData();
                    if (responseObj.containsKey("email")) aEmail = responseObj.getString("email");
                    if (responseObj.containsKey("profile") && responseObj.getObject("profile").containsKey("email"))
                        bEmail = responseObj.getObject("profile").getString("email");
                    if (responseObj.containsKey("data") && responseObj.getObject("data").containsKey("terms"))
                        hasData = true;
                }
                boolean hasEmail = (serverResponse != null || aEmail != null || bEmail != null);
                if (hasEmail && hasData) {
                    // Can finalize registration (as no additional data required) and return result
                    finalizeRegistration();
                } else {
                    Intent i = new Intent(App.getContext(), CompleteRegistrationActivity.class);
                    i.putExtra("emailRequired", !hasEmail);
                    App.getContext().startActivity(i);
                }
            }
            // REQUIRES LINK ACCOUNT =========================================================================================
            else if (errorCode == 403043) {
                // For server errors only existingLoginID is read; SDK responses prefer a non-empty
                // loginID and fall back to existingLoginID.
                if (serverResponse != null) {
                    if (serverResponse.has("existingLoginID")) {
                        gigyaLoginID = serverResponse.getString("existingLoginID");
                    }
                } else if (response != null) {
                    String loginID = response.getString("loginID", "");
                    if (loginID.length() > 0) {
                        gigyaLoginID = response.getString("loginID", null);
                    } else {
                        gigyaLoginID = response.getString("existingLoginID", null);
                    }
                }

                // get passed loginID
                if (gigyaLoginID != null) {
                    // Without a login ID no dialog appears, and the error ends silently.
                    showLinkGigyaAccountAlert();
                }
            }
            // REQUIRES VERIFICATION =========================================================================================
            else if (errorCode == 206002) {
                showVerificationAlert();
            }
            // USER CANCELLED LOGIN ==========================================================================================
            else if (errorCode == 100001) {
            }
            // DISPLAY ERROR MESSAGE =========================================================================================
            else {
                // The message source follows the same priority as above: server errorDetails, else
                // the SDK message, else a fixed text.
                String msg;
                if (serverResponse != null) {
                    msg = serverResponse.optString("errorDetails", "Something went wrong; Please try again.");
                } else if (response != null) {
                    msg = response.getErrorMessage();
                } else {
                    msg = "Something went wrong; Please try again.";
                }
                Utils.showSimpleAlert(msg);
            }
        } catch (JSONException | GSKeyNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Completes a pending SDK registration with the stored regToken. A failure goes back into
     * handleGigyaError, which can lead into another data, link or verification step.
     */
    private void finalizeRegistration() {
        LoadingView.show(false);
        GSObject params = new GSObject();
        params.put("regToken", regToken);
        GSAPI.getInstance().sendRequest("accounts.finalizeRegistration", params, new GSResponseListener() {
            @Override
            public void onGSResponse(String method, GSResponse response, Object context) {
                LoadingView.dismiss();
                try {
                    // SUCCESSFUL ================================================================================================
                    if (response.getErrorCode() == 0) {
                        // Success only logs; the log text notes that the result arrives through
                        // the listener callback.
                        Log.v(TAG, String.format(Locale.getDefault(), "Success %s waiting for delegate callback", response.getResponseText()));
                    }
                    // FAILED ====================================================================================================
                    else {
                        handleGigyaError(response, null);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * Prompts for an email address to resend the verification code to; Cancel just closes the
     * dialog.
     */
    private void showVerificationAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(App.getContext());
        alert.setTitle(App.getContext().getString(R.string.appName));
        alert.setMessage(App.getContext().getString(R.string.popup_verify_line1));
        final EditText edittext = new EditText(App.getContext());
        edittext.setHint(App.getContext().getString(R.string.login_username));
        edittext.setSingleLine(true);
        edittext.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        alert.setView(edittext);
        alert.setPositiveButton(App.getContext().getString(R.string.submit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                resendVerification(edittext.getText().toString());
            }
        });
        alert.setNegativeButton(App.getContext().getString(R.string.cancel), null);
        alert.show();
    }

    /**
     * Always sends regToken; the email is added only when non-empty, so an empty field sends the
     * request with the token alone.
     */
    private void resendVerification(String emailAddress) {
        LoadingView.show(false);
        GSObject params = new GSObject();
        params.put("regToken",regToken);
        if (emailAddress!=null && emailAddress.length()>0) params.put("email",emailAddress);
        GSAPI.getInstance().sendRequest("accounts.resendVerificationCode", params, new GSResponseListener() {
            @Override
            public void onGSResponse(String method, GSResponse response, Object context) {
                LoadingView.dismiss();
                try {
                    // SUCCESSFUL ================================================================================================
                    if (response.getErrorCode() == 0) {
                        Utils.showSimpleAlert(App.getContext().getString(R.string.popup_verify_success_text));
                    } else {
                        handleGigyaError(response, null);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * Links the pending account to the existing login ID using the password typed in. Success
     * shows no message here, and errors go back through handleGigyaError.
     */
    private void linkAccounts(String password) {
        // Provided password for account to be linked
        LoadingView.show(false);
        GSObject params = new GSObject();
        params.put("regToken", regToken);
        params.put("password", password);
        params.put("loginID",gigyaLoginID);
        GSAPI.getInstance().sendRequest("accounts.linkAccounts", params, new GSResponseListener() {
            @Override
            public void onGSResponse(String method, GSResponse response, Object context) {
                LoadingView.dismiss();
                try {
                    // FAILED ====================================================================================================
                    if (response.getErrorCode() != 0) {
                        handleGigyaError(response, null);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * The dialog is titled with the existing login ID. An empty password shows an alert instead of
     * linking.
     */
    private void showLinkGigyaAccountAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(App.getContext());
        alert.setTitle(gigyaLoginID);
        alert.setMessage(App.getContext().getString(R.string.popup_link_text));
        final EditText edittext = new EditText(App.getContext());
        edittext.setHint(App.getContext().getString(R.string.login_password));
        edittext.setSingleLine(true);
        edittext.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        alert.setView(edittext);
        alert.setPositiveButton(App.getContext().getString(R.string.popup_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String password = edittext.getText().toString();
                if (password.length() > 0) {
                    linkAccounts(password);
                } else {
                    Utils.showSimpleAlert(App.getContext().getString(R.string.popup_err_pass_mins));
                }
            }
        });
        alert.setNegativeButton(App.getContext().getString(R.string.cancel), null);
        alert.show();
    }

    /**
     * Reads profile, data and regSource for the current SDK session, only when one is valid; the
     * result is only logged and nothing is stored.
     */
    public void getAccountInfo() {
        if (hasSession()) {
            LoadingView.show(false);
            GSObject params = new GSObject();
            params.put("include", "profile,data,regSource");
            GSAPI.getInstance().sendRequest("accounts.getAccountInfo", params, new GSResponseListener() {
                @Override
                public void onGSResponse(String method, GSResponse response, Object context) {
                    LoadingView.dismiss();
                    if (response.getErrorCode() == 0) {
                        Log.v("REGMANAGER", response.toString());
                    } else {
                        Log.v("REGMANAGER", "*** ERROR ON GETACCOUNTINFO ***");
                    }
                }
            }, null);
        }
    }

    /**
     * Replays the action parked before logout, checked in order: provider login, then native
     * login, then native registration. Only the first one found runs, and each is cleared after
     * replay, so a later logout replays nothing.
     */
    @Override
    public void onLogout(Object o) {
        Log.v(TAG, "GIGYA - accountDidLogout successful");
        if (loginProvider!=null){
            // loginWithProvider runs before loginProvider is cleared; it calls reset, which leaves
            // loginProvider alone, and when hasSession is now false it goes straight to
            // doLoginWithProvider.
            loginWithProvider(loginProvider);
            loginProvider = null;
        } else if (nativeLogin){
            // email and password are still set from nativeLogin, because reset ran before they
            // were stored.
            doNativeLogin(email, password, null);
            nativeLogin = false;
        } else if (aUserDetails!=null) {
            doNativeRegistration(aUserDetails, aImage);
            aUserDetails = null;
            aImage = null;
        }
    }
}
