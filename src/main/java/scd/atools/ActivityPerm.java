/*
 * Runs as an invisible activity that asks the user for one permission or special access and
 * reports the outcome to the rest of the app. Static helpers put a permission action, the caller's
 * request code and optional extra data on an intent and start this activity in a new task.
 * onCreate reads these and dispatches on the action. Runtime permissions go through the system
 * prompt into onRequestPermissionsResult; special access opens a dialog leading to a settings
 * screen or the tree picker, then onActivityResult. Both paths send a local broadcast with the
 * same action and the caller's code, then finish.
 */
package scd.atools;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.Arrays;

public class ActivityPerm extends Activity
{
	/*
	============================================================
	DATA
	============================================================
	*/

	public static final String ACTION_FINE_LOCATION_PERMISSION = "PERM_FINE_LOCATION";
	/**
	 * Each ACTION_ string serves twice: as the action of the intent that starts this activity,
	 * matched in requestPermission, and as the action of the local broadcast that carries the
	 * outcome, so a receiver registers for the same string it asked with.
	 */
	public static final String ACTION_CAMERA_ACCESS_PERMISSION = "PERM_CAMERA_ACCESS";
	public static final String ACTION_WRITE_STORAGE_PERMISSION = "PERM_WRITE_STORAGE";
	public static final String ACTION_MANAG_STORAGE_PERMISSION = "PERM_MANAG_STORAGE";
	public static final String ACTION_SAF_SELECTION_PERMISSION = "PERM_SAF_SELECTION";
	public static final String ACTION_DRAW_OVERLAYS_PERMISSION = "PERM_DRAW_OVERLAYS";
	public static final String ACTION_P_USAGE_STATS_PERMISSION = "PERM_P_USAGE_STATS";
	public static final String ACTION_NOTIF_LST_SRV_PERMISSION = "PERM_NOTIF_LST_SRV";
	public static final String ACTION_NOTIF_POST_V1_PERMISSION = "PERM_NOTIF_POST_V1";
	public static final String ACTION_NOTIF_POST_V2_PERMISSION = "PERM_NOTIF_POST_V2";

	/**
	 * Extra keys used both on the launching intent and on the outgoing broadcast: REQUEST_CODE
	 * holds the caller's own code, EXTRA_DATA a caller string such as the SAF target path, and
	 * TREE_URI the picked tree on the SAF result intent.
	 */
	public static final String REQUEST_CODE = "activity_perm_request_code";
	public static final String EXTRA_DATA = "activity_perm_extra_data";
	public static final String TREE_URI = "activity_perm_tree_uri";

	/**
	 * Preference keys for two comma-terminated lists of permission names, e.g.
	 * "android.permission.CAMERA,". split(",") drops the trailing empty piece, and an empty stored
	 * string splits to a single empty item, so no real name matches it.
	 */
	public static final String PERM_DENIED_BEFORE = "PERM_DENIED_BEFORE";
	public static final String PERM_CHECKBOX_FLAG = "PERM_CHECKBOX_FLAG";

	/**
	 * Internal codes passed to the system request and to startActivityForResult; they must stay
	 * distinct so the result callbacks can tell the flows apart, and they are unrelated to the
	 * caller's code kept in mRequestCode.
	 */
	private static final int PERMISSION_FINE_LOCATION_REQUEST_CODE = 440;
	private static final int PERMISSION_CAMERA_ACCESS_REQUEST_CODE = 445;
	private static final int PERMISSION_WRITE_STORAGE_REQUEST_CODE = 450;
	private static final int PERMISSION_MANAG_STORAGE_REQUEST_CODE = 460;
	private static final int PERMISSION_SAF_SELECTION_REQUEST_CODE = 500;
	private static final int PERMISSION_DRAW_OVERLAYS_REQUEST_CODE = 400;
	private static final int PERMISSION_P_USAGE_STATS_REQUEST_CODE = 420;
	private static final int PERMISSION_NOTIF_LST_SRV_REQUEST_CODE = 430;
	private static final int PERMISSION_NOTIF_POST_V1_REQUEST_CODE = 435;
	private static final int PERMISSION_NOTIF_POST_V2_REQUEST_CODE = 436;

	/**
	 * Caller's code from the launching intent, -1 when absent, echoed back unchanged in every
	 * broadcast this activity sends.
	 */
	private int mRequestCode;
	/**
	 * Caller string echoed on storage successes and used by the SAF flow as the target file or
	 * folder path; null when the caller supplied none.
	 */
	private String mExtraData;
	/**
	 * Opened first in onCreate; holds the theme choice and the two comma lists of permission
	 * names.
	 */
	private SharedPreferences mPrefs;

/*
============================================================
LIFECYCLE-Related
============================================================
*/

	@Override //Activity
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The theme is chosen before setContentView inflates the layout, since a theme set
		// afterwards would not style views already created; a stored 0 gives the light theme, any
		// other value the dark one.
		mPrefs = getSharedPreferences("AT_V2_preferences", MODE_PRIVATE);
		setTheme(mPrefs.getInt("AT_theme", 0) == 0 ? R.style.AppTheme : R.style.AppThemeDark);

