/*
 * Shows live Android sensor readings in one of six modes: a list of every device sensor, or a
 * single compass, magnetic-field, accelerometer, bubble-level or pressure screen with a ring
 * graph. Setup runs from onActivityCreated through initialize, which reads the mode from the
 * fragment arguments, reveals that mode's layout and calls loadData. A background thread then
 * posts to LoadDataHandler, which on the main thread picks sensor0, registers mListener and fills
 * the labels through showSensorInfo. mListener copies each event into a per-type array, writes the
 * value text views and feeds svGraph. onPause and onDestroy unregister the listener, onResume
 * registers it again, and the reset action pauses readings for half a second through
 * ResetSensorListenerHandler.
 */
package scd.atools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SensorFragment extends Fragment {

	public static final String FRAGMENT_TAG = "SENSOR";

	/**
	 * Mode values are stored in the arguments and matched in several switch statements and in the
	 * listener.
	 */
	public static final String SA_ARG_MODE = "SA_ARG_MODE";
	/**
	 * Mode 0 is the sensor list; modes 1 to 5 each watch one sensor type. ACCELER and LEVEL share
	 * the accelerometer and differ only in whether svGraph draws a bubble level.
	 */
	public static final int SA_MODE_SENSORS = 0;
	public static final int SA_MODE_COMPASS = 1;
	public static final int SA_MODE_MAGNETIC = 2;
	public static final int SA_MODE_ACCELER = 3;
	public static final int SA_MODE_LEVEL = 4;
	public static final int SA_MODE_PRESSURE = 5;

	private MainActivity mActivity;
	private View mRootView;
	private SharedPreferences mPrefs;
	private SensorManager sensorManager;
	/**
	 * sensor0 is the sensor currently fed to mListener: the default sensor of the mode's type, or
	 * in list mode the row the user last tapped. onResume and the reset handler register it again
	 * after the listener was dropped.
	 */
	private Sensor sensor0;
	/**
	 * sensor1 is an optional second sensor; onResume and the reset handler register it only when
	 * it is non-null.
	 */
	private Sensor sensor1;
	/**
	 * The four arrays keep the latest three readings per sensor type. They are final and reused,
	 * so svGraph.setValues gets the same array on every event.
	 */
	private final float[] orientation = new float[]{0, 0, 0};
	private final float[] magnetic = new float[]{0, 0, 0};
	private final float[] gravity = new float[]{0, 0, 0};
	private final float[] pressure = new float[]{0, 0, 0};

	private TextView tvLabel0, tvLabel1, tvLabel2, tvLabel3;
	private TextView tvValue0, tvValue1, tvValue2, tvValue3;
	private TextView tvSensorID, tvSensorInfo;

	private SensorSatView svGraph;
	private TextView mCompassTextView;
	private List<SensorItem> mItemList;
	private RecyclerView mRecyclerView;
	private SensorRecyclerAdapter mRecyclerAdapter;
	private int saMode; // 0 = Sensors List; 1 - 5 Sensors Analyzer Modes
	/**
	 * Set while LoadDataHandler rebuilds the sensor state. List clicks and resetSensorListener
	 * return at once while it is true.
	 */
	private boolean busy = false;

	/**
	 * One row of the sensor list: the sensor's name, the icon shared by every row, and the Sensor
	 * that a click on the row selects.
	 */
	public static class SensorItem {
		String name;
		Drawable image;
		Sensor sensor;
	}

	/**
	 * Single listener for every sensor this fragment registers. Both callbacks check saMode, so a
	 * reading from a sensor that does not match the current mode leaves the value views unchanged.
	 */
	public final SensorEventListener mListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// tvValue1 is null until initialize has run. Accuracy goes into the second value view,
			// whose label showSensorInfo always sets to the accuracy string.
			if (tvValue1 == null) return;
			int sensorType = sensor.getType();
			if (saMode == SA_MODE_SENSORS || (saMode == SA_MODE_COMPASS && (sensorType == Sensor.TYPE_ORIENTATION))
					|| (saMode == SA_MODE_MAGNETIC && sensorType == Sensor.TYPE_MAGNETIC_FIELD)
					|| (saMode == SA_MODE_ACCELER && sensorType == Sensor.TYPE_ACCELEROMETER)
					|| (saMode == SA_MODE_LEVEL && sensorType == Sensor.TYPE_ACCELEROMETER)
					|| (saMode == SA_MODE_PRESSURE && sensorType == Sensor.TYPE_PRESSURE)) {
				tvValue1.setText("" + accuracy);
			}
		}

		public void onSensorChanged(SensorEvent event) {
			// Any exception in the handling below is swallowed and the event is dropped.
			try { // if sensor data changes, in case of fragment close this will generate NPE...
				if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
					orientation[0] = (event.values[0]);
					orientation[1] = (event.values[1]);
					orientation[2] = (event.values[2]);
					if (saMode == SA_MODE_SENSORS || saMode == SA_MODE_COMPASS) {
						tvValue0.setText("" + orientation[0]); // 0-360
						tvValue2.setText("" + orientation[1]); // -180 to +180
						tvValue3.setText("" + orientation[2]); // -90 to +90
						if (saMode == SA_MODE_COMPASS && svGraph != null) { // mode Compass
							svGraph.setValues(orientation); // donut chart
							// The azimuth is truncated to whole degrees and mapped to a direction
							// label. Only exactly 0, 90, 180 and 270 give a single letter; 45.7
							// becomes "45° NE", 200 becomes "200° SW", and 360 or more gets no
							// label.
							int angle = (int) orientation[0];
							// degree + compass direction label:
							String text = angle + "\u00B0" + " " + // degree symbol
										  (angle == 0   ? "N"  :
										   angle < 90   ? "NE" :
										   angle == 90  ? "E"  :
										   angle < 180  ? "SE" :
										   angle == 180 ? "S"  :
										   angle < 270  ? "SW" :
									  	   angle == 270 ? "W"  :
										   angle < 360  ? "NW" : "");
							mCompassTextView.setText(text);
							// Portrait mode:
							int W = svGraph.getWidth() / 2;           // x center of ring graph
							int H = svGraph.getHeight() / 2;          // y center of ring graph
							int dp = LibUtil.dipToPix(mActivity, 1);  // 1 pixel density-independent
							boolean isPortrait = getResources().getConfiguration().
									 orientation == Configuration.ORIENTATION_PORTRAIT;
							// Portrait counts as short when the graph is more than 60 dp taller
							// than wide. Example with W=540, H=900, dp=3: 900-540=360 > 180, so
							// the box is 360x120 px at x=540-180=360 and y=900-540-180=180, with
							// text size 24.
							boolean isShort = isPortrait && (H - W > 60 * dp);
							int cW = isPortrait ? (isShort ? 120 * dp : 72 * dp) : 120 * dp;  // width
							int cH = isPortrait ? (isShort ? 40 * dp : 24 * dp) : 40 * dp;   // height
							int rT = isPortrait ? (isShort ? W - 60 * dp : W / 50) : W - H - 140 * dp; // to ring right
							int rB = isPortrait ? (isShort ? H - W - 60 * dp : H / 50) : H / 10;       // to ring bottom
							int cT = isPortrait ? (isShort ? 24 : 14) : 24;   // text font size
							android.widget.FrameLayout.LayoutParams param = new android.
									widget.FrameLayout.LayoutParams(cW, cH);
							mCompassTextView.setLayoutParams(param);
							mCompassTextView.setX(rT);
							mCompassTextView.setY(rB);
							mCompassTextView.setTextSize(cT);
						}
					}
				}
				else
				if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
					magnetic[0] = (event.values[0]);
					magnetic[1] = (event.values[1]);
					magnetic[2] = (event.values[2]);
					if (saMode == SA_MODE_SENSORS || saMode == SA_MODE_MAGNETIC) {
						tvValue0.setText("" + magnetic[0]);
						tvValue2.setText("" + magnetic[1]);
						tvValue3.setText("" + magnetic[2]);
						if (saMode == SA_MODE_MAGNETIC && svGraph != null) { // mode Magnetic
							svGraph.setValues(magnetic); // donut chart
						}
					}
				}
				else
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					gravity[0] = (event.values[0]);
					gravity[1] = (event.values[1]);
					gravity[2] = (event.values[2]);
					// ACCELER and LEVEL share this branch. The text views show the raw axes; only
					// the graph copy is remapped for screen rotation.
					boolean isLevel = (saMode == SA_MODE_ACCELER || saMode == SA_MODE_LEVEL);
					if (saMode == SA_MODE_SENSORS || isLevel) {
						tvValue0.setText("" + event.values[0]);
						tvValue2.setText("" + event.values[1]);
						tvValue3.setText("" + event.values[2]);
						if (isLevel && svGraph != null) {
							Display display = mActivity.getWindowManager().getDefaultDisplay();
							int rotation = display.getRotation();
							// At ROTATION_90 the graph gets x=-y and y=x, so raw (1, 2, 9.8)
							// becomes (-2, 1, 9.8). ROTATION_270 uses the opposite signs. Other
							// rotations keep the raw axes.
							if (rotation == Surface.ROTATION_90) {
								gravity[0] = -event.values[1];
								gravity[1] = event.values[0];
							}
							else if (rotation == Surface.ROTATION_270) {
								gravity[0] = event.values[1];
								gravity[1] = -event.values[0];
							}
							svGraph.setValues(gravity);
						}
					}
				}
				else
				if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
					// Only the first pressure slot is updated from the event; the other two slots
					// keep their last values.
					pressure[0] = (event.values[0]);
					if (saMode == SA_MODE_SENSORS || saMode == SA_MODE_PRESSURE) {
						tvValue0.setText("" + pressure[0]);
						tvValue2.setText("" + pressure[1]);
						tvValue3.setText("" + pressure[2]);
						if (saMode == SA_MODE_PRESSURE && svGraph != null) { // mode Pressure
							svGraph.setValues(pressure); // donut chart
						}
					}
				}
				else { // in mode Sensors List which sensor to show
					// Any other sensor type, such as gyroscope or light picked from the list, is
					// shown raw in the three value views with no graph.
					tvValue0.setText("" + event.values[0]);
					tvValue2.setText("" + event.values[1]);
					tvValue3.setText("" + event.values[2]);
				}
			} catch(Exception e) { return; }
		}
	};

	/**
	 * Rebuilds the options menu whenever the list adapter reports a data change, so
	 * onPrepareOptionsMenu runs again.
	 */
	private final RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
		public void onChanged() {
			super.onChanged();
			mActivity.invalidateOptionsMenu();
		}
	};

	protected SensorRecyclerAdapter.OnItemClickListener recyclerItemClickListener = new
			SensorRecyclerAdapter.OnItemClickListener() {
		@Override
		public void onItemClick(View view, int position) {
			// A tap drops every registration before switching, so only the chosen sensor sends
			// events afterwards. A row with no sensor leaves type at -1, and showSensorInfo then
			// uses the generic labels.
			if (busy) return;
			sensorManager.unregisterListener(mListener);
			SensorItem item = mItemList.get(position);
			sensor0 = item.sensor;
			resetValueViews();
			int type = -1;
			if (sensor0 != null) {
				type = sensor0.getType();
				sensorManager.registerListener(mListener, sensor0,
						SensorManager.SENSOR_DELAY_NORMAL);
			}
			showSensorInfo(type);
		}
	};

	/**
	 * The mode is stored in the fragment arguments, which the framework keeps when it recreates
	 * the fragment; initialize reads it back from there.
	 */
	public static SensorFragment newInstance(int saMode) {
		SensorFragment fmSens = new SensorFragment();
		Bundle args = new Bundle();
		args.putInt(SA_ARG_MODE, saMode);
		fmSens.setArguments(args);
		return fmSens;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated without attaching it. The child views are looked up later in
		// initialize, once onActivityCreated has run.
		mRootView = inflater.inflate(R.layout.fragment_sensor, container, false);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mActivity, sensorManager and mPrefs must be set before initialize, because initialize
		// reads mPrefs and the load handler it starts uses sensorManager and mActivity.
		mActivity = (MainActivity) getActivity();
		mActivity.setTitle(R.string.fm_title);
		mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_menu);
		mActivity.hideBottomBar();
		sensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
		mPrefs = mActivity.getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);
		setHasOptionsMenu(true); // inflate and manage the fragment menu
		initialize();
	}

	public void initialize() {
		// If the mode key is missing, getInt returns 0, and with null arguments saMode keeps its
		// default 0; both cases select the sensor list.
		Bundle args = getArguments();
		if (args != null) {
			saMode = args.getInt(SA_ARG_MODE);
		}
		setTitle(getToolTitle());
		tvLabel0 = (TextView) mRootView.findViewById(R.id.sensorman_label0);
		tvLabel1 = (TextView) mRootView.findViewById(R.id.sensorman_label1);
		tvLabel2 = (TextView) mRootView.findViewById(R.id.sensorman_label2);
		tvLabel3 = (TextView) mRootView.findViewById(R.id.sensorman_label3);
		tvValue0 = (TextView) mRootView.findViewById(R.id.sensorman_value0);
		tvValue1 = (TextView) mRootView.findViewById(R.id.sensorman_value1);
		tvValue2 = (TextView) mRootView.findViewById(R.id.sensorman_value2);
		tvValue3 = (TextView) mRootView.findViewById(R.id.sensorman_value3);
		tvSensorID = (TextView) mRootView.findViewById(R.id.sensorman_sensorid);
		tvSensorInfo = (TextView) mRootView.findViewById(R.id.sensorman_sensorinfo);
		// Each mode makes its own layout visible and binds svGraph to the graph inside it. List
		// mode binds no graph, so svGraph stays null there and the listener skips drawing.
		switch (saMode) {
			case SA_MODE_COMPASS:
				FrameLayout cpLayout = (FrameLayout) mRootView.findViewById(R.id.sensorman_compass_layout);
				cpLayout.setVisibility(View.VISIBLE);
				svGraph = (SensorSatView) cpLayout.findViewById(R.id.sensorman_compass);
				// Compass Text initial parameters, details after first data arrival
				mCompassTextView = new TextView(mActivity);
				FrameLayout.LayoutParams param = new FrameLayout.
						LayoutParams(0, 0);
				mCompassTextView.setLayoutParams(param);
				mCompassTextView.setGravity(Gravity.CENTER_HORIZONTAL |
						Gravity.CENTER_VERTICAL);
				mCompassTextView.setTextColor(Color.WHITE);
				mCompassTextView.setBackgroundResource(R.drawable.rect_round_frame);
				cpLayout.addView(mCompassTextView);
				break;

			case SA_MODE_MAGNETIC:
				LinearLayout mfLayout = (LinearLayout) mRootView
						.findViewById(R.id.sensorman_magneticfield_layout);
				mfLayout.setVisibility(View.VISIBLE);
				svGraph = (SensorSatView) mfLayout.findViewById(R.id.sensorman_magneticfield);
				break;

			case SA_MODE_ACCELER:
			case SA_MODE_LEVEL:
				LinearLayout acLayout = (LinearLayout) mRootView
						.findViewById(R.id.sensorman_accelerometer_layout);
				acLayout.setVisibility(View.VISIBLE);
				svGraph = (SensorSatView) acLayout.findViewById(R.id.sensorman_accelerometer);
				svGraph.setUseBubbleLevel(saMode == SA_MODE_LEVEL);
				break;

			case SA_MODE_PRESSURE:
				LinearLayout apLayout = (LinearLayout) mRootView
						.findViewById(R.id.sensorman_pressure_layout);
				apLayout.setVisibility(View.VISIBLE);
				svGraph = (SensorSatView) apLayout.findViewById(R.id.sensorman_pressure);
				break;

			case SA_MODE_SENSORS:
				LinearLayout slLayout = (LinearLayout) mRootView
						.findViewById(R.id.sensorman_sensor_list_layout);
				slLayout.setVisibility(View.VISIBLE);
				// The adapter keeps this same list object. LoadDataHandler fills and clears it in
				// place and then notifies the adapter.
				mItemList = new ArrayList<SensorItem>();
				mRecyclerAdapter = new SensorRecyclerAdapter(mItemList);
				mRecyclerAdapter.registerAdapterDataObserver(adapterDataObserver);
				mRecyclerAdapter.setOnItemClickListener(recyclerItemClickListener);
				mRecyclerView = (RecyclerView) slLayout.findViewById(R.id.sensorman_sensor_list);
				mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
				mRecyclerView.setAdapter(mRecyclerAdapter);
				break;
		}
		// The stored root preference, false by default, is passed to LibFile.shOpen before loading
		// starts.
		LibFile.shOpen(mPrefs.getBoolean("AT_root", false));
		loadData();
	}

	public void onDestroy() {
		close();
		super.onDestroy();
	}

	/**
	 * Always returns true. It also unregisters sensor1, because unregisterListener with only the
	 * listener drops every sensor it was registered for.
	 */
	public boolean close() {
		if (mListener != null) {
			sensorManager.unregisterListener(mListener);
		}
		return true;
	}

	public void onResume() {
		super.onResume();
		// On the first resume sensor0 may still be null if the load message has not yet been
		// handled. In that case LoadDataHandler does the registration.
		if (sensor0 != null) {
			sensorManager.registerListener(mListener, sensor0, SensorManager.SENSOR_DELAY_NORMAL);
		}
		if (sensor1 != null) {
			sensorManager.registerListener(mListener, sensor1, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public void onPause() {
		super.onPause();
		if (mListener != null) {
			sensorManager.unregisterListener(mListener);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A switch to landscape or portrait rebuilds the options menu.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mActivity.invalidateOptionsMenu();
		}
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mActivity.invalidateOptionsMenu();
		}
	}

	public void setTitle(String title) {
		mActivity.setTitle(title);
	}

	/**
	 * Returns null for an unknown mode, and also when the fragment is detached, because rString
	 * then returns null.
	 */
	public String getToolTitle() {
		String title = null;
		switch (saMode) {
			case SA_MODE_COMPASS:
				title = rString(R.string.sa_title_cp);
				break;

			case SA_MODE_MAGNETIC:
				title = rString(R.string.sa_title_mf);
				break;

			case SA_MODE_ACCELER:
				title = rString(R.string.sa_title_ac);
				break;

			case SA_MODE_LEVEL:
				title = rString(R.string.sa_bt_level);
				break;

			case SA_MODE_PRESSURE:
				title = rString(R.string.sa_title_ap);
				break;

			case SA_MODE_SENSORS:
				title = rString(R.string.sa_title_sl);
				break;
		}
		return title;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_sensor, menu);
		MenuCompat.setGroupDividerEnabled(menu, true);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_reset);
		item.setVisible(true);
		// Calibrate is shown only in compass mode. The accelerometer switch is shown in ACCELER
		// and LEVEL modes, and its title names the display it switches to, not the current one.
		menu.findItem(R.id.action_calibrate).setVisible(saMode == SA_MODE_COMPASS);
		boolean showAccelSwitch = saMode == SA_MODE_ACCELER || saMode == SA_MODE_LEVEL;
		menu.findItem(R.id.action_accel_switch).setVisible(showAccelSwitch);
		if (showAccelSwitch && svGraph != null) {
			menu.findItem(R.id.action_accel_switch).setTitle(svGraph.getUseBubbleLevel() ?
					R.string.sa_bt_accel : R.string.sa_bt_level);
		}
		applyMenuItemTint(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_reset) {
			resetSensorListener();
			return true;
		}
		if (id == R.id.action_calibrate) {
			calibrateCompass(mActivity);
			return true;
		}
		if (id == R.id.action_accel_switch) {
			// Only svGraph's bubble flag and the titles change here; saMode stays the same. A
			// later load therefore sets the title from the original mode.
			if (svGraph.getUseBubbleLevel()) {
				svGraph.setUseBubbleLevel(false);
				item.setTitle(R.string.sa_bt_level);
				setTitle(getString(R.string.sa_bt_accel));
			}
			else {
				svGraph.setUseBubbleLevel(true);
				item.setTitle(R.string.sa_bt_accel);
				setTitle(getString(R.string.sa_bt_level));
			}
			return true;
		}
		if (id == R.id.action_infohelp) {
			showInfoHelp();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void applyMenuItemTint(Menu menu) {
		// Theme value 1 counts as dark and tints three icons white. mutate() gives each icon its
		// own state, so the tint does not carry over to other users of the same drawable. A
		// missing item or icon raises an exception, which is ignored.
		boolean dark = mPrefs.getInt("AT_theme", 0) == 1;
		if (dark) {
			try {
				menu.findItem(R.id.action_calibrate).getIcon().mutate().setTint(Color.WHITE);
				menu.findItem(R.id.action_accel_switch).getIcon().mutate().setTint(Color.WHITE);
				menu.findItem(R.id.action_infohelp).getIcon().mutate().setTint(Color.WHITE);
			}
			catch (Exception e) { }
		}
	}

	/**
	 * The worker thread only posts message 1 with the done string. All sensor and view work
	 * happens in LoadDataHandler on the main looper.
	 */
	private void loadData() {
		final Handler handler = new LoadDataHandler(this);
		new Thread() {
			@Override
			public void run() {
				String message = SensorFragment.this.rString(R.string.done);
				Message.obtain(handler, 1, message).sendToTarget();
			}
		}.start();
	}

	/**
	 * Message 0 clears the views and zeros the graph. After a 500 ms sleep, message 1 registers
	 * the sensors again. Because every sensor is unregistered first, no readings arrive during the
	 * pause.
	 */
	private void resetSensorListener() {
		if (busy) return;
		sensorManager.unregisterListener(mListener);
		final Handler handler = new ResetSensorListenerHandler(this);
		new Thread() {
			@Override
			public void run() {
				handler.sendEmptyMessage(0);
				try {
					Thread.sleep(500);
				}
				catch (Exception e) { }
				handler.sendEmptyMessage(1);
			}
		}.start();
	}

	/**
	 * The case chooses a header, a unit and four labels; label 1 is always accuracy. The "void"
	 * labels mark unused value rows for single-value sensors. Types not listed get generic labels
	 * and an empty unit.
	 */
	private void showSensorInfo(int sensorType) {
		String htmlHeader = "";
		String[] axes;
		String unit = "";
		switch (sensorType) {
			case Sensor.TYPE_ACCELEROMETER:
				htmlHeader = "ACCELEROMETER ";
				unit = " m/s^2";
				axes = new String[]{rString(R.string.sa_lb_xaxis), rString(R.string.sa_lb_accur),
									rString(R.string.sa_lb_yaxis), rString(R.string.sa_lb_zaxis)};
				break;
			case Sensor.TYPE_ORIENTATION:
				htmlHeader = "ORIENTATION ";
				unit = " \u00B0";
				axes = new String[]{rString(R.string.sa_lb_azimt), rString(R.string.sa_lb_accur),
									rString(R.string.sa_lb_pitch), rString(R.string.sa_lb_roll)};
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				htmlHeader = "MAGNETIC FIELD ";
				unit = " micro-Tesla (uT)";
				axes = new String[]{rString(R.string.sa_lb_xaxis), rString(R.string.sa_lb_accur),
									rString(R.string.sa_lb_yaxis), rString(R.string.sa_lb_zaxis)};
				break;
			case Sensor.TYPE_GYROSCOPE:
				htmlHeader = "GYROSCOPE ";
				unit = " rad/sec";
				axes = new String[]{rString(R.string.sa_lb_xaxis), rString(R.string.sa_lb_accur),
									rString(R.string.sa_lb_yaxis), rString(R.string.sa_lb_zaxis)};
				break;
			case Sensor.TYPE_PROXIMITY:
				htmlHeader = "PROXIMITY ";
				unit = " cm";
				axes = new String[]{rString(R.string.sa_lb_dista), rString(R.string.sa_lb_accur),
									rString(R.string.sa_lb_void), rString(R.string.sa_lb_void)};
				break;
			case Sensor.TYPE_LIGHT:
				htmlHeader = "LIGHT ";
				unit = " lux units (SI)";
				axes = new String[]{rString(R.string.sa_lb_value), rString(R.string.sa_lb_accur),
									rString(R.string.sa_lb_void), rString(R.string.sa_lb_void)};
				break;
			case Sensor.TYPE_PRESSURE:
				htmlHeader = "PRESSURE ";
				unit = " mbar";
				axes = new String[]{rString(R.string.sa_lb_value), rString(R.string.sa_lb_accur),
									rString(R.string.sa_lb_void), rString(R.string.sa_lb_void)};
				break;
			case Sensor.TYPE_AMBIENT_TEMPERATURE:
				htmlHeader = "TEMPERATURE ";
				unit = " \u00B0C";
				axes = new String[]{rString(R.string.sa_lb_temp), rString(R.string.sa_lb_accur),
									rString(R.string.sa_lb_void), rString(R.string.sa_lb_void)};
				break;
			default:
				axes = new String[]{rString(R.string.sa_lb_value), rString(R.string.sa_lb_accur),
									rString(R.string.sa_lb_valu2), rString(R.string.sa_lb_valu3)};
				break;
		}
		tvLabel0.setText(axes[0]);
		tvLabel1.setText(axes[1]);
		tvLabel2.setText(axes[2]);
		tvLabel3.setText(axes[3]);

		// Whether a sensor exists is checked by asking for the default sensor of the type. The
		// details printed below come from sensor0, so callers must set sensor0 to a sensor of this
		// type before calling.
		if (sensorManager.getDefaultSensor(sensorType) == null) {
			tvSensorID.setText(htmlHeader + rString(R.string.sa_no_sensr));
			return;
		}
		tvSensorID.setText(sensor0.getName());
		// Four lines are built: power in mA, maximum range with the unit, resolution, then vendor
		// and version. resetValueViews uses the same four-line layout for its placeholders.
		tvSensorInfo.setText(sensor0.getPower() + " mA\n" + sensor0.getMaximumRange() + unit
				+ '\n' + sensor0.getResolution() + '\n' + sensor0.getVendor() + ' '
				+ sensor0.getVersion());
	}

	private void resetValueViews() {
		// Placeholders shown until new events or sensor info arrive.
		tvSensorInfo.setText("--\n--\n--\n--");
		tvValue0.setText("--");
		tvValue1.setText("--");
		tvValue2.setText("--");
		tvValue3.setText("--");
	}

	/**
	 * Static so it works with any Context. It starts the calibration activity with a tool id
	 * extra.
	 */
	public static void calibrateCompass(Context context) {
		Intent calIntent = new Intent(context, SensorCalibrationActivity.class);
		calIntent.putExtra("ToolID", "Sensor Analyzer");
		context.startActivity(calIntent);
	}

	public void showInfoHelp() {
		Intent i = new Intent(mActivity, InfoActivity.class);
		// The INDEX extra tells InfoActivity which help page to show.
		i.putExtra("INDEX", 5);
		startActivity(i);
	}

	private String rString(int value) {
		// Returns null when the fragment is not attached. Callers that pass the result to setTitle
		// or compare it must allow for that.
		return isAdded() ? mActivity.getResources().getString(value) : null;
	}

	/*
	 * Drawable - A resource that can be drawn (vector images: icon, color).
	 */
	private Drawable rDrawable(int value) {
		// Returns null when the fragment is not attached; in list mode every row then gets a null
		// icon.
		if (!isAdded()) return null;
		return ContextCompat.getDrawable(mActivity, value);
	}

	// for loadData() to refresh the sensors list
	private static class LoadDataHandler extends Handler {
		private final SensorFragment f;

		LoadDataHandler(SensorFragment sensorFragment) {
			// Built on the main looper, so handleMessage can touch views and the sensor manager no
			// matter which thread sent the message.
			super(Looper.getMainLooper());
			f = sensorFragment;
		}

		@Override
		public void handleMessage(Message msg) {
			SensorItem item;
			// Message 0 appends one SensorItem to the list and refreshes the adapter. Messages are
			// dropped once the fragment is detached.
			if (msg.what == 0) {
				if (!f.isAdded()) return;
				item = (SensorItem) msg.obj;
				f.mItemList.add(item);
				f.mRecyclerAdapter.notifyDataSetChanged();
			}
			if (msg.what == 1) {
				if (!f.isAdded()) return;
				if (f.busy) return;
				// busy stays set while the sensor state below is rebuilt and is cleared at the
				// end. During that time list clicks and reset requests return early.
				f.busy = true;
				Drawable imgDrawable;
				switch (f.saMode) {
					case SA_MODE_COMPASS:
						// Each single-sensor mode follows the same order: unregister, clear the
						// views, set the graph type, pick the default sensor of the type, register
						// it if it exists, fill the labels, then set the title.
						f.sensorManager.unregisterListener(f.mListener);
						f.resetValueViews();
						f.svGraph.setType(Sensor.TYPE_ORIENTATION);
						f.sensor0 = f.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
						if (f.sensor0 != null) {
							f.sensorManager.registerListener(f.mListener,
									f.sensor0, SensorManager.SENSOR_DELAY_NORMAL); // Sensor.TYPE_ORIENTATION;
						}
						f.showSensorInfo(Sensor.TYPE_ORIENTATION);
						f.setTitle(f.rString(R.string.sa_title_cp));
						break;

					case SA_MODE_MAGNETIC:
						f.sensorManager.unregisterListener(f.mListener);
						f.resetValueViews();
						f.svGraph.setType(Sensor.TYPE_MAGNETIC_FIELD);
						f.sensor0 = f.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
						if (f.sensor0 != null) {
							f.sensorManager.registerListener(f.mListener,
									f.sensor0, SensorManager.SENSOR_DELAY_NORMAL);
						}
						f.showSensorInfo(Sensor.TYPE_MAGNETIC_FIELD);
						f.setTitle(f.rString(R.string.sa_title_mf));
						break;

					case SA_MODE_ACCELER:
					case SA_MODE_LEVEL:
						f.sensorManager.unregisterListener(f.mListener);
						f.resetValueViews();
						f.svGraph.setType(Sensor.TYPE_ACCELEROMETER);
						f.sensor0 = f.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
						if (f.sensor0 != null) {
							f.sensorManager.registerListener(f.mListener,
									f.sensor0, SensorManager.SENSOR_DELAY_NORMAL); // TYPE_ACCELEROMETER;
						}
						f.showSensorInfo(Sensor.TYPE_ACCELEROMETER);
						boolean isLvl = f.saMode == SA_MODE_LEVEL;
						f.setTitle(f.rString(isLvl ? R.string.sa_bt_level : R.string.sa_title_ac));
						break;

					case SA_MODE_PRESSURE:
						f.sensorManager.unregisterListener(f.mListener);
						f.resetValueViews();
						f.svGraph.setType(Sensor.TYPE_PRESSURE);
						f.sensor0 = f.sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
						if (f.sensor0 != null) {
							f.sensorManager.registerListener(f.mListener,
									f.sensor0, SensorManager.SENSOR_DELAY_NORMAL);
						}
						f.showSensorInfo(Sensor.TYPE_PRESSURE);
						f.setTitle(f.rString(R.string.sa_title_ap));
						break;

					case SA_MODE_SENSORS:
						f.sensorManager.unregisterListener(f.mListener);
						// The list is cleared before it is filled, so a repeated load does not add
						// duplicate rows. All rows share one icon drawable.
						f.mItemList.clear();
						f.resetValueViews();
						List<Sensor> deviceSensors = f.sensorManager
								.getSensorList(Sensor.TYPE_ALL); // -1 all sensor types
						imgDrawable = f.rDrawable(R.drawable.img_sensors);
						for (Sensor s : deviceSensors) {
							try {
								item = new SensorItem();
								item.image = imgDrawable;
								item.name = s.getName();
								item.sensor = s;
								f.mItemList.add(item);
							} catch (Exception e) { }
						}
						// With no sensors the info line says so and nothing is registered.
						// Otherwise the first sensor is selected and shown, so a device with 12
						// sensors gets the title "<list title> [12]".
						if (f.mItemList.size() <= 0) {
							f.tvSensorID.setText(f.rString(R.string.sa_no_sninf));
						} else {
							f.sensor0 = f.mItemList.get(0).sensor;
							f.sensorManager.registerListener(f.mListener,
									f.sensor0, SensorManager.SENSOR_DELAY_NORMAL);
							f.showSensorInfo(f.sensor0.getType());
						}
						f.mRecyclerAdapter.notifyDataSetChanged();
						f.setTitle(f.rString(R.string.sa_title_sl) + " [" + f.mItemList.size() + "]");
						break;
				}
				// The worker sends the done string, so normally no dialog appears. Any other
				// non-empty text is shown as a message.
				String result = (String) msg.obj; // no error = "done"
				if (!result.equals(f.rString(R.string.done)) && !result.isEmpty()) {
					LibUtil.showMessage(f.mActivity, result, f.rString(R.string.sa_title));
				}
				f.busy = false;
			}
		}
	}

	// for resetSensorListener()
	private static class ResetSensorListenerHandler extends Handler {
		private final SensorFragment f;

		ResetSensorListenerHandler(SensorFragment sensorFragment) {
			super(Looper.getMainLooper());
			f = sensorFragment;
		}

		@Override
		public void handleMessage(Message msg) {
			// Message 0 clears the value views and zeros svGraph when the mode has one.
			if (msg.what == 0) {
				f.resetValueViews();
				if (f.svGraph != null) {
					f.svGraph.setValues(new float[]{0, 0, 0});
				}
			}
			if (msg.what == 1) {
				// If the fragment left the resumed state during the 500 ms pause, nothing is
				// registered, and onResume registers the sensors later.
				if (!f.isResumed()) return;
				// Outside list mode the sensor is re-resolved as the default of its type. In list
				// mode the sensor picked from the list is kept.
				if (f.sensor0 != null && f.saMode != SA_MODE_SENSORS) {
					f.sensor0 = f.sensorManager.getDefaultSensor(f.sensor0.getType());
				}
				if (f.sensor0 != null) {
					f.sensorManager.registerListener(f.mListener,
							f.sensor0, SensorManager.SENSOR_DELAY_NORMAL);
					f.showSensorInfo(f.sensor0.getType());
				}
				if (f.sensor1 != null) {
					// sensor1 is always resolved again as the default of its type before it is
					// registered.
					f.sensor1 = f.sensorManager.getDefaultSensor(f.sensor1.getType());
				}
				if (f.sensor1 != null) {
					f.sensorManager.registerListener(f.mListener,
							f.sensor1, SensorManager.SENSOR_DELAY_NORMAL);
				}
			}
		}
	}

}
