/*
 * Drives the leaderboard, friends-league and history screens as a user would: it signs in seeded
 * accounts, opens activities, waits for the server and reads rendered list rows as text. open
 * starts an activity, and follow takes the one the previous screen launched. waitForServer or
 * waitFor must run before reading any view that a request fills. Friend links are made through
 * Google, either by a fresh Google registration or by email accounts connecting from the landing
 * screen's CONNECT dialog, and logOut closes every screen between two users. The last test checks
 * ordinal suffixes and the won, average and lost thresholds through a private adapter method.
 */
package com.bridatro.starstrikers;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bridatro.starstrikers.Activities.CompleteRegistrationActivity;
import com.bridatro.starstrikers.Activities.FriendsLeagueActivity;
import com.bridatro.starstrikers.Activities.HistoricEntriesActivity;
import com.bridatro.starstrikers.Activities.HistoricEntryActivity;
import com.bridatro.starstrikers.Activities.LandingActivity;
import com.bridatro.starstrikers.Activities.LoginActivity;
import com.bridatro.starstrikers.Activities.OverallLeagueActivity;
import com.bridatro.starstrikers.Adapters.HistoricEntryAdapter;
import com.bridatro.starstrikers.Config.Utils;
import com.bridatro.starstrikers.Models.HistoryModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Leaderboards, the friends league and history. */
public class LeaguesTest extends AppHarness {

    /**
     * Renders the row with no recycled view, gathers all its text and turns line breaks into
     * spaces, so a row compares as one string: position, name, then its figures.
     */
    private static String row(ListView list, int position) {
        return screenText(list.getAdapter().getView(position, null, list)).replace('\n', ' ').trim();
    }

