/*
 * Renders a list of player picks in which each row is either an empty slot prompting a pick or a
 * chosen player with a fixture line. For a real player, getView shows a result icon when the picks
 * are historic, or when they are tracked and the current gameweek has started. The icon reads
 * scored, not scored, pre-match, or live with a minute label. Otherwise the row shows a delete
 * button tagged with the player's id. setPlayerData then loads the photo with a placeholder
 * fallback, sets the name, and writes the fixture with the player's team in bold. Rows reuse their
 * views through a ViewHolderItem stored as the row's tag.
 */
package com.bridatro.starstrikers.Adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridatro.starstrikers.Application.App;
import com.bridatro.starstrikers.Config.Utils;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.Models.PlayerModel;
import com.bridatro.starstrikers.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

public class PicksAdapter extends ArrayAdapter<PlayerModel> {

    private static class ViewHolderItem {
        ImageView pic;
        RelativeLayout resultHolder;
        ImageView resultIcon;
        ImageView div;
        TextView name;
        TextView fixture;
        TextView resultLbl;
        TextView makePicksLbl;
        ImageButton delBtn;
    }

    private Context context;
    private LayoutInflater inflater;
    /**
     * When tracking is set, results replace the delete button once the gameweek has started. When
     * historic is set, results are shown whatever the gameweek status is.
     */
    private boolean tracking, historic;

    public PicksAdapter(Activity context, ArrayList<PlayerModel> objects,
                        boolean shouldTrack, boolean isHistoric) {
        super(context, R.layout.l_picks_row, objects);
        this.context = context;
        inflater = context.getLayoutInflater();
        tracking = shouldTrack;
        historic = isHistoric;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        ViewHolderItem viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.l_picks_row, parent, false);

            viewHolder = new ViewHolderItem();
            viewHolder.pic = (ImageView) convertView.findViewById(R.id.playerPickPic);
            viewHolder.resultHolder = (RelativeLayout) convertView.findViewById(R.id.resultHolder);
            viewHolder.resultIcon = (ImageView) convertView.findViewById(R.id.playerPickResultIcon);
            viewHolder.div = (ImageView) convertView.findViewById(R.id.playerPickDiv);
            viewHolder.name = (TextView) convertView.findViewById(R.id.playerPickName);
            viewHolder.fixture = (TextView) convertView.findViewById(R.id.playerPickFixture);
            viewHolder.makePicksLbl = (TextView) convertView.findViewById(R.id.playerPickMakeYourPick);
            viewHolder.resultLbl = (TextView) convertView.findViewById(R.id.playerPickResultLbl);
            viewHolder.delBtn = (ImageButton) convertView.findViewById(R.id.playerPickDelBtn);

