/*
 * Checks three device-facing features end to end against the test server: push registration, push
 * messages turned into notifications, in-app links and the country read from the location. Push
 * tests read the registration id and app version from the "gcmid" preferences and feed pushes
 * through receivePush, which runs the receiver and then the service's handler by hand. Link tests
 * go through LinkManager.openLink and read back the intent it starts, reduced by opened to a short
 * class name or an action and data. Location tests grant permissions through the shadow
 * application. The geocoder's answers come from the static list in FixedGeocoder.
 */
package com.bridatro.starstrikers;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.bridatro.starstrikers.Activities.GameweekActivity;
import com.bridatro.starstrikers.Activities.HistoricEntriesActivity;
import com.bridatro.starstrikers.Activities.HistoricEntryActivity;
import com.bridatro.starstrikers.Activities.LandingActivity;
import com.bridatro.starstrikers.Activities.OverallLeagueActivity;
import com.bridatro.starstrikers.Activities.PickerActivity;
import com.bridatro.starstrikers.Activities.RegisterActivity;
import com.bridatro.starstrikers.Activities.RulesActivity;
import com.bridatro.starstrikers.Activities.SettingsActivity;
import com.bridatro.starstrikers.Activities.SplashActivity;
import com.bridatro.starstrikers.Activities.TutorialActivity;
import com.bridatro.starstrikers.Activities.WebActivity;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.LinkManager.LinkManager;
import com.bridatro.starstrikers.Notifications.GCMBroadcastReceiver;
import com.bridatro.starstrikers.Notifications.GCMIntentService;
import com.bridatro.starstrikers.Notifications.NotificationUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications, in-app links and the country from the location. */
public class PushLinksLocationTest extends AppHarness {

