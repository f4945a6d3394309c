/*
 * Shows one of nine numbered guide pages as a scrolling list of labelled text sections. onCreate
 * reads the theme setting and applies it and the font style before any view exists, then lays the
 * window out edge to edge, sets up a fixed toolbar with a white back arrow, and binds an empty
 * list to the adapter. openInfo then fills that same list from string resources chosen by the
 * "INDEX" intent extra and tells the adapter to redraw. The activity and adapter share one
 * ArrayList, so it must be changed in place and not replaced. Items may carry words that the
 * adapter passes on to be made bold.
 */
package scd.atools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

public class InfoActivity extends AppCompatActivity {

    /**
     * Opened in onCreate; only the theme value is read from it here.
     */
    private SharedPreferences mPrefs;

    /**
     * Guide number from the launching intent; 0 to 8 select a guide, and any other value leaves
     * the list empty.
     */
    private int mIndex;

    /**
     * Shared by reference with mListAdapter, so openInfo clears and refills this object instead of
     * assigning a new list.
     */
    private ArrayList<InfoItem> mItemList;
    private InfoListAdapter mListAdapter;

    private ListView mListView;

    protected View.OnClickListener btn_OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //presets
        mPrefs = getSharedPreferences("AT_V2_preferences", MODE_PRIVATE);
        // A stored theme value of 1 or more selects the dark theme; a missing key reads as 0, the
        // light theme.
        boolean darkTheme = mPrefs.getInt("AT_theme", 0) >= 1;
        // Theme and font style are set before super.onCreate and setContentView so the inflated
        // views are built with them.
        if (darkTheme)
            setTheme(R.style.AppThemeDark);
        else
            setTheme(R.style.AppTheme);
        TextConfig.applyFontStyle(this);

        super.onCreate(savedInstanceState);

        //layout
        setContentView(R.layout.activity_info);
        // Must follow setContentView, because it looks up the coordinator and toolbar views by id.
        handleEdgeToEdge();

        // set background
        View layout = findViewById(R.id.coordinator);
        layout.setBackgroundResource(darkTheme ? R.drawable.background_dark : R.drawable.background);

        // guide index
        Intent intent = getIntent();
        // Falls back to guide 0 when the extra is absent.
        mIndex = intent.getIntExtra("INDEX", 0);

        //setup toolbar
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        initializeToolbar(toolbar);
        // Needs the support action bar that initializeToolbar has just installed, so this order
        // must hold.
        setToolbarHomeIndicator();
        expandToolbar();
        // Clearing the scroll flags pins the app bar while the list scrolls.
        allowToolbarScroll(toolbar, false);
        // Replaces the app name set by initializeToolbar; openInfo overwrites it again for indexes
        // 0 to 8.
        setTitle(R.string.ai_title);

        //setup list
        mListView = (ListView)findViewById(R.id.listView);
        mItemList = new ArrayList<InfoItem>();
        // The adapter receives the same list object that openInfo later fills.
        mListAdapter = new InfoListAdapter(this, mItemList);
        mListView.setAdapter(mListAdapter);

        //setup data
        openInfo(mIndex);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     * UTILITY FUNCTIONS
     */


    private void handleEdgeToEdge() {
        //draw behind system bars
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Apply insets to the root layout
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.coordinator), (v, insets) -> {
            // Runs whenever insets reach the coordinator; only navigation bar, display cutout and
            // keyboard insets are read, and the status bar height comes from LibUtil instead.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());

            int topPadding = LibUtil.getStatusBarHeight(this);
            // The app bar grows by the status bar height and the toolbar is pushed down by the
            // same amount, so the bar's background reaches under the status bar while its content
            // sits below it; e.g. 24 and 56 give a bar of 80 with the toolbar at top margin 24.
            int appBarHeight = LibUtil.getToolbarHeight(this) + topPadding;
            View appBar = findViewById(R.id.appBarLayout);
            CoordinatorLayout.LayoutParams appLayout = new CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT, appBarHeight);
            appBar.setLayoutParams(appLayout);
            View toolbar = findViewById(R.id.toolbar);
            AppBarLayout.LayoutParams toolLayout = (AppBarLayout.LayoutParams)toolbar.getLayoutParams();
            toolLayout.topMargin = topPadding;
            toolbar.setLayoutParams(toolLayout);

