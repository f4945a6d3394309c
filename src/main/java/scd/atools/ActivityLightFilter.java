/*
 * Lets the user tune a tinted full-screen overlay window: two sliders set its alpha and dim
 * amount, and a checkbox sets whether the notification of LightFilterService is hidden, all kept
 * in the "AT_preferences" file. The overlay is a single static LinearLayout. Static methods that
 * accept any Context add it to the WindowManager, remove it, toggle it or resize it, so it can
 * outlive this activity. Attaching and removing send local broadcasts that the activity's receiver
 * turns into the Stop or Start label of the action text. The action click starts or stops
 * LightFilterService, and removes the overlay directly only when that service is not running.
 */
package scd.atools;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import scd.atools.floating.HideNotifService;

public class ActivityLightFilter extends AppCompatActivity {
    private WindowManager wm;
    private SharedPreferences prefs;

    private TextView tvAction;
    private TextView tvAlpha;
    private TextView tvDim;
    private SeekBar sbAlpha;
    private SeekBar sbDim;
    private CheckBox cbNotif;

    /**
     * Stored true means the notification is shown, which is also the default when the key is
     * absent; the checkbox displays the inverse.
     */
    public static final String AT_LF_NOTIF = "AT_LF_notif";
    /**
     * Alpha and dim keys hold raw slider progress; onCreate reads them with -1 to tell an absent
     * key from a stored 0.
     */
    private static final String AT_LF_ALPHA = "AT_LF_alpha";
    private static final String AT_LF_DIM = "AT_LF_dim";

    /**
     * Static so that every activity instance and every static caller sees the same overlay;
     * "attached" throughout this class means non-null with a parent.
     */
    private static LinearLayout overlayView = null;

    public static final String ACTION_LIGHTFILTER = "scd.atools.ACTION_LIGHTFILTER";
    /**
     * These two actions travel only through LocalBroadcastManager, so only in-process receivers
     * registered the same way get them.
     */
    private static final String ACTION_LIGHTFILTER_STARTED = "scd.atools.ACTION_LIGHTFILTER_STARTED";
    private static final String ACTION_LIGHTFILTER_STOPPED = "scd.atools.ACTION_LIGHTFILTER_STOPPED";

