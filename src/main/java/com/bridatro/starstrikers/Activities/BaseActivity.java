/*
 * Shared base for the app's screens: onCreate adds a hidden menu overlay to the window, and each
 * onResume wires the menu button, starts the footer timer and registers two local broadcast
 * receivers, one for data-model updates and one for location updates. onPause unregisters both
 * receivers and cancels the timer. The application's transition timer is started in onPause and
 * stopped in the next onResume, and the resume path reads the background flag before stopping it;
 * when that flag is set, the data model is reset and reloaded. Subclasses override
 * updateForNewModelData and locationNotification to react to the broadcasts.
 * checkLocationPermission asks for coarse location, and a grant arriving in
 * onRequestPermissionsResult starts the location manager.
 */
package com.bridatro.starstrikers.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.bridatro.starstrikers.Application.App;
import com.bridatro.starstrikers.Config.Const;
import com.bridatro.starstrikers.Config.Utils;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.Footer.Footer;
import com.bridatro.starstrikers.LinkManager.LinkManager;
import com.bridatro.starstrikers.LocationManager.LocationMgr;
import com.bridatro.starstrikers.R;

import java.util.HashMap;

public class BaseActivity extends Activity  {

    /**
     * The button's selected state mirrors whether menuView is showing, and every toggle below
     * keeps the two in step.
     */
    private ImageButton menuBtn;
    private LinearLayout menuView;

