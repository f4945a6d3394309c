/*
 * Hosts the app's main screen and routes the user between its tools. onCreate applies the saved
 * theme, installs a crash-flag handler, builds the tab pager, toolbar, floating buttons, bottom
 * bar and two navigation drawers, sets up ads, registers three receivers and then opens a tool.
 * Each tool is addressed by a string tag. Drawer positions map to tags through
 * getTagBySectionNumber and back through getSectionNumberByTag. setContent sends each tag either
 * to a setFragment method or to a start method, which launches something else and restores the
 * drawer check. Fragments call the public helpers to change tabs, titles, the search box, the FAB
 * menu and the toolbar. The "AT_preferences" file carries state across launches, such as the last
 * tool index and whether the previous run ended without a crash.
 */
package scd.atools;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The activity serves as the callback target for both drawer fragments. Only the left drawer's
 * selection does anything here.
 */
public class ActivityMain extends AppCompatActivity implements FragmentNavigationDrawer.NavigationDrawerCallbacks, FragmentNavigationDrawerRight.NavigationDrawerRightCallbacks {

	/**
	 * Opened at the start of onCreate and used throughout. The crash handler opens the same file
	 * through the application context.
	 */
	private SharedPreferences prefs;
	/**
	 * Time of the last "tap back again" prompt, in epoch milliseconds. A second back press within
	 * 2000 ms of it exits.
	 */
	private long backPressedTime = 0;

	public FragmentNavigationDrawer mNavigationDrawerFragment;
	public FragmentNavigationDrawerRight mNavigationDrawerFragmentRight;
	private BottomBar mBottomBar;
	private FloatingActionsMenu mFabMenu;
	private FloatingActionButton mFab0, mFab1, mFab2, mFab3, mFab4;
	private FloatingActionButton mFabSingle;
	private FrameLayout mFabFrameLayout;
	private TransitionDrawable mDimBackground;
	private CharSequence mTitle;
	private Toolbar mToolbar;
	private PagerAdapter mPagerAdapter;
	private CustomViewPager mViewPager;
	private TabLayout mTabLayout;
	private FrameLayout mFrameLayout;
	private LinearLayout mSearchbox;
	/**
	 * Set once the banner has loaded any ad. After that, a later load failure no longer hides the
	 * banner or shows the placeholder image.
	 */
	private boolean adWasReceived;
	private AdView adView;
	/**
	 * Chosen in onCreate from "AT_adsoptions". A value of 0 selects a full-screen ad, and any
	 * other value selects a banner with a placeholder image. initAd, loadAd and showAd all branch
	 * on it.
	 */
	private boolean adAsInterstitial;
	private InterstitialAd adInterstitial;
	/**
	 * Reference time for the full-screen ad. showAd only shows an ad once more than one minute has
	 * passed since this value.
	 */
	private long adDisplayTime;
	private ImageView adImage;
	
	/**
	 * Tags naming every tool. setContent, getTagBySectionNumber and getSectionNumberByTag all
	 * compare against these exact values, so renaming one means updating all three methods
	 * together.
	 */
	public static final String 
	TAG_FILEMAN					=	"fileman",
	TAG_FILEMAN_FILESEARCH		=	"fileman_filesearch",
	TAG_FILEMAN_STORAGEINFO		=	"fileman_storageinfo",								
	TAG_FILEMAN_FTPCLIENT		=	"fileman_ftpclient",								
										
	TAG_TASKMAN					=	"taskman",
	TAG_TASKMAN_SERVICES		=	"taskman_services",
												
	TAG_APPMAN_USER				=	"appman_user",
	TAG_APPMAN_SYSTEM			=	"appman_system",											
	TAG_APPMAN_FROZEN			=	"appman_frozen",
	TAG_APPMAN_BACKUPS			=	"appman_backups",
	TAG_APPMAN_AUTOSTART		=	"appman_autostart",
	TAG_APPMAN_COMPONENTS		=	"appman_components",
													
	TAG_SYSMAN_INFO				=	"sysman_info",
	TAG_SYSMAN_FILESYSTEM		=	"sysman_filesystem",
	TAG_SYSMAN_PROPS			=	"sysman_props",
	TAG_SYSMAN_KVM				=	"sysman_kvm",
	TAG_SYSMAN_LMK				=	"sysman_lmk",
	
	TAG_TOOLS_LOGCAT			=	"tools_logcat",
	TAG_TOOLS_DMESG				=	"tools_dmesg",
	TAG_TOOLS_CIQDETECTOR		=	"tools_ciqdetector",
	TAG_TOOLS_SPECIAL			=	"tools_spacial",
	
	TAG_SENSORMAN_INFO			=	"sensorman_info",
	TAG_SENSORMAN_COMPASS		=	"sensorman_compass",
	TAG_SENSORMAN_CALIBRAT		=	"sensorman_calibrat",
	TAG_SENSORMAN_ACCELER		=	"sensorman_acceler",
	TAG_SENSORMAN_MAGNETIC		=	"sensorman_magnetic",
	
	TAG_GPSMAN_STATUS			=	"gpsman_status",
	TAG_GPSMAN_SATELLITES		=	"gpsman_satellites",
	TAG_GPSMAN_LOCATION			=	"gpsman_location",	
	
	TAG_CPUMAN_MONITOR			=	"cpuman_monitor",
	TAG_CPUMAN_REALTIME			=	"cpuman_realtime",
	TAG_CPUMAN_FLOATING			=	"cpuman_floating",
	TAG_CPUMAN_SCALING			=	"cpuman_scaling",
	
	TAG_DISPLAY_SCREENINFO		=	"display_screeninfo",
	TAG_DISPLAY_LIGHTFILTER		=	"display_lightfilter",
	TAG_DISPLAY_DIMFILTER		=	"display_dimfilter",
						  
	TAG_MISC_FLASHLIGHT			=	"misc_flashlight",
	TAG_MISC_TERMINAL			=	"misc_terminal",
	TAG_MISC_QUICKLAUNCH		=	"misc_quicklaunch",
	TAG_MISC_SETTINGS			=	"misc_settings",		
	TAG_MISC_INFO				=	"misc_info";
	
	/**
	 * Bound to the main looper, so the Runnables posted from drawer selection run on the UI
	 * thread.
	 */
	final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Captured during field initialisation, before onCreate runs. On a later instance it therefore
	 * already holds the wrapper an earlier instance installed.
	 */
	final Thread.UncaughtExceptionHandler eHandler = Thread.getDefaultUncaughtExceptionHandler();
	/** The handler that an earlier instance installed; a new instance chains no second one onto it. */
	private static Thread.UncaughtExceptionHandler crashHandlerSet;

