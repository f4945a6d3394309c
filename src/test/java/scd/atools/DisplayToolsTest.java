/*
 * Covers the display info cards, the blue-light and dim filters with their overlay windows and
 * notifications, the flashlight and the quick-launch notification. Screens open through the
 * AT_start_tag preference or the navigation drawer; the services and activities the app starts are
 * read back from the shadow application and then built by hand with Robolectric controllers, since
 * nothing is launched for real. Overlays are found among the views the shadow window manager
 * holds, filtered by TYPE_APPLICATION_OVERLAY, and notifications are fetched from the shadow
 * NotificationManager by id. Notification taps are replayed by sending the content intent or by
 * passing its saved intent to NotifyReceiver.onReceive.
 */
package scd.atools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Display info, blue-light filter, dim filter, flashlight and the quick-launch notification. */
@RunWith(RobolectricTestRunner.class)
public class DisplayToolsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start(); tearDown skips it while null.
     */
    private ActivityController<MainActivity> main;

    /**
     * Sets the EULA flag and the start tag before the activity is built, since the tag chooses the
     * first screen.
     */
    private MainActivity start(String tag) {
        app.getSharedPreferences("AT_V2_preferences", 0).edit().putBoolean("eula.accepted", true).putString("AT_start_tag", tag).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    @After
    public void tearDown() {
        if (main != null) main.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the activity's drawer handler directly with the menu item; the one-second idle runs
     * work posted with a delay before the test goes on.
     */
    private static void drawer(MainActivity a, int id) {
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The overlay windows attached to the window manager, as Robolectric records them. */
    private List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            // Only overlay-type windows count, so the activity's own windows are left out.
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(v);
            }
        }
        return overlays;
    }

    private static int colour(View v) {
        // Expects the overlay's background to be a ColorDrawable; any other background throws
        // ClassCastException.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * Replaces the list of running services that ActivityManager reports; with no arguments it
     * reports none, which the test uses to show the filter has stopped.
     */
    private void running(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> c : services) {
            ActivityManager.RunningServiceInfo i = new ActivityManager.RunningServiceInfo();
            i.service = new ComponentName(app, c);
            list.add(i);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(list);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void displayInfoCards() throws Exception {
        // Declaring HDR10 support makes the fourth card list "HDR10".
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayHdrCapabilities(0, 500f, 400f, 0.5f, Display.HdrCapabilities.HDR_TYPE_HDR10);
        MainActivity a = start("DISPLAY_INFO");
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // The cards fill in after loading, so this waits up to 2 s for four of them.
        for (int i = 0; i < 100 && (rv.getAdapter() == null || rv.getAdapter().getItemCount() < 4); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(4, rv.getAdapter().getItemCount());
        String[] values = new String[4];
        for (int i = 0; i < 4; i++) {
            RecyclerView.ViewHolder vh = rv.getAdapter().createViewHolder(rv, 0);
            rv.getAdapter().bindViewHolder(vh, i);
            values[i] = ((TextView) vh.itemView.findViewById(R.id.tv_item_values)).getText().toString();
        }
        // The qualifiers give density 2, so 360x640 dp become 720x1280 px.
        assertEquals("720 px\n1280 px\n360 dip\n640 dip", values[0]);
        // xhdpi maps to 320 dpi.
        assertEquals("320 dpi\n320 dpi\n320 dpi\nxhdpi", values[2]);
        // The aspect ratio is reduced to lowest terms, 720:1280 giving "16 : 9".
        assertEquals("16 : 9\n60 fps\nHDR10\nRGBA_8888\nBuilt-in screen\nDefault\nPortrait\nPortrait", values[3]);
    }

    @Test
    public void blueLightFilterStartsLevelsStopsAndHidesItsNotification() throws Exception {
        MainActivity a = start("BLUE_LIGHT_FILTER");
        assertEquals("Start", text(a, R.id.lightfilter_action));
        // Without the overlay permission the first tap starts ActivityPerm with request code 10140
        // and starts no service.
        a.findViewById(R.id.lightfilter_action).performClick();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityPerm.ACTION_DRAW_OVERLAYS_PERMISSION, ask.getAction());
        assertEquals(10140, ask.getIntExtra(ActivityPerm.REQUEST_CODE, 0));
        ShadowSettings.setCanDrawOverlays(true);
        a.findViewById(R.id.lightfilter_action).performClick();
        // Once overlays are allowed, the same tap starts DisplayFilterService, which the test then
        // creates and starts itself.
        Intent si = shadowOf(app).getNextStartedService();
        assertEquals(DisplayFilterService.class.getName(), si.getComponent().getClassName());
        ServiceController<DisplayFilterService> svc = Robolectric.buildService(DisplayFilterService.class, si).create().startCommand(0, 1);
        idle();
        assertEquals(1, overlays().size());
        View overlay = overlays().get(0);
        assertEquals(0xff402000, colour(overlay));
        // The expected alpha is 20/100/1.2, about 0.1667.
        assertEquals(20 / 100f / 1.2f, ((WindowManager.LayoutParams) overlay.getLayoutParams()).alpha, 1e-6);
        assertEquals("Stop", text(a, R.id.lightfilter_action));
        ((SeekBar) a.findViewById(R.id.lightfilter_slider1)).setProgress(60);
        // Moving slider1 to 60 updates the live overlay's dimAmount to 0.5 without restarting the
        // service.
        assertEquals(0.5f, ((WindowManager.LayoutParams) overlay.getLayoutParams()).dimAmount, 1e-6);

        // Hiding the notification: the box asks NotificationListener to snooze it; once the filter
        // has stopped and the box is cleared, the listener has HideNotifService take it away.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
        // The listener is created but not bound, so its active notification is added by hand.
        ServiceController<NotificationListener> nl = Robolectric.buildService(NotificationListener.class).create();
        shadowOf(nl.get()).addActiveNotification(app.getPackageName(), DisplayFilterService.NOTIFICATION_ID, notification(DisplayFilterService.NOTIFICATION_ID));
        // Reports the filter service as running while the box is checked.
        running(DisplayFilterService.class);
        ((CheckBox) a.findViewById(R.id.lightfilter_checkbox)).setChecked(true);
        idle();
        // Checking the box stores AT_LF_NOTIF as false.
        assertFalse(app.getSharedPreferences("AT_V2_preferences", 0).getBoolean(DisplayFilterFragment.AT_LF_NOTIF, true));

        // A tap on the notification stops the filter.
        Notification n = notification(DisplayFilterService.NOTIFICATION_ID);
        assertEquals("Blue Light Filter", n.extras.getString(Notification.EXTRA_TITLE));
        // Sending the tap's intent removes the overlay, stops the service and resets the button to
        // "Start".
        n.contentIntent.send();
        idle();
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertEquals("Start", text(a, R.id.lightfilter_action));
        // Reports no running services, so the listener treats the filter as stopped.
        running();
        ((CheckBox) a.findViewById(R.id.lightfilter_checkbox)).setChecked(false);
        // Replaying the posted notification then starts HideNotifService with the filter's
        // notification id in NOTIFICATION_TO_HIDE_ID.
        nl.get().onNotificationPosted(nl.get().getActiveNotifications()[0]);
        Intent hide = shadowOf(app).getNextStartedService();
        assertEquals("scd.atools.floating.HideNotifService", hide.getComponent().getClassName());
        assertEquals(DisplayFilterService.NOTIFICATION_ID, hide.getIntExtra(NotificationListener.NOTIFICATION_TO_HIDE_ID, 0));
        nl.destroy();
        svc.destroy();
    }

    @Test
    public void dimFilterRunsThroughDisplayDimServiceAndItsNotification() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // A quick-launch notification for the dim filter gives way while the service shows its own.
        app.getSharedPreferences("AT_V2_preferences", 0).edit().putInt("AT_nfindex", 7).commit();
        // Posts the quick-launch notification before the dim screen opens, so the test can see it
        // disappear.
        NotifyHelper.generateNotification(app);
        MainActivity a = start("DIM_FILTER");
        assertEquals("Dim Filter", String.valueOf(a.getTitle()));
        ((SeekBar) a.findViewById(R.id.lightfilter_slider0)).setProgress(60);
        a.findViewById(R.id.lightfilter_action).performClick();
        Intent si = shadowOf(app).getNextStartedService();
        assertEquals(DisplayDimService.class.getName(), si.getComponent().getClassName());
        ServiceController<DisplayDimService> svc = Robolectric.buildService(DisplayDimService.class, si).create().startCommand(0, 1);
        idle();
        assertEquals(1, overlays().size());
        View overlay = overlays().get(0);
        assertEquals(0xff000000, colour(overlay));
        // slider0 at 60 gives alpha 0.5, and at 30 gives 0.25.
        assertEquals(0.5f, ((WindowManager.LayoutParams) overlay.getLayoutParams()).alpha, 1e-6);
        assertEquals("Stop", text(a, R.id.lightfilter_action));
        // While the service runs, AT_sdf_notific is true and the quick-launch notification is
        // cancelled.
        assertTrue(app.getSharedPreferences("AT_V2_preferences", 0).getBoolean("AT_sdf_notific", false));
        assertNull(notification(NotifyHelper.NOTIFICATION_ID));
        ((SeekBar) a.findViewById(R.id.lightfilter_slider0)).setProgress(30);
        assertEquals(0.25f, ((WindowManager.LayoutParams) overlay.getLayoutParams()).alpha, 1e-6);

        Notification n = notification(DisplayDimService.NOTIFICATION_ID);
        assertEquals("Smart Dim Filter", n.extras.getString(Notification.EXTRA_TITLE));
        n.contentIntent.send();
        idle();
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertEquals("Start", text(a, R.id.lightfilter_action));
        svc.destroy();
        // After the service is destroyed the flag goes false and the quick-launch notification is
        // posted again.
        assertFalse(app.getSharedPreferences("AT_V2_preferences", 0).getBoolean("AT_sdf_notific", true));
        assertNotNull(notification(NotifyHelper.NOTIFICATION_ID));
    }

    /** A back camera with a flash, as the camera service reports it. */
    private void backCameraWithFlash() {
        // Registers camera "0" as facing back with a flash available.
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", c);
    }

    @Test
    public void flashlightTorchOnThenOffOnBack() {
        MainActivity a = start("SENSOR:0");
        drawer(a, R.id.action_flashlight);
        Intent fi = shadowOf(app).getNextStartedActivity();
        assertEquals(FlashlightActivity.class.getName(), fi.getComponent().getClassName());
        // Without the camera-flash feature the activity finishes at once and shows the at_no_flash
        // toast.
        ActivityController<FlashlightActivity> fl = Robolectric.buildActivity(FlashlightActivity.class, fi).setup();
        assertTrue(fl.get().isFinishing());
        assertEquals(app.getString(R.string.at_no_flash), ShadowToast.getTextOfLatestToast());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        backCameraWithFlash();
        // With the feature and a flash camera, a new activity turns the torch on for camera "0";
        // back turns it off and finishes.
        fl = Robolectric.buildActivity(FlashlightActivity.class, fi).setup();
        CameraManager cm = app.getSystemService(CameraManager.class);
        assertTrue(shadowOf(cm).getTorchMode("0"));
        fl.get().onBackPressed();
        assertFalse(shadowOf(cm).getTorchMode("0"));
        assertTrue(fl.get().isFinishing());
    }

    @Test
    public void quickLaunchNotificationTapsAndBoot() throws Exception {
        // Overlays are allowed so the filters that NotifyReceiver switches can add their windows.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = start("SENSOR:0");
        drawer(a, R.id.action_quick_launch);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 6, 6);
        // Entry 6 of the quick-launch list posts a notification whose text is at_bf_onoff.
        Notification n = notification(NotifyHelper.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.at_bf_onoff), n.extras.getString(Notification.EXTRA_TEXT));
        // The tap goes to NotifyReceiver, which switches the light filter on and off.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // Each call flips the blue-light filter: the first adds one overlay with the blue-light
        // colour, the next removes it.
        new NotifyReceiver().onReceive(app, tap);
        assertEquals(1, overlays().size());
        assertEquals(0xff402000, colour(overlays().get(0)));
        new NotifyReceiver().onReceive(app, tap);
        assertTrue(overlays().isEmpty());

        // Entry 7 switches the dim filter, entry 8 opens the flashlight.
        drawer(a, R.id.action_quick_launch);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 7, 7);
        new NotifyReceiver().onReceive(app, shadowOf(notification(NotifyHelper.NOTIFICATION_ID).contentIntent).getSavedIntent());
        // Entry 7 flips the dim filter the same way, with a black overlay.
        assertEquals(0xff000000, colour(overlays().get(0)));
        new NotifyReceiver().onReceive(app, shadowOf(notification(NotifyHelper.NOTIFICATION_ID).contentIntent).getSavedIntent());
        assertTrue(overlays().isEmpty());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        drawer(a, R.id.action_quick_launch);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 8, 8);
        new NotifyReceiver().onReceive(app, shadowOf(notification(NotifyHelper.NOTIFICATION_ID).contentIntent).getSavedIntent());
        // Entry 8's tap starts FlashlightActivity.
        assertEquals(FlashlightActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Entry 5 opens the compass through MainActivity.
        drawer(a, R.id.action_quick_launch);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 5, 5);
        n = notification(NotifyHelper.NOTIFICATION_ID);
        // Entry 5's tap intent targets MainActivity; building the activity with it opens the
        // compass, whose title is sa_title_cp.
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.sa_title_cp), String.valueOf(opened.get().getTitle()));
        opened.pause().stop().destroy();

        // At boot the notification comes back and a dim filter that was on starts again.
        app.getSystemService(NotificationManager.class).cancelAll();
        // AT_sdf_notific true marks the dim filter as on, so boot restarts DisplayDimService as
        // well as reposting the notification.
        app.getSharedPreferences("AT_V2_preferences", 0).edit().putBoolean("AT_sdf_notific", true).commit();
        new NotifyReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(notification(NotifyHelper.NOTIFICATION_ID));
        assertEquals(DisplayDimService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
