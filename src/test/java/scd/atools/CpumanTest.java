/*
 * Opens the CPU manager screens of MainActivity through the AT_start_tag preference ("CPUMAN:0"
 * stats, "CPUMAN:1" realtime, "CPUMAN:2" scaling) and compares their rows with what the host's
 * /sys and /proc files hold, so expected counts are read from the same files at test time. Rows
 * are read by binding a fresh view holder for each position. The scaling test also turns on
 * apply-at-boot and checks that NotifyReceiver then starts CpusetService on BOOT_COMPLETED, and
 * that the service runs in the foreground and stops itself.
 */
package scd.atools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** The CPU screens as this machine's /sys and /proc give them, apply at boot and CpusetService. */
@RunWith(RobolectricTestRunner.class)
public class CpumanTest {
    /**
     * Per-core directory prefix; cores are counted by probing cpu0, cpu1, … until one is missing.
     */
    private static final String CPU = "/sys/devices/system/cpu/cpu";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;

    /**
     * The start tag picks the screen MainActivity opens. The adapter is set only after loading, so
     * this polls up to 100 times 100 ms, idling the main looper, and returns the RecyclerView even
     * if the adapter is still null.
     */
    private RecyclerView open(String tag) throws InterruptedException {
        app.getSharedPreferences("AT_V2_preferences", 0).edit().putBoolean("eula.accepted", true).putString("AT_start_tag", tag).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView rv = main.get().findViewById(R.id.recyclerView);
        for (int i = 0; i < 100 && rv.getAdapter() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return rv;
    }

    @After
    public void tearDown() {
        // Every test calls open, so main is set here; destroying it ends the screen's timed
        // refreshes before the next test.
        main.pause().stop().destroy();
    }

    /** {text, secondary, tertiary} of a row, bound the way the list binds it; "-" for a hidden text. */
    private static String[] row(RecyclerView rv, int i) {
        RecyclerView.ViewHolder vh = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(vh, i);
        String[] s = new String[3];
        int[] ids = {R.id.tv_item, R.id.tv_item_secondary, R.id.tv_item_tertiary};
        for (int k = 0; k < 3; k++) {
            TextView t = vh.itemView.findViewById(ids[k]);
            s[k] = t.getVisibility() == View.GONE ? "-" : t.getText().toString();
        }
        return s;
    }

    /** "used / total MB" from MemTotal (kB) and the available bytes, computed as the screen does. */
    private static String ramText(float totalKb, long availBytes) {
        // availBytes/1024 gives kB; used is total minus free, and both are printed in MB with one
        // decimal. For example, 8 000 000 kB total and 2 048 000 000 bytes available give 2 000
        // 000 kB free and "5859.4 / 7812.5 MB".
        float free = availBytes / 1024.0f;
        return String.format("%.1f", (totalKb - free) / 1024.0f) + " / " + String.format("%.1f", totalKb / 1024.0f) + " MB";
    }

    private static boolean proHintsShown() {
        // True when any dialog shown so far contains prodialog_msg, the view of the upsell dialog.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.prodialog_msg) != null);
    }

    @Test
    public void statsShowDeepSleepAndEachFrequencyOfTimeInState() throws Exception {
        // Collects the distinct frequencies in the first column of every core's time_in_state, so
        // a frequency shared by several cores counts once.
        Set<String> freqs = new HashSet<>();
        for (int c = 0; new File(CPU + c + "/cpufreq/stats/time_in_state").exists(); c++)
            for (String l : Files.readAllLines(new File(CPU + c + "/cpufreq/stats/time_in_state").toPath()))
                freqs.add(l.split(" ")[0]);
        RecyclerView rv = open("CPUMAN:0");
        assertEquals("CPU stats [" + freqs.size() + " freqs]", main.get().getTitle().toString());
        // One "Deep sleep" row comes first, then one row per distinct frequency.
        assertEquals(1 + freqs.size(), rv.getAdapter().getItemCount());
        String[] sleep = row(rv, 0);
        assertEquals("Deep sleep", sleep[0]);
        // Deep sleep is shown as hours:mm:ss.
        assertTrue(sleep[1].matches("\\d+:\\d\\d:\\d\\d"));
        assertTrue(((TextView) main.get().findViewById(R.id.tvLabel)).getText().toString().startsWith("Time elapsed: "));
    }

    @Test
    public void realtimeShowsEachCoreAndRamEachSecond() throws Exception {
        long total = 0;
        for (String l : Files.readAllLines(new File("/proc/meminfo").toPath()))
            if (l.startsWith("MemTotal:")) total = Long.parseLong(l.replaceAll("\\D", ""));
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // Available memory is set to a quarter of the total, in bytes, through the shadow
        // ActivityManager.
        mi.availMem = total * 1024 / 4;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        int cores = 0;
        while (new File(CPU + cores).exists()) cores++;

        RecyclerView rv = open("CPUMAN:1");
        // One row per core, then the RAM row last.
        assertEquals(cores + 1, rv.getAdapter().getItemCount());
        assertTrue(row(rv, 0)[0].startsWith("CPU0  [ "));
        assertTrue(row(rv, 0)[1].matches("\\d+ MHz|offline"));
        String[] ram = row(rv, cores);
        assertEquals("RAM in use", ram[0]);
        assertEquals(ramText(total, mi.availMem), ram[1]);

        // Halving what is in use changes the expected text; six seconds of looper time let the
        // screen read RAM again.
        mi.availMem = total * 1024 / 2;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // RAM is read every sixth tick
        assertEquals(ramText(total, mi.availMem), row(rv, cores)[1]);

        shadowOf(main.get()).clickMenuItem(R.id.action_floating); // Pro: the upsell and nothing more
        assertTrue(proHintsShown());
    }

    @Test
    public void refreshInRealtimeWithATickDueBringsTheRowsBack() throws Exception {
        int cores = 0;
        while (new File(CPU + cores).exists()) cores++;
        RecyclerView rv = open("CPUMAN:1"); // the next tick is due in a second
        // Holding the shell keeps the reload's worker (it reads the limits through it when cpufreq
        // is absent) from filling the list before that tick is due.
        synchronized (LibFile.class) {
            shadowOf(main.get()).clickMenuItem(R.id.action_refresh);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Once the lock is released the worker fills the list; this waits up to 10 s for rows.
        for (int i = 0; i < 100 && rv.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the refresh the list has the same shape as a fresh open: one row per core plus
        // RAM.
        assertEquals(cores + 1, rv.getAdapter().getItemCount());
        assertTrue(row(rv, 0)[0].startsWith("CPU0  [ "));
        assertEquals("RAM in use", row(rv, cores)[0]);
    }

    @Test
    public void scalingRowsApplyAtBootAndTheBootService() throws Exception {
        RecyclerView rv = open("CPUMAN:2");
        // The scaling screen has four rows, from "Minimum frequency" to "I/O scheduler", and row
        // 2's tertiary text starts with "Current: ".
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals("Minimum frequency", row(rv, 0)[0]);
        assertEquals("I/O scheduler", row(rv, 3)[0]);
        assertTrue(row(rv, 2)[2].startsWith("Current: "));

        RecyclerView.ViewHolder vh = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(vh, 0);
        vh.itemView.performClick(); // no frequency table here: the 'unable' message, nothing written
        Dialog d = ShadowDialog.getLatestDialog();
        boolean unable = d instanceof CustomDialog && ((CustomDialog) d).getMessageTextView().getText().toString()
                .equals(app.getString(R.string.cm_err_unab));
        // The 'unable' message appears exactly when cpu0 has no scaling_available_frequencies, so
        // the check holds on hosts with and without that file.
        assertEquals(!new File(CPU + "0/cpufreq/scaling_available_frequencies").exists(), unable);
        d.dismiss();

        shadowOf(main.get()).clickMenuItem(R.id.action_adjustsettings);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertTrue(app.getSharedPreferences("AT_V2_preferences", 0).getBoolean("CM_set_on_boot", false));

        // With that flag set, BOOT_COMPLETED makes NotifyReceiver start CpusetService.
        new NotifyReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CpusetService.class.getName(), started.getComponent().getClassName());
        ServiceController<CpusetService> sc = Robolectric.buildService(CpusetService.class, started).create().startCommand(0, 1);
        // The service moves to the foreground under notification id 1140.
        assertEquals(1140, shadowOf(sc.get()).getLastForegroundNotificationId());
        // The service stops itself when its work is done; this polls for up to 5 s.
        for (int i = 0; i < 100 && !shadowOf(sc.get()).isStoppedBySelf(); i++) Thread.sleep(50);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    }
}
