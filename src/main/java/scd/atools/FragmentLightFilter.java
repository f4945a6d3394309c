/*
 * Shows and hides a full-screen, tinted, translucent overlay window that the user can adjust from
 * this screen. Two sliders set the overlay's alpha and dim-behind amount. They save their values
 * to shared preferences and apply them live while the overlay is attached. The overlay view sits
 * in a static field, so the static helpers (switch, attach, remove, resize) act on the same window
 * from any Context. Throughout the code, the overlay counts as showing when that view is non-null
 * and has a parent. The attach and remove helpers send local started and stopped broadcasts, and
 * the fragment's receiver uses them to flip the start/stop label. The start button checks for
 * overlay permission and then starts LightFilterService. On Android 7.1 and lower it uses a plain
 * start; on later versions it starts a foreground service.
 */
package scd.atools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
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

import java.util.List;

import scd.atools.floating.HideNotifService;

public class FragmentLightFilter extends Fragment {
	private View mRootView;
	private SharedPreferences prefs;
	/**
	 * Static, so the window added by attachLightFilter outlives any one fragment instance. The
	 * view is created once and reused on every attach.
	 */
	private static LinearLayout overlayView = null;
	private WindowManager wm;
	private TextView tvAlpha, tvDim, tvAction;
	private SeekBar sbAlpha, sbDim;
	private CheckBox cbNotif;

	public static final String ACTION_LIGHTFILTER = "scd.atools.ACTION_LIGHTFILTER";
	/**
	 * Sent through LocalBroadcastManager by attachLightFilter and removeLightFilter, and handled
	 * by mReceiver to keep the action label in step with the overlay.
	 */
	private static final String ACTION_LIGHTFILTER_STARTED = "scd.atools.ACTION_LIGHTFILTER_STARTED";
	private static final String ACTION_LIGHTFILTER_STOPPED = "scd.atools.ACTION_LIGHTFILTER_STOPPED";

	/**
	 * Stores "show notification" and defaults to true when absent, so the hide checkbox starts
	 * unchecked.
	 */
	public static final String AT_LF_NOTIF = "AT_LF_notif";
	private static final String AT_LF_ALPHA = "AT_LF_alpha";
	private static final String AT_LF_DIM = "AT_LF_dim";

	private ActivityMain activityMain;

