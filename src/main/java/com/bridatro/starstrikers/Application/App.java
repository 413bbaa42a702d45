package com.bridatro.starstrikers.Application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.Tracker;

/**
 * The application. getContext() gives the activity in front, or the application before any
 * activity has started. It also keeps the entry id that the next screen offers to share, and
 * notices when the app went to the background between two screens.
 */
public class App extends Application {

    /**
     * A pause not followed by another screen's resume within this time means the app went to the
     * background.
     */
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    private static App instance;
    private static Activity currentActivity;
    private static Tracker tracker;
    private static int entryId;
    private static boolean entryAdded;

    public boolean wasInBackground;
    private final Handler transitionHandler = new Handler(Looper.getMainLooper());
    private final Runnable transitionRunnable = new Runnable() {
        @Override
        public void run() {
            wasInBackground = true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        currentActivity = null;
        FacebookSdk.sdkInitialize(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
                // Any screen's resume ends the transition, also one that is not a BaseActivity.
                transitionHandler.removeCallbacks(transitionRunnable);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
    }

    public static Context getContext() {
        return currentActivity != null ? currentActivity : instance;
    }

    public static synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }

    public static int getEntryId() {
        return entryId;
    }

    public static void setEntryId(int id) {
        entryId = id;
    }

    public static void clearEntryId() {
        entryId = 0;
    }

    public static boolean getEntryAdded() {
        return entryAdded;
    }

    public static void setEntryAdded(boolean added) {
        entryAdded = added;
    }

    public void startActivityTransitionTimer() {
        transitionHandler.removeCallbacks(transitionRunnable);
        transitionHandler.postDelayed(transitionRunnable, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public void stopActivityTransitionTimer() {
        transitionHandler.removeCallbacks(transitionRunnable);
        wasInBackground = false;
    }
}
