/*
 * Tests the running-apps and services screen through Robolectric's package manager, usage stats,
 * app ops and activity manager shadows. setUp installs one package with an 8 KB apk file, uid
 * 10123 and one service, moves the clock an hour forward, records a use of the package a minute
 * ago and reports 1536 MB of free memory. Each test then sets the usage-access mode, opens the
 * TASK fragment and waits until loading ends. shown turns each grid tile into "label|package|third
 * line", tap sends a touch down and up so buttons react as they would to a finger, and waitFor
 * runs the main looper between polls.
 */
package scd.atools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

/** Running apps and services from the usage statistics (API 26+), kill, app settings. */
@RunWith(RobolectricTestRunner.class)
public class TaskFragmentTest {
    /**
     * Holds the apk file whose length appears on the tile.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private static final String PKG = "org.example.victim";

    @Before
    public void setUp() throws Exception {
        app.getSharedPreferences("AT_V2_preferences", 0).edit().putBoolean("eula.accepted", true).commit();
        File apk = tmp.newFile("victim.apk");
        // The file is stretched to 8 * 1024 bytes, which the tile shows as "8 KB".
        try (RandomAccessFile f = new RandomAccessFile(apk, "rw")) { f.setLength(8 * 1024); }
        PackageInfo pi = new PackageInfo();
        pi.packageName = PKG;
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = PKG;
        ai.nonLocalizedLabel = "Victim";
        // This uid appears on the tile as "uid:10123".
        ai.uid = 10123;
        // Both paths point into the temporary folder, not under /system, so the system-app filter
        // keeps this package.
        ai.sourceDir = ai.publicSourceDir = apk.getPath();
        pi.applicationInfo = ai;
        ServiceInfo si = new ServiceInfo();
        si.packageName = PKG;
        si.name = PKG + ".SyncService";
        si.applicationInfo = ai;
        pi.services = new ServiceInfo[]{si};
        shadowOf(app.getPackageManager()).installPackage(pi);

        // the app was used a minute ago, in this boot (an hour up)
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // The time is read after the clock has moved, so the use spans from two minutes ago to one
        // minute ago, well after the clock's starting point.
        long now = System.currentTimeMillis();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                UsageStatsBuilder.newBuilder().setPackageName(PKG).setFirstTimeStamp(now - 120000)
                        .setLastTimeStamp(now - 60000).setLastTimeUsed(now - 60000).build());
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 1536 MB free shows in the title as " 1536MB free".
        mi.availMem = 1536L * 1024 * 1024;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(mi);
    }

    /**
     * Sets the GET_USAGE_STATS operation for this app's uid and package. MODE_IGNORED makes the
     * screen ask for access, and MODE_ALLOWED lets it load.
     */
    private void usageAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Makes up to 500 checks 10 ms apart, then idles once more and asserts. A condition that
     * becomes true only on that last idle still passes.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private static View root(MainActivity act) {
        return act.getSupportFragmentManager().findFragmentByTag("TASK").getView();
    }

    /**
     * Loading counts as done when the progress bar is GONE and the title no longer holds "[...]",
     * the marker it carries while rows are still coming.
     */
    private static void waitLoaded(MainActivity act) throws InterruptedException {
        View progress = root(act).findViewById(R.id.progressBar);
        waitFor(() -> progress.getVisibility() == View.GONE && !act.getTitle().toString().contains("[...]"));
    }

