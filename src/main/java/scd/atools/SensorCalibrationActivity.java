/*
 * Shows a calibration screen that follows how the device is turned, using the orientation sensor.
 * The listener is registered in onCreate and onResume and unregistered in onPause. For each event
 * it reads azimuth, pitch and roll. For each axis it advances two six-step chains, one rising
 * through the value bands and one falling through them. Two completed passes in either direction
 * on an axis turn that axis's image green and stop its tracking; once all three axes are done, the
 * text view shows the finished message. All progress lives in instance fields and is not put into
 * the saved-state bundle, so a new activity instance starts from zero.
 */
package scd.atools;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;

import java.util.Arrays;

@SuppressWarnings({"FieldCanBeLocal", "RedundantSuppression"})
public class SensorCalibrationActivity extends AppCompatActivity {

    // Each array is one chain of six steps, index 0 to 5, one step per value band. A step is set
    // only while the reading sits in its band and the step before it is already set, so the bands
    // must be visited in order. Steps stay set when the reading moves back, so jitter does not
    // undo progress. The whole array is cleared when one pass completes.
    private final boolean[] xLeftHits = {false, false, false, false, false, false};
    private final boolean[] xRightHits = {false, false, false, false, false, false};
    private final boolean[] yLeftHits = {false, false, false, false, false, false};
    private final boolean[] yRightHits = {false, false, false, false, false, false};
    private final boolean[] zLeftHits = {false, false, false, false, false, false};
    private final boolean[] zRightHits = {false, false, false, false, false, false};
    // Counts finished passes per axis and direction. Each axis is checked only while both of its
    // counters are below 2, so once a counter reaches 2 that axis is frozen.
    private int xLeftLoops = 0;
    private int xRightLoops = 0;
    private int yLeftLoops = 0;
    private int yRightLoops = 0;
    private int zLeftLoops = 0;
    private int zRightLoops = 0;
    private TextView tvText;
    private ImageView light0;
    private ImageView light1;
    private ImageView light2;
    private SensorManager sensorManager;
    private Sensor orientationSensor;
    // Runs every step on the sensor delivery thread, which for this registration is the main
    // thread, so it can touch the views directly.
    private final SensorEventListener sListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {

            // Only orientation events are used; values[0..2] below are read from them alone.
            if (event.sensor.getType() != Sensor.TYPE_ORIENTATION) {
                return;
            }
            // In the orientation sensor's layout, x is azimuth from 0 to 360, y is pitch from -180
            // to 180 and z is roll from -90 to 90; the bands below are cut to match these ranges.
            final float x = event.values[0];
            final float y = event.values[1];
            final float z = event.values[2];

            // Both the rising and the falling chain of an axis are checked on the same event, so
            // one sample can move both chains forward.
            if ((xLeftLoops < 2) && (xRightLoops < 2)) {
                // Step 0 needs no earlier step, so it can be set again at any time, even after
                // later steps are already set.
                if ((x >= 0) && (x <= 60)) {
                    xRightHits[0] = true;
                }
                // The band edges are shared. A sample exactly at 60 first sets step 0, then sets
                // step 1 in the same event, so one boundary reading can advance two steps.
                if ((x >= 60) && (x <= 120)) {
                    if (xRightHits[0]) {
                        xRightHits[1] = true;
                    }
                }
                if ((x >= 120) && (x <= 180)) {
                    if (xRightHits[1]) {
                        xRightHits[2] = true;
                    }
                }
                if ((x >= 180) && (x <= 240)) {
                    if (xRightHits[2]) {
                        xRightHits[3] = true;
                    }
                }
                if ((x >= 240) && (x <= 300)) {
                    if (xRightHits[3]) {
                        xRightHits[4] = true;
                    }
                }
                if ((x >= 300) && (x <= 360)) {
                    if (xRightHits[4]) {
                        xRightHits[5] = true;
                    }
                }
                // Example: readings 30, 90, 150, 210, 270, 330 set steps 0 to 5 in turn,
                // xRightLoops becomes 1 and the chain is cleared. A second pass must start again
                // from band 0.
                if (xRightHits[0] &&
                    xRightHits[1] &&
                    xRightHits[2] &&
                    xRightHits[3] &&
                    xRightHits[4] &&
                    xRightHits[5]) {
                    xRightLoops += 1;
                    Arrays.fill(xRightHits, false);
                }
                // The green image is set on the event where the second pass completes; from then
                // on the whole x block is skipped, so this is not repeated.
                if (xRightLoops >= 2) {
                    light0.setImageResource(R.drawable.img_tel_rot0green);
                }
                // The falling chain walks the same six azimuth bands from 360 down to 0. For
                // example, 330, 270, 210, 150, 90, 30 complete one pass.
                if ((x <= 360) && (x >= 300)) {
                    xLeftHits[0] = true;
                }
                if ((x <= 300) && (x >= 240)) {
                   if (xLeftHits[0]) {
                       xLeftHits[1] = true;
                   }
                }
                if ((x <= 240) && (x >= 180)) {
                    if (xLeftHits[1]) {
                        xLeftHits[2] = true;
                    }
                }
                if ((x <= 180) && (x >= 120)) {
                    if (xLeftHits[2]) {
                        xLeftHits[3] = true;
                    }
                }
                if ((x <= 120) && (x >= 60)) {
                    if (xLeftHits[3]) {
                        xLeftHits[4] = true;
                    }
                }
                if ((x <= 60) && (x >= 0)) {
                    if (xLeftHits[4]) {
                        xLeftHits[5] = true;
                    }
                }
                if (xLeftHits[0] &&
                    xLeftHits[1] &&
                    xLeftHits[2] &&
                    xLeftHits[3] &&
                    xLeftHits[4] &&
                    xLeftHits[5]) {
                    xLeftLoops += 1;
                    Arrays.fill(xLeftHits, false);
                }
                if (xLeftLoops >= 2) {
                    light0.setImageResource(R.drawable.img_tel_rot0green);
                }
            }

            // Pitch is signed, so the rising chain goes 0 to 180 and then continues from -180 back
            // up to 0; the jump from +180 to -180 counts as moving on.
            if ((yLeftLoops < 2) && (yRightLoops < 2)) {
                if ((y >= 0) && (y <= 60)) {
                    yRightHits[0] = true;
                }
                if ((y >= 60) && (y <= 120)) {
                    if (yRightHits[0]) {
                        yRightHits[1] = true;
                    }
                }
                if ((y >= 120) && (y <= 180)) {
                    if (yRightHits[1]) {
                        yRightHits[2] = true;
                    }
                }
                // Step 3 follows step 2 across the wrap. A reading of -150 counts only after some
                // reading between 120 and 180 has set step 2.
                if ((y >= -180) && (y <= -120)) {
                    if (yRightHits[2]) {
                        yRightHits[3] = true;
                    }
                }
                if ((y >= -120) && (y <= -60)) {
                    if (yRightHits[3]) {
                        yRightHits[4] = true;
                    }
                }
                if ((y >= -60) && (y <= 0)) {
                    if (yRightHits[4]) {
                        yRightHits[5] = true;
                    }
                }
                if (yRightHits[0] &&
                    yRightHits[1] &&
                    yRightHits[2] &&
                    yRightHits[3] &&
                    yRightHits[4] &&
                    yRightHits[5]) {
                    yRightLoops += 1;
                    Arrays.fill(yRightHits, false);
                }
                if (yRightLoops >= 2) {
                    light1.setImageResource(R.drawable.img_tel_rot1green);
                }
                // The falling pitch chain is the mirror image: 0 down to -180, then from 180 down
                // to 0. For example, -30, -90, -150, 150, 90, 30 complete one pass.
                if ((y <= 0) && (y >= -60)) {
                    yLeftHits[0] = true;
                }
                if ((y <= -60) && (y >= -120)) {
                    if (yLeftHits[0]) {
                        yLeftHits[1] = true;
                    }
                }
                if ((y <= -120) && (y >= -180)) {
                    if (yLeftHits[1]) {
                        yLeftHits[2] = true;
                    }
                }
                if ((y <= 180) && (y >= 120)) {
                    if (yLeftHits[2]) {
                        yLeftHits[3] = true;
                    }
                }
                if ((y <= 120) && (y >= 60)) {
                    if (yLeftHits[3]) {
                        yLeftHits[4] = true;
                    }
                }
                if ((y <= 60) && (y >= 0)) {
                    if (yLeftHits[4]) {
                        yLeftHits[5] = true;
                    }
                }
                if (yLeftHits[0] &&
                    yLeftHits[1] &&
                    yLeftHits[2] &&
                    yLeftHits[3] &&
                    yLeftHits[4] &&
                    yLeftHits[5]) {
                    yLeftLoops += 1;
                    Arrays.fill(yLeftHits, false);
                }
                if (yLeftLoops >= 2) {
                    light1.setImageResource(R.drawable.img_tel_rot1green);
                }
            }

            // Roll only spans -90 to 90, so the bands are 30 wide instead of 60. The rising chain
            // goes 0, -30, -60, -90, then jumps to the 90..60 band and falls back to 0.
            if ((zLeftLoops < 2) && (zRightLoops < 2)) {
                if ((z <= 0) && (z >= -30)) {
                    zRightHits[0] = true;
                }
                if ((z <= -30) && (z >= -60)) {
                    if (zRightHits[0]) {
                        zRightHits[1] = true;
                    }
                }
                if ((z <= -60) && (z >= -90)) {
                    if (zRightHits[1]) {
                        zRightHits[2] = true;
                    }
                }
                // The step after the -90 band is the +90..+60 band. For example, -80 followed
                // later by 75 advances the chain from step 2 to step 3.
                if ((z <= 90) && (z >= 60)) {
                    if (zRightHits[2]) {
                        zRightHits[3] = true;
                    }
                }
                if ((z <= 60) && (z >= 30)) {
                    if (zRightHits[3]) {
                        zRightHits[4] = true;
                    }
                }
                if ((z <= 30) && (z >= 0)) {
                    if (zRightHits[4]) {
                        zRightHits[5] = true;
                    }
                }
                if (zRightHits[0] &&
                    zRightHits[1] &&
                    zRightHits[2] &&
                    zRightHits[3] &&
                    zRightHits[4] &&
                    zRightHits[5]) {
                    zRightLoops += 1;
                    Arrays.fill(zRightHits, false);
                }
                if (zRightLoops >= 2) {
                    light2.setImageResource(R.drawable.img_tel_rot2green);
                }
                // The opposite roll chain starts at 0 and rises to 90, then continues from -90 up
                // to 0. For example, 15, 45, 75, -75, -45, -15 complete one pass.
                if ((z >= 0) && (z <= 30)) {
                    zLeftHits[0] = true;
                }
                if ((z >= 30) && (z <= 60)) {
                    if (zLeftHits[0]) {
                        zLeftHits[1] = true;
                    }
                }
                if ((z >= 60) && (z <= 90)) {
                    if (zLeftHits[1]) {
                        zLeftHits[2] = true;
                    }
                }
                if ((z >= -90) && (z <= -60)) {
                    if (zLeftHits[2]) {
                        zLeftHits[3] = true;
                    }
                }
                if ((z >= -60) && (z <= -30)) {
                    if (zLeftHits[3]) {
                        zLeftHits[4] = true;
                    }
                }
                if ((z >= -30) && (z <= 0)) {
                    if (zLeftHits[4]) {
                        zLeftHits[5] = true;
                    }
                }
                if (zLeftHits[0] &&
                    zLeftHits[1] &&
                    zLeftHits[2] &&
                    zLeftHits[3] &&
                    zLeftHits[4] &&
                    zLeftHits[5]) {
                    zLeftLoops += 1;
                    Arrays.fill(zLeftHits, false);
                }
                if (zLeftLoops >= 2) {
                    light2.setImageResource(R.drawable.img_tel_rot2green);
                }
            }

            // Either direction counts for an axis. This runs on every event once all three axes
            // are done, so the finished text is set again on each event after that.
            if ((xRightLoops >= 2 || xLeftLoops >= 2) &&
                (yRightLoops >= 2 || yLeftLoops >= 2) &&
                (zRightLoops >= 2 || zLeftLoops >= 2)) {
                tvText.setText(rString(R.string.sa_cal_done));
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // wird nicht benutzt
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views use it. Any stored AT_theme of 1 or more picks the dark theme and the dark
        // background used below.
        boolean dark = false;
        if (this.getSharedPreferences("AT_V2_preferences", MODE_PRIVATE).getInt("AT_theme", 0) >= 1) {
            dark = true;
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppTheme);
        }
        TextConfig.applyFontStyle(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sensor_calibration);

        // Called after setContentView because the insets listener finds the coordinator, app bar,
        // toolbar and root layer by id.
        handleEdgeToEdge();

        View view = findViewById(R.id.coordinator);
        if (dark) {
            view.setBackgroundResource(R.drawable.background_dark);
        } else {
            view.setBackgroundResource(R.drawable.background);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The order matters: initializeToolbar installs the support action bar, and
        // setToolbarHomeIndicator reads it through getSupportActionBar.
        initializeToolbar(toolbar);
        setToolbarHomeIndicator();
        expandToolbar();
        allowToolbarScroll(toolbar, false);
        // Replaces the app name that initializeToolbar set as the title.
        setTitle(rString(R.string.sa_cal_titl));

        tvText = findViewById(R.id.sensormancalibrate_text);
        light0 = findViewById(R.id.sensormancalibrate_light0);
        light1 = findViewById(R.id.sensormancalibrate_light1);
        light2 = findViewById(R.id.sensormancalibrate_light2);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Registration happens only when the device reports an orientation sensor. Without one, no
        // events arrive, the images stay as inflated and the finished text is never shown.
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (orientationSensor != null) {
            sensorManager.registerListener(sListener, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // The flag is read from the launching intent. getIntent gives the same intent when the
        // activity is recreated, so the broadcast is sent again on each onCreate while the flag is
        // true.
        boolean reset = getIntent().getBooleanExtra("EXTRA_RESET", false);
        if (reset) {
            Intent signalResetIntent = new Intent().setAction("scd.atools.ACTION_RESET");
            sendBroadcast(signalResetIntent);
        }

    }

    // Starts delivery again after a pause. The chain arrays and counters keep their values, so
    // progress carries over.
    @Override
    public void onResume() {
        super.onResume();
        if (sListener != null) {
            sensorManager.registerListener(sListener, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    // Stops sensor delivery while the screen is not in front; the saved progress stays in the
    // fields.
    @Override
    public void onPause() {
        super.onPause();
        if (sListener != null) {
            sensorManager.unregisterListener(sListener);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters again only when the activity is really closing, not when it is destroyed for
        // recreation.
        if (this.isFinishing()) {
            if (sListener != null) {
                sensorManager.unregisterListener(sListener);
            }
        }
        super.onDestroy();
    }

    // ============================================================================================
    // E D G E   T O   E D G E

    private void handleEdgeToEdge() {
        // Lets the content draw under the system bars; the insets listener below then adds back
        // the space the bars take up.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.coordinator), (v, windowInsets) -> {
            Insets nb = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            Insets cb = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
            Insets ib = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            int statusBarHeight = LibUtil.getStatusBarHeight(this);
            // The app bar is made tall enough to hold the toolbar plus the status bar area that it
            // now covers.
            int appBarHeight = LibUtil.getToolbarHeight(this) + statusBarHeight;

            findViewById(R.id.appBarLayout).setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, appBarHeight));

            Toolbar toolbar = findViewById(R.id.toolbar);
            AppBarLayout.LayoutParams toolbarLp = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            // Moves the toolbar below the status bar, inside the taller app bar.
            toolbarLp.topMargin = statusBarHeight;
            toolbar.setLayoutParams(toolbarLp);

            View rootLayer = findViewById(R.id.root_layer);
            // A side navigation bar, as in landscape, pads the coordinator on that side plus any
            // cutout, and the root layer stays transparent. Bottom padding takes the larger of the
            // navigation bar and the keyboard; for example, 48 and 300 give 300.
            if (nb.left > 0 || nb.right > 0) {
                v.setPadding(nb.left + cb.left, 0, nb.right + cb.right, Math.max(nb.bottom, ib.bottom));
                rootLayer.setPadding(0, 0, 0, 0);
                rootLayer.setBackgroundColor(0);
            } else {
                // In this branch the left and right navigation insets are both 0, so only the
                // bottom is padded. The cutout is handled by the root layer, whose padded strips
                // show opaque black (ARGB 0xff000000).
                v.setPadding(nb.left, 0, nb.right, Math.max(nb.bottom, ib.bottom));
                rootLayer.setPadding(cb.left, 0, cb.right, 0);
                rootLayer.setBackgroundColor(0xff000000);
            }
            return windowInsets;
        });
    }

    // ============================================================================================
    // T O O L B A R

    public void initializeToolbar(Toolbar toolbar) {
        // Works on the view with id toolbar: it makes the title white and installs it as the
        // support action bar. getSupportActionBar is null until this has run.
        Toolbar toolbar1 = findViewById(R.id.toolbar);
        toolbar1.setTitleTextColor(rColor(android.R.color.white));
        setSupportActionBar(toolbar1);
        setTitle(getString(R.string.app_name));
    }

    // Animates the app bar to its collapsed state.
    public void collapseToolbar() {
        AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
        appBarLayout.setExpanded(false, true);
    }

    public void expandToolbar() {
        AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
        appBarLayout.setExpanded(true, true);
    }

    public void allowToolbarScroll(Toolbar toolbar, boolean allow) {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        if (allow) {
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        } else {
            // With no scroll flags, the toolbar stays pinned instead of scrolling away with the
            // content.
            params.setScrollFlags(0);
        }
    }

    public void setToolbarHomeIndicator() {
        Drawable up = rDrawable(R.drawable.ic_back_arrow_alpha);
        // Tints the back arrow white with SRC_ATOP before it becomes the action bar's up
        // indicator.
        up.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(up);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow in the toolbar behaves like the system back action.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ============================================================================================
    // H E L P E R

    private String rString(int id) {
        // The three helpers look up a string, drawable or color resource by id in this activity's
        // context.
        return getResources().getString(id);
    }
    private Drawable rDrawable(int id) { return ContextCompat.getDrawable(this, id);}
    private int rColor(int id) {
        return ContextCompat.getColor(this, id);
    }

}
