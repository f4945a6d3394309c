/*
 * Checks the device for traces of the CIQ agent and reports each check as found or ok. onCreate
 * applies the saved theme, shows an empty layout and starts the scan. A non-cancelable progress
 * dialog stays up while an AsyncTask decodes the framework resources manifest, tests a fixed set
 * of system file paths and, with root, searches a logcat dump. A result dialog then lists each
 * check plus a verdict, and closing it by either way shown finishes the activity.
 */
package scd.atools;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

/**
 * This class searches out common traces of the CIQ agent.
 *
 */
public class ActivityCIQDetector extends AppCompatActivity {
    private SharedPreferences prefs;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("AT_preferences", MODE_PRIVATE);

        // Stored values outside 0 to 4 select none of these styles.
        int theme = prefs.getInt("AT_theme", 0);
        if (theme == 0) setTheme(R.style.AppThemeLight);
        if (theme == 1) setTheme(R.style.AppThemeDark);
        if (theme == 2) setTheme(R.style.AppThemeLight_2);
        if (theme == 3) setTheme(R.style.AppThemeDark_2);
        if (theme == 4) setTheme(R.style.AppThemeDark_3);

        setContentView(R.layout.empty);

        startCIQDetector();
    }

    private void startCIQDetector() {
        final CustomDialog dialog = new CustomDialog(this, 1);
        dialog.setIcon(R.drawable.ic_menu_search);
        dialog.setTitle(rString(R.string.ciqd_title));
        dialog.setMessage(rString(R.string.ciqd_examin));
        dialog.setSecondary(rString(R.string.ciqd_wait));
        // The progress dialog can't be dismissed by the user; it stays until onPostExecute closes
        // it.
        dialog.setCancelable(false);
        dialog.show();

        AsyncTask<Void, String, String> at = new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String manifest = new XmlDecoding().readAndroidManifest("/system/framework/framework-res.apk");
                String logcat = "";
                // Without root the logcat text stays empty and the Logcat line is left out of the
                // report.
                if (Mtd.ROOT) logcat = Mtd.exec("logcat -d");
                String result = "Framework:  ";

                result += manifest.contains("IQ Agent") ? "found" : "ok";
                result += "\n";
                result += "Binaries:  ";
                // Each file group reads ok only if none of its paths exists; one existing path
                // marks the group found.
                result += !new File("/system/bin/iqd").exists() &&
                        !new File("/system/bin/iqfd").exists() ? "ok" : "found";
                result += "\n";
                result += "Libraries:  ";
                result += !new File("/system/lib/libciq_client.so").exists() &&
                        !new File("/system/lib/libciq_htc.so").exists() &&
                        !new File("/system/lib/libhtciqagent.so").exists() ? "ok" : "found";
                result += "\n";
                result += "Profiles:  ";
                result += new File("/system/etc/iqprofile.pro").exists() ? "found" : "ok";
                result += "\n";
                result += "Application:  ";
                result += !new File("/system/app/IQRD.apk").exists() &&
                        !new File("/system/app/HtcIQAgent.apk").exists() ? "ok" : "found";
                result += "\n";
                // Both branches end the checks with a blank line before the verdict: two newlines
                // after the Logcat line, or one extra newline after the Application line.
                result += logcat.length() > 0 ? "Logcat:  " + (logcat.contains("IQClient") ?
                        "found\n\n" : "ok\n\n") : "\n";
                // The verdict comes from searching the accumulated text, so a single found, such
                // as only /system/bin/iqfd existing, selects ciqd_found.
                result += result.contains("found") ? rString(R.string.ciqd_found) :
                        rString(R.string.ciqd_clean);
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
            }

            @Override
            protected void onPostExecute(String result) {
                // onPostExecute runs on the UI thread; the progress dialog is dismissed first, and
                // no result dialog appears if the activity is already finishing or destroyed.
                try { dialog.dismiss(); } catch (Exception ignored) { }
                if (isFinishing() || isDestroyed()) return;
                CustomDialog rdialog = new CustomDialog(ActivityCIQDetector.this, 0);
                rdialog.setCancelable(true);
                rdialog.setIcon(R.drawable.ic_menu_info);
                rdialog.setTitle(rString(R.string.ciqd_title));
                rdialog.setSubtitle(rString(R.string.ciqd_result));
                rdialog.setMessage(result);
                // The activity has no content of its own, so both the OK button and cancelling the
                // result dialog finish it.
                rdialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                rdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                rdialog.show();
            }
        };
        try {
            at.execute();
        } catch (Exception ignored) {
        }
    }

    /* Method for acquiring resources from resource ID */
    private String rString(int id) {
        return getResources().getString(id);
    }
}
