/*
 * Runs a foreground service whose persistent notification opens or toggles one tool, chosen by the
 * stored preference "AT_nfindex". Starting it writes "AT_notific" as true, builds the notification
 * text and tap action from that index and calls startForeground; destroying it writes the flag as
 * false and cancels the notification. Indexes up to 5 open ActivityMain with the index as an
 * extra, while 6 to 8 send a broadcast to NotifyReceiver to toggle a filter or the flashlight. A
 * configuration change resizes the light or dim filter window when index 6 or 7 is stored.
 */
package scd.atools;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

public class NotifyService extends Service {
    private SharedPreferences prefs;
    private NotificationManager nm;
    public static final String CHANNEL_ID = "CHANNEL_NS";
    public static final int NOTIFICATION_ID = 1100;

    @Override
    public void onCreate() {
        // prefs is set here because onStartCommand and onConfigurationChanged both read it later.
        prefs = getSharedPreferences("AT_preferences", Context.MODE_PRIVATE);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        generateNotificationAndStartForeground();
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until
        // something starts it again, so the notification does not come back by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The stored flag goes back to false so it matches the stopped service, then the
        // notification is removed.
        cancelNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only ever started.
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final int notificationIndex = prefs.getInt("AT_nfindex", 1);

        if (notificationIndex == 6) //resize the blue light window after a configuration change
            FragmentLightFilter.resizeLightFilter(this);

        if (notificationIndex == 7) //resize the dim window after a configuration change
            FragmentDimFilter.resizeDimFilter(this);
    }

    @SuppressLint("InlinedApi")
    private void generateNotificationAndStartForeground() {
        // commit() writes synchronously, so the flag is stored before the notification is posted.
        prefs.edit().putBoolean("AT_notific", true).commit();
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        final long when = System.currentTimeMillis();
        CharSequence contentTitle = "Advanced Tools";
        CharSequence contentText = "";
        final String open = getResources().getString(R.string.open);

        // The default of 1 makes an unset preference act like Task Manager. Values outside 1..8
        // leave the text empty; values above 8 also leave pendingIntent null, so a tap does
        // nothing, while 0 or a negative value still opens ActivityMain.
        final int notificationIndex = prefs.getInt("AT_nfindex", 1);

        if (notificationIndex == 1)
            contentText = open + " Task Manager";
        if (notificationIndex == 2)
            contentText = open + " File Manager";
        if (notificationIndex == 3)
            contentText = open + " App Manager";
        if (notificationIndex == 4)
            contentText = open + " CPU Monitor";
        if (notificationIndex == 5)
            contentText = open + " Compass";
        if (notificationIndex == 6)
            contentText = "Blue Light Filter On/Off";
        if (notificationIndex == 7)
            contentText = "Smart Dim Filter On/Off";
        if (notificationIndex == 8)
            contentText = "Flashlight On/Off";

        PendingIntent pendingIntent = null;

        if (notificationIndex <= 5) {
            Intent notificationIntent = new Intent(this, ActivityMain.class);
            notificationIntent.putExtra("AT_nfindex", notificationIndex);
            // CLEAR_TOP finishes any activities above an existing ActivityMain in the task before
            // the intent is delivered.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Every tap action uses request code 0, and FLAG_CANCEL_CURRENT cancels a matching
            // earlier PendingIntent, so a changed index extra is not lost to a reused stale one.
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        if (notificationIndex == 6) {
            Intent notificationIntent = new Intent(this, NotifyReceiver.class);
            notificationIntent.setAction("scd.atools.ACTION_LIGHTFILTER");
            pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        if (notificationIndex == 7) {
            Intent notificationIntent = new Intent(this, NotifyReceiver.class);
            notificationIntent.setAction("scd.atools.ACTION_DIMFILTER");
            pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        if (notificationIndex == 8) {
            Intent notificationIntent = new Intent(this, NotifyReceiver.class);
            notificationIntent.setAction("scd.atools.ACTION_FLASHLIGHT");
            pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        Notification notification = null;

        // API 26 and later require a notification channel; older versions use the support-library
        // builder without one.
        if (Build.VERSION.SDK_INT <= 25) {
            notification = new NotificationCompat.Builder(this)
                    .setWhen(when)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setContentIntent(pendingIntent)
                    .build();
        } else {
            // Creating a channel whose id already exists does not add a second one, so running
            // this on every start is allowed. With no sound and no vibration, the persistent
            // notification stays silent.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(CHANNEL_ID);
            channel.setSound(null, null);
            channel.enableVibration(false);
            nm.createNotificationChannel(channel);

            notification = new Notification.Builder(this, CHANNEL_ID)
                    .setWhen(when)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setContentIntent(pendingIntent)
                    .build();
        }

        // FLAG_ONGOING_EVENT stops the user from swiping the notification away while the service
        // runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        startForeground(NOTIFICATION_ID, notification);
    }

    private void cancelNotification() {
        prefs.edit().putBoolean("AT_notific", false).commit();
        // nm is fetched again so the cancel works even if generateNotificationAndStartForeground
        // never assigned it.
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }
}
