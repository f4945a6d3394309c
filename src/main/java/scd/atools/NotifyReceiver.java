/*
 * Receives the boot broadcast and the three actions sent by the shortcut notification that
 * NotifyHelper builds. At boot it restores state from the shared preferences in a fixed order:
 * first it reposts the notification, then it starts the light filter, dim filter and CPU services
 * that were enabled. The light and dim filter actions toggle a filter through the fragment
 * helpers, and the flashlight action opens FlashlightActivity. The context of the current
 * broadcast is kept in a field so the private helpers can use it.
 */
package scd.atools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import scd.atools.floating.HideNotifService;

public class NotifyReceiver extends BroadcastReceiver {
    /**
     * Overwritten at the start of every onReceive; the helpers read it, so they must only run from
     * within onReceive.
     */
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext =context;
        String intentAction = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(intentAction)) {
            SharedPreferences prefs = context.getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);
            // Reposts the shortcut notification only if it was showing when NotifyHelper last set
            // this flag.
            boolean isNotifyOnBoot = prefs.getBoolean("AT_notific", false);
            if (isNotifyOnBoot) NotifyHelper.generateNotification(context);

            boolean isLightFilterOnBoot = prefs.getBoolean("AT_blf_notific", false);
            if (isLightFilterOnBoot) {
                // When the notification was reposted and its slot is the light filter, the filter
                // is toggled the same way a tap would do it; otherwise the service is started
                // directly. This read defaults to 0, so a missing index always takes the direct
                // path.
                if (isNotifyOnBoot && prefs.getInt("AT_nfindex", 0) == 6) {
                    lightFilter();
                }else{
                    Intent lightFilterServiceIntent = new Intent(context, DisplayFilterService.class);
                    // Up to API 25 a plain service start is used. NotificationListener does not
                    // snooze on those versions, so if the user turned the filter's notification
                    // off, HideNotifService is started with that notification's id instead.
                    if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1) {
                        context.startService(lightFilterServiceIntent);
                        if (!prefs.getBoolean("AT_LF_notif", true)) {
                            //Intent to trigger cancel of light filter notification
                            Intent hideNotificationIntent = new Intent(context, HideNotifService.class);
                            hideNotificationIntent.putExtra(NotificationListener.NOTIFICATION_TO_HIDE_ID, DisplayFilterService.NOTIFICATION_ID);
                            context.startService(hideNotificationIntent);
                        }
                    }else {
                        // From API 26 a service started at boot must be started in the foreground,
                        // and it has to call startForeground shortly after or the system stops it.
                        context.startForegroundService(lightFilterServiceIntent);
                    }
                }
            }

            boolean isDimFilterOnBoot = prefs.getBoolean("AT_sdf_notific", false);
            if (isDimFilterOnBoot){
                // Same choice as for the light filter, here for slot 7 and the dim filter service.
                if (isNotifyOnBoot && prefs.getInt("AT_nfindex", 0) == 7) {
                    dimFilter();
                }else{
                    Intent dimFilterServiceIntent = new Intent(context, DisplayDimService.class);
                    if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1) {
                        context.startService(dimFilterServiceIntent);
                        if (!prefs.getBoolean("AT_DF_notif", true)) {
                            //Intent to trigger cancel of dim filter notification
                            Intent hideNotificationIntent = new Intent(context, HideNotifService.class);
                            hideNotificationIntent.putExtra(NotificationListener.NOTIFICATION_TO_HIDE_ID, DisplayDimService.NOTIFICATION_ID);
                            context.startService(hideNotificationIntent);
                        }
                    }else {
                        context.startForegroundService(dimFilterServiceIntent);
                    }
                }
            }

            boolean isCpuOnBoot = prefs.getBoolean("CM_set_on_boot", false);
            if (isCpuOnBoot) {
                Intent cpuServiceIntent = new Intent(context, CpusetService.class);
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1) {
                    context.startService(cpuServiceIntent);
                }else {
                    context.startForegroundService(cpuServiceIntent);
                }
            }

        }

        // These three actions come from the PendingIntents that NotifyHelper builds for slots 6, 7
        // and 8; the checks are independent, and at most one of them can match.
        if ("scd.atools.ACTION_LIGHTFILTER".equals(intentAction)) {
            lightFilter();
        }

        if ("scd.atools.ACTION_DIMFILTER".equals(intentAction)) {
            dimFilter();
        }

        if ("scd.atools.ACTION_FLASHLIGHT".equals(intentAction)) {
            flashlight();
        }

    }

    private void lightFilter() {
       DisplayFilterFragment.switchLightFilter(mContext);
    }

    private void dimFilter() {
        DisplayDimFragment.switchDimFilter(mContext);
    }

    private void flashlight() {

        // Without a camera flash a short toast is shown and no activity is started.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.at_no_flash), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent flashIntent = new Intent(mContext, FlashlightActivity.class);
        // A receiver's context is not an activity, so the activity must be started in a new task.
        flashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(flashIntent);

    }
}
