/*
 * Runs a swipeable card deck for picking players for one gameweek. The players fetched from
 * DataModel are shuffled into allPlayers, and at most three of them are shown as stacked cards in
 * playerHolder, mirrored by visiblePlayers, whose last entry is the top card. A fast right fling
 * or selectPlayer animates the top card off and stores its player through PickManager under gwStr;
 * a fast left fling or dismissPlayer sends it to the end of allPlayers instead. After each card
 * leaves, the next deck player is slipped in at the bottom and fanCards restacks the views. The
 * selections bar is rebuilt from PickManager on each change, and once the stored picks reach
 * maxSelections the activity opens SelectionsActivity.
 */
package com.bridatro.starstrikers.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridatro.starstrikers.Application.App;
import com.bridatro.starstrikers.Config.Utils;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.Fragments.PlayerCardBackFragment;
import com.bridatro.starstrikers.Fragments.PlayerCardFrontFragment;
import com.bridatro.starstrikers.Models.PlayerModel;
import com.bridatro.starstrikers.PickManager.PickManager;
import com.bridatro.starstrikers.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class PickerActivity extends BaseActivity {

    /**
     * maxSelections is both the number of slots in the selections bar and the pick limit; it
     * defaults to 7 when the intent lacks it.
     */
    private int gameweekId, maxSelections;
    /**
     * screenWidth is in density-independent units, set in onCreate. originX and originY are where
     * the dragged top card returns on release: originX is read on each touch down, and originY is
     * set by fanCards.
     */
    private float screenWidth = 0.0f, originX, originY;
    /**
     * -1 means the intent carried no entryId; it also turns off pick analytics.
     */
    private int entryId = -1;
    private Context mContext;
    /**
     * Horizontal fling speed, in pixels per second, that picks or dismisses the top card, matching
     * computeCurrentVelocity(1000).
     */
    private int swipeVelocity = 4000;
    /**
     * Per stack index, each card grows by 2.5% and moves up 15 pixels, so index 2 sits at y -30
     * with scale 1.05.
     */
    private float kScaleFactor = 0.025f, kStackOffset = -15.0f;
    private LinearLayout selectionHolder;
    private HorizontalScrollView selectionScroller;
    /**
     * Holds the card views; child order is draw order, so the last child is the top card.
     */
    private RelativeLayout playerHolder;
    /**
     * allPlayers is the deck of players not on screen; visiblePlayers lists the on-screen cards in
     * the same order as playerHolder's children, with the last being the top card.
     */
    private ArrayList<PlayerModel> allPlayers = new ArrayList<>(), visiblePlayers = new ArrayList<>();
    /**
     * The gameweek id as text, the key for every PickManager read and write.
     */
    private String gwStr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);

        gameweekId = getIntent().getIntExtra("gameweekId", 0);
        maxSelections = getIntent().getIntExtra("maxSelections", 7);

        if (getIntent().hasExtra("entryId")) {
            entryId = getIntent().getIntExtra("entryId", -1);
        }

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        // Pixels divided by density, e.g. 1080 px at density 3 gives 360.
        this.screenWidth = (displaymetrics.widthPixels / displaymetrics.density);

        this.mContext = this;

        gwStr = String.format(Locale.US, "%d", gameweekId);

        TextView gameweekLbl = (TextView)findViewById(R.id.gameweekHeader);
        TextView instructionLbl = (TextView)findViewById(R.id.instructionLbl);
        this.selectionHolder = (LinearLayout)findViewById(R.id.selectionHolder);
        this.playerHolder = (RelativeLayout)findViewById(R.id.cardHolder);
        this.selectionScroller = (HorizontalScrollView) findViewById(R.id.selectionScroller);

        gameweekLbl.setText(String.format(Locale.getDefault(),getString(R.string.gameweek), gameweekId));
        instructionLbl.setText(
                String.format(Locale.getDefault(),getString(R.string.pickXPlayersYouThinkWillScore),maxSelections)
        );

        // Picks stored earlier for this gameweek may already fill every slot; then the picker goes
        // straight to the selections screen, and the tutorial is only offered otherwise.
        ArrayList<PlayerModel> picks = PickManager.getInstance().getPicksForGameweek(gwStr);
        if (picks != null && picks.size() == maxSelections) {

            viewSelectionsPressed(null);  //if P1 has already picked everything. Bounce them to the selections page!

        } else {

            if (!Utils.tutorialSeen()) {    //Check if tut has been seen.
                Intent i = new Intent(PickerActivity.this, TutorialActivity.class);
                startActivity(i);
            }

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bar is rebuilt from PickManager on every resume, before the deck is drawn.
        reloadSelectionsView();
        this.updateForNewModelData();
    }

    @Override
    public void updateForNewModelData() {   //1st time this is called, players should be gathered and animated in one by one.

        // An empty deck triggers a fetch and redraw; once drawPlayers fills allPlayers, later
        // calls do nothing.
        if (this.allPlayers.size() == 0) {

            drawPlayers();

        }

    }

    private void drawPlayers() { //Only called while allPlayers is empty.

        // Asks DataModel for this gameweek's selections; when it returns null nothing is drawn,
        // and the deck stays empty so the next updateForNewModelData call tries again.
        HashMap<String,Object> params = new HashMap<>();
        params.put("weekid", this.gameweekId);
        final Map<String,Object> data = (Map<String, Object>) DataModel.getInstance().getData(DataModel.Requests.eSelectionsRequest, params, false);
        if (data != null) {
            // The sels list is turned into PlayerModels in random order.
            this.allPlayers = shufflePlayers((ArrayList<HashMap<String, Object>>) data.get("sels"));

            ArrayList<PlayerModel> playersToRemove = PickManager.getInstance().getPicksForGameweek(gwStr);
            // Players already picked and cards already on screen are both left out of the deck.
            // Each entry removes at most one matching id.
            // A copy, so the cards on screen are not added to the stored picks.
            playersToRemove = playersToRemove == null ? new ArrayList<>() : new ArrayList<>(playersToRemove);
            for (PlayerModel playerModel: this.visiblePlayers) {
                playersToRemove.add(playerModel);
            }

            //Remove players who are already selected, or in the stack from allPlayers.
            for (PlayerModel player: playersToRemove) {
                int playerId = player.getId();
                for (PlayerModel aPlayer: allPlayers) {
                    int aPlayerId = aPlayer.getId();
                    if (aPlayerId == playerId) {
                        // The removal inside the for-each is followed at once by break, so the
                        // loop never steps on over the changed list.
                        allPlayers.remove(aPlayer);
                        break;
                    }
                }
            }

            // Each new card is nudged by 10 units more than the one before, through its top and
            // left margins.
            final int offset = Utils.convertToDisplayMetrics(10);
            // Up to three cards are built; with only two players in the deck, only two are built.
            for (int x=0;x<Math.min(3,this.allPlayers.size());x++) {

                this.visiblePlayers.add(this.allPlayers.get(x));      //Append to visible players.

                FrameLayout layout = new FrameLayout(this);
                layout.setId(this.allPlayers.get(x).getId());
                FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(
                        Utils.convertToDisplayMetrics(this.getResources().getInteger(R.integer.card_width))
                        ,Utils.convertToDisplayMetrics(this.getResources().getInteger(R.integer.card_height))
                        ,Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                layout.setLayoutParams(layoutparams);
                ViewGroup.MarginLayoutParams lpt = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
                lpt.setMargins(offset*x,offset*x,0,0);
                layout.setOnTouchListener(new MyTouchListener());

                playerHolder.addView(layout);
                // Only the card with the highest index, the last one added and so the top of the
                // stack, takes touches; with two cards that is index 1.
                layout.setEnabled((x==Math.min(2,this.allPlayers.size()-1)));   //Enable the last view only.

                PlayerCardFrontFragment pcff = new PlayerCardFrontFragment();
                pcff.playerModel = this.visiblePlayers.get(x);
                // The front fragment is tagged with the player id as text, which is how the touch
                // listener finds the top card's fragment.
                this.getFragmentManager().beginTransaction()
                        .add(layout.getId(), pcff, String.format(Locale.getDefault(), "%d", pcff.playerModel.getId()))
                        .commitAllowingStateLoss();

            }
            this.allPlayers.removeAll(this.visiblePlayers); //Needs to be removed from allPlayers to avoid being addd more than once.

            fanCards();

        }

    }

    /**
     * Drags the card it is attached to, shows the goal or nope label depending on which side of
     * originX the card is on, and picks or dismisses on a fast enough horizontal fling.
     */
    private final class MyTouchListener implements View.OnTouchListener {

        /**
         * dX and dY hold the offset from the finger's raw screen position to the card's position
         * at touch down, so the card keeps its grip point while following the finger. user is true
         * only between a down and the next up or cancel.
         */
        float dX, dY;
        boolean user;
        // One tracker per card, fed every event of a drag, so a fling has a velocity.
        final VelocityTracker mVelocityTracker = VelocityTracker.obtain();

        @Override
        public boolean onTouch(final View view, MotionEvent event) {

            // Looks up the top card's front fragment by its player-id tag; it is null when the
            // card shows a fragment added without a tag, and then the labels are left alone.
            final PlayerCardFrontFragment pcff = (PlayerCardFrontFragment) getFragmentManager().findFragmentByTag(String.format(Locale.getDefault(), "%d",visiblePlayers.get(visiblePlayers.size() - 1).getId()));

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dX = view.getX() - event.getRawX();
                    dY = view.getY() - event.getRawY();
                    // The card rests at its laid-out x, where it springs back to on release.
                    originX = view.getLeft();
                    user = true;
                    mVelocityTracker.clear();
                    mVelocityTracker.addMovement(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Zero duration moves the card straight to the finger.
                    view.animate()
                            .x(event.getRawX() + dX)
                            .y(event.getRawY() + dY)
                            .setDuration(0)
                            .start();

                    //change labels
                    if (pcff != null) {

                        // The Handler is built on the thread running onTouch, and the label change
                        // is posted to it, so the views are changed on that thread after the
                        // current event.
                        Handler mHandler = new Handler();
                        new Thread(new Runnable() {
                            public void run() {
                                mHandler.post(new Runnable() {
                                    public void run() {

                                        // A card more than 20 pixels right of originX shows the
                                        // goal label and one more than 20 pixels left shows nope;
                                        // within that band both are hidden, and both stay hidden
                                        // once user is false.
                                        pcff.goalLbl.setVisibility((view.getX() > originX  + 20 ? user ? View.VISIBLE : View.GONE : View.GONE));
                                        pcff.nopeLbl.setVisibility((view.getX() < originX  - 20 ? user ? View.VISIBLE : View.GONE : View.GONE));

                                    }
                                });
                            }
                        }).start();

                    }

                    if (user) {     //If the event is actually the user dragging the card, determine velocity. Only pick if fast enough.

                        mVelocityTracker.addMovement(event);
                        // Velocity is in pixels per second: e.g. 5000 picks, -5000 dismisses, and
                        // 3000 in either direction does nothing.
                        mVelocityTracker.computeCurrentVelocity(1000);

                        if (mVelocityTracker.getXVelocity() > swipeVelocity) {

                            // Both calls take effect only while picks are below maxSelections; the
                            // card is then animated off the screen.
                            selectPlayer(null);

                        } else if (mVelocityTracker.getXVelocity() < -swipeVelocity) {

                            dismissPlayer(null);

                        }

                    }
                    break;
                // Lifting or cancelling ends the drag and sends the card back, whether or not a
                // fling started a pick or dismissal.
                case MotionEvent.ACTION_UP:
                    user = false;
                    resetPlayerCardPosition(view, pcff);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    user = false;
                    resetPlayerCardPosition(view, pcff);
                    break;
                default:
                    // Other actions are not consumed.
                    return false;
            }
            return true;
        }
    }

    private void resetPlayerCardPosition(View view, final PlayerCardFrontFragment pcff) {   //Resets view position after fling. Also hides visible goal/nope labels.

        // Label hiding is posted to the current thread's queue as in the drag, while the card
        // animates back over 300 ms.
        final Handler mHandler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                mHandler.post(new Runnable() {
                    public void run() {

                        if (pcff != null) {
                            pcff.goalLbl.setVisibility(View.GONE);
                            pcff.nopeLbl.setVisibility(View.GONE);
                        }

                    }
                });
            }
        }).start();

        // x and y are absolute positions, so originX (the laid-out left) and originY (the stack
        // offset from fanCards) put the card back in its stack slot.
        view.animate()
                .x(this.originX)
                .y(this.originY)
                .setDuration(300)
                .start();

    }

    private ArrayList<PlayerModel> shufflePlayers(ArrayList<HashMap<String,Object>> players) {

        ArrayList<PlayerModel> allPlayers;

        // An empty list gives an empty deck; otherwise each map becomes a PlayerModel before the
        // shuffle.
        if (players.size() == 0) {

            allPlayers = new ArrayList<>();

        } else {

            allPlayers = new ArrayList<>();
            for (int x=0;x<players.size();x++) {

                allPlayers.add(new PlayerModel(players.get(x)));

            }

            // Seeding from System.nanoTime makes the order vary between fetches.
            long seed = System.nanoTime();
            Collections.shuffle(allPlayers, new Random(seed));

        }

        return allPlayers;
    }

    private View getTopCard() { //Return the top-most card view.

        // Returns null when playerHolder has no children, which animateCardOut checks for.
        return playerHolder.getChildAt(playerHolder.getChildCount() - 1);

    }

    private void sendPlayerToBackOfStack() {

        // Example: with visiblePlayers [A, B, C] and deck [D, E], dismissing C leaves deck [D, E,
        // C] and stack [A, B]; addNextPlayerToStack then puts D at the bottom, giving [D, A, B]
        // and deck [E, C]. With an empty deck, the dismissed player comes straight back as the
        // bottom card.
        PlayerModel pm = this.visiblePlayers.get(this.visiblePlayers.size() - 1);  //add swiped player to back of deck.
        this.allPlayers.add(pm);
        this.visiblePlayers.remove(pm);

        playerHolder.removeView(getTopCard());

        addNextPlayerToStack();

    }

    /**
     * Takes the first player in allPlayers, when the deck has one. The new card goes to index 0 in
     * both visiblePlayers and playerHolder, so it enters at the bottom and the two lists stay
     * aligned.
     */
    private void addNextPlayerToStack() {
        if (!this.allPlayers.isEmpty()) {
            PlayerModel pm = this.allPlayers.get(0);
            FrameLayout layout = new FrameLayout(mContext);
            layout.setId(pm.getId());
            FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(
                    Utils.convertToDisplayMetrics(this.getResources().getInteger(R.integer.card_width))
                    ,Utils.convertToDisplayMetrics(this.getResources().getInteger(R.integer.card_height))
                    ,Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            layout.setLayoutParams(layoutparams);
            // The new bottom card takes no touches; fanCards enables only the top one.
            layout.setEnabled(false);   //Disable card at index 0.

            PlayerCardFrontFragment pcff = new PlayerCardFrontFragment();
            pcff.playerModel = pm;
            this.getFragmentManager().beginTransaction()
                    .add(layout.getId(), pcff, String.format(Locale.getDefault(), "%d", pcff.playerModel.getId()))
                    .commitAllowingStateLoss();
            this.allPlayers.remove(pm);

            this.visiblePlayers.add(0, pm);   //Insert at position 0.
            this.playerHolder.addView(layout, 0);
        }

        // Restacks even when the deck is empty, so the remaining cards move into their new slots
        // and the new top card gets a listener.
        fanCards();

        ArrayList<PlayerModel> picks = PickManager.getInstance().getPicksForGameweek(gwStr);
        // Checked after every card leaves, so the pick that fills the last slot opens the
        // selections screen.
        if (picks != null && picks.size() == maxSelections) {

            viewSelectionsPressed(null);   //if adding this player will fill selection. Send them straight to the review page

        }

    }

    private void fanCards() {

        // Index 0 is the bottom card; higher indexes are drawn above it, lifted by kStackOffset
        // and enlarged by kScaleFactor per step.
        for (int x=0;x<playerHolder.getChildCount();x++) {
            View playerView = playerHolder.getChildAt(x);
            // The animator starts on its own without start(), with the default duration.
            playerView.animate()
                    .y((x * kStackOffset))
                    .scaleY(1.0f + (x * kScaleFactor))
                    .scaleX(1.0f + (x * kScaleFactor));

            if (x == playerHolder.getChildCount()-1) {  //if top card

                // The top card's stack y becomes the y it returns to after a drag.
                this.originY = (x * kStackOffset);

                playerView.setEnabled(true);
                // A fresh listener gives the card a new VelocityTracker and cleared drag state.
                playerView.setOnTouchListener(new MyTouchListener());

            }

        }

    }

    private void animateCardOut(final boolean playerSelected) {

        View view = getTopCard();

        // The card slides four screen widths right when picked or left when dismissed, e.g. 360 x
        // 4 = 1440 units for a 360-wide screen.
        float f = (playerSelected ? 4.0f : -4.0f);
        Animation translate = new TranslateAnimation(0, this.screenWidth * (f),0,0);
        // Fill-after keeps the card off screen until it is removed in the end callback.
        translate.setFillAfter(true);
        AnimationSet s = new AnimationSet(false);
        s.addAnimation(translate);
        s.setDuration(300);
        s.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (playerSelected) {
                    addPlayerToSelection();
                } else {
                    sendPlayerToBackOfStack();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        if(view != null){
            //Run the animation
            view.startAnimation(s);
        }

    }

    private void deletePressedOnPlayer(int playerId) {  //Called by onClick from DEL on selections bar

        // Only the first stored pick with the given id is removed; that player returns to the end
        // of the deck, not to the stack, and the bar is rebuilt.
        ArrayList<PlayerModel> picks = PickManager.getInstance().getPicksForGameweek(gwStr);

        for (PlayerModel player : picks) {
            int aPlayerId = player.getId();
            if (playerId == aPlayerId) {
                allPlayers.add(player);
                PickManager.getInstance().removePlayerFromPick(aPlayerId, gwStr);
                reloadSelectionsView();
                break;
            }
        }

    }

    private void addPlayerToSelection() {   //ONLY CALLED FROM animate Card out.

        // Order matters: the pick is stored and the bar rebuilt before addNextPlayerToStack, whose
        // full-picks check must see this pick.
        PlayerModel pm = this.visiblePlayers.get(this.visiblePlayers.size() - 1);  //Top card's player moves to selection.
        PickManager.getInstance().addPlayerToPick(pm, gwStr);
        reloadSelectionsView();

        this.visiblePlayers.remove(pm);
        playerHolder.removeView(getTopCard());

        addNextPlayerToStack();

        //Analytics reporting
        if (this.entryId != -1) {
            // Analytics are sent only when an entryId was passed in; the label is the pick count
            // after this pick, e.g. 3.
            ArrayList<PlayerModel> picks = PickManager.getInstance().getPicksForGameweek(gwStr);
            Tracker mTracker = App.getTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("selection")
                    .setAction("make pick")
                    .setLabel(String.format(Locale.getDefault(), "%d", picks.size()))
                    .setValue(1)
                    .build());
        }

    }

    private void reloadSelectionsView() {   //Load all the picked players into the selections bar.

        ArrayList<PlayerModel> selections = PickManager.getInstance().getPicksForGameweek(gwStr);
        // Index of the last filled slot, or 0 when none is filled, used to scroll the bar.
        int lastPick = 0;

        // Every slot up to maxSelections is redrawn, and slots beyond the stored picks get an
        // empty PlayerModel; e.g. with 7 slots and 3 picks, slots 3 to 6 show the numbers 4 to 7
        // and the bar scrolls to slot 2.
        for (int x = 0; x< maxSelections; x++) {

            PlayerModel pm =  new PlayerModel(null);
            if (selections != null && selections.size() > x) {
                pm = selections.get(x);
            }
            addPlayerToSelectionView(pm, x);
            if (! pm.isEmpty()) {
                lastPick = x;
            }

        }

        // The scroll is posted to the main queue rather than run at once, after the replaced slot
        // views have been added.
        final Handler mHandler = new Handler();
        final int finalLastPick = lastPick;
        new Thread(new Runnable() {
            public void run() {
                mHandler.post(new Runnable() {
                    public void run() {
                        selectionScroller.smoothScrollTo(selectionHolder.getChildAt(finalLastPick).getLeft(),0);
                    }
                });
            }
        }).start();

    }

    private void addPlayerToSelectionView(PlayerModel playerModel, int index) { //loads individual player pics into selections bar.

        View player = View.inflate(mContext, R.layout.l_selection_view, new RelativeLayout(mContext));
        // Tagged with its model, the slot view carries the player it shows.
        player.setTag(playerModel);

        final ImageView playerPic = (ImageView)player.findViewById(R.id.selectionPlayerPic);
        ImageButton delBtn = (ImageButton) player.findViewById(R.id.selectionDelBtn);
        TextView selectionNumber = (TextView)player.findViewById(R.id.selectionNumber);

        // Empty slots show their 1-based number instead of a photo and hide the delete button.
        if (playerModel.isEmpty()) {    //if playerModel is an 'empty' playerModel

            delBtn.setVisibility(View.INVISIBLE);
            selectionNumber.setVisibility(View.VISIBLE);
            selectionNumber.setText(String.format(Locale.getDefault(),"%d",index+1));

        } else {

            delBtn.setTag(playerModel.getId()); //Player Id · Used to remove player
            delBtn.setVisibility(View.VISIBLE);
            selectionNumber.setVisibility(View.INVISIBLE);


            // An image load error and an empty image string both fall back to the empty profile
            // drawable, set as the background.
            String pic = playerModel.getImage();
            if (pic.length() > 0) {   //If the img url is valid. (len > 0)
                Picasso.with(mContext)
                        .load(playerModel.getImage())
                        .into(playerPic, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                playerPic.setBackground(ContextCompat.getDrawable(App.getContext(),R.drawable.profile_picture_white_empty));
                            }
                        });
            } else {
                playerPic.setBackground(ContextCompat.getDrawable(App.getContext(),R.drawable.profile_picture_white_empty));
            }

        }

        // Replacing the child at index keeps the bar at exactly one view per slot once each slot
        // has been filled.
        if (selectionHolder.getChildCount() > index) {
            selectionHolder.removeViewAt(index);    //remove the last item listed at this index, if it exists
        }
        selectionHolder.addView(player, index);    //add player view to selections bar at defined index.

    }

    public void flipCardToBack(View v) {

        // The player comes from the tapped view's tag. Replacing the top card's container swaps
        // out the front fragment, and the back fragment is added without a tag.
        PlayerCardBackFragment pcbf = new PlayerCardBackFragment();
        pcbf.playerModel = (PlayerModel)v.getTag();
        this.getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out, R.animator.card_flip_left_in, R.animator.card_flip_left_out)
                .replace(getTopCard().getId(), pcbf)
                .commitAllowingStateLoss();

    }

    public void flipCardToFront(View v) {

        PlayerCardFrontFragment pcff = new PlayerCardFrontFragment();
        pcff.playerModel = (PlayerModel)v.getTag();
        // Mirrors flipCardToBack with the left and right animators swapped, so the card turns the
        // other way.
        this.getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out, R.animator.card_flip_right_in, R.animator.card_flip_right_out)
                .replace(getTopCard().getId(), pcff)
                .commitAllowingStateLoss();
    }

    public void dismissPlayer(View v) {     //Only dismiss if max picks hasn't been reached.

        ArrayList<PlayerModel> picks = PickManager.getInstance().getPicksForGameweek(gwStr);

        // Null means no picks are stored yet, so dismissing is allowed.
        if (picks == null || picks.size() < this.maxSelections) {

            animateCardOut(false);

        }

    }

    public void viewSelectionsPressed(View v) {
        Intent i = new Intent(this, SelectionsActivity.class);
        i.putExtra("maxSelections", maxSelections);
        i.putExtra("gameweekId", gameweekId);
        // entryId is forwarded even when it is the -1 default.
        i.putExtra("entryId", entryId);
        startActivity(i);
    }

    /**
     * Also called with null from a right fling; the view argument is not used.
     */
    public void selectPlayer(View v) {

        ArrayList<PlayerModel> picks = PickManager.getInstance().getPicksForGameweek(gwStr);
        if (picks == null || picks.size() < this.maxSelections) {   // if max picks hasn't been reached.
            animateCardOut(true);
        }

    }

    public void deletePlayerFromSelection(View v) {
        // The tag is the player id Integer set on the delete button in addPlayerToSelectionView.
        int playerId = (Integer)v.getTag();
        deletePressedOnPlayer(playerId);
    }

}
