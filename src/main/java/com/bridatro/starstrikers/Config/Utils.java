/*
 * Static helpers that share one private preferences file, holding the session id, user id and
 * tutorial flag, and that use App.getContext() for every resource, dialog and activity launch.
 * setSession stores the session and user id and then tags the analytics tracker with that id.
 * hasSession reads the session back, and logout clears it, resets the data models and returns to
 * the landing screen. The date helpers all parse a GMT server string through convertToDate before
 * formatting it for the device's zone and language. Other helpers load an upright, downsampled
 * photo, turn JSON into plain maps and lists, and build the share dialog.
 */
package com.bridatro.starstrikers.Config;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.facebook.internal.Utility;
import com.bridatro.starstrikers.Activities.BaseActivity;
import com.bridatro.starstrikers.Activities.LandingActivity;
import com.bridatro.starstrikers.Activities.LoginActivity;
import com.bridatro.starstrikers.Application.App;
import com.bridatro.starstrikers.BuildConfig;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.Data.RequestManager;
import com.bridatro.starstrikers.Facebook.FacebookController;
import com.bridatro.starstrikers.Notifications.NotificationUtils;
import com.bridatro.starstrikers.PickManager.PickManager;
import com.bridatro.starstrikers.R;
import com.gigya.socialize.android.GSAPI;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance state: every member is static, and the preferences file is reopened by name on
 * each call rather than cached.
 */
public class Utils {

