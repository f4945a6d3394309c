/*
 * Robolectric tests that drive the app's file-manager screens end to end: the files home grid of
 * volumes and shortcuts, the storage info dialog, FTP login against a live in-process Apache
 * FtpServer, the plain-text editor and the "Save to" share target. Each test builds real
 * activities, works their dialogs, menus and listeners, and checks the results in shared
 * preferences, files on disk, toasts and the static state held in Global and LibFile. Background
 * work is awaited with waitFor, which keeps idling the main looper until a condition holds. setUp
 * resets the static state and grants all-files access before each test, and tearDown calls
 * LibFile.ftpDisconnect and LibFile.shClose so no connection outlives a test.
 */
package scd.atools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.apache.commons.net.ftp.FTPSClient;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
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
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** Files home, storage info, FTP login, text editor, "Save to". */
@RunWith(RobolectricTestRunner.class)
public class FilesHomeJobsTest {
    /**
     * A fresh directory for each test, deleted afterwards; the SD cards, keystore, FTP home and
     * text files all live under it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context cx = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The preferences file the app reads; the app starts as if the EULA had already been
        // accepted.
        prefs = cx.getSharedPreferences("AT_V2_preferences", 0);
        prefs.edit().putBoolean("eula.accepted", true).commit();
        // Global's fields are static, so the tab, the clipboard action, the clipboard contents and
        // both tabs' paths are reset to a known start; null paths make a tab open the files home.
        Global.currentTab = 1;
        Global.cAction = 0;
        Global.cBoard.clear();
        Global.pathsTab1 = Global.pathsTab2 = null;
        // a device has its primary storage dir; all-files access is granted
        ShadowEnvironment.addExternalDir("emulated");
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE app-op for this app's uid. MODE_ALLOWED grants all-files
     * access and MODE_ERRORED revokes it, which the first test uses to reach the permission path.
     */
    private void allFilesAccess(int mode) {
        shadowOf(cx.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), cx.getPackageName(), mode);
    }

    @After
    public void tearDown() {
        // LibFile keeps its connections in static fields, so an FTP session from one test would
        // otherwise still be LibFile.ftpClient in the next.
        LibFile.ftpDisconnect();
        LibFile.shClose();
    }

    private static void waitFor(BooleanSupplier done) {
        // Polls for up to 15 seconds. Each round runs the main looper's queued tasks, so results
        // posted back from worker threads are delivered, then sleeps 20 ms to let those threads
        // progress.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException ignored) {}
        }
        // One last idle so any callback queued by the finished work has run before the caller's
        // asserts; the test then fails with "timed out" if the deadline came first.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private MainActivity startMain() {
        // setup() runs create, start and resume and makes the activity visible, so its first
        // fragment is attached when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A drawer item, as the NavigationView hands it over; the action runs after the drawer closes. */
    private static void drawer(MainActivity main, int id) {
        NavigationView nv = main.findViewById(R.id.nav_view);
        // Calls the selection listener directly instead of tapping the drawer; the 2 seconds of
        // idled time let the delayed action run.
        main.onNavigationItemSelected(nv.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** A mounted SD card of 100 blocks at dir. */
    private static File sdCard(File dir, int freeBlocks) {
        StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        // A removable, non-primary volume in the mounted state, which the app lists as a secondary
        // card labeled "SD card".
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("1234-5678", dir, "SD card", Process.myUserHandle(), "mounted")
                .setIsPrimary(false).setIsRemovable(true).build());
        // StatFs for dir reports 100 total blocks, with freeBlocks as both free and available; for
        // example, 25 free gives 75% used.
        ShadowStatFs.registerStats(dir, 100, freeBlocks, freeBlocks);
        return dir;
    }

    /** The grid of the files home now shown, once its volumes are listed. */
    private static GridView homeGrid(MainActivity main) {
        View home = main.getSupportFragmentManager().findFragmentByTag("FILES_HOME").getView();
        // The volume list is filled in the background, and the hidden progress bar marks it done,
        // so the adapter is read only after that.
        waitFor(() -> home.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return home.findViewById(R.id.gridView);
    }

    private static void click(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void filesHomeVolumesShortcutsAndClipboard() throws Exception {
        // 25 of 100 blocks are free, so the card should show 75% used.
        File sd = sdCard(tmp.newFolder("sd"), 25);
        File dcim = new File(sd, "DCIM");
        assertTrue(dcim.mkdir());
        // One shortcut written as DCIM path, volume path and label, separated by colons and ended
        // by ';'.
        prefs.edit().putString("AT_shortcuts", dcim.getPath() + ":" + sd.getPath() + ":SD card;").commit();
        // A pending clipboard action with one item, so the bottom bar should appear.
        Global.cAction = 1;
        Global.cBoard.add(new Bundle());

        MainActivity main = startMain();
        GridView grid = homeGrid(main);

        // root, the SD volume, FTP, the shortcut; each cell with its label and usage
        assertEquals(4, grid.getAdapter().getCount());
        View root = grid.getAdapter().getView(0, null, grid);
        assertEquals(cx.getString(R.string.fm_mnu_sysr), ((TextView) root.findViewById(R.id.textView)).getText());
        View sdCell = grid.getAdapter().getView(1, null, grid);
        assertEquals("SD card", ((TextView) sdCell.findViewById(R.id.textView)).getText().toString());
        // mPerc is a private field of the bar view, read by reflection: (100 - 25) / 100 gives 75.
        assertEquals(75, (int) ReflectionHelpers.getField(sdCell.findViewById(R.id.barView), "mPerc"));
        assertTrue(((TextView) sdCell.findViewById(R.id.textViewSecondary)).getText().toString().endsWith(" free"));
        View ftp = grid.getAdapter().getView(2, null, grid);
        assertEquals(cx.getString(R.string.fm_ftp_ncon), ((TextView) ftp.findViewById(R.id.textViewSecondary)).getText());
        assertEquals("DCIM", ((VolumeItem) grid.getAdapter().getItem(3)).name);

        // pending clipboard: the bottom bar shows; declining a shortcut removal keeps the clipboard
        assertEquals(View.VISIBLE, main.getBottomBar().getVisibility());
        // Position 3 is the shortcut; a long press asks whether to remove it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 3, 3);
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, Global.cAction);
        // The bottom bar's first item clears the clipboard: cAction drops from 1 to 0 and the bar
        // hides.
        main.getBottomBar().mItemClickListener.onItemClick(null, 0);
        assertEquals(0, Global.cAction);
        assertEquals(View.GONE, main.getBottomBar().getVisibility());

        // the shortcut opens its folder; a long press then removes it
        grid.getOnItemClickListener().onItemClick(grid, null, 3, 3);
        FilesFragment files = (FilesFragment) main.getSupportFragmentManager().findFragmentByTag("FILES");
        // The files fragment reports directories with a trailing slash.
        assertEquals(dcim.getPath() + "/", files.getCurrentDir());
        main.setFragment("FILES_HOME", 0, null, 2);
        GridView grid2 = homeGrid(main);
        // Confirming removal rewrites AT_shortcuts without the DCIM entry. The grid reloads to 3
        // cells, which is awaited because the reload is not immediate.
        grid2.getOnItemLongClickListener().onItemLongClick(grid2, null, 3, 3);
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getString("AT_shortcuts", "").contains(dcim.getPath()));
        waitFor(() -> grid2.getAdapter().getCount() == 3);

        // hide root, then tab 2 (no path yet, so files home again)
        shadowOf(main).clickMenuItem(R.id.action_showroot);
        assertFalse(prefs.getBoolean("AT_show_root", true));
        assertEquals("SD card", ((VolumeItem) homeGrid(main).getAdapter().getItem(0)).name);
        // Tab 2 shows the files home because setUp reset pathsTab2 to null.
        shadowOf(main).clickMenuItem(R.id.action_tab);
        assertEquals(2, Global.currentTab);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("FILES_HOME") instanceof FilesHomeFragment);

        // without all-files access the SD volume asks through ActivityPerm; the grant opens its root
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        GridView grid4 = homeGrid(main);
        grid4.getOnItemClickListener().onItemClick(grid4, null, 0, 0);
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(sd.getPath(), ask.getStringExtra(ActivityPerm.EXTRA_DATA));
        ActivityPerm perm = Robolectric.buildActivity(ActivityPerm.class, ask).setup().get();
        // The positive button starts an activity for a result. Access is granted before RESULT_OK
        // is delivered, and main is then expected to show the SD root.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(perm).receiveResult(shadowOf(perm).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        FilesFragment sdFiles = (FilesFragment) main.getSupportFragmentManager().findFragmentByTag("FILES");
        assertEquals(sd.getPath() + "/", sdFiles.getCurrentDir());
    }

    @Test
    public void storageInfoOfAFullCard() throws Exception {
        // 0 free blocks: a card that is completely full.
        sdCard(tmp.newFolder("sd"), 0);
        MainActivity main = startMain();
        drawer(main, R.id.action_storage_info);
        // This drawer item starts StorageInfoActivity rather than showing a fragment.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(StorageInfoActivity.class.getName(), next.getComponent().getClassName());

        StorageInfoActivity info = Robolectric.buildActivity(StorageInfoActivity.class, next).setup().get();
        Dialog d = ShadowDialog.getLatestDialog();
        // With a secondary card present, its section of the dialog is shown while fileman_uslayout
        // stays hidden.
        assertEquals(View.VISIBLE, d.findViewById(R.id.fileman_sslayout).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.fileman_uslayout).getVisibility());
        // The test expects 100 blocks of 4096 bytes. Both sides are formatted with the app's own
        // readableSize, so the strings match exactly.
        assertEquals(LibFile.readableSize(100L * 4096, false), ((TextView) d.findViewById(R.id.fileman_sstotal)).getText());
        assertEquals(LibFile.readableSize(0, false), ((TextView) d.findViewById(R.id.fileman_ssfree)).getText());
        // a full card is 100% used
        assertEquals(100, (int) ReflectionHelpers.getField(d.findViewById(R.id.fileman_sspie), "mPercentage"));
        // The negative button closes the dialog and finishes the activity.
        click(d, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(info.isFinishing());
    }

    /** An FTP server on localhost with user ann; it also takes explicit TLS (a self-signed key made with keytool). */
    private FtpServer ftpServer(File home) throws Exception {
        // keytool from the running JDK makes a fresh RSA key pair in a JKS keystore, valid for two
        // days, with common name localhost; stderr is merged into stdout.
        File ks = new File(tmp.getRoot(), "ftp.jks");
        java.lang.Process kt = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                ks.getPath(), "-storepass", "secret", "-keypass", "secret", "-alias", "ftp", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-validity", "2").redirectErrorStream(true).start();
        // Waits up to 60 seconds and requires exit code 0, so a keytool failure stops the test
        // here instead of at TLS setup.
        assertTrue(kt.waitFor(60, java.util.concurrent.TimeUnit.SECONDS) && kt.exitValue() == 0);
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(ks);
        ssl.setKeystorePassword("secret");
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("localhost");
        // Port 0 lets the system pick a free port; the test reads the bound port back from the
        // listener after start.
        lf.setPort(0);
        // With the SSL configuration on the plain listener, one port serves both plain FTP and
        // explicit-TLS logins.
        lf.setSslConfiguration(ssl.createSslConfiguration());
        sf.addListener("default", lf.createListener());
        BaseUser u = new BaseUser();
        u.setName("ann");
        u.setPassword("secret");
        u.setHomeDirectory(home.getPath());
        // WritePermission lets ann write in her home folder.
        u.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        sf.getUserManager().save(u);
        FtpServer s = sf.createServer();
        // The server is already running when it is returned; the caller must stop it, which the
        // FTP test does in finally.
        s.start();
        return s;
    }

    /**
     * The start request of the latest login, kept so the test can hand FTPClientActivity's result
     * back to main as the reply to that same request.
     */
    private Intent ftpRequest;

    /** Opens the login from the drawer, checks the remembered password, fills the dialog, presses Connect. */
    private Intent login(MainActivity main, int port, String remembered, String pw, boolean ftps) {
        drawer(main, R.id.action_ftp_conn);
        // The drawer starts FTPClientActivity for a result; Robolectric does not launch it, so the
        // test builds it from that intent.
        ftpRequest = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FTPClientActivity.class.getName(), ftpRequest.getComponent().getClassName());
        FTPClientActivity ftp = Robolectric.buildActivity(FTPClientActivity.class, ftpRequest).setup().get();
        Dialog d = ShadowDialog.getLatestDialog();
        // The password field must show what the earlier login left saved: empty at first, then
        // "wrong", then the right password.
        assertEquals(remembered, ((EditText) d.findViewById(R.id.ftpclient_ftppw)).getText().toString());
        ((EditText) d.findViewById(R.id.ftpclient_ftphost)).setText("localhost");
        ((EditText) d.findViewById(R.id.ftpclient_ftpport)).setText(String.valueOf(port));
        ((EditText) d.findViewById(R.id.ftpclient_ftpid)).setText("ann");
        ((EditText) d.findViewById(R.id.ftpclient_ftppw)).setText(pw);
        ((CheckBox) d.findViewById(R.id.ftpclient_ftpcb)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.ftpclient_ftpcs)).setChecked(ftps);
        // Dialogs shown before Connect are counted. A failure adds a progress dialog and then an
        // error dialog, so two more mean the error is up.
        int shown = ShadowDialog.getShownDialogs().size();
        click(d, DialogInterface.BUTTON_POSITIVE);
        // success finishes with the result; a failure shows the error after the progress dialog
        waitFor(() -> ftp.isFinishing() || ShadowDialog.getShownDialogs().size() >= shown + 2);
        // On success the activity finishes with a result intent that holds CDIR.
        if (ftp.isFinishing()) return shadowOf(ftp).getResultIntent();
        Dialog err = ShadowDialog.getLatestDialog();
        // The error dialog must carry a message; closing it finishes the activity, and the method
        // returns null.
        assertFalse(((CustomDialog) err).getMessageTextView().getText().toString().isEmpty());
        click(err, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ftp.isFinishing());
        return null;
    }

    @Test
    public void ftpLoginWrongRightAndFtps() throws Exception {
        File home = tmp.newFolder("ftphome");
        FtpServer server = ftpServer(home);
        try {
            // Cast to the Apache implementation to read the port the system picked.
            int port = ((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort();
            MainActivity main = startMain();

            // a wrong password shows the server's error and opens nothing
            assertNull(login(main, port, "", "wrong", false));
            // A failed login leaves no static client behind.
            assertNull(LibFile.ftpClient);

            // the right one connects and the browser opens "[FTP]/"
            Intent res = login(main, port, "wrong", "secret", false);
            assertEquals("[FTP]/", res.getStringExtra("CDIR"));
            assertNotNull(LibFile.ftpClient);
            // Delivering the result to main switches the FTP drawer item, at menu index 2, to its
            // close title and opens FILES at the remote root.
            shadowOf(main).receiveResult(ftpRequest, Activity.RESULT_OK, res);
            NavigationView nv = main.findViewById(R.id.nav_view);
            MenuItem ftpItem = nv.getMenu().getItem(2);
            assertEquals(cx.getString(R.string.action_ftp_close), ftpItem.getTitle().toString());
            assertEquals("[FTP]/", ((FilesFragment) main.getSupportFragmentManager().findFragmentByTag("FILES")).getCurrentDir());

            // the password is kept encrypted; disconnect from the drawer
            assertFalse(prefs.getString("FM_ftppswd", "").contains("secret"));
            // Decrypting the stored value with Encdx and its getSK64 key gives the password back,
            // so it is stored reversibly but not as plain text.
            assertEquals("secret", Encdx.decrypt(prefs.getString("FM_ftppswd", ""), Encdx.getSK64()));
            // While connected, the same drawer item starts FTPClientActivity with RESULT_FTP "X".
            // Building that activity already clears LibFile.ftpClient, and its result restores the
            // connect title.
            drawer(main, R.id.action_ftp_conn);
            Intent x = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals("X", x.getStringExtra("RESULT_FTP"));
            FTPClientActivity stop = Robolectric.buildActivity(FTPClientActivity.class, x).setup().get();
            assertNull(LibFile.ftpClient);
            shadowOf(main).receiveResult(x, Activity.RESULT_OK, shadowOf(stop).getResultIntent());
            assertEquals(cx.getString(R.string.action_ftp_connect), nv.getMenu().getItem(2).getTitle().toString());

            // FTPS: the session is TLS-protected and lists the home folder
            assertTrue(new File(home, "in.txt").createNewFile());
            assertEquals("[FTP]/", login(main, port, "secret", "secret", true).getStringExtra("CDIR"));
            // With ftpclient_ftpcs checked, the client is an FTPSClient, and listNames over that
            // session returns the one file.
            assertTrue(LibFile.ftpClient instanceof FTPSClient);
            assertEquals("in.txt", LibFile.ftpClient.listNames()[0]);
        } finally {
            // Stops the server even after a failed assertion, which frees the port.
            server.stop();
        }
    }

    @Test
    public void textEditorSearchWrapZoomSave() throws Exception {
        File f = tmp.newFile("note.txt");
        Files.write(f.toPath(), "alpha beta alpha".getBytes(StandardCharsets.UTF_8));
        // An ACTION_VIEW intent with a file Uri; the text loads in the background while the
        // progress bar shows.
        PlainTextActivity pt = Robolectric.buildActivity(PlainTextActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).setup().get();
        EditText box = pt.findViewById(R.id.box);
        waitFor(() -> pt.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("alpha beta alpha", box.getText().toString());
        assertEquals("note.txt", pt.getSupportActionBar().getTitle().toString());

        // search: the next "alpha" after the cursor, then clear hides the box
        shadowOf(pt).clickMenuItem(R.id.action_search);
        assertTrue(pt.isSearchboxVisible());
        pt.getSearchboxEditText().setText("alpha");
        // With the cursor at 0, the match at index 0 is passed over. The next "alpha" is at 11,
        // after "alpha " (6 chars) and "beta " (5 chars).
        box.setSelection(0);
        // tap sends real touch events to the searchbox button.
        tap(pt.getSearchboxNextButton());
        assertEquals(11, box.getSelectionStart());
        tap(pt.getSearchboxClearButton());
        assertFalse(pt.isSearchboxVisible());

        // wrap off, monospace on, zoom in: each applied and remembered
        shadowOf(pt).clickMenuItem(R.id.action_wordwrap);
        // Word wrap off is stored as PT_wordwrp false.
        assertFalse(prefs.getBoolean("PT_wordwrp", true));
        shadowOf(pt).clickMenuItem(R.id.action_monospace);
        assertEquals(Typeface.MONOSPACE, box.getTypeface());
        shadowOf(pt).clickMenuItem(R.id.action_zoomin);
        // The zoom step is saved in PT_txtsize; the test expects 15 after a single step.
        assertEquals(15, prefs.getInt("PT_txtsize", 0));

        // save writes the file; back with changes asks, "no" leaves the file as saved
        box.setText("gamma");
        // Save writes the box's text straight to the file behind the Uri.
        shadowOf(pt).clickMenuItem(R.id.action_save);
        assertEquals("gamma", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        box.setText("delta");
        // The unsaved "delta" makes back ask pt_msg_save. The negative answer finishes with
        // RESULT_OK without writing, so the file keeps "gamma".
        pt.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(cx.getString(R.string.pt_msg_save), ((CustomDialog) ask).getMessageTextView().getText().toString());
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(pt.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pt).getResultCode());
        assertEquals("gamma", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));

        // a shared content Uri (SEND) opens too, titled with the document's name
        PlainTextActivity ps = Robolectric.buildActivity(PlainTextActivity.class, new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, CustomFileProvider.getUriForPath(cx, f.getPath()))).setup().get();
        // ACTION_SEND carries a CustomFileProvider content Uri in EXTRA_STREAM; the title is still
        // note.txt, taken from the shared document.
        waitFor(() -> ps.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("gamma", ((EditText) ps.findViewById(R.id.box)).getText().toString());
        assertEquals("note.txt", ps.getSupportActionBar().getTitle().toString());

        // a binary file opens read-only: save is disabled
        File bin = tmp.newFile("data.bin");
        // Bytes 1 to 6 are control characters, so the file is treated as binary even though it
        // ends in a letter.
        Files.write(bin.toPath(), new byte[] {1, 2, 3, 4, 5, 6, 'a'});
        // A PATH extra opens a file by plain path rather than by Uri.
        Intent in = new Intent(cx, PlainTextActivity.class).putExtra("PATH", bin.getPath());
        PlainTextActivity pb = Robolectric.buildActivity(PlainTextActivity.class, in).setup().get();
        waitFor(() -> pb.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // The options menu is rebuilt after loading ends, so the save item reflects the read-only
        // state.
        pb.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(pb).getOptionsMenu().findItem(R.id.action_save).isEnabled());
    }

    private static void tap(View v) {
        // 300 ms of idle time lets the button finish layout, so it has a size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The touch lands at (1, 1), so the view must be wider than one pixel for it to hit.
        assertTrue(v.getWidth() > 1);
        long t = android.os.SystemClock.uptimeMillis();
        // A down and an up at the same time and place make a click for the view's touch handling.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void saveToWritesStreamsAndText() throws Exception {
        File src = tmp.newFile("shared.txt");
        Files.write(src.toPath(), "payload".getBytes(StandardCharsets.UTF_8));
        // Download sits under the emulated primary storage added in setUp, so the selector's
        // listing can include it.
        File dest = new File(Environment.getExternalStorageDirectory(), "Download");
        assertTrue(dest.mkdirs());
        // One file shared by content Uri, as an ACTION_SEND stream.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, CustomFileProvider.getUriForPath(cx, src.getPath()));
        SaveToActivity st = Robolectric.buildActivity(SaveToActivity.class, send).setup().get();
        CustomFileSelector sel = st.findViewById(R.id.fileSelector);
        ButtonBar bar = st.findViewById(R.id.buttonBar);
        // The selector's grid is the first child of its first child, reached here by position.
        GridView grid = (GridView) ((android.view.ViewGroup) sel.getChildAt(0)).getChildAt(0);
        waitFor(() -> grid.getAdapter().getCount() > 0);

        // pick the folder, then Save copies the stream into it
        int pos = 0;
        while (!"Download".equals(((CustomFileSelector.FileData) grid.getAdapter().getItem(pos)).name)) pos++;
        // Clicking the Download cell, found by scanning the grid's names, enters that folder. The
        // selector then reports the path without a trailing slash and shows the button bar.
        grid.getOnItemClickListener().onItemClick(grid, null, pos, pos);
        assertEquals(dest.getPath(), sel.getCurrentDir());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Button index 1 saves. The copy runs in the background and finishes the activity with the
        // st_sav_done toast.
        bar.mItemClickListener.onItemClick(null, 1);
        waitFor(st::isFinishing);
        assertEquals(cx.getString(R.string.st_sav_done), ShadowToast.getTextOfLatestToast());
        // The copy keeps the source's file name.
        assertEquals("payload", new String(Files.readAllBytes(new File(dest, "shared.txt").toPath()), StandardCharsets.UTF_8));

        // shared text (as ClipData, the way it arrives) is written as "<text>.txt"
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // The text arrives as ClipData, not as an extra. STARTING_DIR opens the selector at dest
        // directly, so no folder click is needed.
        text.setClipData(ClipData.newPlainText(null, "note"));
        SaveToActivity st2 = Robolectric.buildActivity(SaveToActivity.class,
                text.putExtra("STARTING_DIR", dest.getPath())).setup().get();
        waitFor(() -> ((CustomFileSelector) st2.findViewById(R.id.fileSelector)).getCurrentDir() != null);
        ((ButtonBar) st2.findViewById(R.id.buttonBar)).mItemClickListener.onItemClick(null, 1);
        waitFor(st2::isFinishing);
        // The file is named after the text itself, plus .txt.
        assertEquals("note", new String(Files.readAllBytes(new File(dest, "note.txt").toPath()), StandardCharsets.UTF_8));

        // styled text (a Spannable, not a String) is saved the same way
        android.text.SpannableString styled = new android.text.SpannableString("bold note");
        styled.setSpan(new android.text.style.StyleSpan(Typeface.BOLD), 0, 4, 0);
        Intent rich = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // ClipData keeps the Spannable. Only its plain characters are written, and the file is
        // named "bold note.txt".
        rich.setClipData(ClipData.newPlainText(null, styled));
        SaveToActivity st3 = Robolectric.buildActivity(SaveToActivity.class,
                rich.putExtra("STARTING_DIR", dest.getPath())).setup().get();
        waitFor(() -> ((CustomFileSelector) st3.findViewById(R.id.fileSelector)).getCurrentDir() != null);
        ((ButtonBar) st3.findViewById(R.id.buttonBar)).mItemClickListener.onItemClick(null, 1);
        waitFor(st3::isFinishing);
        assertEquals("bold note", new String(Files.readAllBytes(new File(dest, "bold note.txt").toPath()), StandardCharsets.UTF_8));
    }

    /** Error paths: an oversized text file opens read-only; a share with a missing stream is saved in part. */
    @Test
    public void oversizedTextAndPartialSave() throws Exception {
        File big = tmp.newFile("big.txt");
        // 250001 zero bytes; the test expects pt_err_size, an empty box and a disabled save item.
        Files.write(big.toPath(), new byte[250001]);
        PlainTextActivity pt = Robolectric.buildActivity(PlainTextActivity.class,
                new Intent(cx, PlainTextActivity.class).putExtra("PATH", big.getPath())).setup().get();
        waitFor(() -> pt.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(cx.getString(R.string.pt_err_size), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) pt.findViewById(R.id.box)).getText().toString());
        pt.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(pt).getOptionsMenu().findItem(R.id.action_save).isEnabled());

        File src = tmp.newFile("a.txt");
        File dest = tmp.newFolder("dest");
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(CustomFileProvider.getUriForPath(cx, src.getPath()));
        // The second Uri names a file that was never created, so its stream cannot be opened.
        uris.add(CustomFileProvider.getUriForPath(cx, new File(tmp.getRoot(), "gone.txt").getPath()));
        // ACTION_SEND_MULTIPLE takes a list of streams in EXTRA_STREAM.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .putExtra("STARTING_DIR", dest.getPath());
        SaveToActivity st = Robolectric.buildActivity(SaveToActivity.class, send).setup().get();
        ((ButtonBar) st.findViewById(R.id.buttonBar)).mItemClickListener.onItemClick(null, 1);
        waitFor(st::isFinishing);
        // The toast counts written streams over all streams, 1 of 2 here, followed by st_sav_part;
        // the readable file is still copied.
        assertEquals("1/2 " + cx.getString(R.string.st_sav_part), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(dest, "a.txt").exists());
    }
}