		TextConfig.applyFontStyle(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// No layout limits plus a transparent window background make the activity itself
		// invisible, so only the dialogs or system prompts it opens appear over the previous
		// screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.activity_perm);
		findViewById(R.id.layout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//clicks are ignored and don't trigger cancellation
			}
		});

		Intent intent = getIntent();
		mRequestCode = intent.getIntExtra(REQUEST_CODE, -1);
		mExtraData = intent.getStringExtra(EXTRA_DATA);

		String action = intent.getAction();
		// With no action there is nothing to ask; requestPermission below still runs, but every
		// equals test fails on null, so no request is started.
		if (action == null) {finish(); overridePendingTransition(0, 0);}
		requestPermission(action);
		// Zero animations on entry keep the transparent activity from visibly sliding in before
		// its dialog or prompt.
		overridePendingTransition(0, 0);
	}

	/**
	 * Converts density-independent pixels to pixels by the screen density, truncating the product:
	 * 10 at density 2.0 gives 20, and 5 at density 1.5 gives 7 because 7.5 is cut down.
	 */
	public int dip(final Context cx, int _dip)
	{
		return (int) (_dip * cx.getResources().getDisplayMetrics().density);
	}

/*
============================================================
GENERAL-Activity
============================================================
*/

	private void requestPermission(String action)
	{
		// The action is compared with each constant in turn; since the constants differ, at most
		// one branch runs, and an unknown action starts no request.
		if (ACTION_FINE_LOCATION_PERMISSION.equals(action)) {requestLocationPermissions();}
		if (ACTION_CAMERA_ACCESS_PERMISSION.equals(action)) {requestCameraPermission();}
		if (ACTION_WRITE_STORAGE_PERMISSION.equals(action)) {requestStoragePermissions();}
		if (ACTION_MANAG_STORAGE_PERMISSION.equals(action)) {requestManageStoragePermission();}
		// Only the SAF flow needs the extra data at this point, as the path whose storage tree the
		// picker should open.
		if (ACTION_SAF_SELECTION_PERMISSION.equals(action)) {requestSAFPermission(mExtraData);}
		if (ACTION_DRAW_OVERLAYS_PERMISSION.equals(action)) {requestDrawOverlaysPermission();}
		if (ACTION_P_USAGE_STATS_PERMISSION.equals(action)) {requestUsageStatsPermission();}
		if (ACTION_NOTIF_LST_SRV_PERMISSION.equals(action)) {requestNotificationListenerPermission();}
		if (ACTION_NOTIF_POST_V1_PERMISSION.equals(action)) {requestPostNotificationsPermission();}
		if (ACTION_NOTIF_POST_V2_PERMISSION.equals(action)) {requestPostNotificationsPermissionWithCheckbox();}
	}

	private boolean wasPermissionDeniedBefore(String action)
	{
		// Called with a permission name from permissions[0], not an ACTION_ constant; true once
		// savePermissionDeniedBefore has stored that name.
		return Arrays.asList(mPrefs.getString(PERM_DENIED_BEFORE, "").split(",")).contains(action);
	}

	private void savePermissionDeniedBefore(String action)
	{
		// The name plus a comma is appended only when absent, so repeated denials never duplicate
		// it; commit writes synchronously, so the list is stored before the activity goes on to
		// finish.
		String before = mPrefs.getString(PERM_DENIED_BEFORE, "");
		if (!Arrays.asList(before.split(",")).contains(action))
		{
			mPrefs.edit().putString(PERM_DENIED_BEFORE, before + action + ",").commit();
		}
	}

	private boolean wasCustomCheckboxFlagged(String action)
	{
		// Same comma list scheme as the denied list, under the checkbox key; true once the user
		// ticked the never-show-again box for that permission name.
		return Arrays.asList(mPrefs.getString(PERM_CHECKBOX_FLAG, "").split(",")).contains(action);
	}

	private void saveCustomCheckboxFlagged(String action)
	{
		// Mirrors savePermissionDeniedBefore for the checkbox list, again skipping names already
		// present.
		String checked = mPrefs.getString(PERM_CHECKBOX_FLAG, "");
		if (!Arrays.asList(checked.split(",")).contains(action))
		{
			mPrefs.edit().putString(PERM_CHECKBOX_FLAG, checked + action + ",").commit();
		}
	}

	private void sendLocalBroadcast(String action, int requestCode, String extraData)
	{
		// Receivers get the ACTION_ string as action, the caller's code under REQUEST_CODE and the
		// payload under EXTRA_DATA: "PERMISSION_GRANTED", the caller's extra data, or null when
		// denied or cancelled. LocalBroadcastManager delivers only inside this app's process.
		Intent resultIntent = new Intent(action);
		resultIntent.putExtra(REQUEST_CODE, requestCode);
		resultIntent.putExtra(EXTRA_DATA, extraData);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}

	@Override //Activity
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Except for SAF, each branch ignores resultCode and checks the permission state again, so
		// the outcome is whatever the user set on the screen just closed. The location, camera,
		// storage and notification branches are reached on return from the app details page that
		// the denial dialog opens under the same internal code.
		if (requestCode == PERMISSION_FINE_LOCATION_REQUEST_CODE)
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				// Grants of location, camera, overlays, usage stats, the listener and
				// notifications carry the literal "PERMISSION_GRANTED"; every denial carries null.
				sendLocalBroadcast(ACTION_FINE_LOCATION_PERMISSION, mRequestCode, "PERMISSION_GRANTED");
				setResult(RESULT_OK);
			}
			else
			{
				sendLocalBroadcast(ACTION_FINE_LOCATION_PERMISSION, mRequestCode, null);
				setResult(RESULT_CANCELED);
			}
			finish();
			overridePendingTransition(0, R.anim.fade_out);
		}
		if (requestCode == PERMISSION_CAMERA_ACCESS_REQUEST_CODE)
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
			{
				sendLocalBroadcast(ACTION_CAMERA_ACCESS_PERMISSION, mRequestCode, "PERMISSION_GRANTED");
				setResult(RESULT_OK);
			}
			else
			{
				sendLocalBroadcast(ACTION_CAMERA_ACCESS_PERMISSION, mRequestCode, null);
				setResult(RESULT_CANCELED);
			}
			finish();
			overridePendingTransition(0, R.anim.fade_out);
		}
		if (requestCode == PERMISSION_WRITE_STORAGE_REQUEST_CODE)
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			{
				// Storage successes send the caller's extra data back in place of the grant
				// marker, so a receiver gets its own context string, such as the path it wanted to
				// write.
				sendLocalBroadcast(ACTION_WRITE_STORAGE_PERMISSION, mRequestCode, mExtraData);
				setResult(RESULT_OK);
			}
			else
			{
				sendLocalBroadcast(ACTION_WRITE_STORAGE_PERMISSION, mRequestCode, null);
				setResult(RESULT_CANCELED);
			}
			finish();
			overridePendingTransition(0, R.anim.fade_out);
		}
		if (requestCode == PERMISSION_MANAG_STORAGE_REQUEST_CODE)
		{
			// Below API 30 this falls back to the write storage permission check.
			if (checkManageStoragePermission(this))
			{
				sendLocalBroadcast(ACTION_MANAG_STORAGE_PERMISSION, mRequestCode, mExtraData);
				setResult(RESULT_OK);
			}
			else
			{
				sendLocalBroadcast(ACTION_MANAG_STORAGE_PERMISSION, mRequestCode, null);
				setResult(RESULT_CANCELED);
			}
			finish();
			overridePendingTransition(0, R.anim.fade_out);
		}
		if (requestCode == PERMISSION_SAF_SELECTION_REQUEST_CODE)
		{
			// Only this branch relies on resultCode: RESULT_OK means the user picked a tree, whose
			// URI arrives in data.
			if (resultCode == RESULT_OK)
			{
				Uri uri = data.getData();
				grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				// Taking the persistable grant keeps read and write access to the tree after this
				// process ends; the picker intent asked for FLAG_GRANT_PERSISTABLE_URI_PERMISSION
				// so that the grant can be persisted here.
				getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				sendLocalBroadcast(ACTION_SAF_SELECTION_PERMISSION, mRequestCode, mExtraData);
				// A caller that started this activity for a result gets the target path and the
				// tree URI on the result intent; broadcast receivers get only the path.
				Intent resultIntent = new Intent();
				resultIntent.putExtra(EXTRA_DATA, mExtraData);
				resultIntent.putExtra(TREE_URI, uri);
				setResult(RESULT_OK, resultIntent);
			}
			else
			{
				sendLocalBroadcast(ACTION_SAF_SELECTION_PERMISSION, mRequestCode, null);
				setResult(RESULT_CANCELED);
			}
			finish();
			overridePendingTransition(0, R.anim.fade_out);
		}
		if (requestCode == PERMISSION_DRAW_OVERLAYS_REQUEST_CODE)
		{
			if (checkDrawOverlaysPermission(this))
			{
				sendLocalBroadcast(ACTION_DRAW_OVERLAYS_PERMISSION, mRequestCode, "PERMISSION_GRANTED");
				setResult(RESULT_OK);
			}
			else
			{
				sendLocalBroadcast(ACTION_DRAW_OVERLAYS_PERMISSION, mRequestCode, null);
				setResult(RESULT_CANCELED);
			}
			finish();
			overridePendingTransition(0, R.anim.fade_out);
		}
		if (requestCode == PERMISSION_P_USAGE_STATS_REQUEST_CODE)
		{
			if (checkUsageStatsPermission(this))
			{
				sendLocalBroadcast(ACTION_P_USAGE_STATS_PERMISSION, mRequestCode, "PERMISSION_GRANTED");
				setResult(RESULT_OK);
			}
			else
			{
				sendLocalBroadcast(ACTION_P_USAGE_STATS_PERMISSION, mRequestCode, null);
				setResult(RESULT_CANCELED);
			}
			finish();
			overridePendingTransition(0, R.anim.fade_out);
		}
		if (requestCode == PERMISSION_NOTIF_LST_SRV_REQUEST_CODE)
		{
			if (checkNotificationListenerPermission(this))
			{
				sendLocalBroadcast(ACTION_NOTIF_LST_SRV_PERMISSION, mRequestCode, "PERMISSION_GRANTED");
				setResult(RESULT_OK);
			}
			else
			{
				sendLocalBroadcast(ACTION_NOTIF_LST_SRV_PERMISSION, mRequestCode, null);
				setResult(RESULT_CANCELED);
			}
			finish();
			overridePendingTransition(0, R.anim.fade_out);
		}
		if (requestCode == PERMISSION_NOTIF_POST_V1_REQUEST_CODE)
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
			{
				sendLocalBroadcast(ACTION_NOTIF_POST_V1_PERMISSION, mRequestCode, "PERMISSION_GRANTED");
				setResult(RESULT_OK);
			}
			else
			{
				sendLocalBroadcast(ACTION_NOTIF_POST_V1_PERMISSION, mRequestCode, null);
				setResult(RESULT_CANCELED);
			}
			finish();
			overridePendingTransition(0, R.anim.fade_out);
		}
		if (requestCode == PERMISSION_NOTIF_POST_V2_REQUEST_CODE)
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
			{
				sendLocalBroadcast(ACTION_NOTIF_POST_V2_PERMISSION, mRequestCode, "PERMISSION_GRANTED");
				setResult(RESULT_OK);
			}
			else
			{
				sendLocalBroadcast(ACTION_NOTIF_POST_V2_PERMISSION, mRequestCode, null);
				setResult(RESULT_CANCELED);
			}
			finish();
			overridePendingTransition(0, R.anim.fade_out);
		}
	}