    /**
     * The preferences file where push registration keeps "registration_id" and "appVersion"; every
     * push assertion reads it afresh, so edits made with commit() are seen at once.
     */
    private static SharedPreferences pushPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("gcmid", 0);
    }

    /** Sign-in registers for a push id, sends it to the server and stores it with the app version. */
    @Test
    public void pushRegistration() throws Exception {
        signIn("bob@example.com", "password2");
        // The id is written after a background registration, so the test polls until the stored
        // string is non-empty rather than reading it at once.
        waitFor("the stored id", () -> pushPrefs().getString("registration_id", "").length() > 0);
        final String id = pushPrefs().getString("registration_id", "");
        // The sender id, then ":", leads the token, as the test double issues it; a bare or empty
        // id fails here.
        assertTrue(id.startsWith(RuntimeEnvironment.getApplication().getString(R.string.push_sender_id) + ":"));
        // 7 is the app version the registration recorded; the later steps fake an older version by
        // writing 6 over it.
        assertEquals(7, pushPrefs().getInt("appVersion", 0));
        // The server's token under key 2 must match the stored id, which proves the id was sent
        // and not only stored.
        waitFor("the server's copy", () -> id.equals(server.pushToken(2)));

        // Same version: no new registration. Another version: registers again.
        NotificationUtils.registerForRemoteNotifications();
        // Same stored version, so no new id is expected; the wait lets any stray request finish
        // before the id is compared.
        waitForServer();
        assertEquals(id, pushPrefs().getString("registration_id", ""));
        // Writing 6, which differs from the running 7, marks the stored id as out of date, so the
        // next call registers again and stores 7.
        pushPrefs().edit().putInt("appVersion", 6).commit();
        NotificationUtils.registerForRemoteNotifications();
        waitFor("a new id", () -> !id.equals(pushPrefs().getString("registration_id", "")));
        assertEquals(7, pushPrefs().getInt("appVersion", 0));

        // Offline, a new id can't be sent, so it isn't kept either: the next call sends one.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        pushPrefs().edit().putInt("appVersion", 6).commit();
        // A null active network makes the device look offline to anything that checks
        // connectivity.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NotificationUtils.registerForRemoteNotifications();
        // A wait can't prove that something did not happen, so a fixed pause gives the background
        // registration time to run before the check below.
        Thread.sleep(300);
        waitForServer();
        // The version is still 6, so the new id was neither sent nor kept, and the next online
        // call must register again.
        assertEquals(6, pushPrefs().getInt("appVersion", 0));
        // Puts back the network saved above, so the final call can reach the server.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        NotificationUtils.registerForRemoteNotifications();
        waitFor("the new id, sent and kept", () -> pushPrefs().getInt("appVersion", 0) == 7
                && pushPrefs().getString("registration_id", "").equals(server.pushToken(2)));
    }

    /**
     * Runs a push through the app as the system would and returns the notification posted under
     * GCMIntentService.NOTIFICATION_ID, or null if none was posted. The receiver only starts the
     * service, and the shadow just records that intent. So the service is built by hand and its
     * protected onHandleIntent is called by reflection with the recorded intent.
     */
    private Notification receivePush(Intent push) throws Exception {
        new GCMBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), push);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The receiver must hand the push to GCMIntentService and to no other component.
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        GCMIntentService handler = Robolectric.buildService(GCMIntentService.class).create().get();
        Method onHandleIntent = GCMIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(handler, service);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads by id, so a notification left from an earlier push under the same id would be
        // returned again; the caller clears the manager before expecting null.
        return shadowOf(manager).getNotification(GCMIntentService.NOTIFICATION_ID);
    }

    /** A push becomes a notification; its tap opens the app, or the screen that its link names. */
    @Test
    public void pushNotificationOpensItsLink() throws Exception {
        Notification plain = receivePush(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Deadline soon").putExtra("message", "Make your picks"));
        assertEquals("Deadline soon", shadowOf(plain).getContentTitle().toString());
        assertEquals("Make your picks", shadowOf(plain).getContentText().toString());
        // With no link in the push, a tap starts from the splash screen.
        assertEquals(SplashActivity.class.getName(), shadowOf(plain.contentIntent).getSavedIntent().getComponent().getClassName());

        // A session is needed first, because links to screens other than the picker open nothing
        // without one.
        signIn("alice@example.com", "password1");
        Notification linked = receivePush(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Results").putExtra("message", "See how you did").putExtra("mp_cta", "starstrikers://HIS"));
        Intent tap = shadowOf(linked.contentIntent).getSavedIntent();
        // A linked tap still enters through LandingActivity; that screen then opens the linked
        // one.
        assertEquals(LandingActivity.class.getName(), tap.getComponent().getClassName());
        open(LandingActivity.class, tap);
        follow(HistoricEntriesActivity.class);

        // Anything but a plain message makes no notification.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notifications posted above, so the null below means this push posted nothing.
        manager.cancelAll();
        // A "message_type" of "deleted_messages" is not a plain message, so even with a title no
        // notification is made.
        assertNull(receivePush(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages").putExtra("title", "x")));
    }

    /** A second push while the first is still shown: each tap opens its own link. */
    @Test
    public void secondPushOpensItsOwnLink() throws Exception {
        // Both pushes post under the same notification id, so the second replaces the first on
        // screen.
        receivePush(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Results").putExtra("mp_cta", "starstrikers://HIS"));
        Notification second = receivePush(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Rules").putExtra("mp_cta", "starstrikers://RUL"));
        // The platform matches PendingIntents without comparing extras, so the check reads the
        // saved intent's "location" extra to see the second push's link, not the first's.
        assertEquals("starstrikers://RUL", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("location"));
    }

    private String opened(String url) {
        assertTrue(LinkManager.openLink(url));
        Intent started = nextStarted();
        return started.getComponent() == null ? started.getAction() + " " + started.getDataString() : started.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    /** Each screen key of the app's scheme, web pages and other schemes. */
    @Test
    public void inAppLinks() throws Exception {
        DataModel.getInstance().beginDataLoad();
        waitForServer();
        open(LandingActivity.class);
        waitForServer();
        // No session yet: openLink returns false for the history link.
        assertFalse("screens other than the picker need a session", LinkManager.openLink("starstrikers://HIS"));
        // The picker is the one screen that opens without a session.
        assertEquals("PickerActivity", opened("starstrikers://PKR"));

        signIn("cara@example.com", "password3");
        // While the data is loading again, the tracker's link (no home data yet) and the picker's
        // (no deadline yet) open nothing, and don't fail.
        while (nextStarted() != null) { }
        DataModel.getInstance().reset();
        // The deadline is cleared by reflection, so the picker link finds no deadline and must not
        // start the picker.
        setStatic(DataModel.class, "nextDeadline", null);
        assertTrue(LinkManager.openLink("starstrikers://TRK"));
        DataModel.getInstance().getData(DataModel.Requests.eHomeRequest, null, false);
        waitForServer();
        // openLink still reports the link as handled, though the next line shows that no screen
        // started.
        assertTrue(LinkManager.openLink("starstrikers://PKR"));
        assertNull(nextStarted());
        open(LandingActivity.class);
        waitForServer();
        LinkManager.openLink("starstrikers://PKR");
        Intent picker = nextStarted();
        // With the landing data loaded, the picker opens for gameweek 12 with a limit of 7
        // selections.
        assertEquals(12, picker.getIntExtra("gameweekId", 0));
        assertEquals(7, picker.getIntExtra("maxSelections", 0));
        // Once the week has kicked off, the link opens next week's picker.
        writeLive("{\"fixtures\":{\"121\":{\"period\":\"FirstHalf\",\"matchtime\":5}}}");
        DataModel.getInstance().getData(DataModel.Requests.eMatchCentreRequest, null, true);
        waitForServer();
        LinkManager.openLink("starstrikers://PKR");
        // One week on from the 12 above gives 13.
        assertEquals(13, nextStarted().getIntExtra("gameweekId", 0));
        // The lower-case key opens the tracker too, so keys are matched regardless of case.
        assertEquals("GameweekActivity", opened("starstrikers://trk"));
        assertEquals("HistoricEntriesActivity", opened("starstrikers://HIS"));
        // The first number after "ENT_" becomes the "entryId" extra: "ENT_1000_9" gives 1000.
        LinkManager.openLink("starstrikers://ENT_1000_9");
        assertEquals(1000, nextStarted().getIntExtra("entryId", 0));
        assertEquals("OverallLeagueActivity", opened("starstrikers://OST"));
        assertEquals("RulesActivity", opened("starstrikers://RUL"));
        assertEquals("SettingsActivity", opened("starstrikers://SET"));
        assertEquals("TutorialActivity", opened("starstrikers://TUT"));
        // No friends loaded yet: the friends link opens nothing, and doesn't fail.
        while (nextStarted() != null) { }
        assertTrue(LinkManager.openLink("starstrikers://FST"));
        assertNull(nextStarted());

        LinkManager.openLink("https://www.example.com/page");
        Intent web = nextStarted();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // A web page opens in WebActivity with its menu hidden and a close button shown; both
        // extras must be true.
        assertTrue(web.getBooleanExtra("hideMenu", false) && web.getBooleanExtra("show_close", false));
        // A scheme other than the app's own and the web goes out as a plain VIEW intent with no
        // component.
        assertEquals("android.intent.action.VIEW mailto:someone@example.com", opened("mailto:someone@example.com"));
    }

    /** The geocoder of this machine: it answers every fix with the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * Static, so the list stays set across tests in the same JVM; each test that uses the
         * shadow sets it before opening a screen.
         */
        static List<Address> addresses = Collections.emptyList();

        /**
         * Ignores the coordinates and the limit: any fix resolves to the list a test set, empty by
         * default.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    /** The landing screen asks for coarse location; once it is granted, location updates start. */
    @Test
    public void locationStartsWhenCoarseGranted() throws Exception {
        LandingActivity landing = open(LandingActivity.class);
        waitForServer();
        // The landing screen's request is read back from its shadow, to get the request code and
        // the permission it asked for.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(landing).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Granting through the shadow does not call the activity back, so the result is delivered
        // by hand with the request's own code.
        landing.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // At least one listener is registered with the location service once coarse location is
        // granted.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    /** With the permission, the last known address fills the register form's country, and a new one updates it. */
    @Test
    @Config(shadows = FixedGeocoder.class)
    public void countryFromLocation() throws Exception {
        // Both permissions are granted before the form opens, so the form can read the last known
        // fix on start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location london = new Location(LocationManager.NETWORK_PROVIDER);
        london.setLatitude(51.5);
        london.setLongitude(-0.12);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, london);
        Address uk = new Address(Locale.UK);
        uk.setCountryName("United Kingdom");
        // FixedGeocoder now answers any fix with this one address, so the coordinates only need to
        // be distinct, not exact.
        FixedGeocoder.addresses = (Collections.singletonList(uk));

        RegisterActivity form = open(RegisterActivity.class);
        waitForServer();
        assertEquals("United Kingdom", text(form, R.id.countryFld));

        Address ireland = new Address(Locale.UK);
        ireland.setCountryName("Ireland");
        // The geocoder's answer changes before the new fix arrives, so the form can only show
        // Ireland if it geocodes again.
        FixedGeocoder.addresses = (Collections.singletonList(ireland));
        Location dublin = new Location(LocationManager.NETWORK_PROVIDER);
        dublin.setLatitude(53.35);
        dublin.setLongitude(-6.26);
        // The system reports a new fix to the listener the app registered.
        com.bridatro.starstrikers.LocationManager.LocationMgr.getInstance().onLocationChanged(dublin);
        waitForServer();
        assertEquals("Ireland", text(form, R.id.countryFld));
    }
}
