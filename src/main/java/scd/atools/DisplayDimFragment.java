/*
 * Runs a settings screen for a full-screen black overlay window and owns that overlay as one
 * static view shared by every fragment instance, by DisplayDimService and by the static helpers.
 * The two sliders store alpha and dim values in the preferences and, while the overlay is
 * attached, push them into its window parameters at once. The action button starts or stops
 * DisplayDimService, or removes the overlay directly when no service holds it. attachDimFilter and
 * removeDimFilter announce start and stop through local broadcasts, which this fragment's receiver
 * turns into the button label. initialize must run after onActivityCreated has set mActivity and
 * mPrefs, because every view is found through the activity.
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
 * Dim Filter - a black overlay over the whole screen, the dim counterpart of DisplayFilterFragment.
 * It is shown by DisplayDimService or switched straight from the quick-launch notification.
 */

public class DisplayDimFragment extends Fragment {

    public static final String FRAGMENT_TAG = "DIM_FILTER";
    public static final String ACTION_DIMFILTER = "scd.atools.ACTION_DIMFILTER";
    /**
     * A stored true means the service notification stays visible. The checkbox shows the inverse,
     * so a checked box means the notification is hidden.
     */
    public static final String AT_DF_NOTIF = "AT_DF_notif";
    /**
     * The started and stopped actions are sent only through LocalBroadcastManager, so they reach
     * receivers inside this process and no others.
     */
    private static final String ACTION_DIMFILTER_STARTED = "scd.atools.ACTION_DIMFILTER_STARTED";
    private static final String ACTION_DIMFILTER_STOPPED = "scd.atools.ACTION_DIMFILTER_STOPPED";
    /**
     * Both values are stored as raw slider progress. The division by 100 and by 1.2 happens only
     * where they are written into window parameters.
     */
    private static final String AT_DF_ALPHA = "AT_DF_alpha";
    private static final String AT_DF_DIM = "AT_DF_dim";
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
     * A single overlay exists per process and is kept after removal so it can be reused. Its
     * attached state is therefore tested by a non-null parent, not by the field being non-null.
     */
    private static LinearLayout overlayView;
    private WindowManager windowManager;

    public DisplayDimFragment() {
    }

