/*
 * Drives the landing screen, which shows a sign-in panel or a logged-in panel depending on whether
 * Utils reports a session. updateUI is the one place that fills either panel, reading only what
 * DataModel hands back, and it reruns on resume, on new model data and when the friends-loaded
 * broadcast arrives. Friend ids flow from the registration manager through parseFBFriends into
 * friendIds, which both the friends-league label and the friends button read. Button handlers copy
 * week ids and selection limits out of homeData into the intents they start, and a nested gesture
 * listener zooms the background image while it is dragged.
 */
package com.bridatro.starstrikers.Activities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.bridatro.starstrikers.Application.App;
import com.bridatro.starstrikers.BuildConfig;
import com.bridatro.starstrikers.Config.Utils;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.Facebook.FacebookController;
import com.bridatro.starstrikers.Gigya.RegistrationManager;
import com.bridatro.starstrikers.LinkManager.LinkManager;
import com.bridatro.starstrikers.LoadingView.LoadingView;
import com.bridatro.starstrikers.Models.EntryModel;
import com.bridatro.starstrikers.R;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the landing activity, showing either the sign in view or the logged in view
 */
public class LandingActivity extends BaseActivity {
    /**
     * Log tag taken from the class name, so it follows renames.
     */
    private static final String TAG = LandingActivity.class.getCanonicalName();

    /**
     * Interstitial boiler plate
     */
    public static final String kCheckInterstitialNotif = "checkifwehaveninterstitialad";
    /**
     * Local broadcast action that, with kCheckInterstitialNotif above, reaches this activity; this
     * one only sets displayInterstitialNextDisplay, while the other shows an ad at once if one is
     * loaded.
     */
    public static final String kUpdateInterstitialNotif = "wedoneedtoshowaninterstitialadnexttime";
    /**
     * Set by the update broadcast and consumed in onResume, which tries to show an ad and then
     * clears it, so one broadcast yields at most one display attempt.
     */
    public boolean displayInterstitialNextDisplay;
    /**
     * Created only in onCreate under the flavor check, so it stays null in other builds.
     */
    private PublisherInterstitialAd mPublisherInterstitialAd;

    /**
     * Created in onCreate and fed by onActivityResult; the login callback registered against it
     * only fires once activity results are forwarded to it.
     */
    private CallbackManager callbackManager;
    /**
     * Latest home payload, re-read at the start of every updateUI; the handlers that read it skip
     * their work or fall back to defaults while it is null.
     */
    private Map<String, Object> homeData;
    /**
     * JSON array text of friend ids, for example ["a","b"]; an empty list is "[]", exactly two
     * characters, which is why callers test length() <= 2 to mean no friends.
     */
    private String friendIds;
    private View signInView;
    private TextView landingMsg1;
    private TextView landingMsg2;
    private View loggedInView;
    private LinearLayout gameweekView;
    private ImageView bg;
    private TextView currentWkLbl;
    private TextView currentDeadlineLbl;
    private TextView friendsLbl;
    private Button facebookBtn;
    private TextView facebookLeagueSubHeader;
    private TextView overallLbl;

    private Button weekNotStartedBtn;
    private Button weekStartedBtn;
    private TextView gameweekScoreLbl;
    private TextView gameweekPointsLbl;
    private Button gameweekMakePicksBtn;
    private TextView gameweekClosedLbl;
    private Context mContext;

    private Button nextWeekBtn;
    private Button nextWeekEditBtn;
    private TextView nextWeekClosedLbl;
    private TextView nxtWkLbl;
    private TextView nxtDeadlineLbl;
    /**
     * Becomes true once the user picks any provider in the connect dialog and is never reset, so
     * from then on the friends button opens the league even if the id list is still empty.
     */
    private boolean socialConnectionAttempted;

