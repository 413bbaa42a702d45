/*
 * Runs a four-page tutorial in a ViewPager whose page count comes from the TutorialViews enum. The
 * adapter builds each page as a TutorialObjectFragment from its index. Pages 1 and 3 show a count
 * read from the cached home data. Touch swiping is blocked, so tutorialNextBtnPressed advances the
 * pages. Each time a page is selected, its views are revealed one after another by
 * fadeInTutorialViewObjects. tutorialContinueBtnPressed records the tutorial as done and closes
 * it.
 */
package com.bridatro.starstrikers.Activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatro.starstrikers.Config.Utils;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.R;

import java.util.Locale;
import java.util.Map;

public class TutorialActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
    /**
     * Milliseconds added per child index when revealing views: child 0 appears at once and child 2
     * appears after 600 ms.
     */
    private static int       kTutorialAnimDelay = 300;

    /**
     * Each constant's ordinal is a page index, and eMaxTutorialViews must stay last because its
     * ordinal (4) is the page count.
     */
    private enum TutorialViews {
        e1,
        e2,
        e3,
        e4,
        eMaxTutorialViews
    }

    private ViewPager mViewPager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // get the viewpager from xml
        mViewPager = (ViewPager)findViewById(R.id.tutorialPager);
        mViewPager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager()));
        mViewPager.addOnPageChangeListener(this);

        // swallow touches so pages only change through the buttons
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so the pager never sees a drag gesture.
                return true;
            }
        });
    }

    public static class TutorialObjectFragment extends Fragment {
        public static final String ARG_OBJECT = "object";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            Bundle args = getArguments();
            // The stored page index picks the enum constant by ordinal; index 0 gives e1 and index
            // 3 gives e4.
            TutorialViews view = TutorialViews.values()[args.getInt(ARG_OBJECT)];

            View rootView = null;
            switch (view) {
                case e1:
                    rootView = inflater.inflate(R.layout.fragment_tutorial1, container, false);

                    int numSelections = 0;
                    @SuppressWarnings("unchecked")
                    Map<String, Object> aHomeData = (Map)DataModel.getInstance().getData(DataModel.Requests.eHomeRequest, null, false);
                    if (aHomeData != null) {
                        numSelections = (Integer)aHomeData.get("numsel");
                    }

                    TextView t=(TextView)rootView.findViewById(R.id.tutorial1PlayerSelectionMsg);
                    // Inserts the count into the localized template using the device locale, so a
                    // count of 3 appears formatted for that locale.
                    String playerTxt = String.format(Locale.getDefault(), getString(R.string.tutorial1Msg), numSelections);
                    t.setText(playerTxt);

                    // Starts the reveal when the first page's view is built, so the first page
                    // animates without waiting for a page change.
                    fadeInTutorialViewObjects(rootView);
                    break;

                case e2:
                    rootView = inflater.inflate(R.layout.fragment_tutorial2, container, false);
                    break;

                case e3:
                    rootView = inflater.inflate(R.layout.fragment_tutorial3, container, false);

                    numSelections = 0;
                    @SuppressWarnings("unchecked")
                    Map<String, Object> a2HomeData = (Map)DataModel.getInstance().getData(DataModel.Requests.eHomeRequest, null, false);
                    if (a2HomeData != null) {
                        numSelections = (Integer)a2HomeData.get("numsel");
                    }

                    t=(TextView)rootView.findViewById(R.id.tutorial3PlayerSelectionMsg);
                    String signupTxt = String.format(Locale.getDefault(), getString(R.string.tutorial3SignUp), numSelections);
                    t.setText(signupTxt);
                    break;

                case e4:
                    rootView = inflater.inflate(R.layout.fragment_tutorial4, container, false);
                    break;

                // Both of these branches leave rootView null.
                case eMaxTutorialViews:break;
                default:break;
            }

            return rootView;
        }
    }

    public class TutorialPagerAdapter extends FragmentStatePagerAdapter {
        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = new TutorialObjectFragment();
            Bundle args = new Bundle();
            args.putInt(TutorialObjectFragment.ARG_OBJECT, i);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count is 4, one page for each constant before eMaxTutorialViews.
            return TutorialViews.eMaxTutorialViews.ordinal();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The titles read OBJECT 0 to OBJECT 3.
            return "OBJECT " + position;
        }
    }


    /**
     * Schedules each child of the group to become visible after 300 ms times its index, then
     * recurses into non-empty child groups. Nested delays restart at 0, so the third child of the
     * root and the third child inside it both appear at 600 ms. A null view returns at once.
     */
    public static void fadeInTutorialViewObjects(final View aView) {
        if (aView == null) {
            return;
        }

        for (int index=0; index < ((ViewGroup) aView).getChildCount(); ++index) {
            final View nextChild = ((ViewGroup) aView).getChildAt(index);

            // Each Handler posts to the calling thread's looper, so the visibility changes run on
            // the UI thread when this is called from fragment or pager callbacks.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextChild.setVisibility(View.VISIBLE);
                }
            }, 	kTutorialAnimDelay * index);


            // Recursively call this method if the child is a viewgroup
            // AND there are actually children to process
            if (nextChild instanceof ViewGroup && ((ViewGroup)nextChild).getChildCount() > 0) {
                fadeInTutorialViewObjects(nextChild);
            }
        }

    }

    private View getActiveView() {
        int index = mViewPager.getCurrentItem();
        TutorialPagerAdapter adapter = (TutorialPagerAdapter)mViewPager.getAdapter();
        // Asks the adapter for the fragment at the current position; its view can be null if not
        // yet created, which the fade method ignores.
        Fragment fragment=(Fragment)adapter.instantiateItem(mViewPager, index);
        return fragment.getView();
    }

    public void tutorialNextBtnPressed(View v) {
        // Asks for the next page with a smooth scroll; ViewPager keeps the index within the page
        // count on the last page.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1, true);
    }

    public void tutorialContinueBtnPressed(View v) {
        // Records completion before finishing, so the tutorial status is stored even though the
        // activity then closes.
        Utils.updateTutorialStatus(true);
        finish();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Replays the staggered reveal on the newly shown page each time the selection changes.
        fadeInTutorialViewObjects(getActiveView());

    }
}
