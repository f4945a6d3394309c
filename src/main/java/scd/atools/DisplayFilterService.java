/*
 * Runs the light filter as a foreground service: each start posts a non-clearable notification,
 * registers a receiver for the stop action that tapping the notification sends, and attaches the
 * shared overlay through DisplayFilterFragment. The stop action removes the overlay and stops the
 * service, and onDestroy then removes the notification, asks the notification filter to drop any
 * snooze on it and unregisters the receiver. Preference flags record whether the filter
 * notification is shown and let one other app notification, when flagged active, be set aside
 * while the filter runs and restored afterwards.
 */
package scd.atools;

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
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/*
 * Foreground service to perform light filtering
 */

public class DisplayFilterService extends Service {

    private static final String ACTION_LIGHTFILTER_STOP = "scd.atools.ACTION_LIGHTFILTER_STOP";
    /**
     * Shared with DisplayFilterFragment, which passes it to the helpers that hide or unsnooze this
     * notification.
     */
    public static final int NOTIFICATION_ID = 1110;
    public static final String CHANNEL_ID = "CHANNEL_LF";
    private NotificationManager notificationManager;
    private SharedPreferences mPrefs;

    @Override
    public void onCreate() {
        mPrefs = getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground comes first, because a service started with startForegroundService must
        // enter the foreground promptly.
        generateNotificationAndStartForeground();
        final IntentFilter iStopFilter = new IntentFilter(ACTION_LIGHTFILTER_STOP);
        // From Android 14 a runtime receiver must state whether it is exported; not exported still
        // accepts the notification's PendingIntent, which this app created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(mStopReceiver, iStopFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(mStopReceiver, iStopFilter);
        }
        DisplayFilterFragment.attachLightFilter(this);
        // Not restarted by the system if killed, so the overlay is never reattached without the
        // user starting it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        cancelNotification();
        unregisterReceiver(mStopReceiver);
        // Also sends the STOPPED local broadcast that resets the fragment's label.
        DisplayFilterFragment.removeLightFilter(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation changes the real screen size and the side of the navigation bar, so the
        // overlay is resized to match.
        DisplayFilterFragment.resizeLightFilter(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final BroadcastReceiver mStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_LIGHTFILTER_STOP.equals(intent.getAction())) {
                DisplayFilterFragment.removeLightFilter(context);
                // stopSelf leads to onDestroy, which removes the notification and unregisters this
                // receiver.
                stopSelf();
            }
        }
    };

    // Generate notification and start foreground service
    private void generateNotificationAndStartForeground() {

        // remember that the filter notification is shown
        mPrefs.edit().putBoolean("AT_blf_notific", true).commit();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        final long launchTime = System.currentTimeMillis();
        final Intent stopIntent = new Intent(ACTION_LIGHTFILTER_STOP);
        // FLAG_IMMUTABLE exists only from API 23, so it is added above LOLLIPOP_MR1;
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code.
        final int flag = Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ? PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, flag);

        // Build the notification
        Notification notify;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) { // method used before Oreo
            notify = new NotificationCompat.Builder(this)
                    .setWhen(launchTime)
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setContentTitle("Blue Light Filter")
                    .setContentText("Tap here to switch off")
                    .setContentIntent(pendingIntent)
                    .build();
        }
        else {
            // Create a NotificationChannel
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(CHANNEL_ID);
            notificationChannel.setSound(null, null);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
            notify = new Notification.Builder(this, CHANNEL_ID)
                    .setWhen(launchTime)
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setContentTitle("Blue Light Filter")
                    .setContentText("Tap here to switch off")
                    .setContentIntent(pendingIntent)
                    .build();
        }
        // Keeps the notification from being cleared by the user, leaving the tap as its stop
        // control.
        notify.flags |= Notification.FLAG_NO_CLEAR;
        // run as foreground service with this notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14 requires a foreground service type, and special use is the type given
            // here.
            startForeground(NOTIFICATION_ID, notify, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }
        else {
            startForeground(NOTIFICATION_ID, notify);
        }
        // if the hidden service notification is active, cancel it while the filter runs
        if (mPrefs.getBoolean("AT_notific", false) && (mPrefs.getInt("AT_nfindex", -1) == 6)) {
            // cancel and remove the hidden service notification
            NotifyHelper.cancelNotification(this);
            // remember its status as active
            mPrefs.edit().putBoolean("AT_notific", true).commit();
        }
    }

    private void cancelNotification() {
        // remember that the filter notification is gone
        mPrefs.edit().putBoolean("AT_blf_notific", false).commit();
        // remove the notification
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
        // send cancelling snooze intent to the notification filter
        Intent intent = new Intent("scd.atools.ACTION_NOTIFICATION_FILTER");
        intent.putExtra("notification_to_cancel_snooze_id", NOTIFICATION_ID);
        // Limits this broadcast to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        // restore the hidden service notification
        if (mPrefs.getBoolean("AT_notific", false) && (mPrefs.getInt("AT_nfindex", -1) == 6)) {
            // AT_notific was rewritten to true after the cancel in
            // generateNotificationAndStartForeground, so that other notification comes back here.
            NotifyHelper.generateNotification(this);
        }
    }
}
