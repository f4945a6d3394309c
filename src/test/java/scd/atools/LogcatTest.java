/*
 * Drives the Logcat screen of MainActivity under Robolectric: the tests write log entries into a
 * buffer file and check what the list, title, search box, bottom-bar buttons, settings screen,
 * recording files and the recording service do with them. Each test starts from the three entries
 * setUp writes, two of which pass the default priority, with the EULA accepted and LOGCAT as the
 * start screen. Lines arrive asynchronously, so waitFor sleeps and idles the main looper until the
 * list reaches the expected state. tearDown destroys the activity, stops logcat and deletes the
 * buffer so every test starts from the same file.
 */
package scd.atools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The Logcat screen over the logcat stand-in (stubs/bin/logcat), fed through its buffer file. */
@RunWith(RobolectricTestRunner.class)
public class LogcatTest {
    /**
     * Uses ATOOLS_LOG_BUFFER when set, otherwise "atools-logcat.txt" in TMPDIR, or in /tmp without
     * it.
     */
    private static final File BUFFER = new File(System.getenv("ATOOLS_LOG_BUFFER") != null ? System.getenv("ATOOLS_LOG_BUFFER")
            : (System.getenv("TMPDIR") != null ? System.getenv("TMPDIR") : "/tmp") + "/atools-logcat.txt");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept as a controller so tests can pause and resume the activity as leaving and returning to
     * the app would.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Entries in time, pid, tid, level, tag and message columns; the Beta entry is level D,
        // below the default Info, so two rows are listed.
        log("12-15 10:00:00.000   100   101 I Alpha   : first line\n12-15 10:00:00.100   100   101 D Beta    : below Info\n"
                + "12-15 10:00:00.200   200   201 E Gamma   : boom\n", false);
        // With LOGCAT as the start tag, setup() opens the Logcat screen directly.
        app.getSharedPreferences("AT_V2_preferences", 0).edit().putBoolean("eula.accepted", true).putString("AT_start_tag", "LOGCAT").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        // The activity is destroyed before logcat is stopped and the buffer deleted.
        main.pause().stop().destroy();
        LibLog.stopLogcat();
        BUFFER.delete();
    }

    /**
     * append false replaces the buffer; true adds entries as if they were logged later.
     */
    private static void log(String entries, boolean append) throws Exception {
        try (FileWriter w = new FileWriter(BUFFER, append)) { w.write(entries); }
    }

    /**
     * Waits at most 100 × 100 ms = 10 s; the final assert fails the test if the state never came.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Unreadable or missing files give "", so waitFor conditions simply stay false until the file
     * is written.
     */
    private static String read(File f) {
        try { return new String(Files.readAllBytes(f.toPath())); } catch (Exception e) { return ""; }
    }

    private RecyclerView.Adapter list() {
        return ((RecyclerView) main.get().findViewById(R.id.recyclerView)).getAdapter();
    }

    /** Row text and the resource id of its level icon, bound the way the list binds it. */
    private String row(int i) {
        RecyclerView rv = main.get().findViewById(R.id.recyclerView);
        // A new holder of view type 0 is bound for position i, so rows can be read without laying
        // the list out.
        RecyclerView.ViewHolder vh = list().createViewHolder(rv, 0);
        list().bindViewHolder(vh, i);
        // The icon is identified by the resource id its drawable was created from.
        return ((TextView) vh.itemView.findViewById(R.id.tv_item)).getText() + " #"
                + shadowOf(((ImageView) vh.itemView.findViewById(R.id.iv_item)).getDrawable()).getCreatedFromResId();
    }

    private void tap(int button) {
        ButtonBar bar = main.get().getBottomBar();
        // Calls the bar's click listener directly; the tests use 0 pause, 1 record, 2 settings, 3
        // clear and 4 the save and mail choices.
        bar.mItemClickListener.onItemClick(bar.getButton(button), button);
    }

    @Test
    public void linesStreamWithTheirLevelFilterAndPause() throws Exception {
        waitFor(() -> list().getItemCount() == 2); // the Debug entry is under the default priority (Info)
        // The row joins time, level/tag with the pid in brackets, then the message, with the
        // padding after the tag removed; the icon follows the level.
        assertEquals("12-15 10:00:00.000 I/Alpha(  100): first line #" + R.drawable.ic_log_info, row(0));
        assertEquals("12-15 10:00:00.200 E/Gamma(  200): boom #" + R.drawable.ic_log_error, row(1));
        // The title counts the listed lines.
        assertEquals("Logcat - 2 lines", main.get().getTitle().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // no root, no READ_LOGS: the one-time note
        CustomDialog note = (CustomDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.logcat_root_warning), note.getMessageTextView().getText().toString());
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button stores LCEX_INFO_LEARNED in the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("LCEX_INFO_LEARNED", false));

        log("12-15 10:00:01.000   300   301 W Delta   : late warning\n", true);
        waitFor(() -> list().getItemCount() == 3);
        // A W entry added to the buffer is listed with the warning icon.
        assertTrue(row(2).endsWith("late warning #" + R.drawable.ic_log_warning));

        // The filter ignores case ("BOOM" finds "boom") and applies at once, with no waiting.
        main.get().getTopBar().getSearchEditText().setText("BOOM");
        assertEquals(1, list().getItemCount());
        assertTrue(row(0).contains("boom"));
        main.get().getTopBar().getSearchEditText().setText("");
        // Emptying the search box brings back all three lines.
        assertEquals(3, list().getItemCount());

        tap(0); // pause: logcat keeps running, nothing is read
        assertEquals("Paused - 3 lines", main.get().getTitle().toString());
        log("12-15 10:00:02.000   300   301 I Delta   : after pause\n", true);
        // Waits in real time before idling; the count must still be 3 while paused.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list().getItemCount());
        tap(0);
        // Resuming reads the entry written during the pause, giving four lines.
        waitFor(() -> list().getItemCount() == 4);
    }

    @Test
    public void recordingGoesOnInTheServiceWhoseNotificationOpensLogcat() throws Exception {
        ShadowEnvironment.addExternalDir("emulated"); // the primary storage; all-files access is granted
        // The notification permission is granted because recording moves into a foreground service
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        waitFor(() -> list().getItemCount() == 2);
        tap(1);
        // Lines listed before recording started are not counted as recorded.
        assertEquals("2 lines - 0 recorded", main.get().getTitle().toString());
        log("12-15 10:00:03.000   300   301 I Rec     : recorded line\n", true);
        waitFor(() -> list().getItemCount() == 3);

        main.pause(); // leaving the app hands the recording to LogcatService
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LogcatService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1.
        ServiceController<LogcatService> sc = Robolectric.buildService(LogcatService.class, started).create().startCommand(0, 1);
        LogcatService service = sc.get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The service posts its foreground notification under id 1130.
        assertEquals(1130, shadowOf(service).getLastForegroundNotificationId());
        // The notification's content intent is what a tap on it would launch.
        Intent tapIntent = shadowOf(n.contentIntent).getSavedIntent();

        // Starting MainActivity with that intent opens the Logcat screen.
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, tapIntent).setup();
        assertTrue(opened.get().getSupportFragmentManager().findFragmentByTag("LOGCAT") instanceof LogcatFragment);
        opened.pause().stop().destroy();
        sc.destroy();
        // The second activity and the service are torn down before the first activity resumes.
        main.resume();

        tap(1); // stop: the file holds the recorded line between its date lines
        File dir = new File(Environment.getExternalStorageDirectory(), "advtools/logcat");
        File[] logs = dir.listFiles();
        assertEquals(1, logs.length);
        // The file is named Log_ followed by the date and time, with dashes and an underscore.
        assertTrue(logs[0].getName().matches("Log_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.txt"));
        String text = new String(Files.readAllBytes(logs[0].toPath()));
        // Only the line logged while recording is in the file, between a header and a footer line,
        // each entry followed by an empty line.
        assertTrue(text, text.matches("(?s)---- .* ----\n\n.*I/Rec\\s*\\(  300\\): recorded line\n\n---- .* ----\n"));
    }

    @Test
    public void recordingSplitsIntoPartsAsSet() throws Exception {
        ShadowEnvironment.addExternalDir("emulated");
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        // Split the recording after every 250 lines.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.preferences_split_output), "250 lines").commit();
        main.get().setFragment("LOGCAT", 0, null, 0); // read when the screen opens
        waitFor(() -> list().getItemCount() == 2);
        tap(1);
        StringBuilder lines = new StringBuilder();
        // 260 entries numbered 0 to 259, so the second part must hold the last 10.
        for (int i = 0; i < 260; i++) lines.append("12-15 10:00:04.000   300   301 I Split   : line ").append(i).append('\n');
        log(lines.toString(), true);
        // 262 = the 2 listed at start + the 260 appended.
        waitFor(() -> list().getItemCount() == 262);
        tap(1);
        File dir = new File(Environment.getExternalStorageDirectory(), "advtools/logcat");
        String[] names = dir.list();
        Arrays.sort(names);
        assertEquals(2, names.length);
        // The second part takes the first part's name with "_Part2" before ".txt".
        assertEquals(names[0].replace(".txt", "_Part2.txt"), names[1]);
        // Counts "Split(" occurrences: the piece count after split minus one, 250 for a full first
        // part.
        assertEquals(250, read(new File(dir, names[0])).split("Split\\(").length - 1);
        assertTrue(read(new File(dir, names[1])).matches("(?s)---- .* ----\\n\\n[^\\n]*line 250\\n\\n.*line 259\\n\\n---- .* ----\\n"));
    }

    @Test
    public void aSettingTakesEffectWhenTheScreenResumes() throws Exception {
        waitFor(() -> list().getItemCount() == 2);
        tap(2);
        // The settings button starts LogcatSettingsActivity; the test builds it from the started
        // intent.
        Intent settings = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<LogcatSettingsActivity> sc = Robolectric.buildActivity(LogcatSettingsActivity.class, settings).setup();
        PreferenceFragmentCompat pf = (PreferenceFragmentCompat) sc.get().getSupportFragmentManager().findFragmentById(R.id.container);

        pf.findPreference(app.getString(R.string.preferences_search_box)).performClick(); // Pro: upsell first
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof CustomDialog
                && d.findViewById(R.id.prodialog_msg) != null));
        pf.findPreference(app.getString(R.string.preferences_priority_level)).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 1, 1); // Debug
        pf.findPreference(app.getString(R.string.preferences_filter_by_tag)).performClick();
        CustomDialog tag = (CustomDialog) ShadowDialog.getLatestDialog();
        tag.setEditText(" Beta ");
        tag.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling delivers the tag dialog's result before the next preference is opened.
        shadowOf(Looper.getMainLooper()).idle();
        pf.findPreference(app.getString(R.string.preferences_occurrence_time)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // New entries only
        sc.pause().stop().destroy();

        main.pause().resume(); // the buffer is cleared: the Beta entry logged before is not listed
        log("12-15 10:00:05.000   100   101 D Beta    : after the clear\n", true);
        // only the new Beta entry: Debug lets it in, the tag keeps the others out
        waitFor(() -> list().getItemCount() == 1 && row(0).contains("D/Beta") && row(0).contains("after the clear"));
    }

    @Test
    public void clearRestoreSaveAndMail() throws Exception {
        ShadowEnvironment.addExternalDir("emulated");
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        waitFor(() -> list().getItemCount() == 2);
        tap(3); // one tap: confirm, then the list is cleared
        // The looper is advanced 300 ms before the confirm dialog is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ((CustomDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list().getItemCount());
        // Two taps with no idle between them count as a double tap.
        tap(3); // a double tap brings the lines back
        tap(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(2, list().getItemCount());

        tap(4);
        CustomDialog choices = (CustomDialog) ShadowDialog.getLatestDialog();
        // Choice 0 saves the listed lines to a file.
        choices.mListenerItem.onClick(choices, 0); // save the list
        File dir = new File(Environment.getExternalStorageDirectory(), "advtools/logcat");
        // The saved file holds the two listed lines between a header and a footer line, each
        // followed by an empty line.
        String saved = "(?s)---- .* ----\\n\\n[^\\n]*first line\\n\\n[^\\n]*boom\\n\\n---- .* ----\\n";
        // The file is written in the background, so the test waits for its full contents.
        waitFor(() -> dir.listFiles() != null && dir.listFiles().length == 1 && read(dir.listFiles()[0]).matches(saved));

        tap(4);
        choices = (CustomDialog) ShadowDialog.getLatestDialog();
        // Choice 2 sends the lines as mail text.
        choices.mListenerItem.onClick(choices, 2); // mail the lines as text
        // The progress dialog is kept so the test can wait for it to close.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        // The started activity is a chooser carrying the send intent in EXTRA_INTENT.
        Intent mail = shadowOf(main.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail text has the lines with empty lines between them and no header or footer.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).matches("(?s)[^\n]*first line\n\n[^\n]*boom\n\n"));
        waitFor(() -> !progress.isShowing()); // the worker's last message is in
    }

    @Test
    public void aSearchAfterClearAndAReloadShowsTheNewLines() throws Exception {
        waitFor(() -> list().getItemCount() == 2);
        tap(3); // clear the two lines
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ((CustomDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The clear leaves the list empty.
        assertEquals(0, list().getItemCount());

        tap(2); // priority Debug: the log is read again when the screen resumes
        Intent settings = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<LogcatSettingsActivity> sc = Robolectric.buildActivity(LogcatSettingsActivity.class, settings).setup();
        PreferenceFragmentCompat pf = (PreferenceFragmentCompat) sc.get().getSupportFragmentManager().findFragmentById(R.id.container);
        pf.findPreference(app.getString(R.string.preferences_priority_level)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        sc.pause().stop().destroy();
        main.pause().resume();
        // The reread buffer brings three lines, the Beta entry included.
        waitFor(() -> list().getItemCount() == 3);

        main.get().getTopBar().getSearchEditText().setText("line"); // the clear point went with the old buffer
        // Only "first line" contains "line", and it is shown again although it was cleared before.
        assertEquals(1, list().getItemCount());
        assertTrue(row(0).contains("first line"));
    }

    @Test
    public void aSavedLogIsMailedAfterASaveWasStopped() throws Exception {
        ShadowEnvironment.addExternalDir("emulated");
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        waitFor(() -> list().getItemCount() == 2);
        tap(4);
        CustomDialog choices = (CustomDialog) ShadowDialog.getLatestDialog();
        // Choice 0 saves the list; the dialog on top afterwards is the saving dialog.
        choices.mListenerItem.onClick(choices, 0); // save the list
        CustomDialog saving = (CustomDialog) ShadowDialog.getLatestDialog();
        File dir = new File(Environment.getExternalStorageDirectory(), "advtools/logcat");
        // Waits until the file ends with its footer line.
        waitFor(() -> dir.listFiles() != null && dir.listFiles().length == 1 && read(dir.listFiles()[0]).endsWith(" ----\n"));
        saving.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Stop, with the save under way
        shadowOf(Looper.getMainLooper()).idle();

        tap(4);
        choices = (CustomDialog) ShadowDialog.getLatestDialog();
        // Choice 4 mails a saved log; the next dialog lists the saved files.
        choices.mListenerItem.onClick(choices, 4); // mail a saved log
        CustomDialog saved = (CustomDialog) ShadowDialog.getLatestDialog();
        // Picks the first saved file, the only one in the folder.
        saved.mListenerItem.onClick(saved, 0);
        Intent chooser = shadowOf(main.get()).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail subject is the saved file's name without ".txt".
        assertEquals(dir.listFiles()[0].getName().replace(".txt", ""), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
