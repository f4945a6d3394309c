/*
 * Briefly promotes itself to the foreground with an empty notification, using a notification id
 * and channel id taken from the start intent, then stops itself at once. onDestroy removes that
 * notification.
 */
package scd.atools.floating;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class HideNotifService extends Service {


    public static final String
            NOTIFICATION_TO_HIDE_ID = "notification_to_hide_id",
            CHANNEL_TO_HIDE_ID = "channel_to_hide_id";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing id extra becomes 0 and a missing channel extra becomes null.
        startForeground(this,
                intent.getIntExtra(NOTIFICATION_TO_HIDE_ID, 0),
                intent.getStringExtra(CHANNEL_TO_HIDE_ID));
        stopSelf();
        // Not sticky, so the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    private static void startForeground(Service service, int notifID, String channelID) {

        Notification notif;
        // From API 26 a channel is required; it is created with the channel id also used as its
        // name and description.
        if (Build.VERSION.SDK_INT > 25) {
            if (channelID == null) {
                channelID = "CHANNEL_DEFAULT";
            }
            NotificationChannel channel;
            channel = new NotificationChannel(channelID, channelID, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelID);
            NotificationManager nMgr = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.createNotificationChannel(channel);
            notif = new NotificationCompat.Builder(service, channelID).build();
        } else {
            notif = new NotificationCompat.Builder(service).build();
        }

        // From API 34 a foreground service type must be passed explicitly.
        if (Build.VERSION.SDK_INT >= 34) {
            service.startForeground(notifID, notif, 1073741824);
        } else {
            service.startForeground(notifID, notif);
        }

    }

    @Override
    public void onDestroy() {
        // Passing true removes the foreground notification as the service stops.
        stopForeground(true);
        super.onDestroy();
    }
}