    /** "label|package|third line" of each tile the grid shows. */
    private static List<String> shown(MainActivity act) {
        GridView g = root(act).findViewById(R.id.gridView);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            View v = g.getAdapter().getView(i, null, g);
            l.add(((TextView) v.findViewById(R.id.textView)).getText() + "|" + ((TextView) v.findViewById(R.id.textViewSecondary)).getText()
                    + "|" + ((TextView) v.findViewById(R.id.textViewTertiary)).getText());
        }
        return l;
    }

    /**
     * A view that was never laid out has width 0, so a touch at (1, 1) would fall outside it. It
     * is first measured and laid out at exactly 200 x 100. The idle afterwards runs whatever the
     * click posted.
     */
    private static void tap(View v) {
        if (v.getWidth() == 0) { // not laid out yet
            v.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 200, 100);
        }
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void processesAskForUsageAccessThenListAndKill() throws Exception {
        usageAccess(AppOpsManager.MODE_IGNORED);
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        act.setFragment("TASK", 0, null, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // Several activities may have been started, so intents are skipped until the one with
        // action PERM_P_USAGE_STATS.
        Intent ask = shadowOf(app).getNextStartedActivity();
        while (ask != null && !"PERM_P_USAGE_STATS".equals(ask.getAction())) ask = shadowOf(app).getNextStartedActivity();
        assertEquals(10090, ask.getIntExtra(ActivityPerm.REQUEST_CODE, -1));

        // ActivityPerm answers with a local broadcast once access is granted
        usageAccess(AppOpsManager.MODE_ALLOWED);
        // Access is allowed before the reply is sent, so the reload the broadcast triggers can
        // read the usage stats.
        LocalBroadcastManager.getInstance(act).sendBroadcast(new Intent("PERM_P_USAGE_STATS")
                .putExtra(ActivityPerm.REQUEST_CODE, 10090).putExtra(ActivityPerm.EXTRA_DATA, "granted"));
        waitLoaded(act);
        // Only the package from setUp was used recently, so there is one tile and the title count
        // is "[1]".
        assertEquals(List.of("Victim|" + PKG + "|uid:10123   8 KB"), shown(act));
        assertTrue(act.getTitle().toString(), act.getTitle().toString().endsWith(" [1] 1536MB free"));

        // The search filters live. "zz" matches nothing, while "VIC" matches the label "Victim"
        // regardless of letter case.
        act.getTopBar().getSearchEditText().setText("zz");
        assertEquals(0, shown(act).size());
        act.getTopBar().getSearchEditText().setText("VIC");
        assertEquals(1, shown(act).size());

        GridView g = root(act).findViewById(R.id.gridView);
        // Selecting a tile shows a bottom bar with two buttons: button 1 opens the app's system
        // details and button 0 kills it.
        g.performItemClick(g.getAdapter().getView(0, null, g), 0, 0);
        ButtonBar bar = act.getBottomBar();
        assertEquals(2, bar.getButtonCount());
        tap(bar.getButton(1));
        Intent settings = shadowOf(act).getNextStartedActivity();
        assertEquals("com.android.settings.applications.InstalledAppDetails", settings.getComponent().getClassName());
        // Anything after '#' in the data string is stripped before the package URI is compared.
        assertEquals("package:" + PKG, settings.getDataString().replaceAll("#.*", ""));

        g.performItemClick(g.getAdapter().getView(0, null, g), 0, 0);
        tap(bar.getButton(0));
        ActivityManager am = app.getSystemService(ActivityManager.class);
        // The shadow activity manager records the package passed to killBackgroundProcesses. The
        // test then expects the tm_ram_nofrd toast.
        waitFor(() -> PKG.equals(shadowOf(am).getBackgroundPackage()) && ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.tm_ram_nofrd), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The row is selected first and then hidden by the search. Kill must then reach no package, so
     * nothing is recorded as killed.
     */
    @Test
    public void killAfterTheSearchHidSelectedRowDoesNothing() throws Exception {
        usageAccess(AppOpsManager.MODE_ALLOWED);
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        act.setFragment("TASK", 0, null, 3);
        waitLoaded(act);
        GridView g = root(act).findViewById(R.id.gridView);
        g.performItemClick(g.getAdapter().getView(0, null, g), 0, 0);
        act.getTopBar().getSearchEditText().setText("zz");
        assertEquals(0, shown(act).size());
        tap(act.getBottomBar().getButton(0));
        assertNull(shadowOf(app.getSystemService(ActivityManager.class)).getBackgroundPackage());
    }

    /** "Sys", installed under /system and used a minute ago. */
    private void installRecentlyUsedSystemApp() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "org.example.sys";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.nonLocalizedLabel = "Sys";
        pi.applicationInfo.sourceDir = pi.applicationInfo.publicSourceDir = "/system/app/Sys/Sys.apk";
        shadowOf(app.getPackageManager()).installPackage(pi);
        long now = System.currentTimeMillis();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                UsageStatsBuilder.newBuilder().setPackageName(pi.packageName).setFirstTimeStamp(now - 120000)
                        .setLastTimeStamp(now - 60000).setLastTimeUsed(now - 60000).build());
    }

    @Test
    public void filterHidesAppsInstalledUnderSystem() throws Exception {
        installRecentlyUsedSystemApp();
        usageAccess(AppOpsManager.MODE_ALLOWED);
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        act.setFragment("TASK", 0, null, 3);
        waitLoaded(act);
        // With no filter, both recently used apps are listed.
        assertEquals(2, shown(act).size());

        shadowOf(act).clickMenuItem(R.id.action_filters);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the third filter choice, index 2, which must leave only the package whose apk is
        // outside /system.
        choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
        waitLoaded(act);
        assertEquals(List.of("Victim|" + PKG + "|uid:10123   8 KB"), shown(act));
    }

    @Test
    public void filterPickedWhileLoadingListsEachAppOnce() throws Exception {
        installRecentlyUsedSystemApp();
        usageAccess(AppOpsManager.MODE_ALLOWED);
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        act.setFragment("TASK", 0, null, 3);
        // the first load starts; the rows it posts wait for the main thread, which is not run here
        act.getSupportFragmentManager().executePendingTransactions();
        assertTrue(act.getTitle().toString(), act.getTitle().toString().endsWith("[...]"));

        shadowOf(act).clickMenuItem(R.id.action_filters);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choosing a filter mid-load starts a second load while the first one's rows are still
        // pending. The list must still show each app only once.
        choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
        waitLoaded(act);
        assertEquals(List.of("Victim|" + PKG + "|uid:10123   8 KB"), shown(act));
    }

    @Test
    public void servicesOfRecentlyUsedApps() throws Exception {
        usageAccess(AppOpsManager.MODE_ALLOWED);
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 1 opens the services view instead of the processes view.
        act.setFragment("TASK", 1, null, 3);
        waitLoaded(act);
        List<String> l = shown(act);
        assertEquals(1, l.size());
        // The tile shows the service's short class name and its package. Its third line starts
        // with "elapsed: " and ends with the service count.
        assertTrue(l.get(0), l.get(0).startsWith("SyncService|" + PKG + "|elapsed: ") && l.get(0).endsWith("services: 1"));
        assertEquals(app.getString(R.string.tm_str_serv) + " [1]", act.getTitle().toString());

        // service rows are not selectable
        GridView g = root(act).findViewById(R.id.gridView);
        g.performItemClick(g.getAdapter().getView(0, null, g), 0, 0);
        // Clicking a service tile leaves the bottom bar hidden, since service rows cannot be
        // selected.
        assertEquals(View.GONE, act.getBottomBar().getVisibility());
    }
}
