/*
 * Shows the active entry's gameweek in two tabs: a picks list with a coloured status line, and a
 * match centre that lists fixtures grouped by kick-off time. updateUI runs on resume, on model
 * updates and on every tab switch, and fetches the entry, match centre and advert data from
 * DataModel. Advert data is fetched only outside one build flavour. processMatchCentre splits
 * fixtures into those that hold a selected player and the rest, and groups each set. drawScroller
 * then rebuilds both fixture holders from the stored dictionaries and key lists. The entry must be
 * fetched before processMatchCentre runs, because getSelection reads it.
 */
package com.bridatro.starstrikers.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridatro.starstrikers.Adapters.PicksAdapter;
import com.bridatro.starstrikers.Application.App;
import com.bridatro.starstrikers.BuildConfig;
import com.bridatro.starstrikers.Config.Utils;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.LinkManager.LinkManager;
import com.bridatro.starstrikers.Models.EntryModel;
import com.bridatro.starstrikers.Models.FixtureModel;
import com.bridatro.starstrikers.Models.PlayerModel;
import com.bridatro.starstrikers.PickManager.PickManager;
import com.bridatro.starstrikers.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GameweekActivity extends BaseActivity {

    // UI
    private ListView listView;
    private Button myPicksBtn;
    private Button matchCentreBtn;
    private TextView gameweekLbl;
    private TextView statusLbl;
    private LinearLayout myPicksHeader;
    private ScrollView myPicksLayout;
    private LinearLayout myFixturesHolder;
    private LinearLayout otherFixturesHolder;
    private ScrollView matchCentreScroller;

    /**
     * Entry from the last updateUI; when it is null, getSelection yields an empty list and every
     * fixture counts as an other fixture.
     */
    private EntryModel entry;

    // Arrays & dicts
    private HashMap<String, ArrayList<FixtureModel>> myFixDict;
    private HashMap<String, ArrayList<FixtureModel>> otherFixDict;
    private ArrayList<String> myFixDictKeys;
    private ArrayList<String> otherFixDictKeys;
    /**
     * Advert payload read by bannerForPage; it is never assigned in the flavour that loads ad
     * views in onCreate, so it stays null there.
     */
    private HashMap<String, Object> adverts;

    // Other
    private String kAdvertTrackingPage = "t";
    private String kAdvertMatchPage = "m";
    private int maxSelections;
    private int gameweekId;
    private int entryId;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        this.setContentView( R.layout.activity_gameweek );

        // Missing extras default to 0, 0 and -1; these values are only passed on when sharing,
        // deleting a pick and reopening the picker.
        this.gameweekId = this.getIntent().getIntExtra( "gameweekId", 0 );
        this.maxSelections = this.getIntent().getIntExtra( "maxSelections", 0 );
        this.entryId = this.getIntent().getIntExtra( "entryId", -1 );

        this.listView = (ListView) this.findViewById( R.id.listView );
        this.myPicksBtn = (Button) this.findViewById( R.id.myPicksBtn );
        this.matchCentreBtn = (Button) this.findViewById( R.id.matchCentreBtn );
        this.gameweekLbl = (TextView) this.findViewById( R.id.gameweekLbl );
        this.statusLbl = (TextView) this.findViewById( R.id.statusLbl );
        this.myPicksHeader = (LinearLayout) this.findViewById( R.id.myPicksHeader );
        this.myPicksLayout = (ScrollView) this.findViewById( R.id.myPicksLayout );
        this.myFixturesHolder = (LinearLayout) this.findViewById( R.id.myFixturesHolder );
        this.otherFixturesHolder = (LinearLayout) this.findViewById( R.id.otherFixturesHolder );
        this.matchCentreScroller = (ScrollView) this.findViewById( R.id.matchCentreScroller );

        // advertising
        if( BuildConfig.FLAVOR.equalsIgnoreCase( "daznConfig" ) ) {
            final PublisherAdView picksAdView = (PublisherAdView) this.findViewById( R.id.picksAdView );
            PublisherAdRequest adRequest;
            // Debug builds register a test device on the request.
            if( BuildConfig.BUILD_TYPE.equalsIgnoreCase( "debug" ) ) {
                adRequest = new PublisherAdRequest.Builder().addTestDevice( "B3EEABB8EE11C2BE770B684D95219ECB" ).build(); // test device
            } else {
                adRequest = new PublisherAdRequest.Builder().build();
            }
            picksAdView.setAdListener( new AdListener() {

                @Override
                public void onAdLoaded() {
                    picksAdView.setVisibility( View.VISIBLE );
                }
            } );
            picksAdView.loadAd( adRequest );

            final PublisherAdView matchCentreAdView = (PublisherAdView) this.findViewById( R.id.matchCentreAdView );
            if( BuildConfig.BUILD_TYPE.equalsIgnoreCase( "debug" ) ) {
                adRequest = new PublisherAdRequest.Builder().addTestDevice( "B3EEABB8EE11C2BE770B684D95219ECB" ).build(); // test device
            } else {
                adRequest = new PublisherAdRequest.Builder().build();
            }
            matchCentreAdView.setAdListener( new AdListener() {

                @Override
                public void onAdLoaded() {
                    matchCentreAdView.setVisibility( View.VISIBLE );
                }
            } );
            matchCentreAdView.loadAd( adRequest );
        }

        // Starting on the picks tab also runs the first updateUI, through togglePressed and
        // updateForNewModelData.
        this.togglePressed( this.myPicksBtn );
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.updateUI();
    }

    @Override
    public void updateForNewModelData() {
        this.updateUI();
    }

    /**
     * Refreshes the picks, match centre and adverts in turn; each section is skipped when its
     * DataModel result is null, leaving what was drawn before.
     */
    private void updateUI() {

        // my picks
        HashMap<String, Object> params = new HashMap<>();
        // Always requests the active entry, not the entryId extra.
        params.put( "entryid", DataModel.kActiveEntry );
        this.entry = (EntryModel) DataModel.getInstance().getData( DataModel.Requests.eEntryRequest, params, false );
        if( this.entry != null ) {
            this.gameweekLbl.setText( String.format( Locale.getDefault(), this.getString( R.string.gameweek ), this.entry.getFixtureweekid() ) );

            // selection
            ArrayList<PlayerModel> picksList = this.getSelection();
            PicksAdapter adapter = new PicksAdapter( this, picksList, true, false );
            this.listView.setAdapter( adapter );

            // status
            String status = null;
            // The default colour stays for completed and not-started weeks; only an in-play week
            // switches to the highlight colour.
            int statusColor = R.color.kQuaternaryColour;
            String gwStatus = DataModel.getInstance().currentWeekStatus();
            if( gwStatus.equalsIgnoreCase( DataModel.kGameweekStarted ) ) {
                statusColor = R.color.kOctonaryColour;
                status = this.getString( R.string.coupon_in_play );
            } else if( gwStatus.equalsIgnoreCase( DataModel.kGameweekEnded ) ) {
                status = this.getString( R.string.completed );
            } else {
                status = this.getString( R.string.not_started );
            }
            if( status != null ) {
                // SPANNABLE makes getText return a Spannable so the status part can be recoloured.
                // With status "Completed" and 12 points the text starts "Completed: 12", and end =
                // 9 + 1 = 10 colours "Completed:" including the colon.
                this.statusLbl.setText( String.format( Locale.getDefault(), "%s: %d %s", status, this.entry.getPoints(), this.getString( R.string.pts ) ), TextView.BufferType.SPANNABLE );
                Spannable spannable = (Spannable) this.statusLbl.getText();
                int start = 0;
                int end = status.length() + 1;
                spannable.setSpan( new ForegroundColorSpan( this.getResources().getColor( statusColor ) ), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            } else {
                this.statusLbl.setText( "" );
            }
        }

        // match centre
        @SuppressWarnings("unchecked")
        Map<String, Object> dict = (Map<String, Object>) DataModel.getInstance().getData( DataModel.Requests.eMatchCentreRequest, null, false );
        // Runs after the entry fetch above so that getSelection sees the current picks.
        if( dict != null ) {
            this.processMatchCentre( dict );
        }

        // advertising
        if( !BuildConfig.FLAVOR.equalsIgnoreCase( "daznConfig" ) ) {
            this.adverts = (HashMap<String, Object>) DataModel.getInstance().getData( DataModel.Requests.eAdvertsRequest, null, false );
            if( this.adverts != null ) {
                RelativeLayout picksBanner = (RelativeLayout) this.findViewById( R.id.picksBanner );
                final HashMap<String, Object> banner = this.bannerForPage( this.kAdvertTrackingPage );
                // The banner is shown only when its "mobile" URL is non-empty, and hidden when no
                // banner matches; a matched banner with a null or empty URL leaves the visibility
                // as it was.
                if( banner != null ) {
                    String urlStr = (String) banner.get( "mobile" );
                    if( urlStr != null ) {
                        if( !urlStr.isEmpty() ) {
                            picksBanner.setVisibility( View.VISIBLE );
                            ImageView bannerImg = (ImageView) picksBanner.findViewById( R.id.trackingBannerImg );
                            Picasso.with( this ).load( urlStr ).into( bannerImg );
                        }
                    }
                } else {
                    picksBanner.setVisibility( View.GONE );
                }

                this.drawScroller();
            }
        }
    }

    /**
     * Builds a FixtureModel for each raw fixture and collects those whose id matches any selected
     * player's fixture id; the break adds each fixture once even with several picks in it. The
     * rest are grouped separately, then both tabs' data is redrawn.
     */
    private void processMatchCentre( Map<String, Object> dict ) {
        ArrayList<HashMap<String, Object>> fixtures = (ArrayList<HashMap<String, Object>>) dict.get( "fixtures" );
        ArrayList<FixtureModel> myFixtures = new ArrayList<>();

        // ALL fixtures
        ArrayList<FixtureModel> fixturesModels = new ArrayList<>();

        // build the fixture models
        for( HashMap<String, Object> object : fixtures ) {
            FixtureModel fixture = new FixtureModel( object );
            fixturesModels.add( fixture );
        }

        // my fixtures
        for( FixtureModel fixtureModel : fixturesModels ) {
            int fixtureId = fixtureModel.getId();
            // getSelection is read again for each fixture, so the work grows with fixtures times
            // picks.
            for( PlayerModel player : this.getSelection() ) {
                int aFixtureId = player.getFixtureid();
                if( aFixtureId == fixtureId ) {
                    myFixtures.add( fixtureModel );
                    break;
                }
            }
        }

        // other fixtures
        fixturesModels.removeAll( myFixtures );

        // my fixtures by KO time
        HashMap<String, Object> res = this.groupedFixturesByKO( myFixtures );
        this.myFixDict = (HashMap<String, ArrayList<FixtureModel>>) res.get( "dict" );
        this.myFixDictKeys = (ArrayList<String>) res.get( "keys" );

        // other fixtures by KO time
        res = this.groupedFixturesByKO( fixturesModels );
        this.otherFixDict = (HashMap<String, ArrayList<FixtureModel>>) res.get( "dict" );
        this.otherFixDictKeys = (ArrayList<String>) res.get( "keys" );

        this.drawScroller();
    }

    /**
     * Clears both holders, then for each kick-off key adds a header followed by, for each fixture,
     * a score row and its goal rows. Because it starts from empty holders it can run repeatedly.
     * With null key lists, only the banner is added.
     */
    private void drawScroller() {

        this.myFixturesHolder.removeAllViews();
        this.otherFixturesHolder.removeAllViews();

        LayoutInflater layoutInflater = this.getLayoutInflater();

        // my fixtures
        if( this.myFixDictKeys != null ) {
            for( String key : this.myFixDictKeys ) {

                // apply the header view
                LinearLayout fixtureBlockHeader = (LinearLayout) layoutInflater.inflate( R.layout.l_fixture_block_header, null );
                TextView titleLbl = (TextView) fixtureBlockHeader.findViewById( R.id.fixtureBlockTitle );
                titleLbl.setText( key );
                this.myFixturesHolder.addView( fixtureBlockHeader );

                // now apply the sub-views
                for( FixtureModel fixture : this.myFixDict.get( key ) ) {

                    boolean hideFromIndex = false;
                    // The first fixture of a group hides its divider, and the last one is passed
                    // on to close the group; in a group of three, index 0 hides the divider and
                    // index 2 gets the bottom divider. indexOf returns the first equal element, so
                    // this relies on each fixture appearing once per group.
                    if( this.myFixDict.get( key ).indexOf( fixture ) == 0 ) {
                        hideFromIndex = true;
                    }

                    boolean lastFromIndex = false;
                    if( this.myFixDict.get( key ).indexOf( fixture ) == this.myFixDict.get( key ).size() - 1 ) {
                        lastFromIndex = true;
                    }

                    this.buildFixtureView( fixture, this.myFixturesHolder, layoutInflater, hideFromIndex );
                    this.buildGoalView( fixture, this.myFixturesHolder, layoutInflater, lastFromIndex );
                }
            }
        }

        // The match-centre banner is appended after the my-fixtures groups in the same holder.
        if( !BuildConfig.FLAVOR.equalsIgnoreCase( "daznConfig" ) ) {

            // advert?
            HashMap<String, Object> banner = this.bannerForPage( this.kAdvertMatchPage );
            if( banner != null ) {
                String urlStr = (String) banner.get( "mobile" );
                if( urlStr != null ) {
                    if( !urlStr.isEmpty() ) {
                        RelativeLayout matchCentreBanner = (RelativeLayout) layoutInflater.inflate( R.layout.l_matchcentre_advert, null );
                        this.myFixturesHolder.addView( matchCentreBanner );
                        ImageView bannerImg = (ImageView) matchCentreBanner.findViewById( R.id.matchCentreBannerImg );
                        Picasso.with( this ).load( urlStr ).into( bannerImg );
                    }
                }
            }
        }

        // other fixtures
        if( this.otherFixDictKeys != null ) {
            for( String key : this.otherFixDictKeys ) {

                // apply the header view
                LinearLayout fixtureBlockHeader = (LinearLayout) layoutInflater.inflate( R.layout.l_fixture_block_header, null );
                TextView titleLbl = (TextView) fixtureBlockHeader.findViewById( R.id.fixtureBlockTitle );
                titleLbl.setText( key );
                this.otherFixturesHolder.addView( fixtureBlockHeader );

                // now apply the sub-views
                for( FixtureModel fixture : this.otherFixDict.get( key ) ) {

                    boolean hideFromIndex = false;
                    if( this.otherFixDict.get( key ).indexOf( fixture ) == 0 ) {
                        hideFromIndex = true;
                    }

                    boolean lastFromIndex = false;
                    if( this.otherFixDict.get( key ).indexOf( fixture ) == this.otherFixDict.get( key ).size() - 1 ) {
                        lastFromIndex = true;
                    }

                    this.buildFixtureView( fixture, this.otherFixturesHolder, layoutInflater, hideFromIndex );
                    this.buildGoalView( fixture, this.otherFixturesHolder, layoutInflater, lastFromIndex );
                }
            }
        }
    }

    /**
     * Inflates one fixture row and fills it according to the period. Prematch shows the kick-off
     * time in place of the score and leaves the period label as inflated. Full time and half time
     * show FT or HT with the score. Any other period shows the match minute in the highlight
     * colour with the live score.
     */
    private void buildFixtureView( FixtureModel fixture, LinearLayout target, LayoutInflater layoutInflater, boolean hideDiv ) {

        LinearLayout fixtureView = (LinearLayout) layoutInflater.inflate( R.layout.l_fixture_view, null );

        // period lbl
        TextView periodLbl = (TextView) fixtureView.findViewById( R.id.fixtureViewPeriodLbl );

        // score lbl
        TextView scoreLbl = (TextView) fixtureView.findViewById( R.id.fixtureViewScoreLbl );

        // home badge
        ImageView homeBadge = (ImageView) fixtureView.findViewById( R.id.fixtureViewHomeBadge );

        // home abbr
        TextView homeAbbr = (TextView) fixtureView.findViewById( R.id.fixtureViewHomeAbbrLbl );

        // away badge
        ImageView awayBadge = (ImageView) fixtureView.findViewById( R.id.fixtureViewAwayBadge );

        // away abbr
        TextView awayAbbr = (TextView) fixtureView.findViewById( R.id.fixtureViewAwayAbbrLbl );

        // div
        ImageView div = (ImageView) fixtureView.findViewById( R.id.fixtureViewDiv );

        // update period lbl
        String period = fixture.getPeriod();
        // pre-match, FT, HT
        if( !period.equalsIgnoreCase( "prematch" ) ) {
            if( period.equalsIgnoreCase( "fulltime" ) ) {
                periodLbl.setText( "FT" );
            } else if( period.equalsIgnoreCase( "halftime" ) ) {
                periodLbl.setText( "HT" );
            } else {

                // time
                periodLbl.setText( String.format( Locale.getDefault(), "%d", fixture.getMatchtime() ) );
                periodLbl.setTextColor( ContextCompat.getColor( App.getContext(), R.color.kOctonaryColour ) );
            }
        }

        // update score lbl
        if( !period.equalsIgnoreCase( "prematch" ) ) {
            scoreLbl.setText( String.format( Locale.getDefault(), "%d - %d", fixture.getHomescore(), fixture.getAwayscore() ) );
        } else {
            scoreLbl.setText( Utils.koTimeFromDate( fixture.getTime() ) );
            scoreLbl.setTextColor( ContextCompat.getColor( App.getContext(), R.color.kNonaryColour ) );
        }

        // update home badge
        String homeBadgeStr = fixture.getHomebadge();
        // An empty badge URL is skipped, leaving the image as inflated; badges are resized to 20
        // units through Utils.convertToDisplayMetrics.
        if( homeBadgeStr.length() > 0 ) {
            Picasso.with( this ).load( homeBadgeStr ).resize( Utils.convertToDisplayMetrics( 20 ), Utils.convertToDisplayMetrics( 20 ) ).into( homeBadge );
        }

        // update home abbr
        homeAbbr.setText( fixture.getHomeabbr() );

        // update away badge
        String awayBadgeStr = fixture.getAwaybadge();
        if( awayBadgeStr.length() > 0 ) {
            Picasso.with( this ).load( awayBadgeStr ).resize( Utils.convertToDisplayMetrics( 20 ), Utils.convertToDisplayMetrics( 20 ) ).into( awayBadge );
        }

        // update away abbr
        awayAbbr.setText( fixture.getAwayabbr() );

        // update div
        div.setVisibility( hideDiv ? View.INVISIBLE : View.VISIBLE );

        // finally, add it to the view
        target.addView( fixtureView );
    }

    /**
     * Adds one row per index, pairing the x-th home goal with the x-th away goal. With 2 home and
     * 3 away goals there are 3 rows, and row 2 has only an away scorer. With no goals on either
     * side nothing is added, so the bottom divider is not drawn even when lastInBlock is true.
     */
    private void buildGoalView( FixtureModel fixture, LinearLayout target, LayoutInflater layoutInflater, boolean lastInBlock ) {
        ArrayList<HashMap<String, Object>> homeGoals = fixture.getHomegoals();
        ArrayList<HashMap<String, Object>> awayGoals = fixture.getAwaygoals();

        // get the max count, this dictates how many rows we need
        int numRows = Math.max( homeGoals.size(), awayGoals.size() );
        for( int x = 0; x < numRows; x++ ) {

            // get the view
            LinearLayout goalView = (LinearLayout) layoutInflater.inflate( R.layout.l_goal_view, null );

            // render home goal
            if( homeGoals.size() > x ) {

                HashMap<String, Object> homeGoal = homeGoals.get( x );

                // "Name (min)", own goals get the own goal label after the name
                String homeStr;
                // Each goal map must carry a "type" string; an own goal adds a space and the
                // own-goal label after the name, before the minute.
                String type = (String) homeGoal.get( "type" );
                if( type.equalsIgnoreCase( "og" ) ) {
                    homeStr = String.format( Locale.getDefault(), "%s%s (%s)", homeGoal.get( "name" ), String.format( Locale.getDefault(), " %s", this.getString( R.string.match_centre_og ) ), homeGoal.get( "min" ) );
                } else {
                    homeStr = String.format( Locale.getDefault(), "%s (%s)", homeGoal.get( "name" ), homeGoal.get( "min" ) );
                }
                TextView home = (TextView) goalView.findViewById( R.id.goalViewHome );
                home.setText( homeStr );
            }

            // render away goal
            if( awayGoals.size() > x ) {

                HashMap<String, Object> awayGoal = awayGoals.get( x );
                // "Name (min)", own goals get the own goal label after the name
                String awayStr;
                String type = (String) awayGoal.get( "type" );
                if( type.equalsIgnoreCase( "og" ) ) {
                    awayStr = String.format( Locale.getDefault(), "%s%s (%s)", awayGoal.get( "name" ), String.format( Locale.getDefault(), " %s", this.getString( R.string.match_centre_og ) ), awayGoal.get( "min" ) );
                } else {
                    awayStr = String.format( Locale.getDefault(), "%s (%s)", awayGoal.get( "name" ), awayGoal.get( "min" ) );
                }
                TextView away = (TextView) goalView.findViewById( R.id.goalViewAway );
                away.setText( awayStr );
            }

            // The first row gets the top padding and divider and the last row gets the bottom
            // padding; a single row gets both.
            if( x == 0 ) {
                goalView.findViewById( R.id.l_goal_view_top_padding ).setVisibility( View.VISIBLE );
                goalView.findViewById( R.id.goalViewTopDiv ).setVisibility( View.VISIBLE );
            }

            if( x == numRows - 1 ) {
                goalView.findViewById( R.id.l_goal_view_bottom_padding ).setVisibility( View.VISIBLE );
            }

            // The bottom divider closes the kick-off group, so it appears only under the last goal
            // row of the group's last fixture.
            if( x == numRows - 1 && lastInBlock ) {
                goalView.findViewById( R.id.goalViewBottomDiv ).setVisibility( View.VISIBLE );
            }

            // finally, add the view
            target.addView( goalView );
        }
    }

    /**
     * Groups fixtures by their Utils.matchCentreKoTime label and returns the key list under "keys"
     * and the groups under "dict". Labels A, B, A give keys [A, B], with A holding two fixtures in
     * input order. Fixtures whose times format to the same label share a group.
     */
    private HashMap<String, Object> groupedFixturesByKO( ArrayList<FixtureModel> fixtures ) {
        ArrayList<String> orderedKeys = new ArrayList<>();
        HashMap<String, ArrayList<FixtureModel>> ret = new HashMap<>();

        for( FixtureModel fixture : fixtures ) {
            String date = Utils.matchCentreKoTime( fixture.getTime() );
            if( !ret.containsKey( date ) ) {
                orderedKeys.add( date );
                ret.put( date, new ArrayList<FixtureModel>() );
            }
            ret.get( date ).add( fixture );
        }

        HashMap<String, Object> toReturn = new HashMap<>();
        toReturn.put( "keys", orderedKeys );
        toReturn.put( "dict", ret );
        return toReturn;
    }

    /**
     * Returns a new empty list when no entry has loaded, so callers can iterate without a null
     * check.
     */
    private ArrayList<PlayerModel> getSelection() {
        return this.entry != null ? this.entry.getSelections() : new ArrayList<PlayerModel>();
    }

    /**
     * Returns the first advert whose "page" equals pageId ignoring case, or null when adverts have
     * not loaded or nothing matches. Each advert must carry a "page" string.
     */
    private HashMap<String, Object> bannerForPage( String pageId ) {
        if( this.adverts != null ) {
            // first advert whose page matches
            ArrayList<HashMap<String, Object>> ads = (ArrayList<HashMap<String, Object>>) this.adverts.get( "adverts" );
            for( HashMap<String, Object> a : ads ) {
                String page = (String) a.get( "page" );
                if( page.equalsIgnoreCase( pageId ) ) return a;
            }

            return null;
        }

        return null;
    }

    /**
     * Opens the match-centre banner's "link" through LinkManager, only when both the banner and
     * its link are present.
     */
    public void matchCentreBannerPressed( View v ) {

        HashMap<String, Object> banner = this.bannerForPage( this.kAdvertMatchPage );
        if( banner != null ) {
            if( banner.get( "link" ) != null ) {
                LinkManager.openLink( (String) banner.get( "link" ) );
            }
        }
    }

    /**
     * Same as the match-centre handler, for the picks-page banner.
     */
    public void trackingPageBannerPressed( View v ) {
        HashMap<String, Object> banner = this.bannerForPage( this.kAdvertTrackingPage );

        if( banner != null ) {
            if( banner.get( "link" ) != null ) {
                LinkManager.openLink( (String) banner.get( "link" ) );
            }
        }
    }

    /**
     * Selects only the pressed tab and bolds it, shows either the picks header and list or the
     * match-centre scroller, then refreshes the data. Hidden panels use INVISIBLE, so they keep
     * their layout space.
     */
    public void togglePressed( View view ) {
        this.myPicksBtn.setSelected( view == this.myPicksBtn );
        this.matchCentreBtn.setSelected( view == this.matchCentreBtn );

        this.myPicksBtn.setTypeface( this.myPicksBtn.isSelected() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT );
        this.matchCentreBtn.setTypeface( this.matchCentreBtn.isSelected() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT );

        this.myPicksHeader.setVisibility( this.myPicksBtn.isSelected() ? View.VISIBLE : View.INVISIBLE );
        this.myPicksLayout.setVisibility( this.myPicksBtn.isSelected() ? View.VISIBLE : View.INVISIBLE );
        this.matchCentreScroller.setVisibility( this.matchCentreBtn.isSelected() ? View.VISIBLE : View.INVISIBLE );

        this.updateForNewModelData();
    }

    /**
     * Uses the entryId extra, which is -1 when none was passed.
     */
    public void sharePressed( View view ) {
        Utils.showSharePicksAlert( this.entryId, false, false );
    }

    public void deletePlayerPressed( View view ) {
        // The view's tag must hold an Integer; the gameweek id is formatted with Locale.US so its
        // digits are ASCII. The picker then opens with the same extras, and finish removes this
        // screen from the back stack.
        PickManager.getInstance().removePlayerFromPick( (Integer) view.getTag(), String.format( Locale.US, "%d", this.gameweekId ) );

        Intent intent = new Intent( this, PickerActivity.class );
        intent.putExtra( "maxSelections", this.maxSelections );
        intent.putExtra( "gameweekId", this.gameweekId );
        intent.putExtra( "entryId", this.entryId );
        this.startActivity( intent );
        this.finish();
    }
}
