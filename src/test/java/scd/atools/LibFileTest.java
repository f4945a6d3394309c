/*
 * Runs LibFile's static helpers for listing, the shell session, search, copy and FTP under
 * Robolectric against real files in a temporary folder. LibFile keeps its shell, its bb field, its
 * FTP client and its stop flags in static fields, so setUp and tearDown close the shell and the
 * FTP connection around each test, and tests that change a flag put it back. Search and copy
 * report through a Handler; the tests read the message what codes, the obj strings and the
 * arg1/arg2 counts it receives.
 */
package scd.atools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Robolectric runner supplies the Application used as ctx and the main Looper that the
 * Handlers below post to.
 */
@RunWith(RobolectricTestRunner.class)
public class LibFileTest {

    /**
     * Each test gets a fresh root folder, deleted afterwards, so the listings below see only the
     * files each test creates.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Closing first means shOpen and shExec in a test never reuse a session left open by an
        // earlier test.
        LibFile.shClose();
        // dateSortReadsMonthDayDates changes bb, so each test starts from the same value.
        LibFile.bb = "";
    }

    @After
    public void tearDown() {
        // The FTP disconnect runs even when the FTP test fails partway through its asserts.
        LibFile.shClose();
        LibFile.ftpDisconnect();
    }

    /**
     * Overwrites f with the UTF-8 bytes of text; for ASCII text the byte count equals the length,
     * so "12345" gives the size 5 asserted below.
     */
    private static void write(File f, String text) throws Exception {
        FileOutputStream os = new FileOutputStream(f);
        os.write(text.getBytes("UTF-8"));
        os.close();
    }

