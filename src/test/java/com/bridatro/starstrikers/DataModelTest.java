/*
 * Exercises the shared DataModel singleton through its public calls and one reflective write,
 * checking its deadlines, week status, countdown text, live scoring, leaderboard dropping, offline
 * or failed calls and reload after backgrounding. Each test drives the model and then calls
 * waitForServer so queued requests finish before it asserts. Live match-centre state is written
 * with writeLive before the next poll or a forced refresh. getData with the last argument true
 * asks for a refresh, and with false it returns what the model holds. Several tests compare object
 * identity to show that a cached value was kept or dropped.
 */
package com.bridatro.starstrikers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatro.starstrikers.Activities.LandingActivity;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.Models.EntryModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** DataModel's rules: deadlines, week status, scoring, leaderboard refresh, offline and failed calls. */
public class DataModelTest extends AppHarness {
    /**
     * Live feed with three fixtures: 121 in the second half at minute 67 with a normal home goal
     * by player 1 and an own goal by player 5, 123 at full time with goals by players 9 and 13,
     * and 122 at half time with none.
     */
    private static final String GOALS_IN_PLAY = "{\"fixtures\":{"
            + "\"121\":{\"period\":\"SecondHalf\",\"matchtime\":67,\"homegoals\":[{\"type\":\"g\",\"playerid\":1,\"min\":12},{\"type\":\"og\",\"playerid\":5,\"min\":30}],\"awaygoals\":[]},"
            + "\"123\":{\"period\":\"FullTime\",\"matchtime\":90,\"homegoals\":[{\"type\":\"g\",\"playerid\":9,\"min\":50}],\"awaygoals\":[{\"type\":\"g\",\"playerid\":13,\"min\":70}]},"
            + "\"122\":{\"period\":\"HalfTime\",\"matchtime\":45,\"homegoals\":[],\"awaygoals\":[]}}}";

    private static DataModel model() {
        return DataModel.getInstance();
    }

    /**
     * Starts the model's first load and blocks until the server has answered, so the caches are
     * filled before any test reads them.
     */
    private void load() throws Exception {
        model().beginDataLoad();
        waitForServer();
    }

