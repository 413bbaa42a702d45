/*
 * Two Robolectric tests on AppHarness, which gives each test a reset server and fresh app
 * singletons. One opens each activity the manifest lists, so a view or resource a screen looks up
 * that is missing fails the test. The other opens the splash, waits past its hand-over, follows
 * the intent it started to the landing screen and checks its text and countdown.
 */
package com.bridatro.starstrikers;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import com.bridatro.starstrikers.Activities.LandingActivity;
import com.bridatro.starstrikers.Activities.SplashActivity;
import com.bridatro.starstrikers.Config.Utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppHarness {

    /** Every screen of the manifest opens with the views and resources it looks up. */
    @Test
    public void everyActivityOpens() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // GET_ACTIVITIES fills info.activities from the manifest's activity entries.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        // A lower bound, so the loop below cannot pass while opening only a few screens.
        assertTrue(info.activities.length >= 18);
        for (ActivityInfo activity : info.activities) {
            Class<? extends android.app.Activity> cls = Class.forName(activity.name).asSubclass(android.app.Activity.class);
            // WebActivity loads the "url" extra, so every intent carries one to let that screen
            // open like the rest.
            Intent intent = new Intent(context, cls).putExtra("url", "https://www.example.com/");
            open(cls, intent);
            // Lets the screen's server replies arrive and their callbacks run before the next
            // screen opens.
            waitForServer();
        }
    }

    /** The splash hands over to the landing screen, which fills from the server. */
    @Test
    public void splashLeadsToLandingWithPrizeGameweekAndCountdown() throws Exception {
        open(SplashActivity.class);
        // A wall-clock wait; follow then idles the main looper before it takes the started intent.
        Thread.sleep(2300);
        final LandingActivity landing = follow(LandingActivity.class);
        waitFor("home data", () -> text(landing, R.id.landingMsg2).contains("Gameweek 12"));
        assertEquals("A 250 voucher to be won each week", text(landing, R.id.landingMsg1));
        assertTrue(text(landing, R.id.landingMsg2).startsWith("Gameweek 12 now open"));
        // Nobody has signed in, so there is no session.
        assertTrue(Utils.hasSession(false) == false);

        // One second of looper time lets the countdown labels fill.
        tick();
        String seconds = text(landing, R.id.countdownFooterSecsLbl);
        // Only the digits of the days label are compared.
        assertEquals("1", text(landing, R.id.countdownFooterDaysLbl).replaceAll("\\D", ""));
        Thread.sleep(1100);
        // Another real second plus a tick must change the seconds label.
        tick();
        assertNotEquals(seconds, text(landing, R.id.countdownFooterSecsLbl));
    }
}
