/*
 * Lists the user's past entries from the cached history data and opens a detail screen for the row
 * that is tapped. onCreate reads the selection count from the home data once. onResume then
 * rebuilds the list adapter each time the screen returns and passes that count to it. A tap wraps
 * the row's map in a HistoryModel and sends its entry id as the "entryId" extra, which
 * HistoricEntryActivity reads.
 */
package com.bridatro.starstrikers.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bridatro.starstrikers.Adapters.HistoricEntryAdapter;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.Models.HistoryModel;
import com.bridatro.starstrikers.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HistoricEntriesActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
    /**
     * Selection count handed to the adapter; it stays 7 unless home data is cached when the screen
     * is created, in which case the "numsel" value replaces it.
     */
    private int                 maxSelections               = 7;

    public enum EntryStates
    {
        eStateLost,
        eStateAverage,
        eStateWon
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historic_entries);

        // Read only at creation, so a later change to the home data's selection count reaches this
        // screen only when it is recreated.
        Map<String, Object> data = (Map<String, Object>)DataModel.getInstance().getData(DataModel.Requests.eHomeRequest,
                                                                                        null, false);
        if (data != null)
        {
            maxSelections = (int)data.get("numsel");
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        updateForNewModelData();
    }

    @SuppressWarnings("unchecked")
    public void updateForNewModelData()
    {
        Map<String, Object> data = (Map<String, Object>)DataModel.getInstance().getData(DataModel.Requests.eHistoryRequest,
                                                                                        null, false);
        // With no history data returned, the list keeps whatever adapter it already had, or stays
        // empty on first display.
        if (data != null)
        {
            HistoricEntryAdapter    adapter         =
                    new HistoricEntryAdapter(this, (ArrayList<HashMap<String, Object>>)data.get("history"),
                                             maxSelections);

            ListView                lv          = (ListView)findViewById(R.id.historicEntriesListView);
            lv.setAdapter(adapter);

            lv.setOnItemClickListener(this);
        }
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // The adapter hands back the raw row map, which is wrapped so its entry id can be read.
        HistoryModel    historyModel    = new HistoryModel((HashMap)adapterView.getItemAtPosition(position));

        Intent          intent          = new Intent(this, HistoricEntryActivity.class);
        intent.putExtra("entryId", historyModel.getEntryid());
        startActivity(intent);
    }
}