    /**
     * Reads the held active entry without asking for a refresh; a null result casts to null.
     */
    private static EntryModel activeEntry() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("entryid", DataModel.kActiveEntry);
        return (EntryModel) model().getData(DataModel.Requests.eEntryRequest, params, false);
    }

    @Test
    public void deadlineFollowsWeekStatus() throws Exception {
        load();
        // Before any fixture kicks off, the week is not started and the next deadline belongs to
        // this week, 12.
        assertEquals(DataModel.kGameweekNotStarted, model().currentWeekStatus());
        assertEquals("12", model().getNextDeadline().get("deadlineweekid"));

        // One fixture in its first half is enough to mark the week started, which moves the next
        // deadline on to week 13.
        writeLive("{\"fixtures\":{\"121\":{\"period\":\"FirstHalf\",\"matchtime\":10}}}");
        model().getData(DataModel.Requests.eMatchCentreRequest, null, true);
        waitForServer();
        assertEquals(DataModel.kGameweekStarted, model().currentWeekStatus());
        assertEquals("13", model().getNextDeadline().get("deadlineweekid"));

        StringBuilder allOver = new StringBuilder("{\"fixtures\":{");
        // Builds fixtures 121 to 124, all at full time; the comma goes before every entry except
        // the first, so the JSON stays valid.
        for (int f = 121; f <= 124; f++) allOver.append(f > 121 ? "," : "").append("\"").append(f).append("\":{\"period\":\"FullTime\",\"matchtime\":90}");
        writeLive(allOver.append("}}").toString());
        model().getData(DataModel.Requests.eMatchCentreRequest, null, true);
        waitForServer();
        assertEquals(DataModel.kGameweekEnded, model().currentWeekStatus());

        // The season's last week has started and there is no next deadline: closed.
        writeLive("{\"currentweek\":13,\"fixtures\":{\"131\":{\"period\":\"FirstHalf\",\"matchtime\":10}}}");
        model().getData(DataModel.Requests.eMatchCentreRequest, null, true);
        waitForServer();
        // The feed's currentweek moves the model's fixture week to 13, not only its status.
        assertEquals(13, model().currentFixtureWeekID());
        assertEquals(Arrays.asList("Gameweek closed"), model().timeUntilDeadline());
    }

    /** Where the device's digits are not ASCII, a week's players are still kept once fetched. */
    @Test
    public void selectionsKeptUnderArabicDigits() throws Exception {
        // Locale.setDefault is JVM-wide, so the old default is restored in finally and does not
        // leak into later tests.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            HashMap<String, Object> week = new HashMap<>();
            week.put("weekid", 12);
            // Nothing is held yet for week 12 under the Arabic-digit default locale; after the
            // wait, the same parameters must find the fetched selections.
            model().getData(DataModel.Requests.eSelectionsRequest, week, false);
            waitForServer();
            assertNotNull(model().getData(DataModel.Requests.eSelectionsRequest, week, false));
        } finally {
            Locale.setDefault(before);
        }
    }

    /** The countdown splits the time left into days, hours, minutes and seconds, or says closed. */
    @Test
    public void countdownSplit() throws Exception {
        // GMT and a UK locale keep the written deadline's digits and offset independent of the
        // host machine.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        Map<String, String> deadline = new HashMap<>();
        // 90061000 ms is 86400000 + 3600000 + 60000 + 1000, one day, hour, minute and second; the
        // extra 999 ms makes up for the format dropping milliseconds, so at least that much time
        // is still left.
        deadline.put("deadline", format.format(new Date(System.currentTimeMillis() + 90061000L + 999)));
        // Writes the private static nextDeadline directly so timeUntilDeadline works on a fixed
        // map; the same map is then edited in place.
        setStatic(DataModel.class, "nextDeadline", deadline);
        assertEquals(Arrays.asList("1", "1", "1", "1"), model().timeUntilDeadline());

        // A deadline five seconds past gives the closed text, and so does a null deadline below.
        deadline.put("deadline", format.format(new Date(System.currentTimeMillis() - 5000)));
        assertEquals(Arrays.asList("Gameweek closed"), model().timeUntilDeadline());
        setStatic(DataModel.class, "nextDeadline", null);
        assertEquals(Arrays.asList("Gameweek closed"), model().timeUntilDeadline());
    }

    /** The match centre is polled, the entry is rescored by the points table, leaderboards drop when scores change. */
    @Test
    public void liveScoring() throws Exception {
        // Signs in an account whose active entry starts at zero correct, then forces an overall
        // leaderboard fetch so there is an object to compare by identity.
        signIn("cara@example.com", "password3");
        assertEquals(0, activeEntry().getCorrect());
        model().getData(DataModel.Requests.eOverallLeaderboard, null, true);
        waitForServer();
        Object leaderboard = model().getData(DataModel.Requests.eOverallLeaderboard, null, false);
        assertNotNull(leaderboard);

        // Same scores on the next poll: the leaderboard stays.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(2));
        waitForServer();
        assertSame(leaderboard, model().getData(DataModel.Requests.eOverallLeaderboard, null, false));

        // Goals: player 1 scored (counts), player 5 an own goal (doesn't), 9 and 13 at full time.
        writeLive(GOALS_IN_PLAY);
        // Another two minutes of main-looper time lets the next poll read the goals feed written
        // just above.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(2));
        waitForServer();
        EntryModel entry = activeEntry();
        // After that poll the model has rescored the active entry to 3 correct and 35 points.
        assertEquals(3, entry.getCorrect());
        assertEquals(35, entry.getPoints());
        Map<Integer, String> states = new HashMap<>();
        // Maps each selection's player id to "correct/display", so a pick's state and its match
        // text are checked together.
        for (com.bridatro.starstrikers.Models.PlayerModel p : entry.getSelections()) states.put(p.getId(), p.getCorrect() + "/" + p.getDisplay());
        assertEquals("1", states.get(1).split("/")[0]);
        // Player 5's own goal leaves him at -1, with his fixture's live minute, 67, as the
        // display.
        assertEquals("-1/67", states.get(5));
        assertEquals("0", states.get(10).split("/")[0]);
        // Player 3 shows HT, which matches fixture 122's HalfTime period; player 15 stays -1 with
        // NS, and player 10 is at 0 rather than -1.
        assertEquals("-1/HT", states.get(3));
        assertEquals("-1/NS", states.get(15));
        assertNull("scores changed, leaderboards dropped", model().getData(DataModel.Requests.eOverallLeaderboard, null, false));
    }

    /** Offline, nothing is asked; a failed call leaves the cache as it was and announces nothing. */
    @Test
    public void offlineAndFailedCallsKeepTheCache() throws Exception {
        load();
        // The home object is kept so later checks can prove by identity that it was neither
        // replaced nor cleared.
        Object home = model().getData(DataModel.Requests.eHomeRequest, null, false);
        final AtomicInteger updates = new AtomicInteger();
        // Counts kDataModelUpdated broadcasts; the assertions below require that none arrive from
        // the failed or skipped calls.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.incrementAndGet();
            }
        }, new IntentFilter(DataModel.kDataModelUpdated));

        // With the server down, the refresh call still returns the old object at once, and after
        // the wait the cache holds that same object.
        server.setDown(true);
        assertSame(home, model().getData(DataModel.Requests.eHomeRequest, null, true));
        waitForServer();
        assertSame(home, model().getData(DataModel.Requests.eHomeRequest, null, false));
        assertEquals(0, updates.get());

        server.setDown(false);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the model skip the refresh even though the server is back
        // up, so no update is sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        model().getData(DataModel.Requests.eHomeRequest, null, true);
        waitForServer();
        assertEquals(0, updates.get());
        assertSame(home, model().getData(DataModel.Requests.eHomeRequest, null, false));
    }

    /** When the match centre moves on to a new week, history is dropped and the home data reloads. */
    @Test
    public void newWeekReloadsHome() throws Exception {
        // History is fetched first so that its removal on a week change can be observed.
        signIn("alice@example.com", "password1");
        model().getData(DataModel.Requests.eHistoryRequest, null, true);
        waitForServer();
        assertNotNull(model().getData(DataModel.Requests.eHistoryRequest, null, false));

        // A feed naming only currentweek 13 is enough to advance the model's fixture week.
        writeLive("{\"currentweek\":13}");
        model().getData(DataModel.Requests.eMatchCentreRequest, null, true);
        waitForServer();
        assertEquals(13, model().currentFixtureWeekID());
        Map<String, Object> home = (Map<String, Object>) model().getData(DataModel.Requests.eHomeRequest, null, false);
        // The reloaded home data carries week 13, and history is dropped rather than kept from
        // week 12.
        assertEquals(13, home.get("fixtureweekid"));
        assertNull(model().getData(DataModel.Requests.eHistoryRequest, null, false));
    }

    /** After the app comes back from the background, every screen's data reloads. */
    @Test
    public void reloadAfterBackground() throws Exception {
        load();
        org.robolectric.android.controller.ActivityController<LandingActivity> landing =
                org.robolectric.Robolectric.buildActivity(LandingActivity.class).setup();
        waitForServer();
        landing.pause();
        // Pausing the landing screen and idling five seconds leaves the app flagged
        // wasInBackground; resuming then clears the cache at once, and the reload after
        // waitForServer fills it again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(true, ((com.bridatro.starstrikers.Application.App) RuntimeEnvironment.getApplication()).wasInBackground);
        landing.resume();
        assertNull("the cache was reset", model().getData(DataModel.Requests.eHomeRequest, null, false));
        waitForServer();
        assertNotNull(model().getData(DataModel.Requests.eHomeRequest, null, false));
        // Tears down the activity so it does not keep running into the next test.
        landing.pause().stop().destroy();
    }
}