    /**
     * The whole input must match, since validEmailAddress uses matches(): up to 256 local-part
     * characters, an @, a first domain label, then at least one dot-led label, so a domain with no
     * dot is rejected.
     */
    private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+"
    );

    /**
     * Reads the stored user id and, when it is non-zero, sets it as the tracker's user id so later
     * hits carry it.
     */
    public static void setGATrackerUserID()
    {
        int userID = Utils.getIntKey("userid");

        if( userID != 0 )
        {
            // %d with Locale.US gives plain ASCII digits whatever the device's locale.
            String userIdString = String.format(Locale.US, "%d", userID);

            Tracker t = App.getTracker();
            t.set("&uid", userIdString);
            // An index of -1 turns the custom dimension off; otherwise one screen-view hit is sent
            // at once to carry the id in that dimension slot.
            if (Const.kGAUserIdIdx() != -1)
                App.getTracker().send(new HitBuilders.ScreenViewBuilder()
                        .setCustomDimension(Const.kGAUserIdIdx(), userIdString)
                        .build());
        }
    }

    /**
     * Writes the flag with apply(), which updates the in-memory preferences at once and writes to
     * disk in the background, so tutorialSeen sees the new value straight away.
     */
    public static void updateTutorialStatus(boolean seen)
    {
        Context context = App.getContext();
        SharedPreferences prefs = context.getSharedPreferences("starstrikerskeystore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("tutorialseen", seen);
        editor.apply();
    }

    /**
     * Returns false when the flag was never written or was reset by logout.
     */
    public static boolean tutorialSeen()
    {
        return App.getContext().getSharedPreferences("starstrikerskeystore", Context.MODE_PRIVATE).getBoolean("tutorialseen", false);
    }

    /**
     * Takes the language from the countrycode string resource, so it follows the app's resource
     * qualifiers rather than any stored setting.
     */
    public static String getAppLanguage(Context context)
    {
        String lang = context.getString( R.string.countrycode );

        return lang;
    }

    /**
     * Formats the configured app id as a decimal string for use as a request value.
     */
    public static String getAppId()
    {
        String appId = String.format(Locale.US, "%d", Const.kAppId());
        return appId;
    }


    /**
     * Any non-empty stored session counts as logged in. When there is none and showLogin is set,
     * the login screen opens, but the method still returns false, so callers must stop their own
     * action.
     */
    public static boolean hasSession(boolean showLogin)
    {
        boolean hasSesh = false;

        if( getSession().length() > 0 )
        {
            hasSesh = true;
        }
        else
        {
            if( showLogin == true )
            {
                // The prize shown on the login screen comes from the cached home response; it
                // stays 0 when that data has not loaded yet.
                Map<String, Object> data = (Map<String, Object>)DataModel.getInstance().getData(DataModel.Requests.eHomeRequest, null, false);
                int prize = 0;
                if( data != null )
                    prize = ((Integer) data.get("prize")).intValue();

                // Started from the app context, so the login screen is shown over whatever is in
                // front.
                Intent it = new Intent(App.getContext(), LoginActivity.class);
                it.putExtra("submitting", true);
                it.putExtra("prize", prize);
                App.getContext().startActivity(it);
            }
        }

        return hasSesh;
    }

    /**
     * Returns an empty string rather than null when there is no context or no stored session, so
     * callers can test length() directly.
     */
    public static String  getSession()
    {
        String session = "";

        Context context = App.getContext();

        if( context != null )
        {
            SharedPreferences prefs = App.getContext().getSharedPreferences("starstrikerskeystore", Context.MODE_PRIVATE);
            session = prefs.getString("sessionid", "");
        }

        return session;
    }

    /**
     * A null active network, as in airplane mode, counts as offline, just like a network that
     * exists but is not connected.
     */
    public static boolean hasDataConnection(boolean showAlert)
    {
        ConnectivityManager conMgr = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

        boolean isConnected = (netInfo != null && netInfo.isConnected());

        if(isConnected == false && showAlert == true )
        {
            showSimpleAlert( App.getContext().getString(R.string.global_txt_offlineerror) );
        }

        return isConnected;
    }

    /**
     * App.getContext() must be a BaseActivity here, or the cast throws ClassCastException. A
     * finishing activity gets no dialog, because showing one on it would fail.
     */
    public static void showSimpleAlert(String text)
    {
        BaseActivity activity = (BaseActivity)App.getContext();

        if( activity.isFinishing() == false )
        {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(App.getContext());
            alertBuilder.setTitle(App.getContext().getString(R.string.appName));
            alertBuilder.setMessage(text);
            // Not cancelable, so the only way to close it is the neutral OK button, whose null
            // listener simply dismisses it.
            alertBuilder.setCancelable(false);
            alertBuilder.setNeutralButton(App.getContext().getString(R.string.popup_button_ok), null);
            alertBuilder.create().show();
        }
    }

    /**
     * The order matters: the session id is read for the logout request before removeKey deletes
     * it, and the models are reset before beginDataLoad refetches so no stale user data is shown.
     */
    public static void logout()
    {
        GSAPI.getInstance().logout();

        RequestParams params = new RequestParams();
        params.put("sessionid", getSession());

        // Fire-and-forget: both callbacks are empty, so the local logout goes ahead whether or not
        // the server call succeeds.
        RequestManager.post(("addLogout"), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] contents) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] buffer, Throwable error) {}
        });

        NotificationUtils.clearPushRegid();

        removeKey("sessionid");

        // Resetting the flag makes the tutorial show again for the next account on this device.
        updateTutorialStatus(false);

        DataModel.getInstance().reset();
        PickManager.getInstance().reset();
        DataModel.getInstance().beginDataLoad();

        showLanding();
    }

    /**
     * The user id is saved before setGATrackerUserID runs, because that method reads it back from
     * preferences. An empty session string is ignored by setStringKey, so it does not overwrite an
     * existing session.
     */
    public static void setSession(String session, int userid)
    {
        setStringKey("sessionid", session);
        setIntegerKey("userid", userid);
        Utils.setGATrackerUserID();
    }

    public static void setIntegerKey(String title, int number)
    {
        Context context = App.getContext();
        SharedPreferences prefs = context.getSharedPreferences("starstrikerskeystore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(title, number);
        editor.apply();
    }

    /**
     * An empty value is skipped and leaves any earlier value in place; removeKey is the way to
     * clear a key. A null value throws NullPointerException at length().
     */
    public static void setStringKey(String title, String value)
    {
        if(value.length() > 0 )
        {
            SharedPreferences prefs = App.getContext().getSharedPreferences("starstrikerskeystore", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(title, value);
            editor.apply();
        }
    }

    /**
     * A missing key yields an empty string, never null.
     */
    public static String getStringKey(String title)
    {
        SharedPreferences prefs = App.getContext().getSharedPreferences("starstrikerskeystore", Context.MODE_PRIVATE);

        String value = prefs.getString(title, "");
        return value;
    }

    /**
     * A missing key yields Integer.MIN_VALUE, so callers must tell that apart from any stored
     * value.
     */
    public static int getIntKey(String title)
    {
        SharedPreferences prefs = App.getContext().getSharedPreferences("starstrikerskeystore", Context.MODE_PRIVATE);

        int value = prefs.getInt(title, Integer.MIN_VALUE);
        return value;
    }

    public static void removeKey(String title)
    {
        SharedPreferences prefs = App.getContext().getSharedPreferences( "starstrikerskeystore", Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(title);
        editor.apply();
    }

    public static boolean validEmailAddress(String email)
    {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    /**
     * Produces day, month and time in the device's zone. A string that fails to parse gives an
     * empty result rather than an exception.
     */
    public static String convertDateToLocalTimezone(String date)
    {
        String res = "";

        Date dte = convertToDate(date);

        if (null != dte) {

            // get the relevant date in the users current timezone format.
            dte = Utils.getDateInTimeZone(dte, TimeZone.getDefault().getID() );

            // format as day, month and time, e.g. 01 Aug 3:00PM.
            // do it in japanese
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
                final SimpleDateFormat sdf = new SimpleDateFormat("MMM d日 ah:mm", Locale.JAPAN);
                res = sdf.format(dte);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM h:mma", Locale.getDefault());

                // always use the user's timezone.
                sdf.setTimeZone(TimeZone.getDefault());
                res = sdf.format(dte);
            }
        }

        return res;
    }

    /**
     * Reads the year through millisecond fields of the instant as seen in the given zone, then
     * builds a new Date with those same fields in the default zone. The instant therefore shifts
     * by the gap between the two zones' offsets: 12:00 UTC read in UTC and rebuilt in a UTC+2
     * default zone becomes 12:00 there, which is 10:00 UTC.
     */
    private static Date getDateInTimeZone(Date currentDate, String timeZoneId)
    {
        TimeZone tz = TimeZone.getTimeZone(timeZoneId);
        Calendar mbCal = new GregorianCalendar(tz);
        mbCal.setTimeInMillis(currentDate.getTime());

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, mbCal.get(Calendar.YEAR));
        cal.set(Calendar.MONTH, mbCal.get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, mbCal.get(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, mbCal.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, mbCal.get(Calendar.MINUTE));
        cal.set(Calendar.SECOND, mbCal.get(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, mbCal.get(Calendar.MILLISECOND));
        return cal.getTime();
    }

    /**
     * Server times are read as "yyyy-MM-dd HH:mm:ss" in GMT, with a fixed locale so digit and
     * field parsing does not depend on the device. Returns null, after logging, when the text does
     * not parse.
     */
    public static Date convertToDate(String time)
    {
        Date dte = null;

        // A new formatter is created on every call because SimpleDateFormat is not thread-safe,
        // and these helpers may be called from any thread.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        try {
            dte = sdf.parse(time);
        } catch (ParseException ex) {
            Log.v("Utils", "convertStringLocalTime.convertStringToDate(): time parsing error. " + ex);
        }

        return dte;
    }

    /**
     * Formats only the date part, with weekday, day and month, for the given time; an unparseable
     * string gives an empty result.
     */
    public static String matchCentreKoTime(String date)
    {
        String res = "";

        Date dte = convertToDate(date);

        if( dte != null )
        {
            // get the local timezone date/time string.
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
                final SimpleDateFormat sdf = new SimpleDateFormat("MMMd日(EEE)", Locale.JAPAN);
                res = sdf.format(dte);
            } else {
                // convert to users current timezone.
                dte = Utils.getDateInTimeZone(dte, TimeZone.getDefault().getID());

                // format as Mon 29 Sep.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM", Locale.getDefault());

                // always use the user's timezone.
                sdf.setTimeZone(TimeZone.getDefault());
                res = sdf.format(dte);
            }
        }

        return res;
    }

    /**
     * Gives just the time as 24-hour HH:mm in the device's zone; for example, 18:30 GMT on a UTC+1
     * device becomes "19:30".
     */
    public static String koTimeFromDate( String date )
    {
        String res = "";

        Date dte = convertToDate(date);

        if( dte != null )
        {
            dte = Utils.getDateInTimeZone(dte, TimeZone.getDefault().getID() );

            // get the local timezone date/time string.
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
                final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.JAPAN);
                res = sdf.format(dte);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

                // always use the user's timezone.
                sdf.setTimeZone(TimeZone.getDefault());
                res = sdf.format(dte);
            }
        }

        return res;
    }

    /**
     * Picks the suffix from the last digit and treats 11, 12 and 13 as exceptions. For example, 1,
     * 21 and 101 take st; 11, 111 and 112 take th; 22 takes nd and 23 takes rd. A negative number
     * gives a negative remainder, so it always takes th.
     */
    public static String ordinalSuffixForNumber(int number)
    {
        int lastDigit = number % 10;
        int lastTwoDigits = number % 100;

        if (lastDigit == 1 && lastTwoDigits != 11)
        {
            return App.getContext().getString(R.string.stSuffix);
        }

        if (lastDigit == 2 && lastTwoDigits != 12)
        {
            return App.getContext().getString(R.string.ndSuffix);
        }

        if (lastDigit == 3 && lastTwoDigits != 13)
        {
            return App.getContext().getString(R.string.rdSuffix);
        }

        return App.getContext().getString(R.string.thSuffix);
    }

    /**
     * Returns null when there is no context or no uri. Otherwise it decodes the image at reduced
     * size and rotates it upright by the media store's orientation; an unreadable uri throws
     * IOException from openInputStream.
     */
    public static Bitmap getCorrectlyOrientedImage(Uri photoUri) throws IOException
    {
        final Context context = App.getContext();

        Bitmap retVal = null;
        if (context != null && photoUri != null) {
            InputStream is = context.getContentResolver().openInputStream(photoUri);
            BitmapFactory.Options dbo = new BitmapFactory.Options();
            // This first pass only fills outWidth and outHeight without allocating pixels, so the
            // size can be checked cheaply before the real decode.
            dbo.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, dbo);
            is.close();

            final int orientation = Utils.getOrientation(context, photoUri);

            int rotatedWidth, rotatedHeight;
            // A 90 or 270 degree rotation swaps the sides, so the 512 limit is tested against the
            // width and height the image will have once upright.
            if (orientation == 90 || orientation == 270) {
                rotatedWidth = dbo.outHeight;
                rotatedHeight = dbo.outWidth;
            } else {
                rotatedWidth = dbo.outWidth;
                rotatedHeight = dbo.outHeight;
            }

            // The stream is opened again because the bounds-only decode has already consumed the
            // first one.
            Bitmap srcBitmap;
            is = context.getContentResolver().openInputStream(photoUri);
            if (rotatedWidth > 512 || rotatedHeight > 512) {
                float widthRatio = ((float) rotatedWidth) / ((float) 512);
                float heightRatio = ((float) rotatedHeight) / ((float) 512);
                float maxRatio = Math.max(widthRatio, heightRatio);

                // Create the downsampled bitmap from the stream
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The sample size is the integer part of the larger side ratio. For example,
                // 2000x1500 gives ratios 3.9 and 2.9, so 3, which the decoder lowers to a power of
                // two (2). 600x400 gives 1.17, so 1, and that image is decoded at full size.
                options.inSampleSize = (int) maxRatio;
                srcBitmap = BitmapFactory.decodeStream(is, null, options);
            } else {
                srcBitmap = BitmapFactory.decodeStream(is);
            }
            is.close();

			/*
             * if the orientation is not 0 (or -1, which means we don't know), we
			 * have to do a rotation.
			 */
            if (orientation > 0) {
                // createBitmap with this matrix returns a new rotated bitmap, and the filter flag
                // smooths the result.
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);

                srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0,
                        srcBitmap.getWidth(), srcBitmap.getHeight(), matrix,
                        true);
            }

            retVal = srcBitmap;
        }

        return retVal;
    }

    /**
     * Returns -1 when the query gives no cursor or when the cursor does not hold exactly one row,
     * as happens for uris the media store does not index.
     */
    private static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION},
                null, null, null);

        int orientation = -1;
        if (cursor != null) {
            if (cursor.getCount() != 1) {
                orientation = -1;
            } else {
                cursor.moveToFirst();
                orientation = cursor.getInt(0);
            }
            cursor.close();
        }
        return orientation;
    }

    /**
     * Converts dp to pixels for the current screen density and truncates the result: 3 dp at
     * density 1.5 is 4.5 pixels, returned as 4.
     */
    public static int convertToDisplayMetrics(int sizeInDpHw)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDpHw, App.getContext().getResources().getDisplayMetrics());
    }

    public static void showToast(String text)
    {
        Toast.makeText(App.getContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * A JSONObject.NULL input gives an empty map instead of an exception. Otherwise nested objects
     * become HashMaps and nested arrays become ArrayLists at every depth.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();

        if( json != JSONObject.NULL )
            retMap = toMap(json);

        return retMap;
    }

    /**
     * Scalar values are kept as org.json returns them, so a JSON null stays JSONObject.NULL in the
     * map rather than becoming a Java null.
     */
    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();
        while( keysItr.hasNext() )
        {
            String key = keysItr.next();
            Object value = object.get(key);

            if( value instanceof JSONArray )
                value = toList( (JSONArray)value );
            else if( value instanceof JSONObject )
                value = toMap( (JSONObject)value );

            map.put(key, value);
        }

        return map;
    }

    /**
     * Mirrors toMap for arrays and keeps element order; nested arrays and objects are converted
     * the same way.
     */
    private static ArrayList<Object> toList(JSONArray array) throws JSONException
    {
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray)value);
            }

            else if (value instanceof JSONObject) {
                value = toMap((JSONObject)value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * NEW_TASK lets the app context start an activity, and CLEAR_TASK removes every screen
     * underneath, so back cannot return to screens from before logout.
     */
    public static void showLanding()
    {
        Intent intent = new Intent(App.getContext(), LandingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        App.getContext().startActivity(intent);
    }

    /**
     * Both flavors list Facebook, Twitter and Cancel in that order, and the click listeners' cases
     * 0, 1 and 2 depend on that order.
     */
    private static CharSequence[] getShareOptions()
    {
        CharSequence[] shareOptions;
        if (BuildConfig.FLAVOR.equalsIgnoreCase("daznConfig")) {
            shareOptions = new CharSequence[]{
                    App.getContext().getString(R.string.popup_fb),
                    App.getContext().getString(R.string.popup_twitter),
                    App.getContext().getString(R.string.cancel)};
        } else {
            shareOptions = new CharSequence[]{
                    App.getContext().getString(R.string.popup_fb),
                    App.getContext().getString(R.string.popup_twitter),
                    App.getContext().getString(R.string.cancel)};
        }
        return shareOptions;
    }

    /**
     * An entryId of -1 shares the generic app link and text. Any other id builds an entry link
     * from the share url format, the id and a random six-character string.
     */
    public static void showSharePicksAlert( final int entryId, boolean sharePicks, final boolean entryAdded )
    {
        String shareLink = null;
        if( entryId == -1 )
            shareLink = Const.kAppUrl();
        else
            shareLink = String.format(Locale.getDefault(), Const.g_share_url, entryId, Utility.generateRandomString(6));

        String shareDesc = null;
        if( entryId == -1 )
            shareDesc = App.getContext().getString(R.string.share_link_twitter_text);
        else
            shareDesc = App.getContext().getString(R.string.share_entry_twitter_text);

        String popupText = null;
        if( sharePicks == true )
            popupText = App.getContext().getString(R.string.popup_share_text);
        else
            popupText = App.getContext().getString(R.string.popup_invite_text);

        // The interstitial broadcasts fire only in the one flavor, and only when an entry was just
        // added.
        final boolean showInterstitial = BuildConfig.FLAVOR.equalsIgnoreCase("daznConfig") && entryAdded;

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(App.getContext());
        alertBuilder.setTitle(popupText);
        alertBuilder.setCancelable(false);

        CharSequence[] shareOptions = Utils.getShareOptions();

        final String finalShareLink = shareLink;
        final String finalShareDesc = shareDesc;
        DialogInterface.OnClickListener clickListener;
        // The two listeners differ only in that this one handles index 2, Cancel, and sends the
        // interstitial check broadcast there. The other has no case for it, so choosing Cancel
        // just closes the item list.
        if (BuildConfig.FLAVOR.equalsIgnoreCase("daznConfig")) {
            clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case 0:// Facebook
                        {
                            if( showInterstitial == true )
                                LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(new Intent(LandingActivity.kUpdateInterstitialNotif));

                            // Each choice records an analytics event with category Shared, the
                            // network as the action and value 1, before the share starts.
                            final Tracker tracker = App.getTracker();
                            tracker.send(new HitBuilders.EventBuilder().setCategory("Shared").setAction("Facebook").setValue(1).build());

                            Map<String, String> map = new HashMap();
                            map.put("link", finalShareLink);
                            map.put("title", App.getContext().getString(R.string.appName));

                            if (entryId != -1)
                                map.put("desc", App.getContext().getString(R.string.share_entry_fb_text));
                            else
                                map.put("desc", App.getContext().getString(R.string.share_link_fb_text));

                            FacebookController.getInstance().shareLinkContent(map);
                            break;
                        }
                        case 1:// Twitter
                        {
                            if( showInterstitial == true )
                                LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(new Intent(LandingActivity.kUpdateInterstitialNotif));

                            final Tracker tracker = App.getTracker();
                            tracker.send(new HitBuilders.EventBuilder().setCategory("Shared").setAction("Twitter").setValue(1).build());

                            // getPackageInfo throws when the app is absent, so control jumps to
                            // the catch, which opens the web tweet intent in a browser instead. A
                            // failure to start the composer lands in the same fallback.
                            try {
                                // throws when the Twitter app is not installed
                                App.getContext().getPackageManager().getPackageInfo("com.twitter.android", 0);
                                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setClassName("com.twitter.android", "com.twitter.android.composer.ComposerActivity");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, finalShareDesc);
                                shareIntent.setData(Uri.parse(finalShareLink));
                                App.getContext().startActivity(shareIntent);
                            } catch (Exception e) {
                                String tweetUrl = "https://twitter.com/intent/tweet?url=" + finalShareLink;
                                Uri uri = Uri.parse(tweetUrl);
                                App.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));

                            }
                            break;
                        }
                        case 2:// Cancel
                        {
                            if( showInterstitial == true )
                                LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(new Intent(LandingActivity.kCheckInterstitialNotif));
                            break;
                        }
                    }
                }
            };

        } else {
            clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case 0:// Facebook
                        {
                            if( showInterstitial == true )
                                LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(new Intent(LandingActivity.kUpdateInterstitialNotif));

                            // Same flow as the Facebook case above: log the event, then hand link,
                            // title and description to the Facebook controller.
                            final Tracker tracker = App.getTracker();
                            tracker.send(new HitBuilders.EventBuilder().setCategory("Shared").setAction("Facebook").setValue(1).build());

                            Map<String, String> map = new HashMap();
                            map.put("link", finalShareLink);
                            map.put("title", App.getContext().getString(R.string.appName));

                            if (entryId != -1)
                                map.put("desc", App.getContext().getString(R.string.share_entry_fb_text));
                            else
                                map.put("desc", App.getContext().getString(R.string.share_link_fb_text));

                            FacebookController.getInstance().shareLinkContent(map);
                            break;
                        }
                        case 1:// Twitter
                        {
                            if( showInterstitial == true )
                                LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(new Intent(LandingActivity.kUpdateInterstitialNotif));

                            final Tracker tracker = App.getTracker();
                            tracker.send(new HitBuilders.EventBuilder().setCategory("Shared").setAction("Twitter").setValue(1).build());

                            try {
                                // throws when the Twitter app is not installed
                                App.getContext().getPackageManager().getPackageInfo("com.twitter.android", 0);
                                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setClassName("com.twitter.android", "com.twitter.android.composer.ComposerActivity");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, finalShareDesc);
                                shareIntent.setData(Uri.parse(finalShareLink));
                                App.getContext().startActivity(shareIntent);
                            } catch (Exception e) {
                                String tweetUrl = "https://twitter.com/intent/tweet?url=" + finalShareLink;
                                Uri uri = Uri.parse(tweetUrl);
                                App.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));

                            }
                            break;
                        }
                    }
                }

            };
        }
        // An item list dismisses itself on a tap, so the listeners never close the dialog
        // themselves.
        alertBuilder.setItems(shareOptions, clickListener);

        final AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Appends an asterisk to mark a field as required, so "Email" becomes "Email*".
     */
    public static String mandatoryString(String titleString)
    {
        return String.format(Locale.getDefault(), "%s*", titleString);
    }

    /**
     * Bolds only the first exact, case-sensitive match of each word. Null entries and words that
     * do not occur are skipped, and overlapping matches each keep their own bold span.
     */
    public static SpannableStringBuilder stringWithBoldWords( String fullString, ArrayList<String> words )
    {
        SpannableStringBuilder str = new SpannableStringBuilder(fullString);

        Iterator<String> it = words.iterator();
        while (it.hasNext()) {

            String wordSearchString = it.next();
            if (wordSearchString != null) {
                int i = fullString.indexOf(wordSearchString);
                int length = wordSearchString.length();

                if (i != -1)
                    str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), i, i+length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return str;
    }
}
