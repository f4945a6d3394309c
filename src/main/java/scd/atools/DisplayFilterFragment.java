/*
 * Shows the controls for a screen light filter and owns the single full-screen tinted overlay that
 * both this fragment and DisplayFilterService attach to the window manager. Slider moves are
 * written to the shared preferences file at once and, when the overlay is attached, pushed
 * straight into its window layout. The start/stop label starts DisplayFilterService, which calls
 * attachLightFilter, or stops it, and its teardown calls removeLightFilter. Those static methods
 * announce each change with local broadcasts, which this fragment listens for to swap the label.
 * The static overlayView is the shared state: whether it has a parent is the test for a running
 * filter everywhere.
 */
package scd.atools;

import android.Manifest;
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
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import scd.atools.floating.HideNotifService;

/*
 * Blue Light Filter - Screen dim
 */

public class DisplayFilterFragment extends Fragment {

    public static final String FRAGMENT_TAG = "BLUE_LIGHT_FILTER";
    public static final String ACTION_LIGHTFILTER = "scd.atools.ACTION_LIGHTFILTER";
    /**
     * Preference key where true means the filter notification is shown, so the checkbox always
     * displays the inverse of the stored value.
     */
    public static final String AT_LF_NOTIF = "AT_LF_notif";
    /**
     * Local broadcast actions sent by attachLightFilter and removeLightFilter and received by
     * mReceiver to keep the start/stop label in sync.
     */
    private static final String ACTION_LIGHTFILTER_STARTED = "scd.atools.ACTION_LIGHTFILTER_STARTED";
    private static final String ACTION_LIGHTFILTER_STOPPED = "scd.atools.ACTION_LIGHTFILTER_STOPPED";
    /**
     * Preference keys for the two slider positions; the stored value is the raw progress, not the
     * scaled window value.
     */
    private static final String AT_LF_ALPHA = "AT_LF_alpha";
    private static final String AT_LF_DIM = "AT_LF_dim";
    public static final String ARG_INT = "ARG_INT";
    public int mArg;
    private MainActivity mActivity;
    private SharedPreferences mPrefs;
    private View mRootView;
    private SeekBar sbAlpha;
    private SeekBar sbDim;
    private TextView tvAlpha;
    private TextView tvDim;
    private CheckBox cbNotif;
    private TextView tvAction;
    /**
     * Static so that the fragment, the service and any new fragment instance all see the same
     * overlay; it is created once and reused, and counts as showing only while it has a parent
     * window.
     */
    private static LinearLayout overlayView;
    /**
     * Window manager of the activity, used only by the slider listeners to update the attached
     * overlay; the static methods fetch their own from their context.
     */
    private WindowManager windowManager;

    public DisplayFilterFragment() {
    }

