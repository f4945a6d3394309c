/*
 * Lists apps for one of six modes (user apps, system apps, backups on external storage, disabled
 * apps, autostart entries, or a plain picker), shown in either a grid or a RecyclerView, and runs
 * bulk actions on the items the user checks. newInstance stores the mode in the arguments.
 * onActivityCreated loads preferences and calls initialize, which builds the view, wires the
 * host's shared search box and starts loadAppList. An AsyncTask fills mItemList and
 * mBackupItemList, and the search text narrows the second into the first. Checked items enable a
 * bottom bar whose buttons open confirmation dialogs, then AsyncTasks that run shell commands
 * through LibFile, poll the shared stopAction flag, and reload the list when they finish.
 */
package scd.atools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Relies on its host being a MainActivity, which supplies the top bar, the bottom bar and the
 * toolbar that every method here drives.
 */
public class AppsFragment extends Fragment {

    /**
     * Use this factory to create the fragment: initialize calls getInt on getArguments() with no
     * null check, so a fragment built without arguments fails there. The mode should be one of the
     * AM_MODE_* constants below.
     */
    public static AppsFragment newInstance(int mode) {
        AppsFragment frag = new AppsFragment();
        Bundle args = new Bundle();
        args.putInt(AM_ARG_MODE, mode);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Set in onAttach and used for every context, resource and bar access, so nothing here may run
     * before the fragment is attached.
     */
    private MainActivity activityMain;
    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than MainActivity.
        super.onAttach(activity); activityMain = (MainActivity) activity;
    }

