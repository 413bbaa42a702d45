/*
 * Turns an incoming push message into a system notification. onHandleIntent checks that the intent
 * carries extras and is a plain message, then passes its title, message and mp_cta values to
 * sendNotification. sendNotification builds an expandable notification. Tapping it opens
 * LandingActivity with the location when one was sent, and SplashActivity otherwise.
 */
package com.bridatro.starstrikers.Notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.bridatro.starstrikers.Activities.LandingActivity;
import com.bridatro.starstrikers.Activities.SplashActivity;
import com.bridatro.starstrikers.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService {

    /**
     * A fixed id, so each new notification replaces the one before it instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1234;

    public GCMIntentService() {
        super("GcmIntentService");
    }

    private void sendNotification(String aTitle, String aMessage, String aLocation) {
        NotificationManager mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent i;
        // Never null here, because onHandleIntent defaults each value to an empty string. An empty
        // location opens the splash screen instead of the landing screen.
        if (!aLocation.isEmpty()) {
            i  = new Intent(this, LandingActivity.class);
            i.putExtra("location", aLocation);
        } else {
            i  = new Intent(this, SplashActivity.class);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent per target activity
        // and overwrites its extras, so the newest location wins.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(getNotificationIcon());
		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon));
        builder.setContentTitle(aTitle);
		builder.setContentText(aMessage);
		builder.setContentIntent(contentIntent);
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.setBigContentTitle(aTitle);
		style.bigText(aMessage);
		style.setSummaryText(getString(R.string.appName));
		builder.setStyle(style);
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

	private int getNotificationIcon() {
		// From Lollipop on, the separate notification_icon is used; earlier versions show the app
		// icon.
		boolean useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		return useWhiteIcon ? R.drawable.notification_icon : R.drawable.app_icon;
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_GCM.equals(messageType)) {
                sendNotification(
                    extras.getString("title", ""), extras.getString("message", ""), extras.getString("mp_cta", ""));
            }
        }
        // Runs after both checks on every path, including non-message types and empty extras.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

}
