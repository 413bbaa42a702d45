package com.bridatro.starstrikers.Config;

import com.bridatro.starstrikers.Application.App;
import com.bridatro.starstrikers.R;

/**
 * The app's fixed settings. The game server's address is the string resource base_url.
 */
public class Const {

    /**
     * Share link of one entry: the entry id, then a random string.
     */
    public static String g_share_url = "https://www.example.com/starstrikers/entry/%d?r=%s";

    public static String kBaseUrl() {
        return App.getContext().getString(R.string.base_url);
    }

    public static int kAppId() {
        return 1;
    }

    public static String kAppUrl() {
        return "https://www.example.com/starstrikers";
    }

    public static String kFacebookPage() {
        return "https://www.facebook.com/starstrikers";
    }

    public static String kTwitterPage() {
        return "https://twitter.com/starstrikers";
    }

    public static String kTCS() {
        return "https://www.example.com/starstrikers/terms";
    }

    public static String kPrivacy() {
        return "https://www.example.com/starstrikers/privacy";
    }

    /**
     * Index of the analytics custom dimension that carries the user id; -1 sends none.
     */
    public static int kGAUserIdIdx() {
        return 1;
    }

    public static String kRegSource() {
        return "android";
    }
}
