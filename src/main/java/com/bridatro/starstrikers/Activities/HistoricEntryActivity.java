/*
 * Shows one past entry: its gameweek, its points and the list of players picked. onCreate reads
 * the entry id from the "entryId" intent extra, defaulting to -1 when it is absent. Each onResume
 * then asks the data model for that entry and, if an EntryModel comes back, fills the two labels
 * and sets a PicksAdapter on the list.
 */
package com.bridatro.starstrikers.Activities;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatro.starstrikers.Adapters.PicksAdapter;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.Models.EntryModel;
import com.bridatro.starstrikers.Models.PlayerModel;
import com.bridatro.starstrikers.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class HistoricEntryActivity extends BaseActivity
{
    private TextView    gameweekLbl;
    private TextView    pointsLbl;

    /**
     * -1 marks a missing extra, in which case updateForNewModelData leaves the screen untouched.
     */
    private int         entryId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historic_entry);

        gameweekLbl = (TextView)findViewById(R.id.historicEntryGameweekLbl);
        pointsLbl   = (TextView)findViewById(R.id.historicEntryPointsLbl);

        entryId     = getIntent().getIntExtra("entryId", -1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        updateForNewModelData();
    }

    public void updateForNewModelData()
    {
        if (entryId != -1)
        {
            HashMap<String, Object> params      = new HashMap<>();
            // Locale.US keeps the id in plain ASCII digits whatever the device locale, so 42 is
            // always sent as "42".
            params.put("entryid", String.format(Locale.US, "%d", entryId));

            EntryModel entryModel = (EntryModel)DataModel.getInstance().getData(DataModel.Requests.eEntryRequest,
                                                                                params, false);
            // With no model returned, the labels and list keep their previous content.
            if (entryModel != null)
            {
                // The gameweek resource is a format string that takes the fixture week id.
                gameweekLbl.setText(String.format(Locale.getDefault(), getString(R.string.gameweek), entryModel.getFixtureweekid()));
                // The points value and the localised points word are joined with a single space.
                pointsLbl.setText(String.format(Locale.getDefault(), "%s %s", entryModel.getPoints(), getString(R.string.points)));

                ArrayList<PlayerModel>  picksList = entryModel.getSelections();
                PicksAdapter            adapter = new PicksAdapter(this, picksList, true, true);
                ListView                lv      = (ListView)findViewById(R.id.historicEntryListView);
                lv.setAdapter(adapter);
            }
        }
    }
}
