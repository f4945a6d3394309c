/*
 * Hosts the app's single main screen: it builds the toolbar, side drawer, top and bottom bars and
 * edge-to-edge insets, then swaps tool screens into one container through setFragment. Every
 * screen switch goes through setFragment, which picks the fragment by tag, hands it to
 * FragmentHelper, locks or unlocks the drawer, saves a restart tag under AT_start_tag and then may
 * show an interstitial ad. onCreate decides the first screen from intent extras, the crash flag
 * and that saved tag, in that order of precedence. Permission results arrive as local broadcasts
 * and USB attach/detach as system broadcasts; both are routed to whichever fragment is current.
 * Shared static state in Global (per-tab paths, clipboard, current tab) and LibFile (shell, FTP
 * client) is read and cleared here across restarts and exits.
 */
package scd.atools;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Field;

/**
 * Also acts as the drawer's item listener; every drawer choice ends in a setFragment call or a
 * helper that starts another activity or dialog.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

	private SharedPreferences mPrefs;
	/**
	 * Performs all fragment replacement and reports the current fragment; most routing decisions
	 * in this class depend on its getCurrentFragment result.
	 */
	private final FragmentHelper fh = new FragmentHelper(this);	
	/**
	 * Time of the last back press that showed the exit toast; starts at 0, so the first back press
	 * on the exit path always shows the toast instead of finishing.
	 */
	private long backPressedTime = 0;
	private PermReceiver mPermReceiver;
	private UsbReceiver mUsbReceiver;
	private BoxBar mTopBar;
	private ButtonBar mBottomBar;
	private Toolbar mToolbar;
	/**
	 * Set only by restart so onDestroy can tell a restart from a real exit and keep the cached tab
	 * paths and the FTP connection alive.
	 */
	private boolean isRestarting = false;

	// ads
	public static final int PREF_DEF_ADFORMAT = 0;
	private AdView adView;
	private InterstitialAd adInterstitial;
	/**
	 * Becomes true after the first banner load succeeds, so a later failed reload leaves the
	 * earlier banner on screen.
	 */
	private boolean adWasReceived;
	/**
	 * Read from AT_ads_options: 0 loads only interstitials, 1 only the banner, 2 both; any other
	 * value loads neither.
	 */
	private int adFormat;
	/**
	 * Time of the last interstitial shown, or of activity start for formats 0 and 2, which delays
	 * the first interstitial by the full interval.
	 */
	private long adDisplayTime;
	public static final String BANNER_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	public static final String INTERS_UNIT_ID = BANNER_UNIT_ID;

	// handlers
	final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Captured when this instance is constructed, so it holds whatever default handler was
	 * installed at that moment, possibly one set by an earlier instance.
	 */
	final Thread.UncaughtExceptionHandler eHandler = Thread.getDefaultUncaughtExceptionHandler();
	/** The handler that an earlier instance installed; a new instance chains no second one onto it. */
	private static Thread.UncaughtExceptionHandler crashHandlerSet;

	/**
	 * Wraps the given handler: on an uncaught exception it marks the previous exit as not clean,
	 * then passes the exception on so normal crash handling still happens.
	 */
	private static Thread.UncaughtExceptionHandler crashHandler(final Context app, final Thread.UncaughtExceptionHandler next){
		return new Thread.UncaughtExceptionHandler(){
			@Override
			public void uncaughtException(Thread thread, Throwable e){
				// commit rather than apply, so the flag is written synchronously before the
				// process dies; onCreate reads it on the next launch.
				app.getSharedPreferences("AT_V2_preferences", MODE_PRIVATE).edit().putBoolean("AT_prev_exit_ok", false).commit();
				next.uncaughtException(thread, e);
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){

		// apply launcher theme
		getApplicationContext().getTheme().applyStyle(R.style.AppThemeLauncher, true);

		// settings
		mPrefs = getSharedPreferences("AT_V2_preferences", MODE_PRIVATE);
		// Any AT_theme value of 1 or more selects the dark styles; 0 or a missing key keeps the
		// light ones.
		boolean dark_theme = mPrefs.getInt("AT_theme", 0) >= 1;
		boolean glass_theme = mPrefs.getBoolean("AT_glass", false);

		// set theme and language
		setTheme(dark_theme ? R.style.AppThemeDark : R.style.AppTheme);
		TextConfig.applyFontStyle(this);

		// super
		super.onCreate(savedInstanceState);
		// Inflation follows setTheme and the font style, so views pick up the chosen theme;
		// handleEdgeToEdge needs these views to exist, so it runs right after.
		setContentView(R.layout.activity_main);
		handleEdgeToEdge();

		// set window background
		findViewById(R.id.coordinator).setBackgroundResource(
			dark_theme ? R.drawable.background_dark : R.drawable.background);

		// DND mode
		Global.dndMode = mPrefs.getInt("AT_dnd_mode", Global.dndMode);

		// get unexpected crash info
		if(crashHandlerSet == null || eHandler != crashHandlerSet){
			// Installs the wrapper only when the current default is not already this class's
			// handler, so a recreated activity does not chain a second wrapper around the first.
			crashHandlerSet = crashHandler(getApplicationContext(), eHandler);
			Thread.setDefaultUncaughtExceptionHandler(crashHandlerSet);
		}

		// shell setup
		LibFile.shUseBusyboxFile(this);

		// init and expand toolbar
		initializeToolbar();
		// Starts expanded with scrolling disabled; fragments that want a collapsing toolbar turn
		// scrolling on with allowToolbarScroll(true).
		expandToolbar();
		allowToolbarScroll(false);

		// transparent popup menu
		if(glass_theme){mToolbar.setPopupTheme(dark_theme ? R.style.PopupMenuTransparencyDark : R.style.PopupMenuTransparency);}

		// navigation view and drawer layout, drawer listener
		DrawerLayout sidemenu = findViewById(R.id.drawer_layout);
		// The drawer listener only reacts to opening, pausing a logcat screen's auto-scroll.
		sidemenu.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		sidemenu.addDrawerListener(drawerListener);

		// nav_view main
		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		// nav_view header
		if(LibFile.ftpClient != null){
			// Drawer menu item 2 toggles between connect and close; an FTP client surviving from
			// an earlier instance means the close title is shown.
			navigationView.getMenu().getItem(2).setTitle(R.string.action_ftp_close);
		}
		navigationView.getHeaderView(0).findViewById(R.id.icon1).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// close app
				MainActivity.this.finish();
			}
		});
		navigationView.getHeaderView(0).findViewById(R.id.icon2).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// settings
				MainActivity.this.setFragment("SETTINGS", 0, null, 3);
			}
		});

		// nav_view background
		if(glass_theme){
			navigationView.setBackgroundResource(
				dark_theme ? R.drawable.background_rect_glass_dark : R.drawable.background_rect_glass);
		}else{
			navigationView.setBackgroundResource(
				dark_theme ? R.drawable.background_dark : R.drawable.background);
		}

		// init bottom bar
		initializeBottomBar();
		if(glass_theme) mBottomBar.setBackgroundColor(0xdf103c54);

		// BroadcastReceiver, IntentFilter
		mPermReceiver = new PermReceiver();
		// These actions are sent through LocalBroadcastManager, so only broadcasts from inside
		// this app reach PermReceiver.
		IntentFilter br_filter = new IntentFilter();
		br_filter.addAction("PERM_FINE_LOCATION");
		br_filter.addAction("PERM_WRITE_STORAGE");
		br_filter.addAction("PERM_MANAG_STORAGE");
		br_filter.addAction("PERM_SAF_SELECTION");
		br_filter.addAction("PERM_DRAW_OVERLAYS");
		br_filter.addAction("PERM_P_USAGE_STATS");
		LocalBroadcastManager.getInstance(this).registerReceiver(mPermReceiver, br_filter);

		// register usb receiver
		mUsbReceiver = new UsbReceiver();
		IntentFilter usb_filter = new IntentFilter();
		usb_filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
		usb_filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
		usb_filter.addAction("scd.atools.ACTION_USB_PERMISSION");
		// From API 34 a runtime-registered receiver must state whether it is exported; older
		// versions use the two-argument overload.
		if(Build.VERSION.SDK_INT >= 34){
			registerReceiver(mUsbReceiver, usb_filter, Context.RECEIVER_EXPORTED);
		}else{
			registerReceiver(mUsbReceiver, usb_filter);
		}

		// load ad after settings is loaded
		initAd();
		// loadAd reads adFormat and, for banner formats, adView, both set by initAd, so the two
		// calls must stay in this order.
		loadAd();

		// exit state from settings
		boolean prevExitOk = mPrefs.getBoolean("AT_prev_exit_ok", true);
		// The flag is read first and then reset to true; only the crash handler sets it false
		// again during this run.
		mPrefs.edit().putBoolean("AT_prev_exit_ok", true).commit();

		// launch from LogcatService
		if(getIntent().hasExtra("scd.atools.logcatservice_extra")){
			// A launch from the logcat service goes straight to the logcat screen and skips the
			// EULA and the saved-tag logic.
			setFragment("LOGCAT", 0, null, 1);
			return;
		}

		// handle quicklaunch action buttons
		if(getIntent().hasExtra("AT_nfindex")){
			// Removed so that a later restart, which reuses this same intent, does not repeat the
			// quick-launch action.
			getIntent().removeExtra("AT_nfindex");
			switch(mPrefs.getInt("AT_nfindex", 0)){
			case 1: setFragment("TASK", 0, null, 1); break;
			case 2: setFragment("FILES_HOME", 0, null, 1); break;
			case 3: setFragment("APPS", 0, null, 1); break;
			case 4: setFragment("CPUMAN", 0, null, 1); break;
			case 5: setFragment("SENSOR", 1, null, 1); break; // compass
			case 6: break;
			case 7: break;
			case 8: break;
			default: ;
			}
			return;
		}

		// apply default action if exit state was not ok
		if(!prevExitOk){
			// After a crash the saved tag is cleared and the file home screen is forced, so a
			// screen that crashed on start is not reopened.
			mPrefs.edit().putString("AT_start_tag", null).commit(); setFragment("FILES_HOME", 0, null, 1); return;
		}

		// get tag from intent. if empty, use the saved tag from settings
		String start_tag = getIntent().getStringExtra("AT_restore_tag");
		// Precedence is the restart extra, then the saved preference, then FILES_HOME.
		if(start_tag == null) start_tag = mPrefs.getString("AT_start_tag", null);
		if(start_tag == null) start_tag = "FILES_HOME";

		// switch to fragment from tag
		if(!start_tag.contains(":")){
			setFragment(start_tag, 0, null, 1);
		}else{
			// Tags are either a bare name or name:index; for example "APPS:3" becomes
			// setFragment("APPS", 3, …).
			String[] split = start_tag.split(":");
			setFragment(split[0], Integer.parseInt(split[1]), null, 1);
		}
		// Only the normal start path reaches the EULA check; the early returns above skip it for
		// that launch.
		showEula();
	}

	/**
	 * Relaunches the activity with the same intent; a non-null tag is stored as AT_restore_tag,
	 * which onCreate prefers over the saved start tag.
	 */
	public void restart(String tag){
		isRestarting = true;
		final Intent intent = getIntent();
		if(tag != null) intent.putExtra("AT_restore_tag", tag);
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		// finish runs before startActivity, and isRestarting is already true by the time onDestroy
		// runs for this instance.
		startActivity(intent);
	}

	/**
	 * Releases the shell and both receivers; shared file-tab state and the FTP session survive
	 * only when the destroy comes from restart.
	 */
	@Override
	public void onDestroy(){
		// start LogcatService
		if(LibLog.isLogcatRecorderConnected() && !LogcatService.isRunning){
			// Any exception while starting the service is ignored so teardown continues.
			try{startService(new Intent(getApplicationContext(), LogcatService.class));
			}catch(Exception e){};
		}

		// stop interactive shell
		if(LibFile.shIsOpen()) LibFile.shClose();

		// unregister broadcast receivers
		if(mPermReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(mPermReceiver);
		if(mUsbReceiver != null) unregisterReceiver(mUsbReceiver);

		// clear cached paths and disconnect ftp
		if(!isRestarting){
			// A real exit drops both tabs' cached paths, so the next launch opens FILES from its
			// home screen.
			Global.pathsTab1 = null;
			Global.pathsTab2 = null;
			if(LibFile.ftpClient != null) LibFile.ftpDisconnect();
		}

		// super
		super.onDestroy();
	}

	/**
	 * The logcat service runs only while the activity is in the background: started here if the
	 * recorder is connected, stopped again in onResume.
	 */
	@Override
	public void onPause(){
		// super
		super.onPause();

		// start LogcatService
		if(LibLog.isLogcatRecorderConnected() && !LogcatService.isRunning){
			startService(new Intent(getApplicationContext(), LogcatService.class));
		}
	}

	/**
	 * Stops the background logcat service when the activity returns to the foreground.
	 */
	@Override
	public void onResume(){
		// super
		super.onResume();

		// stop LogcatService
		if(LogcatService.isRunning){
			stopService(new Intent(getApplicationContext(), LogcatService.class));
		}
	}

	/**
	 * Back is handled in layers: close the drawer, let the current screen navigate back, step out
	 * of settings/info/system categories, and only then use the double-press exit.
	 */
	@Override
	public void onBackPressed(){
		DrawerLayout sidemenu = (DrawerLayout) findViewById(R.id.drawer_layout);

		// close side menu
		if(sidemenu != null && sidemenu.isDrawerOpen(GravityCompat.START)){
			sidemenu.closeDrawer(GravityCompat.START); return;
		}

		// files tab
		Fragment current = fh.getCurrentFragment();
		// FilesFragment always consumes back; Task and Apps screens consume it only when their
		// back() returns 0, otherwise control falls to the exit check below.
		if(current == null){
			super.onBackPressed(); return;
		}else if(current instanceof FilesFragment){
			((FilesFragment) current).back(); return;
		}else if(current instanceof TaskFragment && ((TaskFragment) current).back() == 0
		||current instanceof AppsFragment && ((AppsFragment) current).back() == 0){
			return;
		}else if(current instanceof SysmanFragment){
			// A system screen showing a category returns to the system home; at the top level it
			// falls through to the exit check.
			if(((SysmanFragment) current).getCategoryIndex() >= 0){
				setFragment("SYSMAN_HOME", 0, null, 2); return;
			}
		}else if(current instanceof SettingsFragment
			  || current instanceof InfoFragment){
			// leaving settings or info loads the saved tab
			String resume_tag = mPrefs.getString("AT_start_tag", null);
			// Same tag parsing as in onCreate, but with navigation animation 2 instead of 1.
			if(resume_tag == null) resume_tag = "FILES_HOME";
			if(!resume_tag.contains(":")){
				setFragment(resume_tag, 0, null, 2);
			}else{
				String[] split1 = resume_tag.split(":");
				setFragment(split1[0], Integer.parseInt(split1[1]), null, 2);
			}
			return;
		}

		// exit
		if(backPressedTime + 2000 >= System.currentTimeMillis()){
			// Exits when the previous press was within 2000 ms; for example a toast at t=10000 and
			// a second press at t=11500 gives 12000 ≥ 11500, so the activity finishes.
			this.finish();
		}else{
			Toast.makeText(getBaseContext(),
				getResources().getString(R.string.confirm_exit), Toast.LENGTH_SHORT).show();
			backPressedTime = System.currentTimeMillis();
		}
	}

	/**
	 * Dispatches results from the editor, search, FTP and another file-list request to the current
	 * file screen, refreshing or reopening it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// super
		super.onActivityResult(requestCode, resultCode, data);

		// back from the text editor
		if(requestCode == Global.AT_FM_TXT_REQUEST){
			Fragment current = fh.getCurrentFragment();
			if(current instanceof FilesFragment){
				((FilesFragment) current).loadFileList();
			}
		}

		// a file search result: open its folder
		if(requestCode == Global.AT_FM_SRC_REQUEST){
			// A search result without a folder, or with no data at all, is ignored.
			String cdir = data == null ? null : data.getStringExtra("CDIR");
			if(cdir != null){
				Fragment current = fh.getCurrentFragment();
				if(current instanceof FilesFragment){
					String cfilename = data.getStringExtra("CFILENAME");
					((FilesFragment) current).openVolumeWithPath(null, cdir, cfilename);
				}
			}
		}

		// ftp open (X result is only for disconnect)
		if(requestCode == Global.AT_FM_FTP_REQUEST){
			String cdir = data == null ? null : data.getStringExtra("CDIR");
			// Any non-X folder means a connection was opened: the drawer item switches to close
			// and a file screen opens on that folder with FTP root and volume name.
			if(cdir != null && !cdir.equals("X")){
				NavigationView nv = (NavigationView) findViewById(R.id.nav_view);
				nv.getMenu().getItem(2).setTitle(R.string.action_ftp_close);
				Bundle b = new Bundle();
				b.putString("DIR", cdir);
				b.putString("ROOTDIR", "[FTP]");
				b.putString("VOLNAME", "FTP");
				setFragment("FILES", 0, b, 3);
			}

			// ftp disconnected
			if(cdir != null && cdir.equals("X")){
				NavigationView nv = (NavigationView) findViewById(R.id.nav_view);
				nv.getMenu().getItem(2).setTitle(R.string.action_ftp_connect);
				// Tab caches pointing into FTP are dropped so those tabs cannot reopen a closed
				// connection.
				if(Global.pathsTab1 != null && LibFile.isFtp(Global.pathsTab1.getString("DIR"))) Global.pathsTab1 = null;
				if(Global.pathsTab2 != null && LibFile.isFtp(Global.pathsTab2.getString("DIR"))) Global.pathsTab2 = null;
				Fragment current = fh.getCurrentFragment();
				if(current instanceof FilesHomeFragment){
					((FilesHomeFragment) current).loadVolumeList();
				}else if(current instanceof FilesFragment){
					setFragment("FILES", 0, null, 2);
				}
			}
		}

		// refresh file list
		if(requestCode == 10080 && resultCode == RESULT_OK){
			// Request 10080 refreshes the file list only when the result is RESULT_OK.
			Fragment current = fh.getCurrentFragment();
			if(current instanceof FilesFragment){
				((FilesFragment) current).loadFileList();
			}
		}

	}

	/**
	 * Runs 2500 ms after a USB attach; the file home screen reloads its volume list, any other
	 * screen just shows a toast.
	 */
	private void onStorageAdded(){
		Fragment currentFragment = fh.getCurrentFragment();
		if(currentFragment instanceof FilesHomeFragment){
			((FilesHomeFragment) currentFragment).loadVolumeList();
		}else{
			Toast.makeText(this, getResources().getString(R.string.fm_stg_devd), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Forgets cached tab paths whose volume name contains USB, then refreshes the home list or
	 * reopens FILES so the file screen falls back to home if its path was cleared.
	 */
	private void onStorageRemoved(){
		// remove cached values
		if(Global.pathsTab1 != null && Global.pathsTab1.getString("VOLNAME").contains("USB")) Global.pathsTab1 = null;
		if(Global.pathsTab2 != null && Global.pathsTab2.getString("VOLNAME").contains("USB")) Global.pathsTab2 = null;

		// update file system
		Fragment currentFragment = fh.getCurrentFragment();
		if(currentFragment instanceof FilesHomeFragment){
			((FilesHomeFragment) currentFragment).loadVolumeList();
		}else if(currentFragment instanceof FilesFragment){
			setFragment("FILES", 0, null, 2);
		}
	}

	/**
	 * Draws behind system bars and recomputes paddings and sizes in one insets listener attached
	 * to the drawer's navigation view, which runs on every insets change such as rotation or the
	 * keyboard appearing.
	 */
	private void handleEdgeToEdge(){

		// enable edge-to-edge
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

		// window insets listener
		View nav_view = findViewById(R.id.nav_view);
		// The status bar height comes from LibUtil rather than from the insets, so the overlay,
		// toolbar margin and appbar height all use that one value.
		ViewCompat.setOnApplyWindowInsetsListener(nav_view, (v, windowInsets) -> {
			Insets nav = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
			Insets cut = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
			Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
			int statusHeight = LibUtil.getStatusBarHeight(this);

			// nav_view padding
			DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) nav_view.getLayoutParams();
			// With no left navigation or cutout inset the drawer wraps its content; otherwise it
			// is fixed at 320dp and padded by the left inset.
			layoutParams.width = nav.left+cut.left == 0? ViewGroup.LayoutParams.WRAP_CONTENT
				: LibUtil.dipToPix(this, 320); // content-based or fixed size
			v.setLayoutParams(layoutParams);
			v.setPadding(nav.left+cut.left, 0, 0, 0);
			NavigationView v2 = (NavigationView)v;
			View child = v2.getChildAt(0);
			// The bottom padding on the first child keeps the drawer's last items above the
			// navigation bar.
			if(child != null) child.setPadding(0,0,0, nav.bottom);

			// nav_view_overlay height
			View overlay = v.findViewById(R.id.nav_view_overlay);
			// The overlay is exactly as tall as the status bar.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusHeight);
			overlay.setLayoutParams(params);

			// apply collapsed toolbar height
			int toolbarHeight = statusHeight + LibUtil.getToolbarHeight(this);
			// Must match showTopBar and hideTopBar: status bar plus toolbar height, plus 46dp
			// while the top bar is visible.
			if(isTopBarVisible()) toolbarHeight += LibUtil.dipToPix(this, 46);
			CoordinatorLayout.LayoutParams abParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbarHeight);
			findViewById(R.id.appBarLayout).setLayoutParams(abParams);

			// apply statusHeight for toolbar
			View toolbar = findViewById(R.id.toolbar);
			AppBarLayout.LayoutParams ablParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
			// The toolbar is pushed down by the status bar height because the window now draws
			// under it.
			ablParams.topMargin = statusHeight;
			toolbar.setLayoutParams(ablParams);

			// apply side and bottom paddings for coordinator
			View coordinator = findViewById(R.id.coordinator);
			// Bottom padding takes the larger of navigation bar and keyboard; for example nav 48px
			// and keyboard 800px gives 800, keeping content above the keyboard.
			coordinator.setPadding(nav.left+cut.left, 0, nav.right+cut.right, Math.max(nav.bottom, ime.bottom));

			// apply left/right paddings for fragment container (drawer layout)
			View drawer_layout = findViewById(R.id.drawer_layout);
			drawer_layout.setPadding(cut.left, 0, cut.right, 0);
			// With no side navigation bar the drawer layout is black; otherwise it reuses the
			// coordinator's background.
			if(nav.left <= 0 && nav.right <= 0){
				drawer_layout.setBackgroundColor(0xff000000);
			}else{
				drawer_layout.setBackground(coordinator.getBackground());
			}

			// The insets are returned unconsumed so child views still receive them.
			return windowInsets;
		});
	}

	/**
	 * Only the opened event does anything; the other callbacks are required by the interface and
	 * left empty.
	 */
	private final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener(){
		@Override
		public void onDrawerSlide(@NonNull View drawerView, float slideOffset){}
		@Override
		public void onDrawerStateChanged(int newState){}
		@Override
		public void onDrawerClosed(@NonNull View drawerView){}
		@Override
		public void onDrawerOpened(@NonNull View drawerView){
			// stop logcat fragment scroll if logcat fragment was opened
			Fragment fragment = fh.getCurrentFragment();
			if(fragment instanceof LogcatFragment) ((LogcatFragment) fragment).stopScroll();
		}
	};

	/**
	 * Sets the toolbar as the action bar and turns its title into a single-line, vertically
	 * centred marquee.
	 */
	public void initializeToolbar(){
		// initializing
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mTopBar = (BoxBar)  findViewById(R.id.control_bar);
		int color = ContextCompat.getColor(this, android.R.color.white);
		mToolbar.setTitleTextColor(color);

		// setting the toolbar
		setSupportActionBar(mToolbar);
		setTitle(getString(R.string.app_name));

		// toolbar marquee setup
		try{
			// Reads the toolbar's private title view by reflection; any failure is swallowed and
			// the title keeps its default style.
			Field f = mToolbar.getClass().getDeclaredField("mTitleTextView");
			f.setAccessible(true);
			TextView mTextTitleView = (TextView) f.get(mToolbar);
			TypedValue typedValue = new TypedValue();
			getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, typedValue, true);
			// The medium text appearance is resolved from the theme, and its textSize is applied
			// in pixels to the title.
			TypedArray a = obtainStyledAttributes(typedValue.data,new int[]{android.R.attr.textSize});
			int textSize = a.getDimensionPixelSize(0, -1);
			a.recycle();
			mTextTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			mTextTitleView.setGravity(Gravity.CENTER_VERTICAL);
			mTextTitleView.setSingleLine(true);
			mTextTitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			// A repeat limit of -1 scrolls the marquee indefinitely; the view must also be
			// selected for the marquee to run.
			mTextTitleView.setMarqueeRepeatLimit(-1);
			mTextTitleView.setSelected(true);
		}catch(Exception e) { }
	}

	/**
	 * Returns how much of the appbar can still collapse; for example height 300, bottom 200 and
	 * scroll range 150 give 150 − (300 − 200) = 50.
	 */
	public int getToolbarExpandedAreaHeight(){
		AppBarLayout appBar = (AppBarLayout) findViewById(R.id.appBarLayout);
		int invisible = appBar.getHeight() - appBar.getBottom();
		return appBar.getTotalScrollRange() - invisible;
	}

	public void expandToolbar(){
		((AppBarLayout)findViewById(R.id.appBarLayout)).setExpanded(true, true);
	}

	public void collapseToolbar(){
		((AppBarLayout)findViewById(R.id.appBarLayout)).setExpanded(false, true);
	}

	/**
	 * True lets the toolbar scroll away and reappear on any upward scroll; false pins it by
	 * clearing all scroll flags.
	 */
	public void allowToolbarScroll(boolean value){
		final AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) mToolbar.getLayoutParams();
		if(value){
			toolbarLayoutParams.setScrollFlags(
					AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
		}else{
			toolbarLayoutParams.setScrollFlags(0);
		}
	}

	public void setToolbarHomeIndicator(){
		Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_alpha);
		upArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public boolean isTopBarVisible(){
		return mTopBar.getVisibility() == View.VISIBLE;
	}

	/**
	 * True if the screen now in the container shows the top bar itself (Files, Files home,
	 * System home), so a screen that leaves it keeps the bar.
	 */
	public boolean keepsTopBar(){
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
		return FilesFragment.isFilesScreen(shown) || shown instanceof SysmanHomeFragment;
	}

	/**
	 * Hides the top bar and shrinks the appbar to status bar plus toolbar height, the same formula
	 * used by the insets listener.
	 */
	public void hideTopBar(){
		mTopBar.setVisibility(View.GONE);
		invalidateOptionsMenu();

		// apply toolbar height for appbar
		int toolbarHeight = LibUtil.getStatusBarHeight(this) + LibUtil.getToolbarHeight(this);
		CoordinatorLayout.LayoutParams abParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbarHeight);
		findViewById(R.id.appBarLayout).setLayoutParams(abParams);
	}

	/**
	 * Shows the top bar in the given text-size mode, grows the appbar by 46dp and returns the bar
	 * so the caller can fill it.
	 */
	public BoxBar showTopBar(int textSize){
		mTopBar.setMode(textSize);
		mTopBar.setVisibility(View.VISIBLE);
		invalidateOptionsMenu();
		// The bar's own background is cleared so the appbar background shows through.
		mTopBar.setBackgroundColor(0);

		// apply toolbar height for appbar
		int toolbarHeight = LibUtil.getStatusBarHeight(this) + LibUtil.getToolbarHeight(this) +
			LibUtil.dipToPix(this, 46);
		CoordinatorLayout.LayoutParams abParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbarHeight);
		findViewById(R.id.appBarLayout).setLayoutParams(abParams);

		return mTopBar;
	}

	public BoxBar getTopBar(){
		return mTopBar;
	}

	/**
	 * Closes the drawer and returns true at once; the chosen action runs 200 ms later on the main
	 * looper so it does not compete with the closing animation.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item){

		// close sliding menu
		((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);

		// wait for the sliding menu to close
		mHandler.postDelayed(new Runnable(){
			public void run(){

		// The item is read inside the delayed runnable; each id maps to one tag/index pair or one
		// helper, and unknown ids do nothing.
		int itemId = item.getItemId();

		// Files Menu
		if(itemId == R.id.action_files) setFragment("FILES", 0, null, 3);
		else if(itemId == R.id.action_storage_info) showStorageInfo();
		else if(itemId == R.id.action_ftp_conn) switchFtp();

		// System Menu
		else if(itemId == R.id.action_processes) setFragment("TASK", 0, null, 3);
		else if(itemId == R.id.action_services) setFragment("TASK", 1, null, 3);
		else if(itemId == R.id.action_user_apps) setFragment("APPS", 0, null, 3);
		else if(itemId == R.id.action_system_apps) setFragment("APPS", 1, null, 3);
		else if(itemId == R.id.action_frozen_apps) setFragment("APPS", 3, null, 3);
		else if(itemId == R.id.action_autostart_apps) setFragment("APPS", 4, null, 3);
		else if(itemId == R.id.action_app_backups) setFragment("APPS", 2, null, 3);
		else if(itemId == R.id.action_app_components) setFragment("APPS", 5, null, 3);
		else if(itemId == R.id.action_sys_info) setFragment("SYSMAN_HOME", 0, null, 3);
		else if(itemId == R.id.action_filesys) setFragment("FILESYS", 0, null, 3);
		else if(itemId == R.id.action_props) setFragment("SYSMAN", 1, null, 3);
		else if(itemId == R.id.action_kvm) setFragment("SYSMAN", 2, null, 3);
		else if(itemId == R.id.action_lmk) setFragment("SYSMAN", 3, null, 3);
		else if(itemId == R.id.action_ram_floating) startFloatingRamMonitor();
		else if(itemId == R.id.action_logcat) setFragment("LOGCAT", 0, null, 3);
		else if(itemId == R.id.action_dmesg) setFragment("DMESG", 0, null, 3);
		else if(itemId == R.id.action_ciqd) startCiqDetector();
		else if(itemId == R.id.action_special) setFragment("HIDDEN_SETTINGS", 0, null, 3);

		// Sensors
		else if(itemId == R.id.action_sensor_info) setFragment("SENSOR", 0, null, 3);
		else if(itemId == R.id.action_compass) setFragment("SENSOR", 1, null, 3);
		else if(itemId == R.id.action_compass_calibr) openCompassCalibration();
		else if(itemId == R.id.action_accelerometer) setFragment("SENSOR", 3, null, 3);
		else if(itemId == R.id.action_level) setFragment("SENSOR", 4, null, 3);
		else if(itemId == R.id.action_pressure) setFragment("SENSOR", 5, null, 3);
		else if(itemId == R.id.action_app_magnetic) setFragment("SENSOR", 2, null, 3);

		// GPS Man
		else if(itemId == R.id.action_gps_status) setFragment("GPSMAN", 0, null, 3);
		else if(itemId == R.id.action_gps_satellites) setFragment("GPSMAN", 1, null, 3);
		else if(itemId == R.id.action_gps_location) setFragment("GPSMAN", 2, null, 3);

		// CPU Man Menu
		else if(itemId == R.id.action_cpu_monitor) setFragment("CPUMAN", 0, null, 3);
		else if(itemId == R.id.action_cpu_realtime) setFragment("CPUMAN", 1, null, 3);
		else if(itemId == R.id.action_cpu_floating) startFloatingCpuMonitor();
		else if(itemId == R.id.action_cpu_scaling) setFragment("CPUMAN", 2, null, 3);

		// Display Menu
		else if(itemId == R.id.action_display_info) setFragment("DISPLAY_INFO", 0, null, 3);
		else if(itemId == R.id.action_display_filter) setFragment("BLUE_LIGHT_FILTER", 0, null, 3);
		else if(itemId == R.id.action_display_dim) setFragment("DIM_FILTER", 0, null, 3);

		// Tools Menu
		else if(itemId == R.id.action_flashlight) startFlashlight();
		else if(itemId == R.id.action_term_emu) startTermEmu();
		else if(itemId == R.id.action_quick_launch) openQuicklaunch();

		// Other Menus
		else if(itemId == R.id.action_settings) setFragment("SETTINGS", 0, null, 3);
		else if(itemId == R.id.action_upgrade) LibUtil.showProHints(MainActivity.this, 0);
		else if(itemId == R.id.action_rate) rateApp();
		else if(itemId == R.id.action_share) shareApp();
		else if(itemId == R.id.action_info) setFragment("INFO", 0, null, 3);
		else if(itemId == R.id.action_exit) finish();

		}}, 200);
		// Returning true marks the item as handled even though its action has not run yet.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The home button acts as back on settings, info and system category screens, and toggles the
	 * drawer on all other screens.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
			case android.R.id.home:
				Fragment fragment = fh.getCurrentFragment();
				if(fragment instanceof SettingsFragment
				|| fragment instanceof InfoFragment){
					onBackPressed(); // go back like in file manager
				}else if(fragment instanceof SysmanFragment
				&& ((SysmanFragment) fragment).getCategoryIndex() >= 0){
					onBackPressed(); // go back like in file manager
				}else{
					DrawerLayout sidemenu = (DrawerLayout) findViewById(R.id.drawer_layout);
					if(sidemenu.isDrawerOpen(GravityCompat.START)){
						sidemenu.closeDrawer(GravityCompat.START);
					}else{
						sidemenu.openDrawer(GravityCompat.START);
					}
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void initializeBottomBar(){
		// init
		mBottomBar = (ButtonBar) findViewById(R.id.bottom_bar);
	}

	public void showBottomBar(){
		mBottomBar.setVisibility(View.VISIBLE);
	}

	public void hideBottomBar(){
		mBottomBar.setVisibility(View.GONE);
	}

	public ButtonBar getBottomBar(){
		return mBottomBar;
	}

	/**
	 * Shows the screen for a tag with the given sub-index, optional arguments and animation code
	 * passed on to FragmentHelper. Most tags persist a restart tag, either the bare name or
	 * name:index; settings and info persist nothing. Every completed call ends with showAd, so
	 * screen changes are where interstitials can appear.
	 */
	public void setFragment(String tag, int index, Bundle bundle, int navAnim){
		if(tag.equals("FILES")){
			// redirect to FILES_HOME if no path is stored for the current tab
			if((bundle == null)
			&& ( (Global.currentTab == 1 && Global.pathsTab1 == null)
			   ||(Global.currentTab == 2 && Global.pathsTab2 == null))){
				// With no arguments and no stored path for the current tab the file home screen is
				// shown instead; the return also skips this call's showAd, leaving the recursive
				// call to run it once.
				setFragment("FILES_HOME", 0, null, 3); return;
			}

			// set fragment
			FilesFragment sampleFragment = FilesFragment.newInstance(index, bundle);
			fh.replaceFragment(sampleFragment, tag, navAnim);
			setSideMenuEnabled(true);

			// save tag
			mPrefs.edit().putString("AT_start_tag", tag).apply();

		}else if(tag.equals("TASK")){
			// set fragment
			TaskFragment sampleFragment = TaskFragment.newInstance(index);
			// Screens whose sub-index matters save name:index, so a restart reopens the same
			// sub-page, for example "TASK:1".
			fh.replaceFragment(sampleFragment, "TASK", navAnim);
			setSideMenuEnabled(true);

			// save tag
			mPrefs.edit().putString("AT_start_tag", tag + ":" + index).apply();

		}else if(tag.equals("APPS")){
			// set fragment
			AppsFragment sampleFragment = AppsFragment.newInstance(index);
			fh.replaceFragment(sampleFragment, "APPS", navAnim);
			setSideMenuEnabled(true);

			// save tag
			mPrefs.edit().putString("AT_start_tag", tag + ":" + index).apply();

		}else if(tag.equals("SYSMAN_HOME")){
			// set fragment
			SysmanHomeFragment sampleFragment = SysmanHomeFragment.newInstance(index);
			fh.replaceFragment(sampleFragment, "SYSMAN_HOME", navAnim);
			setSideMenuEnabled(true);

			// save tag
			mPrefs.edit().putString("AT_start_tag", tag).apply();

		}else if(tag.equals("SYSMAN")){
			// set fragment
			SysmanFragment sampleFragment = SysmanFragment.newInstance(index, bundle);
			// Index 0 is not saved, so the previous start tag is kept when the system screen opens
			// at index 0.
			fh.replaceFragment(sampleFragment, "SYSMAN", navAnim);
			setSideMenuEnabled(true);

			// save tag
			if(index != 0) mPrefs.edit().putString("AT_start_tag", tag + ":" + index).apply();

		}else if(tag.equals("FILESYS")){
			// set fragment
			SysmanFilesysFragment sampleFragment = SysmanFilesysFragment.newInstance(index);
			fh.replaceFragment(sampleFragment, "FILESYS", navAnim);
			setSideMenuEnabled(true);

			// save tag
			mPrefs.edit().putString("AT_start_tag", tag + ":" + index).apply();

		}else if(tag.equals("HIDDEN_SETTINGS")){
			// set fragment
			HiddenSettingsFragment sampleFragment = HiddenSettingsFragment.newInstance(index);
			fh.replaceFragment(sampleFragment, "HIDDEN_SETTINGS", navAnim);
			setSideMenuEnabled(true);

			// save tag
			mPrefs.edit().putString("AT_start_tag", tag).apply();

		}else if(tag.equals("LOGCAT")){
			// set fragment
			LogcatFragment sampleFragment = LogcatFragment.newInstance(index);
			fh.replaceFragment(sampleFragment, "LOGCAT", navAnim);
			setSideMenuEnabled(true);

			// save tag
			mPrefs.edit().putString("AT_start_tag", tag).apply();

		}else if(tag.equals("DMESG")){
			// set fragment
			DmesgFragment sampleFragment = DmesgFragment.newInstance(index);
			fh.replaceFragment(sampleFragment, "DMESG", navAnim);
			setSideMenuEnabled(true);

			// save tag
			mPrefs.edit().putString("AT_start_tag", tag).apply();

		}else if(tag.equals("SENSOR")){
			// set fragment
			SensorFragment sampleFragment = SensorFragment.newInstance(index);
			fh.replaceFragment(sampleFragment, "SENSOR", navAnim);
			setSideMenuEnabled(true);

			// save tag
			mPrefs.edit().putString("AT_start_tag", tag + ":" + index).apply();

		}else if(tag.equals("GPSMAN")){
			// set fragment
			GpsmanFragment sampleFragment = GpsmanFragment.newInstance(index);
			fh.replaceFragment(sampleFragment, "GPSMAN", navAnim);
			setSideMenuEnabled(true);

			// save tag
			mPrefs.edit().putString("AT_start_tag", tag + ":" + index).apply();

		}else if(tag.equals("CPUMAN")){
			// set fragment
			CpumanFragment sampleFragment = CpumanFragment.newInstance(index);
			fh.replaceFragment(sampleFragment, "CPUMAN", navAnim);
			setSideMenuEnabled(true);

			// save tag
			mPrefs.edit().putString("AT_start_tag", tag + ":" + index).apply();

		}else if(tag.equals("DISPLAY_INFO")){
			// set fragment
			DisplayInfoFragment sampleFragment = DisplayInfoFragment.newInstance(index);
			fh.replaceFragment(sampleFragment, "DISPLAY_INFO", navAnim);
			setSideMenuEnabled(true);

			// save tag
			mPrefs.edit().putString("AT_start_tag", tag).apply();

		}else if(tag.equals("BLUE_LIGHT_FILTER")){
			// set fragment
			DisplayFilterFragment sampleFragment = DisplayFilterFragment.newInstance(index);
			fh.replaceFragment(sampleFragment, "BLUE_LIGHT_FILTER", navAnim);
			setSideMenuEnabled(true);

			// save tag
			mPrefs.edit().putString("AT_start_tag", tag).apply();

		}else if(tag.equals("DIM_FILTER")){
			// set fragment
			DisplayDimFragment sampleFragment = DisplayDimFragment.newInstance(index);
			fh.replaceFragment(sampleFragment, "DIM_FILTER", navAnim);
			setSideMenuEnabled(true);

			// save tag
			mPrefs.edit().putString("AT_start_tag", tag).apply();

		}else if(tag.equals("SETTINGS")){
			// set fragment
			SettingsFragment sampleFragment = SettingsFragment.newInstance(index);
			fh.replaceFragment(sampleFragment, "SETTINGS", navAnim);
			// The drawer is locked closed on settings and info; onBackPressed or the home button
			// returns to the saved screen.
			setSideMenuEnabled(false);

			// do not save tag

		}else if(tag.equals("INFO")){
			// set fragment
			InfoFragment sampleFragment = InfoFragment.newInstance(index);
			fh.replaceFragment(sampleFragment, "INFO", navAnim);
			setSideMenuEnabled(false);

			// do not save tag

		}else{
			// set fragment
			FilesHomeFragment sampleFragment = FilesHomeFragment.newInstance(index);
			// Any tag not matched above, FILES_HOME included, shows the file home screen and is
			// saved unchanged.
			fh.replaceFragment(sampleFragment, tag, navAnim);
			setSideMenuEnabled(true);

			// save tag
			mPrefs.edit().putString("AT_start_tag", tag).apply();

		}
		// show interstitial ad if enough time has passed
		showAd();
	}

	/**
	 * Unlocked lets the drawer be swiped open; locked-closed keeps it shut even when swiped.
	 */
	public void setSideMenuEnabled(boolean enable){
		final DrawerLayout menuView = (DrawerLayout) findViewById(R.id.drawer_layout);
		if(enable){
			menuView.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}else{
			menuView.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	public void refreshItems(){
		Fragment current = fh.getCurrentFragment();
		if(current instanceof FilesFragment){
			((FilesFragment) current).notifyDataSetChanged();
		}
	}

	public void showStorageInfo(){
		Intent intent = new Intent(this, StorageInfoActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	/**
	 * The connection dialog or disconnect reports back through onActivityResult with the FTP
	 * request code, where the drawer title and screens are updated.
	 */
	public void switchFtp(){
		if(LibFile.ftpClient == null){ // show connect dialog
			FilesFragment.connectToFTP(this);
		}else{ // close ftp connection
			FilesFragment.disconnectFromFTP(this);
		}
	}

	public void startCiqDetector(){
		SysmanHomeFragment.CIQDetector(this);
	}

	public void openCompassCalibration(){
		startActivity(new Intent(this, SensorCalibrationActivity.class));
		overridePendingTransition(R.anim.slide_in_reverse, R.anim.slide_out_reverse);
	}

	public void startFloatingRamMonitor(){
		SysmanFragment.showFloatingRAMMonitor(this);
	}

	public void startFloatingCpuMonitor(){
		CpumanFragment.showFloatingRealtime(this);
	}

	public void startFloatingLogcat(){
		LogcatFragment.showFloatingLogcat(this);
	}

	public void startFlashlight(){
		startActivity(new Intent(this, FlashlightActivity.class));
	}

	public void startTermEmu(){
		LibUtil.showProHints(this, 1);
	}

	/**
	 * On API 33 and later the notification permission is requested if missing, but the choice
	 * dialog opens at once without waiting for the answer.
	 */
	public void openQuicklaunch(){
		if(Build.VERSION.SDK_INT >= 33
		&& !ActivityPerm.checkPermission(this, "android.permission.POST_NOTIFICATIONS")){
			ActivityPerm.requestPostNotificationsPermission(this, -1);
		}
		notificationSetup();
	}

	/**
	 * Lets the user pick the quick-launch notification action; the index order must match the
	 * AT_nfindex switch in onCreate.
	 */
	private void notificationSetup(){

		Resources rs = getResources();

		// title array
		CharSequence[] title_array = new CharSequence[9];
		title_array[0] = rs.getString(R.string.none);
		title_array[1] = rs.getString(R.string.open)+" "+rs.getString(R.string.tm_title);
		title_array[2] = rs.getString(R.string.open)+" "+rs.getString(R.string.fm_title);
		title_array[3] = rs.getString(R.string.open)+" "+rs.getString(R.string.am_title);
		title_array[4] = rs.getString(R.string.open)+" "+rs.getString(R.string.cm_title);
		title_array[5] = rs.getString(R.string.open)+" "+rs.getString(R.string.action_compass);
		title_array[6] = rs.getString(R.string.at_bf_onoff);
		title_array[7] = rs.getString(R.string.at_df_onoff);
		title_array[8] = rs.getString(R.string.at_fl_onoff);

		// default setting
		int preselected = mPrefs.getInt("AT_nfindex", 0);

		// dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_outline_edit);
		builder.setTitle(rs.getString(R.string.at_set_notf));
		builder.setSingleChoiceItems(title_array, preselected,
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						// Option 8 needs a camera flash; without one a toast is shown and the
						// saved choice stays unchanged.
						if(which == 8
						&& !getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
							Toast.makeText(MainActivity.this,
								rs.getString(R.string.at_no_flash),
								Toast.LENGTH_SHORT).show();
							dialog.dismiss();
							return;
						}

						// save notification index
						mPrefs.edit().putInt("AT_nfindex", which).commit();
						// The old notification is always cancelled first; index 0 leaves none, any
						// other index posts a new one.
						NotifyHelper.cancelNotification(MainActivity.this);
						if(which > 0) NotifyHelper.generateNotification(MainActivity.this);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(rs.getString(R.string.cancel),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		CustomDialog.makeAlertDialogRounded(alertDialog);
	}

	/**
	 * Opens the store app's page for this package; without a store app to handle the market link
	 * it falls back to the web store page.
	 */
	public void rateApp(){
		try{
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
			rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					| Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			startActivity(rateIntent);
		}catch(ActivityNotFoundException e){
			Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName());
			Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(rateIntent);
		}
	}

	/**
	 * Shares a store link through the system chooser; any failure to start it is ignored.
	 */
	public void shareApp(){
		try{
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			i.putExtra(Intent.EXTRA_TEXT,
					"https://play.google.com/store/apps/details?id=" + getPackageName());
			startActivity(Intent.createChooser(i, getString(R.string.app_name)));
		}catch(Exception e){
		}
	}

	/**
	 * Asks before closing; confirm finishes the activity and cancel only closes the dialog.
	 */
	public void confirmExit(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.confirm_exit);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				MainActivity.this.finish();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
			}
		});
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		CustomDialog.makeAlertDialogRounded(alertDialog);
	}

	/**
	 * Receives permission outcomes as local broadcasts and replays the pending action on the
	 * matching current screen.
	 */
	private class PermReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String dataExtra = intent.getStringExtra("activity_perm_extra_data");
			// A result counts as granted only when the data extra is present; that same string is
			// handed on, for example as the folder or paste target.
			boolean isGranted = dataExtra != null;
			int requestCode = intent.getIntExtra("activity_perm_request_code", -1);

			// file system access
			if(requestCode == Global.AT_FM_LIST_REQUEST
			&& isGranted){
				Fragment currentFragment = fh.getCurrentFragment();
				if(currentFragment instanceof FilesFragment){
					((FilesFragment) currentFragment).loadFileList();
				}
				if(currentFragment instanceof FilesHomeFragment){
					((FilesHomeFragment) currentFragment).setFilesFragmentUsingVolumeWithPath(dataExtra);
				}
			}

			// paste action
			if(requestCode == Global.AT_FM_PASTE_REQUEST){
				if(isGranted){
					// start paste here
					Fragment currentFragment = fh.getCurrentFragment();
					if(currentFragment instanceof FilesFragment){
						((FilesFragment) currentFragment).paste(dataExtra, true);
					}
				}else{
					// clear clipboard
					Global.cAction = 0;
					// A refused paste drops the clipboard and its action and refreshes the menu so
					// paste options disappear.
					Global.cBoard.clear();
					invalidateOptionsMenu();
				}
			}

			// delete action
			if(requestCode == Global.AT_FM_DEL_REQUEST
			&& isGranted){
				Fragment currentFragment = fh.getCurrentFragment();
				if(currentFragment instanceof FilesFragment){
					((FilesFragment) currentFragment).delete();
				}
			}

			// new folder
			if(requestCode == Global.AT_FM_DIR_REQUEST
			&& isGranted){
				Fragment currentFragment = fh.getCurrentFragment();
				if(currentFragment instanceof FilesFragment){
					((FilesFragment) currentFragment).newFolder();
				}
			}

			// refresh processes
			if(requestCode == Global.AT_TM_LIST_REQUEST
			&& isGranted){
				// refresh TaskFragment
				Fragment currentFragment = fh.getCurrentFragment();
				if(currentFragment instanceof TaskFragment){
					((TaskFragment) currentFragment).loadTaskList();
				}
			}

			// refresh apps
			if(requestCode == Global.AT_AM_LIST_REQUEST
			&& isGranted){
				// refresh AppsFragment
				Fragment currentFragment = fh.getCurrentFragment();
				if(currentFragment instanceof AppsFragment){
					((AppsFragment) currentFragment).loadAppList();
				}
			}

			// refresh location permission
			if(requestCode == Global.AT_GM_LOC_REQUEST
			&& isGranted){
				// refresh GpsmanFragment
				Fragment currentFragment = fh.getCurrentFragment();
				if(currentFragment instanceof GpsmanFragment){
					((GpsmanFragment) currentFragment).registerListeners();
				}
			}

			// draw overlays for ram info
			if(requestCode == Global.AT_RM_FLOAT_REQUEST
			&& isGranted){
				SysmanFragment.showFloatingRAMMonitor(MainActivity.this);
			}

			// draw overlays for realtime
			if(requestCode == Global.AT_CM_FLOAT_REQUEST
			&& isGranted){
				CpumanFragment.showFloatingRealtime(MainActivity.this);
			}

			// draw overlays for logcat
			if(requestCode == Global.AT_LC_FLOAT_REQUEST
			&& isGranted){
				LogcatFragment.showFloatingLogcat(MainActivity.this);
			}

		}
	}

	/**
	 * Keeps file screens in step with USB storage: attach refreshes after a delay, detach
	 * immediately.
	 */
	private class UsbReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only attach and detach are handled; other registered actions reach no branch.
			String action = intent.getAction();

			// storage added
			if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)){
				// delay 2500 for initialization the system's storage
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
					@Override
					public void run(){
						onStorageAdded();
					}
				}, 2500);
			}

			// storage removed
			if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)){
				// Detach runs at once so cached USB paths are cleared before the user can open
				// them.
				onStorageRemoved();
			}
		}
	}

	// ----------------------------------
	// Functions for ads
	// ----------------------------------

	private void initAd(){
		// get configuration
		adFormat = mPrefs.getInt("AT_ads_options", PREF_DEF_ADFORMAT);
		// The interval timer starts at launch for interstitial formats, so the first interstitial
		// waits a full interval.
		if(adFormat == 0 || adFormat == 2) adDisplayTime = System.currentTimeMillis();
		// Formats without a banner stop here, leaving adView null; later code touches adView only
		// for formats 1 and 2.
		if(adFormat != 1 && adFormat != 2) return;

		// set ad banner
		adView = new AdView(this);
		adView.setAdSize(AdSize.getLandscapeAnchoredAdaptiveBannerAdSize(this, AdSize.FULL_WIDTH));
		adView.setAdUnitId(BANNER_UNIT_ID);
		adView.setVisibility(View.GONE); // shown once an ad is loaded

		// add ad to layout
		LinearLayout ad_layout = (LinearLayout) findViewById(R.id.ad_layout);
		ad_layout.setVisibility(View.VISIBLE);
		// The banner is added to the ad container at full width, and the container is made visible
		// only when a banner exists.
		ad_layout.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// enable ad
		adWasReceived = false;
		adView.setAdListener(new AdListener(){
			@Override
			public void onAdLoaded(){
				adWasReceived = true;
				adView.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAdFailedToLoad(LoadAdError adError){
				if(adWasReceived) return; // keep the banner loaded before
				adView.setVisibility(View.GONE);
			}
			@Override
			public void onAdClosed(){
				// Reloads after the user returns from a banner click; under format 2 this also
				// requests a new interstitial.
				loadAd();
			}
		});
	}

	/**
	 * Builds one request and uses it for the interstitial, the banner or both, as adFormat
	 * selects.
	 */
	private void loadAd(){

		// request non-personalized ads with restricted data processing
		Bundle extras = new Bundle();
		extras.putString("npa", "1");
		extras.putInt("rdp", 1);
		AdRequest adRequest = new AdRequest.Builder()
			.addNetworkExtrasBundle(AdMobAdapter.class, extras)
			.build();

		// load interstitial
		if(adFormat == 0 || adFormat == 2){
			// On success the new ad replaces adInterstitial; a failed load leaves the field as it
			// was.
			InterstitialAd.load(this, INTERS_UNIT_ID, adRequest,
				new InterstitialAdLoadCallback(){
					@Override
					public void onAdLoaded(InterstitialAd interstitialAd){
						adInterstitial = interstitialAd;
						adInterstitial.setFullScreenContentCallback(new FullScreenContentCallback(){
							@Override
							public void onAdDismissedFullScreenContent(){
								loadAd(); // load the next interstitial
							}
						});
					}

 					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError){}

				});
		}

		// load banner ad
		if(adFormat == 1 || adFormat == 2) adView.loadAd(adRequest);
	}

	/**
	 * Shows the loaded interstitial when more than 120000 ms have passed since the last one; for
	 * example last shown at 0, a screen change at 90000 shows nothing, one at 130000 shows it and
	 * restarts the timer.
	 */
	private void showAd(){
		// Read as (format neither 0 nor 2) or (no interstitial loaded); either one skips showing.
		if(adFormat != 0 && adFormat != 2 || adInterstitial == null) return;

		// show interstitial ad at most once per interval
		long backState = System.currentTimeMillis();
		if(backState > adDisplayTime + 120000){ // 2 min
			adDisplayTime = backState;
			adInterstitial.show(this);
		}
	}

	/**
	 * Hides and disables the banner; returns early for formats without one, so a null adView is
	 * never touched.
	 */
	private void stopAd(){
		if(adFormat != 1 && adFormat != 2) return;
		adView.setEnabled(false);
		adView.setVisibility(View.GONE);
	}

	// -----------------
	// Show EULA popup
	// -----------------

	private boolean showEula(){
		// check if eula has been accepted
		if(mPrefs.getBoolean("eula.accepted", false)) return true;

		// layout 1
		LayoutInflater inf = LayoutInflater.from(this);
		// Returns true at once once the EULA is accepted; otherwise shows the agreement dialog and
		// returns false, with acceptance saved from the Accept button.
		View v = inf.inflate(R.layout.dialog_eula, null);

		// add link
		TextView text_view1 = (TextView) v.findViewById(R.id.tv_privacy_link);
		// Each dialog text view must contain its link phrase; the span opens the matching page,
		// and failures to start a viewer are ignored.
		setTextWithLink(text_view1, (String) text_view1.getText(),
			"AT Privacy Policy", new ClickableSpan(){
			public void onClick(View widget){
				try{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://www.devsite.example/app_policy/atf_privacy_policy.html"));
					startActivity(intent);
				}catch(Exception e){
				}
			}
		});

 		// add link
		TextView text_view2 = (TextView) v.findViewById(R.id.tv_advertising_link1);
		setTextWithLink(text_view2, (String) text_view2.getText(),
			"Google AdMob terms", new ClickableSpan(){
			public void onClick(View widget){
				try{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://www.google.com/policies/technologies/partner-sites/"));
					startActivity(intent);
				}catch(Exception e){
				}
			}
		});

 		// add link
		TextView text_view3 = (TextView) v.findViewById(R.id.tv_advertising_link2);
		setTextWithLink(text_view3, (String) text_view3.getText(),
			"Purchase AT Pro", new ClickableSpan(){
			public void onClick(View widget){
				try{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=scd.atools.unlock"));
					startActivity(intent);
				}catch(Exception e){
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.eula_title);
		builder.setView(v);
		// Not cancelable, so the user must accept or refuse; refusal finishes the activity.
		builder.setCancelable(false);
		builder.setPositiveButton("Accept", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					mPrefs.edit().putBoolean("eula.accepted", true).commit();
					dialog.dismiss();
				}
			});

		builder.setNegativeButton("Refuse", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					finish();
				}
			});

		// Also finishes the activity if the dialog is ever cancelled, so a user who has not
		// accepted cannot stay in the app.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog){
					finish();
				}
			});

		final AlertDialog tempDialog = builder.create();
		tempDialog.show();
		CustomDialog.makeAlertDialogRounded(tempDialog);
		// Returning false signals that the EULA has not been accepted yet.
		return false;
	}

	// add clickable text

	public static void setTextWithLink(TextView view, String fullText, String linkedText, ClickableSpan simpleLink){
		// Marks linkedText inside fullText as clickable with the given span and installs the text
		// on the view.
		Spannable spanString = SpannableStringBuilder.valueOf(fullText);
		int linkLength = linkedText.length();
		int searchFrom = 0;
		while(true){
			int linkPosit = fullText.indexOf(linkedText, searchFrom);
			// An empty linkedText stops the loop at once; otherwise indexOf would keep matching at
			// the same position.
			if(linkPosit < 0 || linkLength == 0) break;
			spanString.setSpan(simpleLink, linkPosit, linkPosit+linkLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Searching resumes after the end of the current match, so matches never overlap and
			// the loop ends once indexOf returns -1.
			searchFrom = linkPosit + linkLength;
		}
		// LinkMovementMethod is what delivers taps to a ClickableSpan; without it the span shows
		// but does not react.
		view.setMovementMethod(LinkMovementMethod.getInstance());
		view.setText(spanString);
	}
	
}
