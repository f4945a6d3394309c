/*
 * Guides the user through turning the device about each of its three axes, turning that axis's
 * light icon green once enough full turns are seen. onCreate applies a theme stored in shared
 * preferences, builds the toolbar and registers a listener on the default orientation sensor.
 * onResume and onPause register and unregister the same listener. The listener steps each axis and
 * direction through six angle sectors in order, counting a turn when all six flags are set, and
 * shows a completion text once every axis has two turns in one direction. When launched with a
 * true EXTRA_RESET extra, it first broadcasts a reset action.
 */
package scd.atools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

public class ActivitySensormanCalibrate extends AppCompatActivity {

	private SharedPreferences prefs;

	private TextView tvText;
	private ImageView light0;
	private ImageView light1;
	private ImageView light2;

	private Sensor sensor;
	private SensorManager sManager;

	/**
	 * Each array holds six sector flags for one axis and direction. Flag i is set only when flag
	 * i-1 is already set and the reading lies in sector i, so all six true means the readings
	 * passed through every sector in order.
	 */
	private boolean xl[] = new boolean[6];
	private boolean xr[] = new boolean[6];
	private boolean yl[] = new boolean[6];
	private boolean yr[] = new boolean[6];
	private boolean zl[] = new boolean[6];
	private boolean zr[] = new boolean[6];

	/**
	 * Completed-turn counters. Once either counter for an axis reaches 2, that axis's block in
	 * onSensorChanged is skipped, so neither of its counters rises further.
	 */
	private int loopxl = 0;
	private int loopxr = 0;
	private int loopyl = 0;
	private int loopyr = 0;
	private int loopzl = 0;
	private int loopzr = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Theme values 0 to 4 each select a style, and any other value keeps the manifest theme.
		// setTheme runs before super.onCreate so the chosen style applies to the views inflated
		// afterwards.
		prefs = getSharedPreferences("AT_preferences", MODE_PRIVATE);
		int theme = prefs.getInt("AT_theme", 0);
		if (theme == 0) {
			setTheme(R.style.AppThemeLight);
		}
		if (theme == 1) {
			setTheme(R.style.AppThemeDark);
		}
		if (theme == 2) {
			setTheme(R.style.AppThemeLight_2);
		}
		if (theme == 3) {
			setTheme(R.style.AppThemeDark_2);
		}
		if (theme == 4) {
			setTheme(R.style.AppThemeDark_3);
		}

		super.onCreate(savedInstanceState);

		sManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		setContentView(R.layout.activity_sensorman_calibrate);

		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		initializeToolbar(mToolbar);
		setToolbarHomeIndicator();
		expandToolbar();
		allowToolbarScroll(mToolbar, false);

		setTitle(rString(R.string.sa_cal_titl));

		tvText = (TextView) findViewById(R.id.sensormancalibrate_text);
		light0 = (ImageView) findViewById(R.id.sensormancalibrate_light0);
		light1 = (ImageView) findViewById(R.id.sensormancalibrate_light1);
		light2 = (ImageView) findViewById(R.id.sensormancalibrate_light2);

