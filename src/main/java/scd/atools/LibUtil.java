/*
 * Static helpers for an Android app's UI and system queries: screen and bar measurements, soft
 * keyboard control, view snapshots, storage volume listing, RAM figures, installed and boot-start
 * app listings, service checks and message dialogs. Every method is stateless and reads everything
 * from the Context, Activity or PackageManager it is given. Volume and app listings build
 * VolumeItem and AppItem objects field by field. Failures while probing sizes, labels or receivers
 * are swallowed, so callers get partial results instead of exceptions.
 */
package scd.atools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class LibUtil {

	public static boolean isUsbDeviceAttached(Context context) {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// Any attached USB device counts, whether or not it carries a mountable volume.
		if (manager.getDeviceList().isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only checks that some network is active; a null result (no active network) gives false.
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null) {
            return false;
		} else {
            return true;
		}
	}

	public static boolean showKeyboard(Context context, View view) {
		InputMethodManager imm =
			(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT is a soft request, so the returned boolean reports whether the input
		// method accepted it.
		return imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static boolean hideKeyboard(Context context, View view) {
		InputMethodManager imm =
			(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The request uses the view's window token, so the view must be attached to a window for
		// the hide to act.
		return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static int dipToPix(Context context, int dip) {
		Resources r = context.getResources();
		float scale = r.getDisplayMetrics().density;
		// The cast truncates toward zero: at density 1.5, 3 dip gives 4.5 and returns 4.
		return (int) ((float) dip * scale);
	}

	public static int pixToDip(Context context, int pix) {
		Resources r = context.getResources();
		float scale = r.getDisplayMetrics().density;
		// This is the inverse of dipToPix and also truncates: at density 2.0, 7 px gives 3.5 and
		// returns 3.
		return (int) ((float) pix / scale);
	}

	public static int getStatusBarHeight(Context context) {
		Resources r = context.getResources();
		// The platform dimen is looked up by name; an id of 0 means no such resource, and the
		// method then returns 0.
		int id = r.getIdentifier("status_bar_height", "dimen", "android");
		if (id > 0) {
			return r.getDimensionPixelSize(id);
		} else {
			return 0;
		}
	}

	public static int getToolbarHeight(Context context) {
        Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        int height = (int) a.getDimension(0, 0);
        // The TypedArray is recycled once the value is read; a missing attribute gives the default
        // 0.
        a.recycle();
        return height;
	}

	public static int getNavBarHeight(Context context) {
		Resources r = context.getResources();
		final String resIdName;
		// In portrait the bar sits at the bottom, so its height is wanted. In landscape, large
		// screens keep the bar at the bottom with a landscape height, while smaller screens move
		// it to the side, so its width is read instead.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			resIdName = "navigation_bar_height";
		} else {
			final boolean isLarge = (context.getResources().getConfiguration().screenLayout &
									 Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
			if (isLarge) {
				resIdName = "navigation_bar_height_landscape";
			} else {
				resIdName = "navigation_bar_width";
			}
		}
		int id = r.getIdentifier(resIdName, "dimen", "android");
		if (id > 0) {
			return r.getDimensionPixelSize(id);
		} else {
			return 0;
		}
	}

	public static void applyInsets(Activity act, int id) {
		// The view's margins are replaced by the system bar insets each time insets are
		// dispatched. Its layout params must be MarginLayoutParams or the cast fails. Returning
		// CONSUMED stops the insets from reaching the view's children.
		ViewCompat.setOnApplyWindowInsetsListener(act.findViewById(id), (v, insets) -> {
			Insets ins = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			params.setMargins(ins.left, ins.top, ins.right, ins.bottom);
			v.setLayoutParams(params);
			return WindowInsetsCompat.CONSUMED;
		});
	}

	public static View getViewSnapshotView(Context ctx, View v) {
		View view = new View(ctx);
		// The placeholder gets the source's current size as layout params and the snapshot as
		// background, so it can stand in for the source in a layout.
		view.setLayoutParams(new ViewGroup.LayoutParams(v.getWidth(), v.getHeight()));
		view.setBackground(getViewSnapshot(ctx, v));
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Bounds come from the source view's measured size, not from the placeholder's own
		// measurement.
		view.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		return view;
	}

	public static Drawable getViewSnapshot(Context ctx, View v) {
		v.setDrawingCacheEnabled(true);
		v.buildDrawingCache();
		// The drawing cache is built on demand here, so the view needs a non-zero laid-out size.
		Bitmap bitmap = v.getDrawingCache();
		// A new bitmap is taken from the full cache area before the cache is destroyed, and the
		// drawable is built from that bitmap.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
		v.destroyDrawingCache();
		return new BitmapDrawable(ctx.getResources(), bitmap);
	}

	/**
	 * Round off fractional number
	 */
    public static double round(double value, int places) {
        // Scales, rounds half up and scales back: 3.14159 with 2 places gives 314.159, then 314,
        // then 3.14. Negative places round to tens and above: 1234 with -1 gives 1230.
        final double pow = Math.pow(10, places);
        return Math.round(value * pow) / pow;
    }

    public static float round(float value, int places) {
        // Same steps in float precision. Math.round(float) returns an int, so scaled values beyond
        // the int range are clamped.
        final float pow = (float) Math.pow(10, places);
        return Math.round(value * pow) / pow;
    }

	/**
	 * milli sec >> {h m s}ms
	 *
	 */
	public static String millisToHMS(long millis) {
		// Whole seconds only, and hours wrap at 24. For 3725000 ms: time 3725, sec 5, min 2, hour
		// 1, giving "1h 2m 5s".
		long time = millis / 1000;
		int sec = (int) (time % 60);
		int min = (int) ((time / 60) % 60);
		int hour = (int) ((time / 3600) % 24);
		String str;
		str = (hour > 0 ? hour + "h " : "") +
			  (min > 0 ? min + "m " : "") +
			  (sec > 0 ? sec + "s" : (hour > 0 || min > 0 ? "" : millis + "ms"));
		return (str);
	}

	/**
	 * Get all volume information.
	 *
	 */
	public static ArrayList<VolumeItem> getVolumeInfo(Context context, boolean showRoot) {
		ArrayList<VolumeItem> volList = new ArrayList<VolumeItem>();
		// Add volume "Root"
		if (showRoot) {
			VolumeItem v = new VolumeItem();
			v.path = "/";
			v.id = "Root";
			v.name = context.getResources().getString(R.string.selector_root);
			try {
				// Sizes for the root entry come from the system root directory, while its path is
				// "/". If StatFs fails, totalSize and freeSpace keep their defaults.
				String s = Environment.getRootDirectory().getAbsolutePath();
				StatFs stat = new StatFs(s);
				long blocks = stat.getBlockSizeLong();
				v.totalSize = blocks * stat.getBlockCountLong();
				v.freeSpace = blocks * stat.getAvailableBlocksLong();
			} catch(Exception e) {
			}
			volList.add(v);
		}
		// Add volume "Internal", "SDCard", "USB"
		if (Build.VERSION.SDK_INT <= 23) {   // 23=M
			// Up to API 23, each volume's role follows its list position: index 0 is primary
			// internal storage, index 1 the SD card and every later index USB.
			ArrayList<String> list = LibFile.getExternalStorageDirectories(context);
			for (int i = 0; i < list.size(); i++) {
				VolumeItem v = new VolumeItem();
				v.path = list.get(i);
				v.rootTreeUri = LibFile.findTreeUriFromFilePath(context, v.path);
				v.id = i == 0 ? "Internal" : (i == 1 ? "SDCard" : "USB");
				v.name = i == 0 ? context.getResources().getString(R.string.selector_primary) :
					(i == 1 ? context.getResources().getString(R.string.selector_sdcard) :
					 context.getResources().getString(R.string.selector_usb));
				v.isPrimary = i == 0 ? true : false;
				v.isRemovable = i > 0 ? true : false;  // sdcard,usb
				v.isUsb = i > 1 ? true : false;        // usb
				try {
					StatFs stat = new StatFs(v.path);
					long blocks = stat.getBlockSizeLong();
					v.totalSize = blocks * stat.getBlockCountLong();
					v.freeSpace = blocks * stat.getAvailableBlocksLong();
				} catch(Exception e) {
				}
				volList.add(v);
			}
		} else {
			// From API 24, getStorageVolumes is used. isUsbExist records whether any listed volume
			// looked like USB, for the fallback below.
			boolean isUsbExist = false;
			StorageManager sm =
				(StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			List<StorageVolume> volumes = sm.getStorageVolumes();
			for (StorageVolume volume : volumes) {
				VolumeItem v = new VolumeItem();
				v.storageVolume = volume;
				v.state = v.storageVolume.getState();
				// Volumes that are removed, unmounted or ejecting are skipped, because they have
				// no usable path or sizes.
				if ("removed".equals(v.state) || 
					"unmounted".equals(v.state) ||
					"ejecting".equals(v.state)) {
					continue;  // ejected sdcard/usb
				}
				v.path = LibFile.getVolumePath(v.storageVolume);
				v.id = v.storageVolume.getUuid();
				v.name = v.storageVolume.getDescription(context);
				v.rootTreeUri = LibFile.getRootTreeUriFromVolumeId(v.id);
				v.isEmulated = v.storageVolume.isEmulated();
				v.isPrimary = v.storageVolume.isPrimary();
				v.isRemovable = v.storageVolume.isRemovable();  // sdcard,usb
            	// USB is detected only by "USB" appearing in the volume's description text.
            	v.isUsb = v.name.contains("USB");
            	isUsbExist = isUsbExist || v.isUsb;
				try {
					StatFs stat = new StatFs(v.path);
					long blocks = stat.getBlockSizeLong();
					v.totalSize = blocks * stat.getBlockCountLong();
					v.freeSpace = blocks * stat.getAvailableBlocksLong();
				} catch(Exception e) {
				}
				volList.add(v);
			}
			// USB device is attached but no USB volume was listed
			if ((!isUsbExist) && isUsbDeviceAttached(context)) {
				String[] path_name = LibFile.getUsbVolumeInfo(context);
				if (path_name != null) {
					VolumeItem v = new VolumeItem();
					v.path = path_name[0];
					// The id is the path's last name plus ":", and the same id is used to look up
					// the root tree Uri.
					v.id = LibFile.nameOnly(v.path) + ":";
					v.rootTreeUri = LibFile.getRootTreeUriFromVolumeId(v.id);
					v.name = path_name[1];
					v.isRemovable = true;
					v.isUsb = true;
					volList.add(v);
				}
			}
		}
		return (volList);
	}

	public static long[] getRamInfo(Activity act) {
		ActivityManager actManager =
			(ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memory);
		// getMemoryClass is in megabytes, so it is multiplied with long literals to avoid int
		// overflow: 256 becomes 268435456 bytes.
		long appHeap = actManager.getMemoryClass() * 1024L * 1024L;
		// The order is fixed, and callers index the array by it: total RAM, available RAM,
		// low-memory threshold, per-app heap limit, all in bytes.
		long[] sizes = {memory.totalMem, memory.availMem, memory.threshold, appHeap};
		return (sizes);
	}

	public static AppItem [] getInstalledApkInfo(Context ctx, String [] excls) {
		PackageManager pm = ctx.getPackageManager();
		List<ApplicationInfo> appList = pm.getInstalledApplications(0);
		ArrayList<AppItem> targetList = new ArrayList<AppItem>();
		AppItem app;
		for (ApplicationInfo ai : appList) {
			try {
				// Any exception while filling one app, such as when reading its label, drops only
				// that app.
				app = new AppItem();
				app.apkPath = ai.sourceDir;
				app.pkgName = ai.packageName;
				app.dataDir = ai.dataDir;
				app.appName = pm.getApplicationLabel(ai).toString();
				app.isSystemApp = isSystemApp(ai);
				targetList.add(app);
			} catch (Exception e) {
			}
		}
		if (excls != null) {
			// Removal works on a clone, so the list being iterated is not changed during the loop
			// and no ConcurrentModificationException is raised.
			ArrayList<AppItem> tmpList = (ArrayList<AppItem>) targetList.clone();
			List<String> exclList = new ArrayList<String>(Arrays.asList(excls));
			for (AppItem ai : targetList) {
				if (exclList.contains(ai.pkgName)) {
					tmpList.remove(ai);
				}
			}
			targetList = tmpList;
		}
		AppItem[] appInfoList = targetList.toArray(new AppItem[0]);
		// Results are ordered by label, ignoring case.
		Arrays.sort(appInfoList, new Comparator<AppItem>(){
				public int compare(AppItem actLeft, AppItem actRight){
					return (actLeft.appName.compareToIgnoreCase(actRight.appName));
				}
			});
		return (appInfoList);
	}

	/**
	 * Get boot start apps.
	 *
	 * @param  ctx
	 * @param  excls  exclude packages array[]
	 * @return AppItem[]
	 */
	public static AppItem [] getAutostartAppsInfo(Context ctx, String [] excls) {
		PackageManager pm = ctx.getPackageManager();
		ArrayList<AppItem> targetList = new ArrayList<AppItem>();
		AppItem app;
		try {
			// GET_DISABLED_COMPONENTS also returns boot receivers that are currently disabled, so
			// they can be listed and toggled.
			List<ResolveInfo> receivers =
				pm.queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED),
										   PackageManager.GET_RECEIVERS | PackageManager.GET_DISABLED_COMPONENTS );
			ArrayList<String> systemApps = new ArrayList<String>(); 
			String result = LibFile.rtExec("pm list packages -s");
			String lines[] = result.split("\n");
			// If the first shell attempt reports LibFile.ERR, the command is retried with the
			// vendor and system library paths set.
			if (lines[0].equals(LibFile.ERR)) {
				result = LibFile.rtExec("LD_LIBRARY_PATH=/vendor/lib:/system/lib pm list packages -s");
				lines = result.split("\n");
			}
			for (String line : lines) {
				// Lines of the form "package:com.example" keep the text after the colon. A line
				// with no colon is kept whole, since indexOf returns -1.
				systemApps.add(line.substring(line.indexOf(":") + 1));
			}
			if (receivers != null) {
				// There is one entry per boot receiver, so a package with several receivers
				// appears several times.
				for (ResolveInfo reInfo : receivers) {
					ActivityInfo ai = reInfo.activityInfo;
					app = new AppItem();
					app.pkgName = ai.packageName;
					app.apkPath = ai.applicationInfo.sourceDir;
					app.dataDir = ai.applicationInfo.dataDir;
					app.appName = pm.getApplicationLabel(ai.applicationInfo).toString();
					app.isSystemApp = isSystemApp(ai.applicationInfo);
					app.componentName = ai.name;
					// The short id is the text after the last dot: "com.x.BootReceiver" gives
					// "BootReceiver", and a name with no dot is kept whole.
					app.componentId = app.componentName.substring(app.componentName.lastIndexOf(".") + 1);
					app.defEnabled = ai.enabled;
					int setEnabled = pm.getComponentEnabledSetting(new ComponentName(app.pkgName, app.componentName));
					// COMPONENT_ENABLED_STATE_DEFAULT falls back to the manifest's enabled flag.
					// Any other state is true only when it is explicitly ENABLED.
					app.nowEnabled = (setEnabled == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) ? app.defEnabled : (setEnabled == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
					targetList.add(app);
				}
			}
		} catch (Exception e) {
		}
		if (excls != null) {
			ArrayList<AppItem> tmpList = (ArrayList<AppItem>) targetList.clone();
			List<String> exclList = new ArrayList<String>(Arrays.asList(excls));
			for (AppItem ai : targetList) {
				if (exclList.contains(ai.pkgName)) {
					tmpList.remove(ai);
				}
			}
			targetList = tmpList;
		}
		AppItem[] bootApps = targetList.toArray(new AppItem[0]);
		Arrays.sort(bootApps, new Comparator<AppItem>(){
				public int compare(AppItem actLeft, AppItem actRight){
					return (actLeft.appName.compareToIgnoreCase(actRight.appName));
				}
			});
		return (bootApps);
	}

	/**
	 * IsSystemApp
	 */
	public static boolean isSystemApp(ApplicationInfo info) {
		// Updated system apps count as system apps too, since either flag is enough.
		int mask = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        boolean result = (info.flags & mask) != 0;
        return (result);
	}

	public static boolean isAppEnabled(PackageManager pm, String pkgName) {
		boolean enabled = false;
		try {
			int enabledState = pm.getApplicationEnabledSetting(pkgName);
			switch (enabledState) {
			case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
			// DISABLED_UNTIL_USED is treated as enabled, because the app can still be activated on
			// demand.
			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
				enabled = true;
				break;
			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
				enabled = false;
				break;
			default:
				// The DEFAULT state defers to the manifest's enabled attribute.
				ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, 0);
				enabled = appInfo.enabled;
				break;
			}
		} catch (Exception nfe) {
			// Any failure, such as an unknown package, reports the app as enabled.
			enabled = true;
		}
		return (enabled);
	}

	/**
	 * IsServiceRunning
	 */
	public static boolean isServiceRunning(Context ctx, Class<?> cls) {
		ActivityManager am =
			(ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service the system will return; matching is by
		// fully qualified class name.
		int max = Integer.MAX_VALUE;
		List<ActivityManager.RunningServiceInfo> services =
			am.getRunningServices(max);
		for (ActivityManager.RunningServiceInfo service : services) {
			if (cls.getName().equals(service.service.getClassName())) {
				return (true);
			}
		}
		return (false);
	}

	/**
	 * Show messages in dialog.
	 *
	 */
	public static void showMessage(Context context, String str, String title) {
		CustomDialog dialog = new CustomDialog(context, 0);
		// With a null title, neither icon nor title is set and the dialog shows only the message.
		if (title != null) {
			dialog.setIcon(R.drawable.ic_outline_info);
			dialog.setTitle(title);
		}
		dialog.setMessage(str);
		// The OK button's listener is empty: the button only dismisses the dialog.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",
						 new DialogInterface.OnClickListener() {
							 @Override
							 public void onClick(DialogInterface dialog, int which) {
							 }
						 });
		dialog.setCancelable(true);
		dialog.show();
    }

	public static void showMessage(Context context, int id_msg, int id_title) {
		// An id of zero or less is treated as absent and passed on as null.
		String msg = id_msg > 0 ? context.getResources().getString(id_msg) : null;
		String title = id_title > 0 ? context.getResources().getString(id_title) : null;
		showMessage(context, msg, title);
	}

	/**
	 * Notify pro version limitations.
	 *
	 * @param context
	 * @param limitFile
	 *		 0: use the alternate message and title
	 */
	public static void showProHints(final Context context, int limitFile) {
		LayoutInflater inflater = (LayoutInflater)
			context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layoutView = inflater.inflate(R.layout.dialog_pro_hints, null);
		TextView[] textViews = {
			(TextView) layoutView.findViewById(R.id.prodialog_f0),
			(TextView) layoutView.findViewById(R.id.prodialog_f1),
			(TextView) layoutView.findViewById(R.id.prodialog_f2),
			(TextView) layoutView.findViewById(R.id.prodialog_f3),
			(TextView) layoutView.findViewById(R.id.prodialog_f4),
			(TextView) layoutView.findViewById(R.id.prodialog_f5)
		};
		// In each feature line, the text before the first "-" is made bold.
		for (TextView tv : textViews) {
			String str = tv.getText().toString();
			Spannable s = SpannableStringBuilder.valueOf(str);
			s.setSpan(new StyleSpan(Typeface.BOLD), 0, str.indexOf("-"),
					  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(s);
		}
		// limitFile 0 switches the dialog to the alternate message, and further down to the
		// alternate title.
		if (limitFile == 0) {
			TextView textView = (TextView) layoutView.findViewById(R.id.prodialog_msg);
			textView.setText(R.string.msg_pro_adc);
		}
		CustomDialog dialog = new CustomDialog(context, 0);
		dialog.setIcon(R.drawable.ic_outline_info);
		String title = limitFile != 0 ? context.getResources().getString(R.string.msg_pro_ttl) :
			context.getResources().getString(R.string.msg_pro_adt);
		dialog.setTitle(title);
		dialog.setView(layoutView);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,
						 context.getResources().getString(R.string.msg_pro_upg),
						 new DialogInterface.OnClickListener() {
							 @Override
							 public void onClick(DialogInterface dialog, int which) {
								 // The upgrade button opens a market details Uri for this package.
								 // If no activity can handle it, the exception is ignored and
								 // nothing happens.
								 String pkg = "scd.atools.unlock";
								 try {
									 Intent i = new Intent(Intent.ACTION_VIEW);
									 i.setData(Uri.parse("market://details?id=" + pkg));
									 context.startActivity(i);
								 } catch(Exception e) {
								 }
							 }
						 });
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						 context.getResources().getString(R.string.msg_pro_not),
						 new DialogInterface.OnClickListener() {
							 @Override
							 public void onClick(DialogInterface dialog, int which) {
							 }
						 });
		// Not cancelable, so only the two buttons can close the dialog.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Get the nearest power of two.
	 *
	 * @param n	Any integer
     * @return power of two
	 */
	public static int getNearestPowerOfTwo(int n) {
	    // round up to the next power of two by smearing the highest set bit
	    int m = n - 1;
	    // Shifting and OR-ing copies the highest set bit of n-1 into every lower bit. For n = 20:
	    // 19 becomes 31, the increment gives m = 32, and k = 16.
	    m |= m >> 1;
	    m |= m >> 2;
	    m |= m >> 4;
	    m |= m >> 8;
	    m |= m >> 16;
	    m++;
	    int k = m >> 1;
	    // The closer power is returned. For 20, 32-20=12 is not less than 20-16=4, so 16. For 28,
	    // 4 < 12 gives 32. A tie such as 24 returns the lower value, 16, and an exact power such
	    // as 16 returns itself.
	    return (m - n < n - k) ? m : k;
	}
}