            View root = findViewById(R.id.root_layer);
            // Side insets mean the navigation bar sits left or right; the coordinator then takes
            // both bar and cutout widths and the inner layer needs none. Bottom padding is the
            // larger of navigation bar and keyboard, e.g. 48 and 300 give 300.
            if (systemBars.left > 0 || systemBars.right > 0) {
                // horizontal navigation
                v.setPadding(
                        systemBars.left + cutout.left,
                        0,
                        systemBars.right + cutout.right,
                        Math.max(systemBars.bottom, keyboard.bottom)
                );
                root.setPadding(0, 0, 0, 0);
                root.setBackgroundColor(Color.TRANSPARENT);
            }
            else {
                // vertical navigation
                v.setPadding(
                        systemBars.left,
                        0,
                        systemBars.right,
                        Math.max(systemBars.bottom, keyboard.bottom)
                );
                // With the navigation bar at the bottom, cutout insets go on the inner layer
                // instead, and its black background fills those strips.
                root.setPadding(cutout.left, 0, cutout.right, 0);
                root.setBackgroundColor(Color.BLACK);
            }

            // Insets are returned unconsumed so child views still receive them.
            return insets;
        });
    }

    /**
     * Installs the toolbar as the support action bar with white title text;
     * setToolbarHomeIndicator depends on this having run.
     */
    public void initializeToolbar(Toolbar toolbar) {
        Toolbar toolbarView = (Toolbar)findViewById(R.id.toolbar);
        toolbarView.setTitleTextColor(rColor(android.R.color.white));
        setSupportActionBar(toolbarView);
        setTitle(getString(R.string.app_name));
    }

    public void collapseToolbar() {
        AppBarLayout appBarLayout = (AppBarLayout)findViewById(R.id.appBarLayout);
        appBarLayout.setExpanded(false, true);
    }

    public void expandToolbar() {
        AppBarLayout appBarLayout = (AppBarLayout)findViewById(R.id.appBarLayout);
        appBarLayout.setExpanded(true, true);
    }

    /**
     * SCROLL with ENTER_ALWAYS lets the bar scroll away with the content and come back on any
     * upward scroll; 0 keeps it fixed. The cast assumes the toolbar's parent is an AppBarLayout.
     */
    public void allowToolbarScroll(Toolbar toolbar, boolean allowScroll) {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams)toolbar.getLayoutParams();
        if (allowScroll) {
            int flags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS;
            params.setScrollFlags(flags);
        } else {
            params.setScrollFlags(0);
        }
    }

    public void setToolbarHomeIndicator() {
        Drawable upArrow = rDrawable(R.drawable.ic_back_arrow_alpha);
        // The arrow drawable is tinted white so it matches the title colour on either theme.
        upArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow acts like the back button.
        if (id==android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
     * HELPER FUNCTIONS
     */

    public void openInfo(int index) {
        // Each guide adds sections in the order overview, description, controls, more info, with
        // bold-word arrays on description and controls; guide 8 has no controls section. An index
        // outside 0 to 8 matches no case, so the list ends up empty and the title is left
        // unchanged.
        ArrayList<InfoItem> items = new ArrayList<InfoItem>();

        //get string setup
        switch(index) {
            case 0:
                setTitle(R.string.guide_fm_title);
                items.add(new InfoItem(rString(R.string.guide_overview), rString(R.string.guide_fm_00)));
                items.add(new InfoItem(rString(R.string.guide_descript), rString(R.string.guide_fm_01), rArray(R.array.guide_fm_01_bold)));
                items.add(new InfoItem(rString(R.string.guide_controls), rString(R.string.guide_fm_02), rArray(R.array.guide_fm_02_bold)));
                items.add(new InfoItem(rString(R.string.guide_moreinfo), rString(R.string.guide_fm_03)));
                break;
            case 1:
                setTitle(R.string.guide_tm_title);
                items.add(new InfoItem(rString(R.string.guide_overview), rString(R.string.guide_tm_00)));
                items.add(new InfoItem(rString(R.string.guide_descript), rString(R.string.guide_tm_01), rArray(R.array.guide_tm_01_bold)));
                items.add(new InfoItem(rString(R.string.guide_controls), rString(R.string.guide_tm_02), rArray(R.array.guide_tm_02_bold)));
                items.add(new InfoItem(rString(R.string.guide_moreinfo), rString(R.string.guide_tm_03)));
                break;
            case 2:
                setTitle(R.string.guide_am_title);
                items.add(new InfoItem(rString(R.string.guide_overview), rString(R.string.guide_am_00)));
                items.add(new InfoItem(rString(R.string.guide_descript), rString(R.string.guide_am_01), rArray(R.array.guide_am_01_bold)));
                items.add(new InfoItem(rString(R.string.guide_controls), rString(R.string.guide_am_02), rArray(R.array.guide_am_02_bold)));
                items.add(new InfoItem(rString(R.string.guide_moreinfo), rString(R.string.guide_am_03)));
                break;
            case 3:
                setTitle(R.string.guide_sm_title);
                items.add(new InfoItem(rString(R.string.guide_overview), rString(R.string.guide_sm_00)));
                items.add(new InfoItem(rString(R.string.guide_descript), rString(R.string.guide_sm_01), rArray(R.array.guide_sm_01_bold)));
                items.add(new InfoItem(rString(R.string.guide_controls), rString(R.string.guide_sm_02), rArray(R.array.guide_sm_02_bold)));
                items.add(new InfoItem(rString(R.string.guide_moreinfo), rString(R.string.guide_sm_03)));
                break;
            case 4:
                setTitle(R.string.guide_st_title);
                items.add(new InfoItem(rString(R.string.guide_overview), rString(R.string.guide_st_00)));
                items.add(new InfoItem(rString(R.string.guide_descript), rString(R.string.guide_st_01), rArray(R.array.guide_st_01_bold)));
                items.add(new InfoItem(rString(R.string.guide_controls), rString(R.string.guide_st_02), rArray(R.array.guide_st_02_bold)));
                items.add(new InfoItem(rString(R.string.guide_moreinfo), rString(R.string.guide_st_03)));
                break;
            case 5:
                setTitle(R.string.guide_sa_title);
                items.add(new InfoItem(rString(R.string.guide_overview), rString(R.string.guide_sa_00)));
                items.add(new InfoItem(rString(R.string.guide_descript), rString(R.string.guide_sa_01), rArray(R.array.guide_sa_01_bold)));
                items.add(new InfoItem(rString(R.string.guide_controls), rString(R.string.guide_sa_02), rArray(R.array.guide_sa_02_bold)));
                items.add(new InfoItem(rString(R.string.guide_moreinfo), rString(R.string.guide_sa_03)));
                break;
            case 6:
                setTitle(R.string.guide_gm_title);
                items.add(new InfoItem(rString(R.string.guide_overview), rString(R.string.guide_gm_00)));
                items.add(new InfoItem(rString(R.string.guide_descript), rString(R.string.guide_gm_01), rArray(R.array.guide_gm_01_bold)));
                items.add(new InfoItem(rString(R.string.guide_controls), rString(R.string.guide_gm_02), rArray(R.array.guide_gm_02_bold)));
                items.add(new InfoItem(rString(R.string.guide_moreinfo), rString(R.string.guide_gm_03)));
                break;
            case 7:
                setTitle(R.string.guide_cm_title);
                items.add(new InfoItem(rString(R.string.guide_overview), rString(R.string.guide_cm_00)));
                items.add(new InfoItem(rString(R.string.guide_descript), rString(R.string.guide_cm_01), rArray(R.array.guide_cm_01_bold)));
                items.add(new InfoItem(rString(R.string.guide_controls), rString(R.string.guide_cm_02), rArray(R.array.guide_cm_02_bold)));
                items.add(new InfoItem(rString(R.string.guide_moreinfo), rString(R.string.guide_cm_03)));
                break;
            case 8:
                setTitle(R.string.guide_dt_title);
                items.add(new InfoItem(rString(R.string.guide_overview), rString(R.string.guide_dt_00)));
                items.add(new InfoItem(rString(R.string.guide_descript), rString(R.string.guide_dt_01), rArray(R.array.guide_dt_01_bold)));
                items.add(new InfoItem(rString(R.string.guide_moreinfo), rString(R.string.guide_dt_03)));
                break;
        }

        //re-add items
        mItemList.clear();
        // Items are collected first and then copied into the shared list in one step;
        // notifyDataSetChanged is what makes the ListView redraw with them.
        mItemList.addAll(items);
        mListAdapter.notifyDataSetChanged();

    }

    private String rString(int id) {
        return getResources().getString(id);
    }

    private String[] rArray(int id) {
        return getResources().getStringArray(id);
    }

    private Drawable rDrawable(int id) {
        return ContextCompat.getDrawable(this, id);
    }

    private int rColor(int id) {
        return ContextCompat.getColor(this, id);
    }

    /*
     * CLASSES
     */

    public static class InfoListAdapter extends BaseAdapter {

        private final Context mContext;
        private final List<InfoItem> mItemList;

        /**
         * Base paddings from the item layout, read once from the first view built; -1 marks them
         * as not read yet.
         */
        private int padTop   = -1;
        private int padBtm   = -1;
        private int padStr   = -1;
        private int padEnd   = -1;

        public InfoListAdapter(Context context, List<InfoItem> list) {
            mContext = context;
            mItemList = list;
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            InfoItem item = mItemList.get(position);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_info_custom, null);
            }
            else {
                view = convertView;
            }

            // Reading only once keeps the doubled padding later set on the first and last rows
            // from being taken as the base.
            if (padTop<0) {
                padTop = view.getPaddingTop();
                padBtm = view.getPaddingBottom();
                padStr = view.getPaddingStart();
                padEnd = view.getPaddingEnd();
            }

            // Background and click listener are reset because the view may be recycled from
            // another row.
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setOnClickListener(null);
            // First row gets twice the base top padding, last row twice the bottom, e.g. a base of
            // 8 becomes 16. In a one-item list only the top is doubled, since position 0 is tested
            // first. Each branch sets all four sides, so a recycled row loses its old padding.
            if (position==0)                        view.setPadding(padStr, padTop*2, padEnd, padBtm);
            else if (position==(mItemList.size()-1))   view.setPadding(padStr, padTop, padEnd, padBtm*2);
            else                                    view.setPadding(padStr, padTop, padEnd, padBtm);

            TextView  label   = (TextView)view.findViewById(R.id.item_label);
            label.setText(item.getLabel().toUpperCase());

            CustomTextView content = (CustomTextView)view.findViewById(R.id.item_content);
            String[] bold = item.getBold();
            // Items without bold words get plain text; otherwise every bold word is handed to
            // makeBold before the text is set through setTextWithLink.
            if (bold==null) {
                content.setText(item.getText());
            }
            else {
                for (String b : bold) {
                    content.makeBold(b);
                }
                content.setTextWithLink(item.getText());
            }

            // Records the position the item was last drawn at.
            item.setPosition(position);

            return view;
        }

    }

    /**
     * One guide section: heading, body text and optional bold words, plus the row position written
     * by the adapter.
     */
    public static class InfoItem {

        private String label;
        private String text;
        private String[] bold;

        private int position;

        /**
         * An empty bold array is kept as null, so items built without bold words take the
         * adapter's plain-text path.
         */
        public InfoItem(String label, String text, String... bold) {
            this.label = label;
            this.text = text;
            if (bold!=null && bold.length>0)
                this.bold = bold;
        }

        public String getLabel() {        return label;        }
        public void setLabel(String label) {                    this.label = label; }

        public String getText() {        return text;        }
        public void setText(String text) {                    this.text = text; }

        public String[] getBold() {        return bold;        }
        public void setBold(String[] bold) {                    this.bold = bold; }

        public int getPosition() {        return position;        }
        public void setPosition(int position) {                    this.position = position; }

    }

}
