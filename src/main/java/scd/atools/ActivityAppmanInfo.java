/*
 * Shows details of one installed application, taken from an intent extra holding label, package
 * name and APK path separated by semicolons. onCreate applies the saved theme and sets up the
 * toolbar. It then asks PackageManager for the package's permissions, activities and services and
 * joins each list into newline-separated text. A failed lookup leaves the placeholder icon and
 * "n/a" texts in place. With the MANIFEST extra set, the six detail rows are hidden and a seventh
 * row shows the decoded manifest of the APK instead.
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
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * This class displays information about selected application.
 *
 */
public class ActivityAppmanInfo extends AppCompatActivity {
    private SharedPreferences prefs;
    /**
     * Fields split from the APKINFO extra; onCreate reads indexes 0 to 2, so the extra needs at
     * least two semicolons.
     */
    private String[] apkInfo;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        prefs = getSharedPreferences("AT_preferences", MODE_PRIVATE);

        // The theme must be set before super.onCreate and setContentView so the layout inflates
        // with it; a stored value outside 0 to 4 applies none of these styles and keeps the theme
        // from the manifest.
        int theme = prefs.getInt("AT_theme", 0);
        if (theme == 0) setTheme(R.style.AppThemeLight);
        if (theme == 1) setTheme(R.style.AppThemeDark);
        if (theme == 2) setTheme(R.style.AppThemeLight_2);
        if (theme == 3) setTheme(R.style.AppThemeDark_2);
        if (theme == 4) setTheme(R.style.AppThemeDark_3);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appman_info);

        apkInfo = getIntent().getStringExtra("APKINFO").split(";");
		/* Label | Package name | APK path */

		/* Toolbar */
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // initializeToolbar calls setSupportActionBar, which must happen before
        // setToolbarHomeIndicator calls getSupportActionBar; the app_name title it sets is
        // replaced by the ai_title set just below.
        initializeToolbar(mToolbar);
        setToolbarHomeIndicator();
        expandToolbar();
        // Passing false clears the scroll flags, so the toolbar stays fixed while the details
        // scroll.
        allowToolbarScroll(mToolbar, false);

		/* Layout */
        setTitle(R.string.ai_title);
        ImageView iIcon = (ImageView) findViewById(R.id.apkmaninfo_icon);
        TextView tvName = (TextView) findViewById(R.id.apkmaninfo_name);
        TextView tvNote = (TextView) findViewById(R.id.apkmaninfo_note);

		/* Sections */
        LinearLayout row1 = (LinearLayout) findViewById(R.id.apkmaninfo_row1);
        LinearLayout row2 = (LinearLayout) findViewById(R.id.apkmaninfo_row2);
        LinearLayout row3 = (LinearLayout) findViewById(R.id.apkmaninfo_row3);
        LinearLayout row4 = (LinearLayout) findViewById(R.id.apkmaninfo_row4);
        LinearLayout row5 = (LinearLayout) findViewById(R.id.apkmaninfo_row5);
        LinearLayout row6 = (LinearLayout) findViewById(R.id.apkmaninfo_row6);
        LinearLayout row7 = (LinearLayout) findViewById(R.id.apkmaninfo_row7);

		/* Variables */
        String apkName = apkInfo[2];
        String pkgName = apkInfo[1];
        String appName = apkInfo[0];
        String version = "n/a";
        String permiss = "";
        String activit = "";
        String service = "";
        // These defaults are what gets shown when the package lookups below fail.
        Drawable appicon = rDrawable(R.drawable.icon_void);
        PackageManager pm = null;
        PackageInfo pi = null;
        ActivityInfo[] ai = null;
        ServiceInfo[] si = null;

        try {
            pm = getPackageManager();
            // One call requests all three flag sets; if it throws, pi stays null and the fallback
            // below runs.
            pi = pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS | PackageManager.GET_ACTIVITIES |
                    PackageManager.GET_SERVICES);
            ai = pi.activities;
            si = pi.services;
        } catch (Exception ignored) {
        }

        // The fallback fetches permissions, activities and services with one flag per call; an
        // exception midway keeps whatever was already assigned.
        if (pi == null) {
            try {
                pm = getPackageManager();
                pi = pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
                ai = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES).activities;
                si = pm.getPackageInfo(pkgName, PackageManager.GET_SERVICES).services;
            } catch (Exception ignored) {
            }
        }

        // If pi is still null, reading versionName throws and the catch skips everything here, so
        // version stays "n/a" and the three lists stay empty until the checks below.
        try {
            version = rString(R.string.am_ver_name) + " " + pi.versionName + "\n" +
                    rString(R.string.am_ver_code) + " " + pi.versionCode;

            appicon = pm.getApplicationIcon(pkgName);
            String[] perm = pi.requestedPermissions;

            /* Permissions */
            if (perm == null) {
                permiss = rString(R.string.none);
            } else {
                for (String p : perm) {
                    // Keeps only the text after the last dot, e.g. android.permission.INTERNET
                    // becomes INTERNET; a name without a dot is kept whole because lastIndexOf
                    // returns -1 and the substring starts at 0.
                    permiss += p.substring(p.lastIndexOf('.') + 1) + "\n";
                }
            }

            /* Activities */
            if (ai == null) {
                activit = rString(R.string.none);
            } else {
                for (ActivityInfo a : ai) {
                    activit += a.name + "\n";
                }
            }

            /* Services */
            if (si == null) {
                service = rString(R.string.none);
            } else {
                for (ServiceInfo s : si) {
                    service += s.name + "\n";
                }
            }
        } catch (Exception ignored) {
        }

        // A list is still empty here when its array had zero entries or when the try block above
        // failed before reaching it.
        if (permiss.equals("")) permiss = "n/a";
        if (activit.equals("")) activit = "n/a";
        if (service.equals("")) service = "n/a";

        iIcon.setImageDrawable(appicon);
        // A disabled package shows the unavailable note; isAppEnabled reports true when the
        // enabled-state lookup throws, so the note stays hidden then.
        if (!isAppEnabled(pkgName)) {
            tvNote.setVisibility(View.VISIBLE);
            tvNote.setText(rString(R.string.am_inf_unav));
        }

        tvName.setText(appName);

        // Manifest mode hides rows 1 to 6 and fills only row 7, decoded from the APK path rather
        // than from the installed package data.
        if (getIntent().getBooleanExtra("MANIFEST", false)) {
            row1.setVisibility(View.GONE);
            row2.setVisibility(View.GONE);
            row3.setVisibility(View.GONE);
            row4.setVisibility(View.GONE);
            row5.setVisibility(View.GONE);
            row6.setVisibility(View.GONE);
            String manifest = new XmlDecoding().readAndroidManifest(apkName);

            ((TextView) row7.findViewById(R.id.listrow_label)).setText("Manifest file");
            ((TextView) row7.findViewById(R.id.listrow_content)).setText(manifest.trim());
        } else {
            ((TextView) row1.findViewById(R.id.listrow_label)).setText("Path");
            ((TextView) row1.findViewById(R.id.listrow_content)).setText(apkName);

            ((TextView) row2.findViewById(R.id.listrow_content)).setText(pkgName);
            ((TextView) row2.findViewById(R.id.listrow_label)).setText("Package");

            ((TextView) row3.findViewById(R.id.listrow_label)).setText("Version");

            ((TextView) row4.findViewById(R.id.listrow_content)).setText(permiss.trim());
            ((TextView) row4.findViewById(R.id.listrow_label)).setText("Permissions");

            ((TextView) row3.findViewById(R.id.listrow_content)).setText(version);

            ((TextView) row5.findViewById(R.id.listrow_label)).setText("Activities");
            ((TextView) row5.findViewById(R.id.listrow_content)).setText(activit.trim());

            ((TextView) row6.findViewById(R.id.listrow_label)).setText("Services");
            ((TextView) row6.findViewById(R.id.listrow_content)).setText(service.trim());
        }
    }

    /**
     * Called when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (isFinishing()) {
        }
        super.onDestroy();
    }

    /* On-click action listener */
    protected View.OnClickListener btn_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every view id falls to default, so any click handled by this listener closes the
            // activity.
            switch (v.getId()) {
                default:
                    finish();
            }
        }
    };

    /**
     * Initializes the support Toolbar
     */
    public void initializeToolbar(Toolbar toolbar) {
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        mActionBarToolbar.setTitleTextColor(rColor(android.R.color.white));
        setSupportActionBar(mActionBarToolbar);

        setTitle(getString(R.string.app_name));

        // API levels up to 20 predate view elevation, so the layout's separate shadow view is
        // shown instead.
        if (Build.VERSION.SDK_INT <= 20) {
            findViewById(R.id.appBarShadow).setVisibility(View.VISIBLE);
        }
    }

    public void collapseToolbar() {
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        appBarLayout.setExpanded(false, true);
    }

    public void expandToolbar() {
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        appBarLayout.setExpanded(true, true);
    }

    public void allowToolbarScroll(Toolbar toolbar, boolean bCanScroll) {
        // A scrollable toolbar scrolls off and enters again; otherwise all scroll flags are cleared.
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();

        if (bCanScroll) {
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS |
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
        } else {
            params.setScrollFlags(0);
        }
    }

    /**
     * Creates a new arrow toolbar indicator.
     */
    public void setToolbarHomeIndicator() {
        final Drawable upArrow = rDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // SRC_ATOP tints every opaque pixel of the arrow white while keeping its alpha.
        upArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like the back key.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /* Specifies if the application is enabled */
    private boolean isAppEnabled(String pkgname) {
        try {
            PackageManager pm = getPackageManager();
            // An explicit enabled or disabled state set through PackageManager is reported
            // directly; DEFAULT means the manifest value decides.
            int setting = pm.getApplicationEnabledSetting(pkgname);

            if (setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                try {
                    // Returns the manifest's enabled flag; if this lookup throws, control falls
                    // through and DEFAULT compares unequal to ENABLED, giving false.
                    return pm.getApplicationInfo(pkgname, 0).enabled;
                } catch (Exception ignored) {
                }
            }
            return (setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        } catch (Exception ignored) {
        }
        // Reached when getApplicationEnabledSetting throws, for example for a package that is not
        // installed; the app is then treated as enabled.
        return true;
    }

    /* Methods for acquiring resources from resource ID */
    private String rString(int id) {
        return getResources().getString(id);
    }

    private Drawable rDrawable(int id) {
        return ContextCompat.getDrawable(this, id);
    }

    private int rColor(int id) {
        return ContextCompat.getColor(this, id);
    }
}
