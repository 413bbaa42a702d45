/*
 * Robolectric tests of the account flows against the stub server of AppHarness: registration, the
 * form's checks, sign-in, password reminder, settings, the menu's screens and log-out. Each test
 * drives screens by calling their pressed handlers and clicking dialog buttons, then opens the
 * next screen from the intent the app started, through follow. Replies come back on other threads,
 * so results are awaited with waitFor or waitForServer before they are asserted. The picture
 * helpers stand in for the system's picker and camera by answering the screen's started-for-result
 * intent themselves.
 */
package com.bridatro.starstrikers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.bridatro.starstrikers.Activities.LandingActivity;
import com.bridatro.starstrikers.Activities.LoginActivity;
import com.bridatro.starstrikers.Activities.RegisterActivity;
import com.bridatro.starstrikers.Activities.RulesActivity;
import com.bridatro.starstrikers.Activities.SettingsActivity;
import com.bridatro.starstrikers.Activities.SignInActivity;
import com.bridatro.starstrikers.Activities.WebActivity;
import com.bridatro.starstrikers.Config.Const;
import com.bridatro.starstrikers.Config.Utils;
import com.bridatro.starstrikers.Data.DataModel;
import com.gigya.socialize.android.GSAPI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountsTest extends AppHarness {

    private RegisterActivity openRegister() throws Exception {
        // The landing screen's own requests go out on opening; waiting for them keeps their
        // replies from landing in the middle of the steps below.
        LandingActivity landing = open(LandingActivity.class);
        waitForServer();
        landing.loginPressed(null);
        LoginActivity login = follow(LoginActivity.class);
        login.registerPressed(null);
        return follow(RegisterActivity.class);
    }

    /**
     * Fills every field so that the local checks pass; the confirm email is the upper-case form of
     * the email, and registerWithEmail still succeeds with it, so the email comparison does not
     * depend on case.
     */
    private void fillForm(RegisterActivity form, String email) {
        ((EditText) form.findViewById(R.id.firstNameFld)).setText("Erin");
        ((EditText) form.findViewById(R.id.lastNameFld)).setText("Evans");
        // The month is zero-based, as in a date picker's callback: day 5, month 2, year 1990 is 5
        // March 1990, which the server later shows as "05/03/1990".
        form.onDateSet(null, 1990, 2, 5);
        form.findViewById(R.id.countryFld).performClick();
        AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
        // The country is chosen by its shown name, not by position; if "United Kingdom" is not
        // among the items, nothing is clicked and the country field stays as it was.
        CharSequence[] items = shadowOf(countries).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals("United Kingdom")) shadowOf(countries).clickOnItem(i);
        }
        ((EditText) form.findViewById(R.id.emailFld)).setText(email);
        ((EditText) form.findViewById(R.id.confirmEmailFld)).setText(email.toUpperCase());
        ((EditText) form.findViewById(R.id.passwordFld)).setText("secret99");
        ((EditText) form.findViewById(R.id.confirmPasswordFld)).setText("secret99");
        form.findViewById(R.id.newsBtn).performClick();
    }

    /** Picks a profile picture from the library, as the upload dialog's neutral button offers. */
    private void pictureFromLibrary(Activity screen) {
        // Granted before the button is clicked, so the screen goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Uri picture = Uri.parse("content://media/external/images/media/7");
        final byte[] png = stubserver.PlaceholderAccess.png();
        // Lets the screen read the picture's bytes through its content resolver when it handles
        // the result.
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Sends the picked URI back as the picker would, matched to the request that was started.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // Runs the main thread and takes the next started intent off the queue, so later
        // nextStarted and follow calls see only intents started after the pick.
        nextStarted();
    }

    /** The media store of this machine: it indexes no files, so a scanned file keeps its file URI. */
    public static class MediaStoreProvider extends android.content.ContentProvider {
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(arg)));
            return out;
        }

        /**
         * Every other operation does nothing: queries find nothing and changes touch no rows.
         */
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Takes a photo with the upload dialog's positive button. The camera app of this machine
     * writes the photo where the intent asks it to, and otherwise returns only a thumbnail.
     */
    private void photoFromCamera(Activity screen) throws Exception {
        // Registers a camera feature and an activity for ACTION_IMAGE_CAPTURE, so the package
        // manager reports a camera to the screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowPackageManager packages = shadowOf(screen.getPackageManager());
        packages.setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        packages.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Calls the screen makes to the media store's authority reach MediaStoreProvider above.
        org.robolectric.Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent result = new Intent().putExtra("data", android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888));
        // When the intent names an output URI, the PNG is written at that path and no data comes
        // back, as a camera that saved the full photo; otherwise the 8 by 8 bitmap under "data" is
        // the only result.
        if (output != null) {
            java.nio.file.Files.write(new java.io.File(output.getPath()).toPath(), stubserver.PlaceholderAccess.png());
            result = null;
        }
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, result);
        nextStarted();
    }

    /** A new user registers with a photo from the camera and lands signed in. */
    @Test
    public void registerWithEmail() throws Exception {
        RegisterActivity form = openRegister();
        fillForm(form, "erin@example.com");
        assertEquals("United Kingdom", text(form, R.id.countryFld));

        form.uploadProfilePicPressed(null);
        // The upload dialog was shown by uploadProfilePicPressed; photoFromCamera clicks its
        // positive button.
        photoFromCamera(form);

        // Terms and privacy pages.
        form.tcsPressed(null);
        // The neutral button of the terms dialog opens WebActivity with the terms address as its
        // "url" extra.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(Const.kTCS(), follow(WebActivity.class).getIntent().getStringExtra("url"));

        form.confirmYourDetailsPressed(null);
        // The session appears only after the server accepts the registration; waitFor gives it up
        // to 15 seconds.
        waitFor("the new session", () -> Utils.hasSession(false));
        LandingActivity landing = follow(LandingActivity.class);
        waitForServer();
        assertEquals(android.view.View.VISIBLE, landing.findViewById(R.id.loggedInView).getVisibility());
        assertNotNull(GSAPI.getInstance().getSession());

        // Passing true fetches the user afresh; the call with false below then reads the stored
        // reply.
        DataModel.getInstance().getData(DataModel.Requests.eUserRequest, null, true);
        waitForServer();
        Map<String, Object> user = (Map<String, Object>) DataModel.getInstance().getData(DataModel.Requests.eUserRequest, null, false);
        assertEquals("Erin", user.get("firstname"));
        assertEquals("05/03/1990", user.get("dob"));
        assertEquals("United Kingdom", user.get("country"));
        assertTrue(((String) user.get("image")).endsWith(".jpg"));
    }

    /** The form's checks run in order and stop at the first; a taken email is refused by the server. */
    @Test
    public void registrationChecksAndRefusals() throws Exception {
        // With every field empty the first failing check is the first name, and only that message
        // is shown.
        RegisterActivity form = openRegister();
        form.confirmYourDetailsPressed(null);
        assertEquals(form.getString(R.string.firstnameMissing), alertMessage());
        fillForm(form, "erin@example.com");
        ((EditText) form.findViewById(R.id.confirmEmailFld)).setText("other@example.com");
        form.confirmYourDetailsPressed(null);
        assertEquals(form.getString(R.string.emailNoMatch), alertMessage());
        ((EditText) form.findViewById(R.id.confirmEmailFld)).setText("alice@example.com");
        ((EditText) form.findViewById(R.id.emailFld)).setText("alice@example.com");
        ((EditText) form.findViewById(R.id.confirmPasswordFld)).setText("secret98");
        // Emails now match and only the passwords differ, which shows the email check runs before
        // the password check.
        form.confirmYourDetailsPressed(null);
        assertEquals(form.getString(R.string.passwordNoMatch), alertMessage());

        ((EditText) form.findViewById(R.id.confirmPasswordFld)).setText("secret99");
        form.confirmYourDetailsPressed(null);
        waitFor("the refusal", () -> alertMessage().contains("already uses alice@example.com"));
        assertFalse(Utils.hasSession(false));
    }

    /** Sign in with email and password; remember me keeps the email for next time. */
    @Test
    public void signInRemembersEmail() throws Exception {
        LandingActivity landing = open(LandingActivity.class);
        waitForServer();
        landing.loginPressed(null);
        follow(LoginActivity.class).loginPressed(null);
        SignInActivity signIn = follow(SignInActivity.class);
        ((EditText) signIn.findViewById(R.id.emailFld)).setText("bob@example.com");
        ((EditText) signIn.findViewById(R.id.passwordFld)).setText("wrongpass");
        signIn.loginPressed(null);
        // The message shown is the server's own text, not a string resource.
        waitFor("the refusal", () -> "Wrong email address or password".equals(alertMessage()));
        assertFalse(Utils.hasSession(false));

        ((EditText) signIn.findViewById(R.id.passwordFld)).setText("password2");
        signIn.loginPressed(null);
        waitFor("the session", () -> Utils.hasSession(false));
        assertNotNull(follow(LandingActivity.class));
        // The email of a successful sign-in is stored under "emailaddress", and a new sign-in
        // screen shows it in its email field.
        assertEquals("bob@example.com", Utils.getStringKey("emailaddress"));
        assertEquals("bob@example.com", text(open(SignInActivity.class), R.id.emailFld));
    }

    /** A forgotten password posts a reminder and shows the server's answer. */
    @Test
    public void forgottenPassword() throws Exception {
        SignInActivity signIn = open(SignInActivity.class);
        signIn.forgotPasswordPressed(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("cara@example.com");
        // The positive button sends the typed address; the alert that follows carries the server's
        // answer.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the answer", () -> "A password reminder has been sent to cara@example.com".equals(alertMessage()));
    }

    /** Settings load the user's details, post only what changed, and refuse a wrong old password. */
    @Test
    public void settingsSaveOnlyChanges() throws Exception {
        signIn("alice@example.com", "password1");
        final SettingsActivity settings = open(SettingsActivity.class);
        // The fields fill only once the user's details arrive, so the test waits for the first
        // name.
        waitFor("the user's details", () -> text(settings, R.id.firstNameFld).equals("Alice"));
        assertEquals("United Kingdom", text(settings, R.id.countryFld));
        assertTrue(settings.findViewById(R.id.pushNotificationsBtn).isSelected());

        settings.confirmYourDetailsPressed(null);
        // A save starts a screen, as awaited further down, so no started screen means no save
        // began.
        assertNull("nothing changed, nothing posted", nextStarted());

        ((EditText) settings.findViewById(R.id.oldPasswordFld)).setText("nottheone");
        ((EditText) settings.findViewById(R.id.newPasswordFld)).setText("brandnew1");
        // Only the password fields changed, and the server refuses the old one.
        settings.confirmYourDetailsPressed(null);
        waitFor("the refusal", () -> "Your old password is not right".equals(alertMessage()));

        ((EditText) settings.findViewById(R.id.oldPasswordFld)).setText("");
        ((EditText) settings.findViewById(R.id.newPasswordFld)).setText("");
        ((EditText) settings.findViewById(R.id.mobileNumberFld)).setText("07700900999");
        // Email alerts start on for this user; the click turns them off, which the server stores
        // as 0.
        settings.findViewById(R.id.emailAlertsBtn).performClick();
        settings.confirmYourDetailsPressed(null);
        waitFor("the save", () -> nextStarted() != null);
        waitForServer();
        Map<String, Object> user = (Map<String, Object>) DataModel.getInstance().getData(DataModel.Requests.eUserRequest, null, false);
        assertEquals("07700900999", user.get("mobile"));
        assertEquals(0, user.get("emailenabled"));
        assertEquals("Alice", user.get("firstname"));
        // Kept to check below that the camera photo replaced it.
        Object image = user.get("image");

        // A picture from the library whose saved file is gone by the time it is sent: nothing is
        // posted, and the user is told.
        settings.uploadProfilePicPressed(null);
        pictureFromLibrary(settings);
        // The library pick saved its copy as image.jpeg in DCIM; deleting it, and asserting it
        // existed, leaves the screen a picture with no file.
        assertTrue(new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "image.jpeg").delete());
        settings.confirmYourDetailsPressed(null);
        assertEquals(settings.getString(R.string.update_details_failed), alertMessage());
        // Nothing was sent, so no screen was started.
        assertNull(nextStarted());

        // A photo from the camera is posted.
        settings.uploadProfilePicPressed(null);
        photoFromCamera(settings);
        settings.confirmYourDetailsPressed(null);
        waitFor("the save", () -> nextStarted() != null);
        waitForServer();
        user = (Map<String, Object>) DataModel.getInstance().getData(DataModel.Requests.eUserRequest, null, false);
        assertTrue(String.valueOf(user.get("image")).endsWith(".jpg"));
        // The new name ends in ".jpg" and differs from the one before, so the stored picture was
        // replaced.
        assertFalse(user.get("image").equals(image));
    }

    /** The menu opens its screens; rules sends feedback by email; web pages honour their extras. */
    @Test
    public void menuOpensItsScreens() throws Exception {
        signIn("alice@example.com", "password1");
        LandingActivity landing = open(LandingActivity.class);
        landing.findViewById(R.id.menuBtn).performClick();
        // Menu items are found by their tags; "2" is the one that opens the rules screen.
        android.view.View rules = landing.getWindow().getDecorView().findViewWithTag("2");
        assertTrue(rules.isShown());
        rules.performClick();
        RulesActivity rulesScreen = follow(RulesActivity.class);
        // After the rules screen, the next started intent names LandingActivity.
        assertEquals(LandingActivity.class.getName(), nextStarted().getComponent().getClassName());
        rulesScreen.feedbackEmailPressed(null);
        Intent chooser = nextStarted();
        // The chooser wraps the email intent, whose data names the feedback address as its
        // scheme-specific part.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@example.com", email.getData().getSchemeSpecificPart());

        // Tag "5" opens the privacy page; with neither extra set, the menu button shows and the
        // close button is hidden.
        landing.getWindow().getDecorView().findViewWithTag("5").performClick();
        WebActivity privacy = follow(WebActivity.class);
        assertEquals(Const.kPrivacy(), shadowOf((android.webkit.WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(android.view.View.VISIBLE, privacy.findViewById(R.id.menuBtn).getVisibility());
        assertEquals(android.view.View.GONE, privacy.findViewById(R.id.webCloseBtn).getVisibility());

        // Both extras set: the menu button is gone and the close button finishes the screen.
        WebActivity page = open(WebActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", "https://www.example.com/").putExtra("hideMenu", true).putExtra("show_close", true));
        assertEquals(android.view.View.GONE, page.findViewById(R.id.menuBtn).getVisibility());
        page.findViewById(R.id.webCloseBtn).performClick();
        assertTrue(page.isFinishing());
    }

    /** Log out ends both sessions, clears the push id and the caches, and shows the landing screen signed out. */
    @Test
    public void logOut() throws Exception {
        signIn("alice@example.com", "password1");
        assertNotNull(DataModel.getInstance().getData(DataModel.Requests.eHomeRequest, null, false));
        assertNotNull(GSAPI.getInstance().getSession());
        LandingActivity landing = open(LandingActivity.class);
        landing.findViewById(R.id.menuBtn).performClick();
        // Tag "6" is log-out; its effects are checked at once, before any wait.
        landing.getWindow().getDecorView().findViewWithTag("6").performClick();
        assertFalse(Utils.hasSession(false));
        assertNull(GSAPI.getInstance().getSession());
        // The push id stored under "registration_id" is emptied, so the lookup returns the default
        // "".
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("gcmid", 0).getString("registration_id", ""));
        LandingActivity signedOut = follow(LandingActivity.class);
        waitForServer();
        assertEquals(android.view.View.VISIBLE, signedOut.findViewById(R.id.signInView).getVisibility());
    }
}
