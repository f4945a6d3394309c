/*
 * Drives the APPS fragment of MainActivity against packages installed into Robolectric's shadow
 * PackageManager, each backed by a copy of the build's resource APK so that backup and manifest
 * parsing have a real binary file. The helpers open a list mode and wait for the progress bar to
 * vanish, read tiles back as "label|package|third line" strings, and select tiles by long press or
 * click, which brings up the bottom ButtonBar whose buttons the tests tap. Work on worker threads
 * is awaited by polling while idling the main looper. Checks cover listing per mode, search, grid
 * and list views, actions that need root, backup, restore and delete, autostart entries, app info
 * and the Pro upsell.
 */
package scd.atools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** App lists from the PackageManager, their actions, app info with the manifest, components. */
@RunWith(RobolectricTestRunner.class)
public class AppsFragmentTest {
    /**
     * Holds the copied APK and any files the app writes under a package's data path; the folder is
     * removed after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One APK shared as sourceDir by every fake package in a test; the backup compares its length,
     * and the backup line and app info screen compare its path.
     */
    private File apk;

    @Before
    public void setUp() throws Exception {
        // the resource package of this build is a real APK file with a binary manifest
        Properties p = new Properties();
        // test_config.properties is on the test classpath, and its android_resource_apk entry
        // gives the path of the built resource APK.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            p.load(in);
        }
        // The copy is named alpha.apk because the backup keeps the source file's name, and
        // backupThenBackupsListAndDelete waits for "alpha.apk" in the backup folder.
        apk = tmp.newFile("alpha.apk");
        Files.copy(new File(p.getProperty("android_resource_apk")).toPath(), apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Every test builds MainActivity after this, so the EULA flag has to be in the preferences
        // file first.
        app.getSharedPreferences("AT_V2_preferences", 0).edit().putBoolean("eula.accepted", true).commit();
    }