/*
============================================================
FINE LOCATION
============================================================
*/

	public static boolean checkPermission(Context cx, String permission)
	{
		// Before API 23 permissions are granted at install time, so the check starts from granted
		// and only asks the system on 23 and above.
		int hasPermission = PackageManager.PERMISSION_GRANTED;
		if (Build.VERSION.SDK_INT >= 23)
		{
			hasPermission = ContextCompat.checkSelfPermission(cx, permission);
		}
		return hasPermission == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestLocationPermissions(Context cx, int requestCode)
	{
		// FLAG_ACTIVITY_NEW_TASK lets cx be a service or application context, which cannot start
		// an activity without it; every static starter here builds its intent the same way.
		Intent intent = new Intent(cx, ActivityPerm.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(ACTION_FINE_LOCATION_PERMISSION);
		intent.putExtra(REQUEST_CODE, requestCode);
		cx.startActivity(intent);
	}

	private void requestLocationPermissions()
	{
		// Fine and coarse location are requested together, but onRequestPermissionsResult judges
		// only the first result, that of fine location.
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_FINE_LOCATION_REQUEST_CODE);
	}

/*
============================================================
CAMERA
============================================================
*/

	public static void requestCameraPermission(Context cx, int requestCode)
	{
		Intent intent = new Intent(cx, ActivityPerm.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(ACTION_CAMERA_ACCESS_PERMISSION);
		intent.putExtra(REQUEST_CODE, requestCode);
		cx.startActivity(intent);
	}

	private void requestCameraPermission()
	{
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA_ACCESS_REQUEST_CODE);
	}

/*
============================================================
STORAGE
============================================================
*/

	public static void requestStoragePermissions(Context cx, int requestCode, String extraData)
	{
		Intent intent = new Intent(cx, ActivityPerm.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(ACTION_WRITE_STORAGE_PERMISSION);
		intent.putExtra(REQUEST_CODE, requestCode);
		intent.putExtra(EXTRA_DATA, extraData);
		cx.startActivity(intent);
	}

	private void requestStoragePermissions()
	{
		// Read and write are requested together; the read result, first in the array, is the one
		// that decides success in onRequestPermissionsResult.
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_STORAGE_REQUEST_CODE);
	}

/*
============================================================
STORAGE-ANDROID R
============================================================
*/

	public static boolean checkManageStoragePermission(Context cx)
	{
		// From API 30 all-files access is a separate special access read from Environment; below
		// it, the write storage permission stands in.
		if (Build.VERSION.SDK_INT < 30)
		{
			return checkPermission(cx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		return Environment.isExternalStorageManager();
	}

	public static void requestManageStoragePermission(Context cx, int requestCode, String extraData)
	{
		// Below API 30 there is no all-files access screen, so nothing is started and no broadcast
		// follows.
		if (Build.VERSION.SDK_INT < 30)
		{
			return;
		}
		Intent intent = new Intent(cx, ActivityPerm.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(ACTION_MANAG_STORAGE_PERMISSION);
		intent.putExtra(REQUEST_CODE, requestCode);
		intent.putExtra(EXTRA_DATA, extraData);
		cx.startActivity(intent);
	}

	private void requestManageStoragePermission()
	{
		if (Build.VERSION.SDK_INT < 30)
		{
			return;
		}

		// The dialog explains the need first; only the positive button leaves for the system
		// screen, and the result comes back to onActivityResult under the manage storage code.
		CustomDialog dx = new CustomDialog(this, 0);
		dx.setTitle(R.string.app_name);
		dx.setMessage(getResources().getString(R.string.perm_manage));
		dx.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.perm_take_me_there), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
				// The package: URI opens this app's own page directly instead of the list of all
				// apps.
				intent.setData(Uri.parse("package:" + getPackageName()));
				ActivityPerm.this.startActivityForResult(intent, PERMISSION_MANAG_STORAGE_REQUEST_CODE);
			}
		});
		// The cancel button and a back press both report a denial with a null payload and finish,
		// so the caller hears back when the user declines here.
		dx.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				sendLocalBroadcast(ACTION_MANAG_STORAGE_PERMISSION, mRequestCode, null);
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(0, R.anim.fade_out);
			}
		});
		dx.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
				sendLocalBroadcast(ACTION_MANAG_STORAGE_PERMISSION, mRequestCode, null);
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(0, R.anim.fade_out);
			}
		});
		dx.show();
	}