	/**
	 * Builds a wrapper that records a crash before passing the exception on to the previous
	 * handler. commit() writes synchronously, so the flag is on disk before the process dies.
	 * onCreate reads the flag on the next normal launch and opens the file manager instead of the
	 * last tool.
	 */
	private static Thread.UncaughtExceptionHandler crashHandler(final Context app, final Thread.UncaughtExceptionHandler next) {
		return new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
		        SharedPreferences prefs = app.getSharedPreferences("AT_preferences", MODE_PRIVATE);
		        prefs.edit().putBoolean("AT_lastexitok", false).commit();
		        next.uncaughtException(thread, e);
		    }
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is read and applied before super.onCreate and setContentView. A theme set
		// after the layout is inflated would not style its views. Theme values outside 0–4 apply
		// none of these styles.
		prefs = getSharedPreferences("AT_preferences", MODE_PRIVATE);
		int theme = prefs.getInt("AT_theme", 0);
		if (theme == 0) this.setTheme(R.style.AppThemeLight);	
		if (theme == 1) this.setTheme(R.style.AppThemeDark);
		if (theme == 2) this.setTheme(R.style.AppThemeLight_2);	
		if (theme == 3) this.setTheme(R.style.AppThemeDark_2);	
		if (theme == 4) this.setTheme(R.style.AppThemeDark_3);	

		Global.uiMode	=	prefs.getInt("AT_uimode", Global.uiMode);
		Global.dndMode	=	prefs.getInt("AT_dndmode", Global.dndMode);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Extracts the helper binary into the app files directory before Mtd is pointed at that
		// directory.
		copyBBFile();
		Mtd.setBBDir(this.getFilesDir().getPath());
		
		// The first instance installs the wrapper. Later instances find that eHandler equals the
		// stored wrapper and skip this step, so wrappers do not stack on each other.
		if (crashHandlerSet == null || eHandler != crashHandlerSet) {
			crashHandlerSet = crashHandler(getApplicationContext(), eHandler);
			Thread.setDefaultUncaughtExceptionHandler(crashHandlerSet);
		}

		// Clears fragments the manager restored from saved state, apart from the two drawers,
		// before a fresh pager adapter is attached.
		removeFragmentsFromFragmentManager();
		
		mPagerAdapter	=	new PagerAdapter(getSupportFragmentManager());
		mViewPager		=	(CustomViewPager) findViewById(R.id.viewPager);
		mViewPager.setAdapter(mPagerAdapter);
		// Removes any listener left on the reused pager before adding this instance's one, so a
		// page change is handled once.
		mViewPager.clearOnPageChangeListeners();
		mViewPager.addOnPageChangeListener(onPageChangeListener);
		mFrameLayout	=	(FrameLayout) findViewById(R.id.container);
		mTabLayout		=	(TabLayout) findViewById(R.id.tabLayout);
		mSearchbox		=	(LinearLayout) findViewById(R.id.searchbox);
		
		initializeToolbar();		
		// ORIENTATION_LANDSCAPE has the value 2 and ORIENTATION_UNDEFINED the value 0.
		// initializeFAB therefore receives one of the two cases it switches on.
		initializeFAB(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 0);
		initializeBottomBar();
		initializeNavigationDrawer();
		initializeNavigationDrawerRight();			
		
		// initAd must run before loadAd, because loadAd uses the ad object that initAd creates for
		// the chosen mode.
		adAsInterstitial = (prefs.getInt("AT_adsoptions", 0) == 0);
		initAd();
		loadAd();

		IntentFilter extraIntentFilter = new IntentFilter();
		extraIntentFilter.addAction("scd.atools.ACTION_REQUEST");
		registerReceiver(mExtraReceiver, extraIntentFilter);
		
		IntentFilter permIntentFilter = new IntentFilter();
		permIntentFilter.addAction("PERM_FINE_LOCATION");
		permIntentFilter.addAction("PERM_WRITE_STORAGE");
		permIntentFilter.addAction("PERM_WRITE_DEV_SAF");
		permIntentFilter.addAction("PERM_DRAW_OVERLAYS");
		permIntentFilter.addAction("PERM_P_USAGE_STATS");
		// Permission results arrive as in-process broadcasts rather than system ones, so this
		// receiver is registered with LocalBroadcastManager and must be unregistered there too.
		LocalBroadcastManager.getInstance(this).registerReceiver(mPermReceiver, permIntentFilter);
		
		IntentFilter usbFilter = new IntentFilter();
		usbFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
		usbFilter.addAction("android.intent.action.MEDIA_MOUNTED");
		usbFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
		usbFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
		usbFilter.addAction("scd.atools.unlock.ACTION_USB_PERMISSION");
		registerReceiver(mUsbReceiver, usbFilter);
		// Tries to open a USB mass-storage device that is already attached at startup. Later
		// attach and detach events come through mUsbReceiver.
		Mtd.umsOpen(this);
		
		// Launches that come from the logcat service or from the notification jump straight to a
		// tool. They also set the exit flag to false, so the next plain launch opens the file
		// manager rather than the saved tool.
		if(getIntent().hasExtra("scd.atools.logcatservice_extra")) {
			prefs.edit().putBoolean("AT_lastexitok", false).commit();	
			setContent(TAG_TOOLS_LOGCAT, null);
		}
		else if(getIntent().hasExtra("AT_nfindex")) {			
			prefs.edit().putBoolean("AT_lastexitok", false).commit();
			// The index is read from preferences, not from the intent extra, which is only checked
			// for presence. Values 1–5 match entries 1–5 of the notificationSetup list. 0, 6, 7
			// and 8 open no tool here.
			int index = prefs.getInt("AT_nfindex", 0);
			switch(index) {
				case 1: setContent(TAG_TASKMAN, null); break;
				case 2: setContent(TAG_FILEMAN, null); break;
				case 3: setContent(TAG_APPMAN_USER, null); break;
				case 4: setContent(TAG_CPUMAN_MONITOR, null); break;
				case 5: setContent(TAG_SENSORMAN_COMPASS, null); break;
				default: break;
			}
		}
		else {			
			// Until the licence has been accepted, no tool is selected on a plain launch.
			if(!prefs.getBoolean("eula.accepted", false))
				Eula.show(this);
			else {
				// fc is true when the previous run recorded a crash. Example: a crash stored
				// false, so fc is true and section 2 (the file manager) opens. If the run ended
				// normally, the saved "AT_toolindex" opens instead. The flag is then reset to true
				// for this run.
				boolean fc = !prefs.getBoolean("AT_lastexitok", true);
				prefs.edit().putBoolean("AT_lastexitok", true).commit();
				int safeIndex = getSectionNumberByTag(TAG_FILEMAN);
				int lastIndex = prefs.getInt("AT_toolindex", safeIndex);
				mNavigationDrawerFragment.selectItem(fc ? safeIndex : lastIndex);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);    
		// Only request code 10000 is handled. After it, the file manager is reselected through the
		// drawer.
		if (requestCode == 10000)
			mNavigationDrawerFragment.selectItem(getSectionNumberByTag(TAG_FILEMAN));	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// While the activity is in the foreground, the background logcat service is stopped.
		if(LogcatService.isRunning) stopService(new Intent(getApplicationContext(), LogcatService.class));
	}

	@Override
	public void onPause(){
		super.onPause();
		boolean isRecording = MtdLog.isLogcatRecorderConnected();
		// If the logcat recorder is still connected when the activity leaves the foreground, the
		// service is started to keep recording.
		if(isRecording && !LogcatService.isRunning) startService(new Intent(getApplicationContext(), LogcatService.class));
	}

