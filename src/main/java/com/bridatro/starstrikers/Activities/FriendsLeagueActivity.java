/*
 * Shows a leaderboard of friends that switches between a season view and a gameweek view using two
 * toggle buttons. onCreate reads the friend ID string from the intent and starts in season view
 * through togglePressed. togglePressed sets which button is selected and then calls
 * updateForNewModelData. That method uses the selected button to pick the overall or the weekly
 * leaderboard request and fetches it from DataModel with the friend IDs. It wraps each standings
 * row in a UserModel and rebinds the list. Tapping a row opens a historic entry only in gameweek
 * view, using the standingsArray filled by the last successful fetch.
 */
package com.bridatro.starstrikers.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatro.starstrikers.Adapters.LeagueStandingsAdapter;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.Models.UserModel;
import com.bridatro.starstrikers.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FriendsLeagueActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private TextView headerGwp;
    private Button gameWeekBtn;
    private Button seasonBtn;
    /**
     * Rows from the latest successful leaderboard fetch, in list order; onItemClick indexes into
     * it by position, so it must stay the same list the current adapter shows.
     */
    private ArrayList<UserModel> standingsArray;
    /**
     * Sent unchanged as the "friends" parameter on every leaderboard request.
     */
    private String fbFriendIds;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_friends_league );

        this.fbFriendIds = this.getIntent().getStringExtra( "fbFriendIds" );
        this.headerGwp = (TextView) findViewById( R.id.friendsHeaderGwp );
        this.gameWeekBtn = (Button) findViewById( R.id.friendsGameweekBtn );
        this.seasonBtn = (Button) findViewById( R.id.friendsSeasonBtn );

        @SuppressWarnings("unchecked")
        Map<String, Object> homeData = (Map<String, Object>) DataModel.getInstance().getData( DataModel.Requests.eHomeRequest, null, false );
        if( homeData != null ) {
            // The cast assumes "fixtureweekid" holds an Integer; if home data is not available
            // yet, the button keeps its layout text.
            this.gameWeekBtn.setText( String.format( Locale.getDefault(), this.getString( R.string.gameweek ), (int) homeData.get( "fixtureweekid" ) ) );
        }
        // Selecting season here also runs the first leaderboard fetch, because togglePressed ends
        // by calling updateForNewModelData.
        this.togglePressed( this.seasonBtn );
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.updateForNewModelData();
    }

    @Override
    public void updateForNewModelData() {
        DataModel.Requests reqName;
        // Season selected means the overall leaderboard; otherwise the weekly one is requested.
        if( this.seasonBtn.isSelected() ) {
            reqName = DataModel.Requests.eFriendsOverallLeaderboard;
        } else {
            reqName = DataModel.Requests.eFriendsWeeklyLeaderboard;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put( "friends", fbFriendIds );
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) DataModel.getInstance().getData( reqName, params, false );
        // A null result leaves the previous list and adapter in place.
        if( data != null ) {
            @SuppressWarnings("unchecked")
            ArrayList<HashMap<String, Object>> standings = (ArrayList<HashMap<String, Object>>) data.get( "standings" );
            // A new list replaces the old one rather than being cleared, so the new adapter and
            // onItemClick share this instance.
            this.standingsArray = new ArrayList<>();

            for( HashMap<String, Object> user : standings ) {
                this.standingsArray.add( new UserModel( user ) );
            }

            // The third argument is true in season view, since togglePressed leaves exactly one of
            // the two buttons selected.
            LeagueStandingsAdapter leagueStandingsAdapter = new LeagueStandingsAdapter( this, this.standingsArray, !this.gameWeekBtn.isSelected(), true );

            ListView lv = (ListView) this.findViewById( R.id.friendsLeagueStandingsListView );
            lv.setAdapter( leagueStandingsAdapter );
            lv.setOnItemClickListener( this );
        }
    }

    public void togglePressed( View view ) {
        this.gameWeekBtn.setSelected( view == this.gameWeekBtn );
        this.seasonBtn.setSelected( view == this.seasonBtn );

        this.gameWeekBtn.setTypeface( this.gameWeekBtn.isSelected() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT );
        this.seasonBtn.setTypeface( this.seasonBtn.isSelected() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT );

        // The GWP column header shows only in season view and is blanked in gameweek view.
        this.headerGwp.setText( this.gameWeekBtn.isSelected() ? "" : "GWP" );
        this.updateForNewModelData();
    }

    @Override
    public void onItemClick( AdapterView<?> adapterView, View view, int position, long id ) {
        // Taps do nothing in season view; in gameweek view the size check skips positions past the
        // end of the current standings.
        if( !this.seasonBtn.isSelected() ) {
            if( position < this.standingsArray.size() ) {
                Intent intent = new Intent( this, HistoricEntryActivity.class );
                intent.putExtra( "entryId", this.standingsArray.get( position ).getEntryid() );
                this.startActivity( intent );
            }
        }
    }
}
