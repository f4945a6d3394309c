/*
 * Lists the device's running apps or running services in a checkable list, depending on a mode
 * passed as a fragment argument, and can stop the checked apps. Loading runs in an AsyncTask that
 * asks a ProcessHelper for semicolon-separated rows, turns each row into a RecyclerItem and
 * streams it into the adapter. Stopping apps runs in a second AsyncTask that, when it finishes,
 * starts a fresh load so the freed memory can be reported. In process mode the checked package
 * names are saved as one preference string and re-checked after each load. Most UI (title, FAB,
 * bottom bar, toolbar) is owned by ActivityMain, so onAttach must run before anything else.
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
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragmentTaskman extends Fragment {
  /**
   * Argument key for the list mode; its value is TM_MODE_PROCESS (0) or TM_MODE_SERVICE (1) and is
   * read once in initialize().
   */
  public static final String TM_ARG_MODE = "TM_ARG_MODE";
  public static final int TM_MODE_PROCESS=0;
  public static final int TM_MODE_SERVICE=1;
  private static final String TM_LSEL_LIST = "TM_selection";
  private static final String TM_HAMMER = "TM_hammermode";
  private static final String TM_FILTER = "TM_filter";
  private static final String TM_BEGIN_TIME = "TM_usage_stats_begin_time";
  /**
   * True from onPreExecute to onPostExecute of the current load; swipe-to-refresh starts no new
   * load while it is set.
   */
  private boolean isLoading = false;
  private boolean stopAction = false;
  private boolean usageStats;
  private int tmMode;
  /**
   * Available memory in MB from the last finished process-mode load; loadTaskList compares it
   * against the next load's value to report freed RAM.
   */
  private int freeRAM;
  private ActivityMain activityMain;
  private View mRootView;
  private SharedPreferences prefs;
  private ProgressBar mProgress;
  private RecyclerAdapter mRecyclerAdapter;
  private RecyclerView mRecyclerView;
  private List<RecyclerItem> mItemList;
  private ProcessHelper mTask;
  private View.OnClickListener fabClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      killApps();
    }
  };
  protected RecyclerAdapter.OnItemMenuClickListener recyclerItemMenuClickListener = new RecyclerAdapter.OnItemMenuClickListener() {
    @Override
    public void onItemMenuClick(View view, int position) {
      showItemPopupMenu(position, view);
    }
  };
  /**
   * Any check change re-evaluates whether the kill FAB or bottom bar should be shown.
   */
  protected RecyclerAdapter.OnItemCheckedChanged recyclerItemCheckedChanged = new RecyclerAdapter.OnItemCheckedChanged() {
    @Override
    public void onItemCheckedChanged(View view, int position, boolean checked) {
      prepareFAB();
      prepareBottomBar();
    }
  };

  /**
   * The mode travels in the arguments bundle so initialize() can read it after the fragment is
   * recreated.
   */
  public static FragmentTaskman newInstance(int mode) {
    FragmentTaskman fragment = new FragmentTaskman();
    Bundle args = new Bundle();
    args.putInt(TM_ARG_MODE, mode);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    activityMain = (ActivityMain) activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mRootView = inflater.inflate(R.layout.fragment_list, container, false);
    return mRootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // get shared preferences
    prefs = activityMain.getSharedPreferences("AT_preferences", Context.MODE_PRIVATE);
    // Prefs must be set before initialize(), which reads the root flag, the usage stats begin time
    // and the saved filter from them.
    initialize();
    setHasOptionsMenu(true);
  }

  public void initialize() {
    // setup ui
    activityMain.expandToolbar();
    activityMain.hideSearchbox();
    activityMain.collapseFabMenu();
    activityMain.hideFabMenu();
    activityMain.hideFabSingle();
    activityMain.hideBottomBar();
    activityMain.allowToolbarScroll(true);

    // get mode
    tmMode = getArguments().getInt(TM_ARG_MODE);
    switch (tmMode) {
      case 0:
        setTitle(rString(R.string.tm_title));
        break;
      case 1:
        setTitle(rString(R.string.tm_str_serv));
        break;
    }

    // init list and adapter
    mItemList = new ArrayList<>();
    mRecyclerAdapter = new RecyclerAdapter(mItemList);
    mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recyclerView);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(activityMain));
    mRecyclerView.setAdapter(mRecyclerAdapter);
    mRecyclerAdapter.setOnItemMenuClickListener(recyclerItemMenuClickListener);
    mRecyclerAdapter.setOnItemCheckedChanged(recyclerItemCheckedChanged);

    // fastscroller
    RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) mRootView.findViewById(R.id.fast_scroller);
    fastScroller.setRecyclerView(mRecyclerView);
    mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

    // init progress
    mProgress = (ProgressBar) mRootView.findViewById(R.id.progressBar);

    // init fab
    activityMain.getFabSingle().setIconDrawable(Utils.textToDrawable(rString(R.string.tm_btn_kill)));

    // open shell (root if enabled)
    Mtd.open(prefs.getBoolean("AT_root", false));

    // helper for getting running apps and services
    mTask = new ProcessHelper();

    // check usagestats availablity on SDK_INT >= 26 and !root
    usageStats = !Mtd.ROOT && (Build.VERSION.SDK_INT >= 26);
    if (usageStats) {
      // Usage stats are queried from this stored start time, which killApps moves forward after
      // each kill; a stored 0 means no start time was ever saved.
      long beginTime = prefs.getLong(TM_BEGIN_TIME, 0);
      mTask.setUsageStatsBeginTime(beginTime);
    }

    // swipe refresh layout
    final SwipeRefreshLayout swipeRefreshLayout =
              (SwipeRefreshLayout) mRootView.findViewById(R.id.swipeRefreshLayout);
    swipeRefreshLayout.setColorSchemeColors(rColor(R.color.color_accent_blue));
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // The refresh spinner is dismissed at once because progress is shown by the fragment's own
        // ProgressBar.
        swipeRefreshLayout.setRefreshing(false);
        if (!isLoading) loadTaskList();
      }
    });

    // load running apps
    loadTaskList();
  }

  @Override
  public void onDestroyView() {
    close();
    super.onDestroyView();
  }

  /**
   * Only process mode persists the selection; the service list has no checkable items to save.
   */
  public boolean close() {
    if (tmMode == 0) saveLastSel();
    return true; // true=> no cancel
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Both orientations rebuild the options menu, so any switch between landscape and portrait
    // refreshes it.
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      activityMain.invalidateOptionsMenu();
    }
    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      activityMain.invalidateOptionsMenu();
    }
  }

  public void setTitle(String title) {
    activityMain.setTitle(title);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    // inflate menu
    int menuResId = R.menu.menu_taskman;
    // Modes other than 1 keep the process menu set just above.
    switch (tmMode) {
      case 0: menuResId = R.menu.menu_taskman; break;
      case 1: menuResId = R.menu.menu_taskman_service; break;
    }
    inflater.inflate(menuResId, menu);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    prepareFAB();
    prepareBottomBar();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.action_selectall:
        selectAll();
        break;
      case R.id.action_deselect:
        deselectAll();
        break;
      case R.id.action_settings:
        settings();
        break;
      case R.id.action_filters:
        filters();
        break;
      case R.id.action_manage:
        launchRunningServices();
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return  result;
  }

  /**
   * Used only when Global.uiMode is 0; the bottom bar path below handles mode 1.
   */
  private void prepareFAB() {
    // FAB single btn
    if (Global.uiMode != 0) return;
    boolean show = false;
    for (RecyclerItem i : mItemList) {
      if (i.getChecked()) {
        show = true;
        break;
      }
    }
    if (!show) { activityMain.hideFabSingle(); return; }
    // An already visible FAB keeps its listener and state, so repeated check changes do not
    // re-show it.
    if (activityMain.getFabSingle().getVisibility() == View.VISIBLE) return;
    activityMain.getFabSingle().setOnClickListener(fabClickListener);
    activityMain.expandToolbar();
    activityMain.showFabSingle();
  }

  private void prepareBottomBar() {
    if (Global.uiMode != 1) return;
    boolean show = false;
    for (RecyclerItem i : mItemList) {
      if (i.getChecked()) {
        show = true;
        break;
      }
    }
    if (!show) { activityMain.hideBottomBar(); return; }
    // Returning while the bar is visible keeps its single kill button from being reset and
    // re-added on every check change.
    if (activityMain.getBottomBar().getVisibility() == View.VISIBLE) return;
    BottomBar bb = activityMain.getBottomBar();
    bb.resetBottomBar();
    bb.addButton(rString(R.string.tm_btn_kill));
    bb.setOnItemClickListener(new BottomBar.OnItemClickListener() {
      @Override
      public void onItemClick(View v, int which) {
        if (which == 0) killApps();
      }
    });
    activityMain.expandToolbar();
    activityMain.showBottomBar();
  }

  private AsyncTask<Void, RecyclerItem, String> mLoadTask;

  /**
   * With showToast true, the finished load reports how much memory was gained since the previous
   * load; killApps passes true.
   */
  public void loadTaskList(final boolean showToast) {
    // check usage stats permission
    if (usageStats && !ActivityPerm.checkUsageStatsPermission(activityMain)) {
      // Without the usage stats permission on this path no load happens; the user is sent to grant
      // it with request code 10080.
      ActivityPerm.requestUsageStatsPermission(activityMain, 10080);
    } else {
      final PackageManager pm = activityMain.getPackageManager();
      // Captured before the load starts, so it holds the free RAM from the previous finished load,
      // or 0 if none finished yet.
      final int prevRAM = freeRAM;
      AsyncTask<Void, RecyclerItem, String> at = new AsyncTask<Void, RecyclerItem, String>() {
        @Override
        protected void onPreExecute() {
          // Clearing the list here removes the old rows from view before the new ones stream in
          // through onProgressUpdate.
          if (!isAdded()) return;
          isLoading = true;
          mItemList.clear();
          mRecyclerAdapter.notifyDataSetChanged();
          mProgress.setVisibility(View.VISIBLE);
          activityMain.invalidateOptionsMenu();
        }

        @Override
        protected String doInBackground(Void... params) {
          // load running processes
          if (tmMode == TM_MODE_PROCESS) {
            // get processes with filter
            int filter = prefs.getInt(TM_FILTER, 0);
            // The saved filter index from filters() (0, 1 or 2) is passed through; the empty array
            // is handed over unchanged.
            String[] taskInfoList = mTask.getRunningAppsInfo(activityMain, new String[]{}, filter);
            for (String taskInfo : taskInfoList) {
              if (stopAction) break;
              RecyclerItem item = buildListItem(pm, taskInfo);
              publishProgress(item);
            }
          }

          // load running services
          if (tmMode == TM_MODE_SERVICE) {
            String[] tasknfoList = mTask.getRunningServicesInfo(activityMain);
            for (String taskInfo : tasknfoList) {
              if (stopAction) break;
              RecyclerItem item = buildListItem(pm, taskInfo);
              publishProgress(item);
            }
          }

          return rString(R.string.done);
        }

        @Override
        protected void onProgressUpdate(RecyclerItem... progress) {
          // the items and the end of a load that a newer load replaced are dropped
          if (!isAdded() || mLoadTask != this) return;
          // Each item is added on the UI thread as soon as it is built, so the list grows while
          // the background loop runs.
          RecyclerItem item = progress[0];
          mItemList.add(item);
          mRecyclerAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(String result) {
          if (!isAdded() || mLoadTask != this) return;
          isLoading = false;
          mRecyclerAdapter.notifyDataSetChanged();
          mProgress.setVisibility(View.GONE);
          activityMain.invalidateOptionsMenu();

          switch (tmMode) {
            case 0: // process
              ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
              ActivityManager activityManager = (ActivityManager) activityMain.getSystemService(Context.ACTIVITY_SERVICE);
              activityManager.getMemoryInfo(memInfo);
              // availMem is in bytes and is divided twice by 1024 to get MB, e.g. 1,073,741,824
              // bytes gives 1024 MB.
              freeRAM = (int) (memInfo.availMem / 1024 / 1024);
              String title = rString(R.string.tm_str_prcs) + " [" + mItemList.size() + "] " + freeRAM
                + "MB free";
              setTitle(title);
              // The saved selection can only be reapplied once every row is in the list, which is
              // why it runs here and not per item.
              loadLastSel();
              if (showToast) {
                // For example, 800 MB free before a kill and 950 MB after gives a diff of 150 and
                // the freed toast; any diff of 0 or less shows the no-gain toast.
                int diffRAM = freeRAM - prevRAM;
                if (diffRAM > 0)
                  Toast.makeText(activityMain, diffRAM + rString(R.string.tm_ram_freed), Toast.LENGTH_LONG).show();
                else
                  Toast.makeText(activityMain, rString(R.string.tm_ram_nofrd), Toast.LENGTH_LONG).show();
              }
              break;
            case 1: // services
              title = rString(R.string.tm_str_serv) + " [" + mItemList.size() + "]";
              setTitle(title);
              break;
          }
        }
      };
      // Stored before execute() so the task's own callbacks can compare mLoadTask with themselves
      // from the first update on.
      mLoadTask = at;
      try { at.execute(); } catch (Exception e) {}
    }
  }

  public void loadTaskList() {
    loadTaskList(false);
  }

  /**
   * Scans every installed app and stops at the first one isAppEnabled reports as disabled;
   * per-package errors are skipped.
   */
  boolean checkForDisabledApps() {
    boolean z = false;
    PackageManager pm = activityMain.getPackageManager();
    List<ApplicationInfo> ai = pm.getInstalledApplications(0);
    for (ApplicationInfo i : ai) {
      try {
        if (!isAppEnabled(i.packageName)) { z = true; break; }
      } catch (Exception e) {}
    }
    return z;
  }

  /**
   * Starts from true, so a package whose enabled setting cannot be read at all is reported as
   * enabled.
   */
  boolean isAppEnabled(String pkgname) {
    boolean z = true;
    try {
      PackageManager pm = activityMain.getPackageManager();
      int enabledSetting = pm.getApplicationEnabledSetting(pkgname);
      // In the default state the manifest's enabled flag decides; if that lookup fails the app
      // counts as disabled.
      if (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
        try { z = pm.getApplicationInfo(pkgname, 0).enabled; } catch (Exception e) { z = false; }
      } else {
        // Any explicit state other than ENABLED, such as DISABLED or DISABLED_USER, counts as
        // disabled.
        z = enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
      }
    } catch (Exception e) {}
    return z;
  }
  
  /**
   * Turns one row from ProcessHelper into a list item; any failure while parsing, such as a row
   * with fewer than five fields, makes it return null.
   */
  private RecyclerItem buildListItem(PackageManager pm, String taskInfo) {
    RecyclerItem item = null;
    try {
      // Process rows are read as name;package;pid;uid;KB and service rows as
      // process;package;class;elapsed;count.
      String[] info = taskInfo.split(";");

      // processes
      if (tmMode == TM_MODE_PROCESS) {
        // build the proper strings to display
        String appName = info[0];
        String pkgName = info[1];
        // For example, the row "Foo;com.foo;123;10050;2048" gives "pid:123   uid:10050   2048 KB";
        // with usage stats the pid part is left out.
        String prcInfo = (usageStats ? "" : "pid:" + info[2] + "   ") + "uid:" + info[3] + "   "
                + info[4] + " KB";

        // get icon
        Drawable icon = rDrawable(R.drawable.icon_void);
        try {
          icon = pm.getApplicationIcon(pkgName);
        } catch (Exception e) {
        }

        item = new RecyclerItem(icon, appName, pkgName);
        item.setTextTertiary(prcInfo);
        item.setTag(pkgName);
        item.setMenu(true);
        // Process items get a row menu and selection mode 2, while service items below get no menu
        // and mode 0.
        item.setSelectionMode(2);
      }

      // services
      if (tmMode == TM_MODE_SERVICE) {
        String clsName = info[2];
        String pkgName = info[1];
        // The fifth field is labelled as a services count when usage stats supply the data and as
        // a clients count otherwise.
        String prcInfo = "elapsed: " + info[3] + "    " + (usageStats ? "services: " : "clients: ") + info[4];
        String prcName = "process: " + info[0];

        // get icon
        Drawable icon = rDrawable(R.drawable.icon_void);
        try {
          icon = pm.getApplicationIcon(pkgName);
        } catch (Exception e) {
        }

        item = new RecyclerItem(icon, clsName, pkgName);
        item.setTextTertiary(prcInfo);
        item.setTag(pkgName);
        item.setTextExtra(prcName);
        item.setMenu(false);
        item.setSelectionMode(0);
      }
    } catch (Exception e) {
    }

    return item;
  }

  ///// LIST VIEW functions
  public int getFirstVisiblePosition(RecyclerView recyclerView) {
    // The cast holds because initialize() installs a LinearLayoutManager on the list.
    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
    return layoutManager.findFirstVisibleItemPosition();
  }

  public int getLastVisiblePosition(RecyclerView recyclerView) {
    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
    return layoutManager.findLastVisibleItemPosition();
  }

  /**
   * Collects checked positions in ascending adapter order into a plain int array; it is empty when
   * nothing is checked.
   */
  private int[] getCheckedItemPositions(RecyclerAdapter recyclerAdapter) {
    ArrayList<Integer> checks = new ArrayList<>();
    int size = recyclerAdapter.getItemCount();
    for (int i = 0; i < size; i++) {
      RecyclerItem item = (RecyclerItem) recyclerAdapter.getItem(i);
      if (item.getChecked()) {
        checks.add(i);
      }
    }
    size = checks.size();
    int[] positions = new int[size];
    for (int i = 0; i < size; i++) {
      positions[i] = checks.get(i);
    }
    return positions;
  }

  private void selectAll() {
    int count = mRecyclerAdapter.getItemCount();
    for (int i = 0; i < count; i++) {
      ((RecyclerItem) mRecyclerAdapter.getItem(i)).setChecked(true);
    }
    mRecyclerAdapter.notifyDataSetChanged();
    prepareFAB();
    prepareBottomBar();
  }

  private void deselectAll() {
    int count = mRecyclerAdapter.getItemCount();
    for (int i = 0; i < count; i++) {
      ((RecyclerItem) mRecyclerAdapter.getItem(i)).setChecked(false);
    }
    mRecyclerAdapter.notifyDataSetChanged();
    prepareFAB();
    prepareBottomBar();
  }

  private void killApps() {
    // get checked item list
    final int[] ps = getCheckedItemPositions(mRecyclerAdapter);
    // Nothing checked means nothing to stop and no selection is saved.
    if (ps.length == 0) return;

    // save selection to prefs
    saveLastSel();

    // build list
    final String[] pkgs = new String[ps.length];
    for (int i = 0; i < ps.length; i++) {
      int itemIndex = ps[i];
      // Names are read here on the UI thread, right after the positions were taken, so a reload
      // cannot change mItemList in between.
      if (itemIndex < mItemList.size()) {
        // The item's secondary text is read as the package name, as forceAppStop and the selection
        // code also do.
        pkgs[i] = mItemList.get(itemIndex).getTextSecondary();
      }
    }

    // do work
    AsyncTask<Void, RecyclerItem, String> at = new AsyncTask<Void, RecyclerItem, String>() {
      @Override
      protected String doInBackground(Void... params) {
        ActivityManager am = (ActivityManager) activityMain.getSystemService(Context.ACTIVITY_SERVICE);

        // check hammermode: if is root mode and hammermode is set used "am force-stop pkgname"
        if (prefs.getBoolean("AT_root", false)
                && prefs.getBoolean(TM_HAMMER, false)) {
          // Hammer mode reopens the shell as root if it is not open, since initialize() may have
          // opened it without root.
          if (!Mtd.hasOpened()) Mtd.open(true);
          for (String pkg : pkgs) {
            // try default way
            String result = Mtd.exec("am force-stop " + pkg);
            // Only a result equal to Mtd.ERR triggers the retry with a library path prefix; other
            // results are not checked.
            if (result.equals(Mtd.ERR) && Build.VERSION.SDK_INT >= 15) {
              // try adding library path env
              String fix = "LD_LIBRARY_PATH=/vendor/lib:/system/lib ";
              Mtd.exec(fix + "am force-stop " + pkg);
            }
          }
        }

        // the standard way: kill packages
        for (String pkg : pkgs) {
          // This pass runs for every package whether or not hammer mode already force-stopped it.
          am.restartPackage(pkg);
        }

        try { Thread.sleep(500); } catch (Exception e) {} // wait for the kill to complete

        return rString(R.string.done);
      }

      @Override
      protected void onProgressUpdate(RecyclerItem... progress) {
      }

      @Override
      protected void onPostExecute(String result) {
        // reset usage stats time begin
        if (usageStats) {
          // The new begin time is set 10 seconds in the past so the reload after a kill only
          // counts recent usage, not activity from before the kill.
          long beginTime = System.currentTimeMillis() - 10000;
          prefs.edit().putLong(TM_BEGIN_TIME, beginTime).commit();
          mTask.setUsageStatsBeginTime(beginTime);
        }
        // reload task list and show feedback on released RAM
        loadTaskList(true);
      }
    };
    try { at.execute(); } catch (Exception e) {}
  }

  protected void filters() {
    final String[] entries = new String[]{
            rString(R.string.tm_flt_sall),
            rString(R.string.tm_flt_hsrv),
            rString(R.string.tm_flt_hsys)
    };
    // The stored filter index preselects the dialog entry; 0 is used when none was saved.
    int filter = prefs.getInt(TM_FILTER, 0);
    AlertDialog.Builder builder = new AlertDialog.Builder(activityMain);
    builder.setIcon(R.drawable.ic_menu_edit);
    builder.setTitle(R.string.tm_mnu_flts);
    builder.setSingleChoiceItems(entries, filter, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // The chosen index is stored as is and takes effect through the reload that follows.
        int filter = which;
        prefs.edit().putInt(TM_FILTER, filter).commit();
        loadTaskList();
        dialog.dismiss();
      }
    }).setNegativeButton(rString(R.string.cancel), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  protected void settings() {
    final String[] entries = new String[]{
            rString(R.string.tm_set_dflt),
            rString(R.string.tm_set_hamr)
    };
    // Entry 0 is the default kill method and entry 1 hammer mode, matching the boolean stored
    // under TM_HAMMER.
    int i1 = !prefs.getBoolean(TM_HAMMER, false) ? 0 : 1;
    AlertDialog.Builder builder = new AlertDialog.Builder(activityMain);
    builder.setIcon(R.drawable.ic_menu_preferences);
    builder.setTitle(R.string.tm_mnu_sett);
    builder.setSingleChoiceItems(entries, i1, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        int selmode = which;
        prefs.edit().putBoolean(TM_HAMMER, selmode == 1).commit();
        dialog.dismiss();
      }
    }).setNegativeButton(rString(R.string.cancel), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  public void showItemPopupMenu(final int position, View view) {
    final RecyclerItem item = mItemList.get(position);
    final String[] entries = new String[]{
            rString(R.string.am_mnu_stop),
            rString(R.string.tm_app_setts)
    };

    PopupMenu popupMenu = new PopupMenu(activityMain, view);

    // Each entry's item id is its array index, which is what the switch in the click listener
    // compares against.
    for (int index = 0; index < entries.length; index++) {
      popupMenu.getMenu().add(Menu.NONE, index, index,
              entries[index]);
    }

    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
          case 0: // force stop
            forceAppStop(item);
            break;
          case 1: // open app settings
            openAppSettings(item);
            break;
        }
        return true;
      }
    });
    popupMenu.show();
  }

  private void forceAppStop(RecyclerItem item) {
    String pkgName = item.getTextSecondary();
    ActivityManager am = (ActivityManager) activityMain.getSystemService(Context.ACTIVITY_SERVICE);
    am.restartPackage(pkgName);
  }

  private void openAppSettings(RecyclerItem item) {
    try {
      String pkgName = item.getTextSecondary();
      Intent i = new Intent(Intent.ACTION_MAIN);
      i.addCategory(Intent.CATEGORY_LAUNCHER);
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      i.setComponent( new ComponentName("com.android.settings",
              "com.android.settings.applications.InstalledAppDetails"));
      // The settings details screen is opened for the package through a package: URI; any failure
      // to start it is ignored.
      i.setData( Uri.fromParts("package", pkgName, "") );
      startActivity(i );
    } catch (Exception e) {} //Ignore
  }

  // --- last selection
  private void saveLastSel() {
    // Merges the current checks into the saved set instead of replacing it: packages not shown in
    // the list keep their saved state.
    int[] psel = getCheckedItemPositions(mRecyclerAdapter);
    String[] slist = loadLSelListFromPrefs();

    // update the current list
    ArrayList<Integer> ps = new ArrayList<Integer>();
    for (int p : psel) ps.add(p);
    ArrayList<String> sl = new ArrayList<String>();
    for (String s : slist) sl.add(s);

    // For example, saved "a b" with b and c listed and only c checked becomes a and c: b is
    // dropped, c is added, a is untouched.
    for (int i = 0; i < mItemList.size(); i++) {
      String pkgName = mItemList.get(i).getTextSecondary();
      if (!ps.contains(i))
        sl.remove(pkgName); // current status of list => not selected
      else {
        if (!sl.contains(pkgName))
          sl.add(pkgName); // selected => not already in the updated list => add it
      }
    }

    // save
    slist = sl.toArray(new String[]{});
    // Sorting keeps the stored string in a stable, case-insensitive order regardless of check
    // order.
    Arrays.sort(slist, String.CASE_INSENSITIVE_ORDER);
    saveLSelListToPrefs(slist);
  }

  private void saveLSelListToPrefs(String[] list) {
    String sl = "";
    // An empty selection is stored as null, which loadLSelListFromPrefs reads back as an empty
    // array.
    if ((list == null) || (list.length == 0)) {
      sl = null;
    } else {
      for (String item : list) {
        // Each name is followed by a space, leaving a trailing space that the loader's split and
        // trim discard.
        sl += item + " ";
      }
    }
    prefs.edit().putString(TM_LSEL_LIST, sl).commit();
  }

  private void loadLastSel() {
    String[] slist = loadLSelListFromPrefs();

    // restore the saved checks
    if ((slist != null) && (slist.length != 0)) {
      // old check to new check
      ArrayList<String> sl = new ArrayList<String>();
      for (String s : slist) sl.add(s);
      // Only adds checks; items already checked and not in the saved set stay checked.
      for (int i = 0; i < mItemList.size(); i++) {
        String pkgName = mItemList.get(i).getTextSecondary();
        if (sl.contains(pkgName)) {
          ((RecyclerItem) mRecyclerAdapter.getItem(i)).setChecked(true);
        }
      }
      mRecyclerAdapter.notifyDataSetChanged();
    }
  }

  private String[] loadLSelListFromPrefs() {
    String[] list = null;
    // Prefs are fetched again here so the saved list is read from the same AT_preferences file
    // used everywhere else.
    prefs = activityMain.getSharedPreferences("AT_preferences", Context.MODE_PRIVATE);
    String sl = prefs.getString(TM_LSEL_LIST, null);
    if (sl != null) {
      // Splitting on single spaces can yield empty tokens, so trimmed empty strings are dropped
      // before the result is sorted.
      String[] list1 = sl.split(" ");
      ArrayList<String> al = new ArrayList<String>();
      for (String s : list1) {
        s = s.trim();
        if (s.length() > 0) al.add(s);
      }
      list = al.toArray(new String[]{});
      Arrays.sort(list, String.CASE_INSENSITIVE_ORDER);
    } else {
      list = new String[]{};
    }
    return list;
  }

  private void launchRunningServices() {
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setClassName("com.android.settings", "com.android.settings.RunningServices");

    try {
      startActivity(i);
    } catch (Exception e) {
      // Starting the running services screen can fail on devices without that settings activity,
      // so a toast is shown instead.
      Toast.makeText(activityMain, rString(R.string.tm_no_rserv), Toast.LENGTH_LONG).show();
    }
  }

  private String rString(int resId) {
    // Returns null when the fragment is not added, so callers that run after detaching can get
    // null titles or labels.
    return isAdded() ? activityMain.getResources().getString(resId) : null;
  }

  private Drawable rDrawable(int resId) {
    return isAdded() ? ContextCompat.getDrawable(activityMain, resId) : null;
  }

  private int rColor(int resId) {
    // Falls back to color 0 when the fragment is not added.
    return isAdded() ? ContextCompat.getColor(activityMain, resId) : 0;
  }
}
