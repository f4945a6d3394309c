/*
 * Shows live GNSS receiver data in one of three screens chosen by the mode argument: a status page
 * with position text and per-constellation satellite counts, a sky view of satellites turned by
 * the orientation sensor, or a map with speed and a reverse-geocoded address. initialize binds
 * only the views of the chosen mode, so the other view fields stay null and each update checks
 * them before writing. onResume registers a GNSS status callback, GPS location updates and, in
 * satellite mode, the orientation sensor; onPause and onDestroy remove them. Status events pass
 * through updateStatusEvent, which keeps mIsOn, mIsFix and mForceFix, while locations pass through
 * updateLocation, whose timestamp decides whether a fix still counts and when the address is
 * looked up again.
 */
package scd.atools;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.location.GnssStatusCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;

import com.scd.library_egm.Egm;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

public class GpsmanFragment extends Fragment {

    public static final String FRAGMENT_TAG     = "GPSMAN";

    /**
     * Bundle key holding the view mode; initialize reads it, and a missing bundle leaves gmMode at
     * 0, the status mode.
     */
    public static final String GM_ARG_MODE      = "GM_ARG_MODE";

    public static final int GM_MODE_STATUS      = 0;

    public static final int GM_MODE_SATELLITES  = 1;

    public static final int GM_MODE_LOCATION    = 2;

    private static final float GPS_DIST_INTERVAL = 0;    // no distance intervals

    /**
     * Minimum time in milliseconds between GPS location updates in normal mode; a forced fix
     * replaces it with 0. Two of these periods make the 6000 ms window that decides whether a fix
     * is still current.
     */
    private static final long GPS_TIME_INTERVAL = 3000;

    /**
     * Type code passed to both SensorSatView and StaticMapView through setType.
     */
    private static final int GPS_TYPE_GPSDATA = 100;

    /**
     * Internal event codes that only select a branch in updateStatusEvent; the status callback and
     * the location listener translate their events into them.
     */
    private static final int GPS_EVENT_STARTED = 1;

    private static final int GPS_EVENT_STOPPED = 2;

    private static final int GPS_EVENT_FIRST_FIX = 3;

    private static final int GPS_EVENT_SATELLITE = 4;

    // layout xml view's

    private ImageView ivStatus;

    private TextView tvStatus;

    private TextView tvLocation;

    private TextView tvSpeed;

    private TextView tvMap;

    private StaticMapView mvMap;

    private SensorSatView svSat;

    private TextView tvSatInfo;

    private TextView tvSatID;

    private TextView tvGps;

    private TextView tvGal;

    private TextView tvGlo;

    private TextView tvBei;

    private TextView tvIrn;

    private TextView tvQzs;

    private TextView tvSba;

    // other objects

    private View mRootView;

    private MainActivity mActivity;

    private PowerManager.WakeLock mWakelock;

    private SensorManager mSensorManager;

    private LocationManager mLocationManager;

    private SharedPreferences mPrefs;

    // location & status

    private boolean mHasGPSDevice;

    /**
     * elapsedRealtime of the last location. At its initial 0, the 6000 ms fix test in
     * updateStatusEvent fails, because the difference is the whole uptime.
     */
    private long mLastLocTime = 0;

    /**
     * Value of mLastLocTime at the last address request; it limits geocoding to one lookup per
     * 10000 ms of location time.
     */
    private long mLastAddrTime = 0;

    /**
     * True after a started, first-fix or satellite event, and false after a stopped event;
     * onResume acquires the wake lock only while it holds.
     */
    private boolean mIsOn = false;

    /**
     * Whether a position counts as current: first-fix sets it, a satellite event recomputes it
     * from mLastLocTime, and start and stop clear it.
     */
    private boolean mIsFix = false;

    /**
     * Set by forceFix while location updates run with a zero time interval. It is cleared once a
     * fix arrives, when the provider is off, or when the user toggles it again.
     */
    private boolean mForceFix = false;

    /**
     * Latest location, taken after the Egm call in updateLocation; null until the first update.
     */
    private Location mLoc;

    /**
     * Location of the last address lookup; getAddress compares it with mLoc to decide whether to
     * geocode again.
     */
    private Location mAddrLoc;

    /**
     * Latest satellite snapshot from the status callback, read for the counts, the sky view and
     * the selection details.
     */
    private GnssStatusCompat mStatus;

    // sensors

    private Sensor mOrientationSensor = null;

    /**
     * Three values copied from the orientation sensor event, allocated on the first reading; null
     * tells the sky view that no reading exists yet.
     */
    private float [] mOrientation = null;

    // gps status view mode: 0 = status, 1 = satellites, 2 = location

    private int gmMode;

    // fragment instance

