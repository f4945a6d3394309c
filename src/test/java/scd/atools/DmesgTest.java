/*
 * Checks the Dmesg screen against the kernel log of the machine running the test. The first
 * `dmesg` line is read through the shell before MainActivity is built with preferences that skip
 * the EULA and open on DMESG. If that line exists, the test waits for the list to fill and
 * compares row 0 with it. It then checks that the root warning dialog appears exactly when the
 * shell printed nothing.
 */
package scd.atools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

/** The kernel log of this machine fills the Dmesg list; with no output (and root off) the warning shows. */
@RunWith(RobolectricTestRunner.class)
public class DmesgTest {

    @Test
    public void kernelLogFillsTheList() throws Exception {
        // `head -n 1` keeps only the first line; if dmesg prints nothing or is refused, the stream
        // is empty and `first` ends up null.
        Process p = new ProcessBuilder("sh", "-c", "dmesg | head -n 1").start();
        String first;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) { first = r.readLine(); }
        // Waiting lets the shell process finish before the app starts its own reading of the log.
        p.waitFor();
        // `commit()` writes the preferences synchronously, so they are already stored when
        // `setup()` creates MainActivity.
        RuntimeEnvironment.getApplication().getSharedPreferences("AT_V2_preferences", 0).edit()
                .putBoolean("eula.accepted", true).putString("AT_start_tag", "DMESG").commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView rv = main.get().findViewById(R.id.recyclerView);
        assertEquals("Dmesg", main.get().getTitle().toString());

        if (first != null) {
            // The rows load off the main thread. Each of up to 100 rounds sleeps 100 ms of real
            // time and then runs what was posted to the main looper, so the wait is capped at
            // about 10 seconds.
            for (int i = 0; i < 100 && rv.getAdapter().getItemCount() == 0; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The holder is created and bound by hand, so row 0 can be read without measuring or
            // laying out the RecyclerView.
            RecyclerView.ViewHolder vh = rv.getAdapter().createViewHolder(rv, 0);
            rv.getAdapter().bindViewHolder(vh, 0);
            assertEquals(first, ((TextView) vh.itemView.findViewById(R.id.tv_item)).getText().toString());
        }
        // Advances the main looper 1.6 s of virtual time so a delayed dialog can appear before the
        // latest dialog is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Dialog d = ShadowDialog.getLatestDialog();
        boolean warned = d instanceof CustomDialog && ((CustomDialog) d).getMessageTextView().getText().toString()
                .equals(main.get().getString(R.string.dmesg_root_warning));
        // Both directions are checked: a warning while the log has lines fails, and so does no
        // warning when it is empty.
        assertEquals(first == null, warned);
        main.pause().stop().destroy();
    }
}
