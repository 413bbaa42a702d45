/*
 * Signed-in tests of the landing screen and the gameweek tracker. Each signs in a seed user, opens
 * screens, then rewrites the server's live file and fetches match data afresh so the screens
 * redraw. Assertions read view visibility, label text and the picks the server stores.
 * removePickBeforeStart follows one edit through tracker, picker, tutorial and selections, driving
 * the picker's controller by hand so the tutorial sits on top of a paused picker.
 */
package com.bridatro.starstrikers;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bridatro.starstrikers.Activities.GameweekActivity;
import com.bridatro.starstrikers.Activities.LandingActivity;
import com.bridatro.starstrikers.Activities.PickerActivity;
import com.bridatro.starstrikers.Activities.RulesActivity;
import com.bridatro.starstrikers.Activities.SelectionsActivity;
import com.bridatro.starstrikers.Activities.TutorialActivity;
import com.bridatro.starstrikers.Activities.WebActivity;
import com.bridatro.starstrikers.Application.App;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.PickManager.PickManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The signed-in landing screen and the gameweek tracker, as a match is played. */
public class TrackingTest extends AppHarness {
    /**
     * Fixture 121 in its first half at minute 5 with no goals; the landing test expects this to
     * close the current week to new picks.
     */
    private static final String KICKED_OFF = "{\"fixtures\":{\"121\":{\"period\":\"FirstHalf\",\"matchtime\":5}}}";
    /**
     * Fixture 121 at minute 67 of the second half with a home goal (type g) and an away own goal
     * (type og), both by player id 1, and fixture 123 finished 1-0 by player id 9. The tests
     * expect 20 points, 2 of 7 picks correct and these goals in the match centre.
     */
    private static final String GOALS = "{\"fixtures\":{"
            + "\"121\":{\"period\":\"SecondHalf\",\"matchtime\":67,\"homegoals\":[{\"type\":\"g\",\"playerid\":1,\"min\":12}],\"awaygoals\":[{\"type\":\"og\",\"playerid\":1,\"min\":30}]},"
            + "\"123\":{\"period\":\"FullTime\",\"matchtime\":90,\"homegoals\":[{\"type\":\"g\",\"playerid\":9,\"min\":50}],\"awaygoals\":[]}}}";

    private static int visibility(LandingActivity landing, int id) {
        return landing.findViewById(id).getVisibility();
    }

    /**
     * Opens the landing screen and lets its server requests return before anything reads it.
     */
    private LandingActivity landing() throws Exception {
        LandingActivity landing = open(LandingActivity.class);
        waitForServer();
        return landing;
    }

    /** No entry this week: make picks before the start, "closed" after; next week open; overall position. */
    @Test
    public void landingWithoutEntry() throws Exception {
        // This seed user has no entry for the current week, so the make-picks button shows and the
        // entry view is gone.
        signIn("bob@example.com", "password2");
        LandingActivity landing = landing();
        assertEquals(View.VISIBLE, visibility(landing, R.id.loggedInView));
        assertEquals("Gameweek 12", text(landing, R.id.currentWkLbl));
        assertEquals(View.VISIBLE, visibility(landing, R.id.currentWeekMakePicks));
        assertEquals(View.INVISIBLE, visibility(landing, R.id.currentWeekClosed));
        assertEquals(View.GONE, visibility(landing, R.id.gameweekView));
        assertEquals(View.VISIBLE, visibility(landing, R.id.nextWeekBtn));
        assertEquals("Gameweek 13", text(landing, R.id.nextWeekLbl));
        // Only the shape is checked: a number with an English ordinal suffix, such as 3rd.
        assertTrue(text(landing, R.id.overallLeaguePos).matches("\\d+(st|nd|rd|th)"));
        // Reads as connect because the harness cleared any Facebook access token before the test.
        assertEquals(landing.getString(R.string.connectUpper), text(landing, R.id.facebookLeagueBtn));

        // After the live file says a fixture has kicked off, fetching match data afresh makes the
        // landing show the week as closed.
        writeLive(KICKED_OFF);
        DataModel.getInstance().getData(DataModel.Requests.eMatchCentreRequest, null, true);
        waitForServer();
        assertEquals(View.INVISIBLE, visibility(landing, R.id.currentWeekMakePicks));
        assertEquals(View.VISIBLE, visibility(landing, R.id.currentWeekClosed));
    }

