/*
 * Sends HTTP GET and POST requests through one static async client shared by all callers, with
 * each relative path resolved against the configured base URL. Both methods add the app language
 * and the platform name before sending. GET appends them to the query string, while POST puts them
 * into the request parameters.
 */
package com.bridatro.starstrikers.Data;

import android.util.Log;

import com.bridatro.starstrikers.Application.App;
import com.bridatro.starstrikers.Config.Const;
import com.bridatro.starstrikers.Config.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class RequestManager {
    private static final String TAG = RequestManager.class.getCanonicalName();
    private static final String platform = "Android";

    private static final int timeout = 15000;

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        String fullUrl;
        // If the path already has a query string, the language joins it with "&"; otherwise "?"
        // starts one, so "plfm" can always follow with "&". For example, "scores?id=3" becomes
        // "scores?id=3&lang=<language>&plfm=Android".
        if (url.indexOf('?') >= 0) fullUrl = url + "&lang=" + Utils.getAppLanguage(App.getContext());
        else fullUrl = url + "?lang=" + Utils.getAppLanguage(App.getContext());
        fullUrl += "&plfm=" + platform;

        client.setTimeout(timeout);
        client.get(getAbsoluteUrl(fullUrl), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // params must be non-null, since platform and language are put straight into it.
        params.put("plfm", platform);
        params.put("lang", Utils.getAppLanguage(App.getContext()));

        client.setTimeout(timeout);
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        String url = Const.kBaseUrl() + relativeUrl;
        Log.v(TAG, "****" + url + "****");
        return url;
    }
}