    public static DisplayDimFragment newInstance(int arg) {
        DisplayDimFragment fragment = new DisplayDimFragment();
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

    /**
     * The host must be a MainActivity, since the cast and the later bottom bar and action bar
     * calls depend on it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        mActivity.setTitle(R.string.app_name);
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mActivity.getSupportActionBar().setHomeAsUpIndicator(
                R.mipmap.ic_menu
        );
        mActivity.hideBottomBar();
        // The static helpers and DisplayDimService open this same preferences file, so values
        // written here are the ones they read.
        mPrefs = mActivity.getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);
        setHasOptionsMenu(true);
        initialize();
    }

    public void initialize() {
        setTitle(rString(R.string.df_title));

        // -1 marks a value that was never stored. The defaults of 20 and 0 written here match the
        // fallbacks in attachDimFilter, so both places agree before the first slider move.
        int alpha = mPrefs.getInt(AT_DF_ALPHA, -1);
        if (alpha < 0) {
            alpha = 20;
            mPrefs.edit().putInt(AT_DF_ALPHA, alpha).commit();
        }
        int dim = mPrefs.getInt(AT_DF_DIM, -1);
        if (dim < 0) {
            dim = 0;
            mPrefs.edit().putInt(AT_DF_DIM, dim).commit();
        }
        // The inversion maps a stored true (notification shown) to an unchecked box.
        boolean notif = !mPrefs.getBoolean(AT_DF_NOTIF, true);

        windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);

        // Lookup goes through the activity rather than mRootView. This works only once the
        // inflated layout is part of the activity's view hierarchy, which holds by
        // onActivityCreated.
        tvAlpha = (TextView) mActivity.findViewById(R.id.lightfilter_slider0_text);
        tvAlpha.setText(rString(R.string.lf_alpha) + "  " + alpha);
        tvDim = (TextView) mActivity.findViewById(R.id.lightfilter_slider1_text);
        tvDim.setText(rString(R.string.lf_dim) + "  " + dim);

        sbAlpha = (SeekBar) mActivity.findViewById(R.id.lightfilter_slider0);
        sbAlpha.setProgress(alpha);
        sbAlpha.setOnSeekBarChangeListener(slider0_Listener);
        sbDim = (SeekBar) mActivity.findViewById(R.id.lightfilter_slider1);
        sbDim.setProgress(dim);
        sbDim.setOnSeekBarChangeListener(slider1_Listener);

        cbNotif = (CheckBox) mActivity.findViewById(R.id.lightfilter_checkbox);
        cbNotif.setChecked(notif);
        cbNotif.setOnCheckedChangeListener(cb_Listener);

        tvAction = (TextView) mActivity.findViewById(R.id.lightfilter_action);
        tvAction.setOnClickListener(action_Listener);

        // Unlike the local started and stopped broadcasts, this is an ordinary broadcast, so it is
        // sent outside LocalBroadcastManager.
        if (mActivity.getIntent().getBooleanExtra("EXTRA_RESET", false)) {
            Intent intent = new Intent().setAction("scd.atools.ACTION_RESET");
            mActivity.sendBroadcast(intent);
        }

        // Registration here pairs with the unregister call in onDestroy. The receiver therefore
        // keeps updating the label for as long as the fragment exists, not only while it is
        // resumed.
        IntentFilter intentF = new IntentFilter();
        intentF.addAction(ACTION_DIMFILTER_STARTED);
        intentF.addAction(ACTION_DIMFILTER_STOPPED);
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mReceiver, intentF);

        // From API 33 posting notifications needs a runtime grant, and the service's foreground
        // notification depends on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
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
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The label is derived from the shared overlay itself, so it is correct even when the
        // service, the notification or switchDimFilter changed the overlay.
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
     * Runs only after initialize has set tvAction, because registration happens at the end of
     * initialize.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ((action != null) && action.equals(ACTION_DIMFILTER_STARTED)) {
                tvAction.setText(rString(R.string.lf_stop));
            }
            if ((action != null) && action.equals(ACTION_DIMFILTER_STOPPED)) {
                tvAction.setText(rString(R.string.lf_start));
            }
        }
    };

    /**
     * Every progress step is committed synchronously. Alpha is progress / 100 / 1.2: for example,
     * 60 gives 0.5 and 100 gives about 0.83.
     */
    private final SeekBar.OnSeekBarChangeListener slider0_Listener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mPrefs.edit().putInt(AT_DF_ALPHA, progress).commit();
            tvAlpha.setText(rString(R.string.lf_alpha) + "  " + progress);

            // When the overlay is detached, only the stored value changes, and the next
            // attachDimFilter reads it.
            if (overlayView != null && overlayView.getParent() != null) {
                WindowManager.LayoutParams layoutParms = (WindowManager.LayoutParams) overlayView.getLayoutParams();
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
     * dimAmount sets how strongly FLAG_DIM_BEHIND darkens whatever lies behind the overlay window.
     * It uses the same scaling as alpha, so 30 gives 0.25.
     */
    private final SeekBar.OnSeekBarChangeListener slider1_Listener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mPrefs.edit().putInt(AT_DF_DIM, progress).commit();
            tvDim.setText(rString(R.string.lf_dim) + "  " + progress);

            if (overlayView != null && overlayView.getParent() != null) {
                WindowManager.LayoutParams layoutParms = (WindowManager.LayoutParams) overlayView.getLayoutParams();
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

    private final CompoundButton.OnCheckedChangeListener cb_Listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Up to API 25 the notification is hidden by starting HideNotifService. Showing it
            // again restarts DisplayDimService so that onStartCommand posts the notification anew.
            // The preference is written on this path whatever the permission state.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                mPrefs.edit().putBoolean(AT_DF_NOTIF, !isChecked).commit();
                if (isServiceRunning(DisplayDimService.class)) {
                    if (isChecked) {
                        Intent hiddenIntent = new Intent(mActivity, HideNotifService.class);
                        hiddenIntent.putExtra("notification_to_hide_id", DisplayDimService.NOTIFICATION_ID);
                        mActivity.startService(hiddenIntent);
                    } else {
                        Intent intent = new Intent(mActivity, DisplayDimService.class);
                        mActivity.stopService(intent);
                        mActivity.startService(intent);
                    }
                }
            } else {
                // Without notification listener access the box is reset and access is requested,
                // and the early return skips the preference write. setChecked(false) calls this
                // listener again with false, and that second call stores the notification as
                // shown.
                if ((isChecked) && (!ActivityPerm.checkNotificationListenerPermission(mActivity))) {
                    buttonView.setChecked(false);
                    ActivityPerm.requestNotificationListenerPermission(mActivity, -1);
                    return;
                }
                mPrefs.edit().putBoolean(AT_DF_NOTIF, !isChecked).commit();
                if (isServiceRunning(DisplayDimService.class)) {
                    if (isChecked) {
                        // The notification filter receives the service's notification id either to
                        // hide it or to lift its snooze.
                        Intent intent = new Intent("scd.atools.ACTION_NOTIFICATION_FILTER");
                        intent.putExtra("notification_to_hide_id", DisplayDimService.NOTIFICATION_ID);
                        mActivity.sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent("scd.atools.ACTION_NOTIFICATION_FILTER");
                        intent.putExtra("notification_to_cancel_snooze_id", DisplayDimService.NOTIFICATION_ID);
                        mActivity.sendBroadcast(intent);
                    }
                }
            }
        }
    };