    /**
     * Packs the integer under ARG_INT in the fragment arguments so it survives the fragment being
     * recreated by the framework.
     */
    public static DisplayFilterFragment newInstance(int arg) {
        DisplayFilterFragment fragment = new DisplayFilterFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INT, arg);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_display_filter, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be MainActivity, whose action bar and hideBottomBar are
        // used below.
        mActivity = (MainActivity) getActivity();
        mActivity.setTitle(R.string.app_name);
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mActivity.getSupportActionBar().setHomeAsUpIndicator(
                R.mipmap.ic_menu
        );
        mActivity.hideBottomBar();
        // Same preferences file that the static methods and DisplayFilterService open, so settings
        // made here reach the overlay when it is attached later.
        mPrefs = mActivity.getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);
        setHasOptionsMenu(true);
        // initialize looks its views up through the activity, so it must run after the layout from
        // onCreateView is attached.
        initialize();
    }

    public void initialize() {
        setTitle(rString(R.string.lf_title));

        // read stored values, using defaults if missing

        int alpha = mPrefs.getInt(AT_LF_ALPHA, -1);
        // -1 marks a missing key, since stored progress is never negative; the default is
        // committed at once so the sliders and attachLightFilter, which uses the same defaults,
        // agree.
        if (alpha < 0) {
            alpha = 20;
            mPrefs.edit().putInt(AT_LF_ALPHA, alpha).commit();
        }
        int dim = mPrefs.getInt(AT_LF_DIM, -1);
        if (dim < 0) {
            dim = 0;
            mPrefs.edit().putInt(AT_LF_DIM, dim).commit();
        }
        // Inverted on read: a stored true, which is also the default, leaves the box unchecked.
        boolean notif = !mPrefs.getBoolean(AT_LF_NOTIF, true);

        windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);

        tvAlpha = (TextView) mActivity.findViewById(R.id.lightfilter_slider0_text);
        tvAlpha.setText(rString(R.string.lf_alpha) + "  " + alpha);
        tvDim = (TextView) mActivity.findViewById(R.id.lightfilter_slider1_text);
        tvDim.setText(rString(R.string.lf_dim) + "  " + dim);

        sbAlpha = (SeekBar) mActivity.findViewById(R.id.lightfilter_slider0);
        // Progress is set before the listener is attached, so restoring the stored value does not
        // trigger a preference write or a layout update.
        sbAlpha.setProgress(alpha);
        sbAlpha.setOnSeekBarChangeListener(slider0_Listener);
        sbDim = (SeekBar) mActivity.findViewById(R.id.lightfilter_slider1);
        sbDim.setProgress(dim);
        sbDim.setOnSeekBarChangeListener(slider1_Listener);

        cbNotif = (CheckBox) mActivity.findViewById(R.id.lightfilter_checkbox);
        cbNotif.setChecked(notif);
        // The checked state is likewise restored before the listener is set, so no permission
        // request or broadcast fires on open.
        cbNotif.setOnCheckedChangeListener(cb_Listener);

        tvAction = (TextView) mActivity.findViewById(R.id.lightfilter_action);
        tvAction.setOnClickListener(action_Listener);

        // handle reset request from intent extra

        if (mActivity.getIntent().getBooleanExtra("EXTRA_RESET", false)) {
            Intent intent = new Intent().setAction("scd.atools.ACTION_RESET");
            mActivity.sendBroadcast(intent);
        }

        // register for local broadcast

        IntentFilter intentF = new IntentFilter();
        intentF.addAction(ACTION_LIGHTFILTER_STARTED);
        intentF.addAction(ACTION_LIGHTFILTER_STOPPED);
        // Paired with the unregister in onDestroy; registration happens once per initialize call.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mReceiver, intentF);

        // request notification permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The filter service posts a notification, which on Android 13 and later needs this
            // runtime grant.
            if (!ActivityPerm.checkPermission(mActivity, Manifest.permission.POST_NOTIFICATIONS))
                ActivityPerm.requestPostNotificationsPermissionWithCheckbox(mActivity, -1);
        }
    }

    public void setTitle(String title) {
        mActivity.setTitle(title);
    }

    @Override
    public void onDestroy() {
        if (mReceiver != null) {
            // remove local broadcast listener
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new fragment instance has missed any earlier broadcast, so the label is derived from
        // the shared overlay's state each time the fragment resumes.
        if (overlayView != null && overlayView.getParent() != null) {
            tvAction.setText(rString(R.string.lf_stop));
        } else {
            tvAction.setText(rString(R.string.lf_start));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Receives the local broadcasts from attachLightFilter and removeLightFilter; an intent
     * without an action changes nothing.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ((action != null) && action.equals(ACTION_LIGHTFILTER_STARTED)) {
                tvAction.setText(rString(R.string.lf_stop));
            }
            if ((action != null) && action.equals(ACTION_LIGHTFILTER_STOPPED)) {
                tvAction.setText(rString(R.string.lf_start));
            }
        }
    };

    /**
     * Handles the alpha slider: every change, from the user or from code, is committed and shown
     * in the label.
     */
    private final SeekBar.OnSeekBarChangeListener slider0_Listener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mPrefs.edit().putInt(AT_LF_ALPHA, progress).commit();
            tvAlpha.setText(rString(R.string.lf_alpha) + "  " + progress);

            // Only an attached overlay has window layout params to update; otherwise the stored
            // value is picked up by attachLightFilter on the next start.
            if (overlayView != null && overlayView.getParent() != null) {
                WindowManager.LayoutParams layoutParms = (WindowManager.LayoutParams) overlayView.getLayoutParams();
                // Window alpha from progress: 60 gives 60 / 100 / 1.2 = 0.5, and 100 gives about
                // 0.83.
                layoutParms.alpha = progress / 100.0f / 1.2f;
                windowManager.updateViewLayout(overlayView, layoutParms);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Handles the dim slider in the same way as the alpha slider, storing the progress and
     * updating an attached overlay.
     */
    private final SeekBar.OnSeekBarChangeListener slider1_Listener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mPrefs.edit().putInt(AT_LF_DIM, progress).commit();
            tvDim.setText(rString(R.string.lf_dim) + "  " + progress);

            if (overlayView != null && overlayView.getParent() != null) {
                WindowManager.LayoutParams layoutParms = (WindowManager.LayoutParams) overlayView.getLayoutParams();
                // dimAmount darkens everything behind the overlay because attachLightFilter sets
                // FLAG_DIM_BEHIND; scaled like alpha, so 30 gives 0.25.
                layoutParms.dimAmount = progress / 100.0f / 1.2f;
                windowManager.updateViewLayout(overlayView, layoutParms);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Checked means the filter notification should be hidden; each path stores that inverted and
     * acts on it only while the service runs.
     */
    private final CompoundButton.OnCheckedChangeListener cb_Listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Up to Android 7.1 the notification is hidden by HideNotifService; later versions go
            // through a notification filter that needs notification listener access.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                mPrefs.edit().putBoolean(AT_LF_NOTIF, !isChecked).commit();
                if (isServiceRunning(DisplayFilterService.class)) {
                    if (isChecked) {
                        // start HideNotifService to keep the filter notification away
                        Intent hiddenIntent = new Intent(mActivity, HideNotifService.class);
                        hiddenIntent.putExtra("notification_to_hide_id", DisplayFilterService.NOTIFICATION_ID);
                        mActivity.startService(hiddenIntent);
                    } else {
                        // restart DisplayFilterService so it shows its notification again
                        Intent intent = new Intent(mActivity, DisplayFilterService.class);
                        mActivity.stopService(intent);
                        mActivity.startService(intent);
                    }
                }
            } else {
                // Checking without listener access is undone: setChecked(false) re-enters this
                // listener with false, which stores the notification as shown, and only then is
                // access requested, so the user must tick the box again after granting it.
                if ((isChecked) && (!ActivityPerm.checkNotificationListenerPermission(mActivity))) {
                    buttonView.setChecked(false);
                    ActivityPerm.requestNotificationListenerPermission(mActivity, -1);
                    return;
                }
                mPrefs.edit().putBoolean(AT_LF_NOTIF, !isChecked).commit();
                if (isServiceRunning(DisplayFilterService.class)) {
                    if (isChecked) {
                        // ask the notification filter to hide the filter notification
                        Intent intent = new Intent("scd.atools.ACTION_NOTIFICATION_FILTER");
                        intent.putExtra("notification_to_hide_id", DisplayFilterService.NOTIFICATION_ID);
                        mActivity.sendBroadcast(intent);
                    } else {
                        // ask the notification filter to cancel the snooze
                        Intent intent = new Intent("scd.atools.ACTION_NOTIFICATION_FILTER");
                        intent.putExtra("notification_to_cancel_snooze_id", DisplayFilterService.NOTIFICATION_ID);
                        mActivity.sendBroadcast(intent);
                    }
                }
            }
        }
    };

    /**
     * Toggles the filter from the label: an attached overlay means stop, otherwise start once the
     * draw-over-apps permission is held.
     */
    private final View.OnClickListener action_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both branches stop in the same way; they differ only in how the service is started.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                if ((overlayView != null) && (overlayView.getParent() != null)) {
                    // An overlay attached without the service running, for instance by
                    // switchLightFilter, is removed directly instead.
                    if (isServiceRunning(DisplayFilterService.class)) {
                        Intent intent = new Intent(mActivity, DisplayFilterService.class);
                        mActivity.stopService(intent);
                    } else
                        removeLightFilter(mActivity);
                } else {
                    if (!ActivityPerm.checkDrawOverlaysPermission(mActivity)) {
                        // Only the permission request is made on this tap; the user taps again
                        // after granting it.
                        ActivityPerm.requestDrawOverlaysPermission(mActivity, Global.AT_LF_FLOAT_REQUEST);
                    } else {
                        Intent intent = new Intent(mActivity, DisplayFilterService.class);
                        mActivity.startService(intent);
                        // Before Oreo the service posts its notification on every start, so a
                        // hidden notification has to be hidden anew each time.
                        if (!mPrefs.getBoolean(AT_LF_NOTIF, true)) {
                            // start HideNotifService to keep the filter notification away
                            Intent hiddenIntent = new Intent(mActivity, HideNotifService.class);
                            hiddenIntent.putExtra("notification_to_hide_id", DisplayFilterService.NOTIFICATION_ID);
                            mActivity.startService(hiddenIntent);
                        }
                    }
                }
            } else {
                if ((overlayView != null) && (overlayView.getParent() != null)) {
                    if (isServiceRunning(DisplayFilterService.class)) {
                        Intent intent = new Intent(mActivity, DisplayFilterService.class);
                        mActivity.stopService(intent);
                    } else
                        removeLightFilter(mActivity);
                } else {
                    if (!ActivityPerm.checkDrawOverlaysPermission(mActivity)) {
                        ActivityPerm.requestDrawOverlaysPermission(mActivity, Global.AT_LF_FLOAT_REQUEST);
                    } else {
                        Intent intent = new Intent(mActivity, DisplayFilterService.class);
                        // From Oreo a service started this way must call startForeground promptly,
                        // which DisplayFilterService does first in onStartCommand.
                        mActivity.startForegroundService(intent);
                    }
                }
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_display, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        applyMenuItemTint(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_infohelp) {
            showInfoHelp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With theme 1 the help icon is tinted white; mutate gives this icon its own drawable state so
     * other uses of the same resource keep their look. Any failure, such as a missing item or
     * icon, leaves the icon as it is.
     */
    public void applyMenuItemTint(Menu menu) {
        //Tint drawable in menuitem
        int theme = mPrefs.getInt("AT_theme", 0);
        if (theme == 1) {
            try {
                MenuItem item = menu.findItem(R.id.action_infohelp);
                Drawable myIcon = item.getIcon();
                myIcon.mutate();
                myIcon.setTint(Color.WHITE);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Toggles the overlay directly, without starting the service or posting its notification.
     */
    public static void switchLightFilter(Context context) {
        if ((overlayView != null) && (overlayView.getParent() != null)) {
            removeLightFilter(context);
        } else {
            attachLightFilter(context);
        }
    }

    /**
     * The STOPPED broadcast is sent even when nothing was attached, so listeners can receive it
     * twice, as when the service's stop receiver and then its onDestroy both call this.
     */
    public static void removeLightFilter(Context context) {
        if ((overlayView != null) && (overlayView.getParent() != null)) {
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(overlayView);
        }
        // send local broadcast DisplayFilterService stopped
        Intent intentB = new Intent(ACTION_LIGHTFILTER_STOPPED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentB);
    }

    /**
     * Without the draw-over-apps permission this only requests it and returns without any
     * broadcast.
     */
    public static void attachLightFilter(Context context) {
        if (!ActivityPerm.checkDrawOverlaysPermission(context))
            ActivityPerm.requestDrawOverlaysPermission(context, Global.AT_LF_FLOAT_REQUEST);
        else {
            // The view is built once with the context of the first caller and reused for every
            // later attach.
            if (overlayView == null) {
                overlayView = new LinearLayout(context);
                overlayView.setBackgroundColor(0xff402000); //r:40 g:20 b:0 a:ff
            }
            // Create a WindowManager.LayoutParams
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
            // type: use new TYPE_APPLICATION_OVERLAY for Android O and above
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            // Not focusable or touchable, so input passes through to the apps below;
            // FLAG_DIM_BEHIND makes dimAmount take effect, and the layout flags allow the window
            // to extend past the screen edges.
            final WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(
                    type,
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    PixelFormat.TRANSLUCENT
            );
            // x and y are relative to the gravity
            localLayoutParams.x = 0;
            localLayoutParams.y = 0;
            // start from the real screen size...
            localLayoutParams.width = displayMetrics.widthPixels;
            localLayoutParams.height = displayMetrics.heightPixels;
            // anchor the overlay at the top left corner
            localLayoutParams.gravity = Gravity.START | Gravity.TOP;
            Resources r = context.getResources();
            // Example: a 1080 x 2400 real screen with a 126 px navigation bar gives y = -126 and
            // height 2400 + 252 = 2652, overshooting the top and bottom edges by 126 px each.
            if (r.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // ...then extend it over the navigation bar at the bottom
                int id = r.getIdentifier("navigation_bar_height", "dimen", "android");
                // getIdentifier returns 0 when the platform defines no such dimension, and the
                // overlay then keeps the plain screen size.
                if (id > 0) {
                    int navigationBarHeight = r.getDimensionPixelSize(id);
                    localLayoutParams.y -= navigationBarHeight; // move overlay up the height of the navigation bar
                    localLayoutParams.height += navigationBarHeight * 2; // ensure overlay extends below the bottom of the screen to the height of the navigation bar
                }
            } else {
                // ...then extend it over the navigation bar at the side
                int id = r.getIdentifier("navigation_bar_width", "dimen", "android");
                if (id > 0) {
                    int navigationBarWidth = r.getDimensionPixelSize(id);
                    localLayoutParams.x -= navigationBarWidth; // move overlay left the width of the navigation bar
                    localLayoutParams.width += navigationBarWidth * 2; // ensure overlay extends off the side of the screen by the width of the navigation bar
                }
            }
            // apply stored values
            final SharedPreferences prefs = context.getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);
            // These defaults match the ones initialize writes, so a first start from the service
            // matches the sliders.
            int alpha = prefs.getInt(AT_LF_ALPHA, 20);
            int dim = prefs.getInt(AT_LF_DIM, 0);
            localLayoutParams.alpha = alpha / 100.0f / 1.2f;
            localLayoutParams.dimAmount = dim / 100.0f / 1.2f;
            windowManager.addView(overlayView, localLayoutParams);
            // send local broadcast DisplayFilterService started
            Intent intentB = new Intent(ACTION_LIGHTFILTER_STARTED);
            // Sent only after addView has returned, so the label switches to stop only once the
            // overlay is actually attached.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intentB);
        }
    }

    /**
     * Recomputes the same geometry as attachLightFilter after a configuration change, keeping the
     * alpha and dim already in the existing params; does nothing when the overlay is not attached.
     */
    public static void resizeLightFilter(Context context) {
        if ((overlayView != null) && (overlayView.getParent() != null)) {
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
            final WindowManager.LayoutParams localLayoutParams = (WindowManager.LayoutParams) overlayView.getLayoutParams();
            // x and y are relative to the gravity
            localLayoutParams.x = 0;
            localLayoutParams.y = 0;
            // start from the real screen size...
            localLayoutParams.width = displayMetrics.widthPixels;
            localLayoutParams.height = displayMetrics.heightPixels;
            Resources r = context.getResources();
            if (r.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // ...then extend it over the navigation bar at the bottom
                int id = r.getIdentifier("navigation_bar_height", "dimen", "android");
                if (id > 0) {
                    int navigationBarHeight = r.getDimensionPixelSize(id);
                    localLayoutParams.y -= navigationBarHeight; // move overlay up the height of the navigation bar
                    localLayoutParams.height += navigationBarHeight * 2; // ensure overlay extends below the bottom of the screen to the height of the navigation bar
                }
            } else {
                // ...then extend it over the navigation bar at the side
                int id = r.getIdentifier("navigation_bar_width", "dimen", "android");
                if (id > 0) {
                    int navigationBarWidth = r.getDimensionPixelSize(id);
                    localLayoutParams.x -= navigationBarWidth; // move overlay left the width of the navigation bar
                    localLayoutParams.width += navigationBarWidth * 2; // ensure overlay extends off the side of the screen by the width of the navigation bar
                }
            }
            windowManager.updateViewLayout(overlayView, localLayoutParams);
        }
    }

    /**
     * Compares class names against the services ActivityManager reports as running.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens InfoActivity on the entry chosen by the INDEX extra.
     */
    public void showInfoHelp() {
        Intent intent = new Intent(mActivity, InfoActivity.class);
        intent.putExtra("INDEX", 8);
        startActivity(intent);
    }

    /**
     * Returns null while the fragment is not added to an activity; callers pass the result
     * straight to setText or into string concatenation.
     */
    private String rString(int id) {
        return isAdded() ? mActivity.getResources().getString(id) : null;
    }
}
