/*
 * Fragment for the back of a player card. It inflates the statistics layout and fills it from the
 * PlayerModel assigned to its public field before the view is created. The filled values are the
 * competition, goals, shots, appearances, conversion, accuracy and minutes per goal. The flip
 * button receives the model as its tag.
 */
package com.bridatro.starstrikers.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bridatro.starstrikers.Models.PlayerModel;
import com.bridatro.starstrikers.R;

import java.util.Locale;

public class PlayerCardBackFragment extends Fragment {

    /**
     * Must be set before onCreateView runs; when it is null the labels keep their layout text. It
     * is not stored in the fragment arguments, so a fragment recreated by the system starts with
     * it null.
     */
    public PlayerModel playerModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.l_playercard_back, container, false);
        if (v != null) {
            ImageButton flipBtn = (ImageButton) v.findViewById(R.id.flip_player_btn_back);
            TextView competitionLbl = (TextView) v.findViewById(R.id.playerCardCompLbl);
            TextView goalsLbl = (TextView) v.findViewById(R.id.goals);
            TextView shotsLbl = (TextView) v.findViewById(R.id.shots);
            TextView appsLbl = (TextView) v.findViewById(R.id.apps);
            TextView conversionLbl = (TextView) v.findViewById(R.id.conversion);
            TextView accuracyLbl = (TextView) v.findViewById(R.id.accuracy);
            TextView minsPerGoalLbl = (TextView) v.findViewById(R.id.minsPerGoal);
            
            if (playerModel != null) {
                flipBtn.setTag(playerModel);

                competitionLbl.setText(playerModel.getCompetition());
                goalsLbl.setText(String.format(Locale.getDefault(), "%d", playerModel.getGoals()));
                shotsLbl.setText(String.format(Locale.getDefault(), "%d", playerModel.getShots()));
                appsLbl.setText(String.format(Locale.getDefault(), "%d", playerModel.getApps()));
                // The %d format requires integer getters, and "%%" adds a literal percent sign, so
                // a conversion of 42 shows "42%".
                conversionLbl.setText(String.format(Locale.getDefault(), "%d%%", playerModel.getConversion()));
                accuracyLbl.setText(String.format(Locale.getDefault(), "%d%%", playerModel.getAccuracy()));
                minsPerGoalLbl.setText(String.format(Locale.getDefault(), "%d", playerModel.getMins_per_goal()));
            }
        }
        return v;
    }
}
