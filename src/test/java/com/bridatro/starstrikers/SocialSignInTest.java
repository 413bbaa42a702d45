/*
 * Drives the app's social sign-in screens, through Gigya and the Facebook SDK, against test
 * doubles and checks the accounts and sessions they leave behind. openLogin reaches the login
 * screen from the landing page, and user() reloads and returns the signed-in user's map. The
 * complete-registration form is checked through its own button handlers and date callback. Private
 * RegistrationManager methods are called through reflection by call(). Several tests log out part
 * way, so the same account can be checked on its return.
 */
package com.bridatro.starstrikers;

import android.content.Intent;
import android.widget.EditText;

import com.bridatro.starstrikers.Activities.CompleteRegistrationActivity;
import com.bridatro.starstrikers.Activities.LandingActivity;
import com.bridatro.starstrikers.Activities.LoginActivity;
import com.bridatro.starstrikers.Activities.SettingsActivity;
import com.bridatro.starstrikers.Config.Utils;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.Facebook.FacebookController;
import com.bridatro.starstrikers.Gigya.RegistrationManager;
import com.facebook.AccessToken;
import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.android.GSAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Social sign-in through Gigya and Facebook's own path, and the settings' Facebook button. */
public class SocialSignInTest extends AppHarness {

    /**
     * Goes through the landing screen's login button, so the login screen opens with the intent
     * the app itself builds.
     */
    private LoginActivity openLogin() throws Exception {
        LandingActivity landing = open(LandingActivity.class);
        waitForServer();
        landing.loginPressed(null);
        return follow(LoginActivity.class);
    }

    /**
     * The first call, with true, asks the server for the user and its result is ignored; after the
     * server answers, the call with false returns the loaded user as a map.
     */
    private Map<String, Object> user() throws Exception {
        DataModel.getInstance().getData(DataModel.Requests.eUserRequest, null, true);
        waitForServer();
        return (Map<String, Object>) DataModel.getInstance().getData(DataModel.Requests.eUserRequest, null, false);
    }

    /** A new Twitter user gives no email: the complete-registration screen asks for one; a returning user signs in at once. */
    @Test
    public void newTwitterUserCompletesRegistrationThenReturns() throws Exception {
        openLogin().twitterLoginPressed(null);
        waitForServer();
        CompleteRegistrationActivity complete = follow(CompleteRegistrationActivity.class);
        // The provider gave no email, so the form is told one is required and shows its email
        // field.
        assertTrue(complete.getIntent().getBooleanExtra("emailRequired", false));
        assertEquals(android.view.View.VISIBLE, complete.findViewById(R.id.completeRegEmailFld).getVisibility());

        complete.confirmYourDetailsPressed(null);
        // Confirming with no birth date stops at the date check and shows the dobMissing alert.
        assertEquals(complete.getString(R.string.dobMissing), alertMessage());
        // The date callback uses zero-based months, so (1991, 2, 9) is 9 March 1991.
        complete.onDateSet(null, 1991, 2, 9);
        ((EditText) complete.findViewById(R.id.completeRegEmailFld)).setText("tweeter@example.com");
        ((EditText) complete.findViewById(R.id.completeRegTeamSupportedFld)).setText("Harbour Albion");
        complete.confirmYourDetailsPressed(null);
        waitFor("the session", () -> Utils.hasSession(false));
        follow(LandingActivity.class);
        Map<String, Object> user = user();
        assertEquals("tweeter@example.com", user.get("email"));
        // The first name comes from the provider's profile, not from the form, which had no name
        // field.
        assertEquals("Twitter", user.get("firstname"));
        assertEquals("Harbour Albion", user.get("supports"));
        // Gigya gets the birth date as day, month and year, whatever the locale shows.
        final GSResponse[] info = new GSResponse[1];
        GSObject uid = new GSObject();
        uid.put("UID", "_gid_twitter");
        // Asks Gigya for the profile of the UID "_gid_twitter"; the callback keeps the response in
        // the array, and idle() lets it run before it is read.
        GSAPI.getInstance().sendRequest("socialize.getUserInfo", uid, (method, response, context) -> info[0] = response, null);
        idle();
        GSObject profile = info[0].getData().getObject("profile");
        // Day 9, month 2 + 1 = 3, year 1991, joined as "09/03/1991".
        assertEquals("09/03/1991", profile.getString("birthDay") + "/" + profile.getString("birthMonth") + "/" + profile.getString("birthYear"));

        Utils.logout();
        waitForServer();
        assertFalse(Utils.hasSession(false));
        // The returning user skips the form: a session appears straight after the provider button.
        openLogin().twitterLoginPressed(null);
        waitFor("the returning user's session", () -> Utils.hasSession(false));
        assertEquals("tweeter@example.com", user().get("email"));
    }

