/*
 * Turns on the device torch while this activity is in front, and turns it off on touch, pause,
 * back, menu, or destroy. setFlashlight first checks the camera permission. Without it, turning on
 * asks for the permission with request code 10110, and a local broadcast receiver relaunches the
 * activity once the answer comes back with extra data. With the permission, it first tries a
 * hardware-service call through reflection when no Camera is held. If that does not reach the
 * requested state, it opens the Camera in torch mode with a 1×1 preview surface. The static cam
 * and the AT_flashstate preference record the on state, so launching while the preference is true
 * turns the light off instead.
 */
package scd.atools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
@SuppressLint("InlinedApi")
public class ActivityFlashlight extends Activity implements SurfaceHolder.Callback {

	/**
	 * Static, so it is shared by every instance of the activity in the process.
	 */
	private static Camera cam = null;
	/**
	 * Holds the hardware service proxy once reflection has fetched it; it stays null while lookup
	 * fails, so each call retries.
	 */
	private Object mManager = null;
	private SurfaceHolder surfaceHolder = null;
	private SurfaceView preview = null;
	private SharedPreferences prefs = null;
	public static final String ACTION_FLASHLIGHT = "scd.atools.ACTION_FLASHLIGHT";
	/**
	 * Set to true only after the light is confirmed on, and set back to false on every successful
	 * off; onCreate reads it to act as a toggle.
	 */
	private static final String AT_FLASH_STATE = "AT_flashstate";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load preferences
		prefs = getSharedPreferences("AT_preferences", MODE_PRIVATE);
		if (prefs.getBoolean(AT_FLASH_STATE, false)) {
			exit();
		} else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			Toast.makeText(this, rString(R.string.at_no_flash), Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// requestWindowFeature has to run before setContentView, which happens further down.
			getWindow().setFormat(PixelFormat.RGBA_8888);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout layout = new LinearLayout(this);
			layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layout.setOrientation(LinearLayout.VERTICAL);
			// Padding is in dp: at density 2.0, 8 dp becomes 16 px and 4 dp becomes 8 px.
			layout.setPadding(dipToPix(8), dipToPix(4), dipToPix(8), dipToPix(4));
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.setOnTouchListener(touchListener);
			TextView btnbar = new TextView(this);
			btnbar.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			btnbar.setGravity(Gravity.CENTER);
			btnbar.setBackgroundResource(R.drawable.decor_frame_semi);
			btnbar.setTextColor(0xfff0f0f0);
			btnbar.setTextSize(20);
			if (Build.VERSION.SDK_INT >= 23) btnbar.setTextAppearance(android.R.style.TextAppearance_Medium);
			else btnbar.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			btnbar.setShadowLayer(1.0f, 2.0f, 2.0f, Color.BLACK);
			btnbar.setText("FLASHLIGHT IS ON!\nTouch the screen to turn off");
			preview = new SurfaceView(this);
			// The camera path attaches its preview to this surface; a 1×1 pixel size keeps it
			// practically invisible.
			preview.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
			preview.setBackgroundColor(0xff000000);
			layout.addView(btnbar);
			layout.addView(preview);
			setContentView(layout);
			overridePendingTransition(R.anim.grow_from_bottomleft_to_topright, 0);
			IntentFilter intentFilter = new IntentFilter();
			// The same receiver is the one that later relaunches the activity after the permission
			// answer.
			intentFilter.addAction("PERM_CAMERA_ACCESS");
			LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, intentFilter);
			setFlashlight(true);
		}
	}

	// ------------- Local Broadcast Receiver for Camera Permission ------------

	private BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only request code 10110 matches the request setFlashlight makes; any other code is
			// ignored and the receiver stays registered.
			int requestCode = intent.getIntExtra("activity_perm_request_code", -1);
			if (requestCode == 10110) {
				LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
				String extraData = intent.getStringExtra("activity_perm_extra_data");
				// Non-null extra data counts as a grant. For either answer the receiver has
				// already unregistered, so a denial leaves this screen as it is.
				boolean tes = extraData != null;
				if (tes) {
					// Permission granted
					Intent restartIntent = getIntent();
					overridePendingTransition(0, 0);
					restartIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					finish();
					overridePendingTransition(0, 0);
					startActivity(restartIntent);
				}
			}
		}
	};

	public void initializeLayout() {
		// Turns the light off and finishes before calling the base onDestroy directly.
		exit();
		super.onDestroy();
	}

	@Override
	public void onDestroy() {
		// If the permission is missing, setFlashlight(false) does nothing, so exit only finishes.
		exit();
		// While the camera permission is being asked, the receiver stays for the answer (it
		// relaunches this screen) and unregisters itself then.
		if (ActivityPerm.checkPermission(this, android.Manifest.permission.CAMERA))
			LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Pausing turns the light off, so it stays lit only while this screen is in the
		// foreground.
		exit();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		exit();
		super.onBackPressed();
	}

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// Down and move are consumed without action so that the up event still arrives; only a
			// release inside the view's bounds turns the light off.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				Rect rect = new Rect();
				v.getDrawingRect(rect);
				if (rect.contains((int) event.getX(), (int) event.getY())) exit();
			}
			return true;
		}
	};

	/**
	 * The light is switched off first. The shrink animation is set after finish because
	 * overridePendingTransition applies to the transition that finish starts.
	 */
	private void exit() {
		setFlashlight(false);
		setResult(RESULT_OK);
		finish();
		overridePendingTransition(0, R.anim.shrink_from_topright_to_bottomleft);
	}

	/**
	 * Attaches the preview once the surface exists. If cam is null because the reflection path was
	 * used, the resulting exception is swallowed.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		try {
			cam.setPreviewDisplay(surfaceHolder);
		} catch (Exception e) {
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Opening the options menu, for example with a menu key, also turns the light off and
		// closes the screen.
		exit();
		return super.onPrepareOptionsMenu(menu);
	}

	// -------------- Flashlight Reflection Methods -------------

	private Object getManager_ReflectionMethod() {
		if (mManager == null) {
			try {
				// This looks up android.os.ServiceManager's "hardware" service and wraps it with
				// IHardwareService.Stub.asInterface. If any step throws, mManager stays null and
				// setFlashlight falls back to the Camera.
				Class<?> hardwareService = Class.forName("android.os.ServiceManager");
				Method getService = hardwareService.getMethod("getService", String.class);
				IBinder hardwareObject = (IBinder) getService.invoke(hardwareService, "hardware");
				Class<?> hardwareObjectStub = Class.forName("android.os.IHardwareService$Stub");
				Method asInterface = hardwareObjectStub.getMethod("asInterface", android.os.IBinder.class);
				mManager = asInterface.invoke(hardwareObjectStub, hardwareObject);
			} catch (Exception e) {
			}
		}
		return mManager;
	}

	/**
	 * Reports false when the proxy is missing or the call fails, so a failed lookup is read as
	 * "off".
	 */
	private boolean isFlashlightOn_ReflectionMethod() {
		try {
			Object manager = getManager_ReflectionMethod();
			if (manager != null) {
				Method getFlashlightEnabled = manager.getClass().getMethod("getFlashlightEnabled");
				return (Boolean) getFlashlightEnabled.invoke(manager);
			}
		} catch (Exception e) {
		}
		return false;
	}

	private void setFlashlight_ReflectionMethod(boolean bState) {
		try {
			Object manager = getManager_ReflectionMethod();
			if (manager != null) {
				Method setFlashlightEnabled = manager.getClass().getMethod("setFlashlightEnabled", boolean.class);
				setFlashlightEnabled.invoke(manager, bState);
			}
		} catch (Exception e) {
		}
	}

	// -------------- setFlashlight main method ------------

	private boolean setFlashlight(boolean bState) {
		// Without the permission, turning on starts the permission request and returns false,
		// while turning off does nothing and returns false.
		if (!ActivityPerm.checkPermission(this, android.Manifest.permission.CAMERA)) {
			if (bState) ActivityPerm.requestCameraPermission(this, 10110);
		} else {
			// The reflection path counts as success when the read-back state equals the request.
			// For example, off with no proxy reads back false and succeeds at once, while on with
			// no proxy reads back false and falls through to the Camera.
			if (cam == null) {
				setFlashlight_ReflectionMethod(bState);
				if (isFlashlightOn_ReflectionMethod() == bState) {
					prefs.edit().putBoolean(AT_FLASH_STATE, bState).commit();
					return true;
				}
			}

			// Off releases any held Camera and drops the surface callback; the preference is
			// cleared even when no Camera was held.
			if (!bState) {
				if (cam != null) {
					cam.stopPreview();
					cam.release();
					cam = null;
					try {
						surfaceHolder.removeCallback(this);
					} catch (Exception e) {
					}
				}
				prefs.edit().putBoolean(AT_FLASH_STATE, false).commit();
			} else {
				// Order matters: the callback is registered before the Camera opens, the preview
				// surface is set before torch mode is applied, and the preview is started last to
				// light the torch.
				try {
					surfaceHolder = preview.getHolder();
					surfaceHolder.addCallback(this);
					cam = Camera.open();
					// Camera.open returns null when there is no back-facing camera.
					if (cam == null) return false;
					cam.setPreviewDisplay(surfaceHolder);
					Camera.Parameters param = cam.getParameters();
					param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					cam.setParameters(param);
					cam.startPreview();
					prefs.edit().putBoolean(AT_FLASH_STATE, true).commit();
				} catch (Exception e) {
					// On any failure the Camera is released and cam reset to null, so a later
					// attempt can open it again.
					Toast.makeText(this, rString(R.string.at_no_torch), Toast.LENGTH_SHORT).show();
					if (cam != null) {
						cam.release();
						cam = null;
					}
					return false;
				}
			}
			return true;
		}
		return false;
	}

	// ------------- Utils -------------

	private String rString(int rString) {
		return getResources().getString(rString);
	}

	public int dipToPix(int value) {
		// The result is truncated, not rounded: 5 dp at density 1.5 gives 7.5, which becomes 7 px.
		float mdpiDensity = getResources().getDisplayMetrics().density;
		return (int) (value * mdpiDensity);
	}
}