/*
============================================================
STORAGE-SAF
============================================================
*/

	public static boolean checkSAFPermission(Context cx, String targetDIRorFILE)
	{
		if (LibFile.findTreeUriFromFilePath(cx, targetDIRorFILE) != null)
		{
			return true;
		}
		return false;
	}

	public static void requestSAFPermission(Context cx, int requestCode, String targetDIRorFILE)
	{
		Intent intent = new Intent(cx, ActivityPerm.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(ACTION_SAF_SELECTION_PERMISSION);
		intent.putExtra(REQUEST_CODE, requestCode);
		// The target path travels as EXTRA_DATA and becomes mExtraData, which both the picker
		// dialog and the SAF result branch use.
		intent.putExtra(EXTRA_DATA, targetDIRorFILE);
		cx.startActivity(intent);
	}

	private void requestSAFPermission(final String targetDIRorFILE)
	{
		//tutorial
		//=========

		final int vers = Build.VERSION.SDK_INT;
		// The tutorial image and text depend on the API level (30 and up, exactly 29, or older)
		// and on orientation, giving six possible images and three texts.
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		int imageId;
		int titleId;

		if (vers >= 30)
		{
			imageId = landscape ? R.drawable.saf_tutorial_v30_land: R.drawable.saf_tutorial_v30;
			titleId = R.string.perm_saf_v30;
		}
		else if (vers == 29)
		{
			imageId = landscape ? R.drawable.saf_tutorial_v29_land: R.drawable.saf_tutorial_v29;
			titleId = R.string.perm_saf_v29;
		}
		else
		{
			imageId = landscape ? R.drawable.saf_tutorial_land: R.drawable.saf_tutorial;
			titleId = R.string.perm_saf;
		}

		// The dialog body is built in code: a vertical layout with 10dp padding on top and sides,
		// the text with 5dp below it, then the tutorial image.
		int dp10 = dip(this, 10);
		LinearLayout.LayoutParams mainParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setLayoutParams(mainParam);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setPadding(dp10, dp10, dp10, 0);

		TextView text = new TextView(this);
		text.setLayoutParams(mainParam);
		text.setText(titleId);
		text.setPadding(0, 0, 0, dp10 / 2);

		ImageView image = new ImageView(this);
		image.setLayoutParams(mainParam);
		image.setImageResource(imageId);

		mainLayout.addView(text);
		mainLayout.addView(image);

		CustomDialog dx = new CustomDialog(this, 0);
		dx.setView(mainLayout);
		dx.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent = null;

				// The INITIAL_URI extra used below exists only from API 26, so older systems get a
				// plain tree picker with no starting folder.
				if (Build.VERSION.SDK_INT >= 26)
				{
					//on Android 10 the storage volume builds the tree intent itself
					if (vers == 29)
					{
						StorageVolume sv = ((StorageManager) getSystemService(STORAGE_SERVICE)).getStorageVolume(new File(targetDIRorFILE));
						// getStorageVolume returns null for a path on no known volume; intent then
						// stays null and the generic picker below is built instead.
						if (sv != null) {intent = sv.createOpenDocumentTreeIntent();}
					}

					//otherwise the picker is pointed at the target through its document id
					if (intent == null)
					{
						intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
						// With root R and target R/Download/a, rootDIR is "R/" and the relative
						// part is "Download/a"; when the target is no longer than rootDIR, e.g.
						// the root itself, the relative part is empty and the picker opens at the
						// volume root.
						String rootDIR = LibFile.getStorageRootDir(ActivityPerm.this, targetDIRorFILE) + "/";
						String relativePathInsideRoot = (rootDIR.length() >= targetDIRorFILE.length() ? ""
						: targetDIRorFILE.substring(rootDIR.length()));

						Uri uri;
						// Document ids of the external storage provider take the form volume:path;
						// the primary volume uses "primary", so R/Download/a on it becomes
						// "primary:Download/a", while other volumes use the name LibFile.nameOnly
						// gives for rootDIR.
						if ((LibFile.getExternalPrimaryStorageDir() + "/").equals(rootDIR)) {uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + relativePathInsideRoot);}
						else {uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", LibFile.nameOnly(rootDIR) + ":" + relativePathInsideRoot);}
						// This key is the string value of DocumentsContract.EXTRA_INITIAL_URI,
						// asking the picker to start at that document.
						intent.putExtra("android.provider.extra.INITIAL_URI", uri);
					}
				}
				else
				{
					intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
					intent.putExtra(EXTRA_DATA, targetDIRorFILE);
				}

				// Whether the user picks a tree or backs out, the answer returns to
				// onActivityResult under the SAF code.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
				ActivityPerm.this.startActivityForResult(intent, PERMISSION_SAF_SELECTION_REQUEST_CODE);
			}
		});
		dx.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				sendLocalBroadcast(ACTION_SAF_SELECTION_PERMISSION, mRequestCode, null);
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(0, R.anim.fade_out);
			}
		});
		dx.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
				sendLocalBroadcast(ACTION_SAF_SELECTION_PERMISSION, mRequestCode, null);
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(0, R.anim.fade_out);
			}
		});
		dx.show();
	}

