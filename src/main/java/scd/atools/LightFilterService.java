/*
 * Foreground service that keeps the light filter attached while it runs. Starting it posts an
 * ongoing notification, registers a receiver for a stop action and attaches the filter through
 * FragmentLightFilter. Tapping the notification broadcasts that action, which removes the filter
 * and stops the service. On destroy it cancels its notification, unregisters the receiver and
 * removes the filter again, and configuration changes resize the filter. While it runs, the
 * NotifyHelper notification is cancelled when AT_notific is set and AT_nfindex is 6, and it is
 * generated again on destroy.
 */
package scd.atools;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

public class LightFilterService extends Service
{
	private static final String ACTION_LIGHTFILTER_STOP = "scd.atools.ACTION_LIGHTFILTER_STOP";
	
	public static final int NOTIFICATION_ID = 1110;
	
	private NotificationManager nm;
	private SharedPreferences prefs;
	
	/**
	 * Handles the broadcast sent by the notification's PendingIntent; stopSelf then leads to
	 * onDestroy, which removes the filter a second time.
	 */
	private BroadcastReceiver mStopReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(ACTION_LIGHTFILTER_STOP))
			{
				FragmentLightFilter.removeLightFilter(context);
				stopSelf();
			}
		}
	};
	
	@Override
	public void onCreate()
	{
		prefs = getSharedPreferences("AT_preferences", Context.MODE_PRIVATE);
		
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		generateNotificationAndStartForeground();

		IntentFilter stopIntentFilter = new IntentFilter(ACTION_LIGHTFILTER_STOP);
		registerReceiver(mStopReceiver, stopIntentFilter);

		FragmentLightFilter.attachLightFilter(this);

		// START_NOT_STICKY: if the process is killed, the service is not recreated, so the filter
		// stays off until it is started again.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		cancelNotification();

		unregisterReceiver(mStopReceiver);

		FragmentLightFilter.removeLightFilter(this);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The filter is resized after each configuration change, such as rotation.
		FragmentLightFilter.resizeLightFilter(this);
	}
	
	public static final String CHANNEL_ID = "CHANNEL_LF";
	
	@SuppressLint("InlinedApi")
	private void generateNotificationAndStartForeground()
	{
		// AT_blfnotific is true while this service's notification is posted and is cleared in
		// cancelNotification.
		prefs.edit().putBoolean("AT_blfnotific", true).commit();
		nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		long when = System.currentTimeMillis();
		Notification notification;
		CharSequence notificationTitle = "Blue Light Filter";
		CharSequence notificationContent = "Tap here to switch off";
		Intent notificationIntent = new Intent(ACTION_LIGHTFILTER_STOP);
		PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		// Up to Android 7.1 the compat builder is used without a channel; later versions require
		// the notification channel created below, set up with no sound or vibration.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1)
		{
			notification = new NotificationCompat.Builder(this).setWhen(when)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setContentTitle(notificationTitle)
					.setContentText(notificationContent)
					.setContentIntent(contentIntent)
					.build();
		}
		else
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(CHANNEL_ID);
			channel.setSound(null, null);
			channel.enableVibration(false);
			nm.createNotificationChannel(channel);
			notification = new Notification.Builder(this, CHANNEL_ID).setWhen(when)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setContentTitle(notificationTitle)
					.setContentText(notificationContent)
					.setContentIntent(contentIntent)
					.build();
		}
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		startForeground(NOTIFICATION_ID, notification);
		// When AT_notific is set and AT_nfindex is 6, the NotifyHelper notification is cancelled
		// while this one shows, and AT_notific is written back as true after the cancel.
		if (prefs.getBoolean("AT_notific", false) && prefs.getInt("AT_nfindex", -1) == 6)
		{
			NotifyHelper.cancelNotification(this);
			prefs.edit().putBoolean("AT_notific", true).commit();
		}
	}
	
	private void cancelNotification()
	{
		prefs.edit().putBoolean("AT_blfnotific", false).commit();
		nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);
		// The same condition as in generateNotificationAndStartForeground regenerates the
		// NotifyHelper notification once this one is removed.
		if (prefs.getBoolean("AT_notific", false) && prefs.getInt("AT_nfindex", -1) == 6)
		{
			NotifyHelper.generateNotification(this);
		}
	}
}