            convertView.setTag(viewHolder);
        }
        // Recycle existing view
        else {
            viewHolder = (ViewHolderItem) convertView.getTag();
        }

        PlayerModel player = getItem(position);
        if (player != null) {

            // Determine if we need to show a blank player and the Make Your Pick message
            if (!player.isEmpty()) {

                viewHolder.name.setVisibility(View.VISIBLE);
                viewHolder.fixture.setVisibility(View.VISIBLE);
                viewHolder.makePicksLbl.setVisibility(View.INVISIBLE);

                // The status is compared with kGameweekNotStarted, ignoring case, so any other
                // status counts as started, including one this code does not name.
                boolean started = !DataModel.getInstance().currentWeekStatus()
                        .equalsIgnoreCase(DataModel.kGameweekNotStarted);

                // Show a result icon + label when tracking a started gameweek or for historic picks,
                // otherwise a delete button
                if ((started && tracking) || historic) {
                    viewHolder.makePicksLbl.setVisibility(View.GONE);
                    viewHolder.delBtn.setVisibility(View.GONE);
                    viewHolder.resultHolder.setVisibility(View.VISIBLE);
                    viewHolder.resultIcon.setVisibility(View.VISIBLE);

                    // The correct value arrives as text, and parseInt throws NumberFormatException
                    // for anything non-numeric. A number other than kDidScore or kDidNotScore
                    // falls through to the display check.
                    int correct = Integer.parseInt(player.getCorrect());
                    if (correct == DataModel.kDidScore) {
                        viewHolder.resultIcon.setImageDrawable(ContextCompat.getDrawable(
                                App.getContext(), R.drawable.result_won_square_icon));
                        viewHolder.resultLbl.setVisibility(View.INVISIBLE);
                    } else if (correct == DataModel.kDidNotScore) {
                        viewHolder.resultIcon.setImageDrawable(ContextCompat.getDrawable(
                                App.getContext(), R.drawable.result_lost_square_icon));
                        viewHolder.resultLbl.setVisibility(View.INVISIBLE);
                    } else {
                        // Maybe it's before the match has started
                        String display = player.getDisplay();
                        // The display is compared with kPreMatch, ignoring case. Any other value
                        // is treated as a live match.
                        if (display.equalsIgnoreCase(DataModel.kPreMatch)) {
                            viewHolder.resultIcon.setImageDrawable(ContextCompat.getDrawable(
                                    App.getContext(), R.drawable.result_neutral_square_icon));
                            viewHolder.resultLbl.setVisibility(View.INVISIBLE);
                        } else {
                            viewHolder.resultLbl.setVisibility(View.VISIBLE);
                            // A minute count gets a minute mark, giving "67'". A display of "ht",
                            // in any case, is shown as is, next to the live icon.
                            String resString = String.format(Locale.getDefault(), "%s%s", display,
                                    (display.equalsIgnoreCase("ht")) ? "" : "'");
                            viewHolder.resultLbl.setText(resString);
                            viewHolder.resultIcon.setImageDrawable(ContextCompat.getDrawable(
                                    App.getContext(), R.drawable.result_live_square_icon));
                        }
                    }
                } else {
                    viewHolder.makePicksLbl.setVisibility(View.GONE);
                    viewHolder.resultHolder.setVisibility(View.GONE);
                    viewHolder.delBtn.setVisibility(View.VISIBLE);
                    // The tag is overwritten on every bind, so a reused row's button carries the
                    // id of the player now shown.
                    viewHolder.delBtn.setTag(player.getId());
                }

                // set current player data
                setPlayerData(player, viewHolder);

            } else {
                // INVISIBLE, unlike GONE, keeps the space of the name and fixture, so the layout
                // of an empty slot matches a filled row.
                viewHolder.name.setVisibility(View.INVISIBLE);
                viewHolder.fixture.setVisibility(View.INVISIBLE);
                viewHolder.makePicksLbl.setVisibility(View.VISIBLE);
                viewHolder.resultHolder.setVisibility(View.GONE);
                viewHolder.delBtn.setVisibility(View.GONE);

                // set empty player
                Picasso.with(context).load(R.drawable.player_pick_empty)
                        .resize(Utils.convertToDisplayMetrics(24),
                                Utils.convertToDisplayMetrics(34))
                        .into(viewHolder.pic);
            }

        }

        return convertView;
    }

    /**
     * Called only for non-empty players, after getView has set visibility. It writes the image,
     * the name and the fixture into the holder.
     */
    private void setPlayerData(PlayerModel player, final ViewHolderItem viewHolder) {
        // Set image
        String image = player.getImage();
        if (image != null && image.length() > 0) {
            // The photo and both of its fallbacks are resized to 24 by 34 through
            // Utils.convertToDisplayMetrics, so every row's image has one size.
            Picasso.with(context).load(image)
                    .resize(Utils.convertToDisplayMetrics(24),
                            Utils.convertToDisplayMetrics(34))
                    .into(viewHolder.pic, new Callback() {
                        // Nothing is needed on success because Picasso has already placed the
                        // image in the view.
                        @Override
                        public void onSuccess() {}

                        @Override
                        public void onError() {
                            Picasso.with(context).load(R.drawable.profile_picture_white_empty)
                                    .resize(Utils.convertToDisplayMetrics(24),
                                            Utils.convertToDisplayMetrics(34))
                                    .into(viewHolder.pic);
                        }
                    });
        } else {
            Picasso.with(context).load(R.drawable.profile_picture_white_empty)
                    .resize(Utils.convertToDisplayMetrics(24),
                            Utils.convertToDisplayMetrics(34))
                    .into(viewHolder.pic);
        }

        // Set name
        String name = player.getName();
        // A null name skips setText, so the label keeps whatever text it already had.
        if (name != null) {
            viewHolder.name.setText(player.getName());
        }

        // Set fixture
        String teamAbbr = player.getTeamabbr();
        String oppAbbr = player.getOppabbr();
        // isHome only decides which abbreviation comes first in the fixture text.
        boolean isHome = player.getHome();
        // The home side is listed first, while teamAbbr is always the player's own team. A player
        // from AAA playing away at BBB gives "BBB v AAA".
        String fixtureText = String.format(Locale.getDefault(),
                "%s v %s", (isHome) ? teamAbbr : oppAbbr, (isHome) ? oppAbbr : teamAbbr);
        // Each word in this list is passed with fixtureText to Utils.stringWithBoldWords, which
        // returns the text set on the fixture label.
        ArrayList<String> boldWords = new ArrayList<>();
        // Make the team abbreviation bold
        boldWords.add(teamAbbr);
        // Only teamAbbr is bold, so the player's team stands out whichever side it is on.
        viewHolder.fixture.setText(Utils.stringWithBoldWords(fixtureText, boldWords));
    }
}