    /**
     * Drains every started intent and fails if any opened CompleteRegistrationActivity. An intent
     * with no component is compared as the string "null", so it never matches.
     */
    private void assertNoFormLeftOpen() throws Exception {
        waitForServer();
        for (Intent next; (next = nextStarted()) != null; ) {
            assertNotEquals(CompleteRegistrationActivity.class.getName(), String.valueOf(next.getComponent() == null ? null : next.getComponent().getClassName()));
        }
    }

    /** After a Facebook user logs out, Google signs up a new Google account. */
    @Test
    public void otherProviderAfterFacebookLogout() throws Exception {
        openLogin().facebookLoginPressed(null);
        waitFor("the session", () -> Utils.hasSession(false));
        Utils.logout();
        waitForServer();
        openLogin().googleLoginPressed(null);
        waitForServer();
        // Google alone gives no session while the new account still needs its details.
        assertFalse(Utils.hasSession(false));
        CompleteRegistrationActivity complete = follow(CompleteRegistrationActivity.class);
        // Zero-based month again: (1988, 1, 2) is 2 February 1988, and no email is entered because
        // this provider supplies one.
        complete.onDateSet(null, 1988, 1, 2);
        complete.confirmYourDetailsPressed(null);
        waitFor("the session", () -> Utils.hasSession(false));
        assertEquals("Googleplus", user().get("firstname"));
    }

    /** The LINE button is shown, and signs a new LINE user up through Gigya. */
    @Test
    public void lineSignIn() throws Exception {
        LoginActivity login = openLogin();
        android.view.View line = login.findViewById(R.id.lineBtn);
        assertEquals(android.view.View.VISIBLE, line.getVisibility());
        line.performClick();
        waitForServer();
        CompleteRegistrationActivity complete = follow(CompleteRegistrationActivity.class);
        // Default true is used, so the assertion passes only if the extra is present and false.
        assertFalse(complete.getIntent().getBooleanExtra("emailRequired", true));
    }

    /** A new Facebook user ends signed in on the landing with no form left open; a returning one signs straight in; settings log Facebook out. */
    @Test
    public void facebookUserSignsIn() throws Exception {
        openLogin().facebookLoginPressed(null);
        waitFor("the session", () -> Utils.hasSession(false));
        assertNoFormLeftOpen();
        int userId = Utils.getIntKey("userid");
        Utils.logout();
        waitForServer();
        openLogin().facebookLoginPressed(null);
        waitFor("the returning user's session", () -> Utils.hasSession(false));
        assertNoFormLeftOpen();
        // The same user id after the second sign-in shows the returning user reached the existing
        // account, not a new one.
        assertEquals(userId, Utils.getIntKey("userid"));
        assertNotNull(AccessToken.getCurrentAccessToken());
        Map<String, Object> user = user();
        assertEquals("facebook.user@example.com", user.get("email"));
        assertEquals("Facebook", user.get("firstname"));

        // Settings offer to log Facebook out, then in again.
        final SettingsActivity settings = open(SettingsActivity.class);
        waitForServer();
        assertEquals("Facebook log out", text(settings, R.id.facebookBtnSettings));
        settings.facebookBtnPressed(null);
        // The button's label turns to the log-in text once the log out has gone through.
        waitFor("the log out", () -> text(settings, R.id.facebookBtnSettings).equals(settings.getString(R.string.popup_button_fb_login)));
        assertFalse(FacebookController.getInstance().isFacebookLoggedIn());
    }

