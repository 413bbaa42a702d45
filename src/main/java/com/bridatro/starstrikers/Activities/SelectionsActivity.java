/*
 * Shows the player picks stored for one gameweek as a fixed number of slots and sends them to the
 * server as a new or updated entry. The gameweek, the slot count and an optional entry id come
 * from the launching intent in onCreate, and onResume rebuilds the list from PickManager each time
 * the screen returns. Submitting encodes the picks as JSON, posts either addEntry or updateEntry,
 * and routes the reply through handleEntryResponse. Making or deleting a pick sends the user back
 * to PickerActivity or simply closes this screen, depending on the entry id.
 */
package com.bridatro.starstrikers.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatro.starstrikers.Adapters.PicksAdapter;
import com.bridatro.starstrikers.Application.App;
import com.bridatro.starstrikers.Config.Utils;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.Data.RequestManager;
import com.bridatro.starstrikers.LoadingView.LoadingView;
import com.bridatro.starstrikers.Models.PlayerModel;
import com.bridatro.starstrikers.Models.ResponseModel;
import com.bridatro.starstrikers.PickManager.PickManager;
import com.bridatro.starstrikers.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectionsActivity extends BaseActivity {
    private int maxSelections;
    private int gameweekId;
    /**
     * Stays at its default of 0 when the intent has no entryId extra. A value of -1 is what marks
     * a new entry in submitPressed and stops the return to PickerActivity.
     */
    private int entryId;
    private String gwStr = "";
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selections);

        gameweekId = getIntent().getIntExtra("gameweekId", 0);
        maxSelections = getIntent().getIntExtra("maxSelections", 0);

        if (getIntent().hasExtra("entryId"))
            entryId = getIntent().getIntExtra("entryId", -1);

        // Key for every PickManager lookup on this screen. Locale.US keeps the digits ASCII, so
        // the key matches regardless of device locale.
        gwStr = String.format(Locale.US, "%d", gameweekId);
        listView = (ListView)findViewById(R.id.listView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // May be null when nothing has been picked for this gameweek, so each use below checks for
        // null first.
        ArrayList<PlayerModel> gameweekPicks = PickManager.getInstance().getPicksForGameweek(gwStr);
        TextView picksRemaining = (TextView)findViewById(R.id.picksRemaining);
        Button submitBtn = (Button)findViewById(R.id.submitBtn);

        int picks = 0;
        if (gameweekPicks != null) {
            picks = gameweekPicks.size();
        }

        int remaining = maxSelections - picks;
        // At zero or below, the label keeps whatever text the layout already had. Example: with 3
        // slots and 1 pick it reads "2" followed by the plural string; with 1 left it uses the
        // singular string.
        if (remaining > 0) {
            picksRemaining.setText(String.format(Locale.getDefault(),"%d %s", remaining,(remaining > 1) ? getString(R.string.picksRemaining) : getString(R.string.pickRemaining)));
        }

        boolean showSubmit;
        // The submit button appears only when the pick count equals the slot count exactly.
        if (gameweekPicks != null)
            showSubmit = (gameweekPicks.size() == maxSelections);
        else
            showSubmit = false;

        submitBtn.setVisibility((showSubmit) ? View.VISIBLE : View.INVISIBLE);

        ArrayList<PlayerModel> picksList = new ArrayList<PlayerModel>();
        // Pads the list to exactly maxSelections rows. With 3 slots and 1 pick it yields [pick,
        // empty, empty]; picks beyond the slot count are not shown.
        for (int x = 0; x < maxSelections; x++) {
            boolean addEmptySlot = true;
            if (gameweekPicks != null) {
                if (x < gameweekPicks.size()) {
                    picksList.add(gameweekPicks.get(x));
                    addEmptySlot = false;
                }
            }

            if (addEmptySlot)
                picksList.add(new PlayerModel(null));
        }

        PicksAdapter adapter = new PicksAdapter(this, picksList, false, false);
        listView.setAdapter(adapter);
    }

    /**
     * A code of 0 means success. Any other code shows the server's message, and a null response or
     * unparseable data shows the generic failure string.
     */
    private void handleEntryResponse(ResponseModel response, boolean added) {
        if (response != null) {
            try {
                int responseCode = response.getCode();
                String msg = response.getMsg();

                if (responseCode == 0) {
                    Tracker mTracker = App.getTracker();
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Entry")
                            .setAction((added) ? "Added" : "Updated")
                            .setValue(1L)
                            .build());

                    // The data field is itself a JSON string, parsed here to get the entry id that
                    // App stores for later screens.
                    int aEntryId = new JSONObject(response.getData()).getInt("entryid");
                    App.setEntryId(aEntryId);
                    App.setEntryAdded(added);

                    // Requests the home data again, with the flag set to true, before showing the
                    // landing screen, so that screen can reflect the new entry.
                    DataModel.getInstance().getData(DataModel.Requests.eHomeRequest, null, true);
                    Utils.showLanding();
                }
                else
                    Utils.showSimpleAlert(msg);
            }
            catch (JSONException e) {
                Utils.showSimpleAlert(getString(R.string.pick_submission_failed));
            }
        }
        else
            Utils.showSimpleAlert(getString(R.string.pick_submission_failed));
    }

    public void submitPressed(View view) {
        // Re-checks the count at tap time and closes the screen if the picks no longer fill every
        // slot.
        if (PickManager.getInstance().getPicksForGameweek(gwStr).size() == maxSelections) {
            if (entryId == -1) {
                Tracker mTracker = App.getTracker();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("SubmitBtn")
                        .setAction("Pressed")
                        .setLabel("New Entry")
                        .setValue(1L)
                        .build());
            }

            // Nothing is sent without a session. LoadingView is shown here and dismissed in both
            // callbacks, on success and on failure.
            if (Utils.hasSession(true)) {
                LoadingView.show(false);

                // Create the selections json
                ArrayList<Map<String,Object>> temp = new ArrayList<Map<String,Object>>();
                // Each pick becomes an object with fixtureid and id, so three picks serialize to a
                // JSON array of three such objects.
                for (PlayerModel player : PickManager.getInstance().getPicksForGameweek(gwStr)) {
                    Map<String,Object> object = new HashMap<String,Object>();
                    object.put("fixtureid", player.getFixtureid());
                    object.put("id", player.getId());
                    temp.add(object);
                }

                String selections = new Gson().toJson(temp);

                // Determine if we are adding or updating the entry
                if (entryId != -1) {
                    RequestParams params = new RequestParams();
                    params.put("sessionid", Utils.getSession());
                    params.put("selections", selections);
                    params.put("entryid", String.format(Locale.US, "%d", entryId));

                    RequestManager.post("updateEntry", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            LoadingView.dismiss();
                            try {
                                // The body is decoded with the platform default charset. A body
                                // that is not a JSON object falls through to the catch, which
                                // reports the generic submission failure.
                                handleEntryResponse(new ResponseModel(new JSONObject(new String(responseBody))), false);
                            }
                            catch (JSONException e) {
                                handleEntryResponse(null, false);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            LoadingView.dismiss();
                            // On transport or HTTP failure, the throwable's localized message is
                            // shown as the alert text.
                            Utils.showSimpleAlert(error.getLocalizedMessage());
                        }
                    });
                }
                else {
                    RequestParams params = new RequestParams();
                    params.put("sessionid", Utils.getSession());
                    params.put("selections", selections);
                    params.put("weekid", gwStr);

                    RequestManager.post("addEntry", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            LoadingView.dismiss();

                            try {
                                // This callback matches the update path, except that added is
                                // true, so the event action and App.setEntryAdded record an
                                // addition.
                                handleEntryResponse(new ResponseModel(new JSONObject(new String(responseBody))), true);
                            }
                            catch (JSONException e) {
                                handleEntryResponse(null, true);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            LoadingView.dismiss();
                            Utils.showSimpleAlert(error.getLocalizedMessage());
                        }
                    });
                }
            }
        }
        else {
            finish();
        }
    }

    public void makePickPressed(View view) {
        // With an entry id other than -1, PickerActivity is reopened with the same extras.
        // CLEAR_TOP with SINGLE_TOP reuses an instance already on the back stack and removes the
        // screens above it. In every case this screen then finishes.
        if (entryId != -1) {
            Intent i = new Intent(this, PickerActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("maxSelections", maxSelections);
            i.putExtra("gameweekId", gameweekId);
            i.putExtra("entryId", entryId);
            startActivity(i);
        }
        finish();
    }

    public void deletePlayerPressed(View view) {
        // The button's tag must hold an Integer identifying the player, because the cast fails for
        // any other tag type. The pick is removed before navigating, so the picker sees the
        // updated list.
        PickManager.getInstance().removePlayerFromPick((Integer)view.getTag(), gwStr);

        if (entryId != -1) {
            Intent i = new Intent(this, PickerActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("maxSelections", maxSelections);
            i.putExtra("gameweekId", gameweekId);
            i.putExtra("entryId", entryId);
            startActivity(i);
        }
        finish();
    }
}
