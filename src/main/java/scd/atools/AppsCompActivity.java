/*
 * Lists the services, content providers, receivers and activities of one package and lets the user
 * check entries and flip each checked component between enabled and disabled. The package name
 * comes from the "APKINFO" intent extra. A background thread builds one AppItem per component and
 * posts each to a main-looper handler, which appends it to mItemList and refreshes the adapter. A
 * final message ends loading and rebuilds the title and bottom bar. Applying changes runs a second
 * worker thread that issues root shell "pm enable/disable" commands, reports progress to a dialog
 * through another handler, then reloads the list so the shown states match the new settings.
 */
package scd.atools;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

public class AppsCompActivity extends AppCompatActivity {

    // Activity modes
    public static final int AM_MODE_CP = 6;
    /**
     * Running total of items whose checked flag is true. itemLongClick adds or subtracts one,
     * selectAll sets it to the list size and deselectAll sets it to zero. A value of zero makes
     * Back leave the screen and makes prepareBottomBar hide the bar.
     */
    private int mCheckedCount = 0;
    /**
     * Written on the main thread by the Stop button and read by the worker loop in doSetComponents
     * before each command, hence volatile. Stop only takes effect before the next component; a
     * command already running finishes.
     */
    private volatile boolean mStopAction = false;
    /**
     * Set to true when loadAppComponents starts and back to false when the loader's completion
     * message arrives.
     */
    private boolean mIsLoading = false;

    /**
     * The same list instance is handed to the adapter, so adds and clears here show after
     * notifyDataSetChanged. All changes to it happen on the main thread, including the adds posted
     * by the loader thread.
     */
    private List<AppItem> mItemList;
    private AppsRecyclerAdapter mRecyclerAdapter;
    private RecyclerView mRecyclerView;

    /**
     * Semicolon-separated fields from the intent extra. Only the package name at index 1 drives
     * loading.
     */
    private String[] mApkInfo;

    private SharedPreferences mPrefs;
    private Toolbar mToolbar;
    private ButtonBar mBottomBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Also read by applyMenuItemTint to decide whether menu icons are tinted.
        mPrefs = getSharedPreferences("AT_V2_preferences", MODE_PRIVATE);
        // set theme
        int themeIndex = mPrefs.getInt("AT_theme", 0);
        boolean glass = mPrefs.getBoolean("AT_glass", false);
        // Any stored index of 1 or more becomes 1 and picks the dark theme; for example, a stored
        // 3 gives 1. Zero or a negative value gives the light theme.
        themeIndex = themeIndex >= 1 ? 1 : 0;
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it.
        setTheme(themeIndex != 0 ? R.style.AppThemeDark : R.style.AppTheme);
        // set font style
        TextConfig.applyFontStyle(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps_comp);
        // Must run after setContentView, because it looks up the coordinator, app bar, toolbar and
        // root layer views.
        handleEdgeToEdge();
        findViewById(R.id.coordinator).setBackgroundResource(
                themeIndex != 0 ? R.drawable.background_dark : R.drawable.background);

        initializeToolbar();
        setToolbarHomeIndicator();
        expandToolbar();
        // Clearing the scroll flags keeps the toolbar pinned while the list scrolls.
        allowToolbarScroll(mToolbar, false);
        if (glass) // set selected theme to popup context
            mToolbar.setPopupTheme(themeIndex != 0 ? R.style.PopupMenuTransparencyDark : R.style.PopupMenuTransparency);
        initializeBottomBar();
        if (glass) getBottomBar().setBackgroundColor(0xDF103C54);
        // Only works after initializeToolbar, since the overridden setTitle writes to the support
        // action bar.
        setTitle(R.string.am_cpn_titl);

        Intent intent = getIntent();
        String intentStr = intent.getStringExtra("APKINFO");
        // The extra must be present and hold at least four ';'-separated fields, or these lines
        // throw before anything is shown.
        mApkInfo = intentStr.split(";");
        String apkName = mApkInfo[0];
        String packageName = mApkInfo[1];
        String apkPath = mApkInfo[2];
        String dataDir = mApkInfo[3];

