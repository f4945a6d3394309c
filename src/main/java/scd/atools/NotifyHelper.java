/*
 * Builds and removes the app's single ongoing shortcut notification, and reacts to configuration
 * changes, based on the stored "AT_nfindex" value. generateNotification reads that value to pick
 * the text and the tap action. The action either opens MainActivity with the index as an extra or
 * sends one of three broadcasts to NotifyReceiver, and the notification is then posted under
 * NOTIFICATION_ID. It and cancelNotification both record in "AT_notific" whether the notification
 * is shown, and NotifyReceiver reads that flag at boot to post it again.
 */
package scd.atools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotifyHelper {

  /**
   * Fixed id used by both notify and cancel, so posting again replaces the shown notification
   * instead of adding a second one.
   */
  public static final int NOTIFICATION_ID = 1100;
  public static final String CHANNEL_ID = "CHANNEL_NS";

  /**
   * Only index 6 or 7 calls a resize helper; with the default of 1 or any other index nothing
   * happens.
   */
  public static void handleConfigurationChanged(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);
    int nfindex = prefs.getInt("AT_nfindex", 1);

    if (nfindex == 6) {
      DisplayFilterFragment.resizeLightFilter(context);
    }

    if (nfindex == 7) {
      DisplayDimFragment.resizeDimFilter(context);
    }

  }

  public static void generateNotification(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);
    // commit() writes synchronously, so the flag is stored before the notification is posted and a
    // later boot-time read sees it.
    prefs.edit().putBoolean("AT_notific", true).commit();
    NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

    long when = System.currentTimeMillis();

    Resources resources = context.getResources();
    String appName = resources.getString(R.string.app_name);
    String contentText = "";
    String launch = context.getResources().getString(R.string.open);
    int nfindex = prefs.getInt("AT_nfindex", 1);

    // Indexes 1 to 5 get the open label followed by a screen title, and 6 to 8 get a toggle label;
    // any other index leaves the text empty.
    if (nfindex == 1) contentText = launch + " " + resources.getString(R.string.tm_title);
    if (nfindex == 2) contentText = launch + " " + resources.getString(R.string.fm_title);
    if (nfindex == 3) contentText = launch + " " + resources.getString(R.string.am_title);
    if (nfindex == 4) contentText = launch + " " + resources.getString(R.string.cm_title);
    if (nfindex == 5) contentText = launch + " " + resources.getString(R.string.action_compass);
    if (nfindex == 6) contentText = resources.getString(R.string.at_bf_onoff);
    if (nfindex == 7) contentText = resources.getString(R.string.at_df_onoff);
    if (nfindex == 8) contentText = resources.getString(R.string.at_fl_onoff);

    Intent intent;
    PendingIntent pendingIntent = null;
    Notification notification;

    int pendingFlag;

    // The two constants are separate bits, so adding them is the same as OR-ing them.
    // FLAG_IMMUTABLE exists only from API 23, hence the SDK split. FLAG_CANCEL_CURRENT replaces
    // any earlier PendingIntent with the same request code 0.
    if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
        pendingFlag = PendingIntent.FLAG_CANCEL_CURRENT;
    }else{
        pendingFlag = PendingIntent.FLAG_CANCEL_CURRENT + PendingIntent.FLAG_IMMUTABLE;
    }

    // Any index up to 5, including 0 or negatives, opens MainActivity. Above 8 no branch matches
    // and pendingIntent stays null, so tapping the notification does nothing.
    if (nfindex <=5) {
      intent = new Intent(context, MainActivity.class);
      intent.putExtra("AT_nfindex", nfindex);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      pendingIntent = PendingIntent.getActivity(context, 0, intent, pendingFlag);
    }

    if (nfindex == 6) {
      intent = new Intent(context, NotifyReceiver.class);
      intent.setAction("scd.atools.ACTION_LIGHTFILTER");
      pendingIntent = PendingIntent.getBroadcast(context, 0, intent, pendingFlag);
    }

    if (nfindex == 7) {
      intent = new Intent(context, NotifyReceiver.class);
      intent.setAction("scd.atools.ACTION_DIMFILTER");
      pendingIntent = PendingIntent.getBroadcast(context, 0, intent, pendingFlag);
    }

    if (nfindex == 8) {
      intent = new Intent(context, NotifyReceiver.class);
      intent.setAction("scd.atools.ACTION_FLASHLIGHT");
      pendingIntent = PendingIntent.getBroadcast(context, 0, intent, pendingFlag);
    }

      // Up to API 25 there are no notification channels, so the builder without a channel id is
      // used.
      if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1) {
          notification = new NotificationCompat.Builder(context)
                  .setWhen(when)
                  .setSmallIcon(R.mipmap.ic_notification)
                  .setContentTitle(appName)
                  .setContentText(contentText)
                  .setContentIntent(pendingIntent)
                  .build();
      }else{
          int importance = NotificationManager.IMPORTANCE_DEFAULT;
          // The channel is created on every call; creating one with an existing id keeps the
          // settings the user changed. Sound and vibration are turned off, so reposting does not
          // alert.
          NotificationChannel notificationChannelInternal = new NotificationChannel(CHANNEL_ID,
                  CHANNEL_ID, importance);

          notificationChannelInternal.setDescription(CHANNEL_ID);
          notificationChannelInternal.setSound(null, null);
          notificationChannelInternal.enableVibration(false);

          manager.createNotificationChannel(notificationChannelInternal);

          notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                  .setWhen(when)
                  .setSmallIcon(R.mipmap.ic_notification)
                  .setContentTitle(appName)
                  .setContentText(contentText)
                  .setContentIntent(pendingIntent)
                  .build();
      }

      // Marked ongoing so that clearing all notifications leaves it in place until
      // cancelNotification removes it.
      notification.flags |= Notification.FLAG_ONGOING_EVENT;
      manager.notify(NOTIFICATION_ID, notification);
  }

  public static void cancelNotification(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);
    // Clearing the flag stops NotifyReceiver from posting the notification again at boot.
    prefs.edit().putBoolean("AT_notific", false).commit();

    NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.cancel(NOTIFICATION_ID);
  }
 
}
