/*
 * Keeps one shared cache of server data for every kind of request, fetching each over HTTP and
 * broadcasting a local intent whenever a successful response is stored. Callers use getData, which
 * returns whatever is cached at once and starts a request when asked to reload or when nothing is
 * cached. The response then flows through handleResponse into a static field chosen by request
 * kind. Match centre responses drive the rest: they set the week id and status, rescore tracked
 * entries, recompute the next deadline and re-arm a two-minute refresh timer. Home responses feed
 * the active and next entries, the picks and the deadline.
 */
package com.bridatro.starstrikers.Data;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatro.starstrikers.Application.App;
import com.bridatro.starstrikers.BuildConfig;
import com.bridatro.starstrikers.Config.Utils;
import com.bridatro.starstrikers.LoadingView.LoadingView;
import com.bridatro.starstrikers.Models.EntryModel;
import com.bridatro.starstrikers.Models.FixtureModel;
import com.bridatro.starstrikers.Models.PlayerModel;
import com.bridatro.starstrikers.Models.ResponseModel;
import com.bridatro.starstrikers.PickManager.PickManager;
import com.bridatro.starstrikers.R;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataModel {
    /**
     * Each constant needs a case in requestUrl, which builds its URL, and in dataForRequest and
     * handleResponse, which read and write its cache slot; a kind missing from requestUrl gets a
     * null URL and is never fetched.
     */
    public enum Requests {
        eFootballTeamsRequest,
        eFriendsOverallLeaderboard,
        eFriendsWeeklyLeaderboard,
        eEntryRequest,
        eHistoryRequest,
        eHomeRequest,
        eOverallLeaderboard,
        eWeeklyLeaderboard,
        eOverallLeaderboardPosition,
        eWeeklyLeaderboardPosition,
        eMatchCentreRequest,
        eSelectionsRequest,
        eUserRequest,
        eAdvertsRequest
    }

    /**
     * Action of the local broadcast sent after every successful response, whatever its kind.
     */
    public static String kDataModelUpdated = "datamodelupdated";
    /**
     * Keys in entries for the entries that come inside the home response; getData never makes a
     * network request for these two ids.
     */
    public static String kActiveEntry = "active";
    public static String kNextEntry = "next";
    /**
     * Values of weekStatus as set by setCurrentWeekStatus: every fixture at full time, some
     * fixture past pre-match, or none started yet.
     */
    public static String kGameweekEnded = "ft";
    public static String kGameweekNotStarted = "ns";
    public static String kGameweekStarted = "s";
    /**
     * Labels given to a selected player whose fixture has no result yet.
     */
    public static String kPreMatch = "NS";
    public static String kHalfTime = "HT";
    /**
     * Score states, stored on each selected player as the strings "1", "0" and "-1".
     */
    public static int kDidScore = 1;
    public static int kDidNotScore = 0;
    public static int kScoreUndefined = -1;
    /**
     * Week id of the latest match centre response, and 0 until the first one arrives;
     * processMatchCentreData treats 0 as no previous week.
     */
    public static int weekId;
    public static String weekStatus;

    private static DataModel instance;
    /**
     * A null field means not loaded yet; reset sets these back to null.
     */
    private static Map<String, Object> homeData, matchCentreData, userData, advertsData, teamsData, historyData;
    /**
     * requests maps a URL to the params, request kind and URL of the call in flight, so the HTTP
     * callback can find what it asked for; entries maps an entry id to its EntryModel.
     */
    private static Map<String, Object> leaderboardData, requests, entries, selectionsData;
    /**
     * URLs with a request in flight; makeRequest drops a second request for the same URL until the
     * first one ends.
     */
    private static ArrayList<String> pendingRequests;
    private static Map<String, String> nextDeadline;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that first loads
     * this class.
     */
    private static Handler timerHandler = new Handler();
    /**
     * 1000 * 120 ms is two minutes between match centre refreshes.
     */
    private int kMatchCentreRefreshInterval = 1000 * 120;
    /**
     * Each run fetches the match centre and posts itself again; because processMatchCentreData
     * calls startTimer, which cancels and reposts, the next refresh is in practice timed from the
     * last response.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            timerFired();
            timerHandler.postDelayed(this, kMatchCentreRefreshInterval);
        }
    };

    /**
     * Sets the static maps through the instance, so they exist once getInstance has been called;
     * the data fields stay null until their responses arrive.
     */
    private DataModel() {
        entries             = new HashMap<>();
        selectionsData      = new HashMap<>();
        leaderboardData     = new HashMap<>();
        requests            = new HashMap<>();
        pendingRequests     = new ArrayList<>();
    }

    private static void initInstance() {
        if (instance == null) {
            // Create the instance
            instance = new DataModel();
        }

    }

    /**
     * Synchronized so that two threads calling at once still share a single instance.
     */
    public static synchronized DataModel getInstance() {
        if (instance == null) {
            DataModel.initInstance();
        }
        return instance;
    }

    /**
     * Both calls reload, and each shows the loading view only if its data is not cached yet.
     */
    public void beginDataLoad() {
        getData(Requests.eHomeRequest, null, true);
        getData(Requests.eMatchCentreRequest, null, true);
    }

    /**
     * Swapping in a new requests map makes the callbacks of calls still in flight find no entry
     * and ignore their responses. weekId, weekStatus, nextDeadline and the refresh timer are left
     * as they are.
     */
    public void reset() {
        entries             = new HashMap<>();
        selectionsData      = new HashMap<>();
        leaderboardData     = new HashMap<>();
        requests            = new HashMap<>();
        pendingRequests     = new ArrayList<>();

        homeData = matchCentreData = userData = advertsData = teamsData = historyData = null;
    }

    /**
     * Returns the cached value, possibly null, and fetches when reload is set or nothing is
     * cached. For eEntryRequest, params must hold "entryid", and the active and next ids are not
     * fetched because the home response supplies them. Example: with userData cached,
     * getData(eUserRequest, null, false) returns it and makes no request.
     */
    public Object getData(final Requests requestName, final HashMap<String, Object> params, boolean reload) {
        Object data = dataForRequest(requestName, params);
        if (reload || data == null) {
            boolean request = true;
            if (requestName == Requests.eEntryRequest) {
                String entryId = (String) params.get("entryid");
                if (entryId.equalsIgnoreCase(kActiveEntry) || entryId.equalsIgnoreCase(kNextEntry))
                    request = false;
            }
            if (request) {
                // The last argument tells makeRequest whether stale data exists, which decides if
                // the loading view is shown.
                makeRequest(requestName, params, data != null);
            }
        }
        return data;
    }

    /**
     * Returns "" until the first match centre response has been stored.
     */
    public String currentWeekStatus() {
        if (matchCentreData != null) {
            return weekStatus;
        }
        return "";
    }

    private void cancelTimer() {
        timerHandler.removeCallbacks(timerRunnable);
    }

    public Map<String, String> getNextDeadline() {
        return nextDeadline;
    }

    public int currentFixtureWeekID() {
        return weekId;
    }

    /**
     * Returns either a single closed-message string or four strings for days, hours, minutes and
     * seconds left. Example: 90061000 ms left is 1 day (86400000), leaving 3661000, which is 1
     * hour, leaving 61000, which is 1 minute and 1 second, so the result is "1", "1", "1", "1".
     */
    public ArrayList<String> timeUntilDeadline() {
        ArrayList<String> ret = new ArrayList<>();

        Map<String, String> nxtDeadline = getNextDeadline();
        // setDeadlines stores null rather than JSONObject.NULL for a missing next deadline, so a
        // missing map, a missing value and a null value all fall through to the closed message.
        if (nxtDeadline != null && nxtDeadline.get("deadline") != null && nxtDeadline.get("deadline") != JSONObject.NULL) {
            Date current = new Date();
            Date deadline = Utils.convertToDate(nxtDeadline.get("deadline"));

            if (current.after(deadline)) {
                ret.add(App.getContext().getString(R.string.gameweek_closed));
            } else {
                long diff = deadline.getTime() - current.getTime();

                long secondsInMilli = 1000;
                long minutesInMilli = secondsInMilli * 60;
                long hoursInMilli = minutesInMilli * 60;
                long daysInMilli = hoursInMilli * 24;

                long days = diff / daysInMilli;
                diff = diff % daysInMilli;

                long hours = diff / hoursInMilli;
                diff = diff % hoursInMilli;

                long minutes = diff / minutesInMilli;
                diff = diff % minutesInMilli;

                long seconds = diff / secondsInMilli;

                ret.add(String.format(Locale.getDefault(), "%d", days));
                ret.add(String.format(Locale.getDefault(), "%d", hours));
                ret.add(String.format(Locale.getDefault(), "%d", minutes));
                ret.add(String.format(Locale.getDefault(), "%d", seconds));
            }
        } else {
            ret.add(App.getContext().getString(R.string.gameweek_closed));
        }

        return ret;
    }

    /**
     * Returns a message and drawable id for one build flavor, and null for every other flavor.
     */
    public HashMap<String, Object> getSponsorDetails() {
        HashMap<String, Object> map = null;
        if (BuildConfig.FLAVOR.equalsIgnoreCase("daznConfig")) {
            map = new HashMap<>();
            map.put("message", App.getContext().getString(R.string.presentedBy));
            map.put("image", R.drawable.dazn_small_icon);
        }
        return map;
    }

    /**
     * The URL is the key for both the pending list and the requests map. A request is skipped when
     * its kind has no URL, the same URL is already in flight, or there is no data connection; in
     * that case nothing is marked pending.
     */
    private void makeRequest(final Requests requestName, final HashMap<String, Object> params, boolean hasData) {
        final String url = requestUrl(requestName, params);
        if (url == null || pendingRequests.contains(url) || !Utils.hasDataConnection(false)) {
            return;
        }
        pendingRequests.add(url);

        if (!hasData) {
            // The loading view is shown only when the caller has nothing to display; refreshes of
            // cached data happen silently.
            LoadingView.show(false);
        }

        Map<String, Object> requestData = new HashMap<>();
        requestData.put("params", params);
        requestData.put("request", requestName);
        requestData.put("url", url);

        requests.put(url, requestData);

        // The params are also sent as request parameters, on top of any of them already placed in
        // the URL's query string.
        RequestParams requestParams = new RequestParams();
        if (params != null) {
            for (Map.Entry<String, Object> pair : params.entrySet()) {
                requestParams.put(pair.getKey(), pair.getValue());
            }
        }
        RequestManager.get(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A missing entry means reset() ran while this call was in flight, so the response
                // is ignored. A body that fails to parse also frees the URL for the next request.
                Map<String, Object> details = (Map<String, Object>) requests.get(url);
                if (requests.get(url) != null) {
                    try {
                        handleResponse(details, responseBody);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    pendingRequests.remove(url);
                    requests.remove(url);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failure passes a null body, so handleResponse only dismisses the loading view;
                // the cached data is kept, no broadcast is sent, and the URL is freed for a retry.
                HashMap<String, Object> details = (HashMap<String, Object>) requests.get(url);
                if (requests.get(url) != null) {
                    try {
                        handleResponse(details, null);
                        pendingRequests.remove(url);
                        requests.remove(url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Dismisses the loading view for every response. A response code of 0 parses the data field as
     * a JSON object, stores it by request kind and broadcasts; code 1 logs the user out; any other
     * code changes nothing.
     */
    private void handleResponse(Map<String, Object> details, byte[] data) throws JSONException {
        LoadingView.dismiss();

        if (data != null) {
            ResponseModel response = new ResponseModel(new JSONObject(new String(data)));
            int responseCode = response.getCode();
            if (responseCode == 0) {
                Map<String, Object> dataDict = Utils.jsonToMap(new JSONObject(response.getData()));

                // The kind and params come from the map that makeRequest stored under this URL.
                Requests requestName = (Requests) details.get("request");
                HashMap<String, Object> params = (HashMap<String, Object>) details.get("params");

                switch (requestName) {
                    case eHomeRequest:
                        homeData = dataDict;
                        // A week with no entry drops the entry tracked for the week before.
                        entries.remove(kActiveEntry);
                        entries.remove(kNextEntry);
                        if (homeData.get("entry") != JSONObject.NULL) {
                            HashMap<String, Object> entry = (HashMap<String, Object>) homeData.get("entry");
                            // trackEntry scores the entry against the match centre data held at
                            // this moment, which may still be null.
                            trackEntry(new EntryModel(entry), kActiveEntry);

                            // Selections for this week are rebuilt from the server list, replacing
                            // whatever picks PickManager held for the same week id.
                            String gwId = String.format(Locale.US, "%d", (Integer) entry.get("fixtureweekid"));
                            PickManager.getInstance().removeSelectionsForGameweek(gwId);
                            for (int x = 0; x < ((ArrayList) entry.get("selections")).size(); x++) {
                                HashMap<String, Object> selection = (HashMap<String, Object>) ((ArrayList) entry.get("selections")).get(x);
                                PickManager.getInstance().addPlayerToPick(new PlayerModel(selection), gwId);
                            }
                        }
                        if (homeData.get("nextentry") != JSONObject.NULL) {
                            HashMap<String, Object> nextentry = (HashMap<String, Object>) homeData.get("nextentry");
                            trackEntry(new EntryModel(nextentry), kNextEntry);

                            String gwId = String.format(Locale.US, "%d", (Integer) nextentry.get("fixtureweekid"));
                            PickManager.getInstance().removeSelectionsForGameweek(gwId);
                            for (int x = 0; x < ((ArrayList) nextentry.get("selections")).size(); x++) {
                                HashMap<String, Object> selection = (HashMap<String, Object>) ((ArrayList) nextentry.get("selections")).get(x);
                                PickManager.getInstance().addPlayerToPick(new PlayerModel(selection), gwId);
                            }
                        }
                        // Needs both home and match centre data, so whichever of the two arrives
                        // second is the one that sets the deadline.
                        setDeadlines();
                        break;

                    case eMatchCentreRequest:
                        processMatchCentreData(dataDict);
                        break;

                    case eHistoryRequest:
                        historyData = dataDict;
                        break;

                    case eFootballTeamsRequest:
                        teamsData = dataDict;
                        break;

                    case eFriendsOverallLeaderboard:
                        // These keys must match the ones dataForRequest reads.
                        leaderboardData.put("friends_overall", dataDict);
                        break;
                    case eFriendsWeeklyLeaderboard:
                        leaderboardData.put("friends_weekly", dataDict);
                        break;
                    case eOverallLeaderboard:
                        leaderboardData.put("overall", dataDict);
                        break;
                    case eWeeklyLeaderboard:
                        leaderboardData.put("weekly", dataDict);
                        break;

                    case eUserRequest:
                        userData = dataDict;
                        break;
                    case eSelectionsRequest:
                        // Stored under the weekid formatted with "%d" in ASCII digits, e.g. 12
                        // becomes "12". dataForRequest looks it up with String.valueOf, which gives
                        // the same key when weekid is an Integer.
                        selectionsData.put(String.format(Locale.US, "%d", (Integer) params.get("weekid")), dataDict);
                        break;
                    case eOverallLeaderboardPosition:
                        leaderboardData.put("overall_position", dataDict);
                        break;
                    case eWeeklyLeaderboardPosition:
                        leaderboardData.put("weekly_position", dataDict);
                        break;
                    case eEntryRequest:
                        // Stored under the requested id, which is the key dataForRequest looks up.
                        trackEntry(new EntryModel(dataDict), (String) params.get("entryid"));
                        break;

                    case eAdvertsRequest:
                        advertsData = dataDict;
                        break;
                    default:
                        break;
                }
                // Sent for every kind after a code 0 response, including kinds handled by the
                // default case.
                notifyObservers();
            } else if (responseCode == 1) {
                Utils.logout();
            }
        }
    }

    private void notifyObservers() {
        Intent intent = new Intent(kDataModelUpdated);
        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
    }

    /**
     * Builds a relative path and query for each kind, inserting the session id, app id and the
     * "friends", "weekid" or "entryid" params as given. The "o" and "w" types choose overall or
     * weekly; eFootballTeamsRequest needs no session.
     */
    private String requestUrl(Requests requestName, HashMap<String, Object> params) {
        String ret;
        switch (requestName) {
            case eHomeRequest:
                ret = String.format(Locale.getDefault(), "getHome?appid=%s&sessionid=%s", Utils.getAppId(), Utils.getSession());
                break;
            case eMatchCentreRequest:
                ret = String.format(Locale.getDefault(), "getMatchCentre?appid=%s&sessionid=%s", Utils.getAppId(), Utils.getSession());
                break;
            case eHistoryRequest:
                ret = String.format(Locale.getDefault(), "getHistory?sessionid=%s", Utils.getSession());
                break;
            case eFootballTeamsRequest:
                ret = "getFootballTeams";
                break;
            case eFriendsOverallLeaderboard:
                ret = String.format(Locale.getDefault(), "getFriendsLeaderboard?sessionid=%s&type=%s&ids=%s", Utils.getSession(), "o", params.get("friends"));
                break;
            case eFriendsWeeklyLeaderboard:
                ret = String.format(Locale.getDefault(), "getFriendsLeaderboard?sessionid=%s&type=%s&ids=%s", Utils.getSession(), "w", params.get("friends"));
                break;
            case eOverallLeaderboard:
                ret = String.format(Locale.getDefault(), "getLeaderboard?sessionid=%s&type=%s", Utils.getSession(), "o");
                break;
            case eWeeklyLeaderboard:
                ret = String.format(Locale.getDefault(), "getLeaderboard?sessionid=%s&type=%s", Utils.getSession(), "w");
                break;
            case eUserRequest:
                ret = String.format(Locale.getDefault(), "getUser?sessionid=%s", Utils.getSession());
                break;
            case eSelectionsRequest:
                ret = String.format(Locale.getDefault(), "getSelections?appid=%s&sessionid=%s&weekid=%s", Utils.getAppId(), Utils.getSession(), params.get("weekid"));
                break;
            case eOverallLeaderboardPosition:
                ret = String.format(Locale.getDefault(), "getLeaderboardPosition?sessionid=%s&type=%s", Utils.getSession(), "o");
                break;
            case eWeeklyLeaderboardPosition:
                ret = String.format(Locale.getDefault(), "getLeaderboardPosition?sessionid=%s&type=%s", Utils.getSession(), "w");
                break;
            case eEntryRequest:
                ret = String.format(Locale.getDefault(), "getHistoricEntry?sessionid=%s&entryid=%s", Utils.getSession(), params.get("entryid"));
                break;

            case eAdvertsRequest:
                ret = String.format(Locale.getDefault(), "getAdverts?appid=%s", Utils.getAppId());
                break;
            default:
                ret = null;
                break;
        }
        return ret;
    }

    /**
     * Reads the cache slot for each kind; null means not loaded yet. eSelectionsRequest and
     * eEntryRequest read from params, so they need a non-null params map.
     */
    private Object dataForRequest(Requests requestName, HashMap<String, Object> params) {
        Object ret = null;
        switch (requestName) {
            case eHomeRequest:
                ret = homeData;
                break;
            case eMatchCentreRequest:
                ret = matchCentreData;
                break;
            case eHistoryRequest:
                ret = historyData;
                break;
            case eFootballTeamsRequest:
                ret = teamsData;
                break;
            case eFriendsOverallLeaderboard:
                if (leaderboardData != null)
                    ret = leaderboardData.get("friends_overall");
                break;
            case eFriendsWeeklyLeaderboard:
                if (leaderboardData != null)
                    ret = leaderboardData.get("friends_weekly");
                break;
            case eOverallLeaderboard:
                if (leaderboardData != null)
                    ret = leaderboardData.get("overall");
                break;
            case eWeeklyLeaderboard:
                if (leaderboardData != null)
                    ret = leaderboardData.get("weekly");
                break;
            case eUserRequest:
                ret = userData;
                break;
            case eSelectionsRequest:
                if (selectionsData != null)
                    ret = selectionsData.get(String.valueOf(params.get("weekid")));
                break;
            case eOverallLeaderboardPosition:
                if (leaderboardData != null)
                    ret = leaderboardData.get("overall_position");
                break;
            case eWeeklyLeaderboardPosition:
                if (leaderboardData != null)
                    ret = leaderboardData.get("weekly_position");
                break;
            case eEntryRequest:
                if (entries != null)
                    ret = entries.get(params.get("entryid"));
                break;

            case eAdvertsRequest:
                ret = advertsData;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Reloads the match centre; the response goes through processMatchCentreData, which re-arms
     * the timer.
     */
    private void timerFired() {
        getData(Requests.eMatchCentreRequest, null, true);
    }

    /**
     * True when any goal in the list has type "g", in any case, and the given player id. Other
     * event types are ignored, and an empty list gives false.
     */
    private boolean didScore(int playerId, ArrayList<HashMap<String, Object>> goals) {
        for (HashMap<String, Object> goal : goals) {
            String event = (String) goal.get("type");
            int id = (int) goal.get("playerid");

            if (event.equalsIgnoreCase("g") && id == playerId) {
                return true;
            }

        }

        return false;
    }

    /**
     * Maps the number of scoring selections to points: 1 gives 10, 3 gives 35, 7 gives 150, while
     * 0 or any count above 7 gives 0.
     */
    private int calculatePoints(int scored) {
        int points = 0;
        switch (scored) {
            case 1:
                points = 10;
                break;
            case 2:
                points = 20;
                break;
            case 3:
                points = 35;
                break;
            case 4:
                points = 50;
                break;
            case 5:
                points = 75;
                break;
            case 6:
                points = 100;
                break;
            case 7:
                points = 150;
                break;

            default:
                break;
        }
        return points;
    }

    /**
     * Scores only an entry whose week matches the match centre week; entries for other weeks are
     * left untouched. Each selection is matched to its fixture by id and marked scored, not scored
     * or undefined.
     */
    private void updateEntryScorers(EntryModel entry, Map<String, Object> matchCentreData) {
        if (entry == null || matchCentreData == null)
            return;

        int entryfixtureweekid = entry.getFixtureweekid();
        int matchcentrefixtureweekid = (int) matchCentreData.get("fixtureweekid");
        if (entryfixtureweekid == matchcentrefixtureweekid) {
            int score = 0;
            // Example: with three selections where one scored, one's fixture ended goalless for
            // him and one is at half time, the states are "1", "0" and "-1", the score is 1 and
            // the points are 10.
            for (PlayerModel playerSelected : entry.getSelections()) {
                ArrayList<HashMap<String, Object>> fixtures = (ArrayList<HashMap<String, Object>>) matchCentreData.get("fixtures");

                for (HashMap<String, Object> fixtureObject : fixtures) {
                    FixtureModel fixture = new FixtureModel(fixtureObject);
                    if (playerSelected.getFixtureid() == fixture.getId()) {
                        int playerId = playerSelected.getId();

                        ArrayList<HashMap<String, Object>> homeGoals = fixture.getHomegoals();
                        ArrayList<HashMap<String, Object>> awayGoals = fixture.getAwaygoals();

                        boolean didScore = didScore(playerId, homeGoals) || didScore(playerId, awayGoals);

                        // Undefined until either a goal is found or the fixture reaches full time
                        // without one; an undefined player gets a display label instead.
                        int state = DataModel.kScoreUndefined;
                        if (didScore) {
                            state = DataModel.kDidScore;
                        } else if (fixture.getPeriod().equalsIgnoreCase("FullTime")) {
                            state = DataModel.kDidNotScore;
                        }

                        playerSelected.setCorrect(String.valueOf(state));
                        if (state == DataModel.kDidScore) {
                            score += 1;
                        } else if (state == DataModel.kScoreUndefined) {
                            String period = fixture.getPeriod();
                            if (period.equalsIgnoreCase("PreMatch")) {
                                playerSelected.setDisplay(DataModel.kPreMatch);
                            } else if (period.equalsIgnoreCase("HalfTime")) {
                                playerSelected.setDisplay(DataModel.kHalfTime);
                            } else {
                                // Any period other than pre-match or half time shows the fixture's
                                // match time.
                                String display = String.format(Locale.getDefault(), "%s", fixture.getMatchtime());
                                playerSelected.setDisplay(display);
                            }
                        }
                    }
                }
            }
            // Overwrites the entry's totals on each call, so rescoring after a new match centre
            // response gives fresh counts rather than adding to the old ones.
            entry.setCorrect(score);
            entry.setPoints(calculatePoints(score));
        }
    }

    /**
     * Builds a new EntryModel from entry.getOriginal(), scores it against the current match centre
     * data and stores it under entryId, replacing any entry already held there. A null entry is
     * ignored.
     */
    private void trackEntry(EntryModel entry, String entryId) {
        if (entry != null) {
            EntryModel ce = new EntryModel(entry.getOriginal());
            updateEntryScorers(ce, matchCentreData);
            entries.put(entryId, ce);
        }
    }

    /**
     * Rescores every tracked entry against the newly stored match centre data; entries holds only
     * EntryModel values, put there by trackEntry.
     */
    private void updateEntries() {
        if (entries != null) {
            for (Map.Entry<String, Object> pair : entries.entrySet()) {
                updateEntryScorers((EntryModel) pair.getValue(), matchCentreData);
            }
        }
    }

    /**
     * Removing the pending callback first keeps a single refresh scheduled, however often this is
     * called.
     */
    private void startTimer() {
        if (timerHandler != null) {
            cancelTimer();
            timerHandler.postDelayed(timerRunnable, kMatchCentreRefreshInterval);
        }
    }

    /**
     * When the week has started or ended, the deadline shown is the next week's, and a null next
     * deadline is stored as null; before kick-off it is the current week's deadline. Example: with
     * status "s", deadlineweekid comes from "nextweekid".
     */
    private void setDeadlines() {
        if (homeData == null || matchCentreData == null)
            return;

        boolean closed = !currentWeekStatus().equalsIgnoreCase(DataModel.kGameweekNotStarted);
        Map<String, String> nd = new HashMap<>();
        if (closed) {
            nd.put("deadlineweekid", String.format(Locale.getDefault(), "%d", (Integer) homeData.get("nextweekid")));
            nd.put("deadline", homeData.get("nextdeadline") != JSONObject.NULL ? (String) homeData.get("nextdeadline") : null);
        } else {
            nd.put("deadlineweekid", String.format(Locale.getDefault(), "%d", (Integer) homeData.get("fixtureweekid")));
            nd.put("deadline", (String) homeData.get("deadline"));
        }

        nextDeadline = nd;
    }

    /**
     * The order matters: setCurrentWeekStatus reads the new matchCentreData, setDeadlines reads
     * the status it sets, and updateEntries scores against the new data. The data must contain
     * "fixtureweekid" and "fixtures".
     */
    private void processMatchCentreData(Map<String, Object> data) {
        if (data == null)
            return;

        // weekId keeps the week of the previous match centre response, so this compares it with
        // the new data's week before the new data replaces it. When they differ, history is
        // cleared and the home data is fetched again.
        if (matchCentreData != null && data.containsKey("fixtureweekid")) {
            int fixtureweekid = (int) data.get("fixtureweekid");
            // weekId is 0 only before any match centre data has been stored, so the first load
            // does not clear history or reload the home data.
            if (weekId != 0 && weekId != fixtureweekid) {
                historyData = null;
                getData(DataModel.Requests.eHomeRequest, null, true);
            }
        }

        // Clearing the leaderboards means their next getData finds nothing and fetches them again
        // with the loading view.
        if (matchCentreDataChanged(matchCentreData, data)) {
            leaderboardData = new HashMap<>();
        }
        matchCentreData = data;
        weekId = (int) matchCentreData.get("fixtureweekid");
        setCurrentWeekStatus();
        updateEntries();
        setDeadlines();
        startTimer();
    }

    /**
     * Reports a change when either map or either week id is missing, the weeks differ, the fixture
     * counts differ, or a fixture found in both by id has a different home or away score. Example:
     * same week and two fixtures each, with fixture 5 going from 1-0 to 2-0, gives true. An old
     * fixture whose id is absent from the new list does not count as a change.
     */
    private boolean matchCentreDataChanged(Map<String, Object> oldData, Map<String, Object> newData) {
        boolean changed = true;

        if (oldData == null || newData == null) {
            return changed;
        }

        if (!oldData.containsKey("fixtureweekid") || !newData.containsKey("fixtureweekid")) {
            return changed;
        }

        int oldfixtureweekid = (int) oldData.get("fixtureweekid");
        int newfixtureweekid = (int) newData.get("fixtureweekid");

        if (oldfixtureweekid != newfixtureweekid) {
            return changed;
        }

        ArrayList<Map<String, Object>> oldFixtures = (ArrayList<Map<String, Object>>) oldData.get("fixtures");
        ArrayList<Map<String, Object>> newFixtures = (ArrayList<Map<String, Object>>) newData.get("fixtures");

        if (oldFixtures.size() != newFixtures.size()) {
            return changed;
        }

        for (Map<String, Object> oldF : oldFixtures) {
            for (Map<String, Object> newF : newFixtures) {
                int oldfixtureid = (int) oldF.get("id");
                int newfixtureid = (int) newF.get("id");

                if (oldfixtureid == newfixtureid) {
                    int oldfixturehomescore = (int) oldF.get("homescore");
                    int oldfixtureawayscore = (int) oldF.get("awayscore");

                    int newfixturehomescore = (int) newF.get("homescore");
                    int newfixtureawayscore = (int) newF.get("awayscore");

                    if (oldfixturehomescore != newfixturehomescore || oldfixtureawayscore != newfixtureawayscore) {
                        return changed;
                    }
                    // Ends the inner search once the matching fixture has been compared.
                    break;
                }
            }
        }

        changed = false;
        return changed;
    }

    /**
     * Example: periods FullTime and PreMatch give allEnded false and anyStarted true, so the
     * status is "s". An empty fixture list leaves allEnded true and gives "ft".
     */
    private void setCurrentWeekStatus() {
        ArrayList<Object> fixtures = (ArrayList<Object>) matchCentreData.get("fixtures");

        boolean allEnded = true, anyStarted = false;
        for (int x = 0; x < fixtures.size(); x++) {
            String fixturePeriod = (String) ((HashMap) fixtures.get(x)).get("period");

            if (!fixturePeriod.equalsIgnoreCase("FullTime"))
                allEnded = false;

            if (!fixturePeriod.equalsIgnoreCase("PreMatch"))
                anyStarted = true;
        }

        DataModel.weekStatus = allEnded ? DataModel.kGameweekEnded : (anyStarted ? DataModel.kGameweekStarted : DataModel.kGameweekNotStarted);
    }
}