	public static FragmentLightFilter newInstance() {
		FragmentLightFilter fragment = new FragmentLightFilter();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be ActivityMain, or this cast throws on attach.
		activityMain = (ActivityMain) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_lightfilter, container, false);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This is the same preference file that attachLightFilter opens from its own Context, so
		// the values saved here are the ones the overlay reads.
		prefs = activityMain.getSharedPreferences("AT_preferences", Context.MODE_PRIVATE);
		initialize();
		setHasOptionsMenu(false); // set to false if your fragment DOES NOT handle the menu items
	}

	public void initialize() {
		activityMain.expandToolbar();
		activityMain.hideSearchbox();
		activityMain.collapseFabMenu();
		activityMain.hideFabMenu();
		activityMain.hideFabSingle();
		activityMain.hideBottomBar();
		activityMain.allowToolbarScroll(true);

		setTitle(rString(R.string.at_lf_title));

		// The value -1 marks an absent key. The defaults written here (alpha 20, dim 0) match the
		// fallbacks in attachLightFilter, so both paths agree from the first run.
		int alpha = prefs.getInt(AT_LF_ALPHA, -1);
		if (alpha < 0) {
			prefs.edit().putInt(AT_LF_ALPHA, 20).commit();
			alpha = 20;
		}
		int dim = prefs.getInt(AT_LF_DIM, -1);
		if (dim < 0) {
			prefs.edit().putInt(AT_LF_DIM, 0).commit();
			dim = 0;
		}
		// the checkbox means "hide notification", the preference means "show notification"
		boolean noNotif = prefs.getBoolean(AT_LF_NOTIF, true) == false;

		wm = (WindowManager) activityMain.getSystemService(Context.WINDOW_SERVICE);

		// Views are looked up on the activity, not mRootView, so the inflated layout must already
		// be in the activity's hierarchy, which holds by onActivityCreated.
		tvAlpha = (TextView) activityMain.findViewById(R.id.lightfilter_slider0_text);
		tvAlpha.setText(rString(R.string.at_lf_alpha) + "  " + alpha);
		tvDim = (TextView) activityMain.findViewById(R.id.lightfilter_slider1_text);
		tvDim.setText(rString(R.string.at_lf_dim) + "  " + dim);

		sbAlpha = (SeekBar) activityMain.findViewById(R.id.lightfilter_slider0);
		// Progress is restored before the listener is attached, so loading the saved value causes
		// no preference write or overlay update.
		sbAlpha.setProgress(alpha);
		sbAlpha.setOnSeekBarChangeListener(slider0_Listener);
		sbDim = (SeekBar) activityMain.findViewById(R.id.lightfilter_slider1);
		sbDim.setProgress(dim);
		sbDim.setOnSeekBarChangeListener(slider1_Listener);

		cbNotif = (CheckBox) activityMain.findViewById(R.id.lightfilter_checkbox);
		// The checked state is also set before cb_Listener is attached, so restoring it cannot
		// trigger a permission request or service start.
		cbNotif.setChecked(noNotif);
		cbNotif.setOnCheckedChangeListener(cb_Listener);
		
		tvAction = (TextView) activityMain.findViewById(R.id.lightfilter_action);
		tvAction.setOnClickListener(action_Listener);
		
		// Sent with the activity's sendBroadcast, not the local manager, so receivers outside this
		// fragment's local scope can get it.
		if (activityMain.getIntent().getBooleanExtra("EXTRA_RESET", false) == true) {
			Intent resetIntent = new Intent().setAction("scd.atools.ACTION_RESET");
			activityMain.sendBroadcast(resetIntent);
		}			

		IntentFilter iff = new IntentFilter();
		iff.addAction(ACTION_LIGHTFILTER_STARTED);
		iff.addAction(ACTION_LIGHTFILTER_STOPPED);
		// Registered on each initialize and removed in onDestroy.
		LocalBroadcastManager.getInstance(activityMain).registerReceiver(mReceiver, iff);
	}

	public void setTitle(String title) {
		activityMain.setTitle(title);
	}

	@Override
	public void onDestroy() {

		if (mReceiver != null) {
			LocalBroadcastManager.getInstance(activityMain).unregisterReceiver(mReceiver);
		}

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The label comes from the live overlay state, since the filter may have been toggled
		// through the static helpers while this screen was away.
		if (overlayView != null && overlayView.getParent() != null) {
			tvAction.setText(rString(R.string.at_lf_stop));
		} else {
			tvAction.setText(rString(R.string.at_lf_start));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		} else {
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	private String rString(int res) {
		return getResources().getString(res);
	}

	/**
	 * Drives the overlay window's alpha.
	 */
	private SeekBar.OnSeekBarChangeListener slider0_Listener = new SeekBar.OnSeekBarChangeListener() {

		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onProgressChanged(SeekBar seekBar, int progressLevel, boolean arg) {

			// Each progress step is committed at once, so attachLightFilter always reads the
			// latest value.
			prefs.edit().putInt(AT_LF_ALPHA, progressLevel).commit();
			tvAlpha.setText(rString(R.string.at_lf_alpha) + "  " + progressLevel);
			if (overlayView != null && overlayView.getParent() != null) {
				WindowManager.LayoutParams lp = (WindowManager.LayoutParams) overlayView.getLayoutParams();
				// Progress is scaled to a fraction and then divided by 1.2. For example, 60 gives
				// 0.6 / 1.2 = 0.5, and 100 gives about 0.83.
				lp.alpha = (progressLevel / 100.0f) / 1.2f;
				wm.updateViewLayout(overlayView, lp);
			}
		}
	};

	/**
	 * Drives the dim applied behind the overlay.
	 */
	private SeekBar.OnSeekBarChangeListener slider1_Listener = new SeekBar.OnSeekBarChangeListener() {

		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onProgressChanged(SeekBar seekBar, int progressLevel, boolean arg) {

			prefs.edit().putInt(AT_LF_DIM, progressLevel).commit();
			tvDim.setText(rString(R.string.at_lf_dim) + "  " + progressLevel);
			if (overlayView != null && overlayView.getParent() != null) {
				WindowManager.LayoutParams lp = (WindowManager.LayoutParams) overlayView.getLayoutParams();
				// This takes effect because attachLightFilter sets FLAG_DIM_BEHIND. It uses the
				// same scaling as alpha, so 30 gives 0.3 / 1.2 = 0.25.
				lp.dimAmount = (progressLevel / 100.0f) / 1.2f;
				wm.updateViewLayout(overlayView, lp);
			}
		}
	};

	/**
	 * Checked means hide the notification, so the preference always stores the negation of
	 * isChecked.
	 */
	private CompoundButton.OnCheckedChangeListener cb_Listener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			// On Android 7.1 and lower, hiding starts HideNotifService with the notification id.
			// Unchecking restarts LightFilterService by stopping and then starting it. Both
			// actions happen only while that service is running.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
				prefs.edit().putBoolean(AT_LF_NOTIF, isChecked == false).commit();
				if (isServiceRunning(LightFilterService.class)) {
					if (isChecked) {
						Intent intent = new Intent(activityMain, HideNotifService.class);
						intent.putExtra("notification_to_hide_id", 1110);
						activityMain.startService(intent);
					} else {
						Intent intent = new Intent(activityMain, LightFilterService.class);
						activityMain.stopService(intent);
						activityMain.startService(intent);
					}
				}
			} else {
				if (isChecked) {
					// On later versions, hiding needs notification listener access. Without it,
					// the box is reverted and access is requested. The setChecked(false) re-enters
					// this listener with isChecked false, which takes the outer else branch and
					// stores "show notification".
					if (ActivityPerm.checkNotificationListenerPermission(activityMain) == false) {
						buttonView.setChecked(false);
						ActivityPerm.requestNotificationListenerPermission(activityMain, -1);
					} else {
						prefs.edit().putBoolean(AT_LF_NOTIF, isChecked == false).commit();
						if (isServiceRunning(LightFilterService.class)) {
							if (isChecked) {
								// On these versions, the hide request goes out as a broadcast
								// carrying the notification id rather than a service start.
								Intent intent = new Intent("scd.atools.ACTION_NOTIFICATION_FILTER");
								intent.putExtra("notification_to_hide_id", 1110);
								activityMain.sendBroadcast(intent);
							}
						}
					}
				} else {
					prefs.edit().putBoolean(AT_LF_NOTIF, isChecked == false).commit();
					if (isServiceRunning(LightFilterService.class)) {
						if (isChecked) {
							Intent intent = new Intent("scd.atools.ACTION_NOTIFICATION_FILTER");
							intent.putExtra("notification_to_hide_id", 1110);
							activityMain.sendBroadcast(intent);
						}
					}
				}
			}
		}
	};

	/**
	 * The start/stop button. Its branch depends on whether the overlay is showing and, when
	 * starting, on the Android version.
	 */
	private final View.OnClickListener action_Listener = new View.OnClickListener() {
		public void onClick(View v) {

			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) { 
				// While the overlay is showing, a running LightFilterService is stopped. Otherwise
				// the overlay is removed directly, which also sends the stopped broadcast.
				if (overlayView != null && overlayView.getParent() != null) {
					if (isServiceRunning(LightFilterService.class)) {
						Intent intent = new Intent(activityMain, LightFilterService.class);
						activityMain.stopService(intent);
					} else {
						removeLightFilter(activityMain);
					}
				} else {
					// Without overlay permission, the click only requests it, and nothing is
					// started.
					if (ActivityPerm.checkDrawOverlaysPermission(activityMain) == false) {
						ActivityPerm.requestDrawOverlaysPermission(activityMain, 10070);
					} else {
						Intent lServiceIntent = new Intent(activityMain, LightFilterService.class);
						activityMain.startService(lServiceIntent);
						// On these versions, hiding is applied right at start when the preference
						// says not to show the notification.
						if (prefs.getBoolean(AT_LF_NOTIF, true) == false) {
							Intent intent = new Intent(activityMain, HideNotifService.class);
							intent.putExtra("notification_to_hide_id", 1110);
							activityMain.startService(intent);
						}
					}
				}
			} else {

				if (overlayView != null && overlayView.getParent() != null) {
					if (isServiceRunning(LightFilterService.class)) {
						Intent intent = new Intent(activityMain, LightFilterService.class);
						activityMain.stopService(intent);
					} else {
						removeLightFilter(activityMain);
					}
				} else {
					if (ActivityPerm.checkDrawOverlaysPermission(activityMain) == false) {
						ActivityPerm.requestDrawOverlaysPermission(activityMain, 10070);
					} else { 
						Intent serviceIntent = new Intent(activityMain, LightFilterService.class);
						// This branch runs only above Android 7.1, so startForegroundService is
						// available here.
						activityMain.startForegroundService(serviceIntent);
					}
				}


			}
		}
	};

	/**
	 * Keeps the action label in step with the local broadcasts from attachLightFilter and
	 * removeLightFilter.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_LIGHTFILTER_STARTED)) {
				tvAction.setText(rString(R.string.at_lf_stop));
			}
			if (action != null && action.equals(ACTION_LIGHTFILTER_STOPPED)) {
				tvAction.setText(rString(R.string.at_lf_start));
			}
		}
	};
	
	/**
	 * Scans the services that ActivityManager reports, with Integer.MAX_VALUE as the limit, and
	 * matches them by fully qualified class name.
	 */
	private boolean isServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) activityMain.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	/**
	 * Toggles the overlay using the same parent test as the rest of the class.
	 */
	public static void switchLightFilter(Context context) {
		if (overlayView != null && overlayView.getParent() != null) {
			removeLightFilter(context);
		} else {
			attachLightFilter(context);
		}
	}

	/**
	 * The stopped broadcast is sent even when nothing was attached, so listeners still reset to
	 * the start label.
	 */
	public static void removeLightFilter(Context context) {

		if (overlayView != null && overlayView.getParent() != null) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(overlayView);
		}
		Intent intent = new Intent(ACTION_LIGHTFILTER_STOPPED);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

	}

	@SuppressLint("InlinedApi")
	public static void attachLightFilter(Context context) {

		// Without overlay permission, the request is made, nothing is added, and no started
		// broadcast is sent.
		if (ActivityPerm.checkDrawOverlaysPermission(context) == false) {
			ActivityPerm.requestDrawOverlaysPermission(context, 10070);
		} else {
			// The view is built with the first caller's Context and reused on every later attach.
			if (overlayView == null) {
				overlayView = new LinearLayout(context);
				overlayView.setBackgroundColor(0xff402000);
			}

			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getRealMetrics(metrics); // includes nav bar
															// width/height

			final int layoutParamsType;
			// Android 8 and later need TYPE_APPLICATION_OVERLAY; older versions use
			// TYPE_SYSTEM_OVERLAY.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				layoutParamsType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			} else {
				layoutParamsType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
			}
			// The not-focusable and not-touchable flags let input pass through to the apps
			// beneath. FLAG_DIM_BEHIND makes dimAmount apply. The layout-in-screen and no-limits
			// flags let the window extend past the display edges, as the offsets below need.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(layoutParamsType,
					WindowManager.LayoutParams.FLAG_DIM_BEHIND |
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					PixelFormat.TRANSLUCENT);
			lp.x = 0;
			lp.y = 0;
			lp.width = metrics.widthPixels;
			lp.height = metrics.heightPixels;
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			Resources resources = context.getResources();
			// The window is grown by the navigation bar size on both ends of the relevant axis. In
			// portrait, with a height of 1920 and a bar of 144, y becomes -144 and the height
			// 2208, so the window spans -144 to 2064. Landscape does the same along x using the
			// bar width.
			if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
				if (id > 0) {
					int nbh = resources.getDimensionPixelSize(id);
					lp.y -= nbh;
					lp.height += 2 * nbh;
				}
			} else {
				int id = resources.getIdentifier("navigation_bar_width", "dimen", "android");
				if (id > 0) {
					int nbw = resources.getDimensionPixelSize(id);
					lp.x -= nbw;
					lp.width += 2 * nbw;
				}
			}

			SharedPreferences sp = context.getSharedPreferences("AT_preferences", Context.MODE_PRIVATE);
			// These fallbacks match the defaults that initialize writes.
			int alpha = sp.getInt(AT_LF_ALPHA, 20);
			int dim = sp.getInt(AT_LF_DIM, 0);
			lp.alpha = (alpha / 100.0f) / 1.2f;
			lp.dimAmount = (dim / 100.0f) / 1.2f;

			wm.addView(overlayView, lp);

			Intent intent = new Intent(ACTION_LIGHTFILTER_STARTED);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

		}
	}

	/**
	 * Recomputes position and size for the current display and orientation, and does nothing while
	 * the overlay is not showing.
	 */
	public static void resizeLightFilter(Context context) {

		if (overlayView != null && overlayView.getParent() != null) {

			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getRealMetrics(metrics); // includes nav bar
															// width/height

			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) overlayView.getLayoutParams();
			// The existing params are reused, so alpha, dim, flags and type are kept. Only the
			// origin and size are reset before the navigation bar adjustment is repeated.
			lp.x = 0;
			lp.y = 0;
			lp.width = metrics.widthPixels;
			lp.height = metrics.heightPixels;
			Resources resources = context.getResources();
			if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
				if (id > 0) {
					int nbh = resources.getDimensionPixelSize(id);
					lp.y -= nbh;
					lp.height += 2 * nbh;
				}
			} else {
				int id = resources.getIdentifier("navigation_bar_width", "dimen", "android");
				if (id > 0) {
					int nbw = resources.getDimensionPixelSize(id);
					lp.x -= nbw;
					lp.width += 2 * nbw;
				}
			}

			wm.updateViewLayout(overlayView, lp);
		}
	}
}
