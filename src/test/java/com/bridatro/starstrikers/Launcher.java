package com.bridatro.starstrikers;

import com.bridatro.starstrikers.Activities.LandingActivity;
import com.bridatro.starstrikers.Activities.SplashActivity;

import org.junit.Test;

/**
 * The start command (see README.md): the host's part only. It opens the manifest's launcher,
 * SplashActivity, against the game server stand-in, follows its hand-over to LandingActivity and
 * prints what each screen shows.
 */
public class Launcher extends AppHarness {

    @Test
    public void start() throws Exception {
        SplashActivity splash = open(SplashActivity.class);
        System.out.println("=== SplashActivity ===\n" + screenText(splash.getWindow().getDecorView()));
        Thread.sleep(2300);
        final LandingActivity landing = follow(LandingActivity.class);
        waitFor("the landing screen's data", () -> text(landing, R.id.landingMsg2).length() > 0);
        tick();
        System.out.println("=== LandingActivity ===\n" + screenText(landing.getWindow().getDecorView()));
    }
}