    /**
     * Maps the started action to the Stop label and the stopped action to the Start label; any
     * other or null action leaves the text unchanged.
     */
    private BroadcastReceiver mReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action != null && action.equals(ACTION_LIGHTFILTER_STARTED)) {
                tvAction.setText(rString(R.string.at_lf_stop));
            }
            if(action != null && action.equals(ACTION_LIGHTFILTER_STOPPED)) {
                tvAction.setText(rString(R.string.at_lf_start));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The same file name is opened again in attachLightFilter, so both paths read the same
        // slider values.
        prefs = getSharedPreferences("AT_preferences", MODE_PRIVATE);

        // The theme must be applied before super.onCreate and setContentView so the layout
        // inflates with it; a stored value outside 0 to 3 keeps the manifest theme.
        int theme = prefs.getInt("AT_theme", 0);

        if(theme == 0) {
            setTheme(R.style.AppThemeLight);
        }
        if(theme == 1) {
            setTheme(R.style.AppThemeDark);
        }
        if(theme == 2) {
            setTheme(R.style.AppThemeLight_2);
        }
        if(theme == 3) {
            setTheme(R.style.AppThemeDark_2);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lightfilter);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        initializeToolbar(mToolbar);
        setToolbarHomeIndicator();
        expandToolbar();
        allowToolbarScroll(mToolbar, false);
        setTitle(rString(R.string.at_lf_title));

        // A missing alpha is written as 20 and a missing dim as 0, the same defaults
        // attachLightFilter falls back to.
        int currentAlpha = prefs.getInt(AT_LF_ALPHA, -1);
        if(currentAlpha < 0) {
           prefs.edit().putInt(AT_LF_ALPHA, 20).commit();
            currentAlpha = 20;
        }
        int currentDim = prefs.getInt(AT_LF_DIM, -1);
        if(currentDim < 0) {
            prefs.edit().putInt(AT_LF_DIM, 0).commit();
            currentDim = 0;
        }
        // Inverts the stored flag for the checkbox, so the default true shows as unchecked.
        boolean hideNotification;
        if(prefs.getBoolean(AT_LF_NOTIF,true)) {
            hideNotification = false;
        } else {
            hideNotification = true;
        }

        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        tvAlpha = (TextView) findViewById(R.id.lightfilter_slider0_text);
        tvAlpha.setText(rString(R.string.at_lf_alpha) + "  " + currentAlpha);

        tvDim = (TextView) findViewById(R.id.lightfilter_slider1_text);
        tvDim.setText(rString(R.string.at_lf_dim) + "  " + currentDim);

        sbAlpha = (SeekBar) findViewById(R.id.lightfilter_slider0);
        // Progress is set before the listener is attached, so restoring stored values does not
        // trigger a write or an overlay update.
        sbAlpha.setProgress(currentAlpha);
        sbAlpha.setOnSeekBarChangeListener(slider0_Listener);

        sbDim = (SeekBar) findViewById(R.id.lightfilter_slider1);
        sbDim.setProgress(currentDim);
        sbDim.setOnSeekBarChangeListener(slider1_Listener);

        cbNotif = (CheckBox) findViewById(R.id.lightfilter_checkbox);
        // Checked state is set before cb_Listener is installed, so opening the screen never
        // restarts the service or sends a hide request.
        cbNotif.setChecked(hideNotification);
        cbNotif.setOnCheckedChangeListener(cb_Listener);

        tvAction = (TextView) findViewById(R.id.lightfilter_action);
        tvAction.setOnClickListener(action_Listener);

        // broadcast a reset request to the unlock component
        if(getIntent().getBooleanExtra("EXTRA_RESET", false)) {
            // Unlike the local start and stop broadcasts, this reset request goes out with the
            // global sendBroadcast.
            Intent broadcastIntent = new Intent().setAction("scd.atools.unlock.ACTION_RESET");
            sendBroadcast(broadcastIntent);
        }

        // register the broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_LIGHTFILTER_STARTED);
        intentFilter.addAction(ACTION_LIGHTFILTER_STOPPED);

        // Must use LocalBroadcastManager, because the started and stopped actions are sent only
        // locally and a global registration would never receive them.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onCreate sets no label, so the label is derived here from the static overlay, and a new
        // instance shows Stop when an earlier call already attached it.
        if(overlayView != null && overlayView.getParent() != null) {
            tvAction.setText(rString(R.string.at_lf_stop));
        }
        else {
            tvAction.setText(rString(R.string.at_lf_start));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // unregister broadcast receiver
        if(mReceiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    private SeekBar.OnSeekBarChangeListener slider0_Listener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progressLevel, boolean fromUser) {
            // Each change, including programmatic ones, is committed synchronously even when no
            // overlay is attached, so the next attach picks it up.
            prefs.edit().putInt(AT_LF_ALPHA, progressLevel).commit();
            tvAlpha.setText(rString(R.string.at_lf_alpha) + "  " + progressLevel);

            // apply change to the attached overlay, if available
            if(overlayView != null && overlayView.getParent() != null) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayView.getLayoutParams();
                // The float cast avoids integer division, which would give 0 for any progress
                // below 100; a progress of 60 gives 0.6 / 1.2 = 0.5.
                params.alpha = (float) progressLevel / 100 / 1.2f;
                // Editing the params object alone does not change the window; updateViewLayout
                // pushes the new alpha to it.
                wm.updateViewLayout(overlayView, params);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // not used
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // not used
        }
    };

    private SeekBar.OnSeekBarChangeListener slider1_Listener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progressLevel, boolean fromUser) {
            prefs.edit().putInt(AT_LF_DIM, progressLevel).commit();
            tvDim.setText(rString(R.string.at_lf_dim) + "  " + progressLevel);

            // apply change to the attached overlay, if available
            if(overlayView != null && overlayView.getParent() != null) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayView.getLayoutParams();
                // dimAmount has a visible effect because attachLightFilter sets FLAG_DIM_BEHIND;
                // the scaling matches alpha, so 30 gives 0.25.
                params.dimAmount = (float) progressLevel / 100 / 1.2f;
                wm.updateViewLayout(overlayView, params);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // not used
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // not used

        }
    };

    private CompoundButton.OnCheckedChangeListener cb_Listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Up to N_MR1 a hide request goes to HideNotifService; on later releases it is a
            // broadcast that needs notification listener permission.
            if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1) {
                prefs.edit().putBoolean(AT_LF_NOTIF, !isChecked).commit();
                // apply change to running service, if available
                if(isServiceRunning(LightFilterService.class)) {
                    if(isChecked) {
                        Intent hideNotifIntent = new Intent(ActivityLightFilter.this, HideNotifService.class);
                        // The same notification id 1110 is passed with every hide request in this
                        // class.
                        hideNotifIntent.putExtra("notification_to_hide_id", 1110);
                        startService(hideNotifIntent);
                    }
                    else {
                        // restart service and show notification
                        Intent serviceIntent = new Intent(ActivityLightFilter.this, LightFilterService.class);
                        // Unchecking has no direct unhide call, so stopping and starting the
                        // service again is the only way this path brings the notification back.
                        stopService(serviceIntent);
                        startService(serviceIntent);
                    }
                }
            }
            else {
                // Without the permission the box is reset first: setChecked(false) calls this
                // listener again with false, which stores true (notification shown) before the
                // permission request opens.
                if(isChecked && !ActivityPerm.checkNotificationListenerPermission(ActivityLightFilter.this)) {
                    buttonView.setChecked(false);
                    ActivityPerm.requestNotificationListenerPermission(ActivityLightFilter.this, -1);
                }
                else {
                    prefs.edit().putBoolean(AT_LF_NOTIF, !isChecked).commit();
                    // apply change to running service, if available
                    if(isServiceRunning(LightFilterService.class)) {
                        if(isChecked) {
                            // Goes out through the global sendBroadcast to an action string, with
                            // no explicit target component.
                            Intent intent = new Intent("scd.atools.ACTION_NOTIFICATION_FILTER");
                            intent.putExtra("notification_to_hide_id", 1110);
                            sendBroadcast(intent);
                        }
                    }
                }
            }
        }
    };

    private final View.OnClickListener action_Listener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // When attached, stop the service if it is running, otherwise remove the overlay
            // directly; when detached, start the service once overlay permission is granted.
            if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1) {
                if(overlayView != null && overlayView.getParent() != null) {
                    if(isServiceRunning(LightFilterService.class)) {
                        Intent serviceIntent = new Intent(ActivityLightFilter.this, LightFilterService.class);
                        stopService(serviceIntent);
                    }
                    else {
                        removeLightFilter(ActivityLightFilter.this);
                    }
                }
                else {
                    // check for draw over apps permission
                    if(!ActivityPerm.checkDrawOverlaysPermission(ActivityLightFilter.this)) {
                        // Nothing starts on this click; after permission is granted the user must
                        // tap again. The request code 10070 matches the one attachLightFilter
                        // passes.
                        ActivityPerm.requestDrawOverlaysPermission(ActivityLightFilter.this, 10070);
                    }
                    else {
                        Intent serviceIntent = new Intent(ActivityLightFilter.this, LightFilterService.class);
                        startService(serviceIntent);
                        // hide the notification if option hide notification was checked
                        if(!prefs.getBoolean(ActivityLightFilter.AT_LF_NOTIF,true)) {
                            Intent hideNotifIntent = new Intent(ActivityLightFilter.this, HideNotifService.class);
                            hideNotifIntent.putExtra("notification_to_hide_id", 1110);
                            startService(hideNotifIntent);
                        }
                    }
                }
            }
            else {
                if(overlayView != null && overlayView.getParent() != null) {
                    if(isServiceRunning(LightFilterService.class)) {
                        Intent serviceIntent = new Intent(ActivityLightFilter.this, LightFilterService.class);
                        stopService(serviceIntent);
                    }
                    else {
                        removeLightFilter(ActivityLightFilter.this);
                    }
                }
                else {
                    // check for draw over apps permission
                    if(!ActivityPerm.checkDrawOverlaysPermission(ActivityLightFilter.this)) {
                        ActivityPerm.requestDrawOverlaysPermission(ActivityLightFilter.this, 10070);
                    }
                    else {
                        Intent serviceIntent = new Intent(ActivityLightFilter.this, LightFilterService.class);
                        startService(serviceIntent);
                    }
                }
            }
        }
    };

    /**
     * Looks the toolbar up by id rather than using the argument; the app name set as title here is
     * overwritten later in onCreate by setTitle.
     */
    public void initializeToolbar(Toolbar toolbar) {
        Toolbar toolbar2 = (Toolbar) findViewById(R.id.toolbar);
        toolbar2.setTitleTextColor(rColor(android.R.color.white));
        setSupportActionBar(toolbar2);
        setTitle(getString(R.string.app_name));
        // The separate shadow view is made visible only on KITKAT_WATCH and earlier.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            findViewById(R.id.appBarShadow).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both toolbar helpers animate, because the second argument to setExpanded is true.
     */
    public void collapseToolbar() {
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        appBarLayout.setExpanded(false, true);
    }

    public void expandToolbar() {
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        appBarLayout.setExpanded(true, true);
    }

    /**
     * The toolbar must sit directly in an AppBarLayout, or the cast fails; flags 0 pin it, while
     * the enabled flags scroll it away and bring it back on any downward scroll.
     */
    public void allowToolbarScroll(Toolbar toolbar, boolean enable) {
        AppBarLayout.LayoutParams toolBarLayoutParams = (AppBarLayout.LayoutParams) toolbar.
                getLayoutParams();
        if (enable) {
            toolBarLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        } else {
            toolBarLayoutParams.setScrollFlags(0);
        }
    }

    /**
     * getSupportActionBar is non-null only after setSupportActionBar, so this must run after
     * initializeToolbar, as it does in onCreate.
     */
    public void setToolbarHomeIndicator() {
        Drawable upArrow = rDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The up arrow routes to onBackPressed so it behaves like the back key; other items go to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventConsumed;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                eventConsumed = true;
                break;
            default:
                eventConsumed = super.onOptionsItemSelected(item);
                break;
        }
        return eventConsumed;
    }

    /**
     * Toggles on the same attached test as everywhere else, so calling it twice returns the
     * overlay to its original state.
     */
    public static void switchLightFilter(Context context) {
        if (overlayView != null && overlayView.getParent() != null) {
            removeLightFilter(context);
        } else {
            attachLightFilter(context);
        }
    }

    /**
     * Removes the view only if attached, but always broadcasts stopped, so the label resets to
     * Start even when nothing was removed.
     */
    public static void removeLightFilter(Context context) {
        if (overlayView != null && overlayView.getParent() != null) {
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(overlayView);
        }
        Intent intent = new Intent(ACTION_LIGHTFILTER_STOPPED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Without overlay permission this only opens the permission request, sending no broadcast and
     * adding no view.
     */
    @SuppressLint("InlinedApi")
    public static void attachLightFilter(Context context) {
        // check for draw over apps permission
        if(!ActivityPerm.checkDrawOverlaysPermission(context)) {
            ActivityPerm.requestDrawOverlaysPermission(context, 10070);
        }
        else {
            if(overlayView == null) {
                // Created once with the first caller's Context and then reused by every later
                // attach.
                overlayView = new LinearLayout(context);
                overlayView.setBackgroundColor(0xff402000);
            }

            WindowManager wm =  (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            int physicalWidth = dm.widthPixels;
            int physicalHeight = dm.heightPixels;

            int type;
            // From Android O, third-party overlays must use TYPE_APPLICATION_OVERLAY.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            else {
                // use the deprecated system overlay type on older releases
                type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            }

            // Not focusable and not touchable, so input passes to the apps below; layout-in-screen
            // and no-limits let it cover the whole display; FLAG_DIM_BEHIND enables dimAmount and
            // TRANSLUCENT makes alpha blending work.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_DIM_BEHIND
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    PixelFormat.TRANSLUCENT
            );
            lp.x = 0;
            lp.y = 0;
            lp.width = physicalWidth;
            lp.height = physicalHeight;
            lp.gravity = Gravity.TOP | Gravity.LEFT;

            // add height or width of virtual navigation buttons overlay (if necessary)
            Resources r = context.getResources();
            // getIdentifier returns 0 for an unknown resource, so id > 0 guards each addition;
            // with a 1920-pixel height metric and a 126-pixel navigation bar, a portrait overlay
            // gets a height of 2046.
            if (r.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                int id = r.getIdentifier("navigation_bar_height", "dimen", "android");
                if (id > 0) {lp.height += r.getDimensionPixelSize(id);}
            }
            else {
                int id = r.getIdentifier("navigation_bar_width", "dimen", "android");
                if (id > 0) {lp.width += r.getDimensionPixelSize(id);}
            }

            SharedPreferences prefs = context.getSharedPreferences("AT_preferences", MODE_PRIVATE);
            // Read at attach time, so values saved while detached apply immediately; default 20
            // gives an alpha of 0.2 / 1.2, about 0.167.
            int alpha = prefs.getInt(AT_LF_ALPHA,20);
            int dim = prefs.getInt(AT_LF_DIM,0);

            lp.alpha = (float) alpha / 100 / 1.2f;
            lp.dimAmount = (float) dim / 100 / 1.2f;

            // The started broadcast is sent only after addView, so the label switches to Stop once
            // the window exists.
            wm.addView(overlayView, lp);

            // send broadcast
            Intent intent = new Intent(ACTION_LIGHTFILTER_STARTED);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * A no-op when detached; it reuses the existing params, so alpha, dim, flags and type are kept
     * and only the size is recomputed for the current orientation.
     */
    public static void resizeLightFilter(Context context) {
        if (overlayView != null && overlayView.getParent() != null) {
            WindowManager wm =  (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            int physicalWidth = dm.widthPixels;
            int physicalHeight = dm.heightPixels;

            WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayView.getLayoutParams();
            params.width = physicalWidth;
            params.height = physicalHeight;

            // add height or width of virtual navigation buttons overlay (if necessary)
            Resources r = context.getResources();
            // Same navigation bar rule as attachLightFilter: portrait adds to the height,
            // landscape adds to the width.
            if (r.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                int id = r.getIdentifier("navigation_bar_height", "dimen", "android");
                if (id > 0) {params.height += r.getDimensionPixelSize(id);}
            }
            else {
                int id = r.getIdentifier("navigation_bar_width", "dimen", "android");
                if (id > 0) {params.width += r.getDimensionPixelSize(id);}
            }

            wm.updateViewLayout(overlayView, params);
        }
    }

    /**
     * Matches by fully qualified class name; on recent Android releases getRunningServices reports
     * only the caller's own services, which is enough for this app's LightFilterService.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : runningServices) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shorthand lookups for strings, drawables and colours; ContextCompat handles the API-level
     * differences for drawables and colours.
     */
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
