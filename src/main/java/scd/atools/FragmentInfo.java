/*
 * Shows an information screen as an expandable list whose groups and children come from string
 * arrays. In the second and third groups, only the first child is used, and it is turned into a
 * Spannable with a tappable phrase. While this screen is shown, initialize turns off sliding of
 * the right navigation drawer, and onDestroy turns it back on. Child taps in group 5 start a
 * tutorial activity, and taps in group 6 open a guide in the right drawer. The group indicator is
 * placed near the right edge, and its position is worked out again on each configuration change.
 */
package scd.atools;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.LinkedHashMap;

public class FragmentInfo extends Fragment {

    private ActivityMain activityMain;
    private View mRootView;
    private ExpandableListView mExpandableList;

    /**
     * Takes no arguments, because the content comes entirely from resources.
     */
    public static FragmentInfo newInstance() {
        FragmentInfo fragmentInfo = new FragmentInfo();
        return fragmentInfo;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be ActivityMain, or this cast throws ClassCastException.
        activityMain = (ActivityMain) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_list_expandable, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initialize();
        setHasOptionsMenu(true);
    }

    public void initialize(){
        activityMain.expandToolbar();
        activityMain.hideSearchbox();
        activityMain.collapseFabMenu();
        activityMain.hideFabMenu();
        activityMain.hideFabSingle();
        activityMain.hideBottomBar();
        // The toolbar is held fixed here, whereas FragmentFilesys lets it scroll.
        activityMain.allowToolbarScroll(false);

        setTitle(rString(R.string.info_title));

        FragmentNavigationDrawerRight navDrawerRight = activityMain.getNavigationDrawerRight();
        // Drawer sliding stays off while this fragment exists, and onDestroy undoes this.
        navDrawerRight.setSlidingEnabled(false);

        populateExpandableList();
    }

