/*
 * Runs as a started, unbound service that keeps an ongoing foreground notification for as long as
 * it lives. onStartCommand sets the static isRunning flag, records the notification as active in a
 * private preferences file and calls startForeground. onDestroy clears the flag, records the
 * notification as inactive and cancels it by the same id. Tapping the notification opens
 * MainActivity with the logcat extra set.
 */
package scd.atools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

public class LogcatService extends Service {
	
	/**
	 * Static, so other classes can check it without binding; it reflects only the start and
	 * destroy calls in this process.
	 */
	public static boolean isRunning = false;
	
	private static final String LCEX_PREFS_FILE = "lcex_preferences";
	private static final String LCEX_NOTIFICATION_STATUS = "lcex_notification_status";
	private static final String LCEX_NOTIFICATION_INDEX = "lcex_notification_index";
	private static final String LCEX_CHANNEL_ID = "CHANNEL_LC";
	/**
	 * The same id is used for startForeground and for cancel, so both refer to the same
	 * notification.
	 */
	private static final int LCEX_NOTIFICATION_ID = 1130;
	
	private SharedPreferences mPrefs;
	
	private NotificationManager notificationManager;
	
	@Override
	public void onCreate() {
		// The preferences must be ready before onStartCommand uses them, and the framework calls
		// onCreate first.
		mPrefs = getSharedPreferences(LCEX_PREFS_FILE, MODE_PRIVATE);
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		isRunning = true;
		generateNotificationAndStartForeground();
		// START_STICKY lets the system recreate the service after a kill, possibly with a null
		// intent; the intent is not read here.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		isRunning = false;
		cancelNotification();
	}
	
	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}
	
	private void generateNotificationAndStartForeground() {
		// mark the notification as active
		mPrefs.edit().putBoolean(LCEX_NOTIFICATION_STATUS, true).commit();
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		long when = System.currentTimeMillis();
		
		String message = "";
		// The stored index selects the message text; only index 0 produces non-empty text.
		int index = mPrefs.getInt(LCEX_NOTIFICATION_INDEX, 0);
		
		if (index == 0) message += "Task in progress... click to open";
		if (index == 1) message += "";
		if (index == 2) message += "";
		if (index == 3) message += "";
		
		Intent intent1 = new Intent(this, MainActivity.class);
		intent1.putExtra(Global.AT_OPT_NFLOGCAT, true);
		// CLEAR_TOP reuses an existing MainActivity in the task instead of stacking a new one
		// above it.
		intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Above API 22 the immutable flag is added to declare mutability. CANCEL_CURRENT replaces
		// any earlier pending intent, so the extras are always fresh.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent1, Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ? PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification;
		
		// Notification channels exist from API 26, so API 25 and below use the channel-less compat
		// builder.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
			notification = new NotificationCompat.Builder(this)
				.setWhen(when)
				.setSmallIcon(R.mipmap.ic_notification)
				.setContentTitle("Logcat")
				.setContentText(message)
				.setContentIntent(pendingIntent)
				.build();
		} else {
			// The channel is created again on each start with the same id, with sound and
			// vibration turned off.
			NotificationChannel notificationChannel = new NotificationChannel(LCEX_CHANNEL_ID, LCEX_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
			notificationChannel.setDescription(LCEX_CHANNEL_ID);
			notificationChannel.setSound(null, null);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
			
			notification = new Notification.Builder(this, LCEX_CHANNEL_ID)
				.setWhen(when)
				.setSmallIcon(R.mipmap.ic_notification)
				.setContentTitle("Logcat")
				.setContentText(message)
				.setContentIntent(pendingIntent)
				.build();
		}
		
		// setOngoing
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		
		// From API 34, startForeground must be given a foreground service type, and that type must
		// be declared for the service in the manifest.
		if (Build.VERSION.SDK_INT >= 34) {
			startForeground(LCEX_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		} else {
			startForeground(LCEX_NOTIFICATION_ID, notification);
		}
	}
	
	private void cancelNotification() {
		// mark the notification as inactive
		mPrefs.edit().putBoolean(LCEX_NOTIFICATION_STATUS, false).commit();
		
		// The manager is fetched again, so cancelling works even if onStartCommand never ran and
		// the field is still null.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(LCEX_NOTIFICATION_ID);
	}
}
