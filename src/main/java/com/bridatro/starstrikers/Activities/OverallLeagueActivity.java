/*
 * Shows a league table that switches between season and gameweek standings, plus a pinned row with
 * the current user's own position. togglePressed marks one of the two buttons as selected and
 * calls updateForNewModelData, which picks the overall or weekly requests from that selection. The
 * screen starts in season mode. In gameweek mode, tapping a row opens HistoricEntryActivity for
 * that row's entry.
 */
package com.bridatro.starstrikers.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatro.starstrikers.Adapters.LeagueStandingsAdapter;
import com.bridatro.starstrikers.Config.Utils;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.Models.UserModel;
import com.bridatro.starstrikers.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class OverallLeagueActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
    // GUI elements
    private Button      gameWeekBtn;
    private Button      seasonBtn;
    private TextView    userPos;
    private ImageView   userPic;
    private TextView    userName;
    private TextView    userGwp;
    private TextView    userPoints;
    private TextView    userHeaderGwp;
    private TextView    headerGwp;

    /**
     * Models built from the last standings data, kept so onItemClick can map a tapped position to
     * its entry; replaced on each refresh that returns data.
     */
    private ArrayList<UserModel>    standingsArray;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_overall_league);

        gameWeekBtn = (Button)findViewById(R.id.gameweekBtn);
        seasonBtn   = (Button)findViewById(R.id.seasonBtn);

        Map<String, Object> homeData = (Map<String, Object>)DataModel.getInstance().getData(DataModel.Requests.eHomeRequest,
                                                                                            null, false);
        if (homeData != null)
        {
            // The gameweek format string takes the cached fixture week id; without home data the
            // button keeps its layout text.
            gameWeekBtn.setText(String.format(Locale.getDefault(), getString(R.string.gameweek),
                                              ((int)homeData.get("fixtureweekid"))));
        }

        LinearLayout    userPositionLayout  = (LinearLayout)findViewById(R.id.userStandingRow);
        userPos     = (TextView)userPositionLayout.findViewById(R.id.leagueStandingsPos);
        userPic     = (ImageView)userPositionLayout.findViewById(R.id.leagueStandingsPic);
        userName    = (TextView)userPositionLayout.findViewById(R.id.leagueStandingsName);
        userGwp     = (TextView)userPositionLayout.findViewById(R.id.leagueStandingsGwp);
        userPoints  = (TextView)userPositionLayout.findViewById(R.id.leagueStandingsPoints);
        userHeaderGwp   = (TextView)findViewById(R.id.userHeaderGwp);

        headerGwp   = (TextView)findViewById(R.id.headerGwp);

        // Must come after the views above are found, because it sets their visibility and text and
        // triggers the first data load before onResume loads again.
        togglePressed(seasonBtn);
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
        DataModel.Requests  leaderboardReqName;
        // The season button's selected state is the one switch here: selected means the overall
        // requests, otherwise the weekly ones.
        if (seasonBtn.isSelected())
            leaderboardReqName = DataModel.Requests.eOverallLeaderboard;
        else
            leaderboardReqName = DataModel.Requests.eWeeklyLeaderboard;

        DataModel.Requests  leaderboardPosReqName;
        if (seasonBtn.isSelected())
            leaderboardPosReqName = DataModel.Requests.eOverallLeaderboardPosition;
        else
            leaderboardPosReqName = DataModel.Requests.eWeeklyLeaderboardPosition;

        Map<String, Object> data = (Map<String, Object>)DataModel.getInstance().getData(leaderboardReqName, null, false);
        if (data != null)
        {
            ArrayList<HashMap<String, Object>>  standings   =
                    (ArrayList<HashMap<String, Object>>)data.get("standings");
            standingsArray  = new ArrayList<>();
            // Each raw row map becomes a UserModel, in server order, and the adapter is also told
            // whether season mode is on.
            for(HashMap<String, Object> user : standings)
            {
                standingsArray.add(new UserModel(user));
            }

            LeagueStandingsAdapter  leagueStandingsAdapter  =
                        new LeagueStandingsAdapter(this, standingsArray, seasonBtn.isSelected(), false);

            ListView                lv                      = (ListView)findViewById(R.id.leagueStandingsListView);
            lv.setAdapter(leagueStandingsAdapter);
            lv.setOnItemClickListener(this);
        }

        // The user row is filled separately from the table and only when position data is present;
        // otherwise it keeps its earlier values.
        Map<String, Object> positionData = (Map<String, Object>)DataModel.getInstance().getData(leaderboardPosReqName,
                                                                                               null, false);
        if (positionData != null)
        {
            userPos.setText(String.format(Locale.getDefault(), "%s", positionData.get("position")));
            userName.setText(String.format(Locale.getDefault(), "%s %s", positionData.get("firstname"),
                                                                         positionData.get("lastname")));
            userGwp.setText(String.format(Locale.getDefault(), "%s", positionData.get("entries")));
            userPoints.setText(String.format(Locale.getDefault(), "%s", positionData.get("points")));

            String  image   = (String) positionData.get("image");
            // An empty image string leaves the picture as it was; otherwise Picasso loads it sized
            // by Utils.convertToDisplayMetrics(30) on each side.
            if (image.length() > 0)
            {
                Picasso.with(this)
                        .load(image)
                        .resize(Utils.convertToDisplayMetrics(30),
                                Utils.convertToDisplayMetrics(30))
                        .into(userPic, new Callback()
                        {
                            @Override
                            public void onSuccess()
                            {
                                // After loading, the bitmap is wrapped as a circular drawable
                                // whose radius is half the larger side, so a 180×180 bitmap gets a
                                // radius of 90.
                                Bitmap                  imageBitmap = ((BitmapDrawable)userPic.getDrawable()).getBitmap();
                                RoundedBitmapDrawable   imageDrawable = RoundedBitmapDrawableFactory.create(getResources(), imageBitmap);
                                imageDrawable.setCircular(true);
                                imageDrawable.setCornerRadius(Math.max(imageBitmap.getWidth(), imageBitmap.getHeight()) / 2.0f);
                                userPic.setImageDrawable(imageDrawable);
                            }

                            @Override
                            public void onError()
                            {
                                // A failed load falls back to the default league profile icon.
                                userPic.setImageResource(R.drawable.profile_default_league_icon);
                            }
                        });
            }

        }
    }

    public void togglePressed(View view)
    {
        // Given either button, exactly one ends up selected.
        gameWeekBtn.setSelected(view == gameWeekBtn);
        seasonBtn.setSelected(view == seasonBtn);

        // In gameweek mode the user's GWP count is hidden and both GWP headers are blanked; the
        // selected button is drawn bold.
        userGwp.setVisibility((gameWeekBtn.isSelected()) ? View.INVISIBLE : View.VISIBLE);
        gameWeekBtn.setTypeface((gameWeekBtn.isSelected()) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        seasonBtn.setTypeface((seasonBtn.isSelected()) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        headerGwp.setText((gameWeekBtn.isSelected()) ? "" : "GWP");
        userHeaderGwp.setText((gameWeekBtn.isSelected()) ? "" : "GWP");

        updateForNewModelData();
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Only gameweek rows open details; taps on season rows are ignored.
        if (!seasonBtn.isSelected())
        {
            // Open the historic entry details
            if (position < standingsArray.size())
            {
                Intent intent = new Intent(this, HistoricEntryActivity.class);
                intent.putExtra("entryId", standingsArray.get(position).getEntryid());
                startActivity(intent);
            }
        }
    }
}
