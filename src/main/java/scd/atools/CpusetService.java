package scd.atools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.io.File;

/**
 * Foreground service started at boot by NotifyReceiver when CM_set_on_boot is set. It writes the
 * saved CM_set_sc_min / max / gov / hed values back through LibFile's shell, then stops.
 */
public class CpusetService extends Service {

	private static final String CM_CHANNEL_ID = "CHANNEL_CM";
	private static final int CM_NOTIFICATION_ID = 1140;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		generateNotificationAndStartForeground();
		new Thread() {
			public void run() {
				applySavedSettings();
				stopForeground(true);
				stopSelf();
			}
		}.start();
		return START_NOT_STICKY;
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void applySavedSettings() {
		SharedPreferences prefs = getSharedPreferences("AT_V2_preferences", MODE_PRIVATE);
		boolean wasOpen = LibFile.shIsOpen();
		LibFile.shOpen(prefs.getBoolean("AT_root", false));
		// From the boot defaults (hardware limits), min first then max keeps min <= max.
		String value = prefs.getString("CM_set_sc_min", null);
		if (value != null) writeEveryCpu("scaling_min_freq", value);
		value = prefs.getString("CM_set_sc_max", null);
		if (value != null) writeEveryCpu("scaling_max_freq", value);
		value = prefs.getString("CM_set_sc_gov", null);
		if (value != null) writeEveryCpu("scaling_governor", value);
		value = prefs.getString("CM_set_sc_hed", null);
		if (value != null) {
			File[] listFiles = new File("/sys/block").listFiles();
			if (listFiles != null) {
				// Same devices as CpumanFragment.setIOScheduler: loop, zram and dm- are skipped.
				for (File f : listFiles) {
					if (f.isDirectory() && !f.getName().matches("(loop|zram|dm-)[0-9]+") && new File(f, "queue/scheduler").exists()) {
						LibFile.shExec(LibFile.bb + "echo " + value + " > /sys/block/" + f.getName() + "/queue/scheduler");
					}
				}
			}
		}
		if (!wasOpen) LibFile.shClose();
	}

	/**
	 * Writes the value to cpufreq/name of cpu0, cpu1, ... up to the first core without that file.
	 */
	private static void writeEveryCpu(String name, String value) {
		for (int cpuCore = 0; cpuCore <= 256; cpuCore++) {
			String cpuFile = "/sys/devices/system/cpu/cpu" + cpuCore + "/cpufreq/" + name;
			if (!new File(cpuFile).exists()) break;
			LibFile.shExec(LibFile.bb + "echo " + value + " > " + cpuFile);
		}
	}

	private void generateNotificationAndStartForeground() {
		Notification notification;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
			notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.mipmap.ic_notification)
				.setContentTitle(getString(R.string.cm_title))
				.setContentText(getString(R.string.cm_boot_apply))
				.build();
		} else {
			NotificationChannel notificationChannel = new NotificationChannel(CM_CHANNEL_ID, CM_CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setSound(null, null);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
			notification = new Notification.Builder(this, CM_CHANNEL_ID)
				.setSmallIcon(R.mipmap.ic_notification)
				.setContentTitle(getString(R.string.cm_title))
				.setContentText(getString(R.string.cm_boot_apply))
				.build();
		}
		// From API 34 the type must match the manifest (specialUse, as the other services).
		if (Build.VERSION.SDK_INT >= 34) {
			startForeground(CM_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		} else {
			startForeground(CM_NOTIFICATION_ID, notification);
		}
	}
}
