/*
 * Drives MainActivity under Robolectric into the system-info screens and checks what they show and
 * what they write. Each test calls start to store the EULA and root preferences and build the
 * activity, then open to switch to a fragment by tag and category index. row polls the adapter
 * until the loader has posted a row with the wanted title, and tapPlus lays the list out so its
 * cards exist to be clicked. Tests that write kernel values point the static SysmanFragment.vmDir
 * or lmkDir at a temporary folder, and tearDown puts both back and closes any open shell so the
 * next test starts from the same state.
 */
package scd.atools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** System info home and categories, props, KVM, LMK, filesystems, hidden settings, CIQ. */
@RunWith(RobolectricTestRunner.class)
public class SysmanTest {
    /**
     * Gives each test its own directory, removed afterwards, to hold the vm and lmk files that the
     * root tests point the fragment at.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test method, so these fields capture the static paths
     * before the test body changes them, and tearDown restores them from here.
     */
    private final String vmDir = SysmanFragment.vmDir;
    private final String lmkDir = SysmanFragment.lmkDir;

    @After
    public void tearDown() {
        SysmanFragment.vmDir = vmDir;
        SysmanFragment.lmkDir = lmkDir;
        // The shell is reached through static LibFile calls and outlives the activity, so a root
        // shell opened by one test would otherwise still be open in the next.
        if (LibFile.shIsOpen()) LibFile.shClose();
    }

