/*
 * Robolectric tests of the sensor, compass calibration and GPS screens. Each test registers shadow
 * sensors or enables the GPS feature and permissions, starts MainActivity at a saved start tag,
 * then feeds sensor events, locations or GNSS statuses through Robolectric shadows and idles the
 * main looper before reading text views. `main` holds the activity controller so tearDown can
 * destroy it, and waitFor polls for results that worker threads post back. The sea-level altitude
 * check reads the Egm geoid grid file directly to compute the expected value.
 */
package scd.atools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.scd.library_egm.Egm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Sensors, compass calibration, GPS (with Egm's sea-level altitude). */
@RunWith(RobolectricTestRunner.class)
public class SensorGpsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start(); stays null in tests that build no MainActivity, which tearDown checks.
     */
    private ActivityController<MainActivity> main;

    private MainActivity start(String tag) {
        // Accepting the EULA keeps its dialog away; the tag, e.g. "SENSOR:0", picks the first
        // screen.
        app.getSharedPreferences("AT_V2_preferences", 0).edit().putBoolean("eula.accepted", true).putString("AT_start_tag", tag).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    @After
    public void tearDown() {
        if (main != null) main.pause().stop().destroy();
    }

    /** Idles the main looper until the condition holds (worker threads post there), for at most 2 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 20 ms ≈ 2 s; the assertion after the loop turns a timeout into a
        // failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Performs a drawer item the way the drawer does, past its closing delay. */
    static void drawer(MainActivity a, int id) {
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(id));
        // One second of simulated time covers the drawer's closing delay before the item's action
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Sensor sensor(int type, String name) {
        Sensor s = ShadowSensor.newInstance(type);
        shadowOf(s).setName(name);
        // Adding the sensor to the shadow manager makes it appear in sensor lists; sensors must be
        // added before the activity starts so its first listing includes them.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).addSensor(s);
        return s;
    }

    private static void send(Sensor s, float... values) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(values).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The geoid height stored in the grid file at a grid point (rows from the south, 0.25 degree steps). */
    private static double gridValue(double lat, double lon) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(Egm.GRID_PATH, "r")) {
            // Skips 40 bytes, then reads 4-byte floats with 1440 columns per row (360 × 4); for
            // 48.25, 11.5 the row is 553, the column 766, and the offset 40 + 4 × (553 × 1440 +
            // 766) = 3,188,384. Casting truncates, which for these non-negative indices picks the
            // grid point at or below.
            f.seek(40 + 4L * ((long) ((lat + 90) * 4) * 1440 + (long) ((lon + 180) * 4)));
            return f.readFloat();
        }
    }

    @Test
    public void sensorsListLiveValuesAndCompass() throws Exception {
        Sensor acc = sensor(Sensor.TYPE_ACCELEROMETER, "Accel");
        Sensor ori = sensor(Sensor.TYPE_ORIENTATION, "Orient");
        MainActivity a = start("SENSOR:0");
        // The title counts the registered sensors, two here, and waiting for it ensures the list
        // has loaded.
        waitFor(() -> "Sensor List [2]".equals(String.valueOf(a.getTitle())));
        assertEquals("Accel", text(a, R.id.sensorman_sensorid));
        // value0 shows the first component as "1.5" and value3 shows the third as "9.8".
        send(acc, 1.5f, -2f, 9.8f);
        assertEquals("1.5", text(a, R.id.sensorman_value0));
        assertEquals("9.8", text(a, R.id.sensorman_value3));

        a.setFragment("SENSOR", SensorFragment.SA_MODE_COMPASS, null, 0);
        // Compass mode shows "--" until its first orientation event arrives.
        waitFor(() -> "--".equals(text(a, R.id.sensorman_value0)));
        send(ori, 90f, 1f, 2f);
        FrameLayout compass = a.findViewById(R.id.sensorman_compass_layout);
        // Azimuth 90 reads "90° E" and 200 reads "200° SW"; value0 then shows the raw azimuth with
        // one decimal.
        assertEquals("90\u00B0 E", ((TextView) compass.getChildAt(1)).getText().toString());
        send(ori, 200f, 1f, 2f);
        assertEquals("200\u00B0 SW", ((TextView) compass.getChildAt(1)).getText().toString());
        assertEquals("200.0", text(a, R.id.sensorman_value0));
    }

    @Test
    public void resetInTheListKeepsTheSensorPickedThere() throws Exception {
        Sensor acc = sensor(Sensor.TYPE_ACCELEROMETER, "Accel");
        Sensor acc2 = sensor(Sensor.TYPE_ACCELEROMETER, "Accel 2");
        MainActivity a = start("SENSOR:0");
        waitFor(() -> "Sensor List [2]".equals(String.valueOf(a.getTitle())));
        SensorManager manager = app.getSystemService(SensorManager.class);
        // Picks whichever accelerometer is not the default, so the selection below really changes
        // the sensor.
        Sensor other = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == acc ? acc2 : acc;
        RecyclerView rv = a.findViewById(R.id.sensorman_sensor_list);
        RecyclerView.ViewHolder vh = rv.getAdapter().createViewHolder(rv, 0);
        // Binds position 1 by hand; clicking its row selects that sensor.
        rv.getAdapter().bindViewHolder(vh, 1); // the default is listed (and picked) first
        vh.itemView.performClick();
        assertEquals(other.getName(), text(a, R.id.sensorman_sensorid));

        ShadowSensorManager sm = shadowOf(manager);
        shadowOf(a).clickMenuItem(R.id.action_reset); // listening stops for half a second
        // Reset unregisters every listener first; waitFor then sees them registered again within 2
        // s.
        assertTrue(sm.getListeners().isEmpty());
        waitFor(() -> !sm.getListeners().isEmpty());
        // The re-registered listener is still on the sensor picked in the list, and its values
        // reach the screen.
        assertEquals(other.getName(), text(a, R.id.sensorman_sensorid));
        send(other, 2.5f, 0f, 9.8f);
        assertEquals("2.5", text(a, R.id.sensorman_value0));
    }

    @Test
    public void compassCalibrationDoneAfterTwoTurnsRoundEachAxis() throws Exception {
        Sensor ori = sensor(Sensor.TYPE_ORIENTATION, "Orient");
        MainActivity a = start("SENSOR:1");
        drawer(a, R.id.action_compass_calibr);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(SensorCalibrationActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SensorCalibrationActivity> cal = Robolectric.buildActivity(SensorCalibrationActivity.class, intent).setup();
        // Six orientation samples per turn: x steps 60° round the circle, y goes round through
        // ±180, and z swings through ±75; two full passes must complete calibration.
        float[] x = {30, 90, 150, 210, 270, 330}, y = {30, 90, 150, -150, -90, -30}, z = {-15, -45, -75, 75, 45, 15};
        TextView tv = cal.get().findViewById(R.id.sensormancalibrate_text);
        String before = tv.getText().toString();
        for (int turn = 0; turn < 2; turn++) {
            for (int k = 0; k < 6; k++) send(ori, x[k], y[k], z[k]);
        }
        assertEquals(app.getString(R.string.sa_cal_done), tv.getText().toString());
        ImageView light = cal.get().findViewById(R.id.sensormancalibrate_light2);
        // The second indicator light switches to the green rotation drawable when calibration is
        // done.
        assertEquals(R.drawable.img_tel_rot2green, shadowOf(light.getDrawable()).getCreatedFromResId());
        assertTrue(!before.equals(tv.getText().toString()));
        cal.pause().stop().destroy();
    }

    private static Location fix(double lat, double lon, double alt, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setSpeed(speed);
        l.setBearing(90f);
        l.setAccuracy(4f);
        // Wall-clock time and elapsed-realtime both set to now so the fix counts as current.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void gpsAsksForLocationThenShowsStatusSeaLevelAltitudeAndSpeed() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        MainActivity a = start("GPSMAN:0");
        // Starting GPSMAN without permission starts ActivityPerm carrying request code 10160.
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityPerm.ACTION_FINE_LOCATION_PERMISSION, ask.getAction());
        assertEquals(10160, ask.getIntExtra(ActivityPerm.REQUEST_CODE, 0));
        ActivityController<ActivityPerm> perm = Robolectric.buildActivity(ActivityPerm.class, ask).setup();
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(app).grantPermissions(asked);
        // The result is passed straight to the activity with both permissions granted.
        perm.get().onRequestPermissionsResult(440, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        LocationManager lm = a.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A fix at 48.25, 11.5 with ellipsoid altitude 600 m and speed 10 m/s.
        shadowOf(lm).simulateLocation(fix(48.25, 11.5, 600, 10f));
        // Builder arguments are constellation, id, C/N0, elevation, azimuth, then ephemeris,
        // almanac and used-in-fix flags; only the GPS satellite is used in the fix, hence "1/2
        // satellites".
        shadowOf(lm).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30f, 45f, 90f, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 11, 20f, 30f, 200f, true, true, false, false, 0, false, 0)
                .build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS on (1/2 satellites)\nFix acquired", text(a, R.id.gpsman_tvgps));
        String[] loc = text(a, R.id.gpsman_tvlocation).split("\n");
        // Expected sea-level altitude is 600 minus the geoid height at the grid point, rounded to
        // 5 decimals; both coordinates are multiples of 0.25, so they fall exactly on a grid
        // point.
        double msl = Math.round((600 - gridValue(48.25, 11.5)) * 1e5) / 1e5;
        assertEquals("48.25 \u00B0", loc[0]);
        assertEquals(msl + " m", loc[2]);
        TextView gal = a.findViewById(R.id.item_gal).findViewById(R.id.gnss_sat_count);
        // The Galileo row counts its one satellite with average C/N0 20.
        assertTrue(gal.getText().toString(), gal.getText().toString().startsWith("1 sats, avg C/N0 20"));

        a.setFragment("GPSMAN", GpsmanFragment.GM_MODE_LOCATION, null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(lm).simulateLocation(fix(48.25, 11.5, 600, 10f));
        shadowOf(Looper.getMainLooper()).idle();
        // 10 m/s is 36.0 km/h, 10 × 2.23694 ≈ 22.4 mph and 10 × 1.94384 ≈ 19.4 kt.
        assertEquals("36.0 kmh  |  22.4 mph  |  19.4 kt", text(a, R.id.gpsman_mapspeed));
        shadowOf(a).clickMenuItem(R.id.action_locationsettings);
        // The location-settings menu item opens the system location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        perm.pause().stop().destroy();
    }

    @Test
    public void forceFixAsksForUpdatesWithoutIntervalAtOnce() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7)); // up longer than a fix counts as current
        MainActivity a = start("GPSMAN:0");
        LocationManager lm = a.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        List<LocationRequest> asked = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER);
        // The normal request asks for updates every 3000 ms.
        assertEquals(3000, asked.get(asked.size() - 1).getIntervalMillis());

        shadowOf(a).clickMenuItem(R.id.action_forcefix); // no fix yet: updates without interval
        asked = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER);
        // With no current fix, force-fix issues a request with interval 0.
        assertEquals(0, asked.get(asked.size() - 1).getIntervalMillis());
    }

    @Test
    public void skyViewPlotsASatelliteJustWestOfNorthBesideNorth() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = start("GPSMAN:1");
        shadowOf(a.getSystemService(LocationManager.class)).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 35f, 45f, 350f, true, true, true, false, 0, false, 0)
                .build());
        shadowOf(Looper.getMainLooper()).idle();
        SensorSatView sky = a.findViewById(R.id.gpsman_satview);
        sky.draw(new Canvas(Bitmap.createBitmap(sky.getWidth(), sky.getHeight(), Bitmap.Config.ARGB_8888)));
        // The plot runs west to east through north at the centre: 350 degrees lies 10/180 of the
        // ring's radius left of it, at the height of 45 degrees elevation (the centre).
        float cx = sky.getWidth() / 2f, radius = cx / 10f * 9f;
        // For example, a 1000-px-wide view gives cx 500, radius 450 and a touch at x = 475, the
        // 350° azimuth point at 45° elevation.
        sky.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx - radius / 18f, sky.getHeight() / 2f, 0));
        assertEquals("Satellite ID: 7-GPS", text(a, R.id.gpsman_satid));
        // The info text starts with azimuth, elevation, C/N0 with its rating, and the used-in-fix
        // flag.
        assertTrue(text(a, R.id.gpsman_satinfo).startsWith("350.0 \u00B0\n45.0 \u00B0\n35.0 (excellent)\ntrue"));
    }
}