    private Footer footer;
    /**
     * When true, onCreate adds no menu overlay and onResume leaves the menu button unwired; each
     * reads the field at the moment it runs.
     */
    public boolean hidesMenu;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult,
     * so only this app's location request starts the manager.
     */
    private final int kLocationRequest = 9999;
    private Context mContext;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode) {

            case kLocationRequest: {

                // An empty grantResults array, as when the request is cancelled, counts as a
                // denial, so nothing starts.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        // Making the location manager starts its updates.
                        LocationMgr.getInstance();
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        if (!hidesMenu) {

            // Because a non-null root is passed, inflate attaches l_menu to the new LinearLayout
            // and returns that wrapper, so menuView is the wrapper; adding it to the window root
            // lays it over the content until the button shows it.
            menuView = (LinearLayout)getLayoutInflater().inflate(R.layout.l_menu, new LinearLayout(this));
            menuView.setVisibility(View.GONE);
            ViewGroup vg = (ViewGroup)findViewById(android.R.id.content).getRootView();
            vg.addView(menuView);
        }
    }
    @Override
    protected void onResume() {

        super.onResume();
        App appState = ((App)this.getApplication());

        // reload the data when returning from the background
        if (appState.wasInBackground) {

            // Resetting before beginDataLoad clears state from before the pause, so the reload
            // does not mix old and new data.
            DataModel.getInstance().reset();
            DataModel.getInstance().beginDataLoad();
            Utils.setGATrackerUserID();
        }

        // Pairs with the start in onPause, so moving from one of these screens to another stops
        // the timer the previous screen started.
        appState.stopActivityTransitionTimer();


        // Register to receive messages.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter(DataModel.kDataModelUpdated));
        // Receivers live only between onResume and onPause, so broadcasts reach just the screen in
        // front.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(
                mLocationReceiver, new IntentFilter(LocationMgr.kLocationManagerUpdated));

        if(!hidesMenu) {

            menuBtn = (ImageButton)findViewById(R.id.menuBtn);
            // The menu is offered only while a session exists; without one the button is invisible
            // but keeps its space.
            menuBtn.setVisibility(Utils.hasSession(false) ? View.VISIBLE : View.INVISIBLE);
            menuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Selection flips first and then drives visibility: a first tap selects and
                    // shows the menu, and a second deselects and hides it.
                    v.setSelected(!v.isSelected());
                    menuView.setVisibility(v.isSelected() ? View.VISIBLE: View.GONE);
                }
            });
        }

        // A non-zero entry id means a share prompt is pending; it is cleared after showing so
        // later resumes do not show it again.
        final long eId = App.getEntryId();
        if(eId != 0)  {

            Utils.showSharePicksAlert(App.getEntryId(), true, App.getEntryAdded());

            App.clearEntryId();
            App.setEntryAdded(false);
        }


        // initialize footer timer
        footer = (Footer)findViewById(R.id.footer);
        // Layouts without a footer view skip the timer, and onPause checks for null the same way.
        if(footer != null) {

            footer.startTimer();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        App appState = ((App)this.getApplication());
        appState.startActivityTransitionTimer();


        // Unregister since the activity is no longer visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLocationReceiver);

        if (footer != null) {
            footer.cancelTimer();
        }
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open menu, where the screen has one, and clears the button state,
        // so the next tap opens it again.
        if (menuView != null && menuView.getVisibility() == View.VISIBLE)
        {
            // Clearing the selection here keeps the button in step, so the next tap opens the menu
            // instead of needing two taps.
            ImageButton menuBtn = (ImageButton)findViewById(R.id.menuBtn);
            menuBtn.setSelected(false);
            menuView.setVisibility(View.GONE);
        }
        else {

            super.onBackPressed();

        }
    }

    /**
     * Default reaction to a data-model broadcast only logs; screens that show model data override
     * it.
     */
    public void updateForNewModelData() {

        // stub
        Log.v(BaseActivity.class.getCanonicalName(), "***UPDATING FOR NEW DATA***");
    }

    public void menuOptionPressed(View view) {

        // The view's tag is a numeric string set in the layout, so "4" opens the terms page in
        // WebActivity; a missing or non-numeric tag throws NumberFormatException, and any other
        // number only toggles the menu.
        int tag = Integer.valueOf(((String)view.getTag()));
        switch(tag) {
            case 0:
                Utils.showLanding();
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case 1:
                Utils.showLanding();
                startActivity(new Intent(this, HistoricEntriesActivity.class));
                break;
            case 2:
                Utils.showLanding();
                startActivity(new Intent(this, RulesActivity.class));
                break;
            case 3:
                Utils.showLanding();
                startActivity(new Intent(this, TutorialActivity.class));
                break;
            case 4:
                Utils.showLanding();
                Intent i = new Intent(this, WebActivity.class);
                i.putExtra("url", Const.kTCS());
                startActivity(i);
                break;
            case 5:
                Utils.showLanding();
                Intent j = new Intent(this, WebActivity.class);
                j.putExtra("url", Const.kPrivacy());
                startActivity(j);
                break;
            case 6:
                Utils.logout();
                break;
        }

        // Runs after every option; the menu is open when an option is tapped, so flipping the
        // selection here closes it.
        menuBtn = (ImageButton)findViewById(R.id.menuBtn);
        menuBtn.setSelected(!menuBtn.isSelected());
        menuView.setVisibility(menuBtn.isSelected() ? View.VISIBLE: View.GONE);
    }

    public void menuFacebookPressed(View view) {

        Utils.showLanding();
        Intent i = new Intent(this, WebActivity.class);
        i.putExtra("url", Const.kFacebookPage());
        startActivity(i);
    }

    public void menuTwitterPressed(View view) {

        Utils.showLanding();
        Intent j = new Intent(this, WebActivity.class);
        j.putExtra("url", Const.kTwitterPage());
        startActivity(j);
    }

    public void sponsorshipViewTapped(View view) {


        // The sponsor link opens only when the details exist and hold a "url" entry; otherwise the
        // tap does nothing.
        HashMap<String, Object> sponsor = DataModel.getInstance().getSponsorDetails();
        if(sponsor != null && sponsor.containsKey("url")) {

            LinkManager.openLink((String)sponsor.get("url"));
        }
    }

    /**
     * Empty hook for screens that react to the share-picks prompt closing.
     */
    public void sharePicksClosed(boolean viewBets) {

    }

    // receiving data updated messages from data model
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(DataModel.kDataModelUpdated)) {

                updateForNewModelData();
            }
        }
    };

    private BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,Intent intent) {

            // Any exception from reading the address or from a subclass's locationNotification is
            // caught and printed, so a failing handler does not escape onReceive.
            if (intent.getAction().equalsIgnoreCase(LocationMgr.kLocationManagerUpdated)) {

                try {
                    Address lastLocation = intent.getParcelableExtra("lastaddress");
                    locationNotification(lastLocation);
                }
                catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Empty hook called with each location broadcast's address; the address may be null, and
     * subclasses override it to use it.
     */
    public void locationNotification(Address lastlocation) throws Exception {


    }

    /**
     * Returns true only when coarse location is already granted. Otherwise it starts a request and
     * returns false, and the outcome arrives later through onRequestPermissionsResult. When the
     * system says a rationale is due, an explanation dialog goes first and the request fires from
     * its OK button.
     */
    public boolean checkLocationPermission() {

        boolean returnVal = true;
        // requires coarse ACCESS_COARSE_LOCATION permission
        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                new AlertDialog.Builder(mContext)
                        .setTitle(mContext.getString(R.string.location))
                        .setMessage(mContext.getString(R.string.locationexp))
                        .setPositiveButton(R.string.popup_button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // request the permission once the explanation is acknowledged
                                ActivityCompat.requestPermissions((Activity) mContext,
                                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                                        kLocationRequest);
                            }
                        })
                        .create()
                        .show();
            }
            else {

                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        kLocationRequest);
            }
            returnVal = false;
        }
        return returnVal;
    }

}
