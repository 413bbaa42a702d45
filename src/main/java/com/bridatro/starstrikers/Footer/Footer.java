/*
 * A layout that shows a gameweek countdown and, when sponsor details exist, alternates it with a
 * sponsor panel. The constructor inflates the layout and loads the sponsor text and logo from the
 * data model. startTimer then schedules a one-second tick that refreshes the gameweek label and
 * the countdown digits. Every fifth tick it also swaps which panel is visible, provided a sponsor
 * message or logo is set. The tick keeps rescheduling itself until cancelTimer removes it and
 * resets the tick count.
 */
package com.bridatro.starstrikers.Footer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridatro.starstrikers.Application.App;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Footer extends RelativeLayout {

    /**
     * Static, so every Footer posts to the same handler; timerRunnable belongs to each instance,
     * so removeCallbacks drops only this footer's ticks.
     */
    private static Handler timerHandler = new Handler();
    private Context mContext;
    private TextView timerGwLbl, timerDaysLbl, timerHoursLbl, timerMinsLbl, timerSecsLbl, sponsorMsg, gwClosedLbl;
    private LinearLayout countdownView, sponsorView, countdownLayout;
    private ImageView sponsorImg;
    /**
     * Ticks between panel swaps; with kAnimSpeed at 1000 ms the panels swap every 5 seconds.
     */
    private static final int kLogoSwitchFreq = 5;
    private static final int kAnimSpeed = 1000;
    /**
     * Ticks since the last cancelTimer; only its value modulo kLogoSwitchFreq matters.
     */
    private int count;

    public Footer(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        LayoutInflater.from(context).inflate(R.layout.l_countdown_footer, this, true);

        countdownView = (LinearLayout) findViewById(R.id.countdownView);
        countdownLayout = (LinearLayout) findViewById(R.id.countdownLayout);

        gwClosedLbl = (TextView) findViewById(R.id.countdownClosedLbl);
        timerGwLbl = (TextView) findViewById(R.id.countdownFooterGwLbl);
        timerDaysLbl = (TextView) findViewById(R.id.countdownFooterDaysLbl);
        timerHoursLbl = (TextView) findViewById(R.id.countdownFooterHoursLbl);
        timerMinsLbl = (TextView) findViewById(R.id.countdownFooterMinsLbl);
        timerSecsLbl = (TextView) findViewById(R.id.countdownFooterSecsLbl);

        sponsorView = (LinearLayout) findViewById(R.id.sponsorshipView);
        sponsorMsg = (TextView) findViewById(R.id.sponsorMsg);
        sponsorImg = (ImageView) findViewById(R.id.sponsorImg);

        checkForSponsorship();
    }

    public void startTimer() {
        // Removing pending callbacks first keeps repeated startTimer calls from stacking several
        // tick chains. The first tick lands after one second, so the labels show their layout
        // values until then.
        timerHandler.removeCallbacks(timerRunnable);
        timerHandler.postDelayed(timerRunnable, kAnimSpeed);
    }

    public void cancelTimer() {
        timerHandler.removeCallbacks(timerRunnable);
        count = 0;
    }

    public void updateSponsorMsg(String msg) {
        sponsorMsg.setText(msg);
        invalidate();
    }

    public void updateSponsorLogo(Drawable image) {
        sponsorImg.setImageDrawable(image);
        invalidate();
    }

    public void removeSponsorship() {
        sponsorMsg.setText("");
        sponsorImg.setImageDrawable(null);
        // Switches back to the countdown only when the sponsor panel is the one showing.
        if (sponsorView.getVisibility() == View.VISIBLE) switchViews();
    }

    private Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            timerFired();
            // Rescheduling after the update keeps a steady one-second chain.
            timerHandler.postDelayed(this, kAnimSpeed);
        }
    };

    private void timerFired() {

        Map<String, String> dataMap = DataModel.getInstance().getNextDeadline();
        if (dataMap != null) {
            // "deadlineweekid" must hold a numeric string, because it is parsed to an Integer for
            // the gameweek format.
            timerGwLbl.setText(String.format(Locale.getDefault(), mContext.getString(R.string.gameweek), Integer.valueOf(dataMap.get("deadlineweekid"))));
        }

        // Update timer layout, if needed
        ArrayList<String> dateArr = DataModel.getInstance().timeUntilDeadline();
        // A one-element list means the gameweek is closed: the closed label replaces the digits,
        // which are zeroed. Otherwise elements 0 to 3 are days, hours, minutes and seconds, so the
        // list needs at least four entries.
        if (dateArr.size() == 1) {
            gwClosedLbl.setVisibility(VISIBLE);
            countdownLayout.setVisibility(GONE);
            timerDaysLbl.setText(("0"));
            timerHoursLbl.setText(("0"));
            timerMinsLbl.setText(("0"));
            timerSecsLbl.setText(("0"));
        } else {
            gwClosedLbl.setVisibility(GONE);
            countdownLayout.setVisibility(VISIBLE);
            timerDaysLbl.setText(dateArr.get(0));
            timerHoursLbl.setText(dateArr.get(1));
            timerMinsLbl.setText(dateArr.get(2));
            timerSecsLbl.setText(dateArr.get(3));
        }

        // If a sponsor is found, switch between view
        count++;
        // For example, on ticks 5, 10 and 15 the panels swap. With no message and no logo, the
        // countdown stays in place.
        if (count % kLogoSwitchFreq == 0 && (sponsorMsg.getText().length() > 0 || sponsorImg.getDrawable() != null)) {
            switchViews();
        }
    }

    private void checkForSponsorship() {

        HashMap<String, Object> map = DataModel.getInstance().getSponsorDetails();
        if (map != null) {
            updateSponsorMsg((String) map.get("message"));

            try {
                // "image" may be a drawable resource id or a URL string. The Integer cast is tried
                // first. A String throws ClassCastException and a null entry fails on unboxing,
                // and both fall through to the URL branch, which skips null or empty values and
                // lets Picasso load the rest.
                Integer img = (Integer) map.get("image");
                updateSponsorLogo(App.getContext().getResources().getDrawable(img));
            } catch (Exception exOuter) {
                try {
                    String url = (String) map.get("image");
                    if (url != null && !url.isEmpty()) {
                        Picasso.with(mContext).load(url).into(sponsorImg);
                    }
                } catch (Exception e) {
                    sponsorImg.setImageDrawable(null);
                }
            }
        }
    }

    private void switchViews() {
        // Each panel toggles on its own, so the two stay opposite only if exactly one starts
        // visible. INVISIBLE rather than GONE keeps the hidden panel's space in the layout.
        countdownView.setVisibility((countdownView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE));
        sponsorView.setVisibility((sponsorView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE));
    }
}