    /**
     * Calls a private RegistrationManager method on the singleton by reflection; the parameter
     * types must match the declared ones exactly, or getDeclaredMethod throws.
     */
    private Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = RegistrationManager.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(RegistrationManager.getInstance(), args);
    }

    /** The Gigya details the app builds from its forms. */
    @Test
    public void gigyaDataAndProfile() throws Exception {
        HashMap<String, String> details = new HashMap<>();
        // With an empty map, both builders return null in place of a JSON string.
        assertNull(call("buildJSONGigyaData", new Class[]{HashMap.class}, details));
        assertNull(call("buildJSONGigyaProfile", new Class[]{HashMap.class}, details));
        details.put("terms", "TRUE");
        details.put("sendpush", "1");
        details.put("dob", "05/11/1990");
        details.put("mobile", "");
        JSONObject data = new JSONObject((String) call("buildJSONGigyaData", new Class[]{HashMap.class}, details));
        assertTrue(data.getBoolean("terms"));
        assertFalse(data.getBoolean("pushNotifications"));
        JSONObject profile = new JSONObject((String) call("buildJSONGigyaProfile", new Class[]{HashMap.class}, details));
        // "05/11/1990" is read as day, month, year, so the birth month is "11".
        assertEquals("11", profile.getString("birthMonth"));
        // An empty mobile number adds no "phones" object.
        assertFalse(profile.has("phones"));
        details.put("dob", "1990-11-05");
        details.put("mobile", "0770");
        profile = new JSONObject((String) call("buildJSONGigyaProfile", new Class[]{HashMap.class}, details));
        // The dash-separated date gives no "birthYear", so the birth fields come only from the
        // slash form.
        assertFalse(profile.has("birthYear"));
        assertEquals("0770", profile.getJSONObject("phones").getString("number"));
    }

    /** handleGigyaError: pending registration, link account, verification, cancel and any other error. */
    @Test
    public void gigyaErrorBranches() throws Exception {
        open(LoginActivity.class);
        Class<?>[] types = {com.gigya.socialize.GSResponse.class, JSONObject.class};
        // The response is null; each branch works from the JSON's "errorCode" and the fields
        // beside it.
        call("handleGigyaError", types, null, new JSONObject("{\"errorCode\":206001,\"regToken\":\"r1\"}"));
        Intent complete = nextStarted();
        assertEquals(CompleteRegistrationActivity.class.getName(), complete.getComponent().getClassName());
        // Default true is used, so the form must be started with "emailRequired" present and
        // false.
        assertFalse("a server error counts as having an email", complete.getBooleanExtra("emailRequired", true));

        call("handleGigyaError", types, null, new JSONObject("{\"errorCode\":403043,\"existingLoginID\":\"old@example.com\"}"));
        // The account-link branch uses the existing login ID as the dialog's title.
        assertEquals("old@example.com", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        call("handleGigyaError", types, null, new JSONObject("{\"errorCode\":206002}"));
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.popup_verify_line1), alertMessage());

        // Clears the recorded dialogs, so the null below means this error showed none.
        ShadowAlertDialog.reset();
        call("handleGigyaError", types, null, new JSONObject("{\"errorCode\":100001}"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        call("handleGigyaError", types, null, new JSONObject("{\"errorCode\":400009,\"errorDetails\":\"Invalid data\"}"));
        // An error with no branch of its own shows its "errorDetails" text.
        assertEquals("Invalid data", alertMessage());
    }

    /** A sign-in while a Gigya session is open logs out first and replays the sign-in from onLogout. */
    @Test
    public void signInReplaysAfterLogout() throws Exception {
        open(LoginActivity.class);
        // A Gigya session is already open when the native sign-in starts.
        GSAPI.getInstance().setSession(new com.gigya.socialize.android.GSSession("old", "secret"));
        RegistrationManager.getInstance().nativeLogin("dan@example.com", "password4");
        // Directly after the call there is still no app session: the sign-in waits for the log out
        // first.
        assertFalse(Utils.hasSession(false));
        waitFor("the replayed sign-in", () -> Utils.hasSession(false));
        // The replayed sign-in replaced the "old" session with the new user's token.
        assertEquals("user4", GSAPI.getInstance().getSession().getToken());
    }
}