    /**
     * Closes any leftover shell, then stores the preferences with commit rather than apply so they
     * are on disk before setup runs. root becomes the AT_root value for this test, and the
     * returned activity has gone through create, start and resume.
     */
    private static MainActivity start(boolean root) {
        if (LibFile.shIsOpen()) LibFile.shClose();
        RuntimeEnvironment.getApplication().getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("eula.accepted", true).putBoolean("AT_root", root).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Polls done, running the main looper's queued tasks between checks and sleeping 20 ms so
     * background loader threads can post their results. If done is still false 20 seconds after
     * the first check, the test fails with "timed out".
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Idling the main looper runs the fragment transaction queued by setFragment, so the tag can
     * be found right after. The cast is unchecked: a wrong T only fails as a ClassCastException
     * where the caller assigns the result.
     */
    private static <T extends Fragment> T open(MainActivity act, String tag, int index, Bundle b) {
        act.setFragment(tag, index, b, 3);
        shadowOf(Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked")
        T f = (T) act.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(f);
        return f;
    }

    /**
     * Looks up the list inside the fragment's view, so it must be called after the view exists.
     */
    private static RecyclerView list(Fragment f) {
        return f.getView().findViewById(R.id.recyclerView);
    }

    /** Waits for the row whose title is text, as the list's loader posts rows one by one. */
    private static SysmanFragment.SysItem row(Fragment f, String text) {
        // The lambda can only capture effectively final locals, so a one-element array carries the
        // match out of it.
        SysmanFragment.SysItem[] found = new SysmanFragment.SysItem[1];
        waitFor(() -> {
            RecyclerView.Adapter<?> a = list(f).getAdapter();
            // The filesystem screen uses a different adapter class. Any adapter that is neither
            // type fails here with a ClassCastException.
            List<SysmanFragment.SysItem> items = a instanceof SysmanRecyclerAdapter
                    ? ((SysmanRecyclerAdapter) a).getList() : ((SysmanFilesysRecyclerAdapter) a).getList();
            // If several rows share the title, the last one in the list is kept.
            for (SysmanFragment.SysItem si : items) if (text.equals(si.text)) found[0] = si;
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps "+" on the ValuePicker of the card titled text. */
    private static void tapPlus(Fragment f, String text) {
        RecyclerView rv = list(f);
        // measure with 0, 0 (unspecified size) followed by a 1080 x 4000 layout makes the
        // RecyclerView bind its cards. Without it, getChildCount stays 0 and the loop finds
        // nothing.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View card = rv.getChildAt(i);
            if (text.equals(((TextView) card.findViewById(R.id.tv_item)).getText().toString())) {
                ((ValuePicker) card.findViewById(R.id.value_picker)).getChildAt(2).performClick();
                return;
            }
        }
        fail("no card " + text);
    }

    @Test
    public void homeTilesOpenEachCategoryAndBackReturnsHome() {
        MainActivity act = start(false);
        // Each pair is a row title and a piece of text its value must contain. An empty piece only
        // checks that the row appears. Cores is compared with the JVM's own processor count.
        open(act, "SYSMAN_HOME", 0, null);
        // one row of each category and a part of its value
        String[][] expect = {{"API level", "35"}, {"Model", ""}, {"Total RAM", " MB"},
                {"Resolution", " x "}, {"Cores", String.valueOf(Runtime.getRuntime().availableProcessors())},
                {"Level", ""}};
        // The home fragment and its grid are looked up again on each pass, because the previous
        // pass left home by opening a category and came back to it with the back press.
        for (int c = 0; c < 6; c++) {
            SysmanHomeFragment home = (SysmanHomeFragment) act.getSupportFragmentManager().findFragmentByTag("SYSMAN_HOME");
            CustomGridView grid = home.getView().findViewById(R.id.gridView);
            waitFor(() -> grid.getAdapter().getCount() == 6);
            grid.performItemClick(grid.getAdapter().getView(c, null, grid), c, c);
            shadowOf(Looper.getMainLooper()).idle();
            SysmanFragment f = (SysmanFragment) act.getSupportFragmentManager().findFragmentByTag("SYSMAN");
            // The tile at grid position c must open category c.
            assertEquals(c, f.getCategoryIndex());
            String value = row(f, expect[c][0]).textSecondary;
            assertTrue(value, value.contains(expect[c][1]));
            act.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(act.getSupportFragmentManager().findFragmentByTag("SYSMAN_HOME"));
        }
    }

    @Test
    public void propertiesListWhatGetpropPrints() {
        MainActivity act = start(false);
        // Category index 1 is the properties list, filled from the getprop stub's output.
        SysmanFragment f = open(act, "SYSMAN", 1, null);
        // stubs/bin/getprop prints stubs/bin/getprop.prop when GETPROP_FILE is unset
        assertEquals("AT Test Device", row(f, "ro.product.model").textSecondary);
        assertEquals("15", row(f, "ro.build.version.release").textSecondary);
    }

    @Test
    public void kernelVmReadOnlyWithoutRoot() throws Exception {
        MainActivity act = start(false);
        SysmanFragment f = open(act, "SYSMAN", 2, null);
        SysmanFragment.SysItem si = row(f, "swappiness");
        // The expected value comes from the host's own /proc/sys/vm/swappiness, so this test needs
        // a host that has that file.
        String real = Files.readAllLines(new File("/proc/sys/vm/swappiness").toPath()).get(0).trim();
        assertEquals(real, si.valRO);
        // Without root the row only shows the value, so it has no picker.
        assertEquals(null, si.valuePicker);
    }

    @Test
    public void kernelVmValueChangedWithRootIsWrittenAndReadBack() throws Exception {
        // Both files end in a newline, and the assertions compare trimmed text.
        File dir = tmp.newFolder("vm");
        Files.write(new File(dir, "swappiness").toPath(), "60\n".getBytes());
        Files.write(new File(dir, "min_free_kbytes").toPath(), "67584\n".getBytes());
        SysmanFragment.vmDir = dir.getPath() + "/";
        MainActivity act = start(true);
        SysmanFragment f = open(act, "SYSMAN", 2, null);
        assertTrue("root shell", LibFile.ROOT);
        // The second file shows that rows are loaded from the folder set in vmDir.
        assertEquals("67584", row(f, "min_free_kbytes").valuePicker.getValue());
        SysmanFragment.SysItem swap = row(f, "swappiness");

        // tap "+" on the swappiness card's picker, then the apply item
        tapPlus(f, "swappiness");
        // One tap moves the picker from the file's 60 to 61.
        assertEquals("61", swap.valuePicker.getValue());
        assertTrue(shadowOf(act).clickMenuItem(R.id.action_apply));

        assertEquals("61", new String(Files.readAllBytes(new File(dir, "swappiness").toPath())).trim());
        // Only the changed value is written, so min_free_kbytes keeps its 67584.
        assertEquals("67584", new String(Files.readAllBytes(new File(dir, "min_free_kbytes").toPath())).trim());
        SysmanFragment.SysItem si = row(f, "swappiness");
        // The row is read again after apply. Its initial value is now 61 and it no longer counts
        // as changed, so the list was reloaded from the file.
        assertEquals("61", si.valuePicker.getInitValue());
        assertFalse(si.valuePicker.hasChanged());
    }

    @Test
    public void lowMemoryKillerAbsentShowsNotSupported() {
        MainActivity act = start(false);
        // Index 3 is the low memory killer. With no root and the default lmkDir, the screen must
        // show the sm_no_lmk message in a CustomDialog and leave the list empty.
        SysmanFragment f = open(act, "SYSMAN", 3, null);
        String msg = act.getString(R.string.sm_no_lmk);
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && msg.equals(((CustomDialog) ShadowDialog.getLatestDialog()).getMessageTextView().getText().toString()));
        assertEquals(0, list(f).getAdapter().getItemCount());
    }

    @Test
    public void lowMemoryKillerSlotChangedWithRootIsWrittenAsTheMinfreeList() throws Exception {
        File dir = tmp.newFolder("lmk");
        // There are six minfree slots paired with six adj values. The rows read the slots as 4 KiB
        // pages, so the first slot, 1536 pages, shows as "6 MB".
        Files.write(new File(dir, "minfree").toPath(), "1536,2048,4096,6144,7168,8192\n".getBytes());
        Files.write(new File(dir, "adj").toPath(), "0,1,2,4,9,15\n".getBytes());
        SysmanFragment.lmkDir = dir.getPath() + "/";
        MainActivity act = start(true);
        SysmanFragment f = open(act, "SYSMAN", 3, null);
        SysmanFragment.SysItem fg = row(f, "Foreground app");
        assertEquals("adj 0", fg.textSecondary);
        assertEquals("6 MB", fg.textTertiary);
        // "Empty app" is the last slot, adj 15.
        assertEquals("adj 15", row(f, "Empty app").textSecondary);

        // One "+" adds 256 pages (1 MB) to the first slot: 1536 becomes 1792.
        tapPlus(f, "Foreground app");
        assertTrue(shadowOf(act).clickMenuItem(R.id.action_apply));
        // The whole comma list is written back, with only the first slot changed.
        assertEquals("1792,2048,4096,6144,7168,8192",
                new String(Files.readAllBytes(new File(dir, "minfree").toPath())).trim());
        assertEquals("1792", row(f, "Foreground app").valuePicker.getInitValue());
    }

    @Test
    public void filesystemsFromMountsWithPiesAndRemountUpsell() {
        // There are 262144 blocks in total and 65536 free, at 4 KiB each: 1024 MB in total and 256
        // MB free. The used share is 768 of 1024 MB, which gives the 75 percent pie.
        ShadowStatFs.registerStats("/", 262144, 65536, 65536); // 1024 MB, 256 MB free (4 KiB blocks)
        MainActivity act = start(true);
        SysmanFilesysFragment f = open(act, "FILESYS", 0, null);
        RecyclerView rv = list(f);
        SysmanFragment.SysItem root = row(f, "/");
        assertEquals(75, root.piePerc);
        assertTrue(root.textTertiary, root.textTertiary.endsWith("\n1024 MB\n256 MB"));

        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 4000);
        // The first card must show a visible remount button when root is on. Clicking it must open
        // a dialog that contains prodialog_msg.
        View bt = rv.getChildAt(0).findViewById(R.id.bt_mnt);
        assertEquals(View.VISIBLE, bt.getVisibility());
        bt.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d.findViewById(R.id.prodialog_msg));
    }

    @Test
    public void hiddenSettingsRowsOpenTheirSettingsScreens() {
        MainActivity act = start(false);
        HiddenSettingsFragment f = open(act, "HIDDEN_SETTINGS", 0, null);
        RecyclerView rv = list(f);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 4000);
        // These are the expected target classes, in row order, all under com.android.settings.
        String[] cls = {"Settings$NotificationStationActivity", "UsageStatsActivity", "TestingSettings",
                "RadioInfo", "wifi.WifiInfo"};
        assertEquals(5, rv.getChildCount());
        for (int i = 0; i < 5; i++) {
            rv.getChildAt(i).performClick();
            // Robolectric only records each started intent, so every row can be clicked in turn
            // and checked.
            Intent it = shadowOf(act).getNextStartedActivity();
            assertEquals("com.android.settings." + cls[i], it.getComponent().getClassName());
        }
    }

    @Test
    public void ciqDetectorRunsItsChecksAndShowsTheResult() {
        MainActivity act = start(false);
        // The launch is read from the recorded intent, and the activity is then built from that
        // intent by hand.
        act.startCiqDetector();
        Intent it = shadowOf(act).getNextStartedActivity();
        assertEquals(CIQDetectorActivity.class.getName(), it.getComponent().getClassName());
        CIQDetectorActivity ciq = Robolectric.buildActivity(CIQDetectorActivity.class, it).setup().get();
        String clean = ciq.getString(R.string.ciqd_clean);
        // Waits until the CustomDialog message ends with the ciqd_clean text.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ((CustomDialog) ShadowDialog.getLatestDialog()).getMessageTextView().getText().toString().endsWith(clean));
        String res = ((CustomDialog) ShadowDialog.getLatestDialog()).getMessageTextView().getText().toString();
        // Each of the five checks must report "ok", in this order.
        assertTrue(res, res.startsWith("Framework:  ok\nBinaries:  ok\nLibraries:  ok\nProfiles:  ok\nApplication:  ok\n"));
    }
}
