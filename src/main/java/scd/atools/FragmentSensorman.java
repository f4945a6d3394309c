/*
 * Shows live Android sensor readings in one of four modes chosen by an argument: a list of the
 * sensors the device reports, or a compass, magnetic field or accelerometer view drawn by a
 * SensorView. Once the host activity is attached, onActivityCreated fetches preferences and the
 * SensorManager. initialize then binds the views for the mode, and loadData picks and registers
 * the sensor on the main thread. One shared SensorEventListener writes each event into the value
 * text views and the graph. Listeners are dropped in onPause and onDestroy and registered again in
 * onResume, on an item click or on the reset action; clicks and reset are ignored while busy is
 * set.
 */
package scd.atools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host must be ActivityMain, because the fragment drives its toolbar, title and options menu
 * through that type.
 */
public class FragmentSensorman extends Fragment {

    /**
     * Argument key under which newInstance stores the mode. initialize reads it back with getInt,
     * so a missing key yields 0, which is SA_MODE_SENSORS.
     */
    public static final String  SA_ARG_MODE      = "SA_ARG_MODE";

    /**
     * Mode values. Each one selects a layout and SensorView in initialize and a sensor setup in
     * loadData; any other value leaves the title null and registers no sensor.
     */
    public static final int     SA_MODE_SENSORS  = 0;
    public static final int     SA_MODE_COMPASS  = 1;
    public static final int     SA_MODE_MAGNETIC = 2;
    public static final int     SA_MODE_ACCELER  = 3;




    /**
     * Puts the mode in the fragment arguments, which the framework keeps when it recreates the
     * fragment; for example, newInstance(SA_MODE_COMPASS) opens the compass view.
     */
    public static FragmentSensorman newInstance(int saMode) {
        FragmentSensorman fragment = new FragmentSensorman();

        Bundle args = new Bundle();
        args.putInt(SA_ARG_MODE, saMode);

        fragment.setArguments(args);

        return fragment;
    }


    /**
     * Root view from onCreateView. initialize finds every child view through it, so initialize
     * must run after onCreateView.
     */
    private View                  mRootView;
    /**
     * Set in onAttach; the cast there requires the host to be ActivityMain.
     */
    private ActivityMain activityMain;

    private SharedPreferences     prefs;

    /**
     * Mode read from the arguments in initialize; the listener, the menu and loadData all branch
     * on it.
     */
    private int                   saMode;

    /**
     * Labels for the four value slots. showSensorInfo rewrites them for each sensor type, with
     * slot 1 always meaning accuracy.
     */
    private TextView              tvLabel0;
    private TextView              tvLabel1;
    private TextView              tvLabel2;
    private TextView              tvLabel3;

    /**
     * Value slots: 0, 2 and 3 receive the three event values and 1 receives accuracy.
     * resetValueViews puts dashes in all four.
     */
    private TextView              tvValue0;
    private TextView              tvValue1;
    private TextView              tvValue2;
    private TextView              tvValue3;

    /**
     * tvSensorID shows the sensor name or a no-sensor message; tvSensorInfo shows four lines with
     * power, range, resolution and vendor/version.
     */
    private TextView              tvSensorID;
    private TextView              tvSensorInfo;

    /**
     * Container for the current mode, switched to visible in initialize.
     */
    private LinearLayout          layout;

    /**
     * Sensor list used only in SA_MODE_SENSORS. mItemList backs the adapter and each item's tag
     * holds its Sensor; in the graph modes these fields stay null.
     */
    private RecyclerView          mRecyclerView;
    private RecyclerAdapter mRecyclerAdapter;
    private List<RecyclerItem>    mItemList;

    private SensorManager         sensorManager;
    /**
     * sensor0 is the sensor on display. sensor1 is set only in accelerometer mode, for
     * orientation, and onResume registers whichever of the two is non-null.
     */
    private Sensor                sensor0, sensor1;
    /**
     * Graph for the three non-list modes; it is null in list mode, and the listener checks for
     * that before drawing.
     */
    private SensorView            svGraph;

    /**
     * Latest reading for each graphed sensor type. The listener writes it even when the mode does
     * not display that type, so accelerometer mode keeps orientation current while showing only
     * acceleration.
     */
    private float[]               orientation   = new float[] { 0, 0, 0 };
    private float[]               magnetic      = new float[] { 0, 0, 0 };
    private float[]               gravity       = new float[] { 0, 0, 0 };




