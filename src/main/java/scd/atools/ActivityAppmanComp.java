/*
 * Lists the services, providers, receivers and activities of one installed package and lets the
 * user switch each one on or off. The package name arrives as the second ';'-separated field of
 * the "APKINFO" intent extra, and an AsyncTask reads the components from PackageManager, streaming
 * one list item at a time into mItemList, the list the adapter draws from. Each item starts
 * checked exactly when its component is enabled, so a checkbox that differs from that state marks
 * a pending change. When any change is pending, a floating button or a bottom bar appears, chosen
 * by Global.uiMode. Tapping it asks for confirmation, then a second AsyncTask runs "pm enable" or
 * "pm disable" through Mtd.exec for each changed item and reloads the list afterwards.
 */
package scd.atools;

import android.content.ComponentName;
import android.content.Context;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for one package's components; the flow runs onCreate, then loadAppComponents, then check
 * changes, then setComponents, then doSetComponents, which reloads through loadAppComponents.
 */
public class ActivityAppmanComp extends AppCompatActivity {
  
  /**
   * Fields of the APKINFO extra, in the order apk path, package name, label, data dir; only the
   * package name is passed on to the loader.
   */
  private String apkInfo[];
  
  private SharedPreferences prefs; 
  
  /**
   * Same list object the adapter was built with, so the adapter sees every change to it;
   * loadAppComponents clears it and adds to it only on the main thread.
   */
  private List<RecyclerItemAppman> mItemList;
  private RecyclerAdapterAppman mRecyclerAdapter;
  private RecyclerView mRecyclerView;
  private Toolbar mToolbar;
  private FloatingActionButton mFabSingle;
  private BottomBar mBottomBar; 
  