    /** With an entry: its points and correct picks, not started then started. */
    @Test
    public void landingWithEntry() throws Exception {
        signIn("cara@example.com", "password3");
        LandingActivity landing = landing();
        assertEquals(View.VISIBLE, visibility(landing, R.id.gameweekView));
        // Before any live data the entry has no points and no correct picks.
        assertEquals("0 pts", text(landing, R.id.gameweekPointsLbl));
        assertEquals("0/7", text(landing, R.id.gameweekScoreLbl));
        assertEquals(View.VISIBLE, visibility(landing, R.id.weekNotStartedView));
        assertEquals(View.GONE, visibility(landing, R.id.weekStartedView));

        // With GOALS the same entry has 20 points and two correct picks, and the started view
        // shows.
        writeLive(GOALS);
        DataModel.getInstance().getData(DataModel.Requests.eMatchCentreRequest, null, true);
        waitForServer();
        assertEquals("20 pts", text(landing, R.id.gameweekPointsLbl));
        assertEquals("2/7", text(landing, R.id.gameweekScoreLbl));
        assertEquals(View.VISIBLE, visibility(landing, R.id.weekStartedView));
    }

    /**
     * Reaches the tracker as a user would: through the landing's current-gameweek action and the
     * intent it starts.
     */
    private GameweekActivity tracker() throws Exception {
        LandingActivity landing = landing();
        landing.viewCurrentGameweek(null);
        GameweekActivity tracker = follow(GameweekActivity.class);
        waitForServer();
        return tracker;
    }