        mItemList = new ArrayList<AppItem>();
        // Building the adapter with AM_MODE_CP and the shared list means rows are drawn from
        // mItemList as it fills.
        mRecyclerAdapter = new AppsRecyclerAdapter(mItemList, AM_MODE_CP);
        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mRecyclerAdapter);
        mRecyclerAdapter.setOnItemClickListener(recyclerItemClickListener);
        mRecyclerAdapter.setOnItemLongClickListener(recyclerItemLongClickListener);
        mRecyclerView.addOnScrollListener(recyclerScrollListener);
        mRecyclerAdapter.changeCheckedColorMode(true);

        // initialize fast scroller
        RecyclerViewFastScroller fastScroller = findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(mRecyclerView);
        // The fast scroller needs its own scroll listener, in addition to recyclerScrollListener,
        // to follow list movement.
        mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

        boolean enableRoot = mPrefs.getBoolean("AT_root", false);
        // Opens the shell before loading. setComponents later refuses to run commands unless
        // LibFile.ROOT is set.
        LibFile.shOpen(enableRoot);
        loadAppComponents(packageName);
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With items checked, the first Back press only clears the selection; a second press
        // leaves the activity.
        if (mCheckedCount > 0) {
            deselectAll();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // checks the orientation of the screen
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            invalidateOptionsMenu();
            prepareBottomBar();
        }
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            invalidateOptionsMenu();
            prepareBottomBar();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Sends every title to the toolbar set up as the support action bar.
        // Activity.setTitle(int) resolves the text and lands here as well.
        getSupportActionBar().setTitle(title);
    }

    private void handleEdgeToEdge() {
        // The window now draws behind the system bars, so the listener below supplies all padding
        // itself.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View root = findViewById(R.id.coordinator);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
            Insets navBars = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            Insets display = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            int barH = LibUtil.getStatusBarHeight(this);
            int toolbarH = LibUtil.getToolbarHeight(this);
            // The app bar height is the toolbar height plus the status bar height. For example, a
            // toolbar of 168 and a status bar of 72 give an app bar of 240.
            int totalH = toolbarH + barH;

            View appBarLayout = findViewById(R.id.appBarLayout);
            CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT, totalH);
            appBarLayout.setLayoutParams(layoutParams);

            View toolbar = findViewById(R.id.toolbar);
            AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            // Moving the toolbar down by the status bar height keeps its content below the status
            // bar, while the app bar background still extends under it.
            toolbarParams.topMargin = barH;
            toolbar.setLayoutParams(toolbarParams);

            View rootLayer = findViewById(R.id.root_layer);
            // When navigation bars sit on the sides, the root takes side padding for the bars and
            // the cutout, and the root layer stays unpadded and transparent. Otherwise the root
            // layer's padding covers the cutout and its black fill shows behind it.
            if (navBars.left > 0 || navBars.right > 0) {
                v.setPadding(navBars.left + display.left, 0, navBars.right + display.right,
                        Math.max(navBars.bottom, ime.bottom));
                rootLayer.setPadding(0, 0, 0, 0);
                rootLayer.setBackgroundColor(Color.TRANSPARENT);
            } else {
                v.setPadding(navBars.left, 0, navBars.right, Math.max(navBars.bottom, ime.bottom));
                rootLayer.setPadding(display.left, 0, display.right, 0);
                rootLayer.setBackgroundColor(Color.BLACK);
            }
            // The insets are returned unconsumed, so child views can still read them.
            return windowInsets;
        });
    }

    /**
     * Menu options
     */
    public void initializeToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitleTextColor(rColor(android.R.color.white));
        setSupportActionBar(mToolbar);
        // onCreate replaces this app-name title with the component screen title right afterwards.
        setTitle(getString(R.string.app_name));
    }

    public void collapseToolbar() {
        AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
        appBarLayout.setExpanded(false, true);
    }

    public void expandToolbar() {
        AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
        appBarLayout.setExpanded(true, true);
    }

    public void allowToolbarScroll(Toolbar toolbar, boolean enabled) {
        // The cast needs the toolbar's parent to be an AppBarLayout.
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        if (enabled) {
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        } else {
            params.setScrollFlags(0);
        }
    }

    public void setToolbarHomeIndicator() {
        Drawable drawable = rDrawable(R.drawable.ic_back_arrow_alpha);
        // SRC_ATOP with white recolors the arrow's visible pixels and keeps its alpha.
        drawable.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_apps_comp, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Tinting runs on every menu rebuild, which invalidateOptionsMenu triggers during loading
        // and on rotation.
        applyMenuItemTint(menu);
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The up arrow goes through onBackPressed, so it clears a selection before it leaves.
            onBackPressed();
            return true;
        }
        if (id == R.id.action_selectall) {
            selectAll();
            return true;
        }
        if (id == R.id.action_deselect) {
            deselectAll();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void applyMenuItemTint(Menu menu) {
        int themeIndex = mPrefs.getInt("AT_theme", 0);
        // Icons are forced to white only when the stored index is exactly 1. mutate keeps the tint
        // from reaching other users of the same drawable. Exceptions, such as a missing item or
        // icon, are swallowed so the menu still appears.
        if (themeIndex == 1) {
            try {
                menu.findItem(R.id.action_selectall).getIcon().mutate().setTint(Color.WHITE);
                menu.findItem(R.id.action_deselect).getIcon().mutate().setTint(Color.WHITE);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Bottom bar
     */
    public void initializeBottomBar() {
        mBottomBar = findViewById(R.id.bottom_bar);
    }

    public void showBottomBar() {
        mBottomBar.setVisibility(View.VISIBLE);
    }

    public void hideBottomBar() {
        mBottomBar.setVisibility(View.GONE);
    }

    public ButtonBar getBottomBar() {
        return mBottomBar;
    }

    private void prepareBottomBar() {
        // With nothing checked the title shows the list size, for example "<title> [12] ". With 3
        // checked it shows "<selected> [3]".
        if (mCheckedCount == 0)
            setTitle(rString(R.string.am_cpn_titl) + " [" + mItemList.size() + "] ");
        else setTitle(rString(R.string.selected) + " [" + mCheckedCount + "]");

        // hide bottom bar if there are no checked apps
        if (mCheckedCount == 0) {
            hideBottomBar();
            return;
        }
        // prevent bottom bar from being recreated
        if (getBottomBar().getVisibility() == View.VISIBLE) return;

        // initialize bottom bar items
        ButtonBar bottomBar = getBottomBar();
        // After the reset, the single button is at position 0, which maps to setComponents.
        bottomBar.resetButtonBar();
        bottomBar.addButton(rString(R.string.am_cpn_cset));
        bottomBar.setOnItemClickListener(new ButtonBar.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (position == 0) setComponents();
            }
        });
        // show bottom bar and expand toolbar
        expandToolbar();
        showBottomBar();
    }

    /**
     * RecyclerView attributes
     */
    private final AppsRecyclerAdapter.OnItemClickListener recyclerItemClickListener =
            new AppsRecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, final int position) {
                    itemClick(position);
                }
            };

    private final AppsRecyclerAdapter.OnItemLongClickListener recyclerItemLongClickListener =
            new AppsRecyclerAdapter.OnItemLongClickListener() {
                @Override
                public void onItemLongClick(View view, int position) {
                    itemLongClick(position);
                }
            };

    private final RecyclerView.OnScrollListener recyclerScrollListener =
            new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    scrollStateChanged(newState);
                }
            };

    private void scrollStateChanged(int newState) {
    }

    private void itemClick(int itemIndex) {
        // A plain tap toggles the check just as a long press does. The guards skip an empty list
        // and a tap on a row that is being removed (NO_POSITION).
        if (mItemList.size() > 0) {
            if (itemIndex == RecyclerView.NO_POSITION) return;
            itemLongClick(itemIndex);
        }
    }

    private void itemLongClick(int itemIndex) {
        // itemIndex must be a valid list index; itemClick filters NO_POSITION, but a long press
        // calls this method directly.
        final AppItem item = mItemList.get(itemIndex);

        // was checked
        if (item.checked) {
            item.checked = false;
            mCheckedCount--;
        }
        // not checked
        else {
            item.checked = true;
            mCheckedCount++;
        }
        // The whole list is redrawn so the adapter shows the new checked color for the row.
        mRecyclerAdapter.notifyDataSetChanged();
        // bottom bar
        prepareBottomBar();
    }

    /**
     * Load app components
     */
    private void loadAppComponents(String packageName) {
        mIsLoading = true;
        // Clearing first drops rows from any earlier load before the new items arrive. The
        // following prepareBottomBar then shows "[0]" while loading.
        mItemList.clear();
        mRecyclerAdapter.notifyDataSetChanged();
        invalidateOptionsMenu();
        prepareBottomBar();
        // Created here on the main thread and bound to the main looper, so the worker can post to
        // it safely.
        final LoadAppComponentsHandler h = new LoadAppComponentsHandler(this, packageName);
        final String pkgName = packageName;

        Thread thread = new Thread() {
            @Override
            public void run() {
                // initialize
                PackageManager pkgMngr = null;
                PackageInfo pkgInfo;
                ServiceInfo[] srvs;
                ProviderInfo[] prvs;
                ActivityInfo[] rvcs, acts;
                try // direct package info
                {
                    pkgMngr = getPackageManager();
                    // The first attempt is one query for all four component kinds, with
                    // GET_DISABLED_COMPONENTS set so disabled components are listed too.
                    pkgInfo = pkgMngr.getPackageInfo(pkgName, PackageManager.GET_DISABLED_COMPONENTS |
                            PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS |
                            PackageManager.GET_ACTIVITIES | PackageManager.GET_PROVIDERS);
                    acts = pkgInfo.activities;
                    rvcs = pkgInfo.receivers;
                    srvs = pkgInfo.services;
                    prvs = pkgInfo.providers;
                } catch (Exception e) {
                    pkgInfo = null;
                    srvs = null; prvs = null;
                    rvcs = acts = null;
                }
                try // fallback: query each component type separately
                {
                    // The fallback fetches the base info and each component kind with separate
                    // calls. If one of them throws, the arrays not yet assigned stay null and
                    // those kinds are skipped.
                    if (pkgInfo == null) {
                        pkgMngr = getPackageManager();
                        pkgInfo = pkgMngr.getPackageInfo(pkgName, 0);
                        acts = pkgMngr.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES).activities;
                        rvcs = pkgMngr.getPackageInfo(pkgName, PackageManager.GET_RECEIVERS).receivers;
                        srvs = pkgMngr.getPackageInfo(pkgName, PackageManager.GET_SERVICES).services;
                        prvs = pkgMngr.getPackageInfo(pkgName, PackageManager.GET_PROVIDERS).providers;
                    }
                } catch (Exception e) {
                }
                // If pkgInfo is still null, or anything throws mid-loop, this block stops. Items
                // already posted stay listed, later kinds are skipped, and the completion message
                // is still sent.
                try {
                    String apkPath = pkgInfo.applicationInfo.sourceDir;
                    String dataDir = pkgInfo.applicationInfo.dataDir;
                    String appName = pkgMngr.getApplicationLabel(pkgInfo.applicationInfo).toString();

					/* SERVICES */
                    if (srvs != null) for (ServiceInfo srv : srvs) {
                        boolean activated;
                        ComponentName cn = new ComponentName(pkgName, srv.name);
                        // An explicit runtime setting overrides the manifest. DEFAULT falls back
                        // to the manifest's enabled flag; any other state counts as active only if
                        // it is ENABLED. For example, a manifest flag of true with a setting of
                        // DISABLED gives false.
                        int flag = pkgMngr.getComponentEnabledSetting(cn);
                        if (flag == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
                            activated = srv.enabled;
                        else activated = (flag == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
                        AppItem item = new AppItem();

                        item.appName = appName;
                        item.pkgName = pkgName;
                        item.image = srv.loadIcon(pkgMngr);
                        item.apkPath = apkPath;
                        item.dataDir = dataDir;
                        item.isSystemApp = LibUtil.isSystemApp(pkgInfo.applicationInfo);
                        item.componentName = srv.name;
                        // Keeps the text after the last dot, so "a.b.SyncService" becomes
                        // "SyncService". A name with no dot gives lastIndexOf of -1 and keeps the
                        // whole name.
                        item.componentId = srv.name.substring(srv.name.lastIndexOf(".") + 1);
                        // defEnabled keeps the manifest value and nowEnabled the effective one;
                        // doSetComponents later picks the pm action from nowEnabled.
                        item.defEnabled = srv.enabled;
                        item.nowEnabled = activated;
                        item.componentType = "Service";
                        item.checked = false;

                        // Replaces the application label with the component's short name, so each
                        // row shows the component rather than the app.
                        item.appName = item.componentId;
                        // Each item is posted as it is built, so rows appear one by one while
                        // loading goes on.
                        Message.obtain(h, 0, item).sendToTarget();
                    }

					/* CONTENT PROVIDERS */
                    if (prvs != null) for (ProviderInfo prv : prvs) {
                        boolean activated;
                        ComponentName cn = new ComponentName(pkgName, prv.name);
                        int flag = pkgMngr.getComponentEnabledSetting(cn);
                        if (flag == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
                            activated = prv.enabled;
                        else activated = (flag == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
                        AppItem item = new AppItem();

                        item.appName = appName;
                        item.pkgName = pkgName;
                        item.image = prv.loadIcon(pkgMngr);
                        item.apkPath = apkPath;
                        item.dataDir = dataDir;
                        item.isSystemApp = LibUtil.isSystemApp(pkgInfo.applicationInfo);
                        item.componentName = prv.name;
                        item.componentId = prv.name.substring(prv.name.lastIndexOf(".") + 1);
                        item.defEnabled = prv.enabled;
                        item.nowEnabled = activated;
                        item.componentType = "Provider";
                        item.checked = false;

                        item.appName = item.componentId;
                        Message.obtain(h, 0, item).sendToTarget();
                    }

					/* RECEIVERS */
                    if (rvcs != null) for (ActivityInfo rvc : rvcs) {
                        boolean activated;
                        ComponentName cn = new ComponentName(pkgName, rvc.name);
                        int flag = pkgMngr.getComponentEnabledSetting(cn);
                        if (flag == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
                            activated = rvc.enabled;
                        else activated = (flag == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
                        AppItem item = new AppItem();

                        item.appName = appName;
                        item.pkgName = pkgName;
                        item.image = rvc.loadIcon(pkgMngr);
                        item.apkPath = apkPath;
                        item.dataDir = dataDir;
                        item.isSystemApp = LibUtil.isSystemApp(pkgInfo.applicationInfo);
                        item.componentName = rvc.name;
                        item.componentId = rvc.name.substring(rvc.name.lastIndexOf(".") + 1);
                        item.defEnabled = rvc.enabled;
                        item.nowEnabled = activated;
                        item.componentType = "Receiver";
                        item.checked = false;

                        item.appName = item.componentId;
                        Message.obtain(h, 0, item).sendToTarget();
                    }

					/* ACTIVITIES */
                    if (acts != null) for (ActivityInfo act : acts) {
                        boolean activated;
                        ComponentName cn = new ComponentName(pkgName, act.name);
                        int flag = pkgMngr.getComponentEnabledSetting(cn);
                        if (flag == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
                            activated = act.enabled;
                        else activated = (flag == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
                        AppItem item = new AppItem();

                        item.appName = appName;
                        item.pkgName = pkgName;
                        item.image = act.loadIcon(pkgMngr);
                        item.apkPath = apkPath;
                        item.dataDir = dataDir;
                        item.isSystemApp = LibUtil.isSystemApp(pkgInfo.applicationInfo);
                        item.componentName = act.name;
                        item.componentId = act.name.substring(act.name.lastIndexOf(".") + 1);
                        item.defEnabled = act.enabled;
                        item.nowEnabled = activated;
                        item.componentType = "Activity";
                        item.checked = false;

                        item.appName = item.componentId;
                        Message.obtain(h, 0, item).sendToTarget();
                    }
                } catch (Exception e) {
                }
                // Sent even after failures. It carries the done string, which the handler compares
                // against the same resource.
                Message.obtain(h, 1, rString(R.string.done)).sendToTarget();
            }
        };
        thread.start();
    }

    private static class LoadAppComponentsHandler extends Handler {
        private final AppsCompActivity activity;
        private final String pkgName;

        LoadAppComponentsHandler(AppsCompActivity activity, String pkgName) {
            // The main looper makes handleMessage run on the UI thread, where mItemList and the
            // adapter may be touched.
            super(Looper.getMainLooper());
            this.activity = activity;
            this.pkgName = pkgName;
        }

        @Override
        public void handleMessage(Message msg) {
            // what 0 delivers one AppItem to append; what 1 ends loading with a status text.
            if (msg.what == 0) {
                AppItem item = (AppItem) msg.obj;
                activity.mItemList.add(item);
                activity.mRecyclerAdapter.notifyDataSetChanged();
            }
            if (msg.what == 1) {
                String doneMsg = (String) msg.obj;
                activity.mIsLoading = false;
                activity.invalidateOptionsMenu();
                activity.prepareBottomBar();
                String title = activity.rString(R.string.am_cpn_titl) + " [" + activity.mItemList.size() + "] ";
                activity.setTitle(title);
                // A popup appears only when the status text differs from the done string, so a
                // normal finish just updates the title.
                if (!doneMsg.equals(activity.rString(R.string.done)))
                    LibUtil.showMessage(activity, doneMsg, activity.rString(R.string.am_cpn_enab));
            }
        }
    }

    /**
     * Handle checked items
     */
    private void selectAll() {
        // The count is set directly to the list size instead of being counted, since every item
        // becomes checked.
        mCheckedCount = mItemList.size();
        for (AppItem item : mItemList) item.checked = true;
        // notify adapter of change
        mRecyclerAdapter.notifyDataSetChanged();
        // bottom bar
        prepareBottomBar();
    }

    private void deselectAll() {
        mCheckedCount = 0;
        for (AppItem item : mItemList) item.checked = false;
        // notify adapter of change
        mRecyclerAdapter.notifyDataSetChanged();
        // bottom bar
        prepareBottomBar();
    }

    /**
     * Returns indices in list order; empty when nothing is checked.
     */
    private ArrayList<Integer> getCheckedItemPositions() {
        ArrayList<Integer> checked = new ArrayList<Integer>();
        int position = 0;
        for (AppItem item : mItemList) {
            if (item.checked) checked.add(position);
            position++;
        }

        return checked;
    }

    private void setComponents() {
        // Without root the pm commands are not attempted. The user is warned and the selection is
        // cleared.
        if (!LibFile.ROOT) {
            LibUtil.showMessage(this, R.string.warning_no_effect, R.string.am_cpn_titl);
            deselectAll();
            return;
        }
        ArrayList<Integer> positions = getCheckedItemPositions();
        if (positions.isEmpty()) {
            LibUtil.showMessage(this, R.string.am_no_chges, R.string.am_cpn_enab);
            return;
        }

        // The items are captured before the dialog opens because confirming calls deselectAll,
        // which clears the checked flags; the captured references stay valid.
        final List<AppItem> selItems = new ArrayList<AppItem>();
        for (int i = 0; i < positions.size(); i++) {
            int position = positions.get(i);
            selItems.add(mItemList.get(position));
        }

        final CustomDialog dialog = new CustomDialog(this, 0);
        dialog.setIcon(R.drawable.ic_outline_mark);
        dialog.setTitle(rString(R.string.am_cpn_enab));
        dialog.setMessage(rString(R.string.am_cpn_appl));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Deselecting first hides the bottom bar and sets the count to zero before
                        // the reload clears the list.
                        deselectAll();
                        doSetComponents(selItems);
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void doSetComponents(List<AppItem> list) {
        // Reset on each run so a Stop pressed in an earlier run does not end this one at once.
        mStopAction = false;
        final CustomDialog dialog = new CustomDialog(this, 1);
        dialog.setIcon(R.drawable.ic_outline_mark);
        dialog.setTitle(rString(R.string.am_cpn_enab));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mStopAction = true;
                    }
                });
        // Not cancelable, so the dialog stays up until the handler dismisses it after the loop.
        // Stop only sets the flag.
        dialog.setCancelable(false);
        dialog.show();
        final DoSetComponentsHandler h = new DoSetComponentsHandler(this, dialog);
        final List<AppItem> appList = list;

        Thread thread = new Thread() {
            @Override
            public void run() {
                String prep = rString(R.string.prepare);
                Message.obtain(h, 0, prep).sendToTarget();
                for (AppItem item : appList) {
                    if (mStopAction) break;

                    String action;
                    // Each component is flipped from the state read at load time. For example,
                    // nowEnabled true runs "pm disable 'pkg/comp'".
                    if (item.nowEnabled) action = "disable";
                    else action = "enable";
                    String comp = "[" + action + "] " + item.componentId;
                    Message.obtain(h, 0, comp).sendToTarget();
                    // quoted so that '$' in nested class names is not expanded by the shell
                    String out = LibFile.shExec("pm " + action + " '" +
                            item.pkgName + "/" + item.componentName + "'");
                    // When the first command's output equals LibFile.ERR, it is retried once with
                    // LD_LIBRARY_PATH set. The retry's output is not checked.
                    if (out.equals(LibFile.ERR))
                        out = LibFile.shExec("LD_LIBRARY_PATH=/vendor/lib:/system/lib pm " + action +
                                " '" + item.pkgName + "/" + item.componentName + "'");
                }
                // The list is never empty here, because setComponents returns early on an empty
                // selection. This message is also sent after a Stop, so the list is reloaded
                // either way.
                Message.obtain(h, 1, appList.get(0).pkgName).sendToTarget();
            }
        };
        thread.start();
    }

    private static class DoSetComponentsHandler extends Handler {
        private final AppsCompActivity activity;
        private final CustomDialog dialog;

        DoSetComponentsHandler(AppsCompActivity activity, CustomDialog dialog) {
            super(Looper.getMainLooper());
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                String comp = (String) msg.obj;
                // Shows the prepare text first, then each "[action] component" as it runs.
                dialog.setMessage(comp);
            }
            if (msg.what == 1) {
                String pkgName = (String) msg.obj;
                // Dismissing and reloading here on the main thread refreshes nowEnabled for every
                // component after the commands.
                dialog.dismiss();
                activity.loadAppComponents(pkgName);
            }
        }
    }

    // LIBRARY METHODS
    private String rString(int id) {
        // Resolves a string from the activity's resources; the worker threads call it for their
        // progress and done texts.
        return getResources().getString(id);
    }

    private Drawable rDrawable(int id) {
        // ContextCompat resolves the drawable against the current theme.
        return ContextCompat.getDrawable(this, id);
    }

    private int rColor(int id) {
        // ContextCompat returns the resolved color as a packed int.
        return ContextCompat.getColor(this, id);
    }
}
