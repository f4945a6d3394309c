/*
 * Exercises browsing and file operations of the FILES screen on a TemporaryFolder through
 * MainActivity and the helpers of FilesTestSupport. Each test writes real files, opens the folder
 * and drives the UI through menu clicks, rows, the bottom bar's item listener and dialogs. Then it
 * checks both the listed names and the files on disk. Global state such as `Global.pathsTab1`,
 * `Global.cAction`, `Global.currentTab` and `Global.dndMode` is read directly to check what the UI
 * recorded. `keepsScreenOn` walks a view tree for the test that expects a progress dialog to keep
 * the screen on.
 */
package scd.atools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.Arrays;

/** Browse and file operations in FILES, started from MainActivity on a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class FilesBrowserTest extends FilesTestSupport {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void browseSortGridUpAndBackToHome() throws Exception {
        File root = tmp.getRoot();
        write(new File(root, "a dir/in.txt"), "x");
        // Sizes and ages are chosen so each sort order differs: c.log is 9 bytes and 2 days old,
        // b.txt is 2 bytes and 3 days old, e.md is 1 byte and new.
        write(new File(root, "c.log"), "123456789").setLastModified(System.currentTimeMillis() - 86400000L * 2);
        write(new File(root, "b.txt"), "12").setLastModified(System.currentTimeMillis() - 86400000L * 3);
        write(new File(root, "e.md"), "1");
        start(1);
        open(root.getPath());
        assertEquals(Arrays.asList("a dir", "b.txt", "c.log", "e.md"), names());
        // The top bar shows the path followed by the item count, here [4].
        assertTrue(text(act.getTopBar()).contains(root.getPath() + " [4]"));

        shadowOf(act).clickMenuItem(R.id.action_sortsize);
        loaded();
        // Folders stay first; files then go by size, largest first: c.log 9, b.txt 2, e.md 1.
        assertEquals(Arrays.asList("a dir", "c.log", "b.txt", "e.md"), names());
        shadowOf(act).clickMenuItem(R.id.action_sortdate);
        loaded();
        // By date the newest file comes first: e.md (now), c.log (2 days), b.txt (3 days).
        assertEquals(Arrays.asList("a dir", "e.md", "c.log", "b.txt"), names());

        row("a dir").performClick();
        loaded();
        assertEquals(Arrays.asList("in.txt"), names());
        // The tab's DIR always ends with "/", including for a folder name with a space.
        assertEquals(new File(root, "a dir/").getPath() + "/", Global.pathsTab1.getString("DIR"));

        // Back inside a subfolder goes up one level instead of leaving FILES.
        act.onBackPressed();
        loaded();
        assertEquals(4, names().size());

        shadowOf(act).clickMenuItem(R.id.action_viewgrid);
        CustomGridView grid = files().getView().findViewById(R.id.gridView);
        // The grid is shown by making its parent visible.
        assertEquals(View.VISIBLE, ((View) grid.getParent()).getVisibility());
        assertEquals(4, grid.getAdapter().getCount());

        // tab 2 has no folder yet; tab 1 comes back at its own
        shadowOf(act).clickMenuItem(R.id.action_tab);
        // The tab menu switches to tab 2. That tab has no folder yet, so Files home is shown.
        assertEquals(2, Global.currentTab);
        assertNotNull(act.getSupportFragmentManager().findFragmentByTag("FILES_HOME"));
        shadowOf(act).clickMenuItem(R.id.action_tab);
        loaded();
        // Switching back restores tab 1's folder in the grid view chosen before.
        assertEquals(4, ((CustomGridView) files().getView().findViewById(R.id.gridView)).getAdapter().getCount());

        // Back at the volume root leaves FILES for Files home and clears tab 1's paths.
        act.onBackPressed();
        idle();
        assertNull(Global.pathsTab1);
        assertNotNull(act.getSupportFragmentManager().findFragmentByTag("FILES_HOME"));
    }

    @Test
    public void aSortChosenWhileTheLastOneLoadsListsEachFileOnce() throws Exception {
        File root = tmp.getRoot();
        long now = System.currentTimeMillis();
        // Modification times run a oldest to c newest, so date order (c, b, a) and name order (a,
        // b, c) are reversed.
        write(new File(root, "a.txt"), "a").setLastModified(now - 86400000L * 3);
        write(new File(root, "b.txt"), "b").setLastModified(now - 86400000L * 2);
        write(new File(root, "c.txt"), "c").setLastModified(now - 86400000L);
        start(1);
        open(root.getPath());

        // by date (c, b, a), then by name again before the first load has shown anything
        shadowOf(act).clickMenuItem(R.id.action_sortdate);
        shadowOf(act).clickMenuItem(R.id.action_sortname);
        // The wait ends only when loading has stopped and c.txt is the last name, as in name
        // order; the exact assertion below then rules out duplicates.
        waitFor(() -> !files().isLoading() && names().lastIndexOf("c.txt") == names().size() - 1);
        assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt"), names());
    }

    @Test
    public void theFilesScreenShownKeepsItsBarsWhenTheOldScreenIsGone() throws Exception {
        File root = tmp.getRoot();
        write(new File(root, "x.txt"), "x");
        start(1);
        open(root.getPath());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // Files home's exit animation ends
        // After the exit animation has run for 2 s of virtual time, the top bar must still show
        // the opened path.
        assertTrue(act.isTopBarVisible());
        assertTrue(text(act.getTopBar()).contains(root.getPath() + " [1]"));

        row("x.txt").performLongClick();
        act.getBottomBar().mItemClickListener.onItemClick(act.getBottomBar().getButton(0), 0); // Copy
        act.onBackPressed(); // the volume's root: back to Files home
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(act.getSupportFragmentManager().findFragmentByTag("FILES_HOME"));
        assertTrue(act.isTopBarVisible());
        assertEquals(View.VISIBLE, act.getBottomBar().getVisibility());
        // The bottom bar's text carries the count of copied items, (1), while Files home is shown.
        assertTrue(text(act.getBottomBar()), text(act.getBottomBar()).contains("(1)"));

        // From Processes to Files the path bar stays; from Files to System info its "Home" bar.
        hop(R.id.action_processes);
        // Processes shows no top bar, and opening a folder afterwards must show it again.
        assertFalse(act.isTopBarVisible());
        open(root.getPath());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(act.isTopBarVisible());
        hop(R.id.action_sys_info);
        assertNotNull(act.getSupportFragmentManager().findFragmentByTag("SYSMAN_HOME"));
        assertTrue(act.isTopBarVisible());
        // System info shows a top bar whose text contains the "Home" string.
        assertTrue(text(act.getTopBar()), text(act.getTopBar()).contains(act.getString(R.string.home)));
    }

    private void hop(int drawerItem) {
        // Calls the activity's drawer handler with the menu item, as a tap on the drawer would.
        act.onNavigationItemSelected(((NavigationView) act.findViewById(R.id.nav_view)).getMenu().findItem(drawerItem));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the old screen's exit animation ends
    }

    @Test
    public void openFileWithViewer() throws Exception {
        write(new File(tmp.getRoot(), "b.txt"), "hello");
        start(1);
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        // Registers a viewer activity that accepts ACTION_VIEW for text/plain, so the file's
        // intent resolves to it.
        shadowOf(act.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("text/plain");
        shadowOf(act.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        open(tmp.getRoot().getPath());

        row("b.txt").performClick();
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is handed over through a content URI, not a file path, with the type taken from
        // its extension.
        assertEquals("content", view.getData().getScheme());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void copyPasteOverwriteThenDelete() throws Exception {
        File root = tmp.getRoot();
        write(new File(root, "src/x.txt"), "new");
        write(new File(root, "dst/x.txt"), "old");
        write(new File(root, "dst/y.txt"), "y");
        start(1);
        open(root.getPath());
        row("src").performClick();
        loaded();

        row("x.txt").performLongClick();
        ButtonBar bar = act.getBottomBar();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Button 0 copies; `Global.cAction` becomes 1 while the copy waits to be pasted.
        bar.mItemClickListener.onItemClick(bar.getButton(0), 0);
        assertEquals(1, Global.cAction);

        act.onBackPressed();
        loaded();
        row("dst").performClick();
        loaded();
        // Pasting over an existing x.txt asks first; `confirm(null)` accepts the overwrite.
        bar.mItemClickListener.onItemClick(bar.getButton(1), 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        confirm(null);
        loaded();
        assertEquals("new", new String(Files.readAllBytes(new File(root, "dst/x.txt").toPath()), "UTF-8"));
        // The dialog shown during the paste must have some view with keep-screen-on set.
        assertTrue(keepsScreenOn(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        // A copy leaves the source in place.
        assertEquals("new", new String(Files.readAllBytes(new File(root, "src/x.txt").toPath()), "UTF-8"));

        row("y.txt").performLongClick();
        // Button 2 deletes the selected file after confirmation.
        bar.mItemClickListener.onItemClick(bar.getButton(2), 2);
        confirm(null);
        loaded();
        assertFalse(new File(root, "dst/y.txt").exists());
        assertEquals(Arrays.asList("x.txt"), names());
    }

    @Test
    public void newFolderNewFileRenamePermissionsDetails() throws Exception {
        File root = tmp.getRoot();
        File b = write(new File(root, "b.txt"), "bb");
        new File(root, "sub").mkdir();
        start(1);
        open(root.getPath());

        shadowOf(act).clickMenuItem(R.id.action_newfolder);
        confirm("made");
        loaded();
        assertTrue(new File(root, "made").isDirectory());
        assertTrue(names().contains("made"));

        // A new file does not appear on disk here. Instead the editor is started with the path in
        // the open folder and NEWFILE true.
        shadowOf(act).clickMenuItem(R.id.action_newfile);
        confirm("n.txt");
        Intent edit = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(PlainTextActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(root.getPath() + "/n.txt", edit.getStringExtra("PATH"));
        assertTrue(edit.getBooleanExtra("NEWFILE", false));

        // Popup entry 4 opens the permission dialog; the checkbox changes are applied when it is
        // confirmed.
        popup("b.txt", 4);
        View perms = ShadowDialog.getLatestDialog().findViewById(R.id.fileman_boxpermissionslayout);
        ((CheckBox) perms.findViewById(R.id.fileman_cbOthersR)).setChecked(false);
        ((CheckBox) perms.findViewById(R.id.fileman_cbOwnerX)).setChecked(true);
        confirm(null);
        loaded();
        // Read through POSIX attributes, so this check needs a file system that supports them.
        assertFalse(Files.getPosixFilePermissions(b.toPath()).contains(PosixFilePermission.OTHERS_READ));
        assertTrue(Files.getPosixFilePermissions(b.toPath()).contains(PosixFilePermission.OWNER_EXECUTE));

        // Popup entry 3 renames b.txt to c.txt.
        popup("b.txt", 3);
        confirm("c.txt");
        loaded();
        assertFalse(b.exists());
        assertTrue(new File(root, "c.txt").exists());
        assertTrue(names().contains("c.txt"));

        write(new File(root, "sub/one"), "1");
        write(new File(root, "sub/two"), "22");
        // Popup entry 5 shows folder details, which are counted off the main thread. The files are
        // written after the folder was listed, so the counts come from disk.
        popup("sub", 5);
        final TextView values = ShadowDialog.getLatestDialog().findViewById(R.id.fileman_lbDetailsContent);
        // The text holds "..." until counting ends.
        waitFor(() -> !values.getText().toString().contains("..."));
        // The two files hold 1 and 2 bytes, so the text ends with a count of 2 and a size of 3 B.
        assertTrue(values.getText().toString().endsWith("0\n2\n3 B"));
    }

    @Test
    public void sendAndShortcut() throws Exception {
        File root = tmp.getRoot();
        write(new File(root, "b.txt"), "bb");
        new File(root, "sub").mkdir();
        start(1);
        open(root.getPath());

        // Popup entry 8 sends the file through a chooser; the wrapped ACTION_SEND intent carries
        // the file as EXTRA_STREAM.
        popup("b.txt", 8);
        Intent chooser = shadowOf(act).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Popup entry 7 on a folder stores a shortcut in the preferences instead of opening
        // anything.
        popup("sub", 7);
        String shortcuts = act.getSharedPreferences("AT_V2_preferences", 0).getString("AT_shortcuts", "");
        // Each shortcut is stored as folder path, parent path and a label joined by ":" and ended
        // with ";".
        assertEquals(root.getPath() + "/sub:" + root.getPath() + ":Test;", shortcuts);
    }

    @Test
    public void dragToAFolderAsksThenMoves() throws Exception {
        File root = tmp.getRoot();
        new File(root, "a").mkdir();
        new File(root, "b").mkdir();
        new File(root, "dst").mkdir();
        write(new File(root, "f.txt"), "f");
        start(1);
        // Drag and drop mode is 3 right after start, and the drop below depends on that mode.
        assertEquals(3, Global.dndMode);
        open(root.getPath());

        row("f.txt").performLongClick();
        row("f.txt").performLongClick();
        View dst = row("dst");
        RecyclerView rv = files().getView().findViewById(R.id.recyclerView);
        // The drop's Y is the middle of the dst row, so the listener resolves the drop target to
        // dst; the clip data carries the dragged file's path.
        DragEvent drop = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(540).setY(dst.getTop() + dst.getHeight() / 2)
                .setClipData(ClipData.newPlainText("PATH", new File(root, "f.txt").getPath())).build();
        // The RecyclerView's drag listener is called directly with the built event.
        files().recyclerViewDragListener.onDrag(rv, drop);
        CustomDialog ask = (CustomDialog) ShadowDialog.getLatestDialog();
        // Choosing item 1 of the question leads to a move: afterwards the source is gone and the
        // file sits in dst.
        ask.mListenerItem.onClick(ask, 1);
        idle();
        // A further confirmation follows the choice before the move runs.
        confirm(null);
        loaded();
        assertTrue(new File(root, "dst/f.txt").exists());
        assertFalse(new File(root, "f.txt").exists());
        assertEquals(Arrays.asList("a", "b", "dst"), names());
    }

    @Test
    public void pasteOntoItselfOrOverAFolderIsRefused() throws Exception {
        File root = tmp.getRoot();
        write(new File(root, "x.txt"), "x");
        write(new File(root, "sub/in.txt"), "in");
        new File(root, "t/sub").mkdirs();
        start(1);
        open(root.getPath());
        ButtonBar bar = act.getBottomBar();

        row("x.txt").performLongClick();
        bar.mItemClickListener.onItemClick(bar.getButton(0), 0);
        idle();
        // Pasting a file into its own folder is refused with a message naming it, and the pending
        // copy is dropped (`cAction` back to 0).
        bar.mItemClickListener.onItemClick(bar.getButton(1), 1);
        assertTrue(((CustomDialog) ShadowDialog.getLatestDialog()).getMessageTextView().getText().toString().contains("x.txt"));
        assertEquals(0, Global.cAction);
        // The refused paste left the listing unchanged.
        assertEquals(Arrays.asList("sub", "t", "x.txt"), names());

        row("sub").performLongClick();
        bar.mItemClickListener.onItemClick(bar.getButton(0), 0);
        row("t").performClick();
        loaded();
        // Pasting folder sub into t, which already has a sub, is refused with the "exists"
        // message.
        bar.mItemClickListener.onItemClick(bar.getButton(1), 1);
        String msg = ((CustomDialog) ShadowDialog.getLatestDialog()).getMessageTextView().getText().toString();
        assertTrue(msg.startsWith(act.getString(R.string.fm_dir_exst)));
        // Nothing from the source folder was copied into the existing one.
        assertFalse(new File(root, "t/sub/in.txt").exists());
    }

    /** The progress dialog of a long operation keeps the screen on (AT_keep_screen_on, default true). */
    static boolean keepsScreenOn(View v) {
        // Searches depth first and returns true at the first view in the tree with keep-screen-on
        // set; it returns false only after every child has been checked.
        if (v.getKeepScreenOn()) return true;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (keepsScreenOn(((android.view.ViewGroup) v).getChildAt(i))) return true;
        return false;
    }
}
