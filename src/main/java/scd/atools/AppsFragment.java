package scd.atools;

import android.Manifest;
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
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class FragmentAppman extends Fragment {

    public static FragmentAppman newInstance(int mode) {
        FragmentAppman frag = new FragmentAppman();
        Bundle args = new Bundle();
        args.putInt(AM_ARG_MODE, mode);
        frag.setArguments(args);
        return frag;
    }

    private ActivityMain activityMain;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity); activityMain = (ActivityMain) activity;
    }

    public static final String AM_ARG_MODE = "AM_ARG_MODE";
    private View mRootView;
    private RecyclerView mRecyclerView;
    private RecyclerAdapterAppman mRecyclerAdapter;
    private List<RecyclerItemAppman> mItemList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_list, container, false);
        return mRootView;
    }

    public static final int AM_MODE_USER = 0;
    public static final int AM_MODE_SYSTEM = 1;
    public static final int AM_MODE_BACKUP = 2;
    public static final int AM_MODE_FROZEN = 3;
    public static final int AM_MODE_ASTART = 4;
    public static final int AM_MODE_LIST = 5;
    public int amMode;
    private List<RecyclerItemAppman> mBackupItemList;
    private EditText mSearchbox;
    private ImageView mSearchboxClear;
    private ProgressBar mProgress;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        prefs = activityMain.getSharedPreferences("AT_preferences", 0);
        initialize();
        setHasOptionsMenu(true);
    }

    public void initialize() {
        activityMain.expandToolbar();
        activityMain.hideSearchbox();
        activityMain.collapseFabMenu();
        activityMain.hideFabMenu();
        activityMain.hideFabSingle();
        activityMain.hideBottomBar();
        activityMain.allowToolbarScroll(true);
        Bundle args = getArguments();
        amMode = args.getInt(AM_ARG_MODE);
        setTitle(getToolTitle());
        mItemList = new ArrayList<>();
        mRecyclerAdapter = new RecyclerAdapterAppman(mItemList);
        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activityMain));
        mRecyclerView.setAdapter(mRecyclerAdapter);
        mRecyclerAdapter.setOnItemClickListener(recyclerItemClickListener);
        mRecyclerAdapter.setOnItemMenuClickListener(recyclerItemMenuClickListener);
        mRecyclerAdapter.setOnItemCheckedChanged(recyclerItemCheckedChanged);
        if (amMode == 4) mRecyclerAdapter.changeCheckedColorMode(true);
        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) mRootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());
        mProgress = (ProgressBar) mRootView.findViewById(R.id.progressBar);
        mBackupItemList = new ArrayList<>();
        mSearchbox = activityMain.getSearchboxEditText();
        mSearchbox.setText(prefs.getString(getToolSBoxPrefKey(), ""));
        mSearchbox.setOnFocusChangeListener(searchboxOnFocusListener);
        mSearchbox.addTextChangedListener(searchboxTextWatcher);
        mSearchboxClear = activityMain.getSearchboxClearButton();
        mSearchboxClear.setOnTouchListener(sbc_OnTouchListener);
        activityMain.getFabSingle().setIconDrawable(Utils.textToDrawable(rString(R.string.am_sup_aset)));
        mFab0 = activityMain.getFab(0); mFab1 = activityMain.getFab(1);
        mFab2 = activityMain.getFab(2); mFab3 = activityMain.getFab(3);
        activityMain.getFab(4).setVisibility(View.GONE);
        Mtd.open(prefs.getBoolean("AT_root", false));
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(rColor(R.color.color_accent_blue));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(false);
                if (!isLoading) loadAppList();
            }});
        loadAppList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSearchbox != null) {
            mSearchbox.removeTextChangedListener(searchboxTextWatcher);
            mSearchbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_hint, 0, 0, 0);
            mSearchbox.setHint(R.string.searchbox_hint);
            activityMain.hideSearchbox();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == 2) { resetFAB(2); resetBottomBar(); activityMain.invalidateOptionsMenu(); }
        if (newConfig.orientation == 1) { resetFAB(0); resetBottomBar(); activityMain.invalidateOptionsMenu(); }
    }

    private static final int AM_REGULAR_UNST = 101;
    private static final int AM_RESTORE_APPS = 102;
    private static final int AM_STARTUP_APPS = 103;
    private int mRegularUnstIndex = 0;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AM_REGULAR_UNST) { mRegularUnstIndex--; if (mRegularUnstIndex <= 0) { loadAppList(); } }
        if (requestCode == AM_RESTORE_APPS && resultCode == Activity.RESULT_OK)
        { loadAppList(); }
        if (requestCode == AM_STARTUP_APPS && resultCode == Activity.RESULT_OK)
        { loadAppList(); }
    }

    public void setTitle(String title) { activityMain.setTitle(title); }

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
    public void filterList(CharSequence s) {
        String textBoxFilter = s.toString().trim();
        prefs.edit().putString(getToolSBoxPrefKey(), textBoxFilter).commit();
        mItemList = listFilter(mBackupItemList, textBoxFilter, false, 0);
        mRecyclerAdapter.setList(mItemList);
        mRecyclerAdapter.notifyDataSetChanged();
        setTitle(getToolTitle());
    }

    public List<RecyclerItemAppman> listFilter(List<RecyclerItemAppman> list, String constraint, boolean caseSensitive, int startFrom) {
        if (constraint != null) {
            List<RecyclerItemAppman> filterItemsList = new ArrayList<>();
            if (!caseSensitive) constraint = constraint.toString().toLowerCase();
            for (int i = 0; i < list.size(); i++) {
                if (i >= startFrom) {
                    try {
                        RecyclerItemAppman item = list.get(i);
                        String text = item.getText();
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
        inflater.inflate(R.menu.menu_appman, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (amMode == AM_MODE_LIST) {
            MenuItem action_select_all = menu.findItem(R.id.action_selectall);
            action_select_all.setVisible(false);
            MenuItem action_clear_selection = menu.findItem(R.id.action_deselect);
            action_clear_selection.setVisible(false);
        }
        MenuItem action_search = menu.findItem(R.id.action_search);
        action_search.setVisible(!activityMain.isSearchboxVisible());
        prepareFAB();
        prepareBottomBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_search: {
                activityMain.showSearchbox();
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
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    private FloatingActionButton mFab0;
    private FloatingActionButton mFab1;
    private FloatingActionButton mFab2;
    private FloatingActionButton mFab3;

    private void prepareFAB() {
        if (Global.uiMode == 0) {
            if (amMode == AM_MODE_LIST) {
                activityMain.collapseFabMenu();
                activityMain.hideFabMenu();
                activityMain.hideFabSingle();
            } else {
                boolean featuresEnabled = false;
                if (amMode != AM_MODE_ASTART) {
                    for (RecyclerItemAppman item : mItemList) {
                        if (item.getChecked()) { featuresEnabled = true; break; }
                    }
                } else {
                    for (RecyclerItemAppman item : mItemList) {
                        if (item.getChecked() != item.getNowEnabled()) { featuresEnabled = true; break; }
                    }
                }
                if (!featuresEnabled) {
                    activityMain.collapseFabMenu();
                    activityMain.hideFabMenu();
                    activityMain.hideFabSingle();
                } else {
                    if ((activityMain.getFabMenu().getVisibility() != View.VISIBLE ||
                            !(amMode == AM_MODE_USER || amMode == AM_MODE_SYSTEM || amMode == AM_MODE_BACKUP || amMode == AM_MODE_FROZEN)) &&
                            !(activityMain.getFabSingle().getVisibility() == View.VISIBLE && amMode == AM_MODE_ASTART)) {
                        if (amMode == AM_MODE_USER || amMode == AM_MODE_SYSTEM) {
                            mFab0.setVisibility(View.VISIBLE); mFab0.setIcon(R.drawable.ic_menu_delete); mFab0.setTitle(rString(R.string.am_dlg_unst));
                            mFab1.setVisibility(View.VISIBLE); mFab1.setIcon(R.drawable.ic_menu_block); mFab1.setTitle(rString(R.string.am_dlg_frze));
                            mFab2.setVisibility(View.VISIBLE); mFab2.setIcon(R.drawable.ic_menu_save); mFab2.setTitle(rString(R.string.am_dlg_bkup));
                            mFab3.setVisibility(View.VISIBLE); mFab3.setIcon(R.drawable.ic_menu_clear_playlist); mFab3.setTitle(rString(R.string.am_mnu_cldc));
                            activityMain.hideFabSingle(); activityMain.showFabMenu();
                        }
                        if (amMode == AM_MODE_BACKUP) {
                            mFab0.setVisibility(View.VISIBLE); mFab0.setIcon(R.drawable.ic_menu_revert); mFab0.setTitle(rString(R.string.am_dlg_rest));
                            mFab1.setVisibility(View.VISIBLE); mFab1.setIcon(R.drawable.ic_menu_delete); mFab1.setTitle(rString(R.string.am_dlg_dele));
                            mFab2.setVisibility(View.GONE);
                            mFab3.setVisibility(View.GONE);
                            activityMain.hideFabSingle(); activityMain.showFabMenu();
                        }
                        if (amMode == AM_MODE_FROZEN) {
                            mFab0.setVisibility(View.VISIBLE); mFab0.setIcon(R.drawable.ic_menu_delete); mFab0.setTitle(rString(R.string.am_dlg_unst));
                            mFab1.setVisibility(View.VISIBLE); mFab1.setIcon(R.drawable.ic_menu_revert); mFab1.setTitle(rString(R.string.am_dlg_defr));
                            mFab2.setVisibility(View.VISIBLE); mFab2.setIcon(R.drawable.ic_menu_save); mFab2.setTitle(rString(R.string.am_dlg_bkup));
                            mFab3.setVisibility(View.VISIBLE); mFab3.setIcon(R.drawable.ic_menu_clear_playlist); mFab3.setTitle(rString(R.string.am_mnu_cldc));
                            activityMain.hideFabSingle(); activityMain.showFabMenu();
                        }
                        if (amMode == AM_MODE_ASTART) {
                            activityMain.hideFabMenu(); activityMain.showFabSingle();
                        }
                        mFab0.setOnClickListener(fabClickListener); mFab1.setOnClickListener(fabClickListener);
                        mFab2.setOnClickListener(fabClickListener); mFab3.setOnClickListener(fabClickListener);
                        activityMain.getFabSingle().setOnClickListener(fabClickListener);
                        activityMain.expandToolbar();
                    }
                }
            }
        }
    }

    public void resetFAB(int expandDirection) {
        if (Global.uiMode == 0) {
            if (activityMain.getFabMenu() != null) {
                activityMain.collapseFabMenu(); activityMain.hideFabMenu();
            }
            activityMain.initializeFAB(expandDirection);
            mFab0 = activityMain.getFab(0); mFab1 = activityMain.getFab(1);
            mFab2 = activityMain.getFab(2); mFab3 = activityMain.getFab(3);
            activityMain.getFab(4).setVisibility(View.GONE);
        }
    }

    private View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activityMain.collapseFabMenu();
            if (amMode == AM_MODE_USER || amMode == AM_MODE_SYSTEM) {
                if (v.equals(mFab0)) uninstallApps();
                if (v.equals(mFab1)) freezeApps();
                if (v.equals(mFab2)) backupApps();
                if (v.equals(mFab3)) clearAppsMenu();
            }
            if (amMode == AM_MODE_BACKUP) {
                if (v.equals(mFab0)) restoreBackups();
                if (v.equals(mFab1)) removeBackups();
            }
            if (amMode == AM_MODE_FROZEN) {
                if (v.equals(mFab0)) uninstallApps();
                if (v.equals(mFab1)) defrostApps();
                if (v.equals(mFab2)) backupApps();
                if (v.equals(mFab3)) clearAppsMenu();
            }
            if (amMode == AM_MODE_ASTART) setAutostarts();
        }
    };

    private boolean isLoading = false;
    private void loadAppList() {
        AsyncTask<Void, RecyclerItemAppman, String> task = new AsyncTask<Void, RecyclerItemAppman, String>() {
            @Override
            protected void onPreExecute() {
                if (isAdded()) {
                    isLoading = true;
                    mItemList.clear(); mBackupItemList.clear(); mRecyclerAdapter.notifyDataSetChanged();
                    mProgress.setVisibility(View.VISIBLE);
                    activityMain.invalidateOptionsMenu();
                }
            }
            @Override
            protected String doInBackground(Void... nothing) {
                if (amMode == AM_MODE_USER) {
                    String[] appInfoList = Mtd.getInstalledApkInfo("-/system/", activityMain, null);
                    PackageManager pm = activityMain.getPackageManager();
                    for (String appInfo : appInfoList) {
                        if (stopAction) break;
                        boolean isEnabled = isAppEnabled(appInfo.split(";")[1]);
                        if (isEnabled) {
                            RecyclerItemAppman item = buildListItem(pm, appInfo);
                            publishProgress(item);
                        }
                    }
                }
                if (amMode == AM_MODE_SYSTEM) {
                    String[] appInfoList = Mtd.getInstalledApkInfo("/system/", activityMain, null);
                    PackageManager pm = activityMain.getPackageManager();
                    for (String appInfo : appInfoList) {
                        if (stopAction) break;
                        boolean isEnabled = isAppEnabled(appInfo.split(";")[1]);
                        if (isEnabled) {
                            RecyclerItemAppman item = buildListItem(pm, appInfo);
                            publishProgress(item);
                        }
                    }
                }
                if (amMode == AM_MODE_BACKUP) {
                    if (!ActivityPerm.checkPermission(activityMain, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        return rString(R.string.error_storage);
                    }
                    String stgDir = Mtd.addSlash(Mtd.getExternalPrimaryStorageDir());
                    final String bakDir = stgDir + "advtools/backup/";
                    File bakDirFile = new File(bakDir);
                    ArrayList<String> bakInfos = new ArrayList<>();
                    String dirList[] = null;
                    if (bakDirFile.exists()) dirList = bakDirFile.list();
                    if ((dirList == null) || (dirList.length == 0)) { return rString(R.string.am_no_bkups); }
                    for (final String s : dirList) {
                        File restoreFile = new File(bakDir+s+"/restoredata");
                        if (restoreFile.exists()) {
                            String srcDir = bakDir+s;
                            String bakInfo = Mtd.exec(Mtd.bb+"cat "+shellQuote(srcDir+"/restoredata"));
                            String info[] = bakInfo.split(";");
                            if (info.length < 5) {
                                if (info.length < 4) continue;
                                bakInfo = info[0]+";"+info[1]+";"+info[2]+";"+"/data/data/"+info[1]+";"+info[3];
                            }
                            bakInfo += ";"+srcDir;
                            bakInfos.add(bakInfo);
                        }
                    }
                    if (bakInfos.size() == 0) { return rString(R.string.am_no_bkups); }
                    String[] bakInfoList = bakInfos.toArray(new String[0]);
                    Arrays.sort(bakInfoList, String.CASE_INSENSITIVE_ORDER);
                    PackageManager pm = activityMain.getPackageManager();
                    for (String bakInfo : bakInfoList) {
                        RecyclerItemAppman item = buildListItem(pm, bakInfo);
                        publishProgress(item);
                    }
                }
                if (amMode == AM_MODE_FROZEN) {
                    String[] appInfoList = Mtd.getInstalledApkInfo("/", activityMain, null);
                    int frozenApps = 0;
                    PackageManager pm = activityMain.getPackageManager();
                    for (String appInfo : appInfoList) {
                        if (stopAction) break;
                        boolean appFrozen = !isAppEnabled(appInfo.split(";")[1]);
                        if (appFrozen) {
                            frozenApps++;
                            RecyclerItemAppman item = buildListItem(pm, appInfo);
                            publishProgress(item);
                        }
                    }
                    if (frozenApps == 0) return rString(R.string.am_no_frzen);
                }
                if (amMode == AM_MODE_ASTART) {
                    String[] appInfoList = Mtd.getAutostartAppsInfo(activityMain, null);
                    int startupApps = 0;
                    PackageManager pm = activityMain.getPackageManager();
                    for (String appInfo : appInfoList) {
                        if (stopAction) break;
                        boolean appStartup = isAppEnabled(appInfo.split(";")[1]);
                        if (appStartup) {
                            startupApps++;
                            RecyclerItemAppman item = buildListItem(pm, appInfo);
                            publishProgress(item);
                        }
                    }
                    if (startupApps == 0) return rString(R.string.am_no_supap);
                }
                if (amMode == AM_MODE_LIST) {
                    String[] appInfoList = Mtd.getInstalledApkInfo(null, activityMain, null);
                    PackageManager pm = activityMain.getPackageManager();
                    for (String appInfo : appInfoList) {
                        if (stopAction) break;
                        boolean isEnabled = isAppEnabled(appInfo.split(";")[1]);
                        if (isEnabled) {
                            RecyclerItemAppman item = buildListItem(pm, appInfo);
                            publishProgress(item);
                        }
                    }
                }
                return rString(R.string.done);
            }

            @Override
            protected void onProgressUpdate(RecyclerItemAppman... value) {
                if (isAdded()) {
                    RecyclerItemAppman item = value[0];
                    mItemList.add(item);
                    mBackupItemList.add(item);
                    mRecyclerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (isAdded()) {
                    isLoading = false;
                    mRecyclerAdapter.notifyDataSetChanged();
                    mProgress.setVisibility(View.GONE);
                    activityMain.invalidateOptionsMenu();
                    setTitle(getToolTitle());
                    if (!result.equals(rString(R.string.done))) {
                        Utils.showMessage(activityMain, result, rString(R.string.am_title));
                    }
                    if (mSearchbox.length() > 0) {
                        mSearchbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        activityMain.showSearchbox();
                        filterList(mSearchbox.getText());
                    }
                }
            }
        };
        try { task.execute(); } catch (Exception e) { }
    }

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

    boolean isAppEnabled(String pkgname) {
        PackageManager pm;
        int deflt;
        try { pm = activityMain.getPackageManager();
            deflt = pm.getApplicationEnabledSetting(pkgname);
        } catch (Exception e) { return true; }
        if (deflt == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            try { return pm.getApplicationInfo(pkgname, 0).enabled; } catch (Exception e) { }
        }
        return deflt == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private boolean stopAction = false;

    private RecyclerItemAppman buildListItem(PackageManager pm, String appInfo) {
        RecyclerItemAppman appman = null;
        try {
            String info[] = appInfo.split(";");
            String appName = info[0];
            String pkgName = info[1];
            String apkPath = info[2];
            String dataDir = info[3];
            String appMode = "USER";
            if (apkPath.startsWith("/system")) appMode = "SYS ";
            Drawable icon = rDrawable(R.drawable.icon_void);
            try {
                if (amMode != AM_MODE_BACKUP) {
                    icon = pm.getApplicationIcon(pkgName);
                } else {
                    String srcApk = info[5] + File.separator + Mtd.nameOnly(apkPath);
                    ApplicationInfo ai = pm.getPackageArchiveInfo(srcApk, 0).applicationInfo;
                    ai.publicSourceDir = srcApk;
                    ai.sourceDir = srcApk;
                    icon = ai.loadIcon(pm);
                }
            } catch (Exception e) {}
            appman = new RecyclerItemAppman(icon, appName, pkgName);
            appman.setApkPath(apkPath); appman.setDataDir(dataDir); appman.setAppMode(appMode);
            appman.setTag(pkgName); appman.setMenu(true); appman.setSelectionMode(2);
            if (amMode == AM_MODE_BACKUP) { String bakTime = info[4]; String srcDir = info[5];
                appman.setBakTime(bakTime); appman.setSrcDir(srcDir);
                appman.setTextTertiary("Backup: "+bakTime); appman.setMenu(false); appman.setSelectionMode(2);
            }
            if (amMode == AM_MODE_ASTART) { String componentMode = info[4]; String componentName = info[5];
                String componentId = info[6]; boolean defEnabled = info[7].equals("true");
                boolean nowEnabled = info[8].equals("true"); appman.setAppMode(componentMode);
                appman.setComponentName(componentName); appman.setComponentId(componentId);
                appman.setDefEnabled(defEnabled); appman.setNowEnabled(nowEnabled);
                appman.setTextTertiary("["+componentMode+"] "+componentId);
                appman.setChecked(nowEnabled); appman.setMenu(false); appman.setSelectionMode(2);
            }
            if (amMode == AM_MODE_LIST) { appman.setMenu(false); appman.setSelectionMode(0); }
        } catch (Exception e) { appman = null; }
        return appman;
    }

    protected RecyclerAdapterAppman.OnItemClickListener recyclerItemClickListener = new RecyclerAdapterAppman.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (amMode == AM_MODE_LIST) {
                RecyclerItemAppman item = mItemList.get(position);
                openAppComponents(item);
            }
        }
    };

    protected RecyclerAdapterAppman.OnItemMenuClickListener recyclerItemMenuClickListener = new RecyclerAdapterAppman.OnItemMenuClickListener() {
        @Override
        public void onItemMenuClick(final View view, int position) {
            showItemPopupMenu(position, view);
        }
    };

    protected RecyclerAdapterAppman.OnItemCheckedChanged recyclerItemCheckedChanged = new RecyclerAdapterAppman.OnItemCheckedChanged() {
        @Override
        public void onItemCheckedChanged(View view, int position, boolean isChecked) {
            prepareFAB(); prepareBottomBar();
        }
    };

    public void showItemPopupMenu(int position, final View view) {
        if (Mtd.BUSY) return;
        final RecyclerItemAppman item = mItemList.get(position);
        boolean enabled = isAppEnabled(item.getPkgName());
        String[] entries;
        if (Mtd.ROOT) {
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
                if (Mtd.ROOT) {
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

    private int[] getCheckedItemPositions(RecyclerAdapterAppman recyclerAdapter) {
        ArrayList<Integer> checks = new ArrayList<Integer>();
        int size = recyclerAdapter.getItemCount();
        for (int i=0; i<size; i++) {
            RecyclerItemAppman item = (RecyclerItemAppman)recyclerAdapter.getItem(i);
            if (item.getChecked()) checks.add(i);
        }
        size = checks.size();
        int[] positions = new int[size]; for (int i=0; i<size; i++) { positions[i] = checks.get(i); }
        return positions;
    }

    private void selectAll() {
        int count = mRecyclerAdapter.getItemCount();
        for (int i=0; i<count; i++) {
            RecyclerItemAppman item = (RecyclerItemAppman)mRecyclerAdapter.getItem(i);
            item.setChecked(true);
        }
        mRecyclerAdapter.notifyDataSetChanged();
        prepareFAB(); prepareBottomBar();
    }

    private void deselectAll() {
        int count = mRecyclerAdapter.getItemCount();
        for (int i=0; i<count; i++) {
            RecyclerItemAppman item = (RecyclerItemAppman)mRecyclerAdapter.getItem(i);
            item.setChecked(false);
        }
        mRecyclerAdapter.notifyDataSetChanged();
        prepareFAB(); prepareBottomBar();
    }

    private void uninstallApps() {
        if (Mtd.BUSY) return;
        final int[] ps = getCheckedItemPositions(mRecyclerAdapter);
        if (ps.length == 0) { Utils.showMessage(activityMain, R.string.am_no_selct, R.string.am_dlg_unst); return; }
        if (Mtd.ROOT) {
            final List<RecyclerItemAppman> list = new ArrayList<>();
            String message = ""; for (int i=0; i<ps.length; i++) { RecyclerItemAppman item = mItemList.get(ps[i]); list.add(item); message += item.getAppName()+"\n"; }
            CustomDialog dialog = new CustomDialog(activityMain, 0);
            dialog.setIcon(R.drawable.ic_menu_delete);
            dialog.setTitle(R.string.am_dlg_unst);
            dialog.setMessage(message.trim());
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    boolean isSys = mItemList.get(ps[0]).getApkPath().startsWith("/system");
                    if (isSys) { doRootDeleteApps(list); } else { doRootUninstallApps(list); }
                }});
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) { dialog.dismiss(); }
            });
            dialog.show();
        } else {
            mRegularUnstIndex = ps.length;
            for (int p : ps) {
                String pkg = mItemList.get(p).getPkgName();
                Uri packageURI = Uri.parse("package:"+pkg);
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                startActivityForResult(uninstallIntent, AM_REGULAR_UNST);
            }
        }
    }

    private void doRootUninstallApps(final List<RecyclerItemAppman> list) {
        stopAction = false;
        final CustomDialog dialog = new CustomDialog(activityMain, 1);
        dialog.setIcon(R.drawable.ic_menu_delete);
        dialog.setTitle(R.string.am_dlg_unst);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { stopAction = true; }
        });
        dialog.setCancelable(false);
        dialog.show();
        AsyncTask<RecyclerItemAppman, String, String> task = new AsyncTask<RecyclerItemAppman, String, String>() {
            @Override protected String doInBackground(RecyclerItemAppman... items) {
                for (final RecyclerItemAppman item : items) {
                    if (stopAction) break;
                    publishProgress(item.getAppName());
                    String result = Mtd.exec("pm uninstall "+item.getPkgName());
                    if (result.equals(Mtd.ERR) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
                        String fix = "LD_LIBRARY_PATH=/vendor/lib:/system/lib ";
                        Mtd.exec(fix+"pm uninstall "+item.getPkgName());
                    } }
                return rString(R.string.done);
            }
            @Override protected void onProgressUpdate(String... strings) {
                String message = strings[0]; dialog.setMessage(message);
            }
            @Override protected void onPostExecute(String result) {
                dialog.setMessage(result);
                Mtd.BUSY = false;
                dialog.dismiss(); loadAppList();
            } };
        try { task.execute(list.toArray(new RecyclerItemAppman[0])); } catch (Exception e) { }
    }

    private void doRootDeleteApps(final List<RecyclerItemAppman> list) {
        stopAction = false;
        final CustomDialog dialog = new CustomDialog(activityMain, 1);
        dialog.setIcon(R.drawable.ic_menu_delete);
        dialog.setTitle(R.string.am_dlg_unst);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { stopAction = true; }
        });
        dialog.setCancelable(false);
        dialog.show();
        AsyncTask<RecyclerItemAppman, String, String> task = new AsyncTask<RecyclerItemAppman, String, String>() {
            @Override protected String doInBackground(RecyclerItemAppman... items) {
                Mtd.BUSY = true;
                Mtd.remountDirFS("/system/", "rw");
                for (final RecyclerItemAppman item : items) {
                    if (stopAction) break;
                    String odex = item.getApkPath().substring(0, item.getApkPath().lastIndexOf(".apk")) + ".odex";
                    publishProgress(item.getAppName());
                    Mtd.exec(Mtd.bb+"rm \""+item.getApkPath()+"\"");
                    File odexFile = new File(odex);
                    if (odexFile.exists()) { Mtd.exec(Mtd.bb+"rm \""+odex+"\""); }
                    if (item.getPkgName().length() > 0) { String path = item.getDataDir();
                        Mtd.exec(Mtd.bb+"rm -r \""+path+"\""); File file = new File(path);
                        if (file.exists()) { deleteRecursive(file); } }
                }
                Mtd.restoreDirFS();
                Mtd.BUSY = false;
                return rString(R.string.stop);
            }
            @Override protected void onProgressUpdate(String... strings) {
                String message = strings[0]; dialog.setMessage(message);
            }
            @Override protected void onPostExecute(String result) {
                dialog.setMessage(result); dialog.dismiss(); loadAppList();
            } };
        try { task.execute(list.toArray(new RecyclerItemAppman[0])); } catch (Exception e) { }
    }

    private void uninstSingleApp(final RecyclerItemAppman item) {
        if (!Mtd.ROOT) {
            mRegularUnstIndex = 1;
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:"+item.getPkgName()));
            startActivityForResult(uninstallIntent, AM_REGULAR_UNST);
        } else {
            final CustomDialog dialog = new CustomDialog(activityMain, 0);
            dialog.setIcon(R.drawable.ic_menu_delete);
            dialog.setTitle(R.string.am_dlg_unst);
            dialog.setSubtitle(item.getAppName());
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    final List<RecyclerItemAppman> list = new ArrayList<>();
                    list.add(item);
                    boolean isSys = item.getApkPath().startsWith("/system");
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

    private void freezeApps() {
        if (!Mtd.ROOT) {
            Utils.showMessage(activityMain, R.string.noefffect, R.string.am_title);
            return;
        }
        if (Mtd.BUSY) return;
        final int[] ps = getCheckedItemPositions(mRecyclerAdapter);
        if (ps.length == 0) { Utils.showMessage(activityMain, R.string.am_no_selct, R.string.am_dlg_frze); return; }
        final List<RecyclerItemAppman> list = new ArrayList<>();
        String message = ""; for (int i=0; i<ps.length; i++) { RecyclerItemAppman item = mItemList.get(ps[i]); list.add(item); message += item.getAppName()+"\n"; }
        CustomDialog dialog = new CustomDialog(activityMain, 0);
        dialog.setIcon(R.drawable.ic_menu_block);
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

    private void doRootFreezeApps(final List<RecyclerItemAppman> list) {
        stopAction = false;
        final CustomDialog dialog = new CustomDialog(activityMain, 1);
        dialog.setIcon(R.drawable.ic_menu_block);
        dialog.setTitle(R.string.am_dlg_frze);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { stopAction = true; }
        });
        dialog.setCancelable(false);
        dialog.show();
        AsyncTask<RecyclerItemAppman, String, String> task = new AsyncTask<RecyclerItemAppman, String, String>() {
            @Override protected String doInBackground(RecyclerItemAppman... items) {
                for (final RecyclerItemAppman item : list) {
                    if (stopAction) break;
                    publishProgress(item.getAppName());
                    String result = Mtd.exec("pm disable "+item.getPkgName());
                    if (result.equals(Mtd.ERR) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
                        String fix = "LD_LIBRARY_PATH=/vendor/lib:/system/lib ";
                        Mtd.exec(fix+"pm disable "+item.getPkgName());
                    } }
                return rString(R.string.done);
            }
            @Override protected void onProgressUpdate(String... strings) {
                String message = strings[0]; dialog.setMessage(message);
                Mtd.BUSY = true;
            }
            @Override protected void onPostExecute(String result) {
                dialog.setMessage(result);
                Mtd.BUSY = false;
                dialog.dismiss(); loadAppList();
            } };
        try { task.execute(list.toArray(new RecyclerItemAppman[0])); } catch (Exception e) { }
    }

    private void defrostApps() {
        if (!Mtd.ROOT) {
            Utils.showMessage(activityMain, R.string.noefffect, R.string.am_title);
            return;
        }
        if (Mtd.BUSY) return;
        final int[] ps = getCheckedItemPositions(mRecyclerAdapter);
        if (ps.length == 0) { Utils.showMessage(activityMain, R.string.am_no_selct, R.string.am_dlg_defr); return; }
        final List<RecyclerItemAppman> list = new ArrayList<>();
        for (int i=0; i<ps.length; i++) { RecyclerItemAppman item = mItemList.get(ps[i]); list.add(item); }
        doRootDefrostApps(list);
    }

    private void doRootDefrostApps(final List<RecyclerItemAppman> list) {
        stopAction = false;
        final CustomDialog dialog = new CustomDialog(activityMain, 1);
        dialog.setIcon(R.drawable.ic_menu_revert);
        dialog.setTitle(R.string.am_dlg_defr);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { stopAction = true; }
        });
        dialog.setCancelable(false);
        dialog.show();
        AsyncTask<RecyclerItemAppman, String, String> task = new AsyncTask<RecyclerItemAppman, String, String>() {
            @Override protected String doInBackground(RecyclerItemAppman... items) {
                for (final RecyclerItemAppman item : list) {
                    if (stopAction) break;
                    publishProgress(item.getAppName());
                    String result = Mtd.exec("pm enable "+item.getPkgName());
                    if (result.equals(Mtd.ERR) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
                        String fix = "LD_LIBRARY_PATH=/vendor/lib:/system/lib ";
                        Mtd.exec(fix+"pm enable "+item.getPkgName());
                    } }
                return rString(R.string.done);
            }
            @Override protected void onProgressUpdate(String... strings) {
                String message = strings[0]; dialog.setMessage(message);
                Mtd.BUSY = true;
            }
            @Override protected void onPostExecute(String result) {
                dialog.setMessage(result);
                Mtd.BUSY = false;
                dialog.dismiss(); loadAppList();
            } };
        try { task.execute(list.toArray(new RecyclerItemAppman[0])); } catch (Exception e) { }
    }

    private void freezeSingleApp(final RecyclerItemAppman item) {
        if (!Mtd.ROOT) {
            Utils.showMessage(activityMain, R.string.noefffect, R.string.am_title);
            return;
        }
        final CustomDialog dialog = new CustomDialog(activityMain, 0);
        dialog.setIcon(R.drawable.ic_menu_block);
        dialog.setTitle(R.string.am_dlg_frze);
        dialog.setSubtitle(item.getAppName());
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                final List<RecyclerItemAppman> list = new ArrayList<>();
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

    private void defrostSingleApp(final RecyclerItemAppman item) {
        if (!Mtd.ROOT) {
            Utils.showMessage(activityMain, R.string.noefffect, R.string.am_title);
            return;
        }
        final List<RecyclerItemAppman> list = new ArrayList<RecyclerItemAppman>(); list.add(item);
        doRootDefrostApps(list);
    }

    private void backupApps() {
        final int[] ps = getCheckedItemPositions(mRecyclerAdapter);
        if (ps.length == 0) { Utils.showMessage(activityMain, R.string.am_no_selct, R.string.am_dlg_bkup); return; }
        final List<RecyclerItemAppman> list = new ArrayList<>();
        String message = ""; for (int i=0; i<ps.length; i++) { RecyclerItemAppman item = mItemList.get(ps[i]); list.add(item); message += item.getAppName()+"\n"; }
        if (!Mtd.ROOT) message += "\n"+rString(R.string.am_dlg_warb);
        CustomDialog dialog = new CustomDialog(activityMain, 0);
        dialog.setIcon(R.drawable.ic_menu_save);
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

    private void doBackupApps(final List<RecyclerItemAppman> list) {
        if (!ActivityPerm.checkPermission(activityMain, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Utils.showMessage(activityMain, rString(R.string.error_storage), rString(R.string.am_dlg_bkup));
            return;
        }
        stopAction = false;
        final CustomDialog dialog = new CustomDialog(activityMain, 1);
        dialog.setIcon(R.drawable.ic_menu_save);
        dialog.setTitle(R.string.am_dlg_bkup);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { stopAction = true; }
        });
        dialog.setKeepScreenOn(prefs.getBoolean("AT_keep_screen_on", true));
        dialog.setCancelable(false);
        dialog.show();
        AsyncTask<RecyclerItemAppman, String, String> task = new AsyncTask<RecyclerItemAppman, String, String>() {
            @Override protected String doInBackground(RecyclerItemAppman... items) {
                String stgDir = Mtd.addSlash(Mtd.getExternalPrimaryStorageDir());
                final String bakDir = stgDir + "advtools/backup/";
                File bakDirFile = new File(bakDir);
                if (bakDirFile.exists() || (bakDirFile.mkdirs())) {
                    for (final RecyclerItemAppman item : items) {
                        if (stopAction) break;
                        String appName = item.getAppName(); String pkgName = item.getPkgName(); String apkPath = item.getApkPath(); String dataDir = item.getDataDir();
                        String odex = apkPath.substring(0, apkPath.lastIndexOf(".")) + ".odex";
                        String curTime = DateFormat.getDateTimeInstance().format(new Date());
                        String destDir = bakDir+"/"+pkgName;
                        File destDirFile = new File(destDir);
                        if (destDirFile.exists()) {
                            Mtd.exec(Mtd.bb+"rm -r "+Mtd.addQuotes(destDir));
                            if (destDirFile.exists()) deleteRecursive(destDirFile);
                        }
                        publishProgress(appName);
                        destDirFile.mkdirs();
                        String apkinfo = appName+";"+pkgName+";"+apkPath+";"+dataDir;
                        Mtd.exec(Mtd.bb+"echo "+shellQuote(apkinfo+";"+curTime)+" > "+shellQuote(destDir+"/restoredata"));
                        Mtd.exec(Mtd.bb+"cp -p "+Mtd.addQuotes(apkPath)+" "+Mtd.addQuotes(destDir+"/"+Mtd.nameOnly(apkPath)));
                        Mtd.exec(Mtd.bb+"cp -r "+Mtd.addQuotes(dataDir)+" "+Mtd.addQuotes(destDir+"/"+pkgName));
                        File odexFile = new File(odex);
                        if (odexFile.exists()) { Mtd.exec(Mtd.bb+"cp -p "+Mtd.addQuotes(odex)+" "+Mtd.addQuotes(destDir+"/"+Mtd.nameOnly(odex))); }
                    }
                    return rString(R.string.done);
                } else return rString(R.string.error_storage);
            }
            @Override protected void onProgressUpdate(String... strings) {
                String message = strings[0]; dialog.setMessage(message);
            }
            @Override protected void onPostExecute(String result) {
                if (result.equals(rString(R.string.error_storage))) { dialog.dismiss(); Utils.showMessage(activityMain, result, rString(R.string.am_dlg_bkup)); } else {
                    dialog.setMessage(result); deselectAll(); dialog.dismiss(); }
            } };
        try { task.execute(list.toArray(new RecyclerItemAppman[0])); } catch (Exception e) { }
    }

    private void restoreBackups() {
        final int[] ps = getCheckedItemPositions(mRecyclerAdapter);
        if (ps.length == 0) { Utils.showMessage(activityMain, R.string.am_no_selct, R.string.am_dlg_bkup); return; }
        final List<RecyclerItemAppman> list = new ArrayList<>();
        String message = ""; for (int i=0; i<ps.length; i++) { RecyclerItemAppman item = mItemList.get(ps[i]); list.add(item); message += item.getAppName()+"\n"; }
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

    private void doRestoreBackups(final List<RecyclerItemAppman> list) {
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
        AsyncTask<RecyclerItemAppman, String, String> task = new AsyncTask<RecyclerItemAppman, String, String>() {
            @Override protected String doInBackground(RecyclerItemAppman... items) {
                String result = rString(R.string.done);
                publishProgress(rString(R.string.prepare));
                Mtd.remountDirFS("/system/", "rw");
                for (final RecyclerItemAppman item : items) {
                    if (stopAction) break;
                    publishProgress(item.getAppName());
                    if (item.getPkgName().length() > 0 && !item.getPkgName().equals("scd.atools")) {
                        String srcDir = item.getSrcDir();
                        String srcApk = srcDir+"/"+Mtd.nameOnly(item.getApkPath());
                        String srcData = srcDir+"/"+item.getPkgName();
                        String defData = "/data/data/"+item.getPkgName();
                        String destData = item.getDataDir();
                        boolean succeeded = false;
                        if (item.getApkPath().startsWith("/system/")) {
                            String destApk = item.getApkPath();
                            succeeded = Mtd.exec(Mtd.bb+"cp "+shellQuote(srcApk)+" "+shellQuote(destApk)) != Mtd.ERR;
                            Mtd.exec(Mtd.bb+"chmod "+Mtd.numericPermissionString("rw-r--r--")+" "+shellQuote(destApk));
                            String srcOdex = srcApk.substring(0, srcApk.lastIndexOf(".")) + ".odex";
                            File odexFile = new File(srcOdex);
                            if (odexFile.exists()) {
                                String destOdex = item.getApkPath().substring(0,item.getApkPath().lastIndexOf("."))+".odex";
                                Mtd.exec(Mtd.bb+"cp "+shellQuote(srcOdex)+" "+shellQuote(destOdex));
                                Mtd.exec(Mtd.bb+"chmod "+Mtd.numericPermissionString("rw-r--r--")+" "+shellQuote(destOdex));
                            }
                        } else {
                            String locOption = "";
                            if (item.getApkPath().startsWith("/mnt/asec/")) locOption = "-s ";
                            succeeded = Mtd.exec("pm install "+locOption+shellQuote(srcApk)) != Mtd.ERR;
                            if (!succeeded && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
                                String fix = "LD_LIBRARY_PATH=/vendor/lib:/system/lib ";
                                succeeded = Mtd.exec(fix+"pm install "+locOption+shellQuote(srcApk)) != Mtd.ERR;
                            }
                        }
                        if (succeeded) {
                            if (!defData.equals(destData)) {
                                Mtd.exec(Mtd.bb+"rm -r "+shellQuote(defData));
                                File defDataFile = new File(defData);
                                if (defDataFile.exists()) deleteRecursive(defDataFile);
                            }
                            Mtd.exec(Mtd.bb+"rm -r "+shellQuote(destData));
                            File destDataFile = new File(destData);
                            if (destDataFile.exists()) deleteRecursive(destDataFile);
                            Mtd.exec(Mtd.bb+"cp -r "+shellQuote(srcData)+" "+shellQuote(destData));
                            Mtd.exec(Mtd.bb+"chmod -R "+Mtd.numericPermissionString("rwxrwxrwx")+" "+shellQuote(destData));
                        } else {
                            // fall back to the system package installer
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri uri = CustomFileProvider.getUriFromFilePath(activityMain, srcApk, intent);
                            intent.setDataAndType(uri, "application/vnd.android.package-archive");
                            PackageManager packageManager = activityMain.getPackageManager();
                            List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
                            if (apps.size() > 0) {
                                startActivity(intent);
                            }
                            result = "";
                        }
                    }
                }
                Mtd.restoreDirFS();
                return result;
            }
            @Override protected void onProgressUpdate(String... strings) {
                String message = strings[0]; dialog.setMessage(message);
            }
            @Override protected void onPostExecute(String result) {
                dialog.setMessage(result); dialog.dismiss();
                deselectAll(); if (result.length() > 0) Utils.showMessage(activityMain, result, rString(R.string.am_title_ab));
            } };
        try { task.execute(list.toArray(new RecyclerItemAppman[0])); } catch (Exception e) { }
    }

    private void removeBackups() {
        final int[] ps = getCheckedItemPositions(mRecyclerAdapter);
        if (ps.length == 0) { Utils.showMessage(activityMain, R.string.am_no_selct, R.string.am_dlg_dele); return; }
        final List<RecyclerItemAppman> list = new ArrayList<RecyclerItemAppman>();
        String message = ""; for (int i=0; i<ps.length; i++) { RecyclerItemAppman item = mItemList.get(ps[i]); list.add(item); message += item.getAppName()+"\n"; }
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

    private void doRemoveBackups(final List<RecyclerItemAppman> list) {
        stopAction = false;
        final CustomDialog dialog = new CustomDialog(activityMain, 1);
        dialog.setIcon(R.drawable.ic_menu_delete);
        dialog.setTitle(R.string.am_dlg_dele);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { stopAction = true; }
        });
        dialog.setCancelable(false);
        dialog.show();
        AsyncTask<RecyclerItemAppman, String, String> task = new AsyncTask<RecyclerItemAppman, String, String>() {
            @Override protected String doInBackground(RecyclerItemAppman... items) {
                publishProgress(rString(R.string.prepare));
                Mtd.remountDirFS("/system/", "rw");
                for (final RecyclerItemAppman item : items) {
                    if (stopAction) break;
                    publishProgress(item.getAppName());
                    String path = item.getSrcDir();
                    Mtd.exec(Mtd.bb+"rm -r "+shellQuote(path));
                    File file = new File(path);
                    if (file.exists()) deleteRecursive(file);
                }
                Mtd.restoreDirFS();
                return rString(R.string.done);
            }
            @Override protected void onProgressUpdate(String... strings) {
                String message = strings[0]; dialog.setMessage(message);
            }
            @Override protected void onPostExecute(String result) {
                dialog.setMessage(result); dialog.dismiss(); loadAppList();
            } };
        try { task.execute(list.toArray(new RecyclerItemAppman[0])); } catch (Exception e) { }
    }

    private void backupSingleApp(final RecyclerItemAppman item) {
        final List<RecyclerItemAppman> list = new ArrayList<>();
        list.add(item);
        if (Mtd.ROOT) {
            doBackupApps(list);
        } else {
            final CustomDialog dialog = new CustomDialog(activityMain, 0);
            dialog.setIcon(R.drawable.ic_menu_save);
            dialog.setTitle(R.string.am_dlg_bkup);
            dialog.setSubtitle(item.getAppName());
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

    protected void clearAppsMenu() {
        String[] items = {
                rString(R.string.am_mnu_clrc),
                rString(R.string.am_mnu_clrd)
        };
        String[] extras = null;
        CustomDialog dialog = new CustomDialog(activityMain, 0);
        dialog.setIcon(R.drawable.ic_menu_clear_playlist);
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

    private void deleteDir(File fileOrDir) {
        if (fileOrDir.isDirectory()) {
            File[] files = fileOrDir.listFiles();
            if (files != null) for (File file : files) deleteDir(file);
        }
        //noinspection ResultOfMethodCallIgnored
        fileOrDir.delete();
    }

    private void clearAppsCache() {
        if (Mtd.BUSY) return;
        int[] ps = getCheckedItemPositions(mRecyclerAdapter);
        if (ps.length == 0) { Utils.showMessage(activityMain, R.string.am_no_selct, R.string.am_mnu_clrc); return; }
        List<RecyclerItemAppman> list = new ArrayList<>();
        String message = ""; for (int i=0; i<ps.length; i++) { RecyclerItemAppman item = mItemList.get(ps[i]); list.add(item); message += item.getAppName()+"\n"; }
        for (RecyclerItemAppman item : list) {
            try {
                Context pkgContext = activityMain.createPackageContext(item.getPkgName(), 0);
                File[] extCacheDirs;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    extCacheDirs = new File[] { pkgContext.getExternalCacheDir() };
                } else {
                    extCacheDirs = pkgContext.getExternalCacheDirs();
                }
                for (File extCacheDir : extCacheDirs)
                    if (extCacheDir != null) deleteDir(extCacheDir);
                if (Mtd.ROOT) {
                    String dataDir = activityMain.getPackageManager().getApplicationInfo(item.getPkgName(), 0).dataDir;
                    String cacheDir = dataDir+File.separator+"cache";
                    if (cacheDir.contains(item.getPkgName())) {
                        Mtd.exec(Mtd.bb+"rm -r "+cacheDir);
                        File file = new File(cacheDir);
                        if (file.exists()) deleteRecursive(file);
                    }
                }
            } catch (Exception e) { }
        }
        Utils.showMessage(activityMain, R.string.am_dlg_clrc, R.string.am_title);
        deselectAll();
    }

    private void clearAppsData() {
        if (!Mtd.ROOT) {
        Utils.showMessage(activityMain, R.string.noefffect, R.string.am_title);
        return;
    }
    if (Mtd.BUSY) return;
    int[] ps = getCheckedItemPositions(mRecyclerAdapter);
    if (ps.length == 0) { Utils.showMessage(activityMain, R.string.am_no_selct, R.string.am_mnu_clrd); return; }
    final List<RecyclerItemAppman> list = new ArrayList<>();
    String message = ""; for (int i=0; i<ps.length; i++) { RecyclerItemAppman item = mItemList.get(ps[i]); list.add(item); message += item.getAppName()+"\n"; }
    message += "\n" + rString(R.string.am_dlg_wars);
    CustomDialog dialog = new CustomDialog(activityMain, 0);
        dialog.setIcon(R.drawable.ic_menu_clear_playlist);
        dialog.setTitle(R.string.am_mnu_clrd);
        dialog.setMessage(message.trim());
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            for (RecyclerItemAppman item : list) {
                try {
                    String result = Mtd.exec("pm clear " + item.getPkgName());
                    if (result.equals(Mtd.ERR) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
                        String fix = "LD_LIBRARY_PATH=/vendor/lib:/system/lib ";
                        Mtd.exec(fix + "pm clear " + item.getPkgName());
                    }
                } catch (Exception e) { }
            }
            Utils.showMessage(activityMain, R.string.am_dlg_clrd, R.string.am_title);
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

    private void clearSingleAppCache(RecyclerItemAppman item) {
        try {
            Context pkgContext = activityMain.createPackageContext(item.getPkgName(), 0);
            File[] extCacheDirs;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                extCacheDirs = new File[] { pkgContext.getExternalCacheDir() };
            } else {
                extCacheDirs = pkgContext.getExternalCacheDirs();
            }
            for (File extCacheDir : extCacheDirs)
                if (extCacheDir != null) deleteDir(extCacheDir);
            if (Mtd.ROOT) {
                String dataDir = activityMain.getPackageManager().getApplicationInfo(item.getPkgName(), 0).dataDir;
                String cacheDir = dataDir+File.separator+"cache";
                if (cacheDir.contains(item.getPkgName())) {
                    Mtd.exec(Mtd.bb+"rm -r "+cacheDir);
                    File file = new File(cacheDir);
                    if (file.exists()) deleteRecursive(file);
                }
            }
        } catch (Exception e) { }
        CustomDialog d = new CustomDialog(activityMain, 0);
        d.setIcon(R.drawable.ic_menu_info);
        d.setTitle(R.string.am_title);
        d.setSubtitle(item.getAppName());
        d.setMessage(rString(R.string.am_dlg_clrc));
        d.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { }
        });
        d.setCancelable(true);
        d.show();
    }

    private void clearSingleAppData(final RecyclerItemAppman item) {
        if (!Mtd.ROOT) {
            Utils.showMessage(activityMain, R.string.noefffect, R.string.am_title);
            return;
        }
        CustomDialog dialog = new CustomDialog(activityMain, 0);
        dialog.setIcon(R.drawable.ic_menu_clear_playlist);
        dialog.setTitle(R.string.am_title);
        dialog.setSubtitle(item.getAppName());
        dialog.setMessage(rString(R.string.am_dlg_warn));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                String result = Mtd.exec("pm clear "+item.getPkgName());
                if (result.equals(Mtd.ERR) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
                    String fix = "LD_LIBRARY_PATH=/vendor/lib:/system/lib ";
                    Mtd.exec(fix+"pm clear "+item.getPkgName());
                }
                CustomDialog d = new CustomDialog(activityMain, 0);
                d.setIcon(R.drawable.ic_menu_info);
                d.setTitle(R.string.am_title);
                d.setSubtitle(item.getAppName());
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

    private void setAutostarts() {
        if (!Mtd.ROOT) {
            Utils.showMessage(activityMain, R.string.am_no_suprt, R.string.am_sup_enab);
            return;
        }
        final List<RecyclerItemAppman> list = new ArrayList<>();
        for (int i=0; i<mItemList.size(); i++) {
            RecyclerItemAppman item = mItemList.get(i);
            boolean isChecked = item.getChecked();
            boolean isEnabled = item.getNowEnabled();
            if (isChecked != isEnabled) list.add(item);
        }
        if (list.size() == 0) { Utils.showMessage(activityMain, R.string.am_no_chges, R.string.am_sup_enab); return; }
        CustomDialog dialog = new CustomDialog(activityMain, 0);
        dialog.setIcon(R.drawable.ic_menu_mark);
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

    private void doSetAutostarts(final List<RecyclerItemAppman> list) {
        stopAction = false;
        final CustomDialog dialog = new CustomDialog(activityMain, 1);
        dialog.setIcon(R.drawable.ic_menu_mark);
        dialog.setTitle(R.string.am_sup_enab);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { stopAction = true; }
        });
        dialog.setCancelable(false);
        dialog.show();
        AsyncTask<RecyclerItemAppman, String, String> task = new AsyncTask<RecyclerItemAppman, String, String>() {
            @Override protected String doInBackground(RecyclerItemAppman... items) {
                publishProgress(rString(R.string.prepare));
                for (final RecyclerItemAppman item : items) {
                    String s = item.getNowEnabled() ? "disable" : "enable";
                    String msg = "[" + s + "] " + item.getComponentId();
                    publishProgress(msg);
                    String result = Mtd.exec("pm "+s+" "+item.getPkgName()+"/"+item.getComponentName());
                    if (result.equals(Mtd.ERR) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
                        String fix = "LD_LIBRARY_PATH=/vendor/lib:/system/lib ";
                        Mtd.exec(fix+"pm "+s+" "+item.getPkgName()+"/"+item.getComponentName());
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
        try { task.execute(list.toArray(new RecyclerItemAppman[0])); } catch (Exception e) { }
    }

    private void openAppInfo(RecyclerItemAppman item) {
        if (Mtd.BUSY) return;
        String apkinfo = item.getAppName()+";"+item.getPkgName()+";"+item.getApkPath()+";"+item.getDataDir();
        Intent i = new Intent(activityMain, ActivityAppmanInfo.class);
        i.putExtra("APKINFO", apkinfo);
        startActivity(i);
    }

    private void openAppManifest(RecyclerItemAppman item) {
        if (Mtd.BUSY) return;
        Utils.showPro(activityMain, 1);
    }

    private void openAppComponents(RecyclerItemAppman item) {
        if (Mtd.BUSY) return;
        Utils.showPro(activityMain, 1);
    }

    private void openAppSettings(RecyclerItemAppman item) {
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setComponent(new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails"));
            i.setData(Uri.fromParts("package", item.getPkgName(), ""));
            startActivity(i);
        } catch (Exception e) { }
    }

    @SuppressWarnings("unused")
    private void forceAppStop(RecyclerItemAppman item) {
        ActivityManager am = (ActivityManager) activityMain.getSystemService(Context.ACTIVITY_SERVICE);
        am.restartPackage(item.getPkgName());
    }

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

    private TextWatcher searchboxTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable searchboxText) { }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            filterList(s);
        } };

    private View.OnFocusChangeListener searchboxOnFocusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                mSearchbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);mSearchbox.setHint("");
            } else {
                if (mSearchbox.length() == 0) {
                    mSearchbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_hint, 0, 0, 0);
                    mSearchbox.setHint(R.string.searchbox_hint);
                }
                Utils.hideKeyboard(activityMain, mSearchbox);
            } } };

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
                        mSearchbox.setText(""); mSearchbox.clearFocus(); activityMain.hideSearchbox();
                    }
                }
            } else {
                if (view.equals(mSearchboxClear)) view.setBackgroundColor(Color.TRANSPARENT);
            }
            return true;
        }};

    private void prepareBottomBar() {
        if (Global.uiMode == 1) {
            if (amMode == AM_MODE_LIST) {
                activityMain.hideBottomBar();
            } else {
                boolean featuresEnabled = false;
                if (amMode != AM_MODE_ASTART) {
                    for (RecyclerItemAppman item : mItemList) {
                        if (item.getChecked()) { featuresEnabled = true; break; }
                    }
                } else {
                    for (RecyclerItemAppman item : mItemList) {
                        if (item.getChecked() != item.getNowEnabled()) { featuresEnabled = true; break; }
                    }
                }
                if (!featuresEnabled) {
                    activityMain.hideBottomBar();
                } else {
                    if ((activityMain.getBottomBar().getVisibility() != View.VISIBLE ||
                            !(amMode == AM_MODE_USER || amMode == AM_MODE_SYSTEM || amMode == AM_MODE_BACKUP || amMode == AM_MODE_FROZEN)) &&
                            !(activityMain.getBottomBar().getVisibility() == View.VISIBLE && amMode == AM_MODE_ASTART)) {
                        if (amMode == AM_MODE_USER || amMode == AM_MODE_SYSTEM) {
                            final BottomBar bb = activityMain.getBottomBar(); bb.resetBottomBar();
                            bb.addButton(rDrawable(R.drawable.ic_menu_delete), rString(R.string.am_dlg_unst));
                            bb.addButton(rDrawable(R.drawable.ic_menu_block), rString(R.string.am_dlg_frze));
                            bb.addButton(rDrawable(R.drawable.ic_menu_save), rString(R.string.am_dlg_bkup));
                            bb.addButton(rDrawable(R.drawable.ic_menu_clear_playlist), rString(R.string.am_mnu_cldc));
                            bb.setOnItemClickListener(new BottomBar.OnItemClickListener() {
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
                            final BottomBar bb = activityMain.getBottomBar(); bb.resetBottomBar();
                            bb.addButton(rDrawable(R.drawable.ic_menu_revert), rString(R.string.am_dlg_rest));
                            bb.addButton(rDrawable(R.drawable.ic_menu_delete), rString(R.string.am_dlg_dele));
                            bb.setOnItemClickListener(new BottomBar.OnItemClickListener() {
                                @Override
                                public void onItemClick(View v, int which) {
                                    if (which == 0) restoreBackups();
                                    else if (which == 1) removeBackups();
                                }
                            });
                            activityMain.showBottomBar();
                        }
                        if (amMode == AM_MODE_FROZEN) {
                            final BottomBar bb = activityMain.getBottomBar(); bb.resetBottomBar();
                            bb.addButton(rDrawable(R.drawable.ic_menu_delete), rString(R.string.am_dlg_unst));
                            bb.addButton(rDrawable(R.drawable.ic_menu_revert), rString(R.string.am_dlg_defr));
                            bb.addButton(rDrawable(R.drawable.ic_menu_save), rString(R.string.am_dlg_bkup));
                            bb.addButton(rDrawable(R.drawable.ic_menu_clear_playlist), rString(R.string.am_mnu_cldc));
                            bb.setOnItemClickListener(new BottomBar.OnItemClickListener() {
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
                            final BottomBar bb = activityMain.getBottomBar(); bb.resetBottomBar();
                            bb.addButton(rString(R.string.am_sup_aset));
                            bb.setOnItemClickListener(new BottomBar.OnItemClickListener() {
                                @Override
                                public void onItemClick(View v, int which) {
                                    if (which == 0) setAutostarts();
                                }
                            });
                            activityMain.showBottomBar();
                        }
                        activityMain.expandToolbar();
                    }
                }
            }
        }
    }

    public void resetBottomBar() {
        if (Global.uiMode == 1) {
            if (activityMain.getFabMenu() != null) activityMain.hideBottomBar();
            activityMain.initializeBottomBar();
        }
    }

    private static String shellQuote(String s) { return "'" + s.replace("'", "'\\''") + "'"; }

    private String rString(int id) { return (isAdded()) ? activityMain.getResources().getString(id) : null; }
    private Drawable rDrawable(int id) { return (isAdded()) ? ContextCompat.getDrawable(activityMain, id) : null; }
    private int rColor(int id) { return (isAdded()) ? ContextCompat.getColor(activityMain, id) : 0; }

}