/*
============================================================
DRAWING OVERLAYS
============================================================
*/

	public static boolean checkDrawOverlaysPermission(Context cx)
	{
		// Before API 23 drawing overlays needed only the manifest permission, so it counts as
		// granted.
		if (Build.VERSION.SDK_INT < 23)
		{
			return true;
		}
		return Settings.canDrawOverlays(cx);
	}

	public static void requestDrawOverlaysPermission(Context cx, int requestCode)
	{
		Intent intent = new Intent(cx, ActivityPerm.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(ACTION_DRAW_OVERLAYS_PERMISSION);
		intent.putExtra(REQUEST_CODE, requestCode);
		cx.startActivity(intent);
	}

	private void requestDrawOverlaysPermission()
	{
		if (Build.VERSION.SDK_INT < 23)
		{
			return;
		}

		CustomDialog dx = new CustomDialog(this, 0);
		dx.setTitle(R.string.app_name);
		dx.setMessage(getResources().getString(R.string.perm_overlays));
		dx.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.perm_take_me_there), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Opens this app's overlay permission page; on return onActivityResult calls
				// checkDrawOverlaysPermission to learn the choice.
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
				intent.setData(Uri.parse("package:" + getPackageName()));
				ActivityPerm.this.startActivityForResult(intent, PERMISSION_DRAW_OVERLAYS_REQUEST_CODE);
			}
		});
		dx.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				sendLocalBroadcast(ACTION_DRAW_OVERLAYS_PERMISSION, mRequestCode, null);
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(0, R.anim.fade_out);
			}
		});
		dx.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
				sendLocalBroadcast(ACTION_DRAW_OVERLAYS_PERMISSION, mRequestCode, null);
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(0, R.anim.fade_out);
			}
		});
		dx.show();
	}

