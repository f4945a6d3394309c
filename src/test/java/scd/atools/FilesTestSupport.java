package scd.atools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts MainActivity and drives FILES the app's way for the file-manager tests. */
abstract class FilesTestSupport {

    MainActivity act;

    /** Starts the app with the EULA accepted and the given list mode (0 grid, 1 list). */
    void start(int listMode) {
        Global.pathsTab1 = null;
        Global.pathsTab2 = null;
        Global.currentTab = 1;
        Global.cAction = -1;
        Global.dndMode = 3;
        Global.cBoard.clear();
        LibFile.BUSY = false;
        RuntimeEnvironment.getApplication().getSharedPreferences("AT_V2_preferences", 0).edit()
                .putBoolean("eula.accepted", true).putInt("AT_list_mode", listMode).commit();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens FILES on dir as Files home does and waits for the listing. */
    FilesFragment open(String dir) {
        Bundle b = new Bundle();
        b.putString("DIR", dir);
        b.putString("ROOTDIR", dir);
        b.putString("VOLNAME", "Test");
        act.setFragment("FILES", 0, b, 3);
        return loaded();
    }

    FilesFragment files() {
        return (FilesFragment) act.getSupportFragmentManager().findFragmentByTag("FILES");
    }

    /** The current FILES fragment once its listing and any file operation have ended. */
    FilesFragment loaded() {
        waitFor(() -> files() != null && !files().isLoading() && !LibFile.BUSY);
        return files();
    }

    List<FileItem> items() {
        RecyclerView rv = files().getView().findViewById(R.id.recyclerView);
        return ((FilesRecyclerAdapter) rv.getAdapter()).getList();
    }

    List<String> names() {
        List<String> n = new ArrayList<>();
        for (FileItem i : items()) n.add(i.name);
        return n;
    }

    int indexOf(String name) {
        return names().indexOf(name);
    }

    /** The row of name as laid out on screen. */
    android.view.View row(String name) {
        RecyclerView rv = files().getView().findViewById(R.id.recyclerView);
        rv.measure(1080, 1920);
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(indexOf(name)).itemView;
    }

    /** Checks the row, opens its item menu from the bottom bar and picks entry id. */
    void popup(String name, int id) {
        row(name).performLongClick();
        ButtonBar bar = act.getBottomBar();
        bar.mItemClickListener.onItemClick(bar.getButton(3), 3);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = menu.getMenu().findItem(id);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        idle();
    }

    /** All texts shown inside v. */
    static String text(android.view.View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "\n";
        String t = "";
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) t += text(((android.view.ViewGroup) v).getChildAt(i));
        return t;
    }

    /** Answers the dialog on top with its positive button, typing text into it first. */
    void confirm(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (text != null) ((CustomDialog) d).setEditText(text);
        ((CustomDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    /** Runs the main looper until cond holds (10 s at most). */
    static void waitFor(Callable<Boolean> cond) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                idle();
                if (cond.call()) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(text.getBytes("UTF-8"));
        }
        return f;
    }
}
