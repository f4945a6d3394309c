/*
 * Shows details of one package passed in the "APKINFO" extra as label, package name and APK path
 * joined by ';'. onCreate applies the saved theme, sets up an edge-to-edge layout and a pinned
 * toolbar, queries PackageManager for version data, requested permissions, activities and
 * services, and fills seven rows. With the "MANIFEST" extra true, only the manifest row is shown,
 * filled from the APK file through XmlDecoding. Failed lookups are caught and leave defaults such
 * as "n/a" or a placeholder icon, and a note appears when isAppEnabled reports the package as not
 * enabled.
 */
package scd.atools;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class AppsInfoActivity extends AppCompatActivity {

	private String[] mApkInfo;
	private SharedPreferences mPrefs;

	/**
	 * Closes the screen when the bound button is clicked.
	 */
	protected View.OnClickListener btn_OnClickListener = new View.OnClickListener() {
		public void onClick(View btn) {
			finish();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Defaults shown when the package lookups below fail; empty strings are turned into "n/a"
		// further down.
		String versionName = "n/a", minSdkVersion;
		String permissions = "", actvNames = "", servNames = "";
		Drawable appIcon;
		PackageManager pckg, pman = null;
		PackageInfo pinf = null;
		ActivityInfo[] actvInfos = null;
		ServiceInfo[] servInfos = null;

		mPrefs = getSharedPreferences("AT_V2_preferences", MODE_PRIVATE);
		
		// Any theme value of 1 or more counts as dark; setTheme runs before super.onCreate and
		// setContentView so the inflated layout uses it.
		final boolean isDark = (mPrefs.getInt("AT_theme", 0) >= 1);
		setTheme(isDark ? R.style.AppThemeDark : R.style.AppTheme);
		// --------------------------------------------------------------------
		TextConfig.applyFontStyle(this);
		// --------------------------------------------------------------------
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apps_info);

		// Must follow setContentView, since it looks up the coordinator view to attach the insets
		// listener.
		handleEdgeToEdge();

		findViewById(R.id.coordinator).setBackgroundResource(isDark ? R.drawable.background_dark : R.drawable.background);

		// Expects at least three fields; fewer would throw when fields 0 to 2 are read below.
		mApkInfo = getIntent().getStringExtra("APKINFO").split(";");
		
		final Toolbar tbHeader = findViewById(R.id.toolbar);
		initializeToolbar(tbHeader);
		
		// Needs the support action bar that initializeToolbar has just installed, so this order
		// must hold.
		setToolbarHomeIndicator();
		expandToolbar();
		// Scroll flags of zero keep the toolbar fixed while content scrolls.
		allowToolbarScroll(tbHeader, false);

		// Replaces the app name title set inside initializeToolbar.
		setTitle(R.string.ai_title);
		
		final ImageView imgIcon = (ImageView) findViewById(R.id.appinfo_icon);
		final TextView appLabel = (TextView) findViewById(R.id.appinfo_name);
		final TextView appNotes = (TextView) findViewById(R.id.appinfo_note);
		final LinearLayout linFile = (LinearLayout) findViewById(R.id.appinfo_row1);
		final LinearLayout linPack = (LinearLayout) findViewById(R.id.appinfo_row2);
		final LinearLayout linVers = (LinearLayout) findViewById(R.id.appinfo_row3);
		final LinearLayout linPerm = (LinearLayout) findViewById(R.id.appinfo_row4);
		final LinearLayout linActv = (LinearLayout) findViewById(R.id.appinfo_row5);
		final LinearLayout linServ = (LinearLayout) findViewById(R.id.appinfo_row6);
		final LinearLayout linMani = (LinearLayout) findViewById(R.id.appinfo_row7);
		
		if (isDark) {
			linFile.findViewById(R.id.item_layout).setBackgroundColor(0xFF303030);
			linPack.findViewById(R.id.item_layout).setBackgroundColor(0xFF303030);
			linVers.findViewById(R.id.item_layout).setBackgroundColor(0xFF303030);
			linPerm.findViewById(R.id.item_layout).setBackgroundColor(0xFF303030);
			linActv.findViewById(R.id.item_layout).setBackgroundColor(0xFF303030);
			linServ.findViewById(R.id.item_layout).setBackgroundColor(0xFF303030);
			linMani.findViewById(R.id.item_layout).setBackgroundColor(0xFF303030);
		}
		
		final String apkFile = mApkInfo[2];
		final String pckgStr = mApkInfo[1];
		final String labelname = mApkInfo[0];
		
		// Placeholder icon kept when the package cannot be looked up.
		appIcon = rDrawable(R.drawable.ic_list_void);

		try {
			pman = getPackageManager();
			// The three flags are distinct bits, so adding them gives the same mask as OR-ing
			// them.
			pinf = pman.getPackageInfo(pckgStr, PackageManager.GET_ACTIVITIES + PackageManager.GET_SERVICES + PackageManager.GET_PERMISSIONS);
			actvInfos = pinf.activities;
			servInfos = pinf.services;
		} catch (Exception e) { }

		// fall back to separate queries when the combined one fails
		if (pinf == null) {
			try {
				pman = getPackageManager();
				pinf = pman.getPackageInfo(pckgStr, PackageManager.GET_PERMISSIONS);
				final PackageInfo actvInfo = pman.getPackageInfo(pckgStr, PackageManager.GET_ACTIVITIES);
				actvInfos = actvInfo.activities;
				final PackageInfo servInfo = pman.getPackageInfo(pckgStr, PackageManager.GET_SERVICES);
				servInfos = servInfo.services;
			} catch (Exception e) { }
		}

		try {
			if (pinf != null) {
				pckg = getPackageManager();
				// Produces three lines: version name, version code and target SDK, each after its
				// localized caption.
				versionName = rString(R.string.am_ver_name) + " " + pinf.versionName + '\n' +
						rString(R.string.am_ver_code) + " " + pinf.versionCode + '\n' +
						rString(R.string.am_ver_tsdk) + " " + pinf.applicationInfo.targetSdkVersion;
				minSdkVersion = "";
				// ApplicationInfo.minSdkVersion exists only from Android 7.0 (API 24), so the line
				// is added only there.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					minSdkVersion = '\n' + rString(R.string.am_ver_msdk) + " " + pinf.applicationInfo.minSdkVersion;
				}
				versionName += minSdkVersion;
				appIcon = pckg.getApplicationIcon(pckgStr);
				if (pinf.requestedPermissions != null) {				
					for (String perm : pinf.requestedPermissions) {
						// Keeps the text after the last dot, e.g. "android.permission.INTERNET"
						// gives "INTERNET"; with no dot lastIndexOf returns -1 and the whole name
						// is kept.
						permissions += perm.substring(perm.lastIndexOf('.') + 1) + '\n';
					}
				}
				else {
					permissions = rString(R.string.none);	
				}
				// Names are joined with a trailing newline each; the last one is removed by trim
				// when the row is filled.
				if (actvInfos != null) {				
					String firsttime = "";
					for (ActivityInfo perm : actvInfos) {
						firsttime += perm.name + '\n';
					}
					actvNames = firsttime;
				}
				else {
					actvNames = rString(R.string.none);
				}
				if (servInfos != null) {				
					String firsttime = "";
					for (ServiceInfo perm : servInfos) {
						firsttime += perm.name + '\n';
					}
					servNames = firsttime;
				}
				else {
					servNames = rString(R.string.none);
				}
			}
		} catch (Exception e) { }

		// Reached with empty strings when pinf is null, an exception interrupted the block above,
		// or an array was empty.
		if (permissions.equals("")) permissions = "n/a";
		if (actvNames.equals("")) actvNames = "n/a";
		if (servNames.equals("")) servNames = "n/a";

		imgIcon.setImageDrawable(appIcon);
		if (!isAppEnabled(pckgStr)) {
			appNotes.setVisibility(View.VISIBLE);
			appNotes.setText(rString(R.string.am_inf_unav));
		}
		appLabel.setText(labelname);

		// Manifest mode hides the six detail rows and fills only the manifest row.
		if (getIntent().getBooleanExtra("MANIFEST", false)) {
			linFile.setVisibility(View.GONE);
			linPack.setVisibility(View.GONE);
			linVers.setVisibility(View.GONE);
			linPerm.setVisibility(View.GONE);
			linActv.setVisibility(View.GONE);
			linServ.setVisibility(View.GONE);
			
			final String manifestData = new XmlDecoding().readAndroidManifest(apkFile);
	
			((TextView) linMani.findViewById(R.id.item_label)).setText(R.string.ai_cap_manf);
			((TextView) linMani.findViewById(R.id.item_content)).setText(manifestData.trim());
		}
		else {
			((TextView) linFile.findViewById(R.id.item_label)).setText(R.string.ai_cap_path);
			((TextView) linFile.findViewById(R.id.item_content)).setText(apkFile);
			((TextView) linPack.findViewById(R.id.item_label)).setText(R.string.ai_cap_pack);
			((TextView) linPack.findViewById(R.id.item_content)).setText(pckgStr);
			((TextView) linVers.findViewById(R.id.item_label)).setText(R.string.ai_cap_vers);
			((TextView) linPerm.findViewById(R.id.item_content)).setText(permissions.trim());
			((TextView) linPerm.findViewById(R.id.item_label)).setText(R.string.ai_cap_perm);
			((TextView) linVers.findViewById(R.id.item_content)).setText(versionName);
			((TextView) linActv.findViewById(R.id.item_label)).setText(R.string.ai_cap_actv);
			((TextView) linActv.findViewById(R.id.item_content)).setText(actvNames.trim());
			((TextView) linServ.findViewById(R.id.item_label)).setText(R.string.ai_cap_serv);
			((TextView) linServ.findViewById(R.id.item_content)).setText(servNames.trim());
			// The manifest row is shown only in manifest mode.
			linMani.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void handleEdgeToEdge() {
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

		// Recomputed on every insets change, such as rotation or the keyboard opening.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.coordinator), (v, insets) -> {
			Insets navBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
			Insets cutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
			Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());

			int statusBarHeight = LibUtil.getStatusBarHeight(this);
			int toolbarHeight = LibUtil.getToolbarHeight(this);
			// The app bar is sized to status bar plus toolbar, and the toolbar gets a top margin
			// of the status bar height, so it sits just below the status bar.
			int toolbarTotalHeight = statusBarHeight + toolbarHeight;
			findViewById(R.id.appBarLayout).setLayoutParams(
				new CoordinatorLayout.LayoutParams(
					CoordinatorLayout.LayoutParams.MATCH_PARENT,
					toolbarTotalHeight));

			// Адаптируем Toolbar (только верхний отступ = высота статус-бара)
			View toolbar = findViewById(R.id.toolbar);
			AppBarLayout.LayoutParams tbParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
			tbParams.topMargin = statusBarHeight;
			toolbar.setLayoutParams(tbParams);

			View rootLayer = findViewById(R.id.root_layer);

			// A navigation bar on the left or right side: the coordinator is padded by it and any
			// cutout, and the root layer is cleared. Otherwise the cutout is padded on the root
			// layer with a black background. In both cases the bottom padding uses the larger of
			// the navigation bar and the keyboard.
			if (navBarInsets.left > 0 || navBarInsets.right > 0) {
				v.setPadding(
					navBarInsets.left + cutoutInsets.left,
					0,                                     // no vertical padding
					navBarInsets.right + cutoutInsets.right,
					Math.max(navBarInsets.bottom, imeInsets.bottom)
				);
				rootLayer.setPadding(0, 0, 0, 0);
				rootLayer.setBackgroundColor(0);

			} else {
				v.setPadding(
					navBarInsets.left,                     // ~ 0
					0,                                     // no vertical padding
					navBarInsets.right,                    // ~ 0
					Math.max(navBarInsets.bottom, imeInsets.bottom)
				);
				rootLayer.setPadding(cutoutInsets.left, 0, cutoutInsets.right, 0);
				rootLayer.setBackgroundColor(Color.BLACK);
			}

			// Insets are returned unconsumed, so child views still receive them.
			return insets;
		});
	}

	/**
	 * Looks up the toolbar by id itself, then sets the white title colour and installs it as the
	 * support action bar.
	 */
	public void initializeToolbar(Toolbar tbHeader) {
		final Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
		toolBar.setTitleTextColor(rColor(android.R.color.white));
		setSupportActionBar(toolBar);
		setTitle(getString(R.string.app_name));		
	}

	/**
	 * Collapses the app bar with animation.
	 */
	public void collapseToolbar() {
		final AppBarLayout appBar = (AppBarLayout) findViewById(R.id.appBarLayout);
		appBar.setExpanded(false, true);
	}

	public void expandToolbar() {
		final AppBarLayout appBar = (AppBarLayout) findViewById(R.id.appBarLayout);
		appBar.setExpanded(true, true);
	}

	/**
	 * Allowing scroll lets the toolbar hide on scroll and reappear as soon as scrolling reverses;
	 * otherwise it stays pinned.
	 */
	public void allowToolbarScroll(Toolbar tbHeader, boolean allow) {
		AppBarLayout.LayoutParams layoutParam = (AppBarLayout.LayoutParams) tbHeader.getLayoutParams();
		if (allow) {
			layoutParam.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
		}
		else {
			layoutParam.setScrollFlags(0);
		}
	}

	public void setToolbarHomeIndicator() {
		Drawable upArrow = rDrawable(R.drawable.ic_back_arrow_alpha);
		// Tints the back arrow white with SRC_ATOP so only its opaque pixels take the colour.
		upArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The toolbar's back arrow behaves like the system back action.
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}	
	

	/**
	 * Returns true when the setting cannot be read. In the default state the manifest's enabled
	 * value decides; if that lookup also fails, the default state does not equal ENABLED and the
	 * result is false. Any disabled state gives false.
	 */
	private boolean isAppEnabled(String pkg_name) {
		int enableStt;
		boolean enable = true;
		PackageManager pm;
		try {
			pm = getPackageManager();
			enableStt = pm.getApplicationEnabledSetting(pkg_name);
		} catch (Exception e) {
			return enable;
		}
		// In the default state the manifest's enabled value decides.
		if (enableStt == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
			try {
				return pm.getApplicationInfo(pkg_name, 0).enabled;
			} catch (Exception e) { }
		}
		enable = (enableStt == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
		return enable;
	}
	

	/**
	 * Short helpers resolving a string, drawable or colour resource against this activity.
	 */
	private String rString(int rstring_id) {
		return getResources().getString(rstring_id);
	}

	private Drawable rDrawable(int drawable_id) {
		return ContextCompat.getDrawable(this, drawable_id);
	}
	
	private int rColor(int color_id) {
		return ContextCompat.getColor(this, color_id);
	}

}
