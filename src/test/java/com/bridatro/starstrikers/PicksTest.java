/*
 * Walks the pick flow from the landing screen through the tutorial, the card picker, the review
 * list, submission and sharing, and checks PickManager's own rules. PickManager holds picks per
 * gameweek, keyed by the week number as a string. The picker adds to it, the review removes from
 * it and submission reads it, so the tests check each step through picks(). The picker's private
 * decks are read by reflection to find the top card, which is index 2 of visiblePlayers and child
 * 2 of the card holder. After a pick or pass, animate() runs the card animation so assertions see
 * the settled state; once seven picks are held, the review screen is started and follow opens it.
 */
package com.bridatro.starstrikers;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bridatro.starstrikers.Activities.LandingActivity;
import com.bridatro.starstrikers.Activities.LoginActivity;
import com.bridatro.starstrikers.Activities.PickerActivity;
import com.bridatro.starstrikers.Activities.SelectionsActivity;
import com.bridatro.starstrikers.Activities.TutorialActivity;
import com.bridatro.starstrikers.Config.Utils;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.Models.PlayerModel;
import com.bridatro.starstrikers.PickManager.PickManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tutorial, card picker, review and submit, share. */
public class PicksTest extends AppHarness {

    /**
     * Reads a private ArrayList field of the picker by name; the names used here are allPlayers
     * and visiblePlayers.
     */
    private static ArrayList<PlayerModel> deck(PickerActivity picker, String name) throws Exception {
        Field field = PickerActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (ArrayList<PlayerModel>) field.get(picker);
    }

    /**
     * Turns PickManager's null for a week with no picks into an empty list, so sizes can be
     * asserted directly.
     */
    private static ArrayList<PlayerModel> picks(int week) {
        ArrayList<PlayerModel> picks = PickManager.getInstance().getPicksForGameweek(String.valueOf(week));
        return picks == null ? new ArrayList<PlayerModel>() : picks;
    }

    /**
     * Marks the tutorial seen so it does not come before the picker; signedIn chooses the
     * make-your-picks button over play-now; then waits until three cards are laid out.
     */
    private PickerActivity openPickerFromLanding(boolean signedIn) throws Exception {
        Utils.updateTutorialStatus(true);
        LandingActivity landing = open(LandingActivity.class);
        waitForServer();
        if (signedIn) landing.makeYourPicksPressed(null);
        else landing.playNowPressed(null);
        final PickerActivity picker = follow(PickerActivity.class);
        waitFor("the cards", () -> ((RelativeLayout) picker.findViewById(R.id.cardHolder)).getChildCount() == 3);
        return picker;
    }

    /** The tutorial comes first until seen; four pages, next and continue. */
    @Test
    public void tutorialShownOnceBeforePicks() throws Exception {
        // The tutorial is not marked seen here, so the picker for week 12 hands over to it
        // straight away.
        LandingActivity landing = open(LandingActivity.class);
        waitForServer();
        landing.playNowPressed(null);
        PickerActivity picker = follow(PickerActivity.class);
        assertEquals(12, picker.getIntent().getIntExtra("gameweekId", 0));
        TutorialActivity tutorial = follow(TutorialActivity.class);
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorialPager);
        assertEquals(4, pager.getAdapter().getCount());
        // tick lets the first page render before its text is read.
        tick();
        assertTrue(screenText(pager).contains("Pick 7 players you think will score this gameweek"));
        // Next moves through pages 1, 2 and 3; continue then finishes the tutorial and records it
        // as seen.
        for (int page = 1; page < 4; page++) {
            tutorial.tutorialNextBtnPressed(null);
            idle();
            assertEquals(page, pager.getCurrentItem());
        }
        tutorial.tutorialContinueBtnPressed(null);
        assertTrue(tutorial.isFinishing());
        assertTrue(Utils.tutorialSeen());

