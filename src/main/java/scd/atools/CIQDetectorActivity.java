/*
 * A transparent, untitled activity runs a one-time scan on a background thread, then shows the
 * result in a dialog. The scan looks for a fixed set of system files, for a text marker in the
 * framework resource package's manifest and, with root, for a marker in logcat. A non-cancelable
 * progress dialog is shown before the thread starts. The thread builds a text report and posts it
 * through a main-looper Handler, which dismisses the progress dialog and shows a result dialog;
 * both OK and cancel on that dialog finish the activity. The handler holds the activity weakly, so
 * a report that arrives after the activity is gone is dropped.
 */
package scd.atools;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.lang.ref.WeakReference;

public class CIQDetectorActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any stored value of 1 or more selects the dark theme; 0 or a missing key selects the
        // default. The theme must be set before any views are created.
        int mod = getSharedPreferences("AT_V2_preferences", 0)
                .getInt("AT_theme", 0);
        int theme = (mod >= 1) ? R.style.AppThemeDark : R.style.AppTheme;
        this.setTheme(theme);

        TextConfig.applyFontStyle(this);

        // requestWindowFeature must come before setContentView, which is why it precedes the
        // window setup and the layout.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window lWnd = getWindow();
        // No layout limits plus a transparent window background means the activity shows no window
        // background of its own behind its dialogs.
        lWnd.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        lWnd.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.empty);
        startCIQDetector();
    }

    private void startCIQDetector() {
        CustomDialog pd = new CustomDialog(this, 1);
        pd.setIcon(R.drawable.ic_menu_search);
        pd.setTitle(rString(R.string.ciqd_title));
        pd.setMessage(rString(R.string.ciqd_examin));
        pd.setSecondary(rString(R.string.wait));
        // The progress dialog is not cancelable, so the user cannot close it while the scan runs;
        // only the handler dismisses it.
        pd.setCancelable(false);
        pd.show();

        CIQDetectorHandler handler = new CIQDetectorHandler(this, pd);
        new Thread() {
            @Override
            public void run() {
                // Each category reads "ok" unless one of its checks below finds a match.
                String fmAppFound = "ok";
                String fmBinFound = "ok";
                String fmLibFound = "ok";
                String fmProFound = "ok";
                String fmFileFound = "ok";

                // The framework resource package's manifest is read as text and searched for the
                // marker string.
                String dat = new XmlDecoding().readAndroidManifest("/system/framework/framework-res.apk");
                if (dat.contains("IQ Agent")) fmAppFound = "found";

                if (new File("/system/bin/iqd").exists()
                        || new File("/system/bin/iqfd").exists()) fmBinFound = "found";

                if (new File("/system/lib/libciq_client.so").exists()
                        || new File("/system/lib/libciq_htc.so").exists()
                        || new File("/system/lib/libhtciqagent.so").exists()) fmLibFound = "found";

                if (new File("/system/etc/iqprofile.pro").exists()) fmProFound = "found";

                if (new File("/system/app/IQRD.apk").exists()
                        || new File("/system/app/HtcIQAgent.apk").exists()) fmFileFound = "found";

                String lcat = "";
                // Without root, lcat stays empty, and the Logcat line is left out of the report
                // rather than shown as "ok".
                if (LibFile.ROOT) lcat = LibFile.shExec("logcat -d");
                // Three outcomes: an empty string when logcat was not read or returned nothing,
                // "found" when the marker appears, and "ok" otherwise.
                String fmLogFound = (!lcat.isEmpty()) ? ((lcat.contains("IQClient")) ? "found" : "ok") : "";

                dat = "Framework:  " + fmAppFound + "\n";
                dat += "Binaries:  " + fmBinFound + "\n";
                dat += "Libraries:  " + fmLibFound + "\n";
                dat += "Profiles:  " + fmProFound + "\n";
                dat += "Application:  " + fmFileFound + "\n";
                if (!fmLogFound.isEmpty()) dat += "Logcat:  " + fmLogFound + "\n\n";
                else dat += "\n";

                // The verdict depends on whether "found" appears anywhere in the report; none of
                // the labels contain it. For example, a report where only Binaries is found still
                // gets the found message.
                dat += (dat.contains("found")) ? rString(R.string.ciqd_found) : rString(R.string.ciqd_clean);

                // what 1 is the code handleMessage checks; obj carries the finished report text.
                Message msg = Message.obtain(handler, 1, dat);
                msg.sendToTarget();
            }
        }.start();
    }

    private String rString(int aResource) {
        return getResources().getString(aResource);
    }

    /**
     * A static nested class holds no implicit reference to the activity; only the progress dialog
     * is held strongly.
     */
    private static class CIQDetectorHandler extends Handler {
        private final WeakReference<CIQDetectorActivity> activityRef;
        private final CustomDialog dialog;

        CIQDetectorHandler(CIQDetectorActivity activity, CustomDialog apd) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
            dialog = apd;
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            if (msg.what == 1) {
                // Any exception from dismiss is swallowed, so the result handling still continues.
                try {
                    dialog.dismiss();
                } catch (Exception ignored) { }

                final CIQDetectorActivity activity = activityRef.get();
                // The result dialog is built only while the activity is alive and not finishing;
                // otherwise the report is discarded.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    String txt = (String) msg.obj;

                    CustomDialog pd = new CustomDialog(activity, 0);
                    pd.setCancelable(true);
                    pd.setIcon(R.drawable.ic_outline_info);
                    pd.setTitle(activity.rString(R.string.ciqd_title));
                    pd.setSubtitle(activity.rString(R.string.ciqd_result));
                    pd.setMessage(txt);
                    // OK and cancel both finish the activity, so the transparent activity does not
                    // stay open once the result dialog is closed.
                    pd.setButton(DialogInterface.BUTTON_NEGATIVE,
                            "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                }
                            });
                    pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            activity.finish();
                        }
                    });
                    pd.show();
                }
            }
        }
    }

}
