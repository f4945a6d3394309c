/*
 * Drives archive, search and FTP features of the FILES screen through MainActivity, using helpers
 * such as `start`, `open`, `row`, `popup`, `confirm` and `waitFor` from FilesTestSupport. The
 * archive tests build real zip files in a temporary folder, then copy entries out of them with the
 * bottom bar and check the bytes on disk. The search test passes the started activity's request
 * and result between two activities by hand. The FTP test runs an in-process Apache FtpServer;
 * `startServer` must run first, because it sets `port`, which the login dialog then reads. The
 * server is stopped in `finally` even when an assertion fails.
 */
package scd.atools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** Zip/unzip/extract, search and FTP in FILES, started from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FilesArchiveSearchFtpTest extends FilesTestSupport {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipUnzipAndExtractEntry() throws Exception {
        File root = tmp.newFolder("Archives"); // a path with capitals
        write(new File(root, "pack/a.txt"), "A");
        write(new File(root, "pack/d/b.txt"), "B");
        new File(root, "out").mkdir();
        start(1);
        open(root.getPath());

        // Popup entry 6 on the folder is expected to create `pack.zip` beside it. The wait ends
        // only once that name is listed.
        popup("pack", 6);
        waitFor(() -> names().contains("pack.zip"));
        // unzip makes a folder named after the archive, which holds the zipped folder
        assertTrue(new File(root, "pack").renameTo(new File(root, "orig")));
        // The rename happens behind the app's back, so the list is reloaded to show `orig` instead
        // of `pack` before the zip's popup is used.
        files().loadFileList();
        loaded();
        popup("pack.zip", 6);
        waitFor(() -> names().contains("pack"));
        // The unzipped data sits one level deeper, at pack/pack/a.txt, because the archive's own
        // top entry is the folder `pack`.
        assertEquals("A", read(new File(root, "pack/pack/a.txt")));
        assertEquals("B", read(new File(root, "pack/pack/d/b.txt")));

        // A plain click on the zip browses into it like a folder; its top level holds only the
        // zipped `pack`.
        row("pack.zip").performClick();
        loaded();
        assertEquals(Collections.singletonList("pack"), names());
        row("pack").performClick();
        loaded();
        // Folders come before files, so `d` is listed ahead of `a.txt`.
        assertEquals(Arrays.asList("d", "a.txt"), names());
        row("a.txt").performLongClick();
        ButtonBar bar = act.getBottomBar();
        // With an entry selected inside an archive, buttons 1 and 2 are disabled. Only button 0
        // (copy) works there; button 1 is clicked later, from a real folder.
        assertFalse(bar.getButton(1).isEnabled());
        assertFalse(bar.getButton(2).isEnabled());
        bar.mItemClickListener.onItemClick(bar.getButton(0), 0);
        open(new File(root, "out").getPath());
        // Pasting into `out` extracts the copied archive entry as a normal file.
        bar.mItemClickListener.onItemClick(bar.getButton(1), 1);
        waitFor(() -> names().contains("a.txt"));
        assertEquals("A", read(new File(root, "out/a.txt")));

        // an .apk is browsed the same way from its item menu
        Files.copy(new File(root, "pack.zip").toPath(), new File(root, "out/p.apk").toPath());
        // The .apk was copied in with java.nio, so the list must be reloaded before the app shows
        // it.
        files().loadFileList();
        loaded();
        // Popup entry 7 on an .apk opens it as an archive, so the same single `pack` folder
        // appears.
        popup("p.apk", 7);
        loaded();
        assertEquals(Collections.singletonList("pack"), names());
    }

    @Test
    public void extractingAFolderAndAFileLeavesTheirNamesakesInTheArchive() throws Exception {
        File root = tmp.newFolder("Archives");
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new File(root, "p.zip")))) {
            for (String e : new String[] {"d/", "d/x.txt", "d2/", "d2/y.txt", "a.txt", "a.txt.bak"}) {
                z.putNextEntry(new java.util.zip.ZipEntry(e));
                // Directory entries end in "/" and get no data. Each file entry holds its own name
                // as content, so `a.txt` must read back as "a.txt".
                if (!e.endsWith("/")) z.write(e.getBytes("UTF-8"));
                z.closeEntry();
            }
        }
        File out = tmp.newFolder("out");
        start(1);
        open(root.getPath());
        row("p.zip").performClick();
        loaded();
        row("d").performLongClick();
        // Two long clicks select two rows, the folder `d` and the file `a.txt`, for the single
        // copy below.
        row("a.txt").performLongClick();
        ButtonBar bar = act.getBottomBar();
        bar.mItemClickListener.onItemClick(bar.getButton(0), 0);
        open(out.getPath());
        bar.mItemClickListener.onItemClick(bar.getButton(1), 1);
        waitFor(() -> names().contains("a.txt"));
        loaded();
        // Only the two selected items reach `out`; `d2` and `a.txt.bak` stay in the archive.
        assertEquals(Arrays.asList("d", "a.txt"), names());
        // The extracted folder keeps its child `x.txt` and nothing else.
        assertEquals(Collections.singletonList("x.txt"), Arrays.asList(new File(out, "d").list()));
        assertEquals("a.txt", read(new File(out, "a.txt")));
    }

    @Test
    public void searchOpensTheFolderOfAResult() throws Exception {
        File root = tmp.getRoot();
        write(new File(root, "deep/er/needle.txt"), "n");
        write(new File(root, "other.txt"), "o");
        start(1);
        open(root.getPath());

        // The search menu opens a dialog; its positive button starts FilesSearchActivity for a
        // result instead of searching in place.
        shadowOf(act).clickMenuItem(R.id.action_searchfile);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.filesearch_etsearch)).setText("needle");
        ((CustomDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult search = shadowOf(act).getNextStartedActivityForResult();
        // The request string joins the searched folder, the query and option letters with colons.
        assertEquals(root.getPath() + ":needle:CY", search.intent.getStringExtra("REQUEST"));

        Activity list = Robolectric.buildActivity(FilesSearchActivity.class, search.intent).setup().get();
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        // Waits until exactly one hit is listed and `LibFile.stopSearch` is true, so the search
        // has ended and no later hit can appear.
        waitFor(() -> rv.getAdapter().getItemCount() == 1 && LibFile.stopSearch);
        // Without measure and layout the RecyclerView has no view holders, and
        // `findViewHolderForAdapterPosition(0)` would return null.
        rv.measure(1080, 1920);
        rv.layout(0, 0, 1080, 1920);
        // Clicking a hit sets a result and finishes the search activity; the wait below relies on
        // that finish.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> list.isFinishing());

        // Separately built Robolectric activities do not pass results to each other, so the search
        // activity's result intent is handed to MainActivity by hand.
        shadowOf(act).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        loaded();
        assertEquals(Collections.singletonList("needle.txt"), names());
        // Opening a hit shows its parent folder, stored in the tab's paths with a trailing "/".
        assertEquals(new File(root, "deep/er").getPath() + "/", Global.pathsTab1.getString("DIR"));
    }

    @Test
    public void ftpBrowseDownloadUploadEditAndDisconnect() throws Exception {
        File serverRoot = tmp.newFolder("server");
        File local = tmp.newFolder("local");
        write(new File(serverRoot, "remote.txt"), "from server");
        write(new File(local, "up.txt"), "to server");
        // The server runs inside the test JVM with `serverRoot` as the user's home, so the
        // server-side effects of each step can be checked on local disk.
        FtpServer server = startServer(serverRoot);
        try {
            start(1);
            ShadowActivity.IntentForResult connect = drawerFtp();
            // FTPClientActivity is built from the intent MainActivity started and shows a login
            // dialog straight away; the fields are filled from `port` and the credentials set in
            // `startServer`.
            ActivityController<FTPClientActivity> ftp = Robolectric.buildActivity(FTPClientActivity.class, connect.intent).setup();
            Dialog login = ShadowDialog.getLatestDialog();
            ((EditText) login.findViewById(R.id.ftpclient_ftphost)).setText("localhost");
            ((EditText) login.findViewById(R.id.ftpclient_ftpport)).setText(String.valueOf(port));
            ((EditText) login.findViewById(R.id.ftpclient_ftpid)).setText("joe");
            ((EditText) login.findViewById(R.id.ftpclient_ftppw)).setText("secret");
            ((CheckBox) login.findViewById(R.id.ftpclient_ftpcs)).setChecked(false);
            ((CustomDialog) login).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The login succeeds only once the activity finishes with a result; that result then
            // opens the FTP root in FILES.
            waitFor(() -> ftp.get().isFinishing());
            shadowOf(act).receiveResult(connect.intent, Activity.RESULT_OK, shadowOf(ftp.get()).getResultIntent());
            loaded();
            assertEquals(Collections.singletonList("remote.txt"), names());

            // download by copy and paste into a local folder
            row("remote.txt").performLongClick();
            ButtonBar bar = act.getBottomBar();
            // Copy on the remote file, then paste in a local folder, is the download path; button
            // 0 copies and button 1 pastes.
            bar.mItemClickListener.onItemClick(bar.getButton(0), 0);
            open(local.getPath());
            bar.mItemClickListener.onItemClick(bar.getButton(1), 1);
            waitFor(() -> names().contains("remote.txt"));
            assertEquals("from server", read(new File(local, "remote.txt")));

            // upload the other way
            row("up.txt").performLongClick();
            // `up.txt` is selected in the local folder, which is still shown after the download.
            bar.mItemClickListener.onItemClick(bar.getButton(0), 0);
            // Reopens the FTP root directly, so the paste below uploads into the server home.
            openFtp();
            bar.mItemClickListener.onItemClick(bar.getButton(1), 1);
            waitFor(() -> names().contains("up.txt"));
            assertEquals("to server", read(new File(serverRoot, "up.txt")));

            // Folder creation on the FTP side must create a real directory under the server home.
            shadowOf(act).clickMenuItem(R.id.action_newfolder);
            confirm("made");
            loaded();
            assertTrue(new File(serverRoot, "made").isDirectory());

            // Popup entry 3 renames; `confirm` supplies the new name `up2.txt`.
            popup("up.txt", 3);
            confirm("up2.txt");
            loaded();
            assertTrue(new File(serverRoot, "up2.txt").exists());

            row("up2.txt").performLongClick();
            // Button 2 deletes the selection after confirmation. The expected list then holds only
            // `made` and `remote.txt`, because `up.txt` was renamed away and then deleted.
            bar.mItemClickListener.onItemClick(bar.getButton(2), 2);
            confirm(null);
            loaded();
            assertFalse(new File(serverRoot, "up2.txt").exists());
            assertEquals(Arrays.asList("made", "remote.txt"), names());

            // a text file opens in the editor from a downloaded copy
            row("remote.txt").performClick();
            // Opening a text file first downloads it off the main thread, so the editor intent
            // appears only after a wait.
            waitFor(() -> shadowOf(act).peekNextStartedActivityForResult() != null);
            Intent edit = shadowOf(act).getNextStartedActivityForResult().intent;
            assertEquals(PlainTextActivity.class.getName(), edit.getComponent().getClassName());
            // PATH points to a local copy whose bytes match the server file.
            assertEquals("from server", read(new File(edit.getStringExtra("PATH"))));

            // The drawer's FTP entry, used while connected, marks its request with RESULT_FTP "X"
            // to disconnect.
            ShadowActivity.IntentForResult close = drawerFtp();
            assertEquals("X", close.intent.getStringExtra("RESULT_FTP"));
            // Built from that request, FTPClientActivity returns at once with a result, which is
            // delivered by hand as for the login.
            Activity bye = Robolectric.buildActivity(FTPClientActivity.class, close.intent).setup().get();
            shadowOf(act).receiveResult(close.intent, Activity.RESULT_OK, shadowOf(bye).getResultIntent());
            idle();
            // After disconnecting, the client and tab 1's paths are cleared and Files home is
            // shown again.
            assertNull(LibFile.ftpClient);
            assertNull(Global.pathsTab1);
            assertTrue(act.getSupportFragmentManager().findFragmentByTag("FILES_HOME") != null);
        } finally {
            // Stopping in `finally` frees the listening port even when an assertion above fails.
            server.stop();
        }
    }

    /**
     * Set by `startServer` to the port the system picked; it stays 0 until then.
     */
    int port;

    /**
     * Starts an FTP server on localhost with one user, `joe`, who has write permission and `home`
     * as home directory. Port 0 lets the system pick a free port, which is read back into `port`
     * after `start()`. The users file lives in the temporary folder, so it goes away with the
     * test.
     */
    FtpServer startServer(File home) throws Exception {
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("localhost");
        lf.setPort(0);
        sf.addListener("default", lf.createListener());
        PropertiesUserManagerFactory uf = new PropertiesUserManagerFactory();
        uf.setFile(tmp.newFile("users.properties"));
        BaseUser user = new BaseUser();
        user.setName("joe");
        user.setPassword("secret");
        user.setHomeDirectory(home.getPath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        sf.setUserManager(uf.createUserManager());
        // The user is saved through the factory's manager before `createServer`, so the server
        // knows `joe` at its first login.
        sf.getUserManager().save(user);
        FtpServer server = sf.createServer();
        server.start();
        // The real port is known only once the listener is bound, which `start()` does.
        port = sf.getListener("default").getPort();
        return server;
    }

    /** The drawer's FTP entry, which opens FTPClientActivity for a result. */
    ShadowActivity.IntentForResult drawerFtp() {
        // Selects the FTP entry as if tapped in the drawer, then advances the main looper 2 s so
        // the started activity is recorded before it is read.
        NavigationView nv = act.findViewById(R.id.nav_view);
        act.onNavigationItemSelected(nv.getMenu().findItem(R.id.action_ftp_conn));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(act).getNextStartedActivityForResult();
    }

    /**
     * Shows FILES at the FTP root, marked by the "[FTP]" pseudo path in DIR and ROOTDIR, and waits
     * for the list to load.
     */
    void openFtp() {
        Bundle b = new Bundle();
        b.putString("DIR", "[FTP]/");
        b.putString("ROOTDIR", "[FTP]");
        b.putString("VOLNAME", "FTP");
        act.setFragment("FILES", 0, b, 3);
        loaded();
    }

    /**
     * Reads a whole file as UTF-8 text for the content checks.
     */
    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
