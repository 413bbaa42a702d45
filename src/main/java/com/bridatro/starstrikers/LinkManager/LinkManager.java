package com.bridatro.starstrikers.LinkManager;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.bridatro.starstrikers.Activities.GameweekActivity;
import com.bridatro.starstrikers.Activities.HistoricEntriesActivity;
import com.bridatro.starstrikers.Activities.HistoricEntryActivity;
import com.bridatro.starstrikers.Activities.LandingActivity;
import com.bridatro.starstrikers.Activities.OverallLeagueActivity;
import com.bridatro.starstrikers.Activities.PickerActivity;
import com.bridatro.starstrikers.Activities.RulesActivity;
import com.bridatro.starstrikers.Activities.SettingsActivity;
import com.bridatro.starstrikers.Activities.TutorialActivity;
import com.bridatro.starstrikers.Activities.WebActivity;
import com.bridatro.starstrikers.Application.App;
import com.bridatro.starstrikers.Config.Utils;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.Gigya.RegistrationManager;
import com.bridatro.starstrikers.LoadingView.LoadingView;
import com.bridatro.starstrikers.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides helper functions for dealing with different links within the app
 */
public class LinkManager {

    //String keys to determine which page of the app to load when following links
    private static String kLMPicker = "PKR";
    private static String kLMTracker = "TRK";
    private static String kLMHistory = "HIS";
    private static String kLMEntry = "ENT";
    private static String kLMOverallLeaderboard = "OST";
    private static String kLMFriendsLeaderboard = "FST";
    private static String kLMRules = "RUL";
    private static String kLMSettings = "SET";
    private static String kLMTutorial = "TUT";


