/*
 * Runs as a foreground service that keeps the dim overlay up for as long as the service lives.
 * onStartCommand posts an ongoing notification, registers a receiver, optionally starts the light
 * sensor and then attaches the overlay, and onDestroy reverses each of those steps. Tapping the
 * notification broadcasts a stop action, which the same receiver handles by removing the overlay
 * and stopping the service. With the light sensor in use, readings switch the overlay off in
 * bright light and back on in dim light, and screen off and on events pause and resume the sensor.
 * Shared preferences record whether the notification is shown and coordinate it with a
 * NotifyHelper notification.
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
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that keeps the dim overlay shown through DisplayDimFragment. It stops when its
 * notification is tapped. It can also switch the overlay off and on from the light sensor.
 */
public class DisplayDimService extends Service {
	public static final String CHANNEL_ID = "CHANNEL_DF";
	/**
	 * Action carried by the notification's PendingIntent; mReceiver listens for it to stop the
	 * service.
	 */
	private static final String ACTION_DIMFILTER_STOP = "scd.atools.ACTION_DIMFILTER_STOP";
	public static final int NOTIFICATION_ID = 1115;
	private NotificationManager nm;
	private SensorManager sensorManager = null;
	private Sensor lightSensor = null;
	/**
	 * Read once in onStartCommand, so it must be true before the service is started for the sensor
	 * to be registered. It starts false, so by default the overlay stays on whatever the light
	 * level.
	 */
	public boolean useLightSensor = false;
	/**
	 * Light level in lux above which the overlay is removed. The overlay is added back below 60%
	 * of this value, so with the default of 1000 it returns under 600 lux.
	 */
	public float lightSensorValue = 1000;
	private SharedPreferences prefs;