		// getDefaultSensor returns null on devices without an orientation sensor. Registration is
		// then skipped, and the lights and text never change.
		sensor = sManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if (sensor != null) {
			sManager.registerListener(sListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}

		boolean reset = getIntent().getBooleanExtra("EXTRA_RESET", false);

		if (reset) {
			Intent broadcastIntent = new Intent().setAction("scd.atools.ACTION_RESET");
			sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (sListener != null) {
			sManager.registerListener(sListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (sListener != null) {
			sManager.unregisterListener(sListener);
		}
	}

	@Override
	public void onDestroy() {

		// Unregisters only when the activity is finishing, not when it is destroyed for a
		// configuration change.
		if (this.isFinishing() && sListener != null) {
			sManager.unregisterListener(sListener);
		}

		super.onDestroy();
	}

	// Counts full rotations around each axis; two turns in either direction mark the axis as done
	private final SensorEventListener sListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor s, int accuracy) {
		}

		// For TYPE_ORIENTATION events, values[0] is azimuth (0 to 360), values[1] is pitch (-180
		// to 180) and values[2] is roll (-90 to 90), which is why each axis uses different sector
		// bounds.
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {

				float ax = event.values[0];
				float ay = event.values[1];
				float az = event.values[2];

				// Both directions are tracked from the same readings. Example: azimuth readings
				// 10, 70, 130, 190, 250, 310 set xr[0] to xr[5] in turn, so loopxr becomes 1 and
				// the flags are cleared for the next turn. Shared bounds such as 60 lie in two
				// sectors, so one reading of exactly 60 can set xr[0] and xr[1] in the same event.
				if (loopxl < 2 && loopxr < 2) {

					if (ax >= 0 && ax <= 60) {
						xr[0] = true;
					}
					if (ax >= 60 && ax <= 120 && xr[0]) {
						xr[1] = true;
					}
					if (ax >= 120 && ax <= 180 && xr[1]) {
						xr[2] = true;
					}
					if (ax >= 180 && ax <= 240 && xr[2]) {
						xr[3] = true;
					}
					if (ax >= 240 && ax <= 300 && xr[3]) {
						xr[4] = true;
					}
					if (ax >= 300 && ax <= 360 && xr[4]) {
						xr[5] = true;
					}

					if (xr[0] && xr[1] && xr[2] && xr[3] && xr[4] && xr[5]) {
						loopxr += 1;
						Arrays.fill(xr, false);
					}

					if (loopxr >= 2) {
						light0.setImageResource(R.drawable.ima_tel_rot0green);
					}

					if (ax <= 360 && ax >= 300) {
						xl[0] = true;
					}
					if (ax <= 300 && ax >= 240 && xl[0]) {
						xl[1] = true;
					}
					if (ax <= 240 && ax >= 180 && xl[1]) {
						xl[2] = true;
					}
					if (ax <= 180 && ax >= 120 && xl[2]) {
						xl[3] = true;
					}
					if (ax <= 120 && ax >= 60 && xl[3]) {
						xl[4] = true;
					}
					if (ax <= 60 && ax >= 0 && xl[4]) {
						xl[5] = true;
					}

					if (xl[0] && xl[1] && xl[2] && xl[3] && xl[4] && xl[5]) {
						loopxl += 1;
						Arrays.fill(xl, false);
					}

					if (loopxl >= 2) {
						light0.setImageResource(R.drawable.ima_tel_rot0green);
					}

				}

				// Pitch wraps at ±180, so the yr order is 0..60, 60..120, 120..180, then
				// -180..-120, -120..-60 and -60..0. yl walks the same sectors in reverse.
				if (loopyl < 2 && loopyr < 2) {

					if (ay >= 0 && ay <= 60) {
						yr[0] = true;
					}
					if (ay >= 60 && ay <= 120 && yr[0]) {
						yr[1] = true;
					}
					if (ay >= 120 && ay <= 180 && yr[1]) {
						yr[2] = true;
					}
					if (ay >= -180 && ay <= -120 && yr[2]) {
						yr[3] = true;
					}
					if (ay >= -120 && ay <= -60 && yr[3]) {
						yr[4] = true;
					}
					if (ay >= -60 && ay <= 0 && yr[4]) {
						yr[5] = true;
					}

					if (yr[0] && yr[1] && yr[2] && yr[3] && yr[4] && yr[5]) {
						loopyr += 1;
						Arrays.fill(yr, false);
					}

					if (loopyr >= 2) {
						light1.setImageResource(R.drawable.ima_tel_rot1green);
					}

					if (ay <= 0 && ay >= -60) {
						yl[0] = true;
					}
					if (ay >= -120 && ay <= -60 && yl[0]) {
						yl[1] = true;
					}
					if (ay <= -120 && ay >= -180 && yl[1]) {
						yl[2] = true;
					}
					if (ay <= 180 && ay >= 120 && yl[2]) {
						yl[3] = true;
					}
					if (ay <= 120 && ay >= 60 && yl[3]) {
						yl[4] = true;
					}
					if (ay <= 60 && ay >= 0 && yl[4]) {
						yl[5] = true;
					}

					if (yl[0] && yl[1] && yl[2] && yl[3] && yl[4] && yl[5]) {
						loopyl += 1;
						Arrays.fill(yl, false);
					}

					if (loopyl >= 2) {
						light1.setImageResource(R.drawable.ima_tel_rot1green);
					}

				}

				// Roll spans only -90..90, so 30-degree sectors are used. Example: readings -10,
				// -40, -70, 80, 50, 20 set zr[0] to zr[5], jumping from the -90 end to the +90 end
				// between zr[2] and zr[3].
				if (loopzl < 2 && loopzr < 2) {

					if (az <= 0 && az >= -30) {
						zr[0] = true;
					}
					if (az <= -30 && az >= -60 && zr[0]) {
						zr[1] = true;
					}
					if (az <= -60 && az >= -90 && zr[1]) {
						zr[2] = true;
					}
					if (az <= 90 && az >= 60 && zr[2]) {
						zr[3] = true;
					}
					if (az <= 60 && az >= 30 && zr[3]) {
						zr[4] = true;
					}
					if (az <= 30 && az >= 0 && zr[4]) {
						zr[5] = true;
					}

					if (zr[0] && zr[1] && zr[2] && zr[3] && zr[4] && zr[5]) {
						loopzr += 1;
						Arrays.fill(zr, false);
					}

					if (loopzr >= 2) {
						light2.setImageResource(R.drawable.ima_tel_rot2green);
					}

					if (az >= 0 && az <= 30) {
						zl[0] = true;
					}
					if (az >= 30 && az <= 60 && zl[0]) {
						zl[1] = true;
					}
					if (az >= 60 && az <= 90 && zl[1]) {
						zl[2] = true;
					}
					if (az >= -90 && az <= -60 && zl[2]) {
						zl[3] = true;
					}
					if (az >= -60 && az <= -30 && zl[3]) {
						zl[4] = true;
					}
					if (az >= -30 && az <= 0 && zl[4]) {
						zl[5] = true;
					}

					if (zl[0] && zl[1] && zl[2] && zl[3] && zl[4] && zl[5]) {
						loopzl += 1;
						Arrays.fill(zl, false);
					}

					if (loopzl >= 2) {
						light2.setImageResource(R.drawable.ima_tel_rot2green);
					}

				}

				// Each axis needs at least two turns in either direction. The text is never
				// cleared afterwards, and the listener stays registered.
				if ((loopxr >= 2 || loopxl >= 2) && (loopyr >= 2 || loopyl >= 2) && (loopzr >= 2 || loopzl >= 2)) {
					tvText.setText(rString(R.string.sa_cal_done));
				}

			}
		}
	};