    public static final String AM_ARG_MODE = "AM_ARG_MODE";
    private View mRootView;
    private RecyclerView mRecyclerView;
    private AppsRecyclerAdapter mRecyclerAdapter;
    private CustomGridView mGridView;
    private AppsGridAdapter mGridAdapter;
    /**
     * The list the adapters display. filterList replaces it with a new filtered list, so each
     * replacement must be passed to the active adapter through setList.
     */
    private List<AppItem> mItemList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_apps, container, false);
        return mRootView;
    }

    /**
     * The mode value chooses the loader branch in loadAppList, the title in getToolTitle, the
     * saved-search key in getToolSBoxPrefKey and the buttons in prepareBottomBar.
     */
    public static final int AM_MODE_USER = 0;
    public static final int AM_MODE_SYSTEM = 1;
    public static final int AM_MODE_BACKUP = 2;
    public static final int AM_MODE_FROZEN = 3;
    public static final int AM_MODE_ASTART = 4;
    public static final int AM_MODE_LIST = 5;
    /**
     * Read from the arguments in initialize and then passed to each adapter it creates, so it must
     * be set before setListAndAdapter runs.
     */
    public int amMode;
    /**
     * Unfiltered copy of every loaded item. filterList always filters from this list, so clearing
     * the search brings back the full set without reloading.
     */
    private List<AppItem> mBackupItemList;
    private EditText mSearchbox;
    private LinearLayout mSearchboxClear;
    private ProgressBar mProgress;

    /**
     * prefs must be assigned before initialize, because setListAndAdapter and the search box
     * restore both read from it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        prefs = activityMain.getSharedPreferences("AT_V2_preferences", 0);
        activityMain.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activityMain.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_menu);
        initialize();
        setHasOptionsMenu(true);
    }

    /**
     * The order matters. amMode is read before the title and the adapters use it. mItemList exists
     * before the adapters take it. mProgress and mBackupItemList are ready before loadAppList's
     * onPreExecute touches them.
     */
    public void initialize() {
        activityMain.expandToolbar();
        activityMain.hideTopBar();
        activityMain.hideBottomBar();
        Bundle args = getArguments();
        amMode = args.getInt(AM_ARG_MODE);
        setTitle(getToolTitle());
        mItemList = new ArrayList<>();
        setListAndAdapter();
        mProgress = (ProgressBar) mRootView.findViewById(R.id.progressBar);
        mBackupItemList = new ArrayList<>();
        mSearchbox = activityMain.getTopBar().getSearchEditText();
        // The saved search text is restored before the watcher is attached, so this setText does
        // not call filterList on the still-empty list. loadAppList's onPostExecute applies the
        // filter once loading ends.
        mSearchbox.setText(prefs.getString(getToolSBoxPrefKey(), ""));
        mSearchbox.setOnFocusChangeListener(searchboxOnFocusListener);
        mSearchbox.addTextChangedListener(searchboxTextWatcher);
        mSearchboxClear = activityMain.getTopBar().getSearchCloseButton();
        mSearchboxClear.setOnTouchListener(sbc_OnTouchListener);
        // The shell is opened with the stored root flag before loading, because the backup branch
        // of loadAppList reads each restoredata file through LibFile.shExec.
        LibFile.shOpen(prefs.getBoolean("AT_root", false));
        loadAppList();
    }

    // mode 0 shows the grid, 1 (list) and 2 (card) the RecyclerView
    private void setListAndAdapter() {
        // Views and listeners are wired only the first time each view is used, guarded by the null
        // check. The adapter is rebuilt on every call, so a switch of display mode or a rotation
        // binds the current mItemList and amMode.
        if (prefs.getInt("AT_list_mode", 0) == 0) {
            if (mGridView == null) {
                mGridView = (CustomGridView) mRootView.findViewById(R.id.gridView);
                mGridView.setVisibility(View.VISIBLE);
                mGridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) { itemClick(v, position); }});
                mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) { return itemLongClick(position); }});
                setSwipeRefresh((SwipeRefreshLayout) mRootView.findViewById(R.id.gridViewSwipeRefreshLayout));
            }
            // Landscape gets 5 columns and portrait 3. onConfigurationChanged calls back into this
            // method in grid mode so the count follows rotation.
            mGridView.setNumColumns(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 5 : 3);
            mGridAdapter = new AppsGridAdapter(activityMain, mItemList, amMode);
            mGridView.setAdapter(mGridAdapter);
            // Only one of the two swipe containers is visible at a time. This is why
            // notifyDataSetChanged must pick its adapter from the same preference.
            mRootView.findViewById(R.id.gridViewSwipeRefreshLayout).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.recyclerViewSwipeRefreshLayout).setVisibility(View.GONE);
        } else {
            // Same one-time wiring for the list and card modes. The fast scroller is attached to
            // the RecyclerView and fed its scroll events.
            if (mRecyclerView == null) {
                mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recyclerView);
                mRecyclerView.setVisibility(View.VISIBLE);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(activityMain));
                RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) mRootView.findViewById(R.id.recyclerFastScroller);
                fastScroller.setVisibility(View.VISIBLE);
                fastScroller.setRecyclerView(mRecyclerView);
                mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());
                setSwipeRefresh((SwipeRefreshLayout) mRootView.findViewById(R.id.recyclerViewSwipeRefreshLayout));
            }
            mRecyclerAdapter = new AppsRecyclerAdapter(mItemList, amMode);
            mRecyclerAdapter.setOnItemClickListener(recyclerItemClickListener);
            mRecyclerAdapter.setOnItemLongClickListener(recyclerItemLongClickListener);
            // Only the recycler adapter gets this switch for autostart mode. The grid adapter
            // receives amMode alone.
            if (amMode == AM_MODE_ASTART) mRecyclerAdapter.changeCheckedColorMode(true);
            mRecyclerView.setAdapter(mRecyclerAdapter);
            mRootView.findViewById(R.id.recyclerViewSwipeRefreshLayout).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.gridViewSwipeRefreshLayout).setVisibility(View.GONE);
        }
    }

    /**
     * The swipe spinner is stopped at once because mProgress shows loading progress. A refresh is
     * ignored while isLoading is set, so two tasks never clear and append into the same lists
     * together.
     */
    private void setSwipeRefresh(final SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setColorSchemeColors(rColor(R.color.color_accent_blue));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(false);
                if (!isLoading) loadAppList();
            }});
    }

    /**
     * Nothing happens if the mode is unchanged. commit() writes synchronously, so
     * setListAndAdapter and later notifyDataSetChanged calls read the new mode at once.
     */
    private void setDisplayMode(int mode) {
        if (prefs.getInt("AT_list_mode", 0) != mode) {
            prefs.edit().putInt("AT_list_mode", mode).commit();
            setListAndAdapter();
        }
    }

    /**
     * Sends the change to whichever adapter the stored mode selects. The other adapter may never
     * have been created.
     */
    private void notifyDataSetChanged() {
        if (prefs.getInt("AT_list_mode", 0) == 0) mGridAdapter.notifyDataSetChanged();
        else mRecyclerAdapter.notifyDataSetChanged();
    }

    // 0 when back cleared the selection, 1 when the caller handles it
    public int back() {
        // Pressing back while anything is checked only clears the checks.
        if (getCheckedItemPositions().length > 0) { deselectAll(); return 0; }
        return 1;
    }

    /**
     * The search box belongs to the activity's top bar and outlives this fragment. The watcher is
     * removed so typing no longer calls filterList on a destroyed fragment, and the hint and icon
     * are put back for the next screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSearchbox != null) {
            mSearchbox.removeTextChangedListener(searchboxTextWatcher);
            mSearchbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_hint, 0, 0, 0);
            mSearchbox.setHint(R.string.searchbox_hint);
            if (!activityMain.keepsTopBar())
                activityMain.hideTopBar();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { resetBottomBar(); prepareBottomBar(); activityMain.invalidateOptionsMenu(); }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) { resetBottomBar(); prepareBottomBar(); activityMain.invalidateOptionsMenu(); }
        if (prefs.getInt("AT_list_mode", 0) == 0) setListAndAdapter();
    }

    /**
     * Request codes for activities started for a result. Only AM_REGULAR_UNST is started within
     * this class.
     */
    private static final int AM_REGULAR_UNST = 101;
    private static final int AM_RESTORE_APPS = 102;
    private static final int AM_STARTUP_APPS = 103;
    /**
     * Counts the system uninstall dialogs still open. For example, uninstalling 3 checked apps
     * without root sets it to 3, and the list reloads once, when the third result brings it to 0.
     */
    private int mRegularUnstIndex = 0;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result counts, including a cancelled dialog, so the counter always reaches zero and
        // the reload happens.
        if (requestCode == AM_REGULAR_UNST) { mRegularUnstIndex--; if (mRegularUnstIndex <= 0) { loadAppList(); } }
        // Restore and startup results reload the list only when the started activity reports
        // RESULT_OK.
        if (requestCode == AM_RESTORE_APPS && resultCode == Activity.RESULT_OK)
        { loadAppList(); }
        if (requestCode == AM_STARTUP_APPS && resultCode == Activity.RESULT_OK)
        { loadAppList(); }
    }

    public void setTitle(String title) { activityMain.setTitle(title); }

    /**
     * Returns the mode's title and, except in list mode, appends the shown item count. For
     * example, 42 visible items give the title followed by " [42]". Because the count is of
     * mItemList, it reflects the current filter.
     */
    public String getToolTitle() {
        String title = null;
        switch (amMode) {
            case AM_MODE_USER : title = rString(R.string.am_title_ua); break;
            case AM_MODE_SYSTEM : title = rString(R.string.am_title_sa); break;
            case AM_MODE_BACKUP : title = rString(R.string.am_title_ab); break;
            case AM_MODE_FROZEN : title = rString(R.string.am_title_fa); break;
            case AM_MODE_ASTART : title = rString(R.string.am_title_aa); break;
            case AM_MODE_LIST : title = rString(R.string.am_cpn_asel); break;
        }
        if (amMode != AM_MODE_LIST && mItemList != null) { title += " ["+mItemList.size()+"]"; }
        return title;
    }

    private static final String AM_SBOX_USER = "AM_SBOX_USER";
    private static final String AM_SBOX_SYSTEM = "AM_SBOX_SYSTEM";
    private static final String AM_SBOX_BACKUP = "AM_SBOX_BACKUP";
    private static final String AM_SBOX_FROZEN = "AM_SBOX_FROZEN";
    private static final String AM_SBOX_ASTART = "AM_SBOX_ASTART";
    private static final String AM_SBOX_LIST = "AM_SBOX_LIST";
    /**
     * Each mode keeps its own saved search text under its own key. An unknown mode yields the
     * empty key.
     */
    public String getToolSBoxPrefKey() {
        String key = "";
        switch (amMode) {
            case AM_MODE_USER : key = AM_SBOX_USER; break;
            case AM_MODE_SYSTEM : key = AM_SBOX_SYSTEM; break;
            case AM_MODE_BACKUP : key = AM_SBOX_BACKUP; break;
            case AM_MODE_FROZEN : key = AM_SBOX_FROZEN; break;
            case AM_MODE_ASTART : key = AM_SBOX_ASTART; break;
            case AM_MODE_LIST : key = AM_SBOX_LIST; break;
        }
        return key;
    }

    private SharedPreferences prefs;
    /**
     * Called on every text change. It trims and saves the text, filters the full list, hands the
     * new list object to the active adapter and updates the count in the title.
     */
    public void filterList(CharSequence s) {
        String textBoxFilter = s.toString().trim();
        prefs.edit().putString(getToolSBoxPrefKey(), textBoxFilter).commit();
        // Checked flags live on the shared AppItem objects, so checks survive filtering.
        // getCheckedItemPositions scans only mItemList, so checked items hidden by the filter are
        // left out of bulk actions.
        mItemList = listFilter(mBackupItemList, textBoxFilter, false, 0);
        if (prefs.getInt("AT_list_mode", 0) == 0) mGridAdapter.setList(mItemList);
        else mRecyclerAdapter.setList(mItemList);
        notifyDataSetChanged();
        setTitle(getToolTitle());
    }

    /**
     * Keeps items whose appName contains the constraint, compared in lower case when caseSensitive
     * is false. For example, "Cam" matches "Camera" and "WebCam". An empty constraint keeps every
     * item. A null constraint returns the input list itself rather than a copy.
     */
    public List<AppItem> listFilter(List<AppItem> list, String constraint, boolean caseSensitive, int startFrom) {
        if (constraint != null) {
            List<AppItem> filterItemsList = new ArrayList<>();
            if (!caseSensitive) constraint = constraint.toString().toLowerCase();
            for (int i = 0; i < list.size(); i++) {
                // Items before startFrom are dropped from the result, not passed through.
                // Filtering always starts from index 0.
                if (i >= startFrom) {
                    try {
                        AppItem item = list.get(i);
                        String text = item.appName;
                        if (!caseSensitive) { text = text.toLowerCase(); }
                        if (text.contains(constraint)) { filterItemsList.add(item); }
                    } catch (Exception e) { }
                }
            }
            list = filterItemsList;
        }
        return list;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_apps, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The picker mode has no checking, so select all and clear selection are hidden.
        if (amMode == AM_MODE_LIST) {
            MenuItem action_select_all = menu.findItem(R.id.action_selectall);
            action_select_all.setVisible(false);
            MenuItem action_clear_selection = menu.findItem(R.id.action_deselect);
            action_clear_selection.setVisible(false);
        }
        MenuItem action_search = menu.findItem(R.id.action_search);
        // The search action is offered only while the top bar with the search box is hidden.
        action_search.setVisible(!activityMain.isTopBarVisible());
        if (prefs.getInt("AT_theme", 0) == 1) {
            for (int i = 0; i < menu.size(); i++) {
                // mutate() gives this menu item its own drawable state, so the white tint does not
                // spread to other users of the same icon resource.
                if (menu.getItem(i).getIcon() != null) menu.getItem(i).getIcon().mutate().setTint(Color.WHITE);
            }
        }
        prepareBottomBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_search: {
                activityMain.showTopBar(2);
                result = true; }
            break;
            case R.id.action_selectall: {
                selectAll();
                result = true; }
            break;
            case R.id.action_deselect: {
                deselectAll();
                result = true; }
            break;
            // The values 0, 1 and 2 are the display modes that setListAndAdapter reads from
            // AT_list_mode.
            case R.id.action_gridview: setDisplayMode(0); result = true; break;
            case R.id.action_listview: setDisplayMode(1); result = true; break;
            case R.id.action_cardview: setDisplayMode(2); result = true; break;
            case R.id.action_infohelp: {
                Intent intent = new Intent(activityMain, InfoActivity.class);
                intent.putExtra("INDEX", 2);
                startActivity(intent);
                result = true; }
            break;
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    /**
     * Set in onPreExecute and cleared in onPostExecute of the load task. Swipe refresh and
     * doRootUninstallApps check it before starting another load.
     */
    private boolean isLoading = false;
    public void loadAppList() {
        // Backups live in the advtools/backup/ folder under primary external storage. doBackupApps
        // writes to this same path.
        final String bakDir = LibFile.addSlash(LibFile.getExternalPrimaryStorageDir()) + "advtools/backup/";
        // The storage check runs on the UI thread before the task starts, and only in backup mode.
        // The other modes short-circuit it to true.
        final boolean storageOk = amMode != AM_MODE_BACKUP || LibFile.checkStoragePermissions(activityMain, bakDir, Global.AT_AM_LIST_REQUEST);
        AsyncTask<Void, AppItem, String> task = new AsyncTask<Void, AppItem, String>() {
            @Override
            protected void onPreExecute() {
                // Each callback checks isAdded, because the fragment may be detached by the time
                // the task posts back, and rString, rDrawable and the views need an attached
                // fragment.
                if (isAdded()) {
                    isLoading = true;
                    // Both lists are cleared and the adapter told at once, so stale rows vanish
                    // before the new ones stream in.
                    mItemList.clear(); mBackupItemList.clear(); notifyDataSetChanged();
                    mProgress.setVisibility(View.VISIBLE);
                    activityMain.invalidateOptionsMenu();
                }
            }
            @Override
            protected String doInBackground(Void... nothing) {
                // User mode keeps only apps that are not system apps and are enabled. Each item is
                // published as soon as it is built, so the list fills in gradually.
                if (amMode == AM_MODE_USER) {
                    AppItem[] appInfoList = LibUtil.getInstalledApkInfo(activityMain, null);
                    PackageManager pm = activityMain.getPackageManager();
                    for (AppItem appInfo : appInfoList) {
                        // Each scanning loop ends early when stopAction is set.
                        if (stopAction) break;
                        if (appInfo.isSystemApp) continue;
                        boolean isEnabled = isAppEnabled(appInfo.pkgName);
                        if (isEnabled) {
                            AppItem item = buildListItem(pm, appInfo);
                            publishProgress(item);
                        }
                    }
                }
                if (amMode == AM_MODE_SYSTEM) {
                    AppItem[] appInfoList = LibUtil.getInstalledApkInfo(activityMain, null);
                    PackageManager pm = activityMain.getPackageManager();
                    for (AppItem appInfo : appInfoList) {
                        if (stopAction) break;
                        // System mode is the mirror of the user branch: it keeps only system apps,
                        // and again only enabled ones.
                        if (!appInfo.isSystemApp) continue;
                        boolean isEnabled = isAppEnabled(appInfo.pkgName);
                        if (isEnabled) {
                            AppItem item = buildListItem(pm, appInfo);
                            publishProgress(item);
                        }
                    }
                }
                // Backup mode treats each subfolder of bakDir that holds a restoredata file as one
                // backup. The file is read through the shell, split on ';', and extended with the
                // folder path as the last field.
                if (amMode == AM_MODE_BACKUP) {
                    if (!storageOk) {
                        return rString(R.string.error_storage);
                    }
                    File bakDirFile = new File(bakDir);
                    ArrayList<String> bakInfos = new ArrayList<>();
                    String dirList[] = null;
                    if (bakDirFile.exists()) dirList = bakDirFile.list();
                    // A missing or empty backup folder ends the task with a message instead of an
                    // empty list.
                    if ((dirList == null) || (dirList.length == 0)) { return rString(R.string.am_no_bkups); }
                    for (final String s : dirList) {
                        File restoreFile = new File(bakDir+s+"/restoredata");
                        if (restoreFile.exists()) {
                            String srcDir = bakDir+s;
                            String bakInfo = LibFile.shExec(LibFile.bb+"cat "+shellQuote(srcDir+"/restoredata"));
                            String info[] = bakInfo.split(";");
                            // doBackupApps writes five fields: name, package, apk path, data dir
                            // and time. A four-field record lacks the data dir, so
                            // /data/data/<package> is put in as the fourth field. For example,
                            // "Foo;com.foo;/data/app/foo.apk;<time>" becomes
                            // "Foo;com.foo;/data/app/foo.apk;/data/data/com.foo;<time>". Records
                            // with fewer than four fields are skipped.
                            if (info.length < 5) {
                                if (info.length < 4) continue;
                                bakInfo = info[0]+";"+info[1]+";"+info[2]+";"+"/data/data/"+info[1]+";"+info[3];
                            }
                            // The backup folder is appended as a sixth field, which becomes
                            // item.srcDir and is used by restore, remove and the icon lookup.
                            bakInfo += ";"+srcDir;
                            bakInfos.add(bakInfo);
                        }
                    }
                    if (bakInfos.size() == 0) { return rString(R.string.am_no_bkups); }
                    String[] bakInfoList = bakInfos.toArray(new String[0]);
                    // The records start with the app name, so a case-insensitive sort of the whole
                    // strings orders backups by name.
                    Arrays.sort(bakInfoList, String.CASE_INSENSITIVE_ORDER);
                    PackageManager pm = activityMain.getPackageManager();
                    for (String bakInfo : bakInfoList) {
                        String[] info = bakInfo.split(";");
                        AppItem app = new AppItem();
                        // Field order matches the record layout above: 0 name, 1 package, 2 apk
                        // path, 3 data dir, 4 time, 5 backup folder.
                        app.appName = info[0]; app.pkgName = info[1]; app.apkPath = info[2]; app.dataDir = info[3];
                        app.bakTime = info[4]; app.srcDir = info[5];
                        AppItem item = buildListItem(pm, app);
                        publishProgress(item);
                    }
                }
                // Disabled mode keeps apps that isAppEnabled reports as disabled, whether system
                // or user apps. It counts them so an empty result shows a message.
                if (amMode == AM_MODE_FROZEN) {
                    AppItem[] appInfoList = LibUtil.getInstalledApkInfo(activityMain, null);
                    int frozenApps = 0;
                    PackageManager pm = activityMain.getPackageManager();
                    for (AppItem appInfo : appInfoList) {
                        if (stopAction) break;
                        boolean appFrozen = !isAppEnabled(appInfo.pkgName);
                        if (appFrozen) {
                            frozenApps++;
                            AppItem item = buildListItem(pm, appInfo);
                            publishProgress(item);
                        }
                    }
                    if (frozenApps == 0) return rString(R.string.am_no_frzen);
                }
                // Autostart mode lists entries from getAutostartAppsInfo whose package is enabled.
                // doSetAutostarts later uses componentName and nowEnabled from these items.
                if (amMode == AM_MODE_ASTART) {
                    AppItem[] appInfoList = LibUtil.getAutostartAppsInfo(activityMain, null);
                    int startupApps = 0;
                    PackageManager pm = activityMain.getPackageManager();
                    for (AppItem appInfo : appInfoList) {
                        if (stopAction) break;
                        boolean appStartup = isAppEnabled(appInfo.pkgName);
                        if (appStartup) {
                            startupApps++;
                            AppItem item = buildListItem(pm, appInfo);
                            publishProgress(item);
                        }
                    }
                    if (startupApps == 0) return rString(R.string.am_no_supap);
                }
                // Picker mode lists every enabled app, system and user alike.
                if (amMode == AM_MODE_LIST) {
                    AppItem[] appInfoList = LibUtil.getInstalledApkInfo(activityMain, null);
                    PackageManager pm = activityMain.getPackageManager();
                    for (AppItem appInfo : appInfoList) {
                        if (stopAction) break;
                        boolean isEnabled = isAppEnabled(appInfo.pkgName);
                        if (isEnabled) {
                            AppItem item = buildListItem(pm, appInfo);
                            publishProgress(item);
                        }
                    }
                }
                // The done string works as the success marker. onPostExecute compares against it
                // to decide whether to show a message.
                return rString(R.string.done);
            }

            @Override
            protected void onProgressUpdate(AppItem... value) {
                if (isAdded()) {
                    AppItem item = value[0];
                    mItemList.add(item);
                    mBackupItemList.add(item);
                    notifyDataSetChanged();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (isAdded()) {
                    isLoading = false;
                    notifyDataSetChanged();
                    mProgress.setVisibility(View.GONE);
                    activityMain.invalidateOptionsMenu();
                    setTitle(getToolTitle());
                    // Any result other than done is an error or an "empty" message for the mode,
                    // shown in a dialog.
                    if (!result.equals(rString(R.string.done))) {
                        LibUtil.showMessage(activityMain, result, rString(R.string.am_title));
                    }
                    // A search saved for this mode was restored before loading. It is applied now
                    // that the full list exists, and the top bar is shown so the user sees the
                    // active filter.
                    if (mSearchbox.length() > 0) {
                        mSearchbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        activityMain.showTopBar(2);
                        filterList(mSearchbox.getText());
                    }
                }
            }
        };
        // Exceptions from starting the task are ignored, which leaves the list as it was.
        try { task.execute(); } catch (Exception e) { }
    }

    /**
     * Returns true as soon as one installed application is reported disabled. Exceptions for a
     * single package are ignored and that package is skipped.
     */
    boolean checkForDisabledApps() {
        PackageManager pm = activityMain.getPackageManager();
        List<ApplicationInfo> ai = pm.getInstalledApplications(0);
        boolean result = false;
        for (ApplicationInfo i : ai)
            try { boolean disabledApp = !isAppEnabled(i.packageName);
                if (disabledApp) { result = true; break; }
            } catch (Exception e) { }
        return result;
    }

    /**
     * An explicit enabled-setting wins: ENABLED gives true, and every DISABLED state gives false.
     * DEFAULT falls back to the manifest's ApplicationInfo.enabled. If the setting itself cannot
     * be read, for example for an unknown package, the app counts as enabled.
     */
    boolean isAppEnabled(String pkgname) {
        PackageManager pm;
        int deflt;
        try { pm = activityMain.getPackageManager();
            deflt = pm.getApplicationEnabledSetting(pkgname);
        } catch (Exception e) { return true; }
        if (deflt == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            try { return pm.getApplicationInfo(pkgname, 0).enabled; } catch (Exception e) { }
        }
        // Reached for explicit states, or for DEFAULT when the ApplicationInfo lookup threw. In
        // that last case it returns false.
        return deflt == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * Written by the Stop button of every progress dialog and reset to false at the start of each
     * do* action. The background loops read it between items.
     */
    private boolean stopAction = false;

    /**
     * Attaches an icon and a tag to the given item and returns that same object. If loading the
     * icon fails, the placeholder icon stays. Only a failure outside the icon lookup returns null.
     */
    private AppItem buildListItem(PackageManager pm, AppItem appman) {
        try {
            Drawable icon = rDrawable(R.drawable.ic_list_void);
            try {
                if (amMode != AM_MODE_BACKUP) {
                    icon = pm.getApplicationIcon(appman.pkgName);
                } else {
                    // For backups, the icon comes from the apk copy inside the backup folder,
                    // under the file name that nameOnly derives from apkPath. This matches the
                    // name doBackupApps copies it to.
                    String srcApk = appman.srcDir + File.separator + LibFile.nameOnly(appman.apkPath);
                    ApplicationInfo ai = pm.getPackageArchiveInfo(srcApk, 0).applicationInfo;
                    // getPackageArchiveInfo leaves the source paths unset. Pointing both at the
                    // archive lets loadIcon read resources from that file.
                    ai.publicSourceDir = srcApk;
                    ai.sourceDir = srcApk;
                    icon = ai.loadIcon(pm);
                }
            } catch (Exception e) {}
            appman.image = icon;
            appman.tag = appman.pkgName;
            // autostart items start unchecked: a checked item is one whose receiver state is to be flipped
        } catch (Exception e) { appman = null; }
        return appman;
    }

    /**
     * Routes RecyclerView taps into the same itemClick used by the grid, so both display modes
     * behave alike.
     */
    protected AppsRecyclerAdapter.OnItemClickListener recyclerItemClickListener = new AppsRecyclerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            itemClick(view, position);
        }
    };

    /**
     * The long-press result is dropped here. Only the grid listener needs itemLongClick's return
     * value.
     */
    protected AppsRecyclerAdapter.OnItemLongClickListener recyclerItemLongClickListener = new AppsRecyclerAdapter.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(View view, int position) {
            itemLongClick(position);
        }
    };

    // a tap opens the components (list mode), toggles the selection (backups, autostart, or while
    // something is selected) or shows the item menu
    private void itemClick(View view, int position) {
        // Position -1 comes from a view no longer bound to an item. An empty list has nothing to
        // act on.
        if (mItemList.size() <= 0 || position == -1) return;
        if (amMode == AM_MODE_LIST) {
            AppItem item = mItemList.get(position);
            openAppComponents(item);
        } else if (amMode == AM_MODE_BACKUP || amMode == AM_MODE_ASTART || getCheckedItemPositions().length > 0) {
            itemLongClick(position);
        } else {
            showItemPopupMenu(position, view);
        }
    }

    /**
     * Toggles the item's check and refreshes the bottom bar, which appears with the first check
     * and hides with the last. Returning true consumes the long press, so the grid does not also
     * fire a click.
     */
    private boolean itemLongClick(int position) {
        if (amMode == AM_MODE_LIST || position < 0 || position >= mItemList.size()) return true;
        AppItem item = mItemList.get(position);
        item.checked = !item.checked;
        notifyDataSetChanged();
        prepareBottomBar();
        return true;
    }

    /**
     * Builds the per-app menu. With root there are 9 entries, including freeze or defrost and
     * clear data. Without root there are 7. Menu item ids are the array indexes, so the switches
     * below must follow the same order.
     */
    public void showItemPopupMenu(int position, final View view) {
        if (LibFile.BUSY) return;
        final AppItem item = mItemList.get(position);
        // The enabled state is read once when the menu is built. That decides both the label at
        // index 5 and whether the click freezes or defrosts.
        boolean enabled = isAppEnabled(item.pkgName);
        String[] entries;
        if (LibFile.ROOT) {
            entries = new String[9];
            entries[0] = rString(R.string.ai_title);
            entries[1] = rString(R.string.am_mnu_sett);
            entries[2] = rString(R.string.ai_man_read);
            entries[3] = rString(R.string.am_dlg_bkup);
            entries[4] = rString(R.string.am_dlg_unst);
            entries[5] = enabled ? rString(R.string.am_dlg_frze) : rString(R.string.am_dlg_defr);
            entries[6] = rString(R.string.am_mnu_clrc);
            entries[7] = rString(R.string.am_mnu_clrd);
            entries[8] = rString(R.string.am_mnu_comp);
        } else {
            entries = new String[7];
            entries[0] = rString(R.string.ai_title);
            entries[1] = rString(R.string.am_mnu_sett);
            entries[2] = rString(R.string.ai_man_read);
            entries[3] = rString(R.string.am_dlg_bkup);
            entries[4] = rString(R.string.am_dlg_unst);
            entries[5] = rString(R.string.am_mnu_clrc);
            entries[6] = rString(R.string.am_mnu_comp);
        }
        final boolean isEnabled = enabled;
        PopupMenu popupMenu = new PopupMenu(activityMain, view);
        for (int index=0; index < entries.length; index++) {
            popupMenu.getMenu().add(Menu.NONE, index, index, entries[index]);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem menuItem) {
                // The switch is picked by LibFile.ROOT at click time. Its id-to-action mapping
                // must mirror the entry array built for the same ROOT value.
                if (LibFile.ROOT) {
                    switch (menuItem.getItemId()) {
                        case 0: openAppInfo(item); break;
                        case 1: openAppSettings(item); break;
                        case 2: openAppManifest(item); break;
                        case 3: backupSingleApp(item); break;
                        case 4: uninstSingleApp(item); break;
                        case 5: if (isEnabled) { freezeSingleApp(item); } else { defrostSingleApp(item); } break;
                        case 6: clearSingleAppCache(item); break;
                        case 7: clearSingleAppData(item); break;
                        case 8: openAppComponents(item); break;
                    }
                } else {
                    switch (menuItem.getItemId()) {
                        case 0: openAppInfo(item); break;
                        case 1: openAppSettings(item); break;
                        case 2: openAppManifest(item); break;
                        case 3: backupSingleApp(item); break;
                        case 4: uninstSingleApp(item); break;
                        case 5: clearSingleAppCache(item); break;
                        case 6: openAppComponents(item); break;
                    }
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Returns the indexes of checked items in mItemList, in ascending order. An empty array means
     * nothing is checked, which back and every bulk action test for.
     */
    private int[] getCheckedItemPositions() {
        ArrayList<Integer> checks = new ArrayList<Integer>();
        int size = mItemList.size();
        for (int i=0; i<size; i++) {
            AppItem item = mItemList.get(i);
            if (item.checked) checks.add(i);
        }
        size = checks.size();
        int[] positions = new int[size]; for (int i=0; i<size; i++) { positions[i] = checks.get(i); }
        return positions;
    }

    /**
     * Checks every shown item. Items hidden by the filter stay as they were.
     */
    private void selectAll() {
        int count = mItemList.size();
        for (int i=0; i<count; i++) {
            AppItem item = mItemList.get(i);
            item.checked = true;
        }
        notifyDataSetChanged();
        prepareBottomBar();
    }

    /**
     * Also called after backup, restore and cache or data clearing, so the bottom bar hides once
     * an action completes.
     */
    private void deselectAll() {
        int count = mItemList.size();
        for (int i=0; i<count; i++) {
            AppItem item = mItemList.get(i);
            item.checked = false;
        }
        notifyDataSetChanged();
        prepareBottomBar();
    }

    /**
     * Without root, one system uninstall dialog is started per package. With root, the checked
     * items are copied into a list before confirmation, so later checks or reloads do not change
     * the targets.
     */
    private void uninstallApps() {
        if (LibFile.BUSY) return;
        final int[] ps = getCheckedItemPositions();
        if (ps.length == 0) { LibUtil.showMessage(activityMain, R.string.am_no_selct, R.string.am_dlg_unst); return; }
        if (LibFile.ROOT) {
            final List<AppItem> list = new ArrayList<>();
            String message = ""; for (int i=0; i<ps.length; i++) { AppItem item = mItemList.get(ps[i]); list.add(item); message += item.appName+"\n"; }
            CustomDialog dialog = new CustomDialog(activityMain, 0);
            dialog.setIcon(R.drawable.ic_menu_delete);
            dialog.setTitle(R.string.am_dlg_unst);
            dialog.setMessage(message.trim());
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    final List<AppItem> sysList = new ArrayList<>(); final List<AppItem> userList = new ArrayList<>();
                    // Apps whose apk sits under /system are deleted as files by doRootDeleteApps.
                    // All others go through pm uninstall.
                    for (AppItem it : list) { if (it.apkPath.startsWith("/system")) sysList.add(it); else userList.add(it); }
                    if (!sysList.isEmpty()) { doRootDeleteApps(sysList); }
                    if (!userList.isEmpty()) { doRootUninstallApps(userList); }
                }});
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) { dialog.dismiss(); }
            });
            dialog.show();
        } else {
            // Set before the dialogs start, so onActivityResult reloads only after the last one
            // returns.
            mRegularUnstIndex = ps.length;
            for (int p : ps) {
                String pkg = mItemList.get(p).pkgName;
                Uri packageURI = Uri.parse("package:"+pkg);
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                startActivityForResult(uninstallIntent, AM_REGULAR_UNST);
            }
        }
    }

    /**
     * Shows a progress dialog that can only be closed through Stop. It runs pm uninstall for each
     * package in the background and reloads the list at the end, unless a load is already running.
     */
    private void doRootUninstallApps(final List<AppItem> list) {
        stopAction = false;
        final CustomDialog dialog = new CustomDialog(activityMain, 1);
        dialog.setIcon(R.drawable.ic_menu_delete);
        dialog.setTitle(R.string.am_dlg_unst);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { stopAction = true; }
        });
        dialog.setCancelable(false);
        dialog.show();
        AsyncTask<AppItem, String, String> task = new AsyncTask<AppItem, String, String>() {
            @Override protected String doInBackground(AppItem... items) {
                for (final AppItem item : items) {
                    if (stopAction) break;
                    publishProgress(item.appName);
                    String result = LibFile.shExec("pm uninstall "+item.pkgName);
                    // When pm fails on API 15 and later, the same command is retried once with
                    // LD_LIBRARY_PATH set to the vendor and system library folders.
                    if (result.equals(LibFile.ERR) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
                        String fix = "LD_LIBRARY_PATH=/vendor/lib:/system/lib ";
                        LibFile.shExec(fix+"pm uninstall "+item.pkgName);
                    } }
                return rString(R.string.done);
            }
            @Override protected void onProgressUpdate(String... strings) {
                String message = strings[0]; dialog.setMessage(message);
            }
            @Override protected void onPostExecute(String result) {
                dialog.setMessage(result);
                LibFile.BUSY = false;
                dialog.dismiss(); if (!isLoading) loadAppList();
            } };
        try { task.execute(list.toArray(new AppItem[0])); } catch (Exception e) { }
    }

    /**
     * Removes system apps by hand. It remounts /system read-write, deletes the apk, any .odex next
     * to it and the data directory, then restores the filesystem mount. BUSY is held for the whole
     * loop.
     */
    private void doRootDeleteApps(final List<AppItem> list) {
        stopAction = false;
        final CustomDialog dialog = new CustomDialog(activityMain, 1);
        dialog.setIcon(R.drawable.ic_menu_delete);
        dialog.setTitle(R.string.am_dlg_unst);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { stopAction = true; }
        });
        dialog.setCancelable(false);
        dialog.show();
        AsyncTask<AppItem, String, String> task = new AsyncTask<AppItem, String, String>() {
            @Override protected String doInBackground(AppItem... items) {
                LibFile.BUSY = true;
                LibFile.shRemountDirFS("/system/", "rw");
                for (final AppItem item : items) {
                    if (stopAction) break;
                    // Example: /system/app/Foo.apk gives /system/app/Foo.odex.
                    String odex = item.apkPath.substring(0, item.apkPath.lastIndexOf(".apk")) + ".odex";
                    publishProgress(item.appName);
                    LibFile.shExec(LibFile.bb+"rm \""+item.apkPath+"\"");
                    File odexFile = new File(odex);
                    if (odexFile.exists()) { LibFile.shExec(LibFile.bb+"rm \""+odex+"\""); }
                    // The data directory is removed only for items with a non-empty package name.
                    // If shell removal leaves the folder, deleteRecursive tries again from Java.
                    if (item.pkgName.length() > 0) { String path = item.dataDir;
                        LibFile.shExec(LibFile.bb+"rm -r \""+path+"\""); File file = new File(path);
                        if (file.exists()) { deleteRecursive(file); } }
                }
                LibFile.shRestoreDirFS();
                LibFile.BUSY = false;
                return rString(R.string.stop);
            }
            @Override protected void onProgressUpdate(String... strings) {
                String message = strings[0]; dialog.setMessage(message);
            }
            @Override protected void onPostExecute(String result) {
                dialog.setMessage(result); dialog.dismiss(); loadAppList();
            } };
        try { task.execute(list.toArray(new AppItem[0])); } catch (Exception e) { }
    }

    /**
     * Without root, the system dialog is used and the counter is set to 1, so its result triggers
     * a reload. With root, a confirmation leads to file deletion for /system apps or pm uninstall
     * for the rest.
     */
    private void uninstSingleApp(final AppItem item) {
        if (!LibFile.ROOT) {
            mRegularUnstIndex = 1;
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:"+item.pkgName));
            startActivityForResult(uninstallIntent, AM_REGULAR_UNST);
        } else {
            final CustomDialog dialog = new CustomDialog(activityMain, 0);
            dialog.setIcon(R.drawable.ic_menu_delete);
            dialog.setTitle(R.string.am_dlg_unst);
            dialog.setSubtitle(item.appName);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    final List<AppItem> list = new ArrayList<>();
                    list.add(item);
                    boolean isSys = item.apkPath.startsWith("/system");
                    if (isSys) { doRootDeleteApps(list); } else { doRootUninstallApps(list); }
                }});
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) { dialog.dismiss(); }
            });
            dialog.show();
        }
    }

    /**
     * Freezing needs root, because it runs pm disable. Without root, a warning is shown and
     * nothing else happens.
     */
    private void freezeApps() {
        if (!LibFile.ROOT) {
            LibUtil.showMessage(activityMain, R.string.warning_no_effect, R.string.am_title);
            return;
        }
        if (LibFile.BUSY) return;
        final int[] ps = getCheckedItemPositions();
        if (ps.length == 0) { LibUtil.showMessage(activityMain, R.string.am_no_selct, R.string.am_dlg_frze); return; }
        final List<AppItem> list = new ArrayList<>();
        // The confirmation message lists the selected app names, one per line.
        String message = ""; for (int i=0; i<ps.length; i++) { AppItem item = mItemList.get(ps[i]); list.add(item); message += item.appName+"\n"; }
        CustomDialog dialog = new CustomDialog(activityMain, 0);
        dialog.setIcon(R.drawable.ic_outline_block);
        dialog.setTitle(R.string.am_dlg_frze);
        dialog.setMessage(message.trim());
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                doRootFreezeApps(list);
            }});
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) { dialog.dismiss(); }
        });
        dialog.show();
    }

    /**
     * Runs pm disable for each package, with the same retry as uninstall. The loop reads the
     * captured list, which holds the same items passed to execute.
     */
    private void doRootFreezeApps(final List<AppItem> list) {
        stopAction = false;
        final CustomDialog dialog = new CustomDialog(activityMain, 1);
        dialog.setIcon(R.drawable.ic_outline_block);
        dialog.setTitle(R.string.am_dlg_frze);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { stopAction = true; }
        });
        dialog.setCancelable(false);
        dialog.show();
        AsyncTask<AppItem, String, String> task = new AsyncTask<AppItem, String, String>() {
            @Override protected String doInBackground(AppItem... items) {
                for (final AppItem item : list) {
                    if (stopAction) break;
                    publishProgress(item.appName);
                    String result = LibFile.shExec("pm disable "+item.pkgName);
                    if (result.equals(LibFile.ERR) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
                        String fix = "LD_LIBRARY_PATH=/vendor/lib:/system/lib ";
                        LibFile.shExec(fix+"pm disable "+item.pkgName);
                    } }
                return rString(R.string.done);
            }
            @Override protected void onProgressUpdate(String... strings) {
                String message = strings[0]; dialog.setMessage(message);
                // BUSY is set from the UI thread on each progress update and cleared in
                // onPostExecute, so popup and bulk actions stay blocked while the task runs.
                LibFile.BUSY = true;
            }
            @Override protected void onPostExecute(String result) {
                dialog.setMessage(result);
                LibFile.BUSY = false;
                dialog.dismiss(); loadAppList();
            } };
        try { task.execute(list.toArray(new AppItem[0])); } catch (Exception e) { }
    }

    /**
     * Unlike freezing, re-enabling starts at once without a confirmation dialog.
     */
    private void defrostApps() {
        if (!LibFile.ROOT) {
            LibUtil.showMessage(activityMain, R.string.warning_no_effect, R.string.am_title);
            return;
        }
        if (LibFile.BUSY) return;
        final int[] ps = getCheckedItemPositions();
        if (ps.length == 0) { LibUtil.showMessage(activityMain, R.string.am_no_selct, R.string.am_dlg_defr); return; }
        final List<AppItem> list = new ArrayList<>();
        for (int i=0; i<ps.length; i++) { AppItem item = mItemList.get(ps[i]); list.add(item); }
        doRootDefrostApps(list);
    }

    /**
     * The mirror of doRootFreezeApps, using pm enable. When it finishes, the list reloads and
     * re-enabled apps leave the disabled view.
     */
    private void doRootDefrostApps(final List<AppItem> list) {
        stopAction = false;
        final CustomDialog dialog = new CustomDialog(activityMain, 1);
        dialog.setIcon(R.drawable.ic_menu_revert);
        dialog.setTitle(R.string.am_dlg_defr);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { stopAction = true; }
        });
        dialog.setCancelable(false);
        dialog.show();
        AsyncTask<AppItem, String, String> task = new AsyncTask<AppItem, String, String>() {
            @Override protected String doInBackground(AppItem... items) {
                for (final AppItem item : list) {
                    if (stopAction) break;
                    publishProgress(item.appName);
                    String result = LibFile.shExec("pm enable "+item.pkgName);
                    if (result.equals(LibFile.ERR) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
                        String fix = "LD_LIBRARY_PATH=/vendor/lib:/system/lib ";
                        LibFile.shExec(fix+"pm enable "+item.pkgName);
                    } }
                return rString(R.string.done);
            }
            @Override protected void onProgressUpdate(String... strings) {
                String message = strings[0]; dialog.setMessage(message);
                LibFile.BUSY = true;
            }
            @Override protected void onPostExecute(String result) {
                dialog.setMessage(result);
                LibFile.BUSY = false;
                dialog.dismiss(); loadAppList();
            } };
        try { task.execute(list.toArray(new AppItem[0])); } catch (Exception e) { }
    }

    /**
     * Wraps the single item in a list after confirmation, so it shares doRootFreezeApps with the
     * bulk action.
     */
    private void freezeSingleApp(final AppItem item) {
        if (!LibFile.ROOT) {
            LibUtil.showMessage(activityMain, R.string.warning_no_effect, R.string.am_title);
            return;
        }
        final CustomDialog dialog = new CustomDialog(activityMain, 0);
        dialog.setIcon(R.drawable.ic_outline_block);
        dialog.setTitle(R.string.am_dlg_frze);
        dialog.setSubtitle(item.appName);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                final List<AppItem> list = new ArrayList<>();
                list.add(item);
                doRootFreezeApps(list);
            }});
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) { dialog.dismiss(); }
        });
        dialog.show();
    }

    /**
     * Like defrostApps, there is no confirmation step.
     */
    private void defrostSingleApp(final AppItem item) {
        if (!LibFile.ROOT) {
            LibUtil.showMessage(activityMain, R.string.warning_no_effect, R.string.am_title);
            return;
        }
        final List<AppItem> list = new ArrayList<AppItem>(); list.add(item);
        doRootDefrostApps(list);
    }

    /**
     * Without root, the confirmation message adds a warning string below the app names.
     */
    private void backupApps() {
        final int[] ps = getCheckedItemPositions();
        if (ps.length == 0) { LibUtil.showMessage(activityMain, R.string.am_no_selct, R.string.am_dlg_bkup); return; }
        final List<AppItem> list = new ArrayList<>();
        String message = ""; for (int i=0; i<ps.length; i++) { AppItem item = mItemList.get(ps[i]); list.add(item); message += item.appName+"\n"; }
        if (!LibFile.ROOT) message += "\n"+rString(R.string.am_dlg_warb);
        CustomDialog dialog = new CustomDialog(activityMain, 0);
        dialog.setIcon(R.drawable.ic_outline_save);
        dialog.setTitle(R.string.am_dlg_bkup);
        dialog.setMessage(message.trim());
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { doBackupApps(list); }});
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) { dialog.dismiss(); }
        });
        dialog.show();
    }

    /**
     * Storage permission is checked first. Each app is then copied into
     * <storage>/advtools/backup/<package>/, which holds restoredata, the apk, a copy of the data
     * directory in a folder named after the package, and any .odex file.
     */
    private void doBackupApps(final List<AppItem> list) {
        if (!LibFile.checkStoragePermissions(activityMain, LibFile.getExternalPrimaryStorageDir(), Global.AT_AM_LIST_REQUEST)) {
            LibUtil.showMessage(activityMain, rString(R.string.error_storage), rString(R.string.am_dlg_bkup));
            return;
        }
        stopAction = false;
        final CustomDialog dialog = new CustomDialog(activityMain, 1);
        dialog.setIcon(R.drawable.ic_outline_save);
        dialog.setTitle(R.string.am_dlg_bkup);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { stopAction = true; }
        });
        dialog.setKeepScreenOn(prefs.getBoolean("AT_keep_screen_on", true));
        dialog.setCancelable(false);
        dialog.show();
        AsyncTask<AppItem, String, String> task = new AsyncTask<AppItem, String, String>() {
            @Override protected String doInBackground(AppItem... items) {
                String stgDir = LibFile.addSlash(LibFile.getExternalPrimaryStorageDir());
                final String bakDir = stgDir + "advtools/backup/";
                File bakDirFile = new File(bakDir);
                // The backup root is created if it is missing. If it cannot be created, the task
                // returns the storage-error string, which onPostExecute shows.
                if (bakDirFile.exists() || (bakDirFile.mkdirs())) {
                    for (final AppItem item : items) {
                        if (stopAction) break;
                        String appName = item.appName; String pkgName = item.pkgName; String apkPath = item.apkPath; String dataDir = item.dataDir;
                        // Example: /data/app/com.foo-1/base.apk gives
                        // /data/app/com.foo-1/base.odex. The odex is copied only if that file
                        // exists.
                        String odex = apkPath.substring(0, apkPath.lastIndexOf(".")) + ".odex";
                        String curTime = DateFormat.getDateTimeInstance().format(new Date());
                        String destDir = bakDir+"/"+pkgName;
                        File destDirFile = new File(destDir);
                        // An earlier backup of the same package is removed first, by shell and
                        // then from Java, so only the newest copy remains.
                        if (destDirFile.exists()) {
                            LibFile.shExec(LibFile.bb+"rm -r "+shellQuote(destDir));
                            if (destDirFile.exists()) deleteRecursive(destDirFile);
                        }
                        publishProgress(appName);
                        destDirFile.mkdirs();
                        String apkinfo = appName+";"+pkgName+";"+apkPath+";"+dataDir;
                        // Writes the five-field record that loadAppList parses: name, package, apk
                        // path, data dir and the formatted current time. Each argument is wrapped
                        // by shellQuote, so spaces or quotes in names or paths reach the commands
                        // unchanged.
                        LibFile.shExec(LibFile.bb+"echo "+shellQuote(apkinfo+";"+curTime)+" > "+shellQuote(destDir+"/restoredata"));
                        LibFile.shExec(LibFile.bb+"cp -p "+shellQuote(apkPath)+" "+shellQuote(destDir+"/"+LibFile.nameOnly(apkPath)));
                        LibFile.shExec(LibFile.bb+"cp -r "+shellQuote(dataDir)+" "+shellQuote(destDir+"/"+pkgName));
                        File odexFile = new File(odex);
                        if (odexFile.exists()) { LibFile.shExec(LibFile.bb+"cp -p "+shellQuote(odex)+" "+shellQuote(destDir+"/"+LibFile.nameOnly(odex))); }
                    }
                    return rString(R.string.done);
                } else return rString(R.string.error_storage);
            }
            @Override protected void onProgressUpdate(String... strings) {
                String message = strings[0]; dialog.setMessage(message);
            }
            @Override protected void onPostExecute(String result) {
                // On success, only the checks are cleared. The shown apps are unchanged by a
                // backup, so no reload is needed.
                if (result.equals(rString(R.string.error_storage))) { dialog.dismiss(); LibUtil.showMessage(activityMain, result, rString(R.string.am_dlg_bkup)); } else {
                    dialog.setMessage(result); deselectAll(); dialog.dismiss(); }
            } };
        try { task.execute(list.toArray(new AppItem[0])); } catch (Exception e) { }
    }

    /**
     * The confirmation lists the checked backups by name. The items are copied into a list first,
     * so the dialog acts on what was checked when it opened.
     */
    private void restoreBackups() {
        final int[] ps = getCheckedItemPositions();
        if (ps.length == 0) { LibUtil.showMessage(activityMain, R.string.am_no_selct, R.string.am_dlg_bkup); return; }
        final List<AppItem> list = new ArrayList<>();
        String message = ""; for (int i=0; i<ps.length; i++) { AppItem item = mItemList.get(ps[i]); list.add(item); message += item.appName+"\n"; }
        CustomDialog dialog = new CustomDialog(activityMain, 0);
        dialog.setIcon(R.drawable.ic_menu_revert);
        dialog.setTitle(R.string.am_dlg_rest);
        dialog.setMessage(message.trim());
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); doRestoreBackups(list);
            }});
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) { dialog.dismiss(); }
        });
        dialog.show();
    }

    /**
     * Restores each checked backup. It reinstalls the apk, either by copying it back to /system or
     * with pm install, then replaces the app's data with the saved copy and resets owner and
     * permissions.
     */
    private void doRestoreBackups(final List<AppItem> list) {
        stopAction = false;
        final CustomDialog dialog = new CustomDialog(activityMain, 1);
        dialog.setIcon(R.drawable.ic_menu_revert);
        dialog.setTitle(R.string.am_dlg_rest);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { stopAction = true; }
        });
        dialog.setKeepScreenOn(prefs.getBoolean("AT_keep_screen_on", true));
        dialog.setCancelable(false);
        dialog.show();
        AsyncTask<AppItem, String, String> task = new AsyncTask<AppItem, String, String>() {
            @Override protected String doInBackground(AppItem... items) {
                String result = rString(R.string.done);
                publishProgress(rString(R.string.prepare));
                LibFile.shRemountDirFS("/system/", "rw");
                for (final AppItem item : items) {
                    if (stopAction) break;
                    publishProgress(item.appName);
                    // Items with an empty package name are skipped, and so is the scd.atools
                    // package itself.
                    if (item.pkgName.length() > 0 && !item.pkgName.equals("scd.atools")) {
                        String srcDir = item.srcDir;
                        String srcApk = srcDir+"/"+LibFile.nameOnly(item.apkPath);
                        String srcData = srcDir+"/"+item.pkgName;
                        String defData = "/data/data/"+item.pkgName;
                        String destData = item.dataDir;
                        boolean succeeded = false;
                        if (item.apkPath.startsWith("/system/")) {
                            String destApk = item.apkPath;
                            // A system app is restored by copying its apk back to the recorded
                            // path, with mode 644 applied so it is world-readable. The odex is
                            // restored the same way when one was saved.
                            succeeded = !LibFile.shExec(LibFile.bb+"cp "+shellQuote(srcApk)+" "+shellQuote(destApk)).equals(LibFile.ERR);
                            LibFile.shExec(LibFile.bb+"chmod "+"644"+" "+shellQuote(destApk));
                            String srcOdex = srcApk.substring(0, srcApk.lastIndexOf(".")) + ".odex";
                            File odexFile = new File(srcOdex);
                            if (odexFile.exists()) {
                                String destOdex = item.apkPath.substring(0,item.apkPath.lastIndexOf("."))+".odex";
                                LibFile.shExec(LibFile.bb+"cp "+shellQuote(srcOdex)+" "+shellQuote(destOdex));
                                LibFile.shExec(LibFile.bb+"chmod "+"644"+" "+shellQuote(destOdex));
                            }
                        } else {
                            String locOption = "";
                            // An apk recorded under /mnt/asec/ is reinstalled with pm install's -s
                            // option, which installs on external storage.
                            if (item.apkPath.startsWith("/mnt/asec/")) locOption = "-s ";
                            succeeded = !LibFile.shExec("pm install "+locOption+shellQuote(srcApk)).equals(LibFile.ERR);
                            if (!succeeded && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
                                String fix = "LD_LIBRARY_PATH=/vendor/lib:/system/lib ";
                                succeeded = !LibFile.shExec(fix+"pm install "+locOption+shellQuote(srcApk)).equals(LibFile.ERR);
                            }
                        }
                        if (succeeded) {
                            // The data copy goes to the recorded data dir. If that differs from
                            // /data/data/<package>, the default folder is removed too, and the
                            // recorded folder is wiped before the copy.
                            if (!defData.equals(destData)) {
                                LibFile.shExec(LibFile.bb+"rm -r "+shellQuote(defData));
                                File defDataFile = new File(defData);
                                if (defDataFile.exists()) deleteRecursive(defDataFile);
                            }
                            LibFile.shExec(LibFile.bb+"rm -r "+shellQuote(destData));
                            File destDataFile = new File(destData);
                            if (destDataFile.exists()) deleteRecursive(destDataFile);
                            LibFile.shExec(LibFile.bb+"cp -r "+shellQuote(srcData)+" "+shellQuote(destData));
                            try {
                                // The uid comes from the package just installed, so the copied
                                // files belong to the new app. If the lookup fails, chown is
                                // skipped and the loop goes on.
                                int uid = activityMain.getPackageManager().getApplicationInfo(item.pkgName, 0).uid;
                                LibFile.shExec(LibFile.bb+"chown -R "+uid+":"+uid+" "+shellQuote(destData));
                            } catch (Exception e) { }
                            // Removes all access for other users from the restored data tree.
                            LibFile.shExec(LibFile.bb+"chmod -R "+"o-rwx"+" "+shellQuote(destData));
                        } else {
                            // fall back to the system package installer
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri uri = CustomFileProvider.getUriForPath(activityMain, srcApk, intent);
                            intent.setDataAndType(uri, "application/vnd.android.package-archive");
                            PackageManager packageManager = activityMain.getPackageManager();
                            List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
                            if (apps.size() > 0) {
                                startActivity(intent);
                            }
                            // An empty result means the system installer took over. onPostExecute
                            // then shows no final message, because its length check fails.
                            result = "";
                        }
                    }
                }
                // The mount is restored after the loop, including when Stop ended it early.
                LibFile.shRestoreDirFS();
                return result;
            }
            @Override protected void onProgressUpdate(String... strings) {
                String message = strings[0]; dialog.setMessage(message);
            }
            @Override protected void onPostExecute(String result) {
                dialog.setMessage(result); dialog.dismiss();
                deselectAll(); if (result.length() > 0) LibUtil.showMessage(activityMain, result, rString(R.string.am_title_ab));
            } };
        try { task.execute(list.toArray(new AppItem[0])); } catch (Exception e) { }
    }

    /**
     * Same pattern as restoreBackups: collect the checked items, confirm by name, then run
     * doRemoveBackups.
     */
    private void removeBackups() {
        final int[] ps = getCheckedItemPositions();
        if (ps.length == 0) { LibUtil.showMessage(activityMain, R.string.am_no_selct, R.string.am_dlg_dele); return; }
        final List<AppItem> list = new ArrayList<AppItem>();
        String message = ""; for (int i=0; i<ps.length; i++) { AppItem item = mItemList.get(ps[i]); list.add(item); message += item.appName+"\n"; }
        CustomDialog dialog = new CustomDialog(activityMain, 0);
        dialog.setIcon(R.drawable.ic_menu_delete);
        dialog.setTitle(R.string.am_dlg_dele);
        dialog.setMessage(message.trim());
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); doRemoveBackups(list);
            }});
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) { dialog.dismiss(); }
        });
        dialog.show();
    }

    /**
     * Deletes each backup's folder (srcDir) through the shell and then from Java if it still
     * exists, and reloads so removed backups drop out of the list.
     */
    private void doRemoveBackups(final List<AppItem> list) {
        stopAction = false;
        final CustomDialog dialog = new CustomDialog(activityMain, 1);
        dialog.setIcon(R.drawable.ic_menu_delete);
        dialog.setTitle(R.string.am_dlg_dele);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { stopAction = true; }
        });
        dialog.setCancelable(false);
        dialog.show();
        AsyncTask<AppItem, String, String> task = new AsyncTask<AppItem, String, String>() {
            @Override protected String doInBackground(AppItem... items) {
                publishProgress(rString(R.string.prepare));
                LibFile.shRemountDirFS("/system/", "rw");
                for (final AppItem item : items) {
                    if (stopAction) break;
                    publishProgress(item.appName);
                    String path = item.srcDir;
                    LibFile.shExec(LibFile.bb+"rm -r "+shellQuote(path));
                    File file = new File(path);
                    if (file.exists()) deleteRecursive(file);
                }
                LibFile.shRestoreDirFS();
                return rString(R.string.done);
            }
            @Override protected void onProgressUpdate(String... strings) {
                String message = strings[0]; dialog.setMessage(message);
            }
            @Override protected void onPostExecute(String result) {
                dialog.setMessage(result); dialog.dismiss(); loadAppList();
            } };
        try { task.execute(list.toArray(new AppItem[0])); } catch (Exception e) { }
    }

    /**
     * With root, the backup starts at once. Without root, a confirmation shows the same warning
     * that backupApps adds to its message.
     */
    private void backupSingleApp(final AppItem item) {
        final List<AppItem> list = new ArrayList<>();
        list.add(item);
        if (LibFile.ROOT) {
            doBackupApps(list);
        } else {
            final CustomDialog dialog = new CustomDialog(activityMain, 0);
            dialog.setIcon(R.drawable.ic_outline_save);
            dialog.setTitle(R.string.am_dlg_bkup);
            dialog.setSubtitle(item.appName);
            dialog.setMessage(rString(R.string.am_dlg_warb));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doBackupApps(list);
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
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
    }

    /**
     * Offers the two clearing actions. Index 0 clears the cache of the checked apps and index 1
     * their data.
     */
    protected void clearAppsMenu() {
        String[] items = {
                rString(R.string.am_mnu_clrc),
                rString(R.string.am_mnu_clrd)
        };
        String[] extras = null;
        CustomDialog dialog = new CustomDialog(activityMain, 0);
        dialog.setIcon(R.drawable.ic_outline_clear_playlist);
        dialog.setTitle(R.string.am_mnu_cldc);
        dialog.setItems(items, extras, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: clearAppsCache(); break;
                    case 1: clearAppsData(); break;
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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

    /**
     * Deletes children before their parent, because File.delete fails on a non-empty folder.
     * listFiles returns null on an I/O error, and that folder is then deleted without recursion.
     */
    private void deleteDir(File fileOrDir) {
        if (fileOrDir.isDirectory()) {
            File[] files = fileOrDir.listFiles();
            if (files != null) for (File file : files) deleteDir(file);
        }
        //noinspection ResultOfMethodCallIgnored
        fileOrDir.delete();
    }

    /**
     * Runs on the UI thread. For each checked app, it opens a context for the target package to
     * find its external cache folders (all volumes on KitKat and later) and deletes them. With
     * root, it also removes the internal cache under the app's data dir. A failing app is skipped,
     * and the done message is shown anyway.
     */
    private void clearAppsCache() {
        if (LibFile.BUSY) return;
        int[] ps = getCheckedItemPositions();
        if (ps.length == 0) { LibUtil.showMessage(activityMain, R.string.am_no_selct, R.string.am_mnu_clrc); return; }
        List<AppItem> list = new ArrayList<>();
        String message = ""; for (int i=0; i<ps.length; i++) { AppItem item = mItemList.get(ps[i]); list.add(item); message += item.appName+"\n"; }
        for (AppItem item : list) {
            try {
                Context pkgContext = activityMain.createPackageContext(item.pkgName, 0);
                File[] extCacheDirs;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    extCacheDirs = new File[] { pkgContext.getExternalCacheDir() };
                } else {
                    extCacheDirs = pkgContext.getExternalCacheDirs();
                }
                for (File extCacheDir : extCacheDirs)
                    if (extCacheDir != null) deleteDir(extCacheDir);
                if (LibFile.ROOT) {
                    String dataDir = activityMain.getPackageManager().getApplicationInfo(item.pkgName, 0).dataDir;
                    String cacheDir = dataDir+File.separator+"cache";
                    // rm -r runs only when the built path contains the package name, which keeps
                    // the shell delete inside that app's own folder.
                    if (cacheDir.contains(item.pkgName)) {
                        LibFile.shExec(LibFile.bb+"rm -r "+cacheDir);
                        File file = new File(cacheDir);
                        if (file.exists()) deleteRecursive(file);
                    }
                }
            } catch (Exception e) { }
        }
        LibUtil.showMessage(activityMain, R.string.am_dlg_clrc, R.string.am_title);
        deselectAll();
    }

    /**
     * Root only. After a confirmation that adds a warning string, pm clear runs for each checked
     * app on the UI thread, with the usual LD_LIBRARY_PATH retry, and then the checks are cleared.
     */
    private void clearAppsData() {
        if (!LibFile.ROOT) {
        LibUtil.showMessage(activityMain, R.string.warning_no_effect, R.string.am_title);
        return;
    }
    if (LibFile.BUSY) return;
    int[] ps = getCheckedItemPositions();
    if (ps.length == 0) { LibUtil.showMessage(activityMain, R.string.am_no_selct, R.string.am_mnu_clrd); return; }
    final List<AppItem> list = new ArrayList<>();
    String message = ""; for (int i=0; i<ps.length; i++) { AppItem item = mItemList.get(ps[i]); list.add(item); message += item.appName+"\n"; }
    message += "\n" + rString(R.string.am_dlg_wars);
    CustomDialog dialog = new CustomDialog(activityMain, 0);
        dialog.setIcon(R.drawable.ic_outline_clear_playlist);
        dialog.setTitle(R.string.am_mnu_clrd);
        dialog.setMessage(message.trim());
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            for (AppItem item : list) {
                try {
                    String result = LibFile.shExec("pm clear " + item.pkgName);
                    if (result.equals(LibFile.ERR) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
                        String fix = "LD_LIBRARY_PATH=/vendor/lib:/system/lib ";
                        LibFile.shExec(fix + "pm clear " + item.pkgName);
                    }
                } catch (Exception e) { }
            }
            LibUtil.showMessage(activityMain, R.string.am_dlg_clrd, R.string.am_title);
            deselectAll();
        }});
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
    });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override public void onCancel(DialogInterface dialog) { dialog.dismiss(); }
    });
        dialog.show();
    }

    /**
     * Same clearing steps as clearAppsCache for a single app, followed by an info dialog whose OK
     * button does nothing further.
     */
    private void clearSingleAppCache(AppItem item) {
        try {
            Context pkgContext = activityMain.createPackageContext(item.pkgName, 0);
            File[] extCacheDirs;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                extCacheDirs = new File[] { pkgContext.getExternalCacheDir() };
            } else {
                extCacheDirs = pkgContext.getExternalCacheDirs();
            }
            for (File extCacheDir : extCacheDirs)
                if (extCacheDir != null) deleteDir(extCacheDir);
            if (LibFile.ROOT) {
                String dataDir = activityMain.getPackageManager().getApplicationInfo(item.pkgName, 0).dataDir;
                String cacheDir = dataDir+File.separator+"cache";
                if (cacheDir.contains(item.pkgName)) {
                    LibFile.shExec(LibFile.bb+"rm -r "+cacheDir);
                    File file = new File(cacheDir);
                    if (file.exists()) deleteRecursive(file);
                }
            }
        } catch (Exception e) { }
        CustomDialog d = new CustomDialog(activityMain, 0);
        d.setIcon(R.drawable.ic_outline_info);
        d.setTitle(R.string.am_title);
        d.setSubtitle(item.appName);
        d.setMessage(rString(R.string.am_dlg_clrc));
        d.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { }
        });
        d.setCancelable(true);
        d.show();
    }

    /**
     * Root only. On confirmation, it runs pm clear with the retry and shows an info dialog naming
     * the app.
     */
    private void clearSingleAppData(final AppItem item) {
        if (!LibFile.ROOT) {
            LibUtil.showMessage(activityMain, R.string.warning_no_effect, R.string.am_title);
            return;
        }
        CustomDialog dialog = new CustomDialog(activityMain, 0);
        dialog.setIcon(R.drawable.ic_outline_clear_playlist);
        dialog.setTitle(R.string.am_title);
        dialog.setSubtitle(item.appName);
        dialog.setMessage(rString(R.string.am_dlg_warn));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                String result = LibFile.shExec("pm clear "+item.pkgName);
                if (result.equals(LibFile.ERR) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
                    String fix = "LD_LIBRARY_PATH=/vendor/lib:/system/lib ";
                    LibFile.shExec(fix+"pm clear "+item.pkgName);
                }
                CustomDialog d = new CustomDialog(activityMain, 0);
                d.setIcon(R.drawable.ic_outline_info);
                d.setTitle(R.string.am_title);
                d.setSubtitle(item.appName);
                d.setMessage(rString(R.string.am_dlg_clrd));
                d.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) { }
                });
                d.setCancelable(true);
                d.show();
            }});
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) { dialog.dismiss(); }
        });
        dialog.show();
    }

    /**
     * In autostart mode, a checked entry is one whose state should be flipped. With no checks, a
     * "no changes" message is shown. Without root, nothing runs.
     */
    private void setAutostarts() {
        if (!LibFile.ROOT) {
            LibUtil.showMessage(activityMain, R.string.am_no_suprt, R.string.am_sup_enab);
            return;
        }
        final List<AppItem> list = new ArrayList<>();
        for (int i=0; i<mItemList.size(); i++) {
            AppItem item = mItemList.get(i);
            if (item.checked) list.add(item);
        }
        if (list.size() == 0) { LibUtil.showMessage(activityMain, R.string.am_no_chges, R.string.am_sup_enab); return; }
        CustomDialog dialog = new CustomDialog(activityMain, 0);
        dialog.setIcon(R.drawable.ic_outline_mark);
        dialog.setTitle(R.string.am_sup_enab);
        dialog.setMessage(rString(R.string.am_sup_appl));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss();
                doSetAutostarts(list);
            }});
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) { dialog.dismiss(); }
        });
        dialog.show();
    }

    /**
     * For each entry, disables the component if nowEnabled is true and enables it otherwise. For
     * example, package com.foo and component com.foo.Boot give pm disable 'com.foo/com.foo.Boot'.
     * The list reloads afterwards so the new states show.
     */
    private void doSetAutostarts(final List<AppItem> list) {
        stopAction = false;
        final CustomDialog dialog = new CustomDialog(activityMain, 1);
        dialog.setIcon(R.drawable.ic_outline_mark);
        dialog.setTitle(R.string.am_sup_enab);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { stopAction = true; }
        });
        dialog.setCancelable(false);
        dialog.show();
        AsyncTask<AppItem, String, String> task = new AsyncTask<AppItem, String, String>() {
            @Override protected String doInBackground(AppItem... items) {
                publishProgress(rString(R.string.prepare));
                for (final AppItem item : items) {
                    if (stopAction) break;
                    String s = item.nowEnabled ? "disable" : "enable";
                    // The progress line shows the action and componentId, such as "[enable] "
                    // followed by the id.
                    String msg = "[" + s + "] " + item.componentId;
                    publishProgress(msg);
                    String result = LibFile.shExec("pm "+s+" "+shellQuote(item.pkgName+"/"+item.componentName));
                    if (result.equals(LibFile.ERR) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
                        String fix = "LD_LIBRARY_PATH=/vendor/lib:/system/lib ";
                        LibFile.shExec(fix+"pm "+s+" "+shellQuote(item.pkgName+"/"+item.componentName));
                    }
                }
                return rString(R.string.done);
            }
            @Override protected void onProgressUpdate(String... strings) {
                String message = strings[0]; dialog.setMessage(message);
            }
            @Override protected void onPostExecute(String result) {
                dialog.setMessage(result); dialog.dismiss(); loadAppList();
            } };
        try { task.execute(list.toArray(new AppItem[0])); } catch (Exception e) { }
    }

    /**
     * Packs name, package, apk path and data dir into one ';'-joined string, the same order as the
     * first four restoredata fields, and passes it to AppsInfoActivity.
     */
    private void openAppInfo(AppItem item) {
        if (LibFile.BUSY) return;
        String apkinfo = item.appName+";"+item.pkgName+";"+item.apkPath+";"+item.dataDir;
        Intent i = new Intent(activityMain, AppsInfoActivity.class);
        i.putExtra("APKINFO", apkinfo);
        startActivity(i);
    }

    /**
     * The item argument is not used. Like openAppComponents, it only calls showProHints with 1.
     */
    private void openAppManifest(AppItem item) {
        if (LibFile.BUSY) return;
        LibUtil.showProHints(activityMain, 1);
    }

    private void openAppComponents(AppItem item) {
        if (LibFile.BUSY) return;
        LibUtil.showProHints(activityMain, 1);
    }

    /**
     * Opens the system app-details screen for the package by its explicit Settings component. Any
     * exception, such as that activity being missing, is ignored.
     */
    private void openAppSettings(AppItem item) {
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setComponent(new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails"));
            i.setData(Uri.fromParts("package", item.pkgName, ""));
            startActivity(i);
        } catch (Exception e) { }
    }

    /**
     * ActivityManager.restartPackage is deprecated, and on current Android it acts like
     * killBackgroundProcesses.
     */
    @SuppressWarnings("unused")
    private void forceAppStop(AppItem item) {
        ActivityManager am = (ActivityManager) activityMain.getSystemService(Context.ACTIVITY_SERVICE);
        am.restartPackage(item.pkgName);
    }

    /**
     * Same depth-first delete as deleteDir, but it also accepts null. Used as the Java fallback
     * after a shell rm -r leaves the path in place.
     */
    void deleteRecursive(File fileOrDir) {
        if (fileOrDir != null) {
            if (fileOrDir.isDirectory()) {
                File[] files = fileOrDir.listFiles();
                if (files != null) for (File child : files) {
                    deleteRecursive(child);
                }
            }
            //noinspection ResultOfMethodCallIgnored
            fileOrDir.delete();
        }
    }

    /**
     * Each keystroke re-filters the full list and saves the text for this mode.
     */
    private TextWatcher searchboxTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable searchboxText) { }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            filterList(s);
        } };

    /**
     * Focus hides the search icon and hint. Losing focus puts them back only if the box is empty,
     * and always hides the keyboard.
     */
    private View.OnFocusChangeListener searchboxOnFocusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                mSearchbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);mSearchbox.setHint("");
            } else {
                if (mSearchbox.length() == 0) {
                    mSearchbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_hint, 0, 0, 0);
                    mSearchbox.setHint(R.string.searchbox_hint);
                }
                LibUtil.hideKeyboard(activityMain, mSearchbox);
            } } };

    /**
     * Handles the clear button's pressed state by hand. Down highlights it, moving outside removes
     * the highlight, and up inside clears the search. Returning true consumes every event, so no
     * click listener on this view fires.
     */
    private View.OnTouchListener sbc_OnTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                if (view.equals(mSearchboxClear)) view.setBackgroundResource(R.drawable.ic_menu_moreoverflow_background_ontouch);
            } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                Rect rect = new Rect();
                view.getDrawingRect(rect);
                if(!rect.contains((int)event.getX(), (int)event.getY())) {
                    if (view.equals(mSearchboxClear)) view.setBackgroundColor(Color.TRANSPARENT);
                }
            } else if(event.getAction() == MotionEvent.ACTION_UP) {
                Rect rect = new Rect();
                view.getDrawingRect(rect);
                if (rect.contains((int)event.getX(), (int)event.getY())) {
                    if (view.equals(mSearchboxClear)) {
                        view.setBackgroundColor(Color.TRANSPARENT);
                        mSearchbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_hint, 0, 0, 0);
                        // setText("") triggers the watcher, so filterList restores the full list
                        // and saves an empty search for this mode.
                        mSearchbox.setText(""); mSearchbox.clearFocus(); activityMain.hideTopBar();
                    }
                }
            } else {
                // Any other action, such as cancel, removes the highlight.
                if (view.equals(mSearchboxClear)) view.setBackgroundColor(Color.TRANSPARENT);
            }
            return true;
        }};

    /**
     * Hides the bar in picker mode or when nothing is checked. Otherwise it rebuilds the buttons
     * for the mode. The buttons' which index selects the action in the listener set for each mode.
     */
    private void prepareBottomBar() {
        if (amMode == AM_MODE_LIST) {
            activityMain.hideBottomBar();
        } else {
            boolean featuresEnabled = false;
            for (AppItem item : mItemList) {
                if (item.checked) { featuresEnabled = true; break; }
            }
            if (!featuresEnabled) {
                activityMain.hideBottomBar();
            } else {
                // Only the five non-picker modes reach this test, and for them it is true only
                // when the bar is hidden. For example, a visible bar in user mode fails the first
                // part, and a visible bar in autostart mode fails the last. So buttons are rebuilt
                // only when the bar is about to appear, and later checks leave them alone.
                if ((activityMain.getBottomBar().getVisibility() != View.VISIBLE ||
                        !(amMode == AM_MODE_USER || amMode == AM_MODE_SYSTEM || amMode == AM_MODE_BACKUP || amMode == AM_MODE_FROZEN)) &&
                        !(activityMain.getBottomBar().getVisibility() == View.VISIBLE && amMode == AM_MODE_ASTART)) {
                    if (amMode == AM_MODE_USER || amMode == AM_MODE_SYSTEM) {
                        final ButtonBar bb = activityMain.getBottomBar(); bb.resetButtonBar();
                        bb.addButton(rDrawable(R.drawable.ic_menu_delete), rString(R.string.am_dlg_unst));
                        bb.addButton(rDrawable(R.drawable.ic_outline_block), rString(R.string.am_dlg_frze));
                        bb.addButton(rDrawable(R.drawable.ic_outline_save), rString(R.string.am_dlg_bkup));
                        bb.addButton(rDrawable(R.drawable.ic_outline_clear_playlist), rString(R.string.am_mnu_cldc));
                        bb.setOnItemClickListener(new ButtonBar.OnItemClickListener() {
                            @Override
                            public void onItemClick(View v, int which) {
                                if (which == 0) uninstallApps();
                                else if (which == 1) freezeApps();
                                else if (which == 2) backupApps();
                                else if (which == 3) clearAppsMenu();
                            }
                        });
                        activityMain.showBottomBar();
                    }
                    if (amMode == AM_MODE_BACKUP) {
                        final ButtonBar bb = activityMain.getBottomBar(); bb.resetButtonBar();
                        bb.addButton(rDrawable(R.drawable.ic_menu_revert), rString(R.string.am_dlg_rest));
                        bb.addButton(rDrawable(R.drawable.ic_menu_delete), rString(R.string.am_dlg_dele));
                        bb.setOnItemClickListener(new ButtonBar.OnItemClickListener() {
                            @Override
                            public void onItemClick(View v, int which) {
                                if (which == 0) restoreBackups();
                                else if (which == 1) removeBackups();
                            }
                        });
                        activityMain.showBottomBar();
                    }
                    if (amMode == AM_MODE_FROZEN) {
                        final ButtonBar bb = activityMain.getBottomBar(); bb.resetButtonBar();
                        bb.addButton(rDrawable(R.drawable.ic_menu_delete), rString(R.string.am_dlg_unst));
                        bb.addButton(rDrawable(R.drawable.ic_menu_revert), rString(R.string.am_dlg_defr));
                        bb.addButton(rDrawable(R.drawable.ic_outline_save), rString(R.string.am_dlg_bkup));
                        bb.addButton(rDrawable(R.drawable.ic_outline_clear_playlist), rString(R.string.am_mnu_cldc));
                        bb.setOnItemClickListener(new ButtonBar.OnItemClickListener() {
                            @Override
                            public void onItemClick(View v, int which) {
                                if (which == 0) uninstallApps();
                                else if (which == 1) defrostApps();
                                else if (which == 2) backupApps();
                                else if (which == 3) clearAppsMenu();
                            }
                        });
                        activityMain.showBottomBar();
                    }
                    if (amMode == AM_MODE_ASTART) {
                        final ButtonBar bb = activityMain.getBottomBar(); bb.resetButtonBar();
                        bb.addButton(rString(R.string.am_sup_aset));
                        bb.setOnItemClickListener(new ButtonBar.OnItemClickListener() {
                            @Override
                            public void onItemClick(View v, int which) {
                                if (which == 0) setAutostarts();
                            }
                        });
                        activityMain.showBottomBar();
                    }
                    // The toolbar is expanded each time the bar is built.
                    activityMain.expandToolbar();
                }
            }
        }
    }

    /**
     * Called before prepareBottomBar on rotation, so the bar is re-created for the new layout.
     */
    public void resetBottomBar() {
        activityMain.initializeBottomBar();
    }

    /**
     * Wraps the text in single quotes and turns each embedded quote into '\'' (close the quote,
     * add an escaped quote, reopen). For example, it's becomes 'it'\''s'.
     */
    private static String shellQuote(String s) { return "'" + s.replace("'", "'\\''") + "'"; }

    /**
     * These helpers return null, or 0 for colours, when the fragment is detached. Callers in the
     * task callbacks check isAdded first.
     */
    private String rString(int id) { return (isAdded()) ? activityMain.getResources().getString(id) : null; }
    private Drawable rDrawable(int id) { return (isAdded()) ? ContextCompat.getDrawable(activityMain, id) : null; }
    private int rColor(int id) { return (isAdded()) ? ContextCompat.getColor(activityMain, id) : 0; }

}