    @Override
    public void onDestroy() {
        // Guarded because activityMain is set only in onAttach.
        if(activityMain != null){
            FragmentNavigationDrawerRight navDrawerRight = activityMain.getNavigationDrawerRight();
            navDrawerRight.setSlidingEnabled(true);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // mExpandableList is null until populateExpandableList runs. The bounds are rebuilt from
        // the new screen width, so for example a width of 1080 px at density 3 gives 930 to 1050.
        if (mExpandableList != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            activityMain.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            // Before API 18, the absolute setter is used; from API 18 on, the relative one is
            // used.
            if (Build.VERSION.SDK_INT < 18) {
                mExpandableList.setIndicatorBounds(width - dipToPix(50), width - dipToPix(10));
            } else {
                mExpandableList.setIndicatorBoundsRelative(width - dipToPix(50), width - dipToPix(10));
            }
        }
    }

    public void setTitle(String title) {
        activityMain.setTitle(title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            // Returning false leaves the list's default expand and collapse behaviour in place.
            return false;
        }
    };

    public ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // Positions 5 and 6 are the sixth and seventh groups, filled from info_group6_childs
            // and info_group7_childs. Taps in other groups do nothing, yet they are still reported
            // as handled.
            switch (groupPosition) {
            case 5:
                showTutorial(childPosition);
                break;
            case 6:
                showHelp(childPosition);
            }
            return true;
        }
    };

    public void populateExpandableList() {
        String[] groups = getResources().getStringArray(R.array.info_groups);
        String[] group1Childs = getResources().getStringArray(R.array.info_group1_childs);
        String[] group2Childs = getResources().getStringArray(R.array.info_group2_childs);
        String[] group3Childs = getResources().getStringArray(R.array.info_group3_childs);
        String[] group4Childs = getResources().getStringArray(R.array.info_group4_childs);
        String[] group5Childs = getResources().getStringArray(R.array.info_group5_childs);
        String[] group6Childs = getResources().getStringArray(R.array.info_group6_childs);
        String[] group7Childs = getResources().getStringArray(R.array.info_group7_childs);

        // Only element 0 of group2Childs and group3Childs is used. If the link phrase doesn't
        // appear in that text, setLink adds no span.
        Spannable t0 = setLink(group2Childs[0], "Rate 5 stars", new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Failures such as having no activity that can handle the intent are ignored.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=scd.atools"));
                    startActivity(intent);
                } catch (Exception e) {
                    // continue
                }
            }
        });
        Spannable t1 = setLink(group3Childs[0], "AT Privacy Policy", new ClickableSpan() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://www.developer.example/app_policy/atf_privacy_policy.html"));
                    startActivity(intent);
                } catch (Exception e) {
                    // continue
                }
            }
        });
        // Wrapped as Object[] so that every map value has one type, holding either String or
        // Spannable children for ExpandableListAdapter.
        Object[] group2ChildsObj = new Spannable[]{t0};
        Object[] group3ChildsObj = new Spannable[]{t1};

        // LinkedHashMap keeps insertion order, so the groups appear in array order; two identical
        // group titles would merge into one entry.
        LinkedHashMap<String, Object[]> items = new LinkedHashMap<>();
        items.put(groups[0], group1Childs);
        items.put(groups[1], group2ChildsObj);
        items.put(groups[2], group3ChildsObj);
        items.put(groups[3], group4Childs);
        items.put(groups[4], group5Childs);
        items.put(groups[5], group6Childs);
        items.put(groups[6], group7Childs);

        ExpandableListAdapter adapter = new ExpandableListAdapter(activityMain, items);
        mExpandableList = (ExpandableListView) mRootView.findViewById(R.id.expandable_list);
        mExpandableList.setAdapter(adapter);
        mExpandableList.setOnGroupClickListener(groupClickListener);
        mExpandableList.setOnChildClickListener(childClickListener);
        DisplayMetrics metrics = new DisplayMetrics();
        activityMain.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        if (Build.VERSION.SDK_INT < 18) {
            mExpandableList.setIndicatorBounds(width-dipToPix(50), width-dipToPix(10));
        } else {
            mExpandableList.setIndicatorBoundsRelative(width-dipToPix(50), width-dipToPix(10));
        }
    }

    private void showTutorial(int childPosition) {
        Intent intent = new Intent(activityMain, ActivityTutorial.class);
        // Only child 1 adds a TAG extra; any other child starts the tutorial without one.
        switch (childPosition) {
        case 1:
            intent.putExtra("TAG", "COPY-CUT-PASTE");
            break;
        }
        activityMain.startActivity(intent);
    }

    private void showHelp(int childPosition) {
        FragmentNavigationDrawerRight navDrawerRight = activityMain.getNavigationDrawerRight();
        // The child position is passed straight through as the guide index.
        navDrawerRight.openATGuide(childPosition);
    }

    /**
     * Searches from start and moves one character past each match, so overlapping matches are
     * found; for example, "aa" in "aaa" matches at 0 and 1. An empty str ends the loop at once
     * because of the len > 0 test, and the text is returned without spans.
     */
    public Spannable setLink(String text, String str, ClickableSpan clickSpan) {
        Spannable temp = SpannableStringBuilder.valueOf(text);
        int len = str.length();
        int start = 0;
        while (true) {
            int i = text.indexOf(str, start);
            if (i >= 0 && len > 0){
                temp.setSpan(clickSpan, i, i+len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = i+1;
            } else {
                break;
            }
        }
        return temp;
    }

    /**
     * Uses the same search as setLink, but also sets LinkMovementMethod so that the spans react to
     * taps. The text is set when the loop ends, even when nothing matched.
     */
    public void setTextWithLink(TextView tv, String text, String str, ClickableSpan clickSpan) {
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        Spannable temp = SpannableStringBuilder.valueOf(text);
        int len = str.length();
        int start = 0;
        while (true) {
            int i = text.indexOf(str, start);
            if (i >= 0 && len > 0){
                temp.setSpan(clickSpan, i, i+len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = i+1;
            } else {
                tv.setText(temp);
                break;
            }
        }
    }

    public int dipToPix(int dip) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, dm);
    }

    private String rString(int resId) {
        // Returns null once the fragment is detached.
        return (isAdded()) ? activityMain.getResources().getString(resId) : null;
    }

}