	/**
	 * Installs the toolbar as the support action bar with a white title. setToolbarHomeIndicator
	 * depends on this having run first. The app_name title set here is replaced by the setTitle
	 * call in onCreate. On API 20 and lower, a separate shadow view is made visible.
	 */
	public void initializeToolbar(Toolbar toolbar) {
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitleTextColor(rColor(android.R.color.white));
		setSupportActionBar(mToolbar);
		setTitle(getString(R.string.app_name));
		if (Build.VERSION.SDK_INT <= 20) {
			findViewById(R.id.appBarShadow).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Collapses the app bar with animation.
	 */
	public void collapseToolbar() {
		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
		appBarLayout.setExpanded(false, true);
	}

	public void expandToolbar() {
		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
		appBarLayout.setExpanded(true, true);
	}

	/**
	 * Scroll flags of 0 pin the toolbar in place, while scroll with enter-always lets it hide on
	 * scroll and return on any reverse scroll.
	 */
	public void allowToolbarScroll(Toolbar toolbar, boolean scroll) {
		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
		if (scroll) {
			params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
		} else {
			params.setScrollFlags(0);
		}
	}

	/**
	 * Tints the back-arrow drawable white with SRC_ATOP. getSupportActionBar returns null unless a
	 * support action bar was installed earlier.
	 */
	public void setToolbarHomeIndicator() {
		Drawable upArrow = rDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		upArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * The toolbar's home button acts like the system back button, and other items fall through to
	 * the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Helpers that resolve string, drawable and colour resources against this activity's context.
	 */
	private String rString(int resId) {
		return getResources().getString(resId);
	}

	private Drawable rDrawable(int resId) {
		return ContextCompat.getDrawable(this, resId);
	}

	private int rColor(int resId) {
		return ContextCompat.getColor(this, resId);
	}
}