/*
============================================================
USAGE-STATS
============================================================
*/

	public static boolean checkUsageStatsPermission(Context cx)
	{
		// Up to API 25 this reports granted without consulting AppOps, and the private request
		// below likewise does nothing there.
		if (Build.VERSION.SDK_INT <= 25) return true;

		// checkOpNoThrow returns a mode rather than throwing when the op cannot be checked.
		int mode = ((AppOpsManager) cx.getSystemService(APP_OPS_SERVICE))
		.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), cx.getPackageName());

		if (mode == AppOpsManager.MODE_DEFAULT) //default mode falls back to the manifest permission
		{
			return (cx.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
		}
		else
		{
			return mode == AppOpsManager.MODE_ALLOWED;
		}
	}

	public static void requestUsageStatsPermission(Context cx, int requestCode)
	{
		Intent intent = new Intent(cx, ActivityPerm.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(ACTION_P_USAGE_STATS_PERMISSION);
		intent.putExtra(REQUEST_CODE, requestCode);
		cx.startActivity(intent);
	}

	private void requestUsageStatsPermission()
	{
		if (Build.VERSION.SDK_INT <= 25) return;

		CustomDialog dx = new CustomDialog(this, 0);
		dx.setTitle(R.string.app_name);
		dx.setMessage(getResources().getString(R.string.perm_usage_stats));
		dx.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.perm_take_me_there), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// The usage access screen lists all apps with no package filter, so the user has
				// to find this app there.
				Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
				ActivityPerm.this.startActivityForResult(intent, PERMISSION_P_USAGE_STATS_REQUEST_CODE);
			}
		});
		dx.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				sendLocalBroadcast(ACTION_P_USAGE_STATS_PERMISSION, mRequestCode, null);
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(0, R.anim.fade_out);
			}
		});
		dx.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
				sendLocalBroadcast(ACTION_P_USAGE_STATS_PERMISSION, mRequestCode, null);
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(0, R.anim.fade_out);
			}
		});
		dx.show();
	}

/*
============================================================
NOTIFICATION LISTENER
============================================================
*/

	public static boolean checkNotificationListenerPermission(Context cx)
	{
		ComponentName cn = new ComponentName(cx, NotificationListener.class);
		// The secure setting holds the enabled listener components as flattened names; a substring
		// test for this app's NotificationListener counts as enabled, and an absent setting reads
		// as null and means not enabled.
		String names = Settings.Secure.getString(cx.getContentResolver(), "enabled_notification_listeners");
		return names != null && names.contains(cn.flattenToString());
	}

	public static void requestNotificationListenerPermission(Context cx, int requestCode)
	{
		Intent intent = new Intent(cx, ActivityPerm.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(ACTION_NOTIF_LST_SRV_PERMISSION);
		intent.putExtra(REQUEST_CODE, requestCode);
		cx.startActivity(intent);
	}

	private void requestNotificationListenerPermission()
	{
		if (Build.VERSION.SDK_INT < 23)
		{
			return;
		}

		CustomDialog dx = new CustomDialog(this, 0);
		dx.setTitle(R.string.app_name);
		dx.setMessage(getResources().getString(R.string.perm_notif_listener));
		dx.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.perm_take_me_there), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// The listener settings page opens without a package filter; on return
				// onActivityResult checks the secure setting again.
				Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
				ActivityPerm.this.startActivityForResult(intent, PERMISSION_NOTIF_LST_SRV_REQUEST_CODE);
			}
		});
		dx.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				sendLocalBroadcast(ACTION_NOTIF_LST_SRV_PERMISSION, mRequestCode, null);
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(0, R.anim.fade_out);
			}
		});
		dx.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
				sendLocalBroadcast(ACTION_NOTIF_LST_SRV_PERMISSION, mRequestCode, null);
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(0, R.anim.fade_out);
			}
		});
		dx.show();
	}