    // The folder listing parses this machine's "ls -l" into FileItem fields: names with spaces,
    // a folder first, a link with its target, and a time the adapters can read.
    @Test
    public void listingParsesLsOutput() throws Exception {
        // The space in the folder name checks that paths taken from the ls output keep their
        // spaces.
        File dir = tmp.newFolder("list dir");
        write(new File(dir, "b file.txt"), "12345");
        new File(dir, "a folder").mkdir();
        // dir comes from the temporary folder and is absolute, so the link target is an absolute
        // path, which is what link.link must equal.
        Files.createSymbolicLink(new File(dir, "c link").toPath(), new File(dir, "b file.txt").toPath());

        List<FileItem> list = LibFile.shGetFileListDetailed(ctx, dir.getPath(), null, null, 0);
        // Exactly three entries: no "." or ".." rows are returned.
        assertEquals(3, list.size());
        // Folders come first, then files and links by name.
        FileItem folder = list.get(0), file = list.get(1), link = list.get(2);
        assertEquals("a folder", folder.name);
        assertEquals("d", folder.type);
        assertEquals(dir.getPath() + "/a folder", folder.path);
        assertEquals("b file.txt", file.name);
        assertEquals("-", file.type);
        assertEquals(5, file.size);
        assertTrue(file.perm.startsWith("-rw"));
        assertNotNull(file.uid);
        // The time must read as year-month-day hours:minutes; on failure the message shows the
        // actual text.
        assertTrue(file.timeStr, file.timeStr.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals("c link", link.name);
        assertEquals("l", link.type);
        assertEquals(new File(dir, "b file.txt").getPath(), link.link);

        // Sort mode 1 turns the names round, folders still first; a glob keeps only its names.
        list = LibFile.shGetFileListDetailed(ctx, dir.getPath(), null, null, 1);
        // Sorted the other way the folder stays at index 0, and "c link" now comes before "b
        // file.txt".
        assertEquals("c link", list.get(1).name);
        // The glob keeps "b file.txt" only; the folder and the link do not match "*.txt" and are
        // dropped.
        list = LibFile.shGetFileListDetailed(ctx, dir.getPath(), "*.txt", null, 0);
        assertEquals(1, list.size());
        // A folder that does not exist gives an empty list rather than an exception.
        assertTrue(LibFile.shGetFileListDetailed(ctx, dir.getPath() + "/missing", null, null, 0).isEmpty());
    }

    // A busybox "ls -l" gives "Mon d HH:mm" dates; sorting by date still puts the newer file first.
    @Test
    public void dateSortReadsMonthDayDates() throws Exception {
        File dir = tmp.newFolder("dates");
        write(new File(dir, "a old"), "a");
        write(new File(dir, "b new"), "b");
        // Both times are recent (three days and one day back), so ls prints an hour and minute
        // instead of a year for both files.
        new File(dir, "a old").setLastModified(System.currentTimeMillis() - 86400000L * 3);
        new File(dir, "b new").setLastModified(System.currentTimeMillis() - 86400000L);
        LibFile.bb = "LC_ALL=C "; // plain ls, whose default dates are "Mon d HH:mm"
        try {
            // Sort mode 2 orders by date with the newest first, so it has to compare the
            // month-and-day form correctly.
            List<FileItem> list = LibFile.shGetFileListDetailed(ctx, dir.getPath(), null, null, 2);
            // Expects a three-letter month, spaces, the day, then the time; " +" allows the extra
            // space ls puts before a one-digit day.
            assertTrue(list.get(0).timeStr, list.get(0).timeStr.matches("[A-Z][a-z]{2} +\\d+ \\d\\d:\\d\\d"));
            assertEquals("b new", list.get(0).name);
            assertEquals("a old", list.get(1).name);
        } finally {
            // Restored in finally so a failed assert cannot leave bb changed for the next test.
            LibFile.bb = "";
        }
    }

    // One shell serves all commands: output without its final newline, ERR on a failing
    // command, and the session goes on after it. File contents pass through unchanged.
    @Test
    public void shellSessionReturnsOutputOrErr() throws Exception {
        // The shell results below are compared to ERR whole, so ERR has to be a single word with
        // no newline.
        assertFalse(LibFile.ERR.contains(" ") || LibFile.ERR.contains("\n"));
        // Opened with false, the session reports itself open while ROOT stays false.
        LibFile.shOpen(false);
        assertTrue(LibFile.shIsOpen());
        assertFalse(LibFile.ROOT);
        // printf writes "a b\nc\n"; the result drops only the final newline, keeping the inner
        // newline and the space.
        assertEquals("a b\nc", LibFile.shExec("printf 'a b\\nc\\n'"));
        // ls on a missing path fails and gives ERR; the next echo shows the same session still
        // answers.
        assertEquals(LibFile.ERR, LibFile.shExec("ls " + tmp.getRoot() + "/missing"));
        assertEquals("ok", LibFile.shExec("echo ok"));
        // A non-zero exit status from rtExec also gives ERR.
        assertEquals(LibFile.ERR, LibFile.rtExec("exit 3"));

        // The apostrophe in the file name checks that the shell write and read quote the path.
        File f = new File(tmp.getRoot(), "it's.txt");
        assertTrue(LibFile.shWriteToFile(f.getPath(), "one\n\ntwo\n", false));
        // true appends to what false wrote, so the read returns both texts joined, the empty line
        // between "one" and "two" included.
        assertTrue(LibFile.shWriteToFile(f.getPath(), "three", true));
        assertEquals("one\n\ntwo\nthree", LibFile.shReadFromFile(f.getPath()));
        // Reading a missing file gives ERR rather than an empty string.
        assertEquals(LibFile.ERR, LibFile.shReadFromFile(f.getPath() + ".no"));

        LibFile.shClose();
        assertFalse(LibFile.shIsOpen());
    }

    // A search left stopped by the last screen starts again; the end message counts the matches.
    @Test
    public void searchResetsStopAndFindsMatches() throws Exception {
        // One match sits in a subfolder under a different case ("Report" vs "report"); other.bin
        // must not match.
        File dir = tmp.newFolder("s");
        new File(dir, "sub").mkdir();
        write(new File(dir, "sub/Report one.TXT"), "");
        write(new File(dir, "other.bin"), "");
        final List<String> found = new ArrayList<>();
        final String[] end = {null};
        // what 0 carries each found path; what 2 or more carries the end text, here the match
        // count.
        Handler h = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) found.add((String) msg.obj);
                if (msg.what >= 2) end[0] = (String) msg.obj;
            }
        };
        // Set as a stopped search leaves it; the asserts below need shSearchFile to search anyway.
        LibFile.stopSearch = true;
        LibFile.shSearchFile(ctx, dir.getPath(), "report", 1, true, false, h);
        // Polls for up to 200 × 50 ms = 10 s, idling the main looper so the posted messages are
        // handled.
        for (int i = 0; i < 200 && end[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The end text is the count as a string: one match gives "1".
        assertEquals("1", end[0]);
        assertEquals(Collections.singletonList(dir.getPath() + "/sub/Report one.TXT"), found);
    }

    // A folder is copied file by file: Stop, set as the first file's progress message is sent,
    // ends the copy before the next file; each message names its file.
    @Test
    public void stopDuringAFolderCopyEndsItBeforeTheNextFile() throws Exception {
        File src = tmp.newFolder("big");
        new File(src, "sub").mkdir();
        // Three files: two at the top and one in sub; which is copied first depends on listing
        // order, so the test reads it from the progress message.
        for (String name : new String[]{"f1", "f2", "sub/f3"}) write(new File(src, name), name);
        File dest = tmp.newFolder("dest");
        final List<String> progress = new ArrayList<>();
        Handler h = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) { // on the copying thread
                if (msg.what == 0) progress.add(msg.obj + " " + msg.arg1 + "/" + msg.arg2);
                if (msg.what == 0 && ((String) msg.obj).startsWith("[File]")) LibFile.stopCopy = true;
                return super.sendMessageAtTime(msg, uptimeMillis);
            }
        };
        // Cleared before the copy and again in finally so no later copy starts stopped.
        LibFile.stopCopy = false;
        try {
            // The source path ends with "/"; the asserts show the folder big itself is created
            // inside dest.
            LibFile.copy(ctx, new String[]{src.getPath() + "/"}, dest.getPath(), h);
        } finally {
            LibFile.stopCopy = false;
        }
        // Only two messages: the folder one and the first file's; no message follows Stop.
        assertEquals(2, progress.size());
        // Two spaces follow the tag; 1/1 means the first of one source item.
        assertEquals("[DIR]  big 1/1", progress.get(0));
        // Cuts the file name between the "[File]  " prefix and the next space, so "[File]  f2 1/3"
        // gives "f2".
        String first = progress.get(1).substring("[File]  ".length(), progress.get(1).indexOf(' ', "[File]  ".length()));
        // 1/3: the first of the three files counted over the whole tree, sub/f3 included.
        assertEquals("[File]  " + first + " 1/3", progress.get(1));
        String[] copied = LibFile.shExec("cd " + dest.getPath() + "/big && find . -type f").split("\n");
        // Exactly one file reached dest, and it is the one the progress message named.
        assertEquals(1, copied.length);
        assertTrue(copied[0], copied[0].endsWith("/" + first));
        // The sub folder exists in the copy although its file was never copied.
        assertTrue(new File(dest, "big/sub").isDirectory());
    }

    // Connect, list and disconnect against an FTP server started here on localhost.
    @Test
    public void ftpConnectListDisconnect() throws Exception {
        File home = tmp.newFolder("ftp");
        write(new File(home, "hello.txt"), "hello");
        new File(home, "docs").mkdir();

        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("localhost");
        // Port 0 lets the system pick a free port; after start the listener reports the port
        // actually bound.
        lf.setPort(0);
        sf.addListener("default", lf.createListener());
        UserManager um = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(home.getPath());
        List<Authority> auth = new ArrayList<>();
        // WritePermission is the only authority the user gets; the home folder holds one file and
        // one folder.
        auth.add(new WritePermission());
        user.setAuthorities(auth);
        um.save(user);
        sf.setUserManager(um);
        FtpServer server = sf.createServer();
        server.start();
        try {
            LibFile.ftpHost = "localhost";
            LibFile.ftpPort = sf.getListener("default").getPort();
            LibFile.ftpId = "tester";
            LibFile.ftpIsFtps = false;

            LibFile.ftpPw = "wrong";
            // A refused login returns a non-empty message and leaves no client behind.
            assertNotEquals("", LibFile.ftpConnect(ctx));
            assertNull(LibFile.ftpClient);

            LibFile.ftpPw = "secret";
            // An empty string means the login succeeded.
            assertEquals("", LibFile.ftpConnect(ctx));
            assertNotNull(LibFile.ftpClient);
            // The "[FTP]" path prefix makes the listing go through the FTP client; the folder
            // comes first and paths keep the prefix.
            List<FileItem> list = LibFile.shGetFileListDetailed(ctx, "[FTP]/", null, null, 0);
            assertEquals(2, list.size());
            assertEquals("docs", list.get(0).name);
            assertEquals("d", list.get(0).type);
            assertEquals("[FTP]/hello.txt", list.get(1).path);
            assertEquals(5, list.get(1).size);

            LibFile.ftpDisconnect();
            assertNull(LibFile.ftpClient);
        } finally {
            // Stopping in finally frees the port even when an assert above fails.
            server.stop();
        }
    }
}