  /**
   * Volatile because the Stop button writes it on the UI thread while doSetComponents' worker
   * thread reads it between commands.
   */
  private volatile boolean stopAction = false;
  /**
   * True from the loader's onPreExecute until its onPostExecute.
   */
  private boolean isLoading = false;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    
    // The theme must be chosen before super.onCreate and setContentView, or the inflated views
    // would keep the manifest theme; a stored index outside 0 to 4 leaves that default in place.
    prefs = getSharedPreferences("AT_preferences", Context.MODE_PRIVATE);   
    int theme = prefs.getInt("AT_theme", 0);
    if (theme == 0) { this.setTheme(R.style.AppThemeLight); }
    if (theme == 1) { this.setTheme(R.style.AppThemeDark); }
    if (theme == 2) { this.setTheme(R.style.AppThemeLight_2); }
    if (theme == 3) { this.setTheme(R.style.AppThemeDark_2); }
    if (theme == 4) { this.setTheme(R.style.AppThemeDark_3); } 
    
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_appman_comp);
    
    initializeToolbar(); 
    setToolbarHomeIndicator();
    expandToolbar();
    // Passing false clears the scroll flags, so the toolbar stays pinned while the list scrolls.
    allowToolbarScroll(mToolbar, false);
    initializeFAB();
    initializeBottomBar();
    // Activity.setTitle(int) resolves the string and goes through the setTitle(CharSequence)
    // override below, so the text lands on the support action bar.
    setTitle(R.string.am_cpn_titl);
    
    Intent intent = getIntent();
    String mInfo = intent.getStringExtra("APKINFO");
    // Precondition: the extra must be present and hold at least four ';'-separated fields, or the
    // split or the indexing below throws.
    apkInfo = mInfo.split(";");
    String apkPath = apkInfo[0]; // apkPath
    String pkgName = apkInfo[1]; // packageName
    String label = apkInfo[2]; // appName
    String dataDir = apkInfo[3]; // dataDir
    
    // Initialize RecyclerView
    mItemList = new ArrayList<RecyclerItemAppman>();
    mRecyclerAdapter = new RecyclerAdapterAppman(mItemList);
    mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    LinearLayoutManager llm = new LinearLayoutManager(this);
    mRecyclerView.setLayoutManager(llm);
    mRecyclerView.setAdapter(mRecyclerAdapter);
    // Every checkbox toggle re-runs prepareFAB and prepareBottomBar, so the apply control tracks
    // whether any change is pending.
    mRecyclerAdapter.setOnItemCheckedChanged(recyclerItemCheckedChanged);
    mRecyclerAdapter.changeCheckedColorMode(true);
    
    // Initialize our Fast Scroller.
    RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) findViewById(R.id.fast_scroller);
    
    // Connect the recycler to the scroller (to let the scroller scroll the list).
    fastScroller.setRecyclerView(mRecyclerView);

    // Connect the scroller to the recycler (to let the recycler scroll the scroller's handle).
    mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());
    
    // Opened with the saved root preference before any components load; setComponents later checks
    // Mtd.ROOT before it offers to apply changes.
    Mtd.open(prefs.getBoolean("AT_root", false));
    
    loadAppComponents(pkgName);
  }
  
  @Override
  protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
    super.onApplyThemeResource(theme, resid, first);    
  }
  
  @Override
  public void onDestroy() {  
    isFinishing();
    super.onDestroy();
  }
  
  /**
   * Rotation invalidates the options menu, which calls onPrepareOptionsMenu and so re-evaluates
   * the floating button and the bottom bar for the new layout.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // refresh action bar and bottom bar when the orientation changes
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      invalidateOptionsMenu();
    }
    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      invalidateOptionsMenu();
    } 
  }
  
  @Override
  public void setTitle(CharSequence title) {
    // Sends every title through the support action bar that initializeToolbar installs, so it must
    // not run before setSupportActionBar.
    getSupportActionBar().setTitle(title);
  }
  
  public void initializeToolbar() {

    mToolbar = (Toolbar) findViewById(R.id.toolbar);
    mToolbar.setTitleTextColor(rColor(android.R.color.white));
    setSupportActionBar(mToolbar); 
    setTitle(getString(R.string.app_name));

    // On API 20 and below the layout shows a separate shadow view under the app bar, because
    // elevation shadows are only drawn from API 21 onward.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
      View mView = findViewById(R.id.appBarShadow);
      mView.setVisibility(View.VISIBLE);
    }
  }
  
  public void collapseToolbar() {
    AppBarLayout mAppBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
    mAppBarLayout.setExpanded(false, true);
  }

  public void expandToolbar() {
    AppBarLayout mAppBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
    mAppBarLayout.setExpanded(true, true);
  }
  
  /**
   * SCROLL together with ENTER_ALWAYS lets the toolbar scroll away and come back on any upward
   * scroll; 0 pins it in place.
   */
  public void allowToolbarScroll(Toolbar mToolbar, boolean isAllow) {
    AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) mToolbar.getLayoutParams();
    if (isAllow == true) {
      p.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
    } else {
      p.setScrollFlags(0);
    }
  }
  
  public void setToolbarHomeIndicator() {
    Drawable upArrow = rDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    // SRC_ATOP paints the arrow's opaque pixels white and keeps its transparency.
    upArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
    getSupportActionBar().setHomeAsUpIndicator(upArrow);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }  
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    int menuRes = R.menu.menu_appman_comp;
    getMenuInflater().inflate(menuRes, menu);
    return true;
  }
  
  /**
   * Runs each time the menu is invalidated, which makes it the single place where the
   * pending-change controls are refreshed after a load or a rotation.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu); 

    prepareFAB();
    prepareBottomBar();
    
    return true;
  }
  
  /**
   * rc records whether one of the ids was handled; unhandled items go to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {    
    boolean rc = false;
    int id = item.getItemId();
    // The home arrow behaves exactly like the back button.
    if (id == android.R.id.home) {
      rc = true;
      onBackPressed();
    } 
    if (id == R.id.action_selectall) {
      rc = true;
      selectAll();
    }
    if (id == R.id.action_deselect) {
      rc = true;
      deselectAll();
    }
    if (!rc) 
      rc = super.onOptionsItemSelected(item);  
    
    return rc;
  }
  
  // initialize the SINGLE FAB
  public void initializeFAB() {    
    mFabSingle = (FloatingActionButton) findViewById(R.id.fab_single);
    // The button's icon is a drawable rendered from the apply label text, not an image resource.
    getFabSingle().setIconDrawable(Utils.textToDrawable(rString(R.string.am_cpn_cset)));    
  }  
  public void showFabSingle() {
    mFabSingle.setVisibility(View.VISIBLE);
  }
  public void hideFabSingle() {
    mFabSingle.setVisibility(View.GONE);
  }
  public FloatingActionButton getFabSingle() {
    return mFabSingle;
  }
  // operations for prepare to show or hide the SINGLE FAB
  private void prepareFAB() {  
    
    // Used only in ui mode 0. The button is shown when at least one item's checked flag differs
    // from its current enabled state. Example: three enabled components, all checked, keep it
    // hidden; unchecking one makes it appear.
    if (Global.uiMode == 0) {
      boolean isShow = false;
      for (RecyclerItemAppman item:mItemList) {
        boolean isCh = item.getChecked();
        boolean isEn = item.getNowEnabled();
        if (isCh != isEn) {
          isShow = true;
          break;
        }
      }
      // With no pending change the button is hidden, and the next change will attach the listener
      // again.
      if (!isShow) {
        hideFabSingle();  
        return;
      }
  
      // Add button click listener
      if (getFabSingle().getVisibility() != View.VISIBLE) {
        getFabSingle().setOnClickListener(fabClickListener);
        expandToolbar();
        showFabSingle();
      }
    }
  }
  
  // initialize the BOTTOM BAR
  public void initializeBottomBar() {
    mBottomBar = (BottomBar) findViewById(R.id.bottom_bar);
  }  
  public void showBottomBar() {
    mBottomBar.setVisibility(View.VISIBLE);
  }
  public void hideBottomBar() {
    mBottomBar.setVisibility(View.GONE);
  }
  public BottomBar getBottomBar() {
    return mBottomBar;
  }  
  // operations for prepare to show or hide the BOTTOM BAR
  private void prepareBottomBar() {
    
    // Mirrors prepareFAB for ui mode 1, with a bottom bar in place of the floating button.
    if (Global.uiMode == 1) {
      boolean isShow = false;
      for (RecyclerItemAppman item:mItemList) {
        boolean isCh = item.getChecked();
        boolean isEn = item.getNowEnabled();
        if (isCh != isEn) {
          isShow = true;
          break;
        }
      }
      if (!isShow) {
        hideBottomBar();
        return;
      }
      
      // Add button click listener
      if (getBottomBar().getVisibility() != View.VISIBLE) {
        // Rebuilt only when it becomes visible: reset, then one button, which lands at index 0,
        // the index the listener maps to setComponents.
        final BottomBar bb = getBottomBar();
        bb.resetBottomBar();
        bb.addButton(rString(R.string.am_cpn_cset));
        bb.setOnItemClickListener(new BottomBar.OnItemClickListener() {
          public void onItemClick(View v, int idx) {
            if (idx == 0) setComponents();
          }
        });
        expandToolbar();
        showBottomBar();
      }
    }
  }
  
  /**
   * Reloads the whole list for pkgName. onPreExecute empties the list on the UI thread,
   * doInBackground builds one item per component and publishes each, onProgressUpdate appends
   * them, and onPostExecute puts the count in the title.
   */
  private void loadAppComponents(final String pkgName) {
    AsyncTask<Void, RecyclerItemAppman, String> at = new AsyncTask<Void, RecyclerItemAppman, String>() {
      
      @Override
      protected void onPreExecute() {
        isLoading = true;
        // Clearing here, on the UI thread, before the worker starts, means a reload after applying
        // changes never mixes old and new items.
        mItemList.clear();
        mRecyclerAdapter.notifyDataSetChanged();
        invalidateOptionsMenu();       
      }
      
      @Override
      protected String doInBackground(Void... args) {
        List<RecyclerItemAppman> list = new ArrayList<RecyclerItemAppman>();
        PackageManager pm = null;
        PackageInfo pkgInfo = null;
        ActivityInfo[] activities = null;
        ActivityInfo[] receivers = null;
        ServiceInfo[] services = null;
        ProviderInfo[] providers = null;
        try {
          pm = getPackageManager();
          // First tries to fetch all four component kinds in one call; any exception is swallowed
          // and leaves pkgInfo null.
          pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS | PackageManager.GET_SERVICES);
          activities = pkgInfo.activities;
          receivers = pkgInfo.receivers;
          services = pkgInfo.services;
          providers = pkgInfo.providers;
        } catch (Exception ign) { }
        // Fallback: one basic lookup, then a separate call for each component kind, so each reply
        // carries only one array.
        if (pkgInfo == null) {
          try {
            pm = getPackageManager();
            pkgInfo = pm.getPackageInfo(pkgName, 0);        
            activities = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES).activities;
            receivers = pm.getPackageInfo(pkgName, PackageManager.GET_RECEIVERS).receivers;
            services = pm.getPackageInfo(pkgName, PackageManager.GET_SERVICES).services;
            providers = pm.getPackageInfo(pkgName, PackageManager.GET_PROVIDERS).providers;
          } catch (Exception ign) { }         
        }
        // If both lookups failed, pkgInfo is null and the exception raised here is swallowed at
        // the end of the method, leaving the list empty; an exception partway through keeps the
        // items already published.
        try {
          String apkPath = pkgInfo.applicationInfo.sourceDir; // apkPath
          String dataDir = pkgInfo.applicationInfo.dataDir; // dataDir
          String appName = String.valueOf(pm.getApplicationLabel(pkgInfo.applicationInfo)); // appName
          String appMode = ""; // appMode
          // "SYS " is padded to four characters to match "USER"; the apk path prefix is the only
          // test.
          if (apkPath.startsWith("/system")) appMode = "SYS ";
          else appMode = "USER";

          // Sections are added in the order services, providers, receivers, activities, and that
          // is the order shown on screen.
          if (services != null)
            for (ServiceInfo si : services) {
              // Effective state: DEFAULT uses the manifest's enabled flag, ENABLED gives true, and
              // DISABLED or any other state leaves false.
              int state = pm.getComponentEnabledSetting(new ComponentName(pkgName, si.name));
              boolean nowEnabled = false;
              if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                nowEnabled = si.enabled;
              }
              if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                nowEnabled = true;
              }
              if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                nowEnabled = false;
              }
              String compName = si.name;
              // Short id is the text after the last dot, e.g. "com.example.SyncService" gives
              // "SyncService"; a name with no dot gives lastIndexOf -1, so the whole name is kept.
              String compId = compName.substring(compName.lastIndexOf(".") + 1);
              Drawable icon = si.loadIcon(pm);              
              RecyclerItemAppman item = new RecyclerItemAppman(icon, appName, pkgName);
              item.setApkPath(apkPath); // apkPath
              item.setDataDir(dataDir); // dataDir
              item.setAppMode(appMode); // appMode
              item.setComponentName(si.name); // compName
              item.setComponentId(compId); // compId
              item.setDefEnabled(si.enabled); // defEnabled
              item.setNowEnabled(nowEnabled); // nowEnabled
              item.setComponentType("Service"); // compType
              // Starting checked equals enabled means no change is pending, so the apply controls
              // stay hidden after a load.
              item.setChecked(nowEnabled); // checked
              // BASE -------------------------- //
              item.setAppName(compId); // textPrimary
              item.setTextTertiary(new StringBuilder()
                                     .append("[Service]")
                                     .append("\n")
                                     .append(si.name).toString()); // textTertiary
              item.setMenu(false);
              item.setSelectionMode(2);
              // BASE -------------------------- //
              list.add(item);
              // Each item is published as soon as it is built, so the list fills in while the
              // package is still being read.
              publishProgress(item);
            }
          // Providers follow the same per-item steps as services; only the type label differs.
          if (providers != null)
            for (ProviderInfo pi : providers) {
              int state = pm.getComponentEnabledSetting(new ComponentName(pkgName, pi.name));
              boolean nowEnabled = false;
              if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                nowEnabled = pi.enabled;
              }
              if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                nowEnabled = true;
              }
              if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                nowEnabled = false;
              }
              String compName = pi.name;
              String compId = compName.substring(compName.lastIndexOf(".") + 1);
              Drawable icon = pi.loadIcon(pm);              
              RecyclerItemAppman item = new RecyclerItemAppman(icon, appName, pkgName);
              item.setApkPath(apkPath); // apkPath
              item.setDataDir(dataDir); // dataDir
              item.setAppMode(appMode); // appMode
              item.setComponentName(pi.name); // compName
              item.setComponentId(pi.name.substring(pi.name.lastIndexOf(".") + 1)); // compId
              item.setDefEnabled(pi.enabled); // defEnabled
              item.setNowEnabled(nowEnabled); // nowEnabled
              item.setComponentType("Provider"); // compType
              item.setChecked(nowEnabled); // checked
              // BASE -------------------------- //
              item.setAppName(compId); // textPrimary
              item.setTextTertiary(new StringBuilder()
                                     .append("[Provider]")
                                     .append("\n")
                                     .append(pi.name).toString()); // textTertiary
              item.setMenu(false);
              item.setSelectionMode(2);
              // BASE -------------------------- //
              list.add(item);
              publishProgress(item);
            }
          // Receivers come back from PackageManager as ActivityInfo, so this loop shares its types
          // with the activities loop.
          if (receivers != null)
            for (ActivityInfo ai : receivers) {
              int state = pm.getComponentEnabledSetting(new ComponentName(pkgName, ai.name));
              boolean nowEnabled = false;
              if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                nowEnabled = ai.enabled;
              }
              if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                nowEnabled = true;
              }
              if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                nowEnabled = false;
              }
              String compName = ai.name;
              String compId = compName.substring(compName.lastIndexOf(".") + 1);
              Drawable icon = ai.loadIcon(pm);              
              RecyclerItemAppman item = new RecyclerItemAppman(icon, appName, pkgName);
              item.setApkPath(apkPath); // apkPath
              item.setDataDir(dataDir); // dataDir
              item.setAppMode(appMode); // appMode
              item.setComponentName(ai.name); // compName
              item.setComponentId(ai.name.substring(ai.name.lastIndexOf(".") + 1)); // compId
              item.setDefEnabled(ai.enabled); // defEnabled
              item.setNowEnabled(nowEnabled); // nowEnabled
              item.setComponentType("Receiver"); // compType
              item.setChecked(nowEnabled); // checked
              // BASE -------------------------- //
              item.setAppName(compId); // textPrimary
              item.setTextTertiary(new StringBuilder()
                                     .append("[Receiver]")
                                     .append("\n")
                                     .append(ai.name).toString()); // textTertiary
              item.setMenu(false);
              item.setSelectionMode(2);
              // BASE -------------------------- //
              list.add(item);
              publishProgress(item);
            }
          // Activities come last; any exception inside these loops skips every remaining item.
          if (activities != null)
            for (ActivityInfo ai : activities) {
              int state = pm.getComponentEnabledSetting(new ComponentName(pkgName, ai.name));
              boolean nowEnabled = false;
              if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                nowEnabled = ai.enabled;
              }
              if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                nowEnabled = true;
              }
              if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                nowEnabled = false;
              }
              String compName = ai.name;
              String compId = compName.substring(compName.lastIndexOf(".") + 1);
              Drawable icon = ai.loadIcon(pm);              
              RecyclerItemAppman item = new RecyclerItemAppman(icon, appName, pkgName);
              item.setApkPath(apkPath); // apkPath
              item.setDataDir(dataDir); // dataDir
              item.setAppMode(appMode); // appMode
              item.setComponentName(ai.name); // compName
              item.setComponentId(ai.name.substring(ai.name.lastIndexOf(".") + 1)); // compId
              item.setDefEnabled(ai.enabled); // defEnabled
              item.setNowEnabled(nowEnabled); // nowEnabled
              item.setComponentType("Activity"); // compType
              item.setChecked(nowEnabled); // checked
              // BASE -------------------------- //
              item.setAppName(compId); // textPrimary
              item.setTextTertiary(new StringBuilder()
                                     .append("[Activity]")
                                     .append("\n")
                                     .append(ai.name).toString()); // textTertiary
              item.setMenu(false);
              item.setSelectionMode(2);
              // BASE -------------------------- //
              list.add(item);
              publishProgress(item);
            }
        } catch (Exception ign) { }
        // The loader always returns the done string, and onPostExecute shows a message only for a
        // result other than done.
        return rString(R.string.done);          
      }

      @Override
      protected void onProgressUpdate(RecyclerItemAppman... values) {
        // Each publishProgress call carries exactly one item, so only index 0 is read.
        RecyclerItemAppman item = values[0];
        mItemList.add(item);
        // The whole data set is refreshed for every appended item, not just the new position.
        mRecyclerAdapter.notifyDataSetChanged();
      }
      
      @Override
      protected void onPostExecute(String result) {
        // Invalidating the menu after loading runs prepareFAB and prepareBottomBar against the
        // fresh items.
        isLoading = false;
        invalidateOptionsMenu();   
        // For 12 loaded items the title reads the component title followed by "  [ 12 ]  ".
        String title = new StringBuilder().append(rString(R.string.am_cpn_titl))
                         .append("  ").append("[ ")
                         .append(mItemList.size())
                         .append(" ]  ").toString();
        setTitle(title);
        if (!result.equals(rString(R.string.done)))
          Utils.showMessage(ActivityAppmanComp.this, result, rString(R.string.am_cpn_enab));        
      }
      
    };
    
    try {
      at.execute();
    } catch (Exception ign) { } 
  } 
  
  /**
   * Checks every row. Example: with two enabled and one disabled component, only the disabled one
   * now differs from its state, so the apply control appears for one change.
   */
  private void selectAll() {
    int count = mRecyclerAdapter.getItemCount();
    for (int x = 0; x < count; x++) {
      RecyclerItemAppman item = mRecyclerAdapter.getItem(x);
      item.setChecked(true);
    }
    mRecyclerAdapter.notifyDataSetChanged();
    prepareFAB();
    prepareBottomBar();
  }
  
  /**
   * Unchecks every row, which marks every currently enabled component as a pending change.
   */
  private void deselectAll() {
    int count = mRecyclerAdapter.getItemCount();
    for (int x = 0; x < count; x++) {
      RecyclerItemAppman item = mRecyclerAdapter.getItem(x);
      item.setChecked(false);
    }
    mRecyclerAdapter.notifyDataSetChanged();
    prepareFAB();
    prepareBottomBar();
  }
  
  /**
   * Dialog offering select all or deselect all: choice 0 calls selectAll, choice 1 calls
   * deselectAll, and anything else does nothing.
   */
  protected void selectMenu() {
    String items[] = new String[] {
      rString(R.string.selectall), rString(R.string.deselect)
    };
    String msgs[] = null;
    CustomDialog dialog = new CustomDialog(this, 0);
    dialog.setIcon(R.drawable.ic_menu_mark);
    dialog.setTitle(rString(R.string.select));
    dialog.setItems(items, msgs, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dlg, int which) {
        switch (which) {
          case 0:
            selectAll(); break;
          case 1:
            deselectAll(); break;
          default:
            break;
        }
      }
    });
    dialog.setButton(CustomDialog.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dlg, int which) {
        dlg.dismiss();
      }
    });
    dialog.setOnCancelListener(new CustomDialog.OnCancelListener() {
      public void onCancel(DialogInterface dlg) {
        dlg.dismiss();
      }
    });
    dialog.show();
  }
  
  /**
   * Works only when Mtd.ROOT is set; otherwise it shows a no-effect message. It collects the items
   * whose checkbox differs from their enabled state, reports when there are none, and otherwise
   * asks for confirmation before applying.
   */
  private void setComponents() {
    if (Mtd.ROOT) {
      final List<RecyclerItemAppman> list = new ArrayList<RecyclerItemAppman>();
      for(int x = 0; x < mItemList.size(); x++) {
        RecyclerItemAppman item = mItemList.get(x);        
        boolean isCh = item.getChecked();
        boolean isEn = item.getNowEnabled();
        if (isCh != isEn)
          list.add(item);
      }
      // The empty check here guarantees doSetComponents always receives at least one item, which
      // its onPostExecute relies on.
      if (list.size() == 0) {
        Utils.showMessage(ActivityAppmanComp.this, R.string.am_no_chges, R.string.am_cpn_enab);        
        return;
      }
      CustomDialog dialog = new CustomDialog(ActivityAppmanComp.this, 0);
      dialog.setIcon(R.drawable.ic_menu_mark);
      dialog.setTitle(rString(R.string.am_cpn_enab));
      dialog.setMessage(rString(R.string.am_cpn_appl));
      dialog.setButton(CustomDialog.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dlg, int which) {
          dlg.dismiss();
          // The dialog is dismissed first so the progress dialog opened by doSetComponents does
          // not stack on top of it.
          doSetComponents(list);
        }
      });
      dialog.setButton(CustomDialog.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dlg, int which) {
          dlg.dismiss();
        }
      });
      dialog.setOnCancelListener(new CustomDialog.OnCancelListener() {
        public void onCancel(DialogInterface dlg) {
          dlg.dismiss();
        }
      });
      dialog.show();  
    } else {
      Utils.showMessage(ActivityAppmanComp.this, R.string.noefffect, R.string.am_cpn_titl);
    }
  }
  
  /**
   * Applies each pending change with a pm command while a progress dialog shows the current step,
   * then reloads the list so every row reflects the states the system now reports.
   */
  private void doSetComponents(final List<RecyclerItemAppman> list) {
    
    // Reset before each run so a Stop pressed earlier does not end this one immediately.
    stopAction = false;
    final CustomDialog dialog = new CustomDialog(ActivityAppmanComp.this, 1);
    dialog.setIcon(R.drawable.ic_menu_mark);
    dialog.setTitle(rString(R.string.am_cpn_enab));
    dialog.setButton(CustomDialog.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dlg, int which) {
        stopAction = true;
      }
    });
    // Not cancelable, so back cannot close it while commands run; Stop only sets the flag, and the
    // dialog closes in onPostExecute.
    dialog.setCancelable(false);
    dialog.show();
    AsyncTask<RecyclerItemAppman, String, String> at = new AsyncTask<RecyclerItemAppman, String, String>() {
      @Override
      protected String doInBackground(RecyclerItemAppman... args) {
        publishProgress(rString(R.string.prepare));
        for (RecyclerItemAppman item:list) {
          // The flag is checked before each item, so a command already started always finishes.
          if (stopAction) break;
          String action;
          // The action is the opposite of the current state: an enabled component that was
          // unchecked gets "disable".
          if (item.getNowEnabled()) { action = "disable"; } else { action = "enable"; }
          String msg = "[" + action + "] " + item.getComponentId(); publishProgress(msg);
          String option = ""; 
          // Example: package com.example with receiver com.example.Boot gives: pm disable
          // 'com.example/com.example.Boot'.
          String cmd = option + "pm " + action + " " + shellQuote(item.getPkgName() + "/" + item.getComponentName()); 
          String ret = Mtd.exec(cmd);
          // When the command returns Mtd.ERR on API 15 and up, it is retried once with
          // LD_LIBRARY_PATH set to the vendor and system library directories.
          if (ret.equals(Mtd.ERR)) { 
            // try any fix
            if (Build.VERSION.SDK_INT >= 15) {
              option = "LD_LIBRARY_PATH=/vendor/lib:/system/lib ";
              cmd = option + "pm " + action + " " + shellQuote(item.getPkgName() + "/" + item.getComponentName());//try fix
              ret = Mtd.exec(cmd);
            }
          }
        }
        return rString(R.string.done);          
      }
      @Override
      protected void onProgressUpdate(String... values) {
        String txtProgress = values[0];
        dialog.setMessage(txtProgress);
      }            
      @Override
      protected void onPostExecute(String result) {
        // Runs after the loop finishes or is stopped; the success message is compared against done
        // the same way the loader does.
        dialog.setMessage(result);
        dialog.dismiss();
        if (!result.equals(rString(R.string.done)))
          Utils.showMessage(ActivityAppmanComp.this, result, rString(R.string.am_cpn_enab));
        // Every item came from one load of one package, so the first item's package name is the
        // one to reload.
        RecyclerItemAppman item = list.get(0);
        String pkgName = item.getPkgName();
        loadAppComponents(pkgName);
      }     
    };
    
    try {
      at.execute(list.toArray(new RecyclerItemAppman[0]));
    } catch (Exception ign) { } 
  } 
  
  /**
   * Built when the activity object is created, before onCreate, so it already exists when
   * prepareFAB attaches it.
   */
  private View.OnClickListener fabClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      setComponents();
    }
  };
  
  // callback when item's drop menu click
  protected RecyclerAdapterAppman.OnItemMenuClickListener recyclerItemMenuClickListener = 
    new RecyclerAdapterAppman.OnItemMenuClickListener() {
    public void onItemMenuClick(View view, int itemPosition) {
    }
  };
  
  // callback when item's check state changed
  protected RecyclerAdapterAppman.OnItemCheckedChanged recyclerItemCheckedChanged = 
    new RecyclerAdapterAppman.OnItemCheckedChanged() {
    // Only the pending-change controls need updating here; the item's own checked flag is handled
    // by the adapter.
    public void onItemCheckedChanged(View view, int itemPosition, boolean isChecked) {
      prepareFAB();
      prepareBottomBar();
    }
  };
  
  /**
   * Wraps s in single quotes and turns each embedded ' into '\'' (close, escaped quote, reopen),
   * so the shell sees one literal word: a'b becomes 'a'\''b'.
   */
  private static String shellQuote(String s) {
    return "'" + s.replace("'", "'\\''") + "'";
  }
  
  /**
   * Shorthands for resource lookups against this activity's resources and context.
   */
  private String rString(int resId) {
    return getResources().getString(resId);
  }
  private Drawable rDrawable(int resId) {
    return ContextCompat.getDrawable(this, resId);
  }
  private int rColor(int resId) {
    return ContextCompat.getColor(this, resId);
  }
  
}