	@Override
	public void onDestroy() {
		// Repeats the handover from onPause, then releases the device handles. It unregisters each
		// receiver from the same manager it was registered with: the system for the extra and USB
		// receivers, LocalBroadcastManager for the permission receiver.
		boolean isRecording = MtdLog.isLogcatRecorderConnected();
		if(isRecording && !LogcatService.isRunning) startService(new Intent(getApplicationContext(), LogcatService.class));
		if(Mtd.hasOpened()) Mtd.close();
		if(Mtd.umsDevice != null) Mtd.umsClose();
		if(mExtraReceiver != null) unregisterReceiver(mExtraReceiver);
		if(mPermReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(mPermReceiver);
		if(mUsbReceiver != null) unregisterReceiver(mUsbReceiver);	
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		/* 
		 * The file manager and the system info view consume back presses
		 * until they reach their root level; then a second back press exits.
		 */
		if(mNavigationDrawerFragment.isDrawerOpen()) 
			mNavigationDrawerFragment.setDrawerOpen(false);
		else {
			// Each fragment's back() result decides whether the press is consumed. The system-info
			// fragment is only asked in mode 0.
			Fragment curFragment = getCurrentFragmentInViewPager();
			if(curFragment instanceof FragmentFileman && ((FragmentFileman)curFragment).back() <= 1) return;
			if(curFragment instanceof FragmentSysman && ((FragmentSysman)curFragment).getArguments().getInt("SM_ARG_MODE") == 0 && ((FragmentSysman)curFragment).back() <= 1) return;
			// Example with the default "AT_backtwice" of true: the first press at t=10000 shows
			// the toast and stores 10000. A press at t=11500 passes to super, because 10000+2000
			// is not below 11500. A press at t=12500 would show the toast again instead.
			if(prefs.getBoolean("AT_backtwice", true) && (backPressedTime + 2000 < System.currentTimeMillis())) {
				Toast.makeText(getBaseContext(), "tap back again to exit", Toast.LENGTH_SHORT).show();
				backPressedTime = System.currentTimeMillis();
			}
			else
				super.onBackPressed();
		}
	}

	@Override
	protected  void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// The title is kept in mTitle because onCreateOptionsMenu reapplies it to the toolbar each
		// time the menu is rebuilt with the drawer closed.
		mTitle = title;
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(mTitle);
		}
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getResources().getString(titleId));
	}

	@Override
	public void onNavigationDrawerItemSelected(final int sectionNumber) {
		// Separator positions and unknown positions give a null tag and do nothing. Position 52
		// finishes the activity inside getTagBySectionNumber and also returns null.
		final String tag = getTagBySectionNumber(sectionNumber);
		if(tag != null) {
			// The switch is posted 350 ms later on the main handler. It runs after this callback
			// returns, not during it.
			mHandler.postDelayed(new Runnable() { 
				@Override
				public void run() {
					setContent(tag, null);  
				}
			}, 350);
		}
	}
	
	@Override
	public void onNavigationDrawerRightItemSelected(int sectionNumber) {
	}

	/**
	 * Compares against each tag in turn, and an unmatched tag does nothing. param is only passed
	 * for the file manager, where the extra receiver supplies a directory or FTP value.
	 */
	public void setContent(String tag, String param) {
		if(tag.equals(TAG_FILEMAN)) setFragmentFileman(tag, param);
		else if(tag.equals(TAG_FILEMAN_FILESEARCH)) startFileSearch();
		else if(tag.equals(TAG_FILEMAN_FTPCLIENT)) startFtpClient();
		else if(tag.equals(TAG_FILEMAN_STORAGEINFO)) startStorageInfo();
		else if(tag.equals(TAG_TASKMAN)) setFragmentTaskman(tag);
		else if(tag.equals(TAG_TASKMAN_SERVICES)) setFragmentTaskman(tag);
		else if(tag.equals(TAG_APPMAN_USER)) setFragmentAppman(tag);
		else if(tag.equals(TAG_APPMAN_SYSTEM)) setFragmentAppman(tag);
		else if(tag.equals(TAG_APPMAN_FROZEN)) setFragmentAppman(tag);
		else if(tag.equals(TAG_APPMAN_AUTOSTART)) setFragmentAppman(tag);
		else if(tag.equals(TAG_APPMAN_BACKUPS)) setFragmentAppman(tag);
		else if(tag.equals(TAG_APPMAN_COMPONENTS)) setFragmentAppman(tag);
		else if(tag.equals(TAG_SYSMAN_INFO)) setFragmentSysman(tag);
		else if(tag.equals(TAG_SYSMAN_FILESYSTEM)) setFragmentFilesys(tag);
		else if(tag.equals(TAG_SYSMAN_PROPS)) setFragmentSysman(tag);
		else if(tag.equals(TAG_SYSMAN_KVM)) setFragmentSysman(tag);
		else if(tag.equals(TAG_SYSMAN_LMK)) setFragmentSysman(tag);
		else if(tag.equals(TAG_TOOLS_LOGCAT)) setFragmentLogcat(tag);
		else if(tag.equals(TAG_TOOLS_DMESG)) setFragmentDmesg(tag);
		else if(tag.equals(TAG_TOOLS_CIQDETECTOR)) startCiqDetector();
		else if(tag.equals(TAG_TOOLS_SPECIAL)) startSpecialSettings();
		else if(tag.equals(TAG_SENSORMAN_INFO)) setFragmentSensorman(tag);
		else if(tag.equals(TAG_SENSORMAN_COMPASS)) setFragmentSensorman(tag);
		else if(tag.equals(TAG_SENSORMAN_CALIBRAT)) startCompassCalibration();
		else if(tag.equals(TAG_SENSORMAN_ACCELER)) setFragmentSensorman(tag);
		else if(tag.equals(TAG_SENSORMAN_MAGNETIC)) setFragmentSensorman(tag);
		else if(tag.equals(TAG_GPSMAN_STATUS)) setFragmentGpsman(tag);
		else if(tag.equals(TAG_GPSMAN_SATELLITES)) setFragmentGpsman(tag);
		else if(tag.equals(TAG_GPSMAN_LOCATION)) setFragmentGpsman(tag);
		else if(tag.equals(TAG_CPUMAN_MONITOR)) setFragmentCpuman(tag);
		else if(tag.equals(TAG_CPUMAN_REALTIME)) setFragmentCpuman(tag);
		else if(tag.equals(TAG_CPUMAN_FLOATING)) startFloatingCpuMonitor();
		else if(tag.equals(TAG_CPUMAN_SCALING)) setFragmentCpuman(tag);
		else if(tag.equals(TAG_DISPLAY_SCREENINFO)) setFragmentScreeninfo(tag);
		else if(tag.equals(TAG_DISPLAY_LIGHTFILTER)) setFragmentLightFilter(tag);
		else if(tag.equals(TAG_DISPLAY_DIMFILTER)) setFragmentDimFilter(tag);
		else if(tag.equals(TAG_MISC_FLASHLIGHT)) startFlashlight();
		else if(tag.equals(TAG_MISC_TERMINAL)) startATEmulator();
		else if(tag.equals(TAG_MISC_QUICKLAUNCH)) startQuicklaunch();
		else if(tag.equals(TAG_MISC_SETTINGS)) setFragmentSettings(tag);	
		else if(tag.equals(TAG_MISC_INFO)) setFragmentInfo(tag);	
	}
	
	public int getCurrentTab() {
		return mTabLayout.getSelectedTabPosition();
	}
	
	public void setTabTitle(int tabNumber, String title) {
		// Tab numbers at or beyond the current tab count are ignored instead of failing on a
		// missing tab.
		if (tabNumber < mTabLayout.getTabCount())
			mTabLayout.getTabAt(tabNumber).setText(title);
	}
	
	public String[] getFilemanTabsDirs() {
		// Returns null when the pager is empty or its first page is not a file manager. Otherwise
		// it reads pages 0–3, so it expects four file manager pages to be present.
		return mPagerAdapter.getCount() == 0 || !(mPagerAdapter.getItem(0) instanceof FragmentFileman) ? null : new String[] {
				((FragmentFileman) mPagerAdapter. getItem(0)). getCurrentDir (),
				((FragmentFileman) mPagerAdapter. getItem(1)). getCurrentDir (),
				((FragmentFileman) mPagerAdapter. getItem(2)). getCurrentDir (),
				((FragmentFileman) mPagerAdapter. getItem(3)). getCurrentDir()
		};
	}
	
	/**
	 * Reloads only the tabs whose current directory is among dirs. Example: with dirs {"/mnt/usb"}
	 * and tab 2 showing "/mnt/usb", only tab 2 calls loadFileList. The receivers pass
	 * getFilemanTabsDirs(), which reloads every tab.
	 */
	public void reloadFilemanTabsDirs(String... dirs) {
		if(dirs != null && mPagerAdapter.getItem(0) instanceof FragmentFileman) {
			String[] cTabsDirs = getFilemanTabsDirs();
			if(cTabsDirs != null) {
				List<String> fDirs = Arrays.asList(dirs);
				for(int i = 0; i < cTabsDirs.length; i++)
					if(fDirs.indexOf(cTabsDirs[i]) >= 0)
						((FragmentFileman) mPagerAdapter.getItem(i)).loadFileList();
			}
		}
	}

	private void initAd() {
		if(adAsInterstitial) {
			int adDelay = 30 * 1000;
			// If a tool index has been saved, the delay is negated, so adDisplayTime starts 30 s
			// in the past instead of 30 s in the future. With showAd's one-minute gap, the first
			// ad can appear 30 s after start on later launches, or 90 s after start on the first
			// launch.
			if(prefs.getInt("AT_toolindex", -1) >= 0) adDelay = adDelay * -1;
			adDisplayTime = System.currentTimeMillis() + adDelay;
			// full screen ad
			adInterstitial = new InterstitialAd(ActivityMain.this);
			adInterstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adInterstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {

				}

				// Requests the next full-screen ad as soon as the current one is dismissed, so one
				// is usually ready for the next showAd.
				@Override
				public void onAdClosed() {
					loadAd();
				}
			});
		} else {
			// The banner mode shows a local image until a real ad arrives. Tapping the image calls
			// Utils.showPro with 0.
			adImage = (ImageView) findViewById(R.id.adimage);
			adImage.setVisibility(View.VISIBLE);
			adImage.setImageResource(R.drawable.ad1);
			adImage.setOnClickListener(adImage_Listener);
			// banner ad view
			adView = new AdView(this);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			LinearLayout adlayout = (LinearLayout) findViewById(R.id.adlayout);
			adlayout.setVisibility(View.VISIBLE);
			adlayout.addView(adView);
			adWasReceived = false;
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					adWasReceived = true;
					adImage.setVisibility(View.GONE);
					adView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					// Only while no ad has ever loaded: the banner is hidden, and the placeholder
					// image also disappears on a network error but stays for other error codes.
					if(!adWasReceived) {
						adView.setVisibility(View.GONE);
						adImage.setVisibility(errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR ? View.GONE : View.VISIBLE);
					}
				}

				@Override
				public void onAdClosed() {
					loadAd();
				}
			});
		}
	}
	private void loadAd() {
		Bundle extras = new Bundle();
		// The AdMob "npa" extra set to "1" requests non-personalised ads.
		extras.putString("npa", "1");
		// Request for Ads
		AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
		// Loads into whichever ad object initAd created. The other one is null in that mode.
		if(!adAsInterstitial) adView.loadAd(adRequest);
		if(adAsInterstitial) adInterstitial.loadAd(adRequest);
	}
	/**
	 * Shows the full-screen ad only if it has loaded and more than 60000 ms have passed since
	 * adDisplayTime. Example: adDisplayTime 100000 allows a show at t=160001 or later, and the
	 * show resets adDisplayTime to now. Banner mode does nothing here.
	 */
	private void showAd() {
		if(adAsInterstitial) {
			int adWatching = 1 * 60 * 1000;
			long current = System.currentTimeMillis();
			if (adInterstitial.isLoaded() && current > adDisplayTime + adWatching) {
				adDisplayTime = current;
				adInterstitial.show();
			}
		}
	}
	
	public void initializeToolbar() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitleTextColor(rColor(android.R.color.white));
		setSupportActionBar(mToolbar);
		setTitle(getString(R.string.app_name));
		// show the app bar shadow view manually for API <= 20
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) findViewById(R.id.appBarShadow).setVisibility(View.VISIBLE);
		try {
			// Reaches the toolbar's private title view by reflection. If the field is absent or
			// the cast fails, the catch leaves the default title styling.
			Field f = mToolbar.getClass().getDeclaredField("mTitleTextView");
			f.setAccessible(true);
			TextView tvTitle = (TextView) f.get(mToolbar);
			TypedValue typedValue = new TypedValue();
			getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, typedValue, true);
			int[] textSizeAttr = new int[]{ android.R.attr.textSize };
			int indexOfAttrTextSize = 0;
			// Resolves the theme's medium text appearance to a style, then reads its textSize in
			// pixels. -1 is the fallback if the style has none.
			TypedArray typedArray = obtainStyledAttributes(typedValue.data, textSizeAttr);
			int textSize = typedArray.getDimensionPixelSize(indexOfAttrTextSize, -1);
			typedArray.recycle();
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tvTitle.setGravity(Gravity.CENTER_VERTICAL);
			// Need for title marquee effect
			tvTitle.setSingleLine(true);
			tvTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			tvTitle.setMarqueeRepeatLimit(-1);
			tvTitle.setSelected(true);
		} catch (Exception x) {
		}
	}
	
	public int getTooldbarExpandedAreaHeight() {
		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
		// Uses the gap between the app bar's height and its bottom edge as the part already
		// scrolled off. It subtracts that gap from the total scroll range to get the height still
		// able to collapse.
		int toolbarTopInset = appBarLayout.getHeight() - appBarLayout.getBottom();
		int totalScrollRange = appBarLayout.getTotalScrollRange();			
		return totalScrollRange - toolbarTopInset;
	}

	public void expandToolbar() {
		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
		appBarLayout.setExpanded(true, true);
	}
	
	public void collapseToolbar() {
		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
		appBarLayout.setExpanded(false, true);
	}
	
	public void allowToolbarScroll(boolean isAllowed) {
		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mToolbar.getLayoutParams();
		if (isAllowed) {
			// SCROLL lets the toolbar scroll off with content, and ENTER_ALWAYS brings it back on
			// any downward scroll. Flags of 0 pin it in place.
			params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
					AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
		} else {
			params.setScrollFlags(0);
		}
	}
		
	public boolean isSearchboxVisible() {
		// Looks the view up again instead of using mSearchbox, so the result also reflects any
		// searchbox view added after onCreate.
		return findViewById(R.id.searchbox).getVisibility() == View.VISIBLE;
	}

	public void showSearchbox() {
		mSearchbox.setVisibility(View.VISIBLE);
		// Visibility changes rebuild the options menu so fragments can show or hide items to match
		// the search box.
		invalidateOptionsMenu();
	}

	public void hideSearchbox() {
		mSearchbox.setVisibility(View.GONE);
		invalidateOptionsMenu();
	}

	public EditText getSearchboxEditText() {
		return (EditText) mSearchbox.findViewById(R.id.searchbox_tbox);
	}

	public ImageView getSearchboxClearButton() {
		return (ImageView) mSearchbox.findViewById(R.id.searchbox_tclr);
	}
	
	@SuppressWarnings("unused")
	private void getOverflowOptionsMenu () {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Clears the framework's private permanent-menu-key flag by reflection, so the toolbar
			// shows its overflow button even on devices with a hardware menu key. Failures only
			// print a stack trace.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {				
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}				
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With the drawer closed, the stored title is reapplied and true is returned without
		// calling super. With the drawer open, the call defers to super.
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			mToolbar.setTitle(mTitle);
			return true;
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean drawerOpen = mNavigationDrawerFragment.isDrawerOpen();
		// Hides every item while the left drawer is open and shows them all again once it closes.
		for(int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			item.setVisible(!drawerOpen);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	public void initializeFAB(int orientation) {
		mFabSingle = (FloatingActionButton) findViewById(R.id.fab_single);
		// Crossfades the FAB overlay between transparent and semi-transparent black. The expand
		// and collapse listeners drive this transition forward and back over 250 ms.
		mDimBackground = new TransitionDrawable(new Drawable[] { new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(0x98000000) });
		mDimBackground.setCrossFadeEnabled(true);
		mFabFrameLayout = (FrameLayout) findViewById(R.id.fab_layout);
		mFabFrameLayout.setBackgroundDrawable(mDimBackground);
		// Portrait and undefined use the portrait menu and buttons. Landscape and square use the
		// "_land" set. Any other value leaves the FAB fields unset.
		switch (orientation) {
			case Configuration.ORIENTATION_UNDEFINED :
			case Configuration.ORIENTATION_PORTRAIT :
				mFabMenu = (FloatingActionsMenu) findViewById(R.id.fam);
				mFabMenu.setOnFloatingActionsMenuUpdateListener(famUpdateListener);
				mFab0 = (FloatingActionButton) findViewById(R.id.fab_0);
				mFab1 = (FloatingActionButton) findViewById(R.id.fab_1);
				mFab2 = (FloatingActionButton) findViewById(R.id.fab_2);
				mFab3 = (FloatingActionButton) findViewById(R.id.fab_3);
				mFab4 = (FloatingActionButton) findViewById(R.id.fab_4);				
				break;
			case Configuration.ORIENTATION_LANDSCAPE :
			case Configuration.ORIENTATION_SQUARE :
				mFabMenu = (FloatingActionsMenu) findViewById(R.id.fam_land);
				mFabMenu.setOnFloatingActionsMenuUpdateListener(famUpdateListener);
				mFab0 = (FloatingActionButton) findViewById(R.id.fab_0_land);
				mFab1 = (FloatingActionButton) findViewById(R.id.fab_1_land);
				mFab2 = (FloatingActionButton) findViewById(R.id.fab_2_land);
				mFab3 = (FloatingActionButton) findViewById(R.id.fab_3_land);
				mFab4 = (FloatingActionButton) findViewById(R.id.fab_4_land);
				break;
		}
	}
	
	public void showFabMenu() {
		mFabMenu.setVisibility(View.VISIBLE);
	}
	
	public void hideFabMenu() {
		mFabMenu.setVisibility(View.GONE);
	}

	public void expandFabMenu() {
		mFabMenu.expand();
	}

	public void collapseFabMenu() {
		mFabMenu.collapse();
	}

	public FloatingActionsMenu getFabMenu() {
		return (FloatingActionsMenu) mFabMenu;
	}

	public FloatingActionButton getFab(int fabNumber) {
		FloatingActionButton fab = null;
		// Numbers outside 0–4 return null.
		switch (fabNumber) {
			case 0:
				fab = mFab0;
				break;
			case 1:
				fab = mFab1;
				break;
			case 2:
				fab = mFab2;
				break;
			case 3:
				fab = mFab3;
				break;
			case 4:
				fab = mFab4;
				break;
			default:
				break;
		}
		return (FloatingActionButton) fab;
	}

	public FloatingActionButton getFabSingle() {
		return (FloatingActionButton) mFabSingle;
	}
	
	public void showFabSingle() {
		mFabSingle.setVisibility(View.VISIBLE);
	}
	
	public void hideFabSingle() {
		mFabSingle.setVisibility(View.GONE);
	}
	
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
		return (BottomBar) mBottomBar;
	}
	
	public void initializeNavigationDrawer() {
		mNavigationDrawerFragment = (FragmentNavigationDrawer) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		// The file manager's section number is passed as the drawer's initial position.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar, getSectionNumberByTag(TAG_FILEMAN));	
	}
	
	/**
	 * Drawer positions 6, 9, 16, 22, 27, 33, 37, 42 and 46 fall between groups and return null, as
	 * does any number above 52. 52 finishes the activity before returning null. Changing a number
	 * here requires the same change in getSectionNumberByTag.
	 */
	private String getTagBySectionNumber (int sectionNumber) {
		switch (sectionNumber) {
			case 2	: return TAG_FILEMAN;
			case 3	: return TAG_FILEMAN_FILESEARCH;
			case 4	: return TAG_FILEMAN_FTPCLIENT;
			case 5	: return TAG_FILEMAN_STORAGEINFO;
				
			case 7	: return TAG_TASKMAN;
			case 8	: return TAG_TASKMAN_SERVICES;
	
			case 10	: return TAG_APPMAN_USER;
			case 11	: return TAG_APPMAN_SYSTEM;
			case 12	: return TAG_APPMAN_FROZEN;
			case 13	: return TAG_APPMAN_AUTOSTART;
			case 14	: return TAG_APPMAN_BACKUPS;
			case 15	: return TAG_APPMAN_COMPONENTS;
		
			case 17	: return TAG_SYSMAN_INFO;
			case 18	: return TAG_SYSMAN_FILESYSTEM;
			case 19	: return TAG_SYSMAN_PROPS;
			case 20	: return TAG_SYSMAN_KVM;
			case 21	: return TAG_SYSMAN_LMK;
		
			case 23	: return TAG_TOOLS_LOGCAT;
			case 24	: return TAG_TOOLS_DMESG;
			case 25	: return TAG_TOOLS_CIQDETECTOR;
			case 26	: return TAG_TOOLS_SPECIAL;
		
			case 28	: return TAG_SENSORMAN_INFO;
			case 29	: return TAG_SENSORMAN_COMPASS;
			case 30	: return TAG_SENSORMAN_CALIBRAT;
			case 31	: return TAG_SENSORMAN_ACCELER;
			case 32	: return TAG_SENSORMAN_MAGNETIC;
		
			case 34	: return TAG_GPSMAN_STATUS;
			case 35	: return TAG_GPSMAN_SATELLITES;
			case 36	: return TAG_GPSMAN_LOCATION;
		
			case 38	: return TAG_CPUMAN_MONITOR;
			case 39	: return TAG_CPUMAN_REALTIME;
			case 40	: return TAG_CPUMAN_FLOATING;
			case 41	: return TAG_CPUMAN_SCALING;
		
			case 43	: return TAG_DISPLAY_SCREENINFO;
			case 44	: return TAG_DISPLAY_LIGHTFILTER;
			case 45	: return TAG_DISPLAY_DIMFILTER;
		
			case 47	: return TAG_MISC_FLASHLIGHT;
			case 48	: return TAG_MISC_TERMINAL;
			case 49	: return TAG_MISC_QUICKLAUNCH;		
			case 50	: return TAG_MISC_SETTINGS;
			case 51	: return TAG_MISC_INFO;
		
			case 52	: finish();
		}
		return null;
	}
	
	/**
	 * Inverse of getTagBySectionNumber, giving -1 for any tag it does not know. Example:
	 * TAG_SYSMAN_KVM yields 20, and getTagBySectionNumber(20) gives TAG_SYSMAN_KVM back.
	 */
	private int getSectionNumberByTag (String tag) {
		return (tag.equals(TAG_FILEMAN)) ? 2 :
			   (tag.equals(TAG_FILEMAN_FILESEARCH)) ? 3 :
			   (tag.equals(TAG_FILEMAN_FTPCLIENT)) ? 4 :
			   (tag.equals(TAG_FILEMAN_STORAGEINFO)) ? 5 :
				   
			   (tag.equals(TAG_TASKMAN)) ? 7 :
			   (tag.equals(TAG_TASKMAN_SERVICES)) ? 8 : 
				   
			   (tag.equals(TAG_APPMAN_USER)) ? 10 :
			   (tag.equals(TAG_APPMAN_SYSTEM)) ? 11 :			  	   
			   (tag.equals(TAG_APPMAN_FROZEN)) ? 12 :
			   (tag.equals(TAG_APPMAN_AUTOSTART)) ? 13 :
			   (tag.equals(TAG_APPMAN_BACKUPS)) ? 14 :
			   (tag.equals(TAG_APPMAN_COMPONENTS)) ? 15 :
		   
			   (tag.equals(TAG_SYSMAN_INFO)) ? 17 :
			   (tag.equals(TAG_SYSMAN_FILESYSTEM)) ? 18 :
			   (tag.equals(TAG_SYSMAN_PROPS)) ? 19 :
			   (tag.equals(TAG_SYSMAN_KVM)) ? 20 :
			   (tag.equals(TAG_SYSMAN_LMK)) ? 21 :
		   
			   (tag.equals(TAG_TOOLS_LOGCAT)) ? 23 :
			   (tag.equals(TAG_TOOLS_DMESG)) ? 24 :
			   (tag.equals(TAG_TOOLS_CIQDETECTOR)) ? 25 :
			   (tag.equals(TAG_TOOLS_SPECIAL)) ? 26 :
			
			   (tag.equals(TAG_SENSORMAN_INFO)) ? 28 :
			   (tag.equals(TAG_SENSORMAN_COMPASS)) ? 29 :
			   (tag.equals(TAG_SENSORMAN_CALIBRAT)) ? 30 :
			   (tag.equals(TAG_SENSORMAN_ACCELER)) ? 31 :
			   (tag.equals(TAG_SENSORMAN_MAGNETIC)) ? 32 :
				   
			   (tag.equals(TAG_GPSMAN_STATUS)) ? 34 :
			   (tag.equals(TAG_GPSMAN_SATELLITES)) ? 35 :
			   (tag.equals(TAG_GPSMAN_LOCATION)) ? 36 :
			
			   (tag.equals(TAG_CPUMAN_MONITOR)) ? 38 :
			   (tag.equals(TAG_CPUMAN_REALTIME)) ? 39 :
			   (tag.equals(TAG_CPUMAN_FLOATING)) ? 40 :
			   (tag.equals(TAG_CPUMAN_SCALING)) ? 41 :
			
			   (tag.equals(TAG_DISPLAY_SCREENINFO)) ? 43 :
			   (tag.equals(TAG_DISPLAY_LIGHTFILTER)) ? 44 :
			   (tag.equals(TAG_DISPLAY_DIMFILTER)) ? 45 :		

			   (tag.equals(TAG_MISC_FLASHLIGHT)) ? 47 :
			   (tag.equals(TAG_MISC_TERMINAL)) ? 48 :
			   (tag.equals(TAG_MISC_QUICKLAUNCH)) ? 49 :
			   (tag.equals(TAG_MISC_SETTINGS)) ? 50 :
			   (tag.equals(TAG_MISC_INFO)) ? 51 : -1;			   
	}
	
	public FragmentNavigationDrawer getNavigationDrawer() {
		return mNavigationDrawerFragment;
	}

	public void initializeNavigationDrawerRight() {
		mNavigationDrawerFragmentRight = (FragmentNavigationDrawerRight) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_right);
		mNavigationDrawerFragmentRight.setUp(R.id.navigation_drawer_right, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);
	}

	public FragmentNavigationDrawerRight getNavigationDrawerRight() {
		return mNavigationDrawerFragmentRight;
	}

	public CustomViewPager getViewPager() {
		return mViewPager;
	}

	
	/* Pager BEGIN */
	public Fragment getFragmentByTitleInViewPager(String searchableTitle) {
		return mPagerAdapter.getFragmentByTitle(searchableTitle);
	}
	
	public void addFragmentToViewPager(Fragment fragment, String title) {
		if (fragment != null) {
			mPagerAdapter.addFragment(fragment, title);
			// The tabs are rebound to the pager after every change, so the tab strip always
			// matches the adapter's current pages.
			mTabLayout.setupWithViewPager(mViewPager);
		}
	}

	public void removeFragmentFromViewPager(Fragment fragment) {
		if (fragment != null) {
			mPagerAdapter.removeFragment(fragment);
			mTabLayout.setupWithViewPager(mViewPager);
		}
	}

	public Fragment getCurrentFragmentInViewPager() {
		// Returns null while the pager has no child views or no tab is selected. Otherwise it
		// returns the adapter's page at the selected tab position.
		return (mViewPager.getChildCount() == 0 || getCurrentTab() < 0) ?
				null : mPagerAdapter.getItem(getCurrentTab());
	}
	/* Pager END */
	
	private BroadcastReceiver mExtraReceiver = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Extras are checked independently. A directory or FTP value opens the file manager
			// with that value, and "EXTRA_RFTP" opens the FTP client.
			if(intent.hasExtra("EXTRA_CDIR")) {
				String cDir = intent.getStringExtra("EXTRA_CDIR");
				setContent(TAG_FILEMAN, cDir);
			}
			if(intent.hasExtra("EXTRA_CFTP")) {
				String cFtp = intent.getStringExtra("EXTRA_CFTP");
				setContent(TAG_FILEMAN, cFtp);
			}
			if(intent.hasExtra("EXTRA_RFTP")) {
				setContent(TAG_FILEMAN_FTPCLIENT, null);
			}		
		}
	};
	
	/* Permission Requests BEGIN */
	private BroadcastReceiver mPermReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {   
			// The grant is signalled only by the presence of the "activity_perm_extra_data"
			// string. A missing request code reads as -1 and matches no branch.
			String  extraBundle = intent.getStringExtra("activity_perm_extra_data");
			boolean isGranted   = extraBundle != null;
			int 	requestCode = intent.getIntExtra("activity_perm_request_code", -1);
			
			// Each request code re-runs the action that needed the permission, and most run only
			// if the current page is the matching fragment. 10020 passes the extra string on to
			// paste.
			if (requestCode == 10010 && isGranted) {
				Fragment f = getCurrentFragmentInViewPager();
				if(f != null && f instanceof FragmentFileman) { 
					reloadFilemanTabsDirs(getFilemanTabsDirs());
				}
			}

			if (requestCode == 10020 && isGranted) {
				Fragment f = getCurrentFragmentInViewPager();
				if(f != null && f instanceof FragmentFileman) 
					((FragmentFileman)f).paste(extraBundle);
			} 
			else if(requestCode == 10020){
				Global.cAction	= 0;
				Global.cBoard.clear();
				ActivityMain.this.invalidateOptionsMenu();
			}
				
			if(requestCode == 10030 && isGranted) {
				Fragment f = getCurrentFragmentInViewPager();
				if(f != null && f instanceof FragmentFileman) 
					((FragmentFileman)f).delete();
			}			
			if(requestCode == 10040 && isGranted) {
				Fragment f = getCurrentFragmentInViewPager();
				if(f != null && f instanceof FragmentFileman) 
					((FragmentFileman)f).newFolder();				
			}
			if(requestCode == 10050 && isGranted) {
				FragmentCpuman.showFloatingRealtime(ActivityMain.this);
			}
			if(requestCode == 10060 && isGranted) {
				FragmentLogcat.showFloatingLogcat(ActivityMain.this);
			}
			if(requestCode == 10080 && isGranted) {
				Fragment f = getCurrentFragmentInViewPager();
				if(f != null && f instanceof FragmentTaskman) 
					((FragmentTaskman)f).loadTaskList();
			}
			if(requestCode == 10090 && isGranted) {
				Fragment f = getCurrentFragmentInViewPager();
				if(f != null && f instanceof FragmentGpsman) 
					((FragmentGpsman)f).loadData();
			}
		}
	};
	/* Permission Requests END */
	
	/* USB BEGIN */
	private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();			
			
			// Mount and unmount refresh the storage path list, rebuild the menu and reload every
			// file manager tab. Unmount closes the USB device first.
			if(action.equals("android.intent.action.MEDIA_MOUNTED")) {
				Global.sPaths = Mtd.getExternalStorageDirectories(ActivityMain.this);
				invalidateOptionsMenu();
				reloadFilemanTabsDirs(getFilemanTabsDirs());
			}
			
			if(action.equals("android.intent.action.MEDIA_UNMOUNTED")) {
				Mtd.umsClose();
				Global.sPaths = Mtd.getExternalStorageDirectories(ActivityMain.this);
				invalidateOptionsMenu();
				reloadFilemanTabsDirs(getFilemanTabsDirs());
			}
			
			if(action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) { 
				// If the attach intent does not report a grant, permission is requested with a
				// one-shot broadcast. That broadcast uses the USB permission action this same
				// receiver listens for.
				boolean g = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				if (g) {
					Mtd.umsOpen(ActivityMain.this);
				} else {
					UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
					UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					PendingIntent mPermissionIntent = PendingIntent.getBroadcast(ActivityMain.this, 0, new Intent("scd.atools.unlock.ACTION_USB_PERMISSION"), PendingIntent.FLAG_ONE_SHOT);
					usbManager.requestPermission(usbDevice, mPermissionIntent);
				}
			}			
			if(action.equals("scd.atools.unlock.ACTION_USB_PERMISSION")) {
				boolean g = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				// After a grant, the device is opened and an open file manager page moves to the
				// USB disk.
				if (g) {
					Mtd.umsOpen(ActivityMain.this);
					Fragment f = getCurrentFragmentInViewPager();
					if(f != null && f instanceof FragmentFileman)
						((FragmentFileman)f).gotoUSBDisk();
				}
			}		
			if(action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) { 
				Mtd.umsClose();
			}
		}
	};
		
	/* Utils BEGIN */
	private View.OnClickListener adImage_Listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Utils.showPro(ActivityMain.this, 0);
		}

	};
	
	@SuppressLint("ClickableViewAccessibility")
	public FloatingActionsMenu.OnFloatingActionsMenuUpdateListener famUpdateListener = new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
		@Override
		public void onMenuExpanded() {
			// Dims the overlay over 250 ms. Any touch on the overlay then collapses the menu.
			// Returning false lets the touch continue to other handlers.
			mDimBackground.startTransition(250);
			// override touch listener
			mFabFrameLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mFabMenu.collapse();
					return false;
				}
			});
		}

		@Override
		public void onMenuCollapsed() {
			mDimBackground.reverseTransition(250);
			// remove the touch listener
			mFabFrameLayout.setOnTouchListener(null);
		}
	};
	
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Only file manager pages change the activity title on selection. Other pages leave
			// the current title.
			Fragment f = mPagerAdapter.getItem(position);
			if(f instanceof FragmentFileman)
				ActivityMain.this.setTitle(((FragmentFileman) f).getTitle());
		}
		@Override
		public void onPageScrollStateChanged(int state) {
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
	};
	
	public void startFileSearch() {
		Fragment curFragment = getCurrentFragmentInViewPager();
		// With a file manager page showing, the search runs inside it. Otherwise a separate search
		// activity starts.
		boolean isFileman = curFragment instanceof FragmentFileman;
		if(isFileman) ((FragmentFileman)curFragment).searchFile();
		if (!isFileman) startActivity(new Intent(ActivityMain.this, ActivitySearchFile.class));
		// These actions do not replace the pager content, so the drawer check goes back to the
		// previously selected position.
		mNavigationDrawerFragment.setChecked(mNavigationDrawerFragment.getPreviousSelectedPosition());
	}

	public void startFtpClient() {
		Fragment curFragment = getCurrentFragmentInViewPager();
		boolean isFileman = curFragment instanceof FragmentFileman;
		// Connects from within the current file manager page if one is showing. Otherwise it
		// starts the separate FTP client activity.
		if(isFileman) ((FragmentFileman)curFragment).connectToFTP();
		if (!isFileman) startActivity(new Intent(ActivityMain.this, ActivityFTPClient.class));
		mNavigationDrawerFragment.setChecked(mNavigationDrawerFragment.getPreviousSelectedPosition());
	}

	public void startStorageInfo() {
		startActivity(new Intent(ActivityMain.this, ActivityStorageInfo.class));
		mNavigationDrawerFragment.setChecked(mNavigationDrawerFragment.getPreviousSelectedPosition());
	}
	
	public void startCiqDetector () {		
		FragmentSysman.CIQDetector(ActivityMain.this);
		mNavigationDrawerFragment.setChecked(mNavigationDrawerFragment.getPreviousSelectedPosition());
	}

	public void startSpecialSettings () {	
		FragmentSysman.settingsExtended(ActivityMain.this);
		mNavigationDrawerFragment.setChecked(mNavigationDrawerFragment.getPreviousSelectedPosition());
	}

	public void startCompassCalibration () {
		FragmentSensorman.calibrateCompass(ActivityMain.this);
		mNavigationDrawerFragment.setChecked(mNavigationDrawerFragment.getPreviousSelectedPosition());
	}	
	
	public void startFloatingCpuMonitor () {
		FragmentCpuman.showFloatingRealtime(ActivityMain.this);
		mNavigationDrawerFragment.setChecked(mNavigationDrawerFragment.getPreviousSelectedPosition());
	}
	
	public void startFloatingLogcat () {
		FragmentLogcat.showFloatingLogcat(ActivityMain.this);
		mNavigationDrawerFragment.setChecked(mNavigationDrawerFragment.getPreviousSelectedPosition());
	}
	
	public void startFlashlight () {
		startActivity(new Intent(ActivityMain.this, ActivityFlashlight.class));
		mNavigationDrawerFragment.setChecked(mNavigationDrawerFragment.getPreviousSelectedPosition());
	}
	
	public void startATEmulator () {
		Utils.showPro(ActivityMain.this, 1);
		mNavigationDrawerFragment.setChecked(mNavigationDrawerFragment.getPreviousSelectedPosition());
	}
	
	public void startQuicklaunch() {
		notificationSetup();
		mNavigationDrawerFragment.setChecked(mNavigationDrawerFragment.getPreviousSelectedPosition());
	}

	private void notificationSetup() {
		final String[] entries = {
				rString(R.string.none), 
				rString(R.string.open)+" Task Manager", 
				rString(R.string.open)+" File Manager",
				rString(R.string.open)+" App Manager", 
				rString(R.string.open)+" CPU Monitor",
				rString(R.string.open)+" Compass",
				"Blue Light Filter On/Off",
				"Smart Dim Filter On/Off",
				"Flashlight On/Off" };

		// The saved index preselects the dialog's choice. The entry order defines the "AT_nfindex"
		// values that onCreate reads, with 0 meaning no notification.
		int ni = prefs.getInt("AT_nfindex", 0);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_menu_edit);
		builder.setTitle(rString(R.string.at_set_notf));
		builder.setSingleChoiceItems(entries, ni, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int nfindex = which;
				// Choice 8 needs a camera flash. Without one, a toast is shown and nothing is
				// saved.
				if(nfindex == 8 && 
						!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
					Toast.makeText(ActivityMain.this, rString(R.string.at_no_flash), Toast.LENGTH_SHORT).show();
					dialog.dismiss();	
				}
				else {
					prefs.edit().putInt("AT_nfindex", nfindex).commit();	
					// The old notification is always cancelled first. A new one is generated only
					// for a non-zero choice, so choosing 0 just removes it.
					NotifyHelper.cancelNotification(ActivityMain.this);
					if(nfindex > 0) NotifyHelper.generateNotification(ActivityMain.this);
					dialog.dismiss();	
				}
			}
		})
		.setNegativeButton(rString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private boolean copyAssetsFile(String srcFileName, String dstFileName) {
		try {
			InputStream is = getAssets().open(srcFileName);
			FileOutputStream fos = getBaseContext().openFileOutput(dstFileName, Context.MODE_PRIVATE);
			byte[] buffer = new byte[1024];
			int offset;
			// Copies in 1024-byte chunks until read returns no more bytes. Any exception makes the
			// method return false.
			while ((offset = is.read(buffer)) > 0) 
				fos.write(buffer, 0, offset);
			is.close();
			fos.close();
			String fp = getFilesDir().getPath() + File.separator + dstFileName;
			// The copy is marked executable after writing so it can be run from the files
			// directory.
			new File(fp).setExecutable(true);
			return true;
		}
		catch(Exception x) {
			return false;
		}
	}
	
	@SuppressLint("InlinedApi")
	private void copyBBFile() {
		// A stored version of 81 skips the copy. The version is written only after a successful
		// copy, so a failed copy is retried on the next launch.
		if(prefs.getInt("AT_BB_VERSION", 0) == 81) return;
		String bbname = "busybox-arm";
		String[] abilist;
		// Below API 21 only the primary ABI is available. Later releases list all supported ABIs
		// in order of preference.
		if(Build.VERSION.SDK_INT < 21)
			abilist = new String[] {Build.CPU_ABI};
		else
			abilist = Build.SUPPORTED_ABIS;
		for(String abi: abilist) {
			// The prefix checks go from more specific to less specific. "arm64" is checked before
			// "arm" and "x86_64" before "x86", because a value like "arm64-v8a" also starts with
			// "arm". The first matching ABI wins, and "busybox-arm" is kept if none match.
			if(abi.startsWith("arm64")) {
				bbname = "busybox-arm64"; 
				break;
		    }
			if(abi.startsWith("arm")) {
		    	bbname = "busybox-arm"; 
		    	break;
		    }
			if(abi.startsWith("x86_64")) {
		    	bbname = "busybox-x86_64"; 
				break;
			}
			if(abi.startsWith("x86")) {
		    	bbname = "busybox-x86"; 
		    	break;
		    }
		}
		if(copyAssetsFile(bbname, "busybox"))
			prefs.edit().putInt("AT_BB_VERSION", 81).commit();
	}

	public Properties loadPropertiesFromRaw(int id){
		// Returns whatever was loaded before any failure, or an empty Properties if the resource
		// cannot be read. Errors are swallowed, and the stream is closed in the finally block.
		Properties properties = new Properties();
		InputStream inputStream = null;
		try{
			inputStream = getResources().openRawResource(id);
			properties.load(inputStream);
		} catch(Exception e){
		} finally {
			if(inputStream != null) try { inputStream.close(); } catch(Exception e){}
		}
		return properties;
	}

	public void removeFragmentsFromFragmentManager() {
		FragmentManager fm = getSupportFragmentManager();
		if(fm != null) {
			List<Fragment> fList = fm.getFragments();
			if(fList != null) {
				for (Fragment f: fList) {
					// The two drawer fragments are kept because they are looked up by id right
					// after this and set up with the activity's drawer layout.
					if (f != null &&
							!(f instanceof FragmentNavigationDrawer) &&
							!(f instanceof FragmentNavigationDrawerRight))
						fm.beginTransaction().remove(f).commit();
				}
			}
		}
	}

	private String rString(int resourceID) {
		return getResources().getString(resourceID);
	}

	private int rColor(int rcolor) {
		return ContextCompat.getColor(this, rcolor);
	}
	/* Utils END */

}
