/*
 * Shows GPS information in one of three modes picked by a creation argument: receiver status with
 * the latest position, a sky view of satellites with per-satellite details, or a map with speed
 * and a looked-up address. initialize shows only that mode's layout and caches its views, leaving
 * the rest null, so each update path checks views for null before writing. Status events go
 * through updateStatusEvent, which rebuilds the satellite snapshot and the isOn and isFix flags.
 * Locations go through updateLocation, which may start a background address lookup. loadData
 * registers both listeners, and close removes them and releases the wake lock.
 */
package scd.atools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Lifecycle order matters: onAttach stores the host activity, onCreateView inflates mRootView, and
 * onActivityCreated reads preferences and then calls initialize, which searches mRootView and uses
 * the activity for every system service.
 */
public class FragmentGpsman extends Fragment {

    // Argument key and modes.
    public static final String GM_ARG_MODE = "GM_ARG_MODE";
    /**
     * Mode values stored under GM_ARG_MODE; any other value matches no case in initialize, so no
     * layout is shown and the title is set to null.
     */
    public static final int GM_MODE_STATUS = 0;
    public static final int GM_MODE_SATELLITES = 1;
    public static final int GM_MODE_LOCATION = 2;
    // Update intervals.
    private static final long GPS_TIME_INTERVAL = 3000;
    /**
     * Zero meters means only the 3000 ms GPS_TIME_INTERVAL limits how often locations arrive; a
     * forced fix requests with both set to zero instead.
     */
    private static final float GPS_DIST_INTERVAL = 0;
    // SensorInfo values.
    private static final int GPS_TYPE_GPSDATA = 100;
    // GpsOperation Object.
    private LocationManager locationManager;
    // Listeners.
    private GpsLocationListener locationListener;
    /**
     * Created in initialize and not cleared by close; onResume only builds and registers a
     * listener whose field is null.
     */
    private GpsStatusListener statusListener;
    private SensorManager sensorManager;
    /**
     * Set in onAttach by casting the host, so this fragment can only live inside ActivityMain;
     * toolbar, resource and system service calls all go through it.
     */
    private ActivityMain activityMain;
    // Local vars.
    private View mRootView;
    private SharedPreferences prefs;
    // Layout vars.
    private ImageView ivStatus;
    /**
     * Only the views of the current mode are looked up; the others stay null, and
     * updateStatusEvent relies on exactly that to decide which views to refresh.
     */
    private TextView tvStatus;
    private TextView tvLocation;
    private TextView tvSatID;
    private TextView tvSatInfo;
    private TextView tvMap;
    private TextView tvSpeed;
    private SensorView svSat;
    private MapImageView mvMap;
    // Mode & GPS device.
    private int gmMode;
    /**
     * Whether the device declares the GPS feature; when false no listener is registered and the
     * status and map texts show the no-device message.
     */
    private boolean hasGPSDevice;
    // Timers & Wakelock.
    private long lastLocTime = 0;
    /**
     * Both hold SystemClock.elapsedRealtime milliseconds. lastLocTime is stamped in updateLocation
     * and lastAddrTime copies it when a lookup starts, so their difference is the time between
     * lookups measured in location-update time.
     */
    private long lastAddrTime = 0;
    private PowerManager.WakeLock wakelock;
    // Gps arrays.
    private GpsSatellite[] sats = null;
    // Set IsOn flag.
    private boolean isOn = false;
    /**
     * isOn and isFix mirror the receiver state from status events; forceFix is true while a
     * zero-interval request is pending and is cleared once a fix arrives or GPS is off.
     */
    private boolean isFix = false;
    private boolean forceFix = false;
    private Sensor orientationSensor = null;
    // Variables to store sensor values.
    private float[] orientation = null;
    // Keep location.
    private Location cLoc;
    /**
     * cLoc is the newest location and addrLoc the one last sent to the geocoder; getAddress
     * compares them to skip lookups for small moves.
     */
    private Location addrLoc;
    // View updating.
    private boolean busy = false;
    // The listener.
    private SensorView.OnSatSelectedListener sListener = new SensorView.OnSatSelectedListener() {
        // value is an index into the sats snapshot shown by the sky view; the bounds and null
        // check reject a selection made after sats was rebuilt smaller or cleared by a stopped
        // event.
        public void satSelected(SensorView sender, int value) {
            // Mode 1 is the satellites mode, the only one in which tvSatID and tvSatInfo are set.
            if (gmMode == 1) {
                if (sats != null && value < sats.length) {
                    GpsSatellite sat = sats[value];
                    float snr = sat.getSnr();
                    tvSatID.setText("Satellite ID: " + sat.getPrn() + " (PRN)");
                    // Signal-to-noise is graded in bands: below 15 weak, below 25 average, below
                    // 30 good, otherwise excellent; for example 27.5 reads good. The last three
                    // lines print the used-in-fix, almanac and ephemeris flags as true or false.
                    tvSatInfo.setText(sat.getAzimuth() + " °\n" +
                            sat.getElevation() + " °\n" +
                            snr + " (" + (snr < 15 ? "weak" : (snr < 25 ? "average" : (snr < 30 ? "good" : "excellent"))) + ")\n" +
                            sat.usedInFix() + "\n" +
                            sat.hasAlmanac() + "\n" +
                            sat.hasEphemeris());
                }
            }
        }
    };
    /**
     * Feeds compass readings from the orientation sensor into the sky view; it is registered only
     * in satellites mode from loadData and unregistered in initialize and close.
     */
    private final SensorEventListener seListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            try {
                // The orientation.
                if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                    // The array is allocated on the first reading and then reused, so until a
                    // reading arrives the sky view is given a null orientation.
                    if (orientation == null) {
                        orientation = new float[3];
                    }
                    orientation[0] = event.values[0];
                    orientation[1] = event.values[1];
                    orientation[2] = event.values[2];
                    // Any exception during the copy or redraw is swallowed, so a failed event
                    // leaves the view as it was instead of ending the sensor callback.
                    svSat.setValues(sats, orientation);
                }
            } catch (Exception e) {
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * The mode travels in the argument bundle, which the fragment manager keeps across
     * re-creation, and initialize reads it back from there.
     */
    public static FragmentGpsman newInstance(int mode) {
        FragmentGpsman fragment = new FragmentGpsman();
        Bundle args = new Bundle();
        args.putInt(FragmentGpsman.GM_ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The cast throws ClassCastException if the hosting activity is of another type.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activityMain = ((ActivityMain) activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_gpsman, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Preferences must be loaded before initialize, which passes the AT_root flag to Mtd.open.
        prefs = activityMain.getSharedPreferences("AT_preferences", Context.MODE_PRIVATE);

        initialize();

        // Creates the Optionsmenu.
        setHasOptionsMenu(true);
    }

    /**
     * Must run after onCreateView because it searches mRootView. It resets listeners and sensor
     * registration, picks the layout by mode, shows the current GPS state from settings and
     * finally calls loadData to register listeners.
     */
    public void initialize() {
        // Show toolbar.
        activityMain.expandToolbar();
        activityMain.hideSearchbox();
        activityMain.collapseFabMenu();
        activityMain.hideFabMenu();
        activityMain.hideFabSingle();
        activityMain.hideBottomBar();
        activityMain.allowToolbarScroll(false);

        // getInt returns 0 when the key is absent, which selects status mode.
        gmMode = getArguments().getInt(GM_ARG_MODE);

        // Reset
        hasGPSDevice = activityMain.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        statusListener = new GpsStatusListener();
        locationListener = new GpsLocationListener();
        locationManager = (LocationManager) activityMain.getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) activityMain.getSystemService(Context.SENSOR_SERVICE);
        PowerManager pm = (PowerManager) activityMain.getSystemService(Context.POWER_SERVICE);
        // A screen-dim lock keeps the display on at reduced brightness; onResume acquires it only
        // while GPS is on, and onPause and close release it.
        wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        // Unregistering first keeps a repeated initialize from leaving two registrations of the
        // orientation listener; clearing orientation drops any heading left from before.
        sensorManager.unregisterListener(seListener);
        orientation = null;

        // Set the screen & layout
        String title = null;
        ScrollView gpsLayout;
        LinearLayout satLayout;
        LinearLayout locLayout;
        // Each case makes one of the stacked layouts visible and binds only its views; the other
        // layouts keep their inflated visibility.
        switch (gmMode) {
            case GM_MODE_STATUS:
                title = rString(R.string.gm_title);
                gpsLayout = (ScrollView) mRootView.findViewById(R.id.gpsman_status_layout);
                gpsLayout.setVisibility(View.VISIBLE);
                ivStatus = (ImageView) gpsLayout.findViewById(R.id.gpsman_ivgps);
                tvStatus = (TextView) gpsLayout.findViewById(R.id.gpsman_tvgps);
                tvLocation = (TextView) gpsLayout.findViewById(R.id.gpsman_tvlocation);
                break;
            case GM_MODE_SATELLITES:
                title = rString(R.string.gm_title_ss);
                satLayout = (LinearLayout) mRootView.findViewById(R.id.gpsman_satellites_layout);
                satLayout.setVisibility(View.VISIBLE);
                svSat = (SensorView) satLayout.findViewById(R.id.gpsman_satview);
                svSat.setType(GPS_TYPE_GPSDATA);
                tvSatID = (TextView) satLayout.findViewById(R.id.gpsman_satid);
                tvSatInfo = (TextView) satLayout.findViewById(R.id.gpsman_satinfo);
                break;
            case GM_MODE_LOCATION:
                title = rString(R.string.gm_title_gl);
                locLayout = (LinearLayout) mRootView.findViewById(R.id.gpsman_location_layout);
                locLayout.setVisibility(View.VISIBLE);
                mvMap = (MapImageView) locLayout.findViewById(R.id.gpsman_mapview);
                mvMap.setType(GPS_TYPE_GPSDATA);
                tvMap = (TextView) locLayout.findViewById(R.id.gpsman_maptext);
                tvSpeed = (TextView) locLayout.findViewById(R.id.gpsman_mapspeed);
                break;
        }

        setTitle(title);

        // Open.
        Mtd.open(prefs.getBoolean("AT_root", false));

        // Show status..
        updateStatusEvent(getGpsStatus(activityMain) ? GpsStatus.GPS_EVENT_SATELLITE_STATUS : GpsStatus.GPS_EVENT_STOPPED);

        // Data is loaded.
        loadData();
    }

    /**
     * Listeners and the wake lock are released before the inherited teardown runs.
     */
    @Override
    public void onDestroy() {
        // Close.
        close();

        // Call inherited.
        super.onDestroy();
    }

    /**
     * Removal is skipped when the fine location permission check fails, matching the checks that
     * guard registration. wakelock is created in initialize, so this method needs initialize to
     * have run.
     */
    public void close() {
        // Remove listener.
        if (hasGPSDevice) {
            boolean hasPermission = ActivityPerm.checkPermission(activityMain, Manifest.permission.ACCESS_FINE_LOCATION);
            if (statusListener != null && hasPermission) {
                locationManager.removeGpsStatusListener(statusListener);
            }
            if (locationListener != null && hasPermission) {
                locationManager.removeUpdates(locationListener);
            }
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(seListener);
        }
        if (wakelock.isHeld()) {
            wakelock.release();
        }
    }

    /**
     * Registration here happens only for a listener field that is null; after initialize both are
     * set, so the first registration comes from loadData. The status display is refreshed on every
     * resume because GPS may have been toggled in settings while paused.
     */
    @Override
    public void onResume() {
        // Open.
        if (hasGPSDevice) {
            boolean hasPermission = ActivityPerm.checkPermission(activityMain, Manifest.permission.ACCESS_FINE_LOCATION);
            if (statusListener == null) {
                statusListener = new GpsStatusListener();
                if (hasPermission) {
                    locationManager.addGpsStatusListener(statusListener);
                }
            }
            if (locationListener == null) {
                locationListener = new GpsLocationListener();
                if (hasPermission) {
                    // While a forced fix is pending, updates are requested with zero time and
                    // distance so the receiver reports as often as it can.
                    if (forceFix) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    } else {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_TIME_INTERVAL, GPS_DIST_INTERVAL, locationListener);
                    }
                }
            }
            updateStatusEvent(getGpsStatus(activityMain) ? GpsStatus.GPS_EVENT_SATELLITE_STATUS : GpsStatus.GPS_EVENT_STOPPED);
        }

        // Inherited.
        super.onResume();

        // Acquire wakelock.
        if (isOn) {
            // Held only while GPS is on, so the screen stays lit during live readings but not when
            // the receiver is off.
            wakelock.acquire();
        }
    }

    @Override
    public void onPause() {
        // Inherited.
        super.onPause();

        // De-Register.
        if (wakelock.isHeld()) {
            wakelock.release();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Handling orientation.
        super.onConfigurationChanged(newConfig);
        // Redrawing the menu on rotation lets onCreateOptionsMenu reapply the forced-fix icon.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activityMain.invalidateOptionsMenu();
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            activityMain.invalidateOptionsMenu();
        }
    }

    // Set Title.
    private void setTitle(String title) {
        activityMain.setTitle(title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int menuResId = R.menu.menu_gpsman;
        inflater.inflate(menuResId, menu);
        // Option.
        if (forceFix) {
            menu.getItem(1).setIcon(R.drawable.ic_menu_mylocation_red);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval;
        // Unknown items fall through to the inherited handler, which returns false so the activity
        // can still handle them.
        switch (item.getItemId()) {
            case R.id.action_locationsettings:
                locationSettings();
                retval = true;
                break;
            case R.id.action_forcefix:
                forceFix();
                retval = true;
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    // Checks if GPS is available.
    private boolean getGpsStatus(Context context) {
        // No GPS device short-circuits to false; otherwise the allowed-providers setting is
        // searched for the text gps. Example: network,gps gives true and network alone gives
        // false.
        if (!hasGPSDevice) {
            return false;
        }
        String provider = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (provider.indexOf("gps") == -1) {
            return false;
        }
        return true;
    }

    // Update event.
    private void updateStatusEvent(int event) {
        // Rebuilds sats and counts the satellites used in the fix from the location manager, then
        // updates isOn, isFix and whichever mode's views exist. Callers also pass synthetic
        // SATELLITE_STATUS or STOPPED events to redraw from the settings state. Without a GPS
        // device only the no-device texts are written.
        if (!hasGPSDevice) {
            if (ivStatus != null && tvStatus != null) {
                ivStatus.setBackgroundColor(0x80ff5050);
                tvStatus.setText(rString(R.string.gm_no_gpsdv));
            }
            if (tvMap != null && tvSpeed != null) {
                tvMap.setText(rString(R.string.gm_no_addrs));
                tvSpeed.setText(rString(R.string.gm_no_speed));
            }
        } else {
            // Clear array & temp variables.
            int nSatUsed = 0;
            // Starting from an empty array keeps sats non-null when getGpsStatus returns null, so
            // nSat becomes 0.
            sats = new GpsSatellite[0];

            // Get.
            GpsStatus status = locationManager.getGpsStatus(null);

            // GpsOperation array.
            if (status != null) {
                // Temp variables.
                List<GpsSatellite> satlist = new ArrayList<GpsSatellite>();
                Iterable<GpsSatellite> isat;
                isat = status.getSatellites();
                Iterator<GpsSatellite> isatIt = isat.iterator();

                // Add to list.
                while (isatIt.hasNext()) {
                    // Add to list.
                    GpsSatellite sat = isatIt.next();
                    satlist.add(sat);

                    // Count satellites used in the fix.
                    if (sat.usedInFix()) {
                        // nSatUsed is shown as used over total once a fix is held, for example
                        // 5/9.
                        nSatUsed++;
                    }
                }

                // Convert.
                sats = satlist.toArray(new GpsSatellite[0]);
            }

            // Number of sats.
            int nSat = sats.length;

            // Depends on event.
            switch (event) {
                // Receiver powered but no fix yet; the map text explains why there is no address.
                case GpsStatus.GPS_EVENT_STARTED:
                    isOn = true;
                    isFix = false;
                    if (ivStatus != null && tvStatus != null) {
                        ivStatus.setBackgroundColor(0x80ff9f50);
                        tvStatus.setText(rString(R.string.gm_gps_ison) + " (" + nSat + " " + rString(R.string.gm_str_sats) + ")\n" + rString(R.string.gm_sgl_wait));
                    }
                    if (svSat != null) {
                        svSat.setValues(sats, orientation);
                    }
                    if (tvMap != null && tvSpeed != null) {
                        // With a network the missing address is blamed on the missing fix,
                        // otherwise on the missing internet connection.
                        tvMap.setText(rString(R.string.gm_no_addrs) + " " + (isNetworkAvailable() ? rString(R.string.gm_no_gpsfx) : rString(R.string.gm_no_iconn)));
                        tvSpeed.setText(rString(R.string.gm_no_speed));
                    }
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    isOn = false;
                    isFix = false;
                    if (ivStatus != null && tvStatus != null) {
                        ivStatus.setBackgroundColor(0x80ff5050);
                        tvStatus.setText(rString(R.string.gm_gps_isff) + "\n");
                    }
                    if (svSat != null) {
                        // The snapshot is dropped only in satellites mode, so the sky view and the
                        // selection listener see no satellites.
                        sats = null;
                        svSat.setValues(sats, null);
                    }
                    if (tvMap != null && tvSpeed != null) {
                        tvMap.setText(rString(R.string.gm_no_addrs) + " " + (isNetworkAvailable() ? rString(R.string.gm_no_gpspw) : rString(R.string.gm_no_iconn)));
                        tvSpeed.setText(rString(R.string.gm_no_speed));
                    }
                    break;
                // Map texts are left untouched here; the next location update writes the speed and
                // address.
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    // Set flag.
                    isOn = true;
                    isFix = true;
                    if (ivStatus != null && tvStatus != null) {
                        ivStatus.setBackgroundColor(0x8050ff50);
                        tvStatus.setText(rString(R.string.gm_gps_ison) + " (" + nSat + " " + rString(R.string.gm_str_sats) + ")\n" + rString(R.string.gm_fix_acqr));
                    }
                    if (svSat != null) {
                        svSat.setValues(sats, orientation);
                    }
                    if (tvMap != null) {
                    }
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    // Set flag.
                    isOn = true;
                    // A fix counts as held when a location arrived within the last 6000 ms.
                    // Example: last location 4000 ms ago gives true, 7000 ms ago gives false;
                    // before any location lastLocTime is 0, so the difference is the whole uptime.
                    isFix = SystemClock.elapsedRealtime() - lastLocTime < 6000;
                    if (ivStatus != null && tvStatus != null) {
                        ivStatus.setBackgroundColor(isFix ? 0x8050ff00 : 0x80ffbf50);
                        tvStatus.setText(rString(R.string.gm_gps_ison) + " (" + (isFix ? (nSatUsed + "/" + nSat + " " + rString(R.string.gm_str_sats) + ")\n" + rString(R.string.gm_fix_acqr)) : (nSat + " " + rString(R.string.gm_str_sats) + ")\n" + rString(R.string.gm_sgl_wait))));
                    }
                    if (svSat != null) {
                        svSat.setValues(sats, orientation);
                    }
                    // While a fix is held the map texts are left to updateLocation and getAddress.
                    if (tvMap != null && tvSpeed != null && !isFix) {
                        tvMap.setText(rString(R.string.gm_no_addrs) + " " + (isNetworkAvailable() ? rString(R.string.gm_no_gpsfx) : rString(R.string.gm_no_iconn)));
                        tvSpeed.setText(rString(R.string.gm_no_speed));
                    }
                    break;
                default:
                    break;
            }

            // Force fix.
            if (forceFix) {
                // A pending forced fix ends with a message and a menu redraw once a fix is held,
                // or silently when GPS has been switched off; any exception from these calls is
                // ignored.
                try {
                    if (isFix) {
                        forceFix = false;
                        activityMain.invalidateOptionsMenu();
                        Utils.showMessage(activityMain, rString(R.string.gm_fix_toff), rString(R.string.gm_fix_acqr) + "!");
                    } else if (!getGpsStatus(activityMain)) {
                        forceFix = false;
                        activityMain.invalidateOptionsMenu();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    // Update the location.
    private void updateLocation(Location location) {
        // Returns before stamping lastLocTime, so such a location does not count toward isFix.
        if (gmMode == GM_MODE_STATUS && tvLocation == null) {
            return;
        }
        // lastLocTime feeds both the 6000 ms fix window in updateStatusEvent and the 10000 ms
        // address throttle in getAddress.
        lastLocTime = SystemClock.elapsedRealtime();
        cLoc = location;

        // Depends on mode.
        if (gmMode == GM_MODE_STATUS) {
            // java.sql.Time wraps the fix's epoch milliseconds, and toLocaleString formats it with
            // the default locale.
            Time cTms = new Time(cLoc.getTime());
            String cTms2 = cTms.toLocaleString();
            tvLocation.setText(round(cLoc.getLatitude(), 8) + " °\n"
                    + round(cLoc.getLongitude(), 8) + " °\n"
                    + round(cLoc.getAltitude(), 5) + " mts\n"
                    + round(cLoc.getBearing(), 5) + " °\n"
                    + round(cLoc.getSpeed(), 5) + " mts/sec\n"
                    + round(cLoc.getAccuracy(), 5) + " mts\n" + cTms2);
        }
        if (gmMode == GM_MODE_LOCATION) {
            // The map view receives longitude first, then latitude, altitude and bearing, each
            // narrowed to float.
            mvMap.setValues(new float[]{(float) cLoc.getLongitude(), (float) cLoc.getLatitude(), (float) cLoc.getAltitude(), cLoc.getBearing()});
            float speed = cLoc.getSpeed();
            // getSpeed is in meters per second. Example: 10 m/s gives 36.0 km/h, 36 times 0.6214
            // is 22.37 so 22.4 mph, and 19.44 so 19.4 kt.
            tvSpeed.setText(round(speed * 3.6, 1) + " kmh  |  "
                    + round(speed * 3.6 * 0.6214, 1) + " mph  |  "
                    + round(speed * 1.94384449244, 1) + " kt");
            // Not forced, so the time and distance throttles in getAddress apply.
            getAddress(false);
        }
    }

    // Is network available.
    private boolean isNetworkAvailable() {
        // Only checks that an active network entry exists.
        ConnectivityManager connectivityManager = (ConnectivityManager) activityMain.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null);
    }

    /**
     * Method to calculate the distance between two points.
     */
    private double calcDist(double lon1, double lat1, double lon2, double lat2) {
        // Other math.
        double gradius = 6371.0d;
        // Spherical law of cosines on a sphere of radius 6371 km: degrees become radians, acos
        // gives the central angle and the radius turns it into kilometers. Example: two equator
        // points one degree of longitude apart give 0.01745 rad, about 111.2 km.
        double rlat1 = (Math.PI * lat1) / 180d;
        double rlat2 = (Math.PI * lat2) / 180d;
        double theta = lon2 - lon1;
        double rtheta = (Math.PI * theta) / 180d;
        double dist = Math.acos((Math.sin(rlat1) * Math.sin(rlat2))
                + (Math.cos(rlat1) * Math.cos(rlat2) * Math.cos(rtheta)));
        dist *= gradius;
        return dist;
    }

    // Get an address.
    private void getAddress(boolean forceRequest) {
        // Writes tvMap, so it is only called in location mode. Missing network and missing fix
        // each write an explanation and stop before any throttling is checked.
        if (!isNetworkAvailable()) {
            tvMap.setText(rString(R.string.gm_no_addrs) + " " + rString(R.string.gm_no_iconn));
            return;
        }
        if (!isFix) {
            tvMap.setText(rString(R.string.gm_no_addrs) + " " + (isOn ? rString(R.string.gm_no_gpsfx) : rString(R.string.gm_no_gpspw)));
            return;
        }
        // The first lookup always runs because addrLoc is null. After that a lookup needs 10000 ms
        // of location time and, unless forced, a move of 0.1 km. Example: last lookup at 20000, a
        // location at 25000 is skipped; at 31000 after 0.05 km it runs only if forced, after 0.2
        // km it runs.
        if (addrLoc != null) {
            if (lastLocTime - lastAddrTime < 10000) {
                return;
            }
            if (!forceRequest) {
                double addrDist = calcDist(cLoc.getLongitude(), cLoc.getLatitude(), addrLoc.getLongitude(), addrLoc.getLatitude());
                if (addrDist < 0.1) {
                    return;
                }
            }
        }
        // Throttle state is set before the task starts, so locations arriving during the lookup
        // are measured against this one.
        lastAddrTime = lastLocTime;
        addrLoc = cLoc;
        // Coordinates are copied into finals so the background thread never reads cLoc, which
        // later updates replace.
        final double lat = cLoc.getLatitude();
        final double lon = cLoc.getLongitude();
        new AsyncTask<Void, Void, String>() {
            private boolean failed = false;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    Geocoder gcd = new Geocoder(activityMain, Locale.getDefault());
                    // getFromLocation blocks on a network service, hence the background thread; at
                    // most one result is requested, and any exception marks the task failed.
                    List<Address> addresses = gcd.getFromLocation(lat, lon, 1);
                    if (addresses.size() != 0) {
                        StringBuilder result = new StringBuilder();
                        String code;
                        // Each address becomes its lines followed by locality and postal code,
                        // comma separated; for example lines A and B, locality C and code D give
                        // A,B,C,D. getMaxAddressLineIndex is -1 when there are no lines, so the
                        // inner loop is skipped.
                        for (int i = 0; i < addresses.size(); i++) {
                            Address address = addresses.get(i);
                            int maxIndex = address.getMaxAddressLineIndex();
                            for (int x = 0; x <= maxIndex; x++) {
                                result.append(address.getAddressLine(x));
                                result.append(",");
                            }
                            result.append(address.getLocality());
                            code = address.getPostalCode();
                            if (code != null) {
                                result.append("," + code);
                            }
                        }
                        return result.toString();
                    }
                } catch (Exception e) {
                    failed = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // The lookup can finish after the fragment is detached, when isAdded stops the
                // update. An empty result list is neither failed nor non-null, so the text stays
                // as it was.
                if (!isAdded()) {
                    return;
                }
                if (failed) {
                    tvMap.setText(rString(R.string.gm_no_addrs) + " " + (isOn ? rString(R.string.gm_no_srvre) : rString(R.string.gm_no_gpspw)));
                } else if (result != null) {
                    tvMap.setText(result);
                }
            }
        }.execute();
    }

    /**
     * The data for this class is loaded here.
     */
    public void loadData() {
        // Registers the listeners only when a GPS device exists and fine location permission is
        // held; otherwise it shows a toast or asks the activity to request permission.
        if (!hasGPSDevice) {
            Toast.makeText(activityMain, rString(R.string.gm_no_gpsdv), Toast.LENGTH_LONG).show();
        } else if (!ActivityPerm.checkPermission(activityMain, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityPerm.requestLocationPermissions(activityMain, 10090);
        } else {
            // Register the listener.
            locationManager.addGpsStatusListener(statusListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_TIME_INTERVAL, GPS_DIST_INTERVAL, locationListener);

            // Thread.
            AsyncTask<Void, String, String> at = new AsyncTask<Void, String, String>() {
                // The background step only fetches the done string; the mode-specific wiring
                // happens in onPostExecute on the UI thread, after the listeners are registered.
                @Override
                protected String doInBackground(Void... params) {
                    return rString(R.string.done);
                }

                @Override
                protected void onProgressUpdate(String... progress) {
                    // Check added.
                    if (isAdded()) {
                        // Set message.
                        String s = progress[0];
                    }
                }

                @Override
                protected void onPostExecute(String result) {
                    // Check added.
                    if (isAdded() && !busy) {
                        // busy keeps a second completion from running the wiring while one is in
                        // progress.
                        busy = true;
                        switch (gmMode) {
                            case GM_MODE_STATUS:
                                setTitle(rString(R.string.gm_title));
                                break;
                            case GM_MODE_SATELLITES:
                                try {
                                    // Satellite selection and compass readings are wired only in
                                    // this mode; a device without an orientation sensor just gets
                                    // an unrotated sky view.
                                    svSat.setOnSatSelectedListener(sListener);
                                    orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                                    if (orientationSensor != null) {
                                        sensorManager.registerListener(seListener, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
                                    }
                                } catch (Exception e) {
                                }
                                setTitle(rString(R.string.gm_title_ss));
                                break;
                            case GM_MODE_LOCATION:
                                // Forcing skips the distance check but still respects the 10000 ms
                                // throttle. The speed shown here is getSpeed in m/s rounded to one
                                // decimal, replaced by the three-unit line on the next location.
                                getAddress(true);
                                tvSpeed.setText(isFix ? "" + round(cLoc.getSpeed(), 1) : rString(R.string.gm_no_speed));
                                setTitle(rString(R.string.gm_title_gl));
                                break;
                        }
                        // result is the done string from doInBackground, so this message only
                        // appears if that step returns something else.
                        if (!result.equals(rString(R.string.done)) && result.length() > 0) {
                            Utils.showMessage(activityMain, result, rString(R.string.sa_title));
                        }
                        busy = false;
                    }
                }
            };

            // Execute the Async task.
            try {
                at.execute();
            } catch (Exception e) {
            }
        }
    }

    // Location settings.
    private void locationSettings() {
        // Opens the system location settings; if no activity handles the intent the exception is
        // ignored.
        try {
            Intent gpsSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(gpsSettingsIntent);
        } catch (Exception e) {
        }
    }

    // Force a fix.
    private void forceFix() {
        // Handle force fix.
        if (!forceFix && !isFix && getGpsStatus(activityMain)) {
            // Starts a forced request only when GPS is enabled and no fix is held. Otherwise
            // pressing the item reports an existing fix or cancels a pending request, and the menu
            // is redrawn in every case.
            forceFix = true;
            // Asking again with the same listener replaces its request, now with no interval.
            if (locationListener != null && ActivityPerm.checkPermission(activityMain, Manifest.permission.ACCESS_FINE_LOCATION))
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            activityMain.invalidateOptionsMenu();
        } else {
            // A fix is already held, so a message is shown instead of a new request.
            if (!forceFix && isFix) {
                Utils.showMessage(activityMain, R.string.gm_fix_alrd, R.string.message);
            }
            if (forceFix) {
                forceFix = false;
            }
            activityMain.invalidateOptionsMenu();
        }
    }

    // Rounds to a number of digits.
    private double round(double value, int digits) {
        // Scales, rounds to the nearest integer and scales back. Example: round(3.14159, 2) gives
        // 314.159, then 314, then 3.14.
        double p = Math.pow(10, digits);
        return Math.round(value * p) / p;
    }

    /**
     * Helper method to access a resource string.
     */
    private String rString(int resId) {
        // Returns null while the fragment is detached, because resources are read through the host
        // activity.
        return (isAdded() ? activityMain.getResources().getString(resId) : null);
    }

    /**
     * Forwards every receiver status event unchanged to updateStatusEvent.
     */
    private class GpsStatusListener implements GpsStatus.Listener {
        public void onGpsStatusChanged(int event) {
            updateStatusEvent(event);
        }
    }

    /**
     * Locations go to updateLocation; provider switches become synthetic status events so the
     * views refresh without waiting for the receiver.
     */
    private class GpsLocationListener implements LocationListener {

        public void onLocationChanged(Location location) {
            updateLocation(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        /**
         * Enabling the provider is shown as a status update, which sets isOn and recomputes isFix
         * from the last location time.
         */
        public void onProviderEnabled(String provider) {
            updateStatusEvent(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }

        public void onProviderDisabled(String provider) {
            updateStatusEvent(GpsStatus.GPS_EVENT_STOPPED);
        }
    }
}