    /**
     * Given a certain URL, will open the appropriate page for this within the app
     * @param url An absolute URL
     */
    public static boolean openLink(String url) {

        //Show a non-cancelable loading view
        LoadingView.show(false);

        // Links in the app's own scheme name a screen. Anything starting with "http" goes to the
        // in-app web view, and every other URL is handed to the system.
        String customScheme = App.getContext().getString(R.string.url_scheme);
        if(url.startsWith(customScheme)) {

            //Skip the scheme and "://", then split the rest into page and optional data
            String target = null;
            // Skips the scheme plus "://" and splits the rest on "_". For example,
            // "<scheme>://ENT_42_7" gives screen "ENT" and target "42", and the "7" is ignored.
            String[] suffix = url.substring(customScheme.length() + 3).split("_");
            // Only a remainder made up entirely of underscores gives an empty array, because split
            // drops trailing empty strings. An empty remainder still yields one empty screen name.
            if(suffix.length <= 0) {
                return false;
            }
            // The screen and target are upper-cased, and the key comparisons below ignore case as
            // well.
            String screen = suffix[0].toUpperCase();
            if(suffix.length > 1) {
                target = suffix[1].toUpperCase();
            }

            // The picker is the only screen reachable without a session.
            if(screen.equalsIgnoreCase(kLMPicker)) {

                Map<String, Object> homeData = (Map) DataModel.getInstance().getData(DataModel.Requests.eHomeRequest, null, false);
                // Nothing opens until both the home data and the next deadline are loaded.
                if(homeData != null && DataModel.getInstance().getNextDeadline() != null) {

                    //Check if there is a fixture weekid we can use
                    Map<String, String> deadline = DataModel.getInstance().getNextDeadline();
                    // The next-deadline map holds the week id as a string.
                    int deadlineFixtureWeekId = Integer.parseInt(deadline.get("deadlineweekid"));

                    //If this week is the deadline week, load this week
                    Intent iPicker = null;
                    // The current week is opened only when it is the deadline week. Otherwise the
                    // next week is tried.
                    if(deadlineFixtureWeekId == (Integer) homeData.get("fixtureweekid")){

                        iPicker = new Intent(App.getContext(), PickerActivity.class);
                        iPicker.putExtra("maxSelections", ((Integer) homeData.get("numsel")).intValue());

                        if(Utils.hasSession(false)) {
                            iPicker.putExtra("gameweekId", ((Integer) homeData.get("fixtureweekid")).intValue());
                        }
                        else if (deadline != null) {
                            iPicker.putExtra("gameweekId", deadlineFixtureWeekId);
                        }

                    }
                    //If the next week is the deadline week, load next week
                    else if(deadlineFixtureWeekId == (Integer) homeData.get("nextweekid")) {

                        iPicker = new Intent(App.getContext(), PickerActivity.class);
                        iPicker.putExtra("maxSelections", ((Integer) homeData.get("numsel")).intValue());
                        iPicker.putExtra("gameweekId", ((Integer)homeData.get("nextweekid")).intValue());
                    }

                    // This stays null when neither this week nor next week is the deadline week.
                    // In that case nothing opens, yet the method still returns true.
                    if(iPicker != null) {
                        Utils.showLanding();
                        App.getContext().startActivity(iPicker);
                    }
                }
            }
            else {

                //For the rest, you need to be logged in
                if (!Utils.hasSession(false)) {
                    // A scheme link for any other screen without a session starts nothing and
                    // reports false.
                    return false;
                }

                if(screen.equalsIgnoreCase(kLMTracker)) {

                    //Open tracker
                    Map<String, Object> homeData = (Map) DataModel.getInstance().getData(DataModel.Requests.eHomeRequest, null, false);
                    // A missing entry is represented by the JSON null sentinel, not Java null, so
                    // the tracker opens only when the home data is loaded and an entry exists.
                    if(homeData != null && homeData.get("entry") != JSONObject.NULL) {
                        Utils.showLanding();
                        Intent iGW = new Intent(App.getContext(), GameweekActivity.class);
                        iGW.putExtra("maxSelections", ((Integer) homeData.get("numsel")).intValue());
                        iGW.putExtra("gameweekId", ((Integer)homeData.get("fixtureweekid")).intValue());
                        // The entry id is held as a string inside the entry map and parsed here.
                        iGW.putExtra("entryId", Integer.parseInt((String)((HashMap) homeData.get("entry")).get("id")));
                        App.getContext().startActivity(iGW);
                    }
                }
                else if(screen.equalsIgnoreCase(kLMHistory)) {

                    //Open history
                    Utils.showLanding();
                    App.getContext().startActivity(new Intent(App.getContext(), HistoricEntriesActivity.class));
                }
                else if(screen.equalsIgnoreCase(kLMEntry) && target != null) {

                    //Open entry
                    Utils.showLanding();
                    Intent iHE = new Intent(App.getContext(), HistoricEntryActivity.class);
                    // The target must be numeric, for example "ENT_42" opens entry 42. Any other
                    // value throws NumberFormatException.
                    iHE.putExtra("entryId", Integer.parseInt(target));
                    App.getContext().startActivity(iHE);
                }
                else if(screen.equalsIgnoreCase(kLMOverallLeaderboard)) {

                    //Open overall leaderboard
                Utils.showLanding();
                    App.getContext().startActivity(new Intent(App.getContext(), OverallLeagueActivity.class));
                }
                else if(screen.equalsIgnoreCase(kLMFriendsLeaderboard)) {

                    //Open friends leaderboard
                    JSONArray friends = RegistrationManager.getInstance().loadUserFriends(false);
                    if(friends != null && friends.length() > 0) {
                        Utils.showLanding();
                        if(App.getContext() instanceof LandingActivity) {
                            ((LandingActivity) App.getContext()).facebookBtnPressed(null);
                        }
                    }
                }
                else if(screen.equalsIgnoreCase(kLMRules)) {

                    //Open rules
                    Utils.showLanding();
                    App.getContext().startActivity(new Intent(App.getContext(), RulesActivity.class));
                }
                else if(screen.equalsIgnoreCase(kLMSettings)) {

                    //Open settings
                    Utils.showLanding();
                    App.getContext().startActivity(new Intent(App.getContext(), SettingsActivity.class));
                }
                else if(screen.equalsIgnoreCase(kLMTutorial)) {

                    //Open tutorial
                    Utils.showLanding();
                    App.getContext().startActivity(new Intent(App.getContext(), TutorialActivity.class));
                }
            }
        }
        else if(url.startsWith("http") || url.startsWith("https")) {

            //Open web view
            Utils.showLanding();
            Intent iWebView = new Intent(App.getContext(), WebActivity.class);
            iWebView.putExtra("url", url);
            iWebView.putExtra("hideMenu", true);
            iWebView.putExtra("show_close", true);
            App.getContext().startActivity(iWebView);
        }
        else {

            //If the url is another custom scheme, use the ACTION_VIEW intent for it
            Intent customIntent = new Intent(Intent.ACTION_VIEW);
            customIntent.setData(Uri.parse(url));
            // If no installed activity handles this URI, nothing opens and false is returned.
            try {
                App.getContext().startActivity(customIntent);
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }
        // True is returned for every other URL that opens and for every scheme link that passes
        // the session check, even when no screen matched.
        return true;
    }
}