/*
============================================================
POST NOTIFICATIONS
============================================================
*/

	public static void requestPostNotificationsPermission(Context cx, int requestCode) //API 33
	{
		// POST_NOTIFICATIONS is a runtime permission only from API 33, so older systems start
		// nothing here.
		if (Build.VERSION.SDK_INT < 33)
		{
			return;
		}
		Intent intent = new Intent(cx, ActivityPerm.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(ACTION_NOTIF_POST_V1_PERMISSION);
		intent.putExtra(REQUEST_CODE, requestCode);
		cx.startActivity(intent);
	}

	private void requestPostNotificationsPermission()
	{
		if (Build.VERSION.SDK_INT < 33)
		{
			return;
		}
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_NOTIF_POST_V1_REQUEST_CODE);
	}

	/**
	 * Asks for the same permission as the V1 flow; the two differ only on a permanent denial,
	 * where this one offers a never-show-again checkbox and, once it is ticked, later denials
	 * finish without any dialog.
	 */
	public static void requestPostNotificationsPermissionWithCheckbox(Context cx, int requestCode) //API 33
	{
		if (Build.VERSION.SDK_INT < 33)
		{
			return;
		}
		Intent intent = new Intent(cx, ActivityPerm.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(ACTION_NOTIF_POST_V2_PERMISSION);
		intent.putExtra(REQUEST_CODE, requestCode);
		cx.startActivity(intent);
	}

	private void requestPostNotificationsPermissionWithCheckbox()
	{
		if (Build.VERSION.SDK_INT < 33)
		{
			return;
		}
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_NOTIF_POST_V2_REQUEST_CODE);
	}

