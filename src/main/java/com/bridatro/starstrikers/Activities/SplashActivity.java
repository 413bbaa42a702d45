/*
 * Shows the splash layout for about two seconds and then replaces itself with LandingActivity.
 * While it waits, onStart opens a Branch deep-link session with the intent's data URI and logs any
 * error. onNewIntent swaps in the newer intent, so a later onStart passes that link's data. An
 * existing session triggers notification registration at creation.
 */
package com.bridatro.starstrikers.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bridatro.starstrikers.Config.Utils;
import com.bridatro.starstrikers.Notifications.NotificationUtils;
import com.bridatro.starstrikers.R;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity {


    @Override
    public void onStart() {
        super.onStart();

        // connect to the Branch deep linker
        Branch branch = Branch.getInstance();

        branch.initSession(new Branch.BranchReferralInitListener(){
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error != null) {
                    Log.v(SplashActivity.class.getCanonicalName(), error.getMessage());
                }
            }
        }, this.getIntent().getData(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // keep getIntent() returning the latest intent
        this.setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        hidesMenu = true;

        if (Utils.hasSession(false)) {
            NotificationUtils.registerForRemoteNotifications();
        }

        Thread splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Counts up in 100 ms steps until 2000, which is 20 sleeps.
                    int waited = 0;
                    // Splash screen pause time
                    while (waited <2000) {
                        sleep(100);
                        waited += 100;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // The splash is finished before the landing activity starts, so it is not left
                    // on the back stack.
                    finish();
                    Intent i = new Intent(SplashActivity.this, LandingActivity.class);
                    startActivity(i);
                }
            }
        };
        splashThread.start();
    }
}