        // On the second play-now, the picker opens from its intent and none of the intents started
        // after it targets the tutorial.
        landing.playNowPressed(null);
        open(PickerActivity.class, nextStarted());
        for (Intent next; (next = nextStarted()) != null; ) {
            assertFalse(next.getComponent() != null && next.getComponent().getClassName().equals(TutorialActivity.class.getName()));
        }
    }

    /** Pick and pass by buttons and by a fast swipe, flip a card, remove a pick; the last pick opens the review. */
    @Test
    public void pickPassFlipAndRemove() throws Exception {
        PickerActivity picker = openPickerFromLanding(false);
        assertEquals("Gameweek 12", text(picker, R.id.gameweekHeader));
        // The week's deck holds 13 players.
        assertEquals(13, deck(picker, "allPlayers").size());

        // Pass: the top card's player goes to the back of the deck.
        PlayerModel top = deck(picker, "visiblePlayers").get(2);
        picker.dismissPlayer(null);
        animate();
        ArrayList<PlayerModel> rest = deck(picker, "allPlayers");
        // A pass moves the top player to the end of allPlayers.
        assertEquals(top.getId(), rest.get(rest.size() - 1).getId());

        // Flip the top card to its stats and back.
        RelativeLayout holder = (RelativeLayout) picker.findViewById(R.id.cardHolder);
        View flip = holder.getChildAt(2).findViewById(R.id.flipBtnPlayer);
        // The flip button's tag is the player on that card, whose goal count the stats side then
        // shows.
        PlayerModel shown = (PlayerModel) flip.getTag();
        flip.performClick();
        idle();
        assertEquals(String.valueOf(shown.getGoals()), text(picker, R.id.goals));
        holder.getChildAt(2).findViewById(R.id.flip_player_btn_back).performClick();
        idle();
        assertNotNull(holder.getChildAt(2).findViewById(R.id.playerName));

        // Pick by button.
        PlayerModel first = deck(picker, "visiblePlayers").get(2);
        picker.selectPlayer(null);
        animate();
        assertEquals(first.getId(), picks(12).get(0).getId());

        // Drag the top card right: it shows "goal" while dragged, and springs back on release.
        View card = holder.getChildAt(2);
        float resting = card.getX();
        long now = SystemClock.uptimeMillis();
        // A slow drag, 100 px over 200 ms, shows the goal label and not the nope label; releasing
        // it returns the card to its resting x within 0.5 px.
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_MOVE, 200, 300, 0));
        waitFor("the goal label", () -> card.findViewById(R.id.goalLbl).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, card.findViewById(R.id.nopeLbl).getVisibility());
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 200, 300, 0));
        waitFor("the label to hide", () -> card.findViewById(R.id.goalLbl).getVisibility() == View.GONE);
        animate();
        assertEquals("back where it was", resting, card.getX(), 0.5f);

        // A fast swipe right picks the top card's player.
        PlayerModel swiped = deck(picker, "visiblePlayers").get(2);
        now = SystemClock.uptimeMillis();
        // The same 100 px covered in 30 ms counts as a swipe and picks the card, which becomes the
        // second pick.
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 130, 300, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 200, 300, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 200, 300, 0));
        animate();
        assertEquals(2, picks(12).size());
        assertEquals(swiped.getId(), picks(12).get(1).getId());

        // Remove the first pick from the bar: it goes back into the deck.
        View bar = picker.findViewById(R.id.selectionHolder);
        // Deleting the bar's first item removes the first pick and puts that player back at the
        // end of the deck.
        View delete = ((android.view.ViewGroup) bar).getChildAt(0).findViewById(R.id.selectionDelBtn);
        delete.performClick();
        assertEquals(1, picks(12).size());
        assertEquals(first.getId(), deck(picker, "allPlayers").get(deck(picker, "allPlayers").size() - 1).getId());

        // Starting from one pick, six more reach seven, which opens the review with submit
        // showing.
        for (int i = 0; i < 6; i++) {
            picker.selectPlayer(null);
            animate();
        }
        assertEquals(7, picks(12).size());
        SelectionsActivity review = follow(SelectionsActivity.class);
        assertEquals(View.VISIBLE, review.findViewById(R.id.submitBtn).getVisibility());
    }

    /**
     * Expects the week to start with no picks, so seven selections complete the set and open the
     * review.
     */
    private SelectionsActivity fullSet(PickerActivity picker) throws Exception {
        for (int i = 0; i < 7; i++) {
            picker.selectPlayer(null);
            animate();
        }
        return follow(SelectionsActivity.class);
    }

    /** Review lists picks and empty slots; submit asks to sign in first, then adds the entry and offers to share. */
    @Test
    public void reviewSubmitAndShare() throws Exception {
        SelectionsActivity review = fullSet(openPickerFromLanding(false));
        ListView list = (ListView) review.findViewById(R.id.listView);
        assertEquals(7, list.getAdapter().getCount());

        // Remove one: the review closes (back to the picker) and shows an empty slot when reopened.
        View row = list.getAdapter().getView(3, null, list);
        // Deleting a row from a full set leaves 6 and finishes the review; reopened with the same
        // intent, it shows one remaining, a hidden submit button and an empty placeholder as the
        // seventh item.
        row.findViewById(R.id.playerPickDelBtn).performClick();
        assertEquals(6, picks(12).size());
        assertTrue(review.isFinishing());
        review = open(SelectionsActivity.class, review.getIntent());
        assertEquals("1 pick remaining", text(review, R.id.picksRemaining));
        assertEquals(View.INVISIBLE, review.findViewById(R.id.submitBtn).getVisibility());
        PlayerModel empty = (PlayerModel) ((ListView) review.findViewById(R.id.listView)).getAdapter().getItem(6);
        assertTrue(empty.isEmpty());

        // Back to the picker for the seventh.
        review.makePickPressed(null);
        // The picker is opened from an intent built here, carrying week 12 and a limit of 7.
        PickerActivity picker = open(PickerActivity.class, new Intent(review, PickerActivity.class).putExtra("gameweekId", 12).putExtra("maxSelections", 7));
        waitForServer();
        picker.selectPlayer(null);
        animate();
        review = follow(SelectionsActivity.class);

        // Submitting while signed out opens login flagged as submitting; PickManager keeps the
        // seven picks across the sign-in.
        review.submitPressed(null);
        LoginActivity login = follow(LoginActivity.class);
        assertTrue(login.getIntent().getBooleanExtra("submitting", false));
        signIn("bob@example.com", "password2");
        assertEquals("the picks survive sign-in", 7, picks(12).size());

        LandingActivity landing = open(LandingActivity.class);
        waitForServer();
        landing.makeYourPicksPressed(null);
        // With seven picks already held, the picker goes straight on to the review.
        open(PickerActivity.class, nextStarted());
        review = follow(SelectionsActivity.class);
        // The ids are taken before submit and later compared as a set with the server's entry, so
        // order does not matter.
        java.util.Set<Integer> submitted = pickedIds(12);
        review.submitPressed(null);
        // App's entry id becomes nonzero once the entry is added; it is read here because after
        // the landing screen's share prompt it is back to 0.
        waitFor("the entry", () -> com.bridatro.starstrikers.Application.App.getEntryId() != 0);
        int entryId = com.bridatro.starstrikers.Application.App.getEntryId();

        landing = follow(LandingActivity.class);
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Share your picks", shadowOf(share).getTitle().toString());
        assertEquals(0, com.bridatro.starstrikers.Application.App.getEntryId());

        // Facebook: the share dialog gets the entry's link.
        shadowOf(share).clickOnItem(0);
        idle();
        // The first share item produces a message holding the entry's link path with its id and
        // ?r=.
        assertTrue(alertMessage().contains("/entry/" + entryId + "?r="));

        // Twitter without its app: the web intent.
        com.bridatro.starstrikers.Config.Utils.showSharePicksAlert(entryId, true, false);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        Intent tweet = nextStarted();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertTrue(tweet.getDataString().startsWith("https://twitter.com/intent/tweet?url="));

        // The server has the entry with the posted picks.
        waitForServer();
        // After the server settles, the active entry's stored selections equal the submitted ids.
        HashMap<String, Object> params = new HashMap<>();
        params.put("entryid", DataModel.kActiveEntry);
        com.bridatro.starstrikers.Models.EntryModel entry = (com.bridatro.starstrikers.Models.EntryModel) DataModel.getInstance().getData(DataModel.Requests.eEntryRequest, params, false);
        java.util.Set<Integer> stored = new java.util.HashSet<>();
        for (PlayerModel p : entry.getSelections()) stored.add(p.getId());
        assertEquals(submitted, stored);
    }

    /** Editing next week's entry posts updateEntry for that entry. */
    @Test
    public void editNextWeeksEntry() throws Exception {
        signIn("dan@example.com", "password4");
        Utils.updateTutorialStatus(true);
        LandingActivity landing = open(LandingActivity.class);
        waitForServer();
        // The next-week picker works on week 13, and a full set submitted there creates an entry.
        landing.nextWeekPicker(null);
        final PickerActivity picker = follow(PickerActivity.class);
        waitFor("the cards", () -> ((RelativeLayout) picker.findViewById(R.id.cardHolder)).getChildCount() == 3);
        assertEquals(13, picker.getIntent().getIntExtra("gameweekId", 0));
        fullSet(picker).submitPressed(null);
        waitFor("the entry", () -> com.bridatro.starstrikers.Application.App.getEntryId() != 0);
        int entryId = com.bridatro.starstrikers.Application.App.getEntryId();
        follow(LandingActivity.class);
        waitForServer();

        landing = open(LandingActivity.class);
        waitForServer();
        assertEquals(View.VISIBLE, landing.findViewById(R.id.nextWeekEditBtn).getVisibility());
        // The edit button opens the review carrying that entry's id; deleting one pick from the
        // full set goes on to the picker for a replacement.
        landing.nextWeekEditPicker(null);
        SelectionsActivity review = follow(SelectionsActivity.class);
        assertEquals(entryId, review.getIntent().getIntExtra("entryId", 0));
        ListView list = (ListView) review.findViewById(R.id.listView);
        list.getAdapter().getView(0, null, list).findViewById(R.id.playerPickDelBtn).performClick();
        final PickerActivity again = follow(PickerActivity.class);
        waitFor("the cards", () -> ((RelativeLayout) again.findViewById(R.id.cardHolder)).getChildCount() == 3);
        again.selectPlayer(null);
        animate();
        SelectionsActivity edited = follow(SelectionsActivity.class);
        java.util.Set<Integer> picked = pickedIds(13);
        edited.submitPressed(null);
        // Resubmitting keeps the same entry id and leaves getEntryAdded false; the server's
        // nextentry then holds the edited ids.
        waitFor("the update", () -> com.bridatro.starstrikers.Application.App.getEntryId() == entryId);
        follow(LandingActivity.class);
        assertFalse(com.bridatro.starstrikers.Application.App.getEntryAdded());
        assertEquals(picked, storedIds("nextentry"));
    }

    /** PickManager: one pick per player per week, re-adding moves it to the end, reset clears all. */
    @Test
    public void pickManagerRules() {
        PickManager manager = PickManager.getInstance();
        HashMap<String, Object> a = new HashMap<>(), b = new HashMap<>();
        a.put("id", 1);
        b.put("id", 2);
        manager.addPlayerToPick(new PlayerModel(a), "12");
        manager.addPlayerToPick(new PlayerModel(b), "12");
        // Adding player 1 again moves him to the end instead of adding a duplicate, so the week
        // still holds two picks.
        manager.addPlayerToPick(new PlayerModel(a), "12");
        assertEquals(2, picks(12).size());
        assertEquals(1, picks(12).get(1).getId());
        manager.removePlayerFromPick(2, "12");
        // Removing a player who is absent from week 13 leaves week 12 as it was.
        manager.removePlayerFromPick(9, "13");
        assertEquals(1, picks(12).size());
        manager.removeSelectionsForGameweek("12");
        assertEquals(0, picks(12).size());
        manager.addPlayerToPick(new PlayerModel(a), "12");
        // After reset the week gives null, not an empty list.
        manager.reset();
        assertEquals(null, manager.getPicksForGameweek("12"));
    }
}