    /**
     * Builds the PackageInfo a test installs: versionName "2.1" and the source path are later
     * asserted on the app info screen, and flags decide the list a package lands in, e.g.
     * FLAG_SYSTEM puts Beta in mode 1 and keeps it out of mode 0. The data path is only a name
     * under the temporary folder; nothing creates it here.
     */
    private PackageInfo install(String pkg, String label, int flags) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = "2.1";
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.flags = flags;
        ai.enabled = true;
        ai.sourceDir = ai.publicSourceDir = apk.getPath();
        ai.dataDir = new File(tmp.getRoot(), "data_" + pkg).getPath();
        pi.applicationInfo = ai;
        return pi;
    }

    /**
     * Ties a component to pi's package and application and marks it enabled, so only an explicit
     * setComponentEnabledSetting (as for BootReceiver in componentsOfAPackage) makes it disabled.
     */
    private <T extends android.content.pm.ComponentInfo> T comp(T c, PackageInfo pi, String name) {
        c.packageName = pi.packageName;
        c.name = name;
        c.applicationInfo = pi.applicationInfo;
        c.enabled = true;
        return c;
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, idling the main looper each round so results posted
     * from worker threads get delivered; the final idle and check make a timeout fail with "timed
     * out" rather than passing silently.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Each call builds a fresh MainActivity and switches it to the APPS fragment with the given
     * mode; the progress bar turning GONE marks the list as loaded. Modes seen in these tests: 0
     * user apps, 1 system apps, 2 backups, 3 disabled apps, 4 autostart entries, 5 a list whose
     * tap shows the upsell.
     */
    private MainActivity open(int mode) throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        act.setFragment("APPS", mode, null, 3);
        View progress = act.getSupportFragmentManager().findFragmentByTag("APPS").getView().findViewById(R.id.progressBar);
        waitFor(() -> progress.getVisibility() == View.GONE);
        return act;
    }

    private static GridView grid(MainActivity act) {
        return act.getSupportFragmentManager().findFragmentByTag("APPS").getView().findViewById(R.id.gridView);
    }

    /** "label|package|third line" of each tile the grid shows. */
    private static List<String> shown(MainActivity act) {
        // Binds each adapter position into a new view instead of reading on-screen children, so it
        // works without layout. The third part is appended only when the tertiary text is visible,
        // e.g. "Alpha|org.example.alpha|Backup: …" in mode 2.
        GridView g = grid(act);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            View v = g.getAdapter().getView(i, null, g);
            TextView t3 = v.findViewById(R.id.textViewTertiary);
            l.add(((TextView) v.findViewById(R.id.textView)).getText() + "|" + ((TextView) v.findViewById(R.id.textViewSecondary)).getText()
                    + (t3.getVisibility() == View.VISIBLE ? "|" + t3.getText() : ""));
        }
        return l;
    }

    /**
     * Matches on the label plus "|", so "Alpha" cannot match a label such as "Alphabet"; a missing
     * label fails with the whole list in the message.
     */
    private static int indexOf(MainActivity act, String label) {
        List<String> l = shown(act);
        for (int i = 0; i < l.size(); i++) if (l.get(i).startsWith(label + "|")) return i;
        throw new AssertionError(label + " not in " + l);
    }

    /**
     * A view that was never laid out has zero size and ignores touches, so it gets a 200x100 frame
     * first; DOWN then UP at (1,1) lands inside it and makes a click, and the idle runs whatever
     * the click posts.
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

    private static void longPress(MainActivity act, String label) {
        GridView g = grid(act);
        int i = indexOf(act, label);
        // Calls the grid's long-click listener directly with a freshly bound view; here that
        // starts a selection and shows the bottom bar.
        g.getOnItemLongClickListener().onItemLongClick(g, g.getAdapter().getView(i, null, g), i, i);
    }

    private static void click(MainActivity act, String label) {
        GridView g = grid(act);
        int i = indexOf(act, label);
        // What an item click does depends on the mode: in mode 0 it opens the item popup menu, in
        // modes 2 and 4 it selects the tile and shows the bottom bar.
        g.performItemClick(g.getAdapter().getView(i, null, g), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the newest AlertDialog, which is the confirmation that
     * backup, restore and delete ask for.
     */
    private static void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsByModeSearchAndUninstall() throws Exception {
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).installPackage(install("org.example.alpha", "Alpha", 0));
        shadowOf(pm).installPackage(install("org.example.beta", "Beta", ApplicationInfo.FLAG_SYSTEM));
        shadowOf(pm).installPackage(install("org.example.gamma", "Gamma", 0));
        // Disabled after install, Gamma drops out of mode 0 and is the only tile in mode 3.
        pm.setApplicationEnabledSetting("org.example.gamma", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        MainActivity act = open(0);
        assertTrue(shown(act).contains("Alpha|org.example.alpha"));
        // Beta is a system app and Gamma is disabled, so mode 0 shows neither.
        assertFalse(shown(act).toString(), shown(act).toString().contains("Beta") || shown(act).toString().contains("Gamma"));
        // The title carries the number of tiles shown.
        assertEquals("User apps [" + shown(act).size() + "]", act.getTitle().toString());

        // search box of the top bar filters by label, case-insensitive
        act.getTopBar().getSearchEditText().setText("ALP");
        assertEquals(List.of("Alpha|org.example.alpha"), shown(act));
        act.getTopBar().getSearchEditText().setText("");

        // list view (menu) shows the same rows in the RecyclerView
        shadowOf(act).clickMenuItem(R.id.action_listview);
        View root = act.getSupportFragmentManager().findFragmentByTag("APPS").getView();
        // List view hides the grid's refresh layout, and the RecyclerView holds as many rows as
        // the grid has tiles.
        assertEquals(View.GONE, root.findViewById(R.id.gridViewSwipeRefreshLayout).getVisibility());
        assertEquals(shown(act).size(), ((RecyclerView) root.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        shadowOf(act).clickMenuItem(R.id.action_gridview);
        assertEquals(View.VISIBLE, root.findViewById(R.id.gridViewSwipeRefreshLayout).getVisibility());

        // without root, uninstall hands each selected app to the system uninstaller
        longPress(act, "Alpha");
        ButtonBar bar = act.getBottomBar();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A selection in mode 0 shows four buttons; button 0 uninstalls and button 1 freezes.
        assertEquals(4, bar.getButtonCount());
        tap(bar.getButton(0));
        // Uninstall goes through startActivityForResult with ACTION_DELETE and a "package:" URI.
        Intent del = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE, del.getAction());
        assertEquals("package:org.example.alpha", del.getDataString());
        // freezing needs root
        tap(bar.getButton(1));
        // Without root the freeze button shows only the warning_no_effect dialog.
        assertEquals(app.getString(R.string.warning_no_effect), ((CustomDialog) ShadowDialog.getLatestDialog()).getMessageTextView().getText().toString());

        // Mode 1 lists the system app Beta and not the user app Alpha.
        act = open(1);
        assertTrue(shown(act).contains("Beta|org.example.beta"));
        assertFalse(shown(act).toString().contains("Alpha"));
        act = open(3);
        assertEquals(List.of("Gamma|org.example.gamma"), shown(act));
    }

    @Test
    public void backupThenBackupsListAndDelete() throws Exception {
        ShadowEnvironment.addExternalDir("ext"); // Environment.isExternalStorageManager() reads the first one
        // Allowing MANAGE_EXTERNAL_STORAGE for this uid and package makes the app an all-files
        // manager, so the backup can write to shared storage.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getPackageManager()).installPackage(install("org.example.alpha", "Alpha", 0));
        MainActivity act = open(0);
        longPress(act, "Alpha");
        // Button 2 of the selection bar is backup, which asks for confirmation first.
        tap(act.getBottomBar().getButton(2));
        confirmLatestDialog();

        // A backup lives in advtools/backup/<package> on primary external storage.
        File dir = new File(LibFile.getExternalPrimaryStorageDir(), "advtools/backup/org.example.alpha");
        File restoredata = new File(dir, "restoredata");
        // The copy runs on a worker thread, so the test waits for restoredata and for the APK copy
        // to reach the source's full length, not just for the file to exist.
        waitFor(() -> restoredata.exists() && new File(dir, "alpha.apk").length() == apk.length());
        // restoredata is one ';'-separated line: label, source package, source path, then more
        // fields; field 4 is the text the backups list shows after "Backup: ".
        String[] info = new String(Files.readAllBytes(restoredata.toPath()), "UTF-8").trim().split(";");
        assertEquals("Alpha", info[0]);
        assertEquals("org.example.alpha", info[1]);
        assertEquals(apk.getPath(), info[2]);

        // Mode 2 lists backups read from that folder.
        MainActivity a = open(2);
        assertEquals(List.of("Alpha|org.example.alpha|Backup: " + info[4]), shown(a));

        // without root, restore hands the saved APK to the package installer
        ComponentName installer = new ComponentName("org.example.installer", "org.example.installer.Install");
        // Registers an activity that takes ACTION_VIEW with the APK MIME type so the restore's
        // install intent resolves to something.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataType("application/vnd.android.package-archive");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, f);
        // In mode 2 a click selects the backup; button 0 restores and button 1 deletes.
        click(a, "Alpha");
        tap(a.getBottomBar().getButton(0));
        confirmLatestDialog();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null); // started from the worker thread
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", view.getType());
        // The intent points at the saved APK in the backup folder, not at the original source
        // path.
        assertTrue(view.getData().getPath(), view.getData().getPath().endsWith("org.example.alpha/alpha.apk"));

        // The bar hides when the restore finishes, so the delete needs a new selection.
        waitFor(() -> a.getBottomBar().getVisibility() == View.GONE);
        click(a, "Alpha");
        tap(a.getBottomBar().getButton(1));
        confirmLatestDialog();
        // Deleting removes the package's whole backup folder.
        waitFor(() -> !dir.exists());
    }

    @Test
    public void autostartEntriesNeedRootToSwitch() throws Exception {
        PackageInfo pi = install("org.example.alpha", "Alpha", 0);
        shadowOf(app.getPackageManager()).installPackage(pi);
        // A receiver with a BOOT_COMPLETED filter makes Alpha show in mode 4 with "[USER] " before
        // the receiver's simple class name.
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(comp(new ActivityInfo(), pi, "org.example.alpha.BootReceiver"));
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(
                new ComponentName("org.example.alpha", "org.example.alpha.BootReceiver"), new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
        MainActivity act = open(4);
        assertTrue(shown(act).toString(), shown(act).contains("Alpha|org.example.alpha|[USER] BootReceiver"));
        click(act, "Alpha");
        // An autostart selection has one button, and without root it shows only the am_no_suprt
        // message.
        assertEquals(1, act.getBottomBar().getButtonCount());
        tap(act.getBottomBar().getButton(0));
        assertEquals(app.getString(R.string.am_no_suprt), ((CustomDialog) ShadowDialog.getLatestDialog()).getMessageTextView().getText().toString());
    }

    @Test
    public void appInfoFromTheItemMenuAndTheManifestView() throws Exception {
        shadowOf(app.getPackageManager()).installPackage(install("org.example.alpha", "Alpha", 0));
        MainActivity act = open(0);
        click(act, "Alpha");
        // The item menu has Manifest as its third entry; menu id 0 opens app info.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Manifest", menu.getMenu().getItem(2).getTitle().toString());
        menu.getMenu().performIdentifierAction(0, 0);
        // The started intent carries an APKINFO extra, which is reused below to open the manifest
        // view.
        Intent info = shadowOf(act).getNextStartedActivity();
        // Robolectric records the intent but starts nothing, so the info screen is built from it
        // by hand.
        AppsInfoActivity ai = Robolectric.buildActivity(AppsInfoActivity.class, info).setup().get();
        assertEquals("Alpha", ((TextView) ai.findViewById(R.id.appinfo_name)).getText().toString());
        // Rows 1 to 3 show the source path, the package and a version text that contains "2.1".
        assertEquals(apk.getPath(), ((TextView) ai.findViewById(R.id.appinfo_row1).findViewById(R.id.item_content)).getText().toString());
        assertEquals("org.example.alpha", ((TextView) ai.findViewById(R.id.appinfo_row2).findViewById(R.id.item_content)).getText().toString());
        assertTrue(((TextView) ai.findViewById(R.id.appinfo_row3).findViewById(R.id.item_content)).getText().toString().contains("2.1"));

        click(act, "Alpha");
        // Menu id 1 opens the system settings' InstalledAppDetails with the package as the URI's
        // scheme-specific part.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        Intent settings = shadowOf(act).getNextStartedActivity();
        assertEquals("com.android.settings.applications.InstalledAppDetails", settings.getComponent().getClassName());
        assertEquals("org.example.alpha", settings.getData().getSchemeSpecificPart());

        // the manifest view is behind the upsell: started directly, as the Pro version would
        Intent man = new Intent(app, AppsInfoActivity.class).putExtra("MANIFEST", true)
                .putExtra("APKINFO", info.getStringExtra("APKINFO"));
        AppsInfoActivity mi = Robolectric.buildActivity(AppsInfoActivity.class, man).setup().get();
        String xml = ((TextView) mi.findViewById(R.id.appinfo_row7).findViewById(R.id.item_content)).getText().toString();
        // Row 7 holds the decoded XML of the copied APK's manifest, whose package is this build's
        // own; row 1 is hidden in manifest mode.
        assertTrue(xml, xml.contains("<manifest") && xml.contains("package=\"scd.atools\""));
        assertEquals(View.GONE, mi.findViewById(R.id.appinfo_row1).getVisibility());
    }

    @Test
    public void manifestAndComponentsEntriesShowOnlyTheUpsell() throws Exception {
        shadowOf(app.getPackageManager()).installPackage(install("org.example.alpha", "Alpha", 0));
        MainActivity act = open(0);
        for (int entry : new int[]{2, 6}) { // Manifest, Components
            click(act, "Alpha");
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(entry, 0);
            // Each of these entries shows the dialog with prodialog_msg instead of starting an
            // activity.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.prodialog_msg));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // In mode 5 a tap on an app tile also shows only that dialog.
        MainActivity list = open(5);
        click(list, "Alpha");
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.prodialog_msg));
        // Neither activity started anything, so the upsell stands in for the screens it hides.
        assertNull(shadowOf(act).getNextStartedActivity());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void componentsOfAPackage() throws Exception {
        PackageInfo pi = install("org.example.alpha", "Alpha", 0);
        pi.services = new ServiceInfo[]{comp(new ServiceInfo(), pi, "org.example.alpha.SyncService")};
        pi.receivers = new ActivityInfo[]{comp(new ActivityInfo(), pi, "org.example.alpha.BootReceiver")};
        pi.activities = new ActivityInfo[]{comp(new ActivityInfo(), pi, "org.example.alpha.MainScreen")};
        shadowOf(app.getPackageManager()).installPackage(pi);
        ComponentName boot = new ComponentName("org.example.alpha", "org.example.alpha.BootReceiver");
        // BootReceiver is disabled so that one row reads "disabled".
        app.getPackageManager().setComponentEnabledSetting(boot, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        // behind the upsell: started directly, as the Pro version would
        Intent start = new Intent(app, AppsCompActivity.class)
                .putExtra("APKINFO", "Alpha;org.example.alpha;" + apk.getPath() + ";" + pi.applicationInfo.dataDir);
        AppsCompActivity comp = Robolectric.buildActivity(AppsCompActivity.class, start).setup().get();
        RecyclerView rv = comp.findViewById(R.id.recyclerView);
        // Components load on a worker thread; the test waits for all three rows.
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        // The RecyclerView creates child views only after it is measured and laid out, so it gets
        // a 1080x1800 frame.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            rows.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_item)).getText() + "|"
                    + ((TextView) rv.getChildAt(i).findViewById(R.id.tv_item_extra)).getText());
        // Rows come as services, then receivers, then activities, each with its enabled state in
        // tv_item_extra.
        assertEquals(List.of("SyncService|enabled", "BootReceiver|disabled", "MainScreen|enabled"), rows);
        // The title ends with a space after the count.
        assertEquals("Components [3] ", comp.getSupportActionBar().getTitle().toString());

        // a tap selects; switching needs root, so without it nothing changes
        rv.getChildAt(1).performClick();
        ButtonBar bar = comp.findViewById(R.id.bottom_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        tap(bar.getButton(0));
        assertEquals(app.getString(R.string.warning_no_effect), ((CustomDialog) ShadowDialog.getLatestDialog()).getMessageTextView().getText().toString());
        // Without root the bar closes and BootReceiver stays disabled.
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(boot));
    }

    @Test
    public void appWithStyledLabelIsListedWithItsComponents() throws Exception {
        SpannableString label = new SpannableString("Styled");
        // The bold span makes the label a Spanned rather than a plain String; the list and the
        // component screen both have to cope with it.
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, 6, 0);
        PackageInfo pi = install("org.example.styled", "Styled", 0);
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.services = new ServiceInfo[]{comp(new ServiceInfo(), pi, "org.example.styled.SyncService")};
        shadowOf(app.getPackageManager()).installPackage(pi);
        List<String> apps = shown(open(0));
        assertTrue(apps.toString(), apps.contains("Styled|org.example.styled"));

        Intent start = new Intent(app, AppsCompActivity.class)
                .putExtra("APKINFO", "Styled;org.example.styled;" + apk.getPath() + ";" + pi.applicationInfo.dataDir);
        AppsCompActivity comp = Robolectric.buildActivity(AppsCompActivity.class, start).setup().get();
        // The title gains "[" only once the components have loaded.
        waitFor(() -> comp.getSupportActionBar().getTitle().toString().contains("["));
        assertEquals("Components [1] ", comp.getSupportActionBar().getTitle().toString());
    }
}