    /*
    * Interstitial broadcast receiver, with boiler plate
    * */
    private BroadcastReceiver mInterstitialReceiver = new BroadcastReceiver() {
        // Dispatches on action because this one receiver is registered under two filters: the
        // check action shows an ad now, the update action defers it to the next onResume.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(kCheckInterstitialNotif)) {
                checkForInterstitial();
            }
            else if (intent.getAction().equals(kUpdateInterstitialNotif)) {
                displayInterstitialNextDisplay = true;
            }
        }
    };
    /**
     * A friends-loaded broadcast reruns updateUI, whose parseFBFriends call picks the new list up
     * into friendIds. Registered only between onResume and onPause.
     */
    private BroadcastReceiver mGigyaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(RegistrationManager.kGigyaFriendsLoaded)) {
                updateUI();
            }
        }
    };
    /*
    * Facebook broadcast receiver
    * */
    private BroadcastReceiver mFacebookReceiver = new BroadcastReceiver() {
        // Handles the friends result broadcast from the Facebook controller; the loading overlay
        // is dismissed first so it clears on both success and error.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(FacebookController.kFacebookFriends)) {
                LoadingView.dismiss();

                // An error extra wins: it is shown in an alert and any "object" payload is
                // ignored.
                FacebookRequestError err = intent.getParcelableExtra("error");
                if (err != null) {
                    Utils.showSimpleAlert(err.getErrorMessage());
                } else {
                    if (intent.hasExtra("object")) {
                        try {
                            // The payload is a JSON object whose "data" array holds friend
                            // objects; only each "id" is kept. A missing key or non-string id
                            // throws JSONException, which is logged and leaves friendIds
                            // unchanged.
                            JSONObject jsonObject = new JSONObject(intent.getStringExtra("object"));
                            JSONArray array = jsonObject.getJSONArray("data");

                            JSONArray arrayToSend = new JSONArray();
                            for (int x = 0; x < array.length(); x++) {
                                JSONObject singleUserObject = array.getJSONObject(x);
                                arrayToSend.put(singleUserObject.getString("id"));
                            }
                            // With no friends nothing changes, so the labels keep what updateUI
                            // last set.
                            if (arrayToSend.length() > 0) {
                                // Replaces the ids parsed from the registration manager until the
                                // next updateUI rebuilds them.
                                friendIds = arrayToSend.toString();
                                HashMap<String, Object> params = new HashMap();
                                params.put("friends", friendIds);
                                // A null result leaves both labels unchanged. Example: if the
                                // second standing has "me" true, the label reads 2 followed by its
                                // ordinal suffix, and the button switches to view.
                                Map<String, Object> friendsLeaderboardData = (Map<String, Object>) DataModel.getInstance().getData(DataModel.Requests.eFriendsOverallLeaderboard, params, false);
                                if (friendsLeaderboardData != null) {
                                    ArrayList<HashMap<String, Object>> standings = (ArrayList) friendsLeaderboardData.get("standings");
                                    int p = getFriendsPosition(standings);
                                    friendsLbl.setText(String.format(Locale.getDefault(), "%d%s", p, Utils.ordinalSuffixForNumber(p)));
                                    facebookBtn.setText(getString(R.string.view));
                                }
                            }
                        } catch (JSONException e) {
                            Log.v(TAG, e.getLocalizedMessage());
                            e.printStackTrace();
                        }

                    }
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Forwarding to callbackManager is what delivers the login result to the LoginManager
        // callback registered in onCreate.
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the activity is first created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        mContext = this;

        // Interstitial
        if (BuildConfig.FLAVOR.equalsIgnoreCase("daznConfig")) {
            // Ads exist only for this flavor: the ad object is created, a first load begins at
            // once so one may be ready when a broadcast asks for it, and both interstitial actions
            // are registered.
            mPublisherInterstitialAd = new PublisherInterstitialAd(this);
            mPublisherInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
            createAndLoadInterstitial();

            // Both filters point at the same receiver; the single unregisterReceiver in onDestroy
            // removes both, and they stay registered for the whole activity lifetime, not only
            // while resumed.
            LocalBroadcastManager.getInstance(this).registerReceiver(mInterstitialReceiver, new IntentFilter(kCheckInterstitialNotif));
            LocalBroadcastManager.getInstance(this).registerReceiver(mInterstitialReceiver, new IntentFilter(kUpdateInterstitialNotif));
        }


        // Facebook
        callbackManager = CallbackManager.Factory.create();
        // Login success asks the Facebook controller for the user's own profile; cancel and error
        // only show a toast.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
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

        // Starts loading model data before the views are built; the screen itself is first drawn
        // in onResume and redrawn whenever updateForNewModelData is called.
        DataModel.getInstance().beginDataLoad();

        // Landing Page UI
        signInView = findViewById(R.id.signInView);
        // Views are looked up inside their own panel, so ids resolve within signInView or
        // loggedInView.
        landingMsg1 = (TextView) signInView.findViewById(R.id.landingMsg1);
        landingMsg2 = (TextView) signInView.findViewById(R.id.landingMsg2);

        // Logged In Page UI
        loggedInView = findViewById(R.id.loggedInView);
        facebookLeagueSubHeader = (TextView) loggedInView.findViewById(R.id.facebookLeagueSubHeader);
        currentWkLbl = (TextView) loggedInView.findViewById(R.id.currentWkLbl);
        currentDeadlineLbl = (TextView) loggedInView.findViewById(R.id.currentWkDeadline);
        nxtWkLbl = (TextView) loggedInView.findViewById(R.id.nextWeekLbl);
        nxtDeadlineLbl = (TextView) loggedInView.findViewById(R.id.nextWeekDeadline);
        friendsLbl = (TextView) loggedInView.findViewById(R.id.facebookLeaguePos);
        overallLbl = (TextView) loggedInView.findViewById(R.id.overallLeaguePos);
        gameweekMakePicksBtn = (Button) loggedInView.findViewById(R.id.currentWeekMakePicks);
        gameweekClosedLbl = (TextView) loggedInView.findViewById(R.id.currentWeekClosed);
        gameweekView = (LinearLayout) loggedInView.findViewById(R.id.gameweekView);
        gameweekPointsLbl = (TextView) gameweekView.findViewById(R.id.gameweekPointsLbl);
        gameweekScoreLbl = (TextView) gameweekView.findViewById(R.id.gameweekScoreLbl);
        weekStartedBtn = (Button) loggedInView.findViewById(R.id.weekStartedView);
        weekNotStartedBtn = (Button) loggedInView.findViewById(R.id.weekNotStartedView);
        nextWeekBtn = (Button) loggedInView.findViewById(R.id.nextWeekBtn);
        nextWeekEditBtn = (Button) loggedInView.findViewById(R.id.nextWeekEditBtn);
        nextWeekClosedLbl = (TextView) loggedInView.findViewById(R.id.nextWeekClosed);
        facebookBtn = (Button) loggedInView.findViewById(R.id.facebookLeagueBtn);

        // Background image
        bg = (ImageView) findViewById(R.id.landingBg);

        // For zooming in on background image
        final MyGestureListener myGestureListener = new MyGestureListener();
        final GestureDetectorCompat mDetector = new GestureDetectorCompat(this, myGestureListener);
        bg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_UP is passed to the listener before the detector sees the event, because
                // SimpleOnGestureListener has no release callback; this starts the spring back to
                // normal size.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_UP) {
                    myGestureListener.upDetected();
                }
                // Returning the detector's result keeps the gesture alive: onDown returns true, so
                // the view becomes the touch target and keeps receiving the move events that turn
                // into scrolls.
                return mDetector.onTouchEvent(event);
            }
        });

        // Only a non-empty "location" extra is handed to LinkManager; a null or empty value is
        // ignored.
        if (getIntent().hasExtra("location")) {
            String location = getIntent().getStringExtra("location");
            if (location != null && !location.isEmpty()) {
                // A friends-league link opens the league from facebookBtnPressed, which reads friendIds.
                parseFBFriends();
                LinkManager.openLink(location);
            }
        }

        checkLocationPermission();
    }

    /**
     * On resume listens for facebook and Gigya events, it also
     * updates our UI
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister calls in onPause, so broadcasts sent while the screen is
        // hidden are dropped; the updateUI call below catches up on resume.
        LocalBroadcastManager.getInstance(this).registerReceiver(mFacebookReceiver, new IntentFilter(FacebookController.kFacebookFriends));
        LocalBroadcastManager.getInstance(this).registerReceiver(mGigyaReceiver, new IntentFilter(RegistrationManager.kGigyaFriendsLoaded));

        // Redraws from current model data each time the screen returns, so changes made while
        // another activity was on top are shown.
        updateUI();

        // Interstitial
        if (displayInterstitialNextDisplay) {
            // A deferred request is tried once on resume and then cleared, whether or not an ad
            // was ready.
            checkForInterstitial();
            displayInterstitialNextDisplay = false;
        }
    }

    /**
     * On pause stops listening for facebook and Gigya events
     */
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFacebookReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGigyaReceiver);
    }

    /**
     * onDestroy cleans up interstitial listening
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered here rather than in onPause because it was registered in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mInterstitialReceiver);
    }

    @Override
    public void updateForNewModelData() {
        // Rebuilds the whole screen from whatever DataModel now returns.
        updateUI();
    }

    /**
     * Interstitial setup
     */
    public void createAndLoadInterstitial() {
        // Debug builds add a fixed test device id to the request; other builds send a plain
        // request. Each call starts one load.
        if (BuildConfig.BUILD_TYPE.equalsIgnoreCase("debug")) {
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();

            mPublisherInterstitialAd.loadAd(adRequest);
        } else {
            mPublisherInterstitialAd.loadAd(new PublisherAdRequest.Builder().build());
        }
    }

    /**
     * Interstitial show check
     */
    public void checkForInterstitial() {

        // Shows only an ad that has finished loading; otherwise it only logs, and no new load is
        // requested here.
        if (mPublisherInterstitialAd.isLoaded()) {
            mPublisherInterstitialAd.show();
        } else {
            Log.v(LandingActivity.class.getCanonicalName(), "*** INTERSTITIAL NOT AVAILABLE ***");
        }
    }

    /**
     * UpdateUI handles what is seen on the screen
     */
    private void updateUI() {
        // Re-read on each call so later button handlers see the newest payload; a null result
        // skips every homeData-based part below.
        homeData = (Map<String, Object>) DataModel.getInstance().getData(DataModel.Requests.eHomeRequest, null, false);

        // Has a valid session
        if (Utils.hasSession(false)) {



            // Logged-in branch; the sign-in panel is GONE so it takes no layout space.
            loggedInView.setVisibility(View.VISIBLE);
            signInView.setVisibility(View.GONE);


            if (homeData != null) {
                // fixtureweekid is the current week and must be an Integer; any other boxed type
                // throws ClassCastException.
                currentWkLbl.setText(String.format(Locale.getDefault(), getString(R.string.coupon_gameweek), ((Integer) homeData.get("fixtureweekid"))));

                String deadline = Utils.convertDateToLocalTimezone((String) homeData.get("deadline"));
                currentDeadlineLbl.setText(deadline);

                nxtWkLbl.setText(String.format(Locale.getDefault(), getString(R.string.coupon_gameweek), ((Integer) homeData.get("nextweekid"))));
                // The check covers both an absent key and JSONObject.NULL, the org.json null
                // marker; casting that marker to String would throw. Without a next deadline the
                // label is blanked.
                if (homeData.get("nextdeadline") != null && homeData.get("nextdeadline") != JSONObject.NULL) {
                    String nextDeadline = Utils.convertDateToLocalTimezone((String) homeData.get("nextdeadline"));
                    nxtDeadlineLbl.setText(nextDeadline);
                } else {
                    nxtDeadlineLbl.setText("");
                }

                // The week text is appended in brackets after the friends title, e.g. the title
                // followed by the formatted week.
                String fixtureWk = String.format(Locale.getDefault(), getString(R.string.hotshots_gw), ((Integer) homeData.get("fixtureweekid")));
                friendsLbl.setText(String.format(Locale.getDefault(), "%s (%s)", getString(R.string.friends_leaderboard_friends), fixtureWk));

                //Overall driven off the data request below
                overallLbl.setText(getString(R.string.league_overall));
                facebookLeagueSubHeader.setText(String.format(Locale.getDefault(), "%s (%s)", getString(R.string.friends_leaderboard_friends), fixtureWk));


                friendsLbl.setText(getString(R.string.friends_league));
                facebookBtn.setText(getString(R.string.popup_fb));


                // Current gameweek
                String entryStatus = DataModel.getInstance().currentWeekStatus();
                // The entry lookup passes DataModel.kActiveEntry as the id; a null result takes
                // the no-entry path.
                HashMap<String, Object> params = new HashMap();
                params.put("entryid", DataModel.kActiveEntry);
                EntryModel activeEntry = (EntryModel) DataModel.getInstance().getData(DataModel.Requests.eEntryRequest, params, false);
                if (activeEntry == null) {
                    // With no entry, make-picks shows only when the status equals not-started
                    // (case ignored); any other status, including started, shows the closed label.
                    // INVISIBLE keeps the space reserved so the layout does not shift.
                    boolean notStarted = entryStatus.equalsIgnoreCase(DataModel.kGameweekNotStarted);

                    boolean deadlineGone = !notStarted;
                    gameweekView.setVisibility(View.GONE);
                    gameweekMakePicksBtn.setVisibility(deadlineGone ? View.INVISIBLE : View.VISIBLE);
                    gameweekClosedLbl.setVisibility(deadlineGone ? View.VISIBLE : View.INVISIBLE);

                } else {
                    // With an entry, the started and not-started buttons swap using GONE, and the
                    // score panel replaces make-picks and closed.
                    boolean started = entryStatus.equalsIgnoreCase(DataModel.kGameweekStarted);
                    if (started) {
                        weekStartedBtn.setVisibility(View.VISIBLE);
                        weekNotStartedBtn.setVisibility(View.GONE);
                    } else {
                        weekStartedBtn.setVisibility(View.GONE);
                        weekNotStartedBtn.setVisibility(View.VISIBLE);
                    }
                    gameweekMakePicksBtn.setVisibility(View.INVISIBLE);
                    gameweekClosedLbl.setVisibility(View.INVISIBLE);
                    gameweekView.setVisibility(View.VISIBLE);
                    // Points render as e.g. "12 pts"; the score is correct answers over the week's
                    // selection count, e.g. 3 with numsel 6 gives "3/6".
                    gameweekPointsLbl.setText(String.format(Locale.getDefault(), "%d %s", (activeEntry.getPoints()), getString(R.string.pts)));
                    gameweekScoreLbl.setText(String.format(Locale.getDefault(), "%d/%s", (activeEntry.getCorrect()), homeData.get("numsel")));
                }

                // Next week
                params = new HashMap();
                // The next-week controls depend first on a next deadline and only then on an
                // entry: open with no entry shows the new-picks button, open with an entry shows
                // edit, no deadline shows closed.
                params.put("entryid", DataModel.kNextEntry);
                EntryModel nextEntry = (EntryModel) DataModel.getInstance().getData(DataModel.Requests.eEntryRequest, params, false);
                if (homeData.get("nextdeadline") != null && homeData.get("nextdeadline") != JSONObject.NULL) {
                    if (nextEntry == null) {
                        nextWeekEditBtn.setVisibility(View.INVISIBLE);
                        nextWeekBtn.setVisibility(View.VISIBLE);
                        nextWeekClosedLbl.setVisibility(View.INVISIBLE);
                    } else {
                        nextWeekEditBtn.setVisibility(View.VISIBLE);
                        nextWeekBtn.setVisibility(View.INVISIBLE);
                        nextWeekClosedLbl.setVisibility(View.INVISIBLE);
                    }
                } else {
                    nextWeekEditBtn.setVisibility(View.INVISIBLE);
                    nextWeekBtn.setVisibility(View.INVISIBLE);
                    nextWeekClosedLbl.setVisibility(View.VISIBLE);
                }
            }

            // Outside the homeData check, so the overall position updates even when the home
            // payload is null. Example: position 3 prints 3 followed by its ordinal suffix.
            Map<String, Object> data = (Map<String, Object>) DataModel.getInstance().getData(DataModel.Requests.eOverallLeaderboardPosition, null, false);
            if (data != null) {
                int p = (int) data.get("position");
                overallLbl.setText(String.format(Locale.getDefault(), "%d%s", p, Utils.ordinalSuffixForNumber(p)));
            }

            // friendIds is rebuilt on every call, so whatever the friends broadcast stored last is
            // replaced by the registration manager's list.
            parseFBFriends();
            // "[]" is exactly two characters, so this means no friends; the connect label shows
            // until friends exist or a provider has been tried.
            if (friendIds.length() <= 2 && !socialConnectionAttempted) {
                friendsLbl.setText(getString(R.string.friends_league));
                facebookBtn.setText(getString(R.string.connectUpper));
            } else {
                HashMap<String, Object> params = new HashMap();
                params.put("friends", friendIds);
                // The same friends-leaderboard request as the broadcast handler, keyed by the id
                // text; the button says view even when the request returns null.
                data = (Map<String, Object>) DataModel.getInstance().getData(DataModel.Requests.eFriendsOverallLeaderboard, params, false);
                if (data != null) {
                    ArrayList<HashMap<String, Object>> standings = (ArrayList<HashMap<String, Object>>) data.get("standings");
                    int p = getFriendsPosition(standings);
                    friendsLbl.setText(String.format(Locale.getDefault(), "%d%s", p, Utils.ordinalSuffixForNumber(p)));
                }

                facebookBtn.setText(getString(R.string.view));
            }

        }
        else {


            // Signed-out branch shows the sign-in panel and removes the other from layout.
            signInView.setVisibility(View.VISIBLE);
            loggedInView.setVisibility(View.GONE);


            // Landing page title messages
            if (homeData != null) {
                // Prize is formatted with locale grouping, e.g. 10000 becomes 10,000 in an English
                // locale; the value must be an Integer or the cast throws.
                int prize = (int) homeData.get("prize");

                String msg1 = String.format(Locale.getDefault(), getString(R.string.amazonVoucherToBeWonEachWeek), NumberFormat.getNumberInstance(Locale.getDefault()).format(prize));
                landingMsg1.setText(msg1);
            }

            // Independent of homeData; deadlineweekid is held as a string and parsed, so
            // non-numeric text throws NumberFormatException.
            Map<String, String> nextDeadline = DataModel.getInstance().getNextDeadline();
            if (nextDeadline != null) {
                String nowOpen = String.format(Locale.getDefault(), getString(R.string.gameweekNowOpen), Integer.valueOf(nextDeadline.get("deadlineweekid")));
                String msg2 = String.format(Locale.getDefault(), "%s\n%s", nowOpen, getString(R.string.free_entry));

                landingMsg2.setText(msg2);
            }
        }
    }

    /**
     * Rebuilds friendIds as a JSON array of each friend's "UID" string. A null list or non-object
     * entries give fewer ids, and none gives "[]"; a friend without UID adds an empty string
     * rather than being skipped.
     */
    private void parseFBFriends() {
        JSONArray friendsArray = RegistrationManager.getInstance().loadUserFriends(false);
        JSONArray ourArray = new JSONArray();
        if (friendsArray != null) {
            for (int x = 0; x < friendsArray.length(); x++) {
                JSONObject friendObject = friendsArray.optJSONObject(x);
                if (friendObject != null) {
                    ourArray.put(friendObject.optString("UID"));
                }
            }
        }

        friendIds = ourArray.toString();
    }

    /**
     * Returns the one-based index of the first standing whose "me" flag is true, e.g. index 0
     * gives 1; 0 means the user is absent. Null entries are skipped, but an entry lacking "me"
     * throws when unboxed.
     */
    private int getFriendsPosition(ArrayList<HashMap<String, Object>> friendsStandings) {
        for (int x = 0; x < friendsStandings.size(); x++) {
            HashMap<String, Object> player = friendsStandings.get(x);
            if (player != null) {
                boolean isMe = (boolean) player.get("me");
                if (isMe) {
                    return x + 1;
                }
            }
        }

        return 0;
    }

    /**
     * The which index from the dialog is the row position in items, so each switch case must
     * follow the array order. Choosing any row sets socialConnectionAttempted before starting the
     * connection with this activity.
     */
    private void showConnectAlert(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        CharSequence items[];
        DialogInterface.OnClickListener clickListener;

        // This flavor lists two providers; other builds add a third at index 2.
        if (BuildConfig.FLAVOR.equalsIgnoreCase("daznConfig")) {
            items = new CharSequence[]{App.getContext().getString(R.string.popup_fb),
                    App.getContext().getString(R.string.popup_twitter)};

            clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            socialConnectionAttempted = true;
                            RegistrationManager.getInstance().addConnectionToProvider("facebook", (Activity) mContext);
                            break;
                        case 1:
                            socialConnectionAttempted = true;
                            RegistrationManager.getInstance().addConnectionToProvider("twitter", (Activity) mContext);
                            break;
                    }
                }
            };
        } else {
            items = new CharSequence[]{App.getContext().getString(R.string.popup_fb),
                    App.getContext().getString(R.string.popup_twitter),
                    App.getContext().getString(R.string.googlePlus)
            };
            clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            socialConnectionAttempted = true;
                            RegistrationManager.getInstance().addConnectionToProvider("facebook", (Activity) mContext);
                            break;
                        case 1:
                            socialConnectionAttempted = true;
                            RegistrationManager.getInstance().addConnectionToProvider("twitter", (Activity) mContext);
                            break;
                        case 2:
                            socialConnectionAttempted = true;
                            RegistrationManager.getInstance().addConnectionToProvider("googleplus", (Activity) mContext);
                            break;
                    }
                }
            };

        }

        // In items mode a tap runs the listener and closes the dialog, so no buttons are needed.
        builder.setItems(items, clickListener);

        AlertDialog alert = builder.create();
        alert.show();
    }

    // ----
    // UI Button actions
    // ----

    /**
     * Login pressed goes to the login activity
     */
    public void loginPressed(View view) {
        // Passes the prize to the login screen, 0 when home data is not loaded yet.
        Intent i = new Intent(this, LoginActivity.class);
        int prize = 0;
        if (homeData != null) {
            prize = (int) homeData.get("prize");
        }

        i.putExtra("prize", prize);
        startActivity(i);
    }

    /**
     * Play now goes to the picker activity
     */
    public void playNowPressed(View view) {
        // Does nothing until home data exists. With a session it opens the current fixture week;
        // without one it uses the next-deadline week, and if that is unknown no gameweekId extra
        // is added.
        if (homeData != null) {
            Intent i = new Intent(this, PickerActivity.class);
            i.putExtra("maxSelections", ((Integer) homeData.get("numsel")).intValue());

            if (Utils.hasSession(false)) {
                i.putExtra("gameweekId", ((Integer) homeData.get("fixtureweekid")).intValue());
            } else {
                // No session
                Map<String, String> nextDeadline = DataModel.getInstance().getNextDeadline();
                if (nextDeadline != null) {
                    int gameweekId = Integer.valueOf(nextDeadline.get("deadlineweekid"));
                    i.putExtra("gameweekId", gameweekId);
                }
            }

            startActivity(i);
        }
    }

    /**
     * Make your picks goes to the picker activity
     */
    public void makeYourPicksPressed(View view) {
        // Same routing as playNowPressed, for the logged-in make-picks button.
        if (homeData != null) {
            Intent i = new Intent(this, PickerActivity.class);
            i.putExtra("maxSelections", ((Integer) homeData.get("numsel")).intValue());

            if (Utils.hasSession(false)) {
                i.putExtra("gameweekId", ((Integer) homeData.get("fixtureweekid")).intValue());
            } else {
                // No session
                Map<String, String> nextDeadline = DataModel.getInstance().getNextDeadline();
                if (nextDeadline != null) {
                    int gameweekId = Integer.valueOf(nextDeadline.get("deadlineweekid"));
                    i.putExtra("gameweekId", gameweekId);
                }
            }

            startActivity(i);
        }
    }

    /**
     * Next week picker activity
     */
    public void nextWeekPicker(View view) {
        // Always targets nextweekid, with no session check.
        if (homeData != null) {
            Intent i = new Intent(this, PickerActivity.class);
            i.putExtra("maxSelections", ((Integer) homeData.get("numsel")).intValue());
            i.putExtra("gameweekId", ((Integer) homeData.get("nextweekid")).intValue());

            startActivity(i);
        }
    }

    /**
     * Next week edit selections screen
     */
    public void nextWeekEditPicker(View view) {
        if (homeData != null) {
            // The next entry's id arrives as a string in the "nextentry" map and is parsed to int;
            // a non-numeric id throws NumberFormatException.
            HashMap<String, Object> entryData = (HashMap<String, Object>) homeData.get("nextentry");
            Intent i = new Intent(this, SelectionsActivity.class);
            i.putExtra("maxSelections", ((Integer) homeData.get("numsel")).intValue());
            i.putExtra("gameweekId", ((Integer) homeData.get("nextweekid")).intValue());
            i.putExtra("entryId", Integer.parseInt((String)entryData.get("id")) );

            startActivity(i);
        }
    }

    /**
     * The view current gameweek button goes to the gameweek activity
     */
    public void viewCurrentGameweek(View view) {
        // Opens the current week's entry from the "entry" map; its id is parsed the same way as
        // the next entry's.
        if (homeData != null) {
            Intent i = new Intent(this, GameweekActivity.class);
            i.putExtra("maxSelections", ((Integer) homeData.get("numsel")).intValue());
            i.putExtra("gameweekId", ((Integer) homeData.get("fixtureweekid")).intValue());
            HashMap<String, Object> entryData = (HashMap<String, Object>) homeData.get("entry");

            i.putExtra("entryId", Integer.parseInt((String)entryData.get("id")) );

            startActivity(i);
        }
    }

    /**
     * View overall leaderboard button goes to the overall league activity
     */
    public void viewOverallLeaderboard(View view) {
        startActivity(new Intent(this, OverallLeagueActivity.class));
    }

    /**
     * Facebook button goes to the friends activity but it might say connect
     */
    public void facebookBtnPressed(View view) {
        // If we have no social friends yet, prompt user to connect a provider
        if (friendIds.length() <= 2 && !socialConnectionAttempted) {
            // Uses the same test as updateUI, so the button's label and action agree: connect
            // prompt with no friends and no attempt, otherwise the friends league receives the id
            // text.
            showConnectAlert(getString(R.string.connectToPlay));
        } else {
            Intent i = new Intent(this, FriendsLeagueActivity.class);
            i.putExtra("fbFriendIds", friendIds);
            startActivity(i);
        }

    }

    //==============================================================================================
    // Custom gesture listener
    //==============================================================================================
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Half the accumulated drag divided by PCT gives the zoom amount, never above MAX_ZOOM, so
         * the scale stays between 1 and 1.8.
         */
        private static final float PCT = 300;
        private static final float MAX_ZOOM = 0.8f;

        /**
         * Accumulated vertical scroll for the current gesture, reset to 0 when the spring-back
         * animation ends.
         */
        private float delta;
        private ValueAnimator va;
        /**
         * True at the start of each gesture so its first scroll event changes nothing.
         */
        private boolean mFirstEvent = true;


        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A new drag stops any running spring-back; cancelling a ValueAnimator also runs
            // onAnimationEnd, which resets delta and the scale to 1 before the drag goes on.
            if (va != null) {
                va.cancel();
            }

            if (mFirstEvent) {
                mFirstEvent = false;
            } else {

                // distanceY is previous minus current position, so dragging down gives negative
                // values; delta goes negative and getPct turns that into zoom. Example: dragging
                // 150 px down gives delta -150, zoom 0.25, scale 1.25.
                delta += distanceY;
                float pct = getPct(delta);
                bg.setScaleX(1 + pct);
                bg.setScaleY(1 + pct);
            }

            // Returning false leaves the scroll unconsumed; touch delivery still continues because
            // onDown returned true.
            return false;
        }

        /**
         * Runs on every finger lift, even without a drag, in which case it animates from 0 to 0.
         * Animates the zoom from its current value back to 0 over the default duration.
         */
        void upDetected() {
            mFirstEvent = true;
            float pct = getPct(delta);
            va = new ValueAnimator();
            va.setFloatValues(pct, 0);

            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Scale is 1 plus the animated zoom, matching how onScroll applies it.
                    bg.setScaleX((float) animation.getAnimatedValue() + 1);
                    bg.setScaleY((float) animation.getAnimatedValue() + 1);
                }
            });

            va.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Resetting delta here is what makes the next drag start from no zoom; the
                    // scale is forced to exactly 1.
                    delta = 0;
                    bg.setScaleX(1);
                    bg.setScaleY(1);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            va.start();
        }

        // Maps the vertical drag distance to a zoom amount between 0 and MAX_ZOOM
        private float getPct(float delta) {
            // Example: delta -300 gives 150/300 = 0.5; delta -600 gives 1.0, clamped to 0.8; any
            // positive delta, from dragging up, gives a negative value clamped to 0.
            float pct = (-delta / 2) / PCT;
            if (pct >= MAX_ZOOM) {
                pct = MAX_ZOOM;
            } else if (pct <= 0) {
                pct = 0;
            }
            return pct;
        }
    }
}