    /**
     * One listener is shared by every registration, so a single unregisterListener call stops all
     * sensors of this fragment.
     */
    public final SensorEventListener mListener      = new SensorEventListener() {


        @Override
        public void onSensorChanged(SensorEvent event) {

            // The try swallows any exception, for example an index error when a sensor delivers
            // fewer than three values, so such an event can leave the slots partly updated.
            try {
                // The three graphed types copy their values into their array first. In list mode
                // any type is shown; in a graph mode only the matching type reaches the views, so
                // in accelerometer mode an orientation event only updates orientation.
                int t = event.sensor.getType();

                if (t == Sensor.TYPE_ORIENTATION) {
                    orientation[0] = event.values[0];
                    orientation[1] = event.values[1];
                    orientation[2] = event.values[2];


                    // Orientation events show in list or compass mode, and only compass mode feeds
                    // them to the graph.
                    if (saMode == SA_MODE_SENSORS || saMode == SA_MODE_COMPASS) {
                        tvValue0.setText(""+orientation[0]);
                        tvValue2.setText(""+orientation[1]);
                        tvValue3.setText(""+orientation[2]);

                        if (saMode == SA_MODE_COMPASS && svGraph != null) {
                            svGraph.setValues(orientation);
                        }
                    }
                }
                else if (t == Sensor.TYPE_MAGNETIC_FIELD) {
                    magnetic[0] = event.values[0];
                    magnetic[1] = event.values[1];
                    magnetic[2] = event.values[2];


                    if (saMode == SA_MODE_SENSORS || saMode == SA_MODE_MAGNETIC) {
                        tvValue0.setText(""+magnetic[0]);
                        tvValue2.setText(""+magnetic[1]);
                        tvValue3.setText(""+magnetic[2]);

                        if (saMode == SA_MODE_MAGNETIC && svGraph != null) {
                            svGraph.setValues(magnetic);
                        }
                    }
                }
                else if (t == Sensor.TYPE_ACCELEROMETER) {
                    gravity[0] = event.values[0];
                    gravity[1] = event.values[1];
                    gravity[2] = event.values[2];


                    if (saMode == SA_MODE_SENSORS || saMode == SA_MODE_ACCELER) {
                        // The text comes straight from event.values, which holds the same numbers
                        // just copied into gravity.
                        tvValue0.setText(""+event.values[0]);
                        tvValue2.setText(""+event.values[1]);
                        tvValue3.setText(""+event.values[2]);

                        if (saMode == SA_MODE_ACCELER && svGraph != null) {
                            svGraph.setValues(gravity);
                        }
                    }
                }
                else {
                    // Other types arrive only in list mode, where the picked sensor can be of any
                    // type; all three slots are written.
                    tvValue0.setText(""+event.values[0]);
                    tvValue2.setText(""+event.values[1]);
                    tvValue3.setText(""+event.values[2]);
                }
            }
            catch (Exception e) { }
        }


        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Accuracy goes to slot 1 for any sensor in list mode, otherwise only for the type the
            // mode displays. The null check skips calls that arrive before initialize has bound
            // the views.
            if (tvValue1 != null) {
                int t = sensor.getType();
                if (saMode == SA_MODE_SENSORS ||
                    saMode == SA_MODE_COMPASS  && t == Sensor.TYPE_ORIENTATION ||
                    saMode == SA_MODE_MAGNETIC && t == Sensor.TYPE_MAGNETIC_FIELD ||
                    saMode == SA_MODE_ACCELER  && t == Sensor.TYPE_ACCELEROMETER) {
                    tvValue1.setText("" + accuracy);
                }
            }
        }
    };

    /**
     * Set while onPostExecute rebuilds the sensor setup; item clicks and the reset action do
     * nothing while it is true.
     */
    private boolean               busy          = false;

    /**
     * Every change to the adapter data invalidates the host's options menu.
     */
    private RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            activityMain.invalidateOptionsMenu();
        }
    };

    /**
     * Switches to the clicked item's sensor. It unregisters everything first so only one sensor
     * feeds the views, clears the slots and then registers the item's Sensor. A null tag leaves
     * sensorType at -1, which showSensorInfo handles as an unknown type.
     */
    protected RecyclerAdapter.OnItemClickListener recyclerItemClickListener = new RecyclerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (!busy) {
                FragmentSensorman.this.sensorManager.unregisterListener(mListener);
    
                RecyclerItem item = mItemList.get(position);
                sensor0 = (Sensor) item.getTag();
    
                int sensorType = -1;
                resetValueViews();
                if (sensor0 != null) {
                    FragmentSensorman.this.sensorManager.registerListener(mListener, sensor0, SensorManager.SENSOR_DELAY_NORMAL);
                    sensorType = sensor0.getType();
                }
                showSensorInfo(sensorType);
            }
        }
    };




    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activityMain = (ActivityMain) activity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_sensorman, container, false);
        return mRootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Preferences and the SensorManager must exist before initialize, because initialize reads
        // the AT_root flag and loadData uses the manager.
        prefs = activityMain.getSharedPreferences("AT_preferences", Context.MODE_PRIVATE);
        sensorManager = (SensorManager) activityMain.getSystemService(Context.SENSOR_SERVICE);

        this.initialize();
        this.setHasOptionsMenu(true);
    }



    /**
     * Resets the host chrome, reads the mode, binds the shared views and then the container for
     * the mode, sets the title and starts loadData. The views must be bound first because
     * loadData's result handler writes into them.
     */
    public void initialize() {
        activityMain.expandToolbar();
        activityMain.hideSearchbox();
        activityMain.collapseFabMenu();
        activityMain.hideFabMenu();
        activityMain.hideFabSingle();
        activityMain.hideBottomBar();
        activityMain.allowToolbarScroll(false);

        Bundle arguments = getArguments();
        saMode = arguments.getInt(SA_ARG_MODE);

        String title = null;


        tvLabel0 = (TextView) mRootView.findViewById(R.id.sensorman_label0);
        tvLabel1 = (TextView) mRootView.findViewById(R.id.sensorman_label1);
        tvLabel2 = (TextView) mRootView.findViewById(R.id.sensorman_label2);
        tvLabel3 = (TextView) mRootView.findViewById(R.id.sensorman_label3);

        tvValue0 = (TextView) mRootView.findViewById(R.id.sensorman_value0);
        tvValue1 = (TextView) mRootView.findViewById(R.id.sensorman_value1);
        tvValue2 = (TextView) mRootView.findViewById(R.id.sensorman_value2);
        tvValue3 = (TextView) mRootView.findViewById(R.id.sensorman_value3);

        tvSensorID   = (TextView) mRootView.findViewById(R.id.sensorman_sensorid);
        tvSensorInfo = (TextView) mRootView.findViewById(R.id.sensorman_sensorinfo);

        // Only list mode creates the adapter and item list; the graph modes bind just their
        // SensorView.
        switch (saMode) {
            case SA_MODE_SENSORS:
                title = rString(R.string.sa_title_sl);

                layout = (LinearLayout) mRootView.findViewById(R.id.sensorman_sensor_list_layout);
                layout.setVisibility(View.VISIBLE);

                mItemList = new ArrayList<RecyclerItem>();
                mRecyclerAdapter = new RecyclerAdapter(mItemList);
                // The observer invalidates the options menu on every notifyDataSetChanged.
                mRecyclerAdapter.registerAdapterDataObserver(adapterDataObserver);
                mRecyclerAdapter.setOnItemClickListener(recyclerItemClickListener);

                mRecyclerView = (RecyclerView) layout.findViewById(R.id.sensorman_sensor_list);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(activityMain));
                mRecyclerView.setAdapter(mRecyclerAdapter);
                break;

            case SA_MODE_COMPASS:
                title = rString(R.string.sa_title_cp);

                layout = (LinearLayout) mRootView.findViewById(R.id.sensorman_compass_layout);
                layout.setVisibility(View.VISIBLE);

                svGraph = (SensorView) layout.findViewById(R.id.sensorman_compass);
                break;

            case SA_MODE_MAGNETIC:
                title = rString(R.string.sa_title_mf);

                layout = (LinearLayout) mRootView.findViewById(R.id.sensorman_magneticfield_layout);
                layout.setVisibility(View.VISIBLE);

                svGraph = (SensorView) layout.findViewById(R.id.sensorman_magneticfield);
                break;

            case SA_MODE_ACCELER:
                title = rString(R.string.sa_title_ac);

                layout = (LinearLayout) mRootView.findViewById(R.id.sensorman_accelerometer_layout);
                layout.setVisibility(View.VISIBLE);

                svGraph = (SensorView) layout.findViewById(R.id.sensorman_accelerometer);
                break;
        }

        // Show title
        this.setTitle(title);
        // Passes the stored AT_root preference, false by default, to Mtd.open before the data load
        // starts.
        Mtd.open(prefs.getBoolean("AT_root", false));
        loadData();
    }


    @Override
    public void onDestroy() {
        // Unregisters the listener so the SensorManager stops calling into the fragment once it is
        // destroyed.
        close();
        super.onDestroy();
    }

    /**
     * Returns true in every case; unregistering the shared listener stops each sensor this
     * fragment registered.
     */
    public boolean close() {
        if (mListener != null) {
            sensorManager.unregisterListener(mListener);
        }

        return true;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Restores the registrations dropped in onPause. Before loadData's result has run, both
        // fields are null and nothing is registered here.
        if (sensor0 != null) {
            sensorManager.registerListener(mListener, sensor0, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (sensor1 != null) {
            sensorManager.registerListener(mListener, sensor1, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mListener != null) {
            sensorManager.unregisterListener(mListener);
        }
    }


    /**
     * Both landscape and portrait rebuild the options menu; other orientation values leave it
     * alone.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activityMain.invalidateOptionsMenu();
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            activityMain.invalidateOptionsMenu();
        }
    }

    public void setTitle(String title) {
        activityMain.setTitle(title);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int menuResId = R.menu.menu_sensorman;
        inflater.inflate(menuResId, menu);
    }

    /**
     * Reset is always offered and Calibrate only in compass mode; the findItem calls rely on
     * menu_sensorman containing both items.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.action_reset);
        item.setVisible(true);

        item = menu.findItem(R.id.action_calibrate);
        item.setVisible(saMode == SA_MODE_COMPASS);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Ids not handled here go to the base implementation, and its result is returned.
        switch (item.getItemId()) {

            case R.id.action_reset: {
                resetSensorListener();
                break;
            }

            case R.id.action_calibrate: {
                FragmentSensorman.calibrateCompass(activityMain);
                break;
            }

            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }

    /**
     * doInBackground does no sensor work and only returns the done string. The real setup runs in
     * onPostExecute on the main thread, after the current lifecycle callback has finished.
     */
    private void loadData() {

        AsyncTask<Void, RecyclerItem, String> at = new AsyncTask<Void, RecyclerItem, String>() {

            @Override
            protected String doInBackground(Void... params) {
                return rString(R.string.done);
            }

            @Override
            protected void onProgressUpdate(RecyclerItem... progress) {
                if (isAdded()) {
                    RecyclerItem item = progress[0];
                    mItemList.add(item);
                    mRecyclerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // A fragment detached in the meantime has no resources to read, so the result is
                // dropped.
                if (!isAdded()) {
                    return;
                }

                if (!busy) {
                    // busy stays raised for the whole setup, so clicks and resets are ignored
                    // until it ends.
                    busy = true;
                    switch (saMode) {

                        case SA_MODE_SENSORS: {
                            // List mode drops any old registration, rebuilds the items from every
                            // sensor the manager reports and then selects the first one by
                            // default.
                            sensorManager.unregisterListener(mListener);

                            mItemList.clear();
                            resetValueViews();

                            List<Sensor> sl = sensorManager.getSensorList(Sensor.TYPE_ALL);

                            RecyclerItem item;
                            // A single icon drawable is shared by all items.
                            Drawable srIcon = rDrawable(R.drawable.ima_sensors);

                            for (Sensor sr : sl) {
                                item = null;
                                // An item whose construction throws is skipped, and the remaining
                                // sensors are still listed.
                                try {
                                    item = new RecyclerItem(srIcon, sr.getName(), null);
                                    item.setTag(sr);
                                } catch (Exception e) {
                                    /**/
                                }
                                if (item != null) {
                                    mItemList.add(item);
                                    item.setMenu(false);
                                }
                            }

                            // An empty list leaves sensor0 as it was and shows the no-information
                            // text instead of registering.
                            if (mItemList.size() <= 0) {
                                tvSensorID.setText(rString(R.string.sa_no_sninf));
                            }
                            else {
                                sensor0 = (Sensor) mItemList.get(0).getTag();
                                sensorManager.registerListener(mListener, sensor0, SensorManager.SENSOR_DELAY_NORMAL);
                                showSensorInfo(sensor0.getType());
                            }

                            mRecyclerAdapter.notifyDataSetChanged();
                            // The title carries the count, so eight sensors append [8] to the list
                            // title.
                            FragmentSensorman.this.setTitle(rString(R.string.sa_title_sl) + " [" + mItemList.size() + "]");
                            break;
                        }

                        // Each graph mode follows one pattern: set the SensorView type, take the
                        // default sensor of that type, register it if present, and show the info
                        // either way so that a missing sensor is reported.
                        case SA_MODE_COMPASS: {
                            sensorManager.unregisterListener(mListener);
                            resetValueViews();

                            svGraph.setType(Sensor.TYPE_ORIENTATION);

                            sensor0 = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                            if (sensor0 != null) {
                                sensorManager.registerListener(mListener, sensor0, SensorManager.SENSOR_DELAY_NORMAL);
                            }
                            showSensorInfo(Sensor.TYPE_ORIENTATION);
                            FragmentSensorman.this.setTitle(rString(R.string.sa_title_cp));
                            break;
                        }

                        case SA_MODE_MAGNETIC: {
                            sensorManager.unregisterListener(mListener);
                            resetValueViews();

                            svGraph.setType(Sensor.TYPE_MAGNETIC_FIELD);

                            sensor0 = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                            if (sensor0 != null) {
                                sensorManager.registerListener(mListener, sensor0, SensorManager.SENSOR_DELAY_NORMAL);
                            }
                            showSensorInfo(Sensor.TYPE_MAGNETIC_FIELD);
                            FragmentSensorman.this.setTitle(rString(R.string.sa_title_mf));
                            break;
                        }

                        case SA_MODE_ACCELER: {
                            sensorManager.unregisterListener(mListener);
                            resetValueViews();

                            svGraph.setType(Sensor.TYPE_ACCELEROMETER);

                            sensor0 = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                            // Accelerometer mode also listens to orientation. The listener's
                            // display conditions exclude those events, so they only update the
                            // orientation array.
                            sensor1 = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

                            if (sensor0 != null) {
                                sensorManager.registerListener(mListener, sensor0, SensorManager.SENSOR_DELAY_NORMAL);
                            }
                            if (sensor1 != null) {
                                sensorManager.registerListener(mListener, sensor1, SensorManager.SENSOR_DELAY_NORMAL);
                            }
                            showSensorInfo(Sensor.TYPE_ACCELEROMETER);
                            FragmentSensorman.this.setTitle(rString(R.string.sa_title_ac));
                            break;
                        }
                    }

                    // A message box appears only when the result is non-empty and differs from the
                    // done string.
                    if (!result.equals(rString(R.string.done)) && result.length() > 0) {
                        Utils.showMessage(activityMain, result, rString(R.string.sa_title));
                    }

                    busy = false;
                }
            }

        };

        try {
            at.execute();
        }
        catch (Exception e) { /**/ }
    }

    /*
     * Clear the displayed values, then re-register the sensors after a short pause.
     */

    private void resetSensorListener() {
        // Unregisters at once. A worker thread then posts message 0 to clear the views and zero
        // the graph, sleeps 500 ms and posts message 1 to register again.
        if (!busy) {
            sensorManager.unregisterListener(mListener);

            // The Handler binds to the thread that creates it, here the main thread because this
            // runs from a menu action, so both messages run on the thread that owns the views.
            final Handler h = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        resetValueViews();
                        if (svGraph != null) {
                            svGraph.setValues(new float[] { 0, 0, 0 });
                        }
                    }
                    if (msg.what == 1) {
                        // If the fragment paused during the 500 ms gap, registration is skipped
                        // and onResume restores it later.
                        if (!isResumed()) return;
                        if (sensor0 != null && saMode != SA_MODE_SENSORS) {
                            // Outside list mode the sensor is re-resolved as the default of its
                            // type. In list mode the sensor picked from the list is kept.
                            sensor0 = sensorManager.getDefaultSensor(sensor0.getType());
                        }
                        if (sensor0 != null) {
                            sensorManager.registerListener(mListener, sensor0, SensorManager.SENSOR_DELAY_NORMAL);
                            showSensorInfo(sensor0.getType());
                        }
                        // sensor1 is looked up again as the default of its type, but it is
                        // registered only in accelerometer mode.
                        if (sensor1 != null) {
                            sensor1 = sensorManager.getDefaultSensor(sensor1.getType());
                        }
                        if (sensor1 != null && saMode == SA_MODE_ACCELER) {
                            sensorManager.registerListener(mListener, sensor1, SensorManager.SENSOR_DELAY_NORMAL);
                        }
                    }
                }
            };
            Thread t = new Thread() {
                @Override
                public void run() {
                    h.sendEmptyMessage(0);
                    // An interrupted sleep just posts message 1 early.
                    try { Thread.sleep(500); } catch (Exception e) { }
                    h.sendEmptyMessage(1);
                }
            };
            t.start();
        }
    }



    /*
     * Monitor a sensor and display captured values and parameters.
     */

	private void showSensorInfo(int sensorType) {

        String[] labels;
        String srid;
        String unit;

        // Chooses the slot labels, the type name for the no-sensor text and the unit shown after
        // the maximum range. Slot 1 is always accuracy and unused slots read void; unknown types,
        // including -1, get generic labels with no name and no unit.
        switch (sensorType) {
            case Sensor.TYPE_ACCELEROMETER:
                labels = new String[] { "x-axis", "accuracy", "y-axis", "z-axis" };
                srid = "ACCELEROMETER ";
                unit = " m/s^2";
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                labels = new String[] { "x-axis", "accuracy", "y-axis", "z-axis" };
                srid = "MAGNETIC FIELD ";
                unit = " micro-Tesla (uT)";
                break;
            case Sensor.TYPE_ORIENTATION:
                labels = new String[] { "azimuth", "accuracy", "pitch", "roll" };
                srid = "ORIENTATION ";
                unit = " \u00ef\u00bf\u00bd";
                break;
            case Sensor.TYPE_GYROSCOPE:
                labels = new String[] { "x-axis", "accuracy", "y-axis", "z-axis" };
                srid = "GYROSCOPE ";
                unit = " rad/sec";
                break;
            case Sensor.TYPE_LIGHT:
                labels = new String[] { "value", "accuracy", "void", "void" };
                srid = "LIGHT ";
                unit = " lux units (SI)";
                break;
            case Sensor.TYPE_PRESSURE:
                labels = new String[] { "value", "accuracy", "void", "void" };
                srid = "PRESSURE ";
                unit = " hPa";
                break;
            case Sensor.TYPE_PROXIMITY:
                labels = new String[] { "distance", "accuracy", "void", "void" };
                srid = "PROXIMITY ";
                unit = " cm";
                break;
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                labels = new String[] { "temp", "accuracy", "void", "void" };
                srid = "TEMPERATURE ";
                unit = " \u00ef\u00bf\u00bdC";
                break;
            default:
                labels = new String[] { "value", "accuracy", "value(2)", "value(3)" };
                srid = "";
                unit = "";
                break;
        }

        tvLabel0.setText(labels[0]);
        tvLabel1.setText(labels[1]);
        tvLabel2.setText(labels[2]);
        tvLabel3.setText(labels[3]);

        // Catalog the sensor being monitored

        Sensor sr = sensorManager.getDefaultSensor(sensorType);
        
        // Whether a sensor exists is judged by the default sensor of the type, but the details
        // come from sensor0, which in list mode is the picked sensor and need not be that default.
        if (sr == null) {
            tvSensorID.setText(srid + rString(R.string.sa_no_sensr));
        }
        else {
            tvSensorID.setText(sensor0.getName());

            // Writes four lines that match the four-dash placeholder from resetValueViews: power
            // in mA, maximum range with unit, resolution, then vendor and version.
            tvSensorInfo.setText(
                    sensor0.getPower() + " mA\n" +
                    sensor0.getMaximumRange() + unit + "\n" +
                    sensor0.getResolution() + "\n" +
                    sensor0.getVendor() + " " + sensor0.getVersion());
        }
    }

    private void resetValueViews() {
        // Four dash lines, one for each line of sensor info.
        tvSensorInfo.setText("--\n--\n--\n--");
        tvValue0.setText("--");
        tvValue1.setText("--");
        tvValue2.setText("--");
        tvValue3.setText("--");
    }

    /**
     * Static, so any Context can open the calibration screen; the ToolID extra names the tool to
     * that activity.
     */
    public static void calibrateCompass(Context ctx) {
        Intent i = new Intent(ctx, ActivitySensormanCalibrate.class);
        i.putExtra("ToolID", "Sensor Analyzer");
        ctx.startActivity(i);
    }

    
    
    // Resource methods
    private String rString(int resId) {
        // Returns null while the fragment is not added instead of reading the host's resources.
        // onPostExecute checks isAdded first, so its calls get real strings.
        return isAdded() ? activityMain.getResources().getString(resId) : null;
    }

    /**
     * Follows the same rule for drawables, going through ContextCompat so the drawable also
     * resolves on older API levels.
     */
    private Drawable rDrawable(int resId) {
        return isAdded() ? ContextCompat.getDrawable(activityMain, resId) : null;
    }
    
    
}