    public static GpsmanFragment newInstance(int mode) {
        // The mode travels in the arguments bundle, which the fragment framework keeps when it
        // recreates the fragment, so initialize can read it again.
        GpsmanFragment gmf = new GpsmanFragment();
        Bundle args = new Bundle();
        args.putInt(GM_ARG_MODE, mode);
        gmf.setArguments(args);
        return gmf;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        // Kept so that initialize can find the layout of each mode once the activity exists.
        mRootView = inflater.inflate(R.layout.fragment_gpsman, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initialize needs mActivity, the preferences and mRootView, so it runs here, after both
        // the view and the activity are available.
        mActivity = (MainActivity) getActivity();
        mActivity.setTitle(R.string.app_name);
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_menu);
        // hide BottomBar
        mActivity.hideBottomBar();
        mPrefs = mActivity.getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);
        setHasOptionsMenu(true);
        initialize();
    }

    public void initialize() {
        // arguments: view mode
        Bundle args = getArguments();
        if (args != null) {
            gmMode = args.getInt(GM_ARG_MODE);
        }
        // set mActivity title
        setTitle(getToolTitle());
        // check if device has GPS receiver
        final PackageManager pm = mActivity.getPackageManager();
        // This flag decides the whole path: without it the listeners never register, and
        // updateStatusEvent shows only the no-device text.
        mHasGPSDevice = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        // load LocationServices
        mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        // load Sensors
        mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        // Drops any orientation listener and the old reading before the mode is rebuilt, so the
        // sky view starts without a stale heading.
        mSensorManager.unregisterListener(seListener);
        mOrientation = null;
        // get wakelock
        PowerManager pm2 = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
        // Dim-screen wake lock, acquired in onResume only while the receiver is on, and released
        // in onPause.
        mWakelock = pm2.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "gpsman:wakelock");
        // set reference to gps views
        int vsb = View.VISIBLE;
        // Only the layout of the selected mode is made visible and bound. Views of the other modes
        // stay null, which is why updateStatusEvent and updateLocation check each view before
        // writing; an unknown mode binds nothing.
        switch (gmMode) {
            case GM_MODE_STATUS:
                // gps status
                ScrollView status = (ScrollView) mRootView.findViewById(R.id.gpsman_status_layout);
                status.setVisibility(vsb);
                ivStatus = (ImageView) status.findViewById(R.id.gpsman_ivgps);
                tvStatus = (TextView) status.findViewById(R.id.gpsman_tvgps);
                tvLocation = (TextView) status.findViewById(R.id.gpsman_tvlocation);
                // gps & gnss system status
                // gps sv count
                LinearLayout item_gps = (LinearLayout) status.findViewById(R.id.item_gps);
                // Each constellation row reuses one item layout: the count view is kept for
                // updateGnssConnections, and the flag and label are set once here.
                tvGps = item_gps.findViewById(R.id.gnss_sat_count);
                ImageView ivg = item_gps.findViewById(R.id.gnss_con_image);
                ivg.setImageResource(R.drawable.ic_flag_usa);
                TextView tvg = item_gps.findViewById(R.id.gnss_con_label);
                tvg.setText(getString(R.string.gm_cons_gps));
                // galileo sv count
                LinearLayout item_gal = (LinearLayout) status.findViewById(R.id.item_gal);
                tvGal = item_gal.findViewById(R.id.gnss_sat_count);
                ImageView iva = item_gal.findViewById(R.id.gnss_con_image);
                iva.setImageResource(R.drawable.ic_flag_eur);
                TextView tva = item_gal.findViewById(R.id.gnss_con_label);
                tva.setText(getString(R.string.gm_cons_gal));
                // glonass sv count
                LinearLayout item_glo = (LinearLayout) status.findViewById(R.id.item_glo);
                tvGlo = item_glo.findViewById(R.id.gnss_sat_count);
                ImageView ivo = item_glo.findViewById(R.id.gnss_con_image);
                ivo.setImageResource(R.drawable.ic_flag_rus);
                TextView tvo = item_glo.findViewById(R.id.gnss_con_label);
                tvo.setText(getString(R.string.gm_cons_glo));
                // beidou sv count
                LinearLayout item_bei = (LinearLayout) status.findViewById(R.id.item_bei);
                tvBei = item_bei.findViewById(R.id.gnss_sat_count);
                ImageView ive = item_bei.findViewById(R.id.gnss_con_image);
                ive.setImageResource(R.drawable.ic_flag_chn);
                TextView tve = item_bei.findViewById(R.id.gnss_con_label);
                tve.setText(getString(R.string.gm_cons_bei));
                // irnss sv count
                LinearLayout item_irn = (LinearLayout) status.findViewById(R.id.item_irn);
                tvIrn = item_irn.findViewById(R.id.gnss_sat_count);
                ImageView ivr = item_irn.findViewById(R.id.gnss_con_image);
                ivr.setImageResource(R.drawable.ic_flag_ind);
                TextView tvr = item_irn.findViewById(R.id.gnss_con_label);
                tvr.setText(getString(R.string.gm_cons_irn));
                // qzss sv count
                LinearLayout item_qzs = (LinearLayout) status.findViewById(R.id.item_qzs);
                tvQzs = item_qzs.findViewById(R.id.gnss_sat_count);
                ImageView ivq = item_qzs.findViewById(R.id.gnss_con_image);
                ivq.setImageResource(R.drawable.ic_flag_jpg);
                TextView tvq = item_qzs.findViewById(R.id.gnss_con_label);
                tvq.setText(getString(R.string.gm_cons_qzs));
                // sbas sv count
                LinearLayout item_sba = (LinearLayout) status.findViewById(R.id.item_sba);
                tvSba = item_sba.findViewById(R.id.gnss_sat_count);
                ImageView ivs = item_sba.findViewById(R.id.gnss_con_image);
                ivs.setImageResource(R.drawable.ic_flag_wld);
                TextView tvs = item_sba.findViewById(R.id.gnss_con_label);
                tvs.setText(getString(R.string.gm_cons_sba));
                setTitle(rString(R.string.gm_title));
                break;
            case GM_MODE_SATELLITES:
                // gps satellites
                LinearLayout satellites = (LinearLayout) mRootView.findViewById(R.id.gpsman_satellites_layout);
                satellites.setVisibility(vsb);
                svSat = (SensorSatView) satellites.findViewById(R.id.gpsman_satview);
                svSat.setType(GPS_TYPE_GPSDATA);
                tvSatID = (TextView) satellites.findViewById(R.id.gpsman_satid);
                tvSatInfo = (TextView) satellites.findViewById(R.id.gpsman_satinfo);
                // Taps on the sky view arrive at sListener, which fills tvSatID and tvSatInfo.
                svSat.setOnSatSelectedListener(sListener);
                // orientation sensor
                mOrientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                setTitle(rString(R.string.gm_title_ss));
                break;
            case GM_MODE_LOCATION:
                // gps location
                LinearLayout location = (LinearLayout) mRootView.findViewById(R.id.gpsman_location_layout);
                location.setVisibility(vsb);
                mvMap = (StaticMapView) location.findViewById(R.id.gpsman_mapview);
                mvMap.setType(GPS_TYPE_GPSDATA);
                // map address text
                tvMap = (TextView) location.findViewById(R.id.gpsman_maptext);
                tvSpeed = (TextView) location.findViewById(R.id.gpsman_mapspeed);
                // get address location view
                getAddress(true);
                String nospeed = rString(R.string.gm_no_speed);
                // A fresh instance has mIsFix false, so this usually shows the no-speed text;
                // otherwise the speed in m/s is rounded to one decimal.
                tvSpeed.setText(mIsFix ? "" + round(mLoc.getSpeed(), 1) : nospeed);
                setTitle(rString(R.string.gm_title_gl));
                break;
        }
        // initialize root directory
        boolean cRoot = mPrefs.getBoolean("AT_root", false);
        // The AT_root preference, false when unset, is handed to LibFile.shOpen.
        LibFile.shOpen(cRoot);
        // test gps device
        if (!mHasGPSDevice) {
            // Without a GPS receiver only a toast appears. With one but no fine location
            // permission, a request is made; until it is granted, registerListeners registers
            // nothing.
            Toast.makeText(mActivity, rString(R.string.gm_no_gpsdv), Toast.LENGTH_LONG).show();
        } else if (!ActivityPerm.checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // request location permissions
            ActivityPerm.requestLocationPermissions(mActivity, Global.AT_GM_LOC_REQUEST);
        }
    }

    @Override
    public void onDestroy() {
        // stop position & status listener
        unregisterListeners();
        // Listeners are removed here too, under the same guard as registration, so they are also
        // removed when the fragment is destroyed.
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // start position & status listener
        registerListeners();
        // set wakelock
        if (mIsOn) {
            // registerListeners ends with updateStatusEvent, which sets mIsOn from the provider
            // state, so this check already sees the current state.
            mWakelock.acquire();
        }
    }

    @Override
    public void onPause() {
        // pause position & status listener
        super.onPause();
        // Stops all callbacks while hidden. The wake lock is released only if held, because
        // releasing an unheld wake lock throws.
        unregisterListeners();
        // release wakelock
        if (mWakelock.isHeld()) {
            mWakelock.release();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // check for orientation change
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // orientation changed to Horizontal
            mActivity.invalidateOptionsMenu();
        }
        // Both landscape and portrait rebuild the options menu; other orientation values leave it
        // as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // orientation changed to Vertical
            mActivity.invalidateOptionsMenu();
        }
    }

    private void setTitle(String title) {
        mActivity.setTitle(title);
    }

    /**
     * Returns null for a mode outside the three known values, and also when the fragment is not
     * added, since rString then yields null.
     */
    public String getToolTitle() {
        String title = null;
        switch (gmMode) {
            case GM_MODE_STATUS:
                title = rString(R.string.gm_title);
                break;
            case GM_MODE_SATELLITES:
                title = rString(R.string.gm_title_ss);
                break;
            case GM_MODE_LOCATION:
                title = rString(R.string.gm_title_gl);
                break;
        }
        return title;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_gpsman, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // While a forced fix runs, the first inflated item gets the alternate icon; otherwise it
        // keeps the icon from the menu resource.
        if (mForceFix) {
            MenuItem item = menu.getItem(0);
            item.setIcon(R.drawable.ic_navmenu_mylocation_red);
        }
        applyMenuItemTint(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_forcefix) {
            forceFix();
            return true;
        } else if (id == R.id.action_locationsettings) {
            locationSettings();
            return true;
        } else if (id == R.id.action_infohelp) {
            showInfoHelp();
            return true;
        }
        // Each handled item returns true; others go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Apply Menu tint according to user theme preference
     */
    public void applyMenuItemTint(Menu menu) {
        // apply item tint to dark themes
        if (mPrefs.getInt("AT_theme", 0) == 1) {
            // Only theme value 1 tints. mutate gives each icon its own state, so the tint does not
            // reach other users of the same drawable; a missing item or icon throws inside the try
            // and leaves the icons untinted.
            try {
                Drawable loc = menu.findItem(R.id.action_locationsettings).getIcon();
                loc = loc.mutate();
                loc.setTint(Color.WHITE);
                Drawable inf = menu.findItem(R.id.action_infohelp).getIcon();
                inf = inf.mutate();
                inf.setTint(Color.WHITE);
            } catch (Exception ignored) {
            }
        }
    }

    private boolean getGpsStatus() {
        // A device without the GPS feature reports off without asking the location manager.
        if (!mHasGPSDevice) {
            return false;
        }
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void updateStatusEvent(int type) {
        // update gps status
        if (!mHasGPSDevice) {
            // Without a receiver only the status and map texts are set, the flags keep their
            // values, and no constellation rows are refreshed.
            if (ivStatus != null && tvStatus != null) {
                String status = rString(R.string.gm_no_gpsdv);
                ivStatus.setBackgroundColor(0x80FF5050);
                tvStatus.setText(status);
            }
            if (tvMap != null && tvSpeed != null) {
                tvMap.setText(rString(R.string.gm_no_addrs));
                tvSpeed.setText(rString(R.string.gm_no_speed));
            }
            return;
        } else {
            // cnt is the number of satellites in the snapshot and usd the number used in the fix;
            // both stay 0 when no snapshot exists yet.
            int cnt = 0;
            int usd = 0;
            if (mStatus != null) {
                cnt = mStatus.getSatelliteCount();
                for (int i = 0; i < cnt; i++) {
                    usd += mStatus.usedInFix(i) ? 1 : 0;
                }
            }
            String status;
            String gpsOn = rString(R.string.gm_gps_ison);
            String sats = rString(R.string.gm_str_sats);
            String fixAcquired = rString(R.string.gm_fix_acqr);
            String waitingSignal = rString(R.string.gm_sgl_wait);
            String naddr, nospeed;
            switch (type) {
                case GPS_EVENT_STARTED:
                    mIsOn = true;
                    mIsFix = false;
                    if (ivStatus != null && tvStatus != null) {
                        // Example: with 12 satellites the text reads the on string, then 12 and
                        // the satellites word in brackets, then the waiting line.
                        status = gpsOn + " " + "(" + cnt + " " + sats + ")" + "\n" + waitingSignal;
                        ivStatus.setBackgroundColor(0x80FF9F50);
                        tvStatus.setText(status);
                    }
                    if (svSat != null) {
                        svSat.setValues(mStatus, mOrientation);
                    }
                    if (tvMap != null && tvSpeed != null) {
                        naddr = rString(R.string.gm_no_addrs) + " " + (isNetworkAvailable()
                                ? rString(R.string.gm_no_gpsfx) : rString(R.string.gm_no_iconn));
                        tvMap.setText(naddr);
                        nospeed = rString(R.string.gm_no_speed);
                        tvSpeed.setText(nospeed);
                    }
                    break;
                case GPS_EVENT_STOPPED:
                    // reset sv status
                    mIsOn = false;
                    mIsFix = false;
                    if (ivStatus != null && tvStatus != null) {
                        status = rString(R.string.gm_gps_isff) + "\n";
                        ivStatus.setBackgroundColor(0x80FF5050);
                        tvStatus.setText(status);
                    }
                    if (svSat != null) {
                        // The snapshot is cleared only when the sky view is bound; in the other
                        // modes mStatus keeps its last value after a stop.
                        mStatus = null;
                        svSat.setValues((GnssStatusCompat) null, null);
                    }
                    if (tvMap != null && tvSpeed != null) {
                        naddr = rString(R.string.gm_no_addrs) + " " + (isNetworkAvailable()
                                ? rString(R.string.gm_no_gpspw) : rString(R.string.gm_no_iconn));
                        tvMap.setText(naddr);
                        nospeed = rString(R.string.gm_no_speed);
                        tvSpeed.setText(nospeed);
                    }
                    break;
                case GPS_EVENT_FIRST_FIX:
                    mIsOn = true;
                    mIsFix = true;
                    if (ivStatus != null && tvStatus != null) {
                        status = gpsOn + " " + "(" + cnt + " " + sats + ")" + "\n" + fixAcquired;
                        ivStatus.setBackgroundColor(0x8050FF50);
                        tvStatus.setText(status);
                    }
                    if (svSat != null) {
                        svSat.setValues(mStatus, mOrientation);
                    }
                    break;
                case GPS_EVENT_SATELLITE:
                    mIsOn = true;
                    // A fix counts only if a location arrived within the last 6000 ms. Example: a
                    // location at elapsed 100000 ms and a satellite event at 104500 give 4500, so
                    // a fix; at 107000 they give 7000, so no fix.
                    mIsFix = (SystemClock.elapsedRealtime() - mLastLocTime < 6000);
                    if (ivStatus != null && tvStatus != null) {
                        // With a fix the text shows used over total, such as 7/12; without one,
                        // only the total.
                        status = gpsOn + " (" + (mIsFix
                                ? (usd + "/" + cnt + " " + sats + ")" + "\n" + fixAcquired)
                                : cnt + " " + sats + ")" + "\n" + waitingSignal);
                        ivStatus.setBackgroundColor(mIsFix ? 0x8050FF00 : 0x80FFBF50);
                        tvStatus.setText(status);
                    }
                    if (svSat != null) {
                        svSat.setValues(mStatus, mOrientation);
                    }
                    // The map texts are reset only when there is no fix; with a fix they keep what
                    // updateLocation and getAddress wrote.
                    if (tvMap != null && tvSpeed != null && !mIsFix) {
                        naddr = rString(R.string.gm_no_addrs) + " " + (isNetworkAvailable()
                                ? rString(R.string.gm_no_gpsfx) : rString(R.string.gm_no_iconn));
                        tvMap.setText(naddr);
                        nospeed = rString(R.string.gm_no_speed);
                        tvSpeed.setText(nospeed);
                    }
                    break;
            }
            // A forced fix ends with a message once a fix exists, returning before the
            // constellation refresh, or silently when the provider is off. The menu is rebuilt in
            // both cases so the icon reverts.
            if (mForceFix) {
                try {
                    if (mIsFix) {
                        // reset force fix
                        mForceFix = false;
                        mActivity.invalidateOptionsMenu();
                        String ttl = rString(R.string.gm_fix_toff);
                        String msg = rString(R.string.gm_fix_acqr) + "!";
                        LibUtil.showMessage(mActivity, ttl, msg);
                        return;
                    } else if (!getGpsStatus()) {
                        // reset force fix
                        mForceFix = false;
                        mActivity.invalidateOptionsMenu();
                    }
                } catch (Exception ignored) {
                }
            }
            // set svcnt & svused value for gps status
            if (gmMode == GM_MODE_STATUS) {
                updateGnssConnections();
            }
        }
    }

    /**
     * Records each location and renders it for the current mode; in satellite mode it is only
     * stored, with its timestamp.
     */
    private void updateLocation(final Location loc) {
        // update location
        if (gmMode == GM_MODE_STATUS && tvLocation == null) {
            // In status mode tvLocation is null only before initialize binds it; the location is
            // then dropped without updating mLastLocTime.
            return;
        }
        // The location passes through Egm.wgs84ToSeaLevel before any field is read, so every
        // altitude below comes from it after that call.
        Egm.wgs84ToSeaLevel(loc);
        // This timestamp drives the 6000 ms fix window and the 10000 ms address throttle.
        mLastLocTime = SystemClock.elapsedRealtime();
        mLoc = loc;
        if (gmMode == GM_MODE_STATUS) {
            DateFormat tf;
            tf = DateFormat.getDateTimeInstance();
            String date = tf.format(mLoc.getTime());
            // Latitude and longitude keep 8 decimals; altitude, bearing, speed and accuracy keep
            // 5.
            String loctext =
                    round(mLoc.getLatitude(), 8) + " °" + "\n" +
                            round(mLoc.getLongitude(), 8) + " °" + "\n" +
                            round(mLoc.getAltitude(), 5) + " m" + "\n" +
                            round(mLoc.getBearing(), 5) + " °" + "\n" +
                            round(mLoc.getSpeed(), 5) + " m/sec" + "\n" +
                            round(mLoc.getAccuracy(), 5) + " m" + "\n" +
                            date;
            tvLocation.setText(loctext);
        }
        if (gmMode == GM_MODE_LOCATION) {
            // The map takes longitude first, then latitude, altitude and bearing.
            float [] track = {(float) mLoc.getLongitude(), (float) mLoc.getLatitude(),
                    (float) mLoc.getAltitude(), mLoc.getBearing()};
            mvMap.setValues(track);
            double ms = mLoc.getSpeed();
            // Example: 10 m/s gives 36.0 kmh, 22.4 mph and 19.4 kt after rounding to one decimal.
            double kmh = ms * 3.6;
            double mph = kmh * 0.6214;
            double kts = ms * 1.94384449244;
            String speed = round(kmh, 1) + " kmh" + "  |  " +
                    round(mph, 1) + " mph" + "  |  " +
                    round(kts, 1) + " kt";
            // After the speed, getAddress(false) geocodes again only if the time and distance
            // tests pass.
            tvSpeed.setText(speed);
            // update reverse geocoded address
            getAddress(false);
        }
    }

    /**
     * Counts the satellites of each constellation and sums their C/N0, then writes one row per
     * constellation; unknown constellation types are skipped.
     */
    private void updateGnssConnections() {
        // isAdded guards the getString calls below; without a snapshot the rows keep their text.
        if (!isAdded() || mStatus == null) {
            return;
        }
        // set fragment view text values
        String con_txt;
        int que;
        int gps = 0;
        int gal = 0;
        int glo = 0;
        int bei = 0;
        int irn = 0;
        int qzs = 0;
        int sba = 0;
        float gpsr = 0;
        float galr = 0;
        float glor = 0;
        float beir = 0;
        float irnr = 0;
        float qzsr = 0;
        float sbar = 0;
        int cnt = mStatus.getSatelliteCount();
        // que is the last index, so the loop visits each of the cnt entries once; with cnt 0 it
        // does not run.
        que = cnt - 1;
        for (int i = 0; i <= que; i++) {
            int con = mStatus.getConstellationType(i);
            switch (con) {
                case GnssStatus.CONSTELLATION_UNKNOWN:
                    break;
                case GnssStatus.CONSTELLATION_GPS:
                    gps++;
                    gpsr += mStatus.getCn0DbHz(i);
                    break;
                case GnssStatus.CONSTELLATION_SBAS:
                    sba++;
                    sbar += mStatus.getCn0DbHz(i);
                    break;
                case GnssStatus.CONSTELLATION_GLONASS:
                    glo++;
                    glor += mStatus.getCn0DbHz(i);
                    break;
                case GnssStatus.CONSTELLATION_QZSS:
                    qzs++;
                    qzsr += mStatus.getCn0DbHz(i);
                    break;
                case GnssStatus.CONSTELLATION_BEIDOU:
                    bei++;
                    beir += mStatus.getCn0DbHz(i);
                    break;
                case GnssStatus.CONSTELLATION_GALILEO:
                    gal++;
                    galr += mStatus.getCn0DbHz(i);
                    break;
                case GnssStatus.CONSTELLATION_IRNSS:
                    irn++;
                    irnr += mStatus.getCn0DbHz(i);
                    break;
            }
        }
        // Each row shows the none text for zero satellites. Otherwise it shows the count and, when
        // the summed C/N0 is positive, the average: three GPS satellites at 30, 25 and 20 dB-Hz
        // give 3 satellites, average 25.0.
        String nos = " " + getString(R.string.gm_cons_sat);
        String avg = ", " + getString(R.string.gm_cons_avg) + " ";
        String non = getString(R.string.gm_cons_non);
        // gps connection
        con_txt = gps == 0 ? non :
                gps + nos + (gpsr > 0 ? (avg + LibUtil.round((gpsr / gps), 1)) : "");
        tvGps.setText(con_txt);
        // glonass connection
        con_txt = glo == 0 ? non :
                glo + nos + (glor > 0 ? (avg + LibUtil.round((glor / glo), 1)) : "");
        tvGlo.setText(con_txt);
        // galileo connection
        con_txt = gal == 0 ? non :
                gal + nos + (galr > 0 ? (avg + LibUtil.round((galr / gal), 1)) : "");
        tvGal.setText(con_txt);
        // beidou connection
        con_txt = bei == 0 ? non :
                bei + nos + (beir > 0 ? (avg + LibUtil.round((beir / bei), 1)) : "");
        tvBei.setText(con_txt);
        // irnss connection
        con_txt = irn == 0 ? non :
                irn + nos + (irnr > 0 ? (avg + LibUtil.round((irnr / irn), 1)) : "");
        tvIrn.setText(con_txt);
        // qzss connection
        con_txt = qzs == 0 ? non :
                qzs + nos + (qzsr > 0 ? (avg + LibUtil.round((qzsr / qzs), 1)) : "");
        tvQzs.setText(con_txt);
        // sbas connection
        con_txt = sba == 0 ? non :
                sba + nos + (sbar > 0 ? (avg + LibUtil.round((sbar / sba), 1)) : "");
        tvSba.setText(con_txt);
    }

    /**
     * Any active network counts, whether or not it is connected; only a null result means none.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null;
    }

    /**
     * Great-circle distance in kilometres by the spherical law of cosines, with an Earth radius of
     * 6371 km. Example: two points 0.001 degrees of latitude apart on one meridian give about
     * 0.111 km, which passes the 0.1 km test in getAddress.
     */
    private double calcDist(double longitude1, double latitude1, double longitude2, double latitude2) {
        double radius = 6371;
        double rlat1 = Math.PI * latitude1/180;
        double rlat2 = Math.PI * latitude2/180;
        double theta = longitude2-longitude1;
        double rtheta = Math.PI * theta/180;
        double dist =
                Math.sin(rlat1) * Math.sin(rlat2) + Math.cos(rlat1) *
                        Math.cos(rlat2) * Math.cos(rtheta);
        dist = Math.acos(dist);
        return dist * radius;
    }

    /**
     * Fills tvMap in location mode with a no-network text, a no-fix or GPS-off text, or a new
     * reverse-geocoded address. It is called only from location-mode paths, the only mode that
     * binds tvMap.
     */
    private void getAddress(boolean reset) {
        Location reloc;
        if (!isNetworkAvailable()) {
            String maps = rString(R.string.gm_no_addrs);
            String none = rString(R.string.gm_no_iconn);
            String addr = maps + " " + none;
            tvMap.setText(addr);
        } else if (!mIsFix) {
            String maps = rString(R.string.gm_no_addrs);
            String none = mIsOn ? rString(R.string.gm_no_gpsfx) : rString(R.string.gm_no_gpspw);
            String addr = maps + " " + none;
            tvMap.setText(addr);
        } else if (mAddrLoc == null || (mLastLocTime - mLastAddrTime >= 10000) &&
                (reset || !(calcDist(mLoc.getLongitude(), mLoc.getLatitude(),
                        mAddrLoc.getLongitude(), mAddrLoc.getLatitude()) < 0.1))){
            // The test reads: no earlier address, or at least 10000 ms since the last lookup
            // together with reset or a distance not below 0.1 km. Example: last lookup at 50000
            // ms, location at 61000 ms, 0.2 km away, so a lookup runs; at 0.05 km it does not. The
            // timestamp and mAddrLoc change before the lookup, so a failed one waits for the next
            // window.
            mLastAddrTime = mLastLocTime;
            reloc = mLoc;
            mAddrLoc = reloc;
            // The error text is read here, on the UI thread, while the screen still holds its resources.
            final String failed = rString(R.string.gm_no_addrs) + " " + (mIsOn ? rString(R.string.gm_no_srvre) : rString(R.string.gm_no_gpspw));
            // The lookup blocks on the network, so it runs on a worker and only the text is set on the UI thread.
            new Thread() {
                public void run() {
                    String text;
                    try {
                        // At most one result is requested, in the default locale.
                        Geocoder gcd = new Geocoder(mActivity, Locale.getDefault());
                        List<Address> addrs = gcd.getFromLocation(reloc.getLatitude(), reloc.getLongitude(), 1);
                        // An empty result returns without posting, so tvMap keeps its previous
                        // text.
                        if (addrs.size() == 0) {
                            return;
                        }
                        // Each address line is followed by a comma, then come the locality and, if
                        // present, a comma and the postal code. Example: lines L1 and L2, locality
                        // T and code 123 give L1,L2,T,123.
                        StringBuilder k = new StringBuilder();
                        for (int i = 0; i < addrs.size(); i++) {
                            int n;
                            Address a = addrs.get(i);
                            n = a.getMaxAddressLineIndex();
                            for (int s = 0; s <= n; s++) {
                                k.append(a.getAddressLine(s));
                                k.append(",");
                            }
                            k.append(a.getLocality());
                            String code = a.getPostalCode();
                            if (code != null) {
                                k.append(",");
                                k.append(code);
                            }
                        }
                        text = k.toString();
                    } catch (Exception e) {
                        // Any failure of the lookup shows the text prepared before the thread
                        // started.
                        text = failed;
                    }
                    final String shown = text;
                    // The view is changed only on the UI thread, through post.
                    tvMap.post(new Runnable() {
                        public void run() {
                            tvMap.setText(shown);
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Needs a GPS receiver and fine location permission, otherwise nothing is registered. Status
     * callbacks are delivered on the main looper because they write views directly. After
     * registering, a satellite or stopped event paints the current state at once, depending on
     * whether the provider is enabled.
     */
    public void registerListeners() {
        if (!mHasGPSDevice || !ActivityPerm.checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        LocationManagerCompat.registerGnssStatusCallback(
                mLocationManager, mStatusCallback, new Handler(Looper.getMainLooper()));
        // A forced fix asks for updates with a zero time interval; forceFix re-registers so that
        // the new interval applies.
        if (mForceFix) {
            // force fix without intervals
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0,
                    GPS_DIST_INTERVAL, mLocationListener);
        } else {
            // register with update intervals
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, GPS_TIME_INTERVAL,
                    GPS_DIST_INTERVAL, mLocationListener);
        }
        // register sensor orientation manager
        if (gmMode == GM_MODE_SATELLITES) {
            // register sensors
            if (mOrientationSensor != null) {
                // The sensor is registered only in satellite mode, where initialize looked it up;
                // without one, the sky view gets no orientation values.
                mSensorManager.registerListener(
                        seListener, mOrientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        // update location provider
        updateStatusEvent(getGpsStatus() ? GPS_EVENT_SATELLITE : GPS_EVENT_STOPPED);
    }

    /**
     * Uses the same guard as registerListeners, so a fragment that never registered skips removal
     * too. The sensor listener is removed only if an orientation sensor was found.
     */
    public void unregisterListeners() {
        if (!mHasGPSDevice || !ActivityPerm.checkPermission(mActivity,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        LocationManagerCompat.unregisterGnssStatusCallback(mLocationManager, mStatusCallback);
        mLocationManager.removeUpdates(mLocationListener);
        // unregister sensors
        if (mSensorManager != null) {
            if (mOrientationSensor != null) {
                mSensorManager.unregisterListener(seListener);
            }
        }
    }

    // gps data listener

    private final GnssStatusCompat.Callback mStatusCallback = new GnssStatusCompat.Callback() {
        @Override
        public void onStarted() {
            super.onStarted();
            // Each callback maps to one event code for updateStatusEvent.
            updateStatusEvent(GPS_EVENT_STARTED);
        }

        @Override
        public void onStopped() {
            super.onStopped();
            updateStatusEvent(GPS_EVENT_STOPPED);
        }

        @Override
        public void onFirstFix(int ttffMillis) {
            super.onFirstFix(ttffMillis);
            updateStatusEvent(GPS_EVENT_FIRST_FIX);
        }

        @Override
        public void onSatelliteStatusChanged(@NonNull GnssStatusCompat status) {
            super.onSatelliteStatusChanged(status);
            // update satellite status
            mStatus = status;
            // mStatus is set before the update, so the counts and views use this snapshot.
            updateStatusEvent(GPS_EVENT_SATELLITE);
        }
    };

    private final LocationListener mLocationListener = new LocationListener() {

        // Every GPS location goes to updateLocation; provider switches show up as satellite or
        // stopped events.
        public void onLocationChanged(final Location location) {
            // update gps location
            updateLocation(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            // do nothing
        }

        public void onProviderEnabled(String provider) {
            // receive satellite infos
            updateStatusEvent(GPS_EVENT_SATELLITE);
        }

        public void onProviderDisabled(String provider) {
            // stop show status info
            updateStatusEvent(GPS_EVENT_STOPPED);
        }

    };

    // sensor manager

    private final SensorEventListener seListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // changed orientation values
            try {
                // Only orientation events are handled; the array is reused for each reading and
                // passed with the snapshot to the sky view. Any exception, such as from an unbound
                // view, is dropped.
                if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                    // get orientation values
                    if (mOrientation == null) {
                        mOrientation = new float[3];
                    }
                    mOrientation[0] = event.values[SensorManager.DATA_X];
                    mOrientation[1] = event.values[SensorManager.DATA_Y];
                    mOrientation[2] = event.values[SensorManager.DATA_Z];
                    svSat.setValues(mStatus, mOrientation);
                }
            } catch (Exception ignored) {
            }
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private void locationSettings() {
        // show location source settings screen
        try {
            // Opens the system location settings; any exception from starting it, such as no
            // handling activity, is dropped.
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (Exception ignored) {
        }
    }

    // callback method for click event at orientation mode

    private final SensorSatView.OnSatSelectedListener sListener = new SensorSatView.OnSatSelectedListener() {
        @Override
        public void satSelected(SensorSatView satview, int index) {
            // check for null quantities
            if (gmMode != GM_MODE_SATELLITES || mStatus == null) {
                // Details appear only in satellite mode, with a snapshot and an index inside it;
                // otherwise the texts stay as they were.
                return;
            }
            if (index < mStatus.getSatelliteCount()) {
                float cn0 = mStatus.getCn0DbHz(index);
                int svid = mStatus.getSvid(index);
                String id = "Satellite ID: " + svid + "-" +
                        getSatelliteConstellation(mStatus.getConstellationType(index));
                String az = mStatus.getAzimuthDegrees(index) + " °";
                String el = mStatus.getElevationDegrees(index) + " °";
                // Signal bands: below 15 weak, below 25 average, below 30 good, otherwise
                // excellent. Example: 27.5 dB-Hz shows as good.
                String ss =
                        cn0 + " (" +
                                (cn0 < 15 ? "weak" :
                                (cn0 < 25 ? "average" :
                                (cn0 < 30 ? "good" :
                                            "excellent")))
                                + ")";
                // The used-in-fix, almanac and ephemeris flags print as true or false, each on its
                // own line after azimuth, elevation and signal.
                String irf = mStatus.usedInFix(index) + "";
                String ial = mStatus.hasAlmanacData(index) + "";
                String ieph = mStatus.hasEphemerisData(index) + "";
                String nfo =
                        az + "\n" + el + "\n" +
                                ss + "\n" +
                                irf + "\n" + ial + "\n" + ieph;
                tvSatID.setText(id);
                tvSatInfo.setText(nfo);
            }
        }
    };

    private double round(double value, int place) {
        double power = Math.pow(10, place);
        // Rounds to the nearest value at the given decimals through Math.round. Example: 3.14159
        // at 1 place gives 31.4159, rounded to 31, then 3.1.
        return Math.round(value * power) / power;
    }

    private String getSatelliteConstellation(int sat) {
        // Unlisted constellation types keep the unknown label.
        String con = rString(R.string.gm_cons_nkn);
        switch (sat) {
            case GnssStatus.CONSTELLATION_GPS:
                con = rString(R.string.gm_cons_gps);
                break;
            case GnssStatus.CONSTELLATION_SBAS:
                con = rString(R.string.gm_cons_sba);
                break;
            case GnssStatus.CONSTELLATION_GLONASS:
                con = rString(R.string.gm_cons_glo);
                break;
            case GnssStatus.CONSTELLATION_QZSS:
                con = rString(R.string.gm_cons_qzs);
                break;
            case GnssStatus.CONSTELLATION_BEIDOU:
                con = rString(R.string.gm_cons_bei);
                break;
            case GnssStatus.CONSTELLATION_GALILEO:
                con = rString(R.string.gm_cons_gal);
                break;
            case GnssStatus.CONSTELLATION_IRNSS:
                con = rString(R.string.gm_cons_irn);
                break;
        }
        return con;
    }

    private void forceFix() {
        // Starts a forced fix only when neither a forced nor a real fix exists and GPS is on,
        // re-registering the listeners so the zero interval applies. With a fix already present, a
        // message says so. Every other path clears the flag and rebuilds the menu so the icon
        // reverts.
        if (!mForceFix && !mIsFix && getGpsStatus()) {
            // request a gps fix (without location listener time/distance interval)
            mForceFix = true;
            unregisterListeners();
            registerListeners();
            mActivity.invalidateOptionsMenu();
            return;
        } else if (!mForceFix && mIsFix) {
            // fix already acquired
            LibUtil.showMessage(mActivity, R.string.gm_fix_alrd, R.string.message);
        }
        // reset after stop fix
        if (mForceFix) {
            mForceFix = false;
        }
        mActivity.invalidateOptionsMenu();
    }

    // init helper

    public void showInfoHelp() {
        // Opens InfoActivity with 6 as the INDEX extra.
        Intent intent = new Intent(mActivity,InfoActivity.class);
        intent.putExtra("INDEX", 6);
        startActivity(intent);
    }

    // object methods

    private String rString(int resource) {
        // Resources are read only while the fragment is added; otherwise null is returned.
        return isAdded() ? mActivity.getResources().getString(resource) : null;
    }
}
