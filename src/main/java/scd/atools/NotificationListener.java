package scd.atools;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import scd.atools.floating.HideNotifService;
import scd.atools.floating.StandOutWindow;

/**
 * Hides this app's own notifications with id 1110, id 1115 and
 * StandOutWindow.PERSISTENT_NOTIFICATION_ID by snoozing them while their preference is false. When
 * the preference turns true again after a snooze, HideNotifService is started briefly unless the
 * service that owns the notification is running. The snooze flags live only in this instance, so
 * they start false again whenever the listener is recreated.
 */
public class NotificationListener extends NotificationListenerService {

    //intent action for restoring or snoozing hidden notifications
    public static final String ACTION_NOTIFICATION_FILTER = "scd.atools.ACTION_NOTIFICATION_FILTER";
    //extra data for snoozing notification removal
    public static final String NOTIFICATION_TO_HIDE_ID = "notification_to_hide_id";
    //extra data for canceling snoozing of hidden notification
    public static final String NOTIFICATION_TO_CANCEL_SNOOZE_ID = "notification_to_cancel_snooze_id";
    //used for unsnoozing notifications after one second
    private static final long UNSNOOZE_NOTIFICATION_DELAY = 1000L;
    //used for snoozing notifications after user denies light filter, standout or dimfilter notification
    private static final long SNOOZE_DURATION =
            android.os.Build.VERSION.SDK_INT <=android.os.Build.VERSION_CODES.Q? 6000L : 24 * 60 * 60 * 1000L;//6sec or 1 day
    private NotificationListenerBroadcastReceiver notificationListenerBroadcastReceiver;
    private boolean isLightFilterSnooze = false;
    private boolean isDimFilterSnooze = false;
    private boolean isStandOutSnooze = false;
    private SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any onNotificationPosted call, which reads it without a null check.
        prefs = getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);
        notificationListenerBroadcastReceiver = new NotificationListenerBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_NOTIFICATION_FILTER);
        // API 34 and up use the overload that takes a flags argument; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(notificationListenerBroadcastReceiver, intentFilter, 4);
        }else {
            registerReceiver(notificationListenerBroadcastReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards against unregistering a receiver that was never created.
        if (notificationListenerBroadcastReceiver != null) {
            unregisterReceiver(notificationListenerBroadcastReceiver);
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // snoozeNotification only exists from API 26, so nothing below this check may run on 25 or
        // lower.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            //snoozing is not used for devices sdk 25 & lower
            super.onNotificationPosted(sbn);
            return;
        }
        // Only this app's notifications with the three ids below are acted on; every other
        // notification passes through untouched.
        if (sbn != null && getPackageName().equals(sbn.getPackageName())) {
            if (sbn.getId() == DisplayFilterService.NOTIFICATION_ID) {
                if (!prefs.getBoolean("AT_LF_notif", true)) {
                    // Set before snoozing so that the next post with the preference true is known
                    // to follow a snooze.
                    isLightFilterSnooze = true;//prepare for snoozing light filter notif removal
                    //snooze light filter notification if user denied it
                    snoozeNotification(sbn.getKey(), SNOOZE_DURATION);
                }else {
                    if (isLightFilterSnooze) {
                        // Cleared before the running check, so at most one hide attempt is made
                        // per snooze.
                        isLightFilterSnooze = false;
                        //prevent notification removal when light filter service is running
                        if (!isServiceRunning(DisplayFilterService.class)) {
                            //use HideNotifService to remove the notification, it is stopped after 250ms
                            Intent notifierIntent = new Intent(NotificationListener.this, HideNotifService.class);
                            notifierIntent.putExtra(NOTIFICATION_TO_HIDE_ID, DisplayFilterService.NOTIFICATION_ID);
                            notifierIntent.putExtra("channel_to_hide_id", "CHANNEL_LF");
                            NotificationListener.this.startService(notifierIntent);
                            Runnable stopHideNotifServiceRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(NotificationListener.this, HideNotifService.class);
                                    NotificationListener.this.stopService(intent);
                                }
                            };
                            new Handler(Looper.getMainLooper()).postDelayed(stopHideNotifServiceRunnable, 250L);
                        }
                    }
                }
            }else if (sbn.getId() == DisplayDimService.NOTIFICATION_ID){
                if (!prefs.getBoolean("AT_DF_notif", true)) {
                    // Same flow as id 1110, keyed on AT_DF_notif and DisplayDimService.
                    isDimFilterSnooze = true;//prepare for snoozing dim filter notif removal
                    //snooze dim filter notification if user denied it
                    snoozeNotification(sbn.getKey(), SNOOZE_DURATION);
                }else {
                    if (isDimFilterSnooze){
                        isDimFilterSnooze = false;
                        //prevent notification removal when dim filter service is running
                        if (!isServiceRunning(DisplayDimService.class)) {
                            //use HideNotifService to remove the notification, it is stopped after 250ms
                            Intent notifierIntent = new Intent(NotificationListener.this, HideNotifService.class);
                            notifierIntent.putExtra(NOTIFICATION_TO_HIDE_ID, DisplayDimService.NOTIFICATION_ID);
                            notifierIntent.putExtra("channel_to_hide_id", "CHANNEL_DF");
                            NotificationListener.this.startService(notifierIntent);
                            Runnable stopHideNotifServiceRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(NotificationListener.this, HideNotifService.class);
                                    NotificationListener.this.stopService(intent);
                                }
                            };
                            new Handler(Looper.getMainLooper()).postDelayed(stopHideNotifServiceRunnable, 250L);
                        }
                    }
                }
            }else if (sbn.getId() == StandOutWindow.PERSISTENT_NOTIFICATION_ID){
                if (!prefs.getBoolean("SHOW_PERSISTENT_NOTIFICATION", true)) {
                    // Same flow as id 1110, keyed on SHOW_PERSISTENT_NOTIFICATION and
                    // StandOutWindow.
                    isStandOutSnooze = true;//prepare for snoozing standout notif removal
                    //snooze standout notification if user denied it
                    snoozeNotification(sbn.getKey(), SNOOZE_DURATION);
                }else {
                    if (isStandOutSnooze){
                        isStandOutSnooze = false;
                        //prevent notification removal when standout service is running
                        if (!isServiceRunning(StandOutWindow.class)) {
                            //use HideNotifService to remove the notification, it is stopped after 250ms
                            Intent notifierIntent = new Intent(NotificationListener.this, HideNotifService.class);
                            notifierIntent.putExtra(NOTIFICATION_TO_HIDE_ID, StandOutWindow.PERSISTENT_NOTIFICATION_ID);
                            notifierIntent.putExtra("channel_to_hide_id", "notification_channel_StandOutWindow");
                            NotificationListener.this.startService(notifierIntent);
                            Runnable stopHideNotifServiceRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(NotificationListener.this, HideNotifService.class);
                                    NotificationListener.this.stopService(intent);
                                }
                            };
                            new Handler(Looper.getMainLooper()).postDelayed(stopHideNotifServiceRunnable, 250L);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // From API 26 removals are ignored; there is nothing to track once snoozing handles
        // hiding.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            super.onNotificationRemoved(sbn);
        }
    }

    //we use this method to find out if the service is running
    //this method is used to prevent notification removal
    //when user is actively using the filters
    private boolean isServiceRunning(Class<?> serviceClass) {
        // From API 26 getRunningServices reports only the caller's own services, which is enough
        // for the app's own classes. Integer.MAX_VALUE means no limit on the list size.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches on the fully qualified class name, so only that exact service class counts.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles ACTION_NOTIFICATION_FILTER. One intent may carry both extras; the hide id is
     * processed before the unsnooze id.
     */
    private class NotificationListenerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 marks a missing extra. Ids of 0 or less are ignored.
            int notificationIdToSnooze = intent.getIntExtra(NOTIFICATION_TO_HIDE_ID, -1);
            if (notificationIdToSnooze > 0){
                for (StatusBarNotification active : getActiveNotifications()) {
                    // An active notification with a matching id other than the three known ones is
                    // left alone, and the loop goes on.
                    if (active.getId() == notificationIdToSnooze && getPackageName().equals(active.getPackageName())){//found the notification to snooze
                        if (notificationIdToSnooze == DisplayFilterService.NOTIFICATION_ID){
                            isLightFilterSnooze = true;
                            snoozeNotification(active.getKey(), SNOOZE_DURATION);
                            break;
                        }
                        if (notificationIdToSnooze == DisplayDimService.NOTIFICATION_ID){
                            isDimFilterSnooze = true;
                            snoozeNotification(active.getKey(), SNOOZE_DURATION);
                            break;
                        }
                        if (notificationIdToSnooze == StandOutWindow.PERSISTENT_NOTIFICATION_ID){
                            isStandOutSnooze = true;
                            snoozeNotification(active.getKey(), SNOOZE_DURATION);
                            break;
                        }
                    }
                }
            }
            int notificationIdToUnSnooze = intent.getIntExtra(NOTIFICATION_TO_CANCEL_SNOOZE_ID, -1);
            // The snooze flags are not cleared here. If the preference is still false when the
            // notification returns, it is snoozed again.
            if (notificationIdToUnSnooze > 0){
                for (StatusBarNotification active : getSnoozedNotifications()) {
                    if (active.getId() == notificationIdToUnSnooze && getPackageName().equals(active.getPackageName())){
                        // Snoozing an already snoozed notification again for
                        // UNSNOOZE_NOTIFICATION_DELAY brings it back after one second instead of
                        // at the end of SNOOZE_DURATION. Only the first match is handled.
                        snoozeNotification(active.getKey(), UNSNOOZE_NOTIFICATION_DELAY);
                        return;
                    }
                }
            }
        }
    }

}
