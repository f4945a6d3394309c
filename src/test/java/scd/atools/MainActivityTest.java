/*
 * Robolectric tests that drive MainActivity from a launcher start and check which screen, dialog,
 * toast, started intent or stored preference each user action produces. The helpers start the
 * activity, run pending main-looper work, read the fragment in R.id.container, fire drawer items
 * past their delay, and press dialog buttons. Tests share state through the "AT_V2_preferences"
 * file: the @Before method marks the EULA accepted, and a test writes keys such as AT_start_tag,
 * AT_theme or AT_ads_options before start(), then reads keys back after acting. Each check follows
 * the same order: seed, start, act, idle the looper, assert.
 */
package scd.atools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The shell's screens and actions, each from MainActivity's launcher start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Mode 0 is MODE_PRIVATE; values committed here before start() are the ones the activity finds
     * at startup, as the theme, start-tag and ads tests rely on.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AT_V2_preferences", 0);
    }

    static MainActivity start() {
        // ACTION_MAIN plus CATEGORY_LAUNCHER gives the activity the same intent a home-screen icon
        // would, so start-up code that inspects the intent takes its launcher path.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() drives the activity through create, start, resume and visible in one call.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Fragment commits and dialogs posted during startup run only when the main looper is
        // idled; without this, tests would see an empty container.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static Fragment current(MainActivity a) {
        // Fragment transactions commit asynchronously, so the looper is idled first; otherwise
        // findFragmentById could still return the previous screen.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps a drawer item and lets the drawer's 200 ms delay pass. */
    static void drawer(MainActivity a, int id) {
        NavigationView nv = a.findViewById(R.id.nav_view);
        // Calls the selection listener directly with the menu item, so the drawer need not be
        // opened or its views laid out.
        a.onNavigationItemSelected(nv.getMenu().findItem(id));
        // 300 ms of simulated time covers the 200 ms delay with margin; idling less would leave
        // the screen change pending.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    static AlertDialog dialog() {
        // Throws ClassCastException if the latest dialog is not an appcompat AlertDialog, so
        // callers must only use it after an action that shows one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(AlertDialog d, int button) {
        // getButton returns a button only after the dialog is shown; the idle lets the click's
        // posted work, such as a restart or a preference write, finish.
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of a preference's list dialog. */
    static void choose(MainActivity a, SettingsFragment f, int key, int which) {
        f.findPreference(a.getString(key)).performClick();
        // Position and id are both `which`, so the entry picked is the which-th item of the list
        // the preference opened, counting from 0.
        dialog().getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void deviceAndEula() {
        // Registers an external storage directory so that code looking up external storage during
        // startup finds one.
        ShadowEnvironment.addExternalDir("emulated");
        // commit() writes synchronously, so the flag is stored before any test calls start();
        // tests that want the EULA dialog remove it again.
        prefs().edit().putBoolean("eula.accepted", true).commit();
    }

    @Test
    public void startAppliesThemeFontSavedTagAndEula() {
        // clear() also drops the accepted EULA, so this start shows the dialog; the start tag is a
        // screen name, optionally followed by a colon and a number, as in "SENSOR:4".
        prefs().edit().clear().putInt("AT_theme", 1).putString("AT_text_font", "gamestation").putInt("AT_text_size", 18)
                .putString("AT_start_tag", "SENSOR:4").commit();
        MainActivity a = start();
        assertTrue(current(a) instanceof SensorFragment);
        TypedValue v = new TypedValue();
        a.getTheme().resolveAttribute(R.attr.colorSecondaryBackground, v, true);
        assertEquals(a.getColor(R.color.color_background_secondary_dark), v.data);
        a.getTheme().resolveAttribute(android.R.attr.fontFamily, v, true);
        assertTrue(v.string.toString().contains("gamestation"));
        a.getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, v, true);
        TypedArray size = a.obtainStyledAttributes(v.resourceId, new int[]{android.R.attr.textSize});
        // The stored size is in sp, so 18 becomes 18 × scaledDensity pixels; for example, 18 × 1.0
        // = 18 px at density 1, compared within 0.01.
        assertEquals(18 * a.getResources().getDisplayMetrics().scaledDensity, size.getDimension(0, 0), 0.01);

        AlertDialog eula = dialog();
        assertTrue(eula.isShowing());
        // The positive button stores eula.accepted = true in the same preferences file.
        click(eula, DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("eula.accepted", false));

        // Removing the flag again makes the next start show the EULA dialog, this time over the
        // DMESG screen.
        prefs().edit().remove("eula.accepted").putString("AT_start_tag", "DMESG").commit();
        MainActivity b = start();
        assertTrue(current(b) instanceof DmesgFragment);
        // Declining the EULA finishes the activity.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(b.isFinishing());
    }

    @Test
    public void crashSendsTheNextStartToFilesHome() {
        // A no-op default handler is installed first, so the handler MainActivity installs has a
        // harmless predecessor and the forced call below does not end the test run.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        prefs().edit().putString("AT_start_tag", "DMESG").commit();
        start();
        // The handler is invoked directly rather than by throwing, which would fail the test; it
        // must clear AT_prev_exit_ok.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
        assertFalse(prefs().getBoolean("AT_prev_exit_ok", true));

        // After a recorded crash, the next start ignores the saved DMESG tag, opens FILES_HOME,
        // stores that tag, and sets AT_prev_exit_ok back to true.
        MainActivity b = start();
        assertTrue(current(b) instanceof FilesHomeFragment);
        assertEquals("FILES_HOME", prefs().getString("AT_start_tag", null));
        assertTrue(prefs().getBoolean("AT_prev_exit_ok", false));
    }

    @Test
    public void secondStartChainsNoSecondCrashHandler() {
        start();
        Thread.UncaughtExceptionHandler first = Thread.getDefaultUncaughtExceptionHandler();
        start();
        // Same handler object after a second start: starting again does not wrap one more handler
        // around the first.
        assertSame(first, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void linkSpanCoversThePhraseWhereverItStands() {
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View widget) { }
        };
        TextView tv = new TextView(RuntimeEnvironment.getApplication());
        // "AT Pro now" has the phrase at offset 0, so the span covers [0, 6).
        MainActivity.setTextWithLink(tv, "AT Pro now", "AT Pro", span);
        Spanned text = (Spanned) tv.getText();
        assertEquals(0, text.getSpanStart(span));
        assertEquals(6, text.getSpanEnd(span));

        // The phrase occurs twice here, at 4 ("Buy " is 4 chars) and at 12; the assertions below
        // show the span lands on the later occurrence, [12, 18).
        MainActivity.setTextWithLink(tv, "Buy AT Pro, AT Pro now", "AT Pro", span);
        text = (Spanned) tv.getText();
        assertEquals("AT Pro", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        assertEquals(12, text.getSpanStart(span));
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        // Gives the default display HDR capabilities before the activity starts.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayHdrCapabilities(0, 500f, 500f, 0.5f);
        MainActivity a = start();
        // Each row pairs a drawer menu id with the fragment class that must fill the container
        // afterwards; several ids map to the same class.
        Object[][] screens = {
                {R.id.action_processes, TaskFragment.class}, {R.id.action_services, TaskFragment.class},
                {R.id.action_user_apps, AppsFragment.class}, {R.id.action_system_apps, AppsFragment.class},
                {R.id.action_app_backups, AppsFragment.class}, {R.id.action_frozen_apps, AppsFragment.class},
                {R.id.action_autostart_apps, AppsFragment.class}, {R.id.action_app_components, AppsFragment.class},
                {R.id.action_sys_info, SysmanHomeFragment.class}, {R.id.action_filesys, SysmanFilesysFragment.class},
                {R.id.action_props, SysmanFragment.class}, {R.id.action_kvm, SysmanFragment.class},
                {R.id.action_lmk, SysmanFragment.class}, {R.id.action_logcat, LogcatFragment.class},
                {R.id.action_dmesg, DmesgFragment.class}, {R.id.action_special, HiddenSettingsFragment.class},
                {R.id.action_sensor_info, SensorFragment.class}, {R.id.action_compass, SensorFragment.class},
                {R.id.action_app_magnetic, SensorFragment.class}, {R.id.action_accelerometer, SensorFragment.class},
                {R.id.action_level, SensorFragment.class}, {R.id.action_pressure, SensorFragment.class},
                {R.id.action_gps_status, GpsmanFragment.class}, {R.id.action_gps_satellites, GpsmanFragment.class},
                {R.id.action_gps_location, GpsmanFragment.class}, {R.id.action_cpu_monitor, CpumanFragment.class},
                {R.id.action_cpu_realtime, CpumanFragment.class}, {R.id.action_cpu_scaling, CpumanFragment.class},
                {R.id.action_display_info, DisplayInfoFragment.class}, {R.id.action_display_filter, DisplayFilterFragment.class},
                {R.id.action_display_dim, DisplayDimFragment.class}, {R.id.action_settings, SettingsFragment.class},
                {R.id.action_info, InfoFragment.class}, {R.id.action_files, FilesHomeFragment.class},
        };
        for (Object[] s : screens) {
            drawer(a, (Integer) s[0]);
            // The message is the menu id's resource entry name, so a failing row names the drawer
            // item that went wrong.
            assertEquals(a.getResources().getResourceEntryName((Integer) s[0]), s[1], current(a).getClass());
        }
        // These drawer ids start a separate activity instead of replacing the fragment.
        Object[][] activities = {
                {R.id.action_storage_info, StorageInfoActivity.class}, {R.id.action_ftp_conn, FTPClientActivity.class},
                {R.id.action_ciqd, CIQDetectorActivity.class}, {R.id.action_compass_calibr, SensorCalibrationActivity.class},
                {R.id.action_flashlight, FlashlightActivity.class},
        };
        for (Object[] s : activities) {
            drawer(a, (Integer) s[0]);
            // getNextStartedActivity removes the intent it returns, so each check sees exactly the
            // intent started by its own tap.
            assertEquals(((Class<?>) s[1]).getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        drawer(a, R.id.action_quick_launch);
        // Quick launch opens a list dialog, which must hold 9 entries.
        assertEquals(9, dialog().getListView().getCount());
        NavigationView nv = a.findViewById(R.id.nav_view);
        // In the drawer header, icon2 opens Settings and icon1 finishes the activity; b is a new
        // instance because a is already finishing.
        nv.getHeaderView(0).findViewById(R.id.icon2).performClick();
        assertTrue(current(a) instanceof SettingsFragment);
        nv.getHeaderView(0).findViewById(R.id.icon1).performClick();
        assertTrue(a.isFinishing());
        MainActivity b = start();
        drawer(b, R.id.action_exit);
        assertTrue(b.isFinishing());
    }

    @Test
    public void backClosesDrawerReturnsFromSettingsAndExitsOnDoublePress() {
        MainActivity a = start();
        DrawerLayout d = a.findViewById(R.id.drawer_layout);
        // Opens the drawer without animation so the back press below starts from a fully open
        // drawer.
        d.openDrawer(GravityCompat.START, false);
        a.onBackPressed();
        // 40 steps of 20 ms give 800 ms of simulated time, and computeScroll advances the drawer's
        // close animation at each step; without it the drawer would still report open.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            d.computeScroll();
        }
        assertFalse(d.isDrawerOpen(GravityCompat.START));

        // Opens DMESG then SETTINGS; back from Settings must return to the screen shown before it.
        a.setFragment("DMESG", 0, null, 3);
        a.setFragment("SETTINGS", 0, null, 3);
        a.onBackPressed();
        assertTrue(current(a) instanceof DmesgFragment);

        Bundle categ = new Bundle();
        // A SYSMAN screen opened with CATEG 2 goes back to the SYSMAN home fragment, not to the
        // previous screen.
        categ.putInt("CATEG", 2);
        a.setFragment("SYSMAN", 0, categ, 3);
        a.onBackPressed();
        assertTrue(current(a) instanceof SysmanHomeFragment);

        // On that screen, the first back press only shows the confirm-exit toast and keeps the
        // activity; a second press finishes it.
        a.onBackPressed();
        assertEquals(a.getString(R.string.confirm_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void settingsChangeThePreferencesTheAppReads() throws Exception {
        MainActivity a = start();
        a.setFragment("SETTINGS", 0, null, 3);
        SettingsFragment f = (SettingsFragment) current(a);

        ((CheckBoxPreference) f.findPreference(a.getString(R.string.settings_dark_mode_key))).setChecked(true);
        assertEquals(1, prefs().getInt("AT_theme", 0));
        assertTrue(a.isFinishing());
        assertEquals("SETTINGS", shadowOf(a).getNextStartedActivity().getStringExtra("AT_restore_tag"));

        ((CheckBoxPreference) f.findPreference(a.getString(R.string.settings_glass_mode_key))).setChecked(true);
        assertTrue(prefs().getBoolean("AT_glass", false));
        // Entries are 0-based: entry 2 of the size list stores 18, entry 3 of the font list stores
        // "leander".
        choose(a, f, R.string.settings_text_size_key, 2);
        assertEquals(18, prefs().getInt("AT_text_size", 0));
        choose(a, f, R.string.settings_text_font_key, 3);
        assertEquals("leander", prefs().getString("AT_text_font", null));
        ((CheckBoxPreference) f.findPreference(a.getString(R.string.settings_misc_screen))).setChecked(false);
        assertFalse(prefs().getBoolean("AT_keep_screen_on", true));
        // The DND choice is written both to preferences and to the static Global.dndMode, which
        // other code reads without reloading preferences.
        choose(a, f, R.string.settings_misc_dndrop, 1);
        assertEquals(1, prefs().getInt("AT_dnd_mode", 0));
        assertEquals(1, Global.dndMode);
        choose(a, f, R.string.settings_misc_ads, 3);
        assertEquals(3, prefs().getInt("AT_ads_options", 0));

        ((CheckBoxPreference) f.findPreference(a.getString(R.string.settings_root_enable))).setChecked(true);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Polls up to 100 × 100 ms = 10 s, idling the looper each time so results posted from
        // other threads are applied.
        for (int i = 0; i < 100 && !prefs().getBoolean("AT_root", false); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(prefs().getBoolean("AT_root", false));
        assertTrue(LibFile.ROOT);

        // The Pro item opens a dialog titled with msg_pro_adt.
        f.findPreference(a.getString(R.string.settings_misc_pro)).performClick();
        assertEquals(a.getString(R.string.msg_pro_adt), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void infoScreenShowsItsSectionsAndLinks() {
        MainActivity a = start();
        drawer(a, R.id.action_info);
        View about = a.findViewById(R.id.item_about);
        // The About section's content view holds info_about_content verbatim.
        assertEquals(a.getString(R.string.info_about_content), ((TextView) about.findViewById(R.id.item_content)).getText().toString());
        // The privacy section's first link view must be visible and carry the policy link text.
        TextView link = a.findViewById(R.id.item_privacy).findViewById(R.id.item_link1);
        assertEquals(View.VISIBLE, link.getVisibility());
        assertTrue(link.getText().toString().contains("AT Privacy Policy"));
    }

    @Test
    public void guidesOpenFromHelpItemsWithTheirSections() {
        MainActivity a = start();
        // With no saved start tag, the activity opens FilesHomeFragment.
        assertTrue(current(a) instanceof FilesHomeFragment);
        // The help menu item starts InfoActivity with INDEX 0 for the files screen.
        shadowOf(a).clickMenuItem(R.id.action_infohelp);
        Intent guide = shadowOf(a).getNextStartedActivity();
        assertEquals(0, guide.getIntExtra("INDEX", -1));
        // Reuses the guide intent with each index 0 to 8; index 8 lists 3 entries, the others 4,
        // and each must set a non-empty title.
        for (int index = 0; index <= 8; index++) {
            InfoActivity info = Robolectric.buildActivity(InfoActivity.class, new Intent(guide).putExtra("INDEX", index)).setup().get();
            ListView list = info.findViewById(R.id.listView);
            assertEquals(index == 8 ? 3 : 4, list.getAdapter().getCount());
            assertFalse(info.getTitle().toString().isEmpty());
        }
    }

    @Test
    public void permissionGrantReachesTheScreenThatAsked() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        MainActivity a = start();
        // GPSMAN without location permission starts ActivityPerm with action PERM_FINE_LOCATION
        // instead of requesting updates.
        a.setFragment("GPSMAN", 2, null, 3);
        Intent ask = shadowOf(a).getNextStartedActivity();
        assertEquals("PERM_FINE_LOCATION", ask.getAction());
        ActivityPerm perm = Robolectric.buildActivity(ActivityPerm.class, ask).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The request code is taken from ActivityPerm's own request, and 0 in grantResults is
        // PERMISSION_GRANTED.
        perm.onRequestPermissionsResult(shadowOf(perm).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0, 0});
        shadowOf(Looper.getMainLooper()).idle();
        // After the grant, ActivityPerm finishes and MainActivity registers GPS location requests.
        assertTrue(perm.isFinishing());
        LocationManager lm = (LocationManager) a.getSystemService(android.content.Context.LOCATION_SERVICE);
        assertFalse(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void rateShareAndUpgradeOpenTheStore() {
        MainActivity a = start();
        drawer(a, R.id.action_rate);
        assertEquals("market://details?id=scd.atools", shadowOf(a).getNextStartedActivity().getDataString());
        drawer(a, R.id.action_share);
        // Share starts a chooser, so the text intent sits in its EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=scd.atools"));
        drawer(a, R.id.action_upgrade);
        // Upgrade asks first; the positive button opens the store page of the unlock package.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=scd.atools.unlock", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void adsStandInDeliversNoAd() {
        // With AT_ads_options 2 the ad area stays visible but its first child is hidden, and
        // switching screens starts no activity.
        prefs().edit().putInt("AT_ads_options", 2).commit();
        MainActivity a = start();
        LinearLayout ads = a.findViewById(R.id.ad_layout);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(View.GONE, ads.getChildAt(0).getVisibility());
        a.setFragment("DMESG", 0, null, 3);
        assertNull(shadowOf(a).getNextStartedActivity());

        // With AT_ads_options 3 the whole ad area is hidden.
        prefs().edit().putInt("AT_ads_options", 3).commit();
        MainActivity b = start();
        assertEquals(View.GONE, ((LinearLayout) b.findViewById(R.id.ad_layout)).getVisibility());
    }

    @Test
    public void proOnlyEntriesShowOnlyTheUpsell() {
        MainActivity a = start();
        for (int id : new int[]{R.id.action_term_emu, R.id.action_cpu_floating, R.id.action_ram_floating}) {
            drawer(a, id);
            // Each Pro-only entry shows a dialog titled msg_pro_ttl and starts nothing.
            assertEquals(a.getString(R.string.msg_pro_ttl), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
            assertNull(shadowOf(a).getNextStartedActivity());
            // Dismissing keeps the next iteration's latest dialog from being this one.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    /** The terminal behind the upsell, started directly: a running command leaves the screen free. */
    @Test
    public void terminalStaysResponsiveWhileACommandRuns() throws Exception {
        ActivityController<TermEmuActivity> c = Robolectric.buildActivity(TermEmuActivity.class).setup();
        TermEmuActivity t = c.get();
        TextView out = t.findViewById(R.id.at_emulator_out), prompt = t.findViewById(R.id.at_emulator_prompt);
        ((EditText) t.findViewById(R.id.at_emulator_in)).setText("cd /tmp; echo started; sleep 3\n");
        long longestIdle = 0;
        // Polls up to 100 × 50 ms = 5 s for the prompt to show the new directory, timing each
        // idle; a command run on the main thread would make one idle last about 3 s.
        for (int i = 0; i < 100 && !prompt.getText().toString().equals("$/tmp>"); i++) {
            Thread.sleep(50);
            long before = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idle();
            longestIdle = Math.max(longestIdle, System.currentTimeMillis() - before);
        }
        assertEquals("$/tmp>", prompt.getText().toString());
        // The output echoes the command line, then the command's output.
        assertTrue(out.getText().toString().endsWith("echo started; sleep 3\nstarted"));
        assertTrue("main thread blocked " + longestIdle + " ms", longestIdle < 1000);
        // finish() before tearing the controller down so destruction follows the normal finishing
        // path.
        t.finish();
        c.pause().stop().destroy();
    }
}
