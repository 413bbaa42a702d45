/*
 * Binds a list of past entries, each a HashMap wrapped in a HistoryModel, to rows that show a
 * status icon, the gameweek, the correct count over maxSelections, and the points. getView reuses
 * each row's child views through a ViewHolderItem stored as the row's tag. stateForEntry ranks the
 * correct count against maxSelections, and imageForState maps that rank to a drawable that Picasso
 * loads into the icon.
 */
package com.bridatro.starstrikers.Adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatro.starstrikers.Activities.HistoricEntriesActivity;
import com.bridatro.starstrikers.Models.HistoryModel;
import com.bridatro.starstrikers.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class HistoricEntryAdapter extends ArrayAdapter<HashMap<String, Object>> {

    /**
     * Holds the row's child views so findViewById runs once per inflated row instead of on every
     * bind.
     */
    private static class ViewHolderItem {
        ImageView icon;
        TextView gameweekLbl, resultLbl, pointsLbl;
    }

    private Context context;
    /**
     * The number of picks in a full entry. It is both the denominator of the result label and the
     * count needed for a win.
     */
    private int maxSelections;
    private LayoutInflater inflater;

    public HistoricEntryAdapter(Activity context, ArrayList<HashMap<String, Object>> objects,
                                int aMaxSelections) {
        super(context, R.layout.l_historicentry_row, objects);
        this.context = context;
        inflater = context.getLayoutInflater();
        maxSelections = aMaxSelections;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        ViewHolderItem viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.l_historicentry_row, parent, false);

            viewHolder = new ViewHolderItem();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.historicEntryRowIcon);
            viewHolder.gameweekLbl = (TextView) convertView.findViewById(R.id.historicEntryGameweekLbl);
            viewHolder.resultLbl = (TextView) convertView.findViewById(R.id.historicEntryResultLbl);
            viewHolder.pointsLbl = (TextView) convertView.findViewById(R.id.historicEntryPointsLbl);

            convertView.setTag(viewHolder);
        }
        // Recycle existing view
        else {
            viewHolder = (ViewHolderItem) convertView.getTag();
        }

        // A fresh HistoryModel is built from the row's map on each bind; nothing is kept between
        // calls.
        HistoryModel entry = new HistoryModel((HashMap<String, Object>)getItem(position));

        // Set the icon

        HistoricEntriesActivity.EntryStates state = stateForEntry(entry);
        int img = imageForState(state);
        Picasso.with(context).load(img).into(viewHolder.icon);

        // Set the gameweek

        String gw = String.format(Locale.getDefault(),
                context.getString(R.string.gameweek), entry.getFixtureweekid());
        viewHolder.gameweekLbl.setText(gw);

        // Set the result

        String res = String.format(Locale.getDefault(), "%d/%d", entry.getCorrect(),
                maxSelections);
        viewHolder.resultLbl.setText(res);

        // Set the points

        String pts = String.format(Locale.getDefault(), "%d %s",
                entry.getPoints(), context.getString(R.string.pts));
        viewHolder.pointsLbl.setText(pts);

        return convertView;
    }

    private HistoricEntriesActivity.EntryStates stateForEntry(HistoryModel entry) {
        HistoricEntriesActivity.EntryStates state;

        int correct = entry.getCorrect();
        // The win check runs first, so a full score counts as won even when maxSelections is 3 or
        // less. With 5 selections, 5 is won, 0 to 3 is lost and 4 is average.
        if (correct == maxSelections) {
            state = HistoricEntriesActivity.EntryStates.eStateWon;
        } else if (correct <= 3) {
            state = HistoricEntriesActivity.EntryStates.eStateLost;
        } else {
            state = HistoricEntriesActivity.EntryStates.eStateAverage;
        }

        return state;
    }

    private int imageForState(HistoricEntriesActivity.EntryStates state) {
        int image;

        switch (state) {
            case eStateAverage: image = R.drawable.history_blue_icon; break;
            case eStateWon: image = R.drawable.result_won_square_icon; break;
            // The default arm covers eStateLost and any other state, giving the red icon.
            default: image = R.drawable.history_red_icon; break;
        }

        return image;
    }
}