    /** Season standings with the user's own row and GWP; a gameweek row opens that entry. */
    @Test
    public void overallLeaderboard() throws Exception {
        signIn("alice@example.com", "password1");
        LandingActivity landing = open(LandingActivity.class);
        waitForServer();
        // The landing screen shows the overall position with its ordinal suffix.
        assertEquals("1st", text(landing, R.id.overallLeaguePos));
        landing.viewOverallLeaderboard(null);
        OverallLeagueActivity league = follow(OverallLeagueActivity.class);
        waitForServer();
        ListView list = (ListView) league.findViewById(R.id.leagueStandingsListView);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("1 Alice Archer 2 250", row(list, 0));
        assertEquals("2 Cara Cole 2 50", row(list, 1));
        assertEquals("3 Bob Baker 2 45", row(list, 2));
        // leagueStandingsPos holds the user's own position, and the season view shows the GWP
        // column header.
        assertEquals("1", text(league, R.id.leagueStandingsPos));
        assertEquals("GWP", text(league, R.id.headerGwp));

        // The gameweek button switches to week standings: the GWP header is blanked, its column is
        // hidden, and a single row is listed.
        league.findViewById(R.id.gameweekBtn).performClick();
        waitForServer();
        assertEquals("", text(league, R.id.headerGwp));
        assertEquals(View.INVISIBLE, league.findViewById(R.id.leagueStandingsGwp).getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1 Cara Cole 0", row(list, 0));
        // Clicking a week row opens that entry's history screen for week 12.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        HistoricEntryActivity entry = follow(HistoricEntryActivity.class);
        waitForServer();
        assertEquals("Gameweek 12", text(entry, R.id.historicEntryGameweekLbl));
    }

    /** With no friends the landing screen offers to connect; friends then give a position and a league. */
    @Test
    public void friendsLeague() throws Exception {
        // A friend signs in once through Google.
        Utils.updateTutorialStatus(true);
        // The Google login makes a new account that needs a date and a confirm before a session
        // exists; that account becomes the friend, and logout clears it before the email user
        // signs in.
        open(LoginActivity.class).googleLoginPressed(null);
        waitForServer();
        CompleteRegistrationActivity complete = follow(CompleteRegistrationActivity.class);
        complete.onDateSet(null, 1988, 1, 2);
        complete.confirmYourDetailsPressed(null);
        waitFor("the friend's session", () -> Utils.hasSession(false));
        Utils.logout();
        waitForServer();

        signIn("alice@example.com", "password1");
        final LandingActivity landing = open(LandingActivity.class);
        waitForServer();
        // With no friends the button reads CONNECT; choosing the dialog's second item links the
        // account, after which the position 1st and VIEW appear.
        assertEquals("CONNECT", text(landing, R.id.facebookLeagueBtn));
        landing.facebookBtnPressed(null);
        AlertDialog connect = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(landing.getString(R.string.connectToPlay), shadowOf(connect).getTitle().toString());
        shadowOf(connect).clickOnItem(1);
        waitFor("the friends", () -> text(landing, R.id.facebookLeaguePos).equals("1st"));
        assertEquals("VIEW", text(landing, R.id.facebookLeagueBtn));

        landing.facebookBtnPressed(null);
        FriendsLeagueActivity friends = follow(FriendsLeagueActivity.class);
        // The friend ids handed to the league screen include the Google account's id text.
        assertTrue(friends.getIntent().getStringExtra("fbFriendIds").contains("_gid_googleplus"));
        waitForServer();
        ListView list = (ListView) friends.findViewById(R.id.friendsLeagueStandingsListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1 Alice Archer 2 250", row(list, 0));
        // The Google-only friend is listed second, with zeros in both figures.
        assertEquals("2 Googleplus User 0 0", row(list, 1));
        friends.findViewById(R.id.friendsGameweekBtn).performClick();
        waitForServer();
        assertEquals("", text(friends, R.id.friendsHeaderGwp));
    }

    /** Signs in by email and connects Google from the landing's friends CONNECT, as a user does. */
    private LandingActivity connectGoogle(String email, String password) throws Exception {
        // Chooses the connect dialog's third item, then waits until the friends position reads as
        // an ordinal such as 1st or 12th, which shows the connection came back.
        signIn(email, password);
        final LandingActivity landing = open(LandingActivity.class);
        waitForServer();
        landing.facebookBtnPressed(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitForServer();
        waitFor("the friends' position", () -> text(landing, R.id.facebookLeaguePos).matches("\\d+(st|nd|rd|th)"));
        return landing;
    }

    /** Logs out; the app's new landing replaces every screen. */
    private void logOut() throws Exception {
        // Closing the screens and clearing their controllers stops open and follow in the next
        // session from picking up the old user's activities.
        Utils.logout();
        waitForServer();
        closeScreens();
        controllers.clear();
    }

    /** Two users who signed up by email and connected Google are in each other's friends league. */
    @Test
    public void emailUsersConnectedToGoogleAreFriends() throws Exception {
        // After the first user connects and the second user connects too, each appears in the
        // other's league: two rows in the season view and two in the gameweek view.
        connectGoogle("alice@example.com", "password1");
        logOut();
        connectGoogle("bob@example.com", "password2").facebookBtnPressed(null);
        FriendsLeagueActivity friends = follow(FriendsLeagueActivity.class);
        waitForServer();
        ListView list = (ListView) friends.findViewById(R.id.friendsLeagueStandingsListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1 Alice Archer 2 250", row(list, 0));
        assertEquals("2 Bob Baker 2 45", row(list, 1));
        friends.findViewById(R.id.friendsGameweekBtn).performClick();
        waitForServer();
        assertEquals(2, list.getAdapter().getCount());
    }

    /** The friends-league link of a push opens the league once friends are loaded. */
    @Test
    public void friendsLinkFromPush() throws Exception {
        connectGoogle("alice@example.com", "password1");
        logOut();
        connectGoogle("bob@example.com", "password2");
        // Drains every intent already started, so the next follow sees only the one that the push
        // link launches.
        while (nextStarted() != null) { }
        // The location extra is the friends-league link; the friend ids passed on must include the
        // first user's id.
        open(LandingActivity.class, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), LandingActivity.class)
                .putExtra("location", "starstrikers://FST"));
        assertTrue(follow(FriendsLeagueActivity.class).getIntent().getStringExtra("fbFriendIds").contains("user1"));
    }

    /** Past entries with result, correct picks and points; a row opens that entry's picks. */
    @Test
    public void history() throws Exception {
        signIn("alice@example.com", "password1");
        HistoricEntriesActivity history = open(HistoricEntriesActivity.class);
        waitForServer();
        ListView list = (ListView) history.findViewById(R.id.historicEntriesListView);
        // Two past entries, each row giving week, correct out of 7 and points.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Gameweek 10 7/7 150 pts", row(list, 0));
        assertEquals("Gameweek 11 6/7 100 pts", row(list, 1));
        // Opening the second row shows week 11 with its 100 points and 7 picks.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        HistoricEntryActivity entry = follow(HistoricEntryActivity.class);
        waitForServer();
        assertEquals("Gameweek 11", text(entry, R.id.historicEntryGameweekLbl));
        assertEquals("100 points", text(entry, R.id.historicEntryPointsLbl));
        ListView picks = (ListView) entry.findViewById(R.id.historicEntryListView);
        assertEquals(7, picks.getAdapter().getCount());

        // Where the device's digits are not ASCII, an entry still opens with its picks.
        java.util.Locale before = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.forLanguageTag("ar-EG"));
        try {
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            HistoricEntryActivity first = follow(HistoricEntryActivity.class);
            waitForServer();
            assertNotNull(((ListView) first.findViewById(R.id.historicEntryListView)).getAdapter());
        } finally {
            java.util.Locale.setDefault(before);
        }
    }

    /** Position suffixes and the won / average / lost thresholds of a past entry. */
    @Test
    public void suffixesAndEntryStates() throws Exception {
        // The suffix follows the last digit, except when the last two digits are 11 to 13: 21
        // gives st and 101 gives st, but 111 gives th.
        String[] expected = {"1st", "2nd", "3rd", "4th", "11th", "12th", "13th", "21st", "22nd", "23rd", "101st", "111th"};
        int[] numbers = {1, 2, 3, 4, 11, 12, 13, 21, 22, 23, 101, 111};
        for (int i = 0; i < numbers.length; i++) assertEquals(expected[i], numbers[i] + Utils.ordinalSuffixForNumber(numbers[i]));

        HistoricEntriesActivity activity = open(HistoricEntriesActivity.class);
        // An empty adapter built with 7 as its pick count; stateForEntry is private, so reflection
        // opens it.
        HistoricEntryAdapter adapter = new HistoricEntryAdapter(activity, new ArrayList<HashMap<String, Object>>(), 7);
        Method state = HistoricEntryAdapter.class.getDeclaredMethod("stateForEntry", HistoryModel.class);
        state.setAccessible(true);
        String[] states = new String[8];
        for (int correct = 0; correct <= 7; correct++) {
            HashMap<String, Object> data = new HashMap<>();
            // Week, entry and points are each set to 1; only the correct count varies, from 0 to
            // 7.
            for (String key : new String[]{"fixtureweekid", "entryid", "points"}) data.put(key, 1);
            data.put("correct", correct);
            states[correct] = state.invoke(adapter, new HistoryModel(data)).toString();
        }
        // With 7 picks, 3 correct is lost, 4 and 6 are average and 7 is won; counts 0 to 2 and 5
        // are not checked.
        assertEquals("eStateLost", states[3]);
        assertEquals("eStateAverage", states[4]);
        assertEquals("eStateAverage", states[6]);
        assertEquals("eStateWon", states[7]);
    }
}