	@Override
	public void onCreate() {
		// Loaded here because generateNotificationAndStartForeground and cancelNotification both
		// write through prefs, and onCreate runs before any start command or destroy.
		prefs = getSharedPreferences("AT_V2_preferences", MODE_PRIVATE);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The ongoing notification and foreground state are set up before the overlay is attached.
		generateNotificationAndStartForeground();
		IntentFilter filter = new IntentFilter(ACTION_DIMFILTER_STOP);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// From API 34 the receiver is registered as not exported, so broadcasts from other apps do
		// not reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}

		// The sensor samples about every 1.2 s (1200000 µs) and, from API 19, may batch readings
		// up to 1 s late. With no light sensor on the device, lightSensor stays null and the
		// overlay simply stays on.
		if (useLightSensor) {
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
			if (lightSensor != null)
				registerSensorListener(sensorManager, sensorListener,
						lightSensor, 1200000, 1000000);
		}

		DisplayDimFragment.attachDimFilter(this);
		// With START_NOT_STICKY, a service killed by the system is not recreated, so the overlay
		// does not come back without a fresh start.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Undoes what onStartCommand set up: the notification, the receiver, the sensor listener
		// if one was registered, and the overlay.
		cancelNotification();
		unregisterReceiver(mReceiver);
		if (lightSensor != null) {
			sensorManager.unregisterListener(sensorListener, lightSensor);
		}
		DisplayDimFragment.removeDimFilter(this);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A notification tap removes the overlay right away. stopSelf then leads to onDestroy,
			// which removes the overlay again and unregisters everything.
			if (action.equals(ACTION_DIMFILTER_STOP)) {
				DisplayDimFragment.removeDimFilter(context);
				stopSelf();
			}
			// Screen events only pause the sensor while the screen is off and resume it, at the
			// same rates, when the screen comes back on.
			if (action.equals(Intent.ACTION_SCREEN_OFF) && lightSensor != null) {
				sensorManager.unregisterListener(sensorListener, lightSensor);
			}
			if (action.equals(Intent.ACTION_SCREEN_ON) && lightSensor != null) {
				registerSensorListener(sensorManager, sensorListener,
						lightSensor, 1200000, 1000000);
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayDimFragment.resizeDimFilter(this);
	}

	@SuppressLint("InlinedApi")
	private void generateNotificationAndStartForeground() {
		// AT_sdf_notific marks that this notification is shown, and cancelNotification sets it
		// back to false. commit writes synchronously.
		prefs.edit().putBoolean("AT_sdf_notific", true).commit();
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		long when = System.currentTimeMillis();
		CharSequence contentTitle = "Smart Dim Filter";
		CharSequence contentText = "Tap here to switch off";
		Intent notificationIntent = new Intent(ACTION_DIMFILTER_STOP);
		// FLAG_IMMUTABLE is added only above API 22. FLAG_CANCEL_CURRENT replaces any earlier
		// PendingIntent for the same broadcast.
		int flag = Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ? PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0,
				notificationIntent, flag);
		Notification notification;
		// Up to API 25 a compat builder is used without a channel. From API 26 a channel named
		// CHANNEL_ID is created on each call, with no sound and no vibration.
		if (android.os.Build.VERSION.SDK_INT <= 25) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this).setWhen(when).setSmallIcon(R.mipmap.ic_notification)
					.setContentTitle(contentTitle).setContentText(contentText)
					.setContentIntent(contentIntent);
			notification = builder.build();
		} else {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(CHANNEL_ID);
			channel.setSound(null, null);
			channel.enableVibration(false);
			nm.createNotificationChannel(channel);
			notification = new Notification.Builder(this, CHANNEL_ID)
					.setWhen(when).setSmallIcon(R.mipmap.ic_notification)
					.setContentTitle(contentTitle).setContentText(contentText)
					.setContentIntent(contentIntent).build();
		}
		// FLAG_ONGOING_EVENT keeps the notification from being swiped away, so tapping it is how
		// the filter is stopped.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		} else {
			startForeground(NOTIFICATION_ID, notification);
		}
		// When the NotifyHelper notification is enabled with index 7, it is cancelled while this
		// one shows. AT_notific is then written back as true, so cancelNotification can still see
		// it and regenerate that notification later.
		if (prefs.getBoolean("AT_notific", false)
				&& prefs.getInt("AT_nfindex", -1) == 7) {
			NotifyHelper.cancelNotification(DisplayDimService.this);
			prefs.edit().putBoolean("AT_notific", true).commit();
		}
	}

	private void cancelNotification() {
		// Mirrors generateNotificationAndStartForeground: it clears the shown flag and, under the
		// same AT_notific and index 7 condition, brings back the NotifyHelper notification.
		prefs.edit().putBoolean("AT_sdf_notific", false).commit();
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);
		// The notification filter lifts a snooze of this notification.
		Intent intent = new Intent("scd.atools.ACTION_NOTIFICATION_FILTER");
		intent.putExtra("notification_to_cancel_snooze_id", NOTIFICATION_ID);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		if (prefs.getBoolean("AT_notific", false)
				&& prefs.getInt("AT_nfindex", -1) == 7) {
			NotifyHelper.generateNotification(DisplayDimService.this);
		}
	}

	private SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Hysteresis: between 60% and 100% of lightSensorValue nothing changes. With the
			// default of 1000, a reading of 800 lux leaves the overlay as it is, 1200 removes it
			// and 500 attaches it.
			if (event.values[0] > lightSensorValue)
				DisplayDimFragment.removeDimFilter(DisplayDimService.this);
			if (event.values[0] < lightSensorValue * 0.6f)
				DisplayDimFragment.attachDimFilter(DisplayDimService.this);
		}
	};

	private void registerSensorListener(SensorManager sensorManager,
			SensorEventListener sensorListener, Sensor sensor,
			int samplingPeriodUs, int maxReportLatencyUs) {
		// The registerListener overload with a max report latency exists only from API 19, so
		// older versions pass just the sampling period.
		if (android.os.Build.VERSION.SDK_INT >= 19)// KitKat
			sensorManager.registerListener(sensorListener, sensor,
					samplingPeriodUs, maxReportLatencyUs);
		else
			sensorManager.registerListener(sensorListener, sensor,
					samplingPeriodUs);
	}
}