    /** My picks with live states, the match centre with my fixtures first and goals, adverts, share. */
    @Test
    public void gameweekTracker() throws Exception {
        signIn("cara@example.com", "password3");
        // The live file is written and the data reloaded before the tracker opens, so it first
        // draws with the goals already in.
        writeLive(GOALS);
        DataModel.getInstance().beginDataLoad();
        waitForServer();
        GameweekActivity tracker = tracker();
        assertEquals("Gameweek 12", text(tracker, R.id.gameweekLbl));
        assertEquals("In play: 20 pts", text(tracker, R.id.statusLbl));
        ListView picks = (ListView) tracker.findViewById(R.id.listView);
        assertEquals(7, picks.getAdapter().getCount());
        View content = tracker.findViewById(android.R.id.content);
        int[] list = new int[2], screen = new int[2];
        picks.getLocationInWindow(list);
        content.getLocationInWindow(screen);
        // Compares bottoms in window coordinates: top y plus height, for the list and for the
        // content view.
        assertEquals("the picks list reaches the bottom of the screen", screen[1] + content.getHeight(), list[1] + picks.getHeight());
        String rows = "";
        // Each row is built afresh by the adapter and joined with | so a failing assertion prints
        // every row.
        for (int i = 0; i < 7; i++) rows += screenText(picks.getAdapter().getView(i, null, picks)) + "|";
        assertTrue(rows, rows.contains("Sam Carter"));
        // A row's lines in order: player name, fixture, minute of play.
        assertTrue(rows, rows.contains("Omar Reid\nNBR v ASH\n67'"));

        tracker.findViewById(R.id.matchCentreBtn).performClick();
        assertEquals(View.VISIBLE, tracker.findViewById(R.id.matchCentreScroller).getVisibility());
        LinearLayout mine = (LinearLayout) tracker.findViewById(R.id.myFixturesHolder);
        String centre = screenText(mine);
        assertTrue(centre, centre.contains("NBR") && centre.contains("1 - 1") && centre.contains("67"));
        // Both goals of fixture 121 show under player id 1's name, the own goal marked OG, each
        // with its minute.
        assertTrue(centre, centre.contains("Sam Carter (12)") && centre.contains("Sam Carter (OG) (30)"));
        assertTrue(centre, centre.contains("WFT") && centre.contains("1 - 0"));

        // The match-centre advert (the last view of my fixtures) opens its web page.
        mine.getChildAt(findAdvert(mine)).performClick();
        // The advert starts WebActivity with the offer page as its url extra.
        assertEquals("https://www.example.com/starstrikers/offer", follow(WebActivity.class).getIntent().getStringExtra("url"));
        // The tracking banner opens the app's own link.
        tracker.findViewById(R.id.picksBanner).performClick();
        // Only the kind of screen started is checked.
        follow(RulesActivity.class);

        // Sharing opens an invite alert, not a new screen.
        tracker.sharePressed(null);
        assertEquals("Invite your friends", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * Index of the first child holding the banner image; findViewById also matches the child
     * itself.
     */
    private static int findAdvert(ViewGroup holder) {
        for (int i = 0; i < holder.getChildCount(); i++) {
            if (holder.getChildAt(i).findViewById(R.id.matchCentreBannerImg) != null) return i;
        }
        throw new AssertionError("no advert");
    }

    /** Removing a pick before the start reopens the picker for that week and entry; after the tutorial the edit is saved. */
    @Test
    public void removePickBeforeStart() throws Exception {
        signIn("cara@example.com", "password3");
        GameweekActivity tracker = tracker();
        ListView picks = (ListView) tracker.findViewById(R.id.listView);
        // Before the start each row offers a delete button.
        View delete = picks.getAdapter().getView(0, null, picks).findViewById(R.id.playerPickDelBtn);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Deleting drops the pick locally (7 to 6), finishes the tracker and starts the picker for
        // week 12 with the entry id in its extras.
        delete.performClick();
        Intent pickerIntent = nextStarted();
        assertEquals(PickerActivity.class.getName(), pickerIntent.getComponent().getClassName());
        assertEquals(12, pickerIntent.getIntExtra("gameweekId", 0));
        assertEquals(6, PickManager.getInstance().getPicksForGameweek("12").size());
        assertTrue(tracker.isFinishing());

        // The tutorial comes on top of the picker, and is read for longer than a screen change takes.
        final PickerActivity picker = open(PickerActivity.class, pickerIntent);
        // The picker's controller is the last one open added.
        ActivityController<?> pickerScreen = controllers.get(controllers.size() - 1);
        // The picker is paused by hand, as the system would pause it when the tutorial opens
        // above.
        pickerScreen.pause();
        TutorialActivity tutorial = follow(TutorialActivity.class);
        // Three ticks run three seconds of main-looper time, more than App's 2000 ms transition
        // limit, so a transition timer pending then fires.
        for (int second = 0; second < 3; second++) tick();
        tutorial.tutorialContinueBtnPressed(null);
        // Resuming the picker is the return from the tutorial; the removed pick must still be
        // missing afterwards.
        pickerScreen.resume();
        waitForServer();
        assertEquals(6, PickManager.getInstance().getPicksForGameweek("12").size());
        // The picker is ready once three cards sit in its holder.
        waitFor("the cards", () -> ((RelativeLayout) picker.findViewById(R.id.cardHolder)).getChildCount() == 3);
        // Selecting the front card adds one player, back to 7 once the card's 400 ms animation has
        // run.
        picker.selectPlayer(null);
        animate();
        Set<Integer> picked = pickedIds(12);
        assertEquals(7, picked.size());
        // The picker has started the selections screen; submitting there sends the edited entry.
        follow(SelectionsActivity.class).submitPressed(null);
        // App's entry id reaching the id the picker was given marks the update's reply as handled.
        waitFor("the update", () -> App.getEntryId() == pickerIntent.getIntExtra("entryId", 0));
        // The server's stored entry for this week must match the picks the app holds.
        assertEquals(picked, storedIds("entry"));
    }

    /** A new week opening while the app runs: the landing shows it with no entry of the week before. */
    @Test
    public void newWeekWhileRunning() throws Exception {
        signIn("cara@example.com", "password3");
        LandingActivity landing = landing();
        assertEquals(View.VISIBLE, visibility(landing, R.id.gameweekView));
        // Only currentweek changes; the landing moves to week 13, where this user has no entry
        // yet.
        writeLive("{\"currentweek\":13}");
        DataModel.getInstance().getData(DataModel.Requests.eMatchCentreRequest, null, true);
        waitForServer();
        assertEquals("Gameweek 13", text(landing, R.id.currentWkLbl));
        assertEquals(View.GONE, visibility(landing, R.id.gameweekView));
        assertEquals(View.VISIBLE, visibility(landing, R.id.currentWeekMakePicks));
    }
}
