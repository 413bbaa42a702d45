/*
 * Fragment for the front of a player card. It shows the assigned PlayerModel's photo (loaded with
 * Picasso), name, team, next opponent with a home or away marker, and a row of recent-form icons.
 * goalLbl and nopeLbl are public fields bound during onCreateView, so code holding the fragment
 * can reach them once the view exists. Without a model only the views are inflated.
 */
package com.bridatro.starstrikers.Fragments;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridatro.starstrikers.Application.App;
import com.bridatro.starstrikers.Models.PlayerModel;
import com.bridatro.starstrikers.R;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class PlayerCardFrontFragment extends Fragment {

    public PlayerModel playerModel;
    public TextView goalLbl, nopeLbl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.l_playercard_front, container, false);
        if (v != null) {
            LinearLayout formHolder = (LinearLayout) v.findViewById(R.id.formHolder);
            ImageButton flipBtn = (ImageButton) v.findViewById(R.id.flipBtnPlayer);
            ImageView playerPic = (ImageView) v.findViewById(R.id.playerPic);
            TextView playerName = (TextView) v.findViewById(R.id.playerName);
            TextView club = (TextView) v.findViewById(R.id.club);
            TextView opponent = (TextView) v.findViewById(R.id.opponent);
            goalLbl = (TextView) v.findViewById(R.id.goalLbl);
            nopeLbl = (TextView) v.findViewById(R.id.nopeLbl);
            
            if (playerModel != null) {
                flipBtn.setTag(playerModel);
                Picasso.with(getActivity()).load(playerModel.getImage()).into(playerPic);

                playerName.setText(playerModel.getName());
                club.setText(playerModel.getTeam());
                // Opponent "Rovers" at home shows "Rovers (H)", and away shows "Rovers (A)".
                opponent.setText(String.format(Locale.getDefault(), "%s (%s)", playerModel.getOpponent(), (playerModel.getHome() ? "H": "A")));

                // Runs over at least five slots, or over the whole form string if it is longer.
                // Slots past formHolder's child count are skipped, and each child must be an
                // ImageView for the cast. For example, form "101" gives goal, no goal, goal, then
                // the default icon twice.
                for (int x = 0; x < Math.max(5, playerModel.getForm().length()); x++) {
                    Drawable icon = ContextCompat.getDrawable(App.getContext(), R.drawable.goals_scored_icon);

                    // Games with a form entry show a goal or no-goal icon; the rest keep the default icon
                    if (playerModel.getForm().length() > x) {
                        // Only the character "1" counts as a goal; any other character shows the
                        // no-goal icon.
                        boolean win = Character.toString(playerModel.getForm().charAt(x)).equalsIgnoreCase("1");
                        if (win) icon = ContextCompat.getDrawable(App.getContext(), R.drawable.goal_small_icon);
                        else icon = ContextCompat.getDrawable(App.getContext(), R.drawable.no_goal_small_icon);
                    }

                    if (formHolder.getChildCount() > x) ((ImageView)formHolder.getChildAt(x)).setImageDrawable(icon);
                }
            }
        }
        return v;
    }
}