/*
============================================================
HANDLE GRANTINGS
============================================================
*/

	@Override //Activity
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults)
	{
		// Only the first grant result is read, so for the two-permission location and storage
		// requests the fine location and read storage results decide. An empty array, which the
		// platform gives when the request is interrupted, falls into the denial branch.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			//POST NOTIFICATIONS
			//==================
			if (requestCode == PERMISSION_NOTIF_POST_V1_REQUEST_CODE)
			{
				sendLocalBroadcast(ACTION_NOTIF_POST_V1_PERMISSION, mRequestCode, "PERMISSION_GRANTED");
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(0, R.anim.fade_out);
			}
			if (requestCode == PERMISSION_NOTIF_POST_V2_REQUEST_CODE)
			{
				sendLocalBroadcast(ACTION_NOTIF_POST_V2_PERMISSION, mRequestCode, "PERMISSION_GRANTED");
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(0, R.anim.fade_out);
			}

			//FINE LOCATION
			//=============
			if (requestCode == PERMISSION_FINE_LOCATION_REQUEST_CODE)
			{
				sendLocalBroadcast(ACTION_FINE_LOCATION_PERMISSION, mRequestCode, "PERMISSION_GRANTED");
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(0, R.anim.fade_out);
			}

			//CAMERA
			//======
			if (requestCode == PERMISSION_CAMERA_ACCESS_REQUEST_CODE)
			{
				sendLocalBroadcast(ACTION_CAMERA_ACCESS_PERMISSION, mRequestCode, "PERMISSION_GRANTED");
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(0, R.anim.fade_out);
			}

			//WRITE STORAGE
			//=============
			if (requestCode == PERMISSION_WRITE_STORAGE_REQUEST_CODE)
			{
				sendLocalBroadcast(ACTION_WRITE_STORAGE_PERMISSION, mRequestCode, mExtraData);
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(0, R.anim.fade_out);
			}
		}
		else
		{
			// Maps the internal code back to its ACTION_ and to the text naming what was denied;
			// location and camera share the device text, both notification flows the notification
			// text.
			String action = null;
			String permissionString = null;

			if (requestCode == PERMISSION_NOTIF_POST_V1_REQUEST_CODE)
			{
				action = ACTION_NOTIF_POST_V1_PERMISSION;
				permissionString = getResources().getString(R.string.perm_denied_notification);
			}
			if (requestCode == PERMISSION_NOTIF_POST_V2_REQUEST_CODE)
			{
				action = ACTION_NOTIF_POST_V2_PERMISSION;
				permissionString = getResources().getString(R.string.perm_denied_notification);
			}
			if (requestCode == PERMISSION_FINE_LOCATION_REQUEST_CODE)
			{
				action = ACTION_FINE_LOCATION_PERMISSION;
				permissionString = getResources().getString(R.string.perm_denied_device);
			}
			if (requestCode == PERMISSION_CAMERA_ACCESS_REQUEST_CODE)
			{
				action = ACTION_CAMERA_ACCESS_PERMISSION;
				permissionString = getResources().getString(R.string.perm_denied_device);
			}
			if (requestCode == PERMISSION_WRITE_STORAGE_REQUEST_CODE)
			{
				action = ACTION_WRITE_STORAGE_PERMISSION;
				permissionString = getResources().getString(R.string.perm_denied_storage);
			}
			// Any other code has no denial handling here and returns without a dialog.
			if (action == null) {return;}
			final String postAction = action;

			// The dialog is built once with cancel handling that reports a null payload and
			// finishes; the branches below add the message and the positive button.
			CustomDialog dx = new CustomDialog(this, 0);
			dx.setTitle(R.string.perm_denied);
			// Cancelable, so a back press runs the cancel listener and reports the denial.
			dx.setCancelable(true);
			dx.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					sendLocalBroadcast(postAction, mRequestCode, null);
					setResult(RESULT_CANCELED);
					finish();
					overridePendingTransition(0, R.anim.fade_out);
				}
			});
			dx.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					dialog.dismiss();
					sendLocalBroadcast(postAction, mRequestCode, null);
					setResult(RESULT_CANCELED);
					finish();
					overridePendingTransition(0, R.anim.fade_out);
				}
			});

			// The rationale flag alone cannot tell a permanent denial from one where it is false
			// for other reasons, so the stored list is checked too; a name not yet in the list
			// counts as a first denial and gets the retry dialog.
			final boolean shouldShowRequestPermissionRationale = (permissions.length > 0 && shouldShowRequestPermissionRationale(permissions[0]));
			final boolean firstTimeDenied = (permissions.length > 0 && !wasPermissionDeniedBefore(permissions[0]));

			if (shouldShowRequestPermissionRationale || firstTimeDenied)
			{
				//DENIED BUT THE SYSTEM DIALOG CAN STILL BE SHOWN AGAIN, SO OFFER A RETRY
				//======================================================================================
				StringBuilder sb = new StringBuilder();
				sb.append(permissionString);
				sb.append(getResources().getString(R.string.perm_denied_msg_retry));

				dx.setMessage(sb.toString());
				// Retry goes back through requestPermission with the action, which issues the
				// system request again and brings the answer back into this method.
				dx.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.retry), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						requestPermission(postAction);
					}
				});
				dx.show();
				// The name is recorded on the first denial. The next
				// denial without a rationale is then read as "don't ask again" rather than as a
				// first request.
				if (firstTimeDenied) {savePermissionDeniedBefore(permissions[0]);}
			}
			else
			{
				if (postAction.equals(ACTION_NOTIF_POST_V1_PERMISSION))
				{
					//DENIED AND USER NO LONGER WANT TO ASK AND WON'T USE A CHECKBOX
					//TargetSDK33 specific because of POST_NOTIFICATIONS
					//==============================================
					StringBuilder sb = new StringBuilder();
					sb.append(permissionString);
					sb.append(getResources().getString(R.string.perm_denied_msg_settings_1));

					dx.setMessage(sb.toString());
					// The app details page is opened for a result under the same internal code, so
					// onActivityResult re-checks the permission on return and broadcasts what it
					// finds.
					dx.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.perm_take_me_there), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.parse("package:" + getPackageName()));
							try {startActivityForResult(intent, requestCode);}
							catch (Exception e) {}
						}
					});
					dx.show();
				}
				else if (permissions.length > 0 && !wasCustomCheckboxFlagged(permissions[0]))
				{
					//DENIED AND USER NO LONGER WANT TO ASK! SO I NEED TO SHOW "IT" a place to do settings!
					//======================================================================================
					StringBuilder sb = new StringBuilder();
					sb.append(permissionString);
					sb.append(getResources().getString(R.string.perm_denied_msg_settings_2));

					dx.setMessage(sb.toString());

					//=====================================================================================
					final CheckBox cb = new CheckBox(this);
					// The checkbox is added to the dialog body below the message; its state is
					// read only when the dialog goes away.
					cb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					cb.setText(R.string.perm_never_show_again);
					dx.addView(cb);
					//=====================================================================================

					dx.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.perm_take_me_there), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.parse("package:" + getPackageName()));
							// Same settings detour as the V1 branch, returning to onActivityResult
							// under this internal code.
							try {startActivityForResult(intent, requestCode);}
							catch (Exception e) {}
						}
					});
					//=====================================================================================
					dx.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							// Dismiss fires however the dialog closes, button or back press, so a
							// ticked box is saved even when the user goes to settings; later
							// permanent denials of this name then reach the silent branch below.
							if (cb.isChecked()) {saveCustomCheckboxFlagged(permissions[0]);}
						}
					});
					//=====================================================================================
					dx.show();
				}
				else
				{
					// Reached for a permission whose checkbox was ticked earlier: the activity
					// closes with no dialog, no broadcast and no result set.
					finish(); overridePendingTransition(0, 0);
				}
			}
		}
	}
}