    /**
     * Both branches follow the same pattern. When the overlay is attached and the service runs,
     * stopping the service removes the overlay in its onDestroy; an overlay attached without the
     * service is removed directly.
     */
    private final View.OnClickListener action_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                if ((overlayView != null) && (overlayView.getParent() != null)) {
                    if (isServiceRunning(DisplayDimService.class)) {
                        Intent intent = new Intent(mActivity, DisplayDimService.class);
                        mActivity.stopService(intent);
                    } else
                        removeDimFilter(mActivity);
                } else {
                    // Without the overlay permission only the request is made, with request code
                    // Global.AT_DF_FLOAT_REQUEST, and nothing is started.
                    if (!ActivityPerm.checkDrawOverlaysPermission(mActivity)) {
                        ActivityPerm.requestDrawOverlaysPermission(mActivity, Global.AT_DF_FLOAT_REQUEST);
                    } else {
                        Intent intent = new Intent(mActivity, DisplayDimService.class);
                        mActivity.startService(intent);
                        // On this path the notification is hidden right after the service starts,
                        // when the stored preference says it should not show.
                        if (!mPrefs.getBoolean(AT_DF_NOTIF, true)) {
                            Intent hiddenIntent = new Intent(mActivity, HideNotifService.class);
                            hiddenIntent.putExtra("notification_to_hide_id", DisplayDimService.NOTIFICATION_ID);
                            mActivity.startService(hiddenIntent);
                        }
                    }
                }
            } else {
                if ((overlayView != null) && (overlayView.getParent() != null)) {
                    if (isServiceRunning(DisplayDimService.class)) {
                        Intent intent = new Intent(mActivity, DisplayDimService.class);
                        mActivity.stopService(intent);
                    } else
                        removeDimFilter(mActivity);
                } else {
                    if (!ActivityPerm.checkDrawOverlaysPermission(mActivity)) {
                        ActivityPerm.requestDrawOverlaysPermission(mActivity, Global.AT_DF_FLOAT_REQUEST);
                    } else {
                        Intent intent = new Intent(mActivity, DisplayDimService.class);
                        // From API 26 a background-started service must be a foreground one.
                        // DisplayDimService calls startForeground first thing in onStartCommand,
                        // which meets that requirement.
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
     * Only theme 1 gets a white icon. mutate keeps the tint from reaching other users of the same
     * drawable, and any failure, such as a missing item or icon, leaves the icon untinted.
     */
    public void applyMenuItemTint(Menu menu) {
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
     * Toggles the overlay without involving the service, so no foreground notification accompanies
     * it.
     */
    public static void switchDimFilter(Context context) {
        if ((overlayView != null) && (overlayView.getParent() != null)) {
            removeDimFilter(context);
        } else {
            attachDimFilter(context);
        }
    }

    /**
     * The stopped broadcast is sent even when nothing was attached, so any listening fragment
     * resets its label either way.
     */
    public static void removeDimFilter(Context context) {
        if ((overlayView != null) && (overlayView.getParent() != null)) {
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(overlayView);
        }
        Intent intentB = new Intent(ACTION_DIMFILTER_STOPPED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentB);
    }

    /**
     * Accepts any Context, including the service. When the overlay permission is missing it only
     * requests the permission, and nothing is attached.
     */
    public static void attachDimFilter(Context context) {
        if (!ActivityPerm.checkDrawOverlaysPermission(context))
            ActivityPerm.requestDrawOverlaysPermission(context, Global.AT_DF_FLOAT_REQUEST);
        else if ((overlayView == null) || (overlayView.getParent() == null)) {
            // The view is created once with an opaque black background. Its visibility then comes
            // entirely from the window alpha and dimAmount.
            if (overlayView == null) {
                overlayView = new LinearLayout(context);
                overlayView.setBackgroundColor(0xff000000);
            }
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
            // Before API 26 the older system overlay type is used, because
            // TYPE_APPLICATION_OVERLAY exists only from API 26.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            // The not-focusable, not-touchable and not-touch-modal flags let all input pass
            // through to the apps below. The layout flags let the window reach past the screen
            // edges.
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
            localLayoutParams.x = 0;
            localLayoutParams.y = 0;
            localLayoutParams.width = displayMetrics.widthPixels;
            localLayoutParams.height = displayMetrics.heightPixels;
            localLayoutParams.gravity = Gravity.START | Gravity.TOP;
            Resources r = context.getResources();
            // The window is grown past both ends by the navigation bar size so the bar is covered
            // too. For example, a 2400-pixel-high portrait screen with a 126-pixel bar gives y =
            // -126 and height = 2652. getIdentifier returns 0 when the system resource is absent,
            // and then no extension is made.
            if (r.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                int id = r.getIdentifier("navigation_bar_height", "dimen", "android");
                if (id > 0) {
                    int navigationBarHeight = r.getDimensionPixelSize(id);
                    localLayoutParams.y -= navigationBarHeight;
                    localLayoutParams.height += navigationBarHeight * 2;
                }
            } else {
                int id = r.getIdentifier("navigation_bar_width", "dimen", "android");
                if (id > 0) {
                    int navigationBarWidth = r.getDimensionPixelSize(id);
                    localLayoutParams.x -= navigationBarWidth;
                    localLayoutParams.width += navigationBarWidth * 2;
                }
            }
            final SharedPreferences prefs = context.getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);
            // The fallbacks 20 and 0 match the defaults that initialize stores.
            int alpha = prefs.getInt(AT_DF_ALPHA, 20);
            int dim = prefs.getInt(AT_DF_DIM, 0);
            localLayoutParams.alpha = alpha / 100.0f / 1.2f;
            localLayoutParams.dimAmount = dim / 100.0f / 1.2f;
            // The started broadcast follows addView, so a receiver that relabels the button sees
            // the overlay already attached.
            windowManager.addView(overlayView, localLayoutParams);
            Intent intentB = new Intent(ACTION_DIMFILTER_STARTED);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intentB);
        }
    }

    /**
     * Recomputes only the geometry for the current orientation, the same way attachDimFilter does.
     * The alpha and dimAmount already in the overlay's parameters are kept, and a detached overlay
     * is left alone.
     */
    public static void resizeDimFilter(Context context) {
        if ((overlayView != null) && (overlayView.getParent() != null)) {
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
            final WindowManager.LayoutParams localLayoutParams = (WindowManager.LayoutParams) overlayView.getLayoutParams();
            localLayoutParams.x = 0;
            localLayoutParams.y = 0;
            localLayoutParams.width = displayMetrics.widthPixels;
            localLayoutParams.height = displayMetrics.heightPixels;
            Resources r = context.getResources();
            if (r.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                int id = r.getIdentifier("navigation_bar_height", "dimen", "android");
                if (id > 0) {
                    int navigationBarHeight = r.getDimensionPixelSize(id);
                    localLayoutParams.y -= navigationBarHeight;
                    localLayoutParams.height += navigationBarHeight * 2;
                }
            } else {
                int id = r.getIdentifier("navigation_bar_width", "dimen", "android");
                if (id > 0) {
                    int navigationBarWidth = r.getDimensionPixelSize(id);
                    localLayoutParams.x -= navigationBarWidth;
                    localLayoutParams.width += navigationBarWidth * 2;
                }
            }
            windowManager.updateViewLayout(overlayView, localLayoutParams);
        }
    }

    /**
     * Matches running services by class name. Since API 26 getRunningServices still reports the
     * caller's own services, which is all this check needs.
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

    public void showInfoHelp() {
        Intent intent = new Intent(mActivity, InfoActivity.class);
        intent.putExtra("INDEX", 8);
        startActivity(intent);
    }

    /**
     * Returns null while the fragment is not added to an activity, instead of looking up a
     * resource through it.
     */
    private String rString(int id) {
        return isAdded() ? mActivity.getResources().getString(id) : null;
    }
}
