/*
 * Builds the settings screen and keeps two stores in step: the preference widgets' own store and
 * the app's "AT_V2_preferences" file (mPrefs), where the rest of the app reads values under "AT_"
 * keys. At startup, syncPreferenceScreen copies mPrefs into the widgets. After that, widget
 * changes reach onSharedPreferenceChanged, and list choices go through a custom dialog in
 * onDisplayPreferenceDialog; both write back to mPrefs and usually restart the activity. Enabling
 * root reopens the shell on a worker thread, and ShHandler reports the result back on the main
 * thread.
 */
package scd.atools;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.lang.ref.WeakReference;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	public static final String FRAGMENT_TAG = "SETTINGS";
	public static final String ARG_INT = "ARG_INT";
	/**
	 * Read from the ARG_INT argument in onCreateView; stays 0 when the fragment has no arguments.
	 */
	public int mArg;
	
	private View mRootView;
	private SharedPreferences mPrefs;
	
	/**
	 * Preference keys loaded from string resources in onActivityCreated; every key comparison
	 * below depends on them being set by then.
	 */
	private static String MODE_KEY, GLSS_KEY, FONT_KEY, SIZE_KEY,
	ROOT_KEY, SCRN_KEY, DNDM_KEY, ADSM_KEY;
	
	/**
	 * Static so the static ShHandler can reach the activity for its Toast; assigned in
	 * onActivityCreated.
	 */
	private static MainActivity mActivity;
	
	public static SettingsFragment newInstance(int aInt) {
		SettingsFragment fragment = new SettingsFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_INT, aInt);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	Bundle savedInstanceState) {
		Bundle b = getArguments();
		if (b != null) { mArg = b.getInt(ARG_INT); }
		// The XML is inflated here, not in onCreatePreferences, and only while no screen exists
		// yet, so the preferences are not added twice.
		if (getPreferenceScreen() == null) { addPreferencesFromResource(R.xml.settings); }
		mRootView = super.onCreateView(inflater, container, savedInstanceState);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mActivity = (MainActivity) getActivity();
		mPrefs = mActivity.getSharedPreferences("AT_V2_preferences", 0);
		
		mActivity.setTitle(R.string.settings_title);
		mActivity.setToolbarHomeIndicator();
		mActivity.hideBottomBar();
		
		MODE_KEY = rString(R.string.settings_dark_mode_key);
		GLSS_KEY = rString(R.string.settings_glass_mode_key);
		FONT_KEY = rString(R.string.settings_text_font_key);
		SIZE_KEY = rString(R.string.settings_text_size_key);
		ROOT_KEY = rString(R.string.settings_root_enable);
		SCRN_KEY = rString(R.string.settings_misc_screen);
		DNDM_KEY = rString(R.string.settings_misc_dndrop);
		ADSM_KEY = rString(R.string.settings_misc_ads);
		
		setHasOptionsMenu(true);
		
		// Runs before onResume registers the change listener, so the setChecked and setValue calls
		// inside do not trigger onSharedPreferenceChanged and its restarts.
		syncPreferenceScreen();
		
		Preference go_plus = findPreference(rString(R.string.settings_misc_pro));
		go_plus.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					LibUtil.showProHints(mActivity, 0);
					// Returning true marks the click as handled.
					return true;
				}
			});
	}
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Also unregistered here, paired with onPause, so no callback can reach a destroyed
		// fragment.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void setDivider(Drawable divider) {
		// Any divider passed in is replaced with a transparent one; setDividerHeight likewise
		// forces height 0.
		Drawable transparent = new ColorDrawable(Color.TRANSPARENT);
		super.setDivider(transparent);
	}

	@Override
	public void setDividerHeight(int height) {
		super.setDividerHeight(0);
	}
	

	@Override
	public void onDisplayPreferenceDialog(final Preference preference) {
		// Only list preferences get the custom dialog; other types use the default dialog.
		if (!(preference instanceof ListPreference)) {
			super.onDisplayPreferenceDialog(preference);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(preference.getContext());
		builder.setIcon(preference.getIcon());
		builder.setTitle(preference.getTitle());

		ListPreference lp = (ListPreference) preference;
		CharSequence[] entries = lp.getEntries();

		String key = preference.getKey();
		if (key.equals(FONT_KEY)) {
			// findIndexOfValue returns -1 when the stored font is not among the entry values, so
			// the dialog opens with no item checked.
			int sel1 = lp.findIndexOfValue(
				mPrefs.getString("AT_text_font", "system_default"));
			builder.setSingleChoiceItems(entries, sel1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CharSequence[] entryValues = ((ListPreference) preference).getEntryValues();
						// commit() writes synchronously, so the value is on disk before restart()
						// rebuilds the activity with the new font.
						mPrefs.edit().putString("AT_text_font", (String) entryValues[which]).commit();
						dialog.dismiss();
						mActivity.restart("SETTINGS");
					}
				});
		}
		if (key.equals(SIZE_KEY)) {
			// The size is stored as an int but the list values are strings, so 14 becomes "14" for
			// the lookup and is parsed back when saved.
			int sel1 = lp.findIndexOfValue(
				Integer.toString(mPrefs.getInt("AT_text_size", 14)));
			builder.setSingleChoiceItems(entries, sel1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CharSequence[] entryValues = ((ListPreference) preference).getEntryValues();
						mPrefs.edit().putInt("AT_text_size", Integer.parseInt((String) entryValues[which])).commit();
						dialog.dismiss();
						mActivity.restart("SETTINGS");
					}
				});
		}
		if (key.equals(DNDM_KEY)) {
			// Stores the list index itself, not an entry value, matching setValueIndex in
			// syncPreferenceScreen; 3 is the default index.
			int i = mPrefs.getInt("AT_dnd_mode", 3);
			builder.setSingleChoiceItems(entries, i, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mPrefs.edit().putInt("AT_dnd_mode", which).commit();
						// Applied in memory at once through Global.dndMode, so unlike the other
						// lists this one needs no restart.
						Global.dndMode = which;
						dialog.dismiss();
					}
				});
		}
		if (key.equals(ADSM_KEY)) {
			// Also index-based, with default index 0, and it restarts the activity.
			int i = mPrefs.getInt("AT_ads_options", 0);
			builder.setSingleChoiceItems(entries, i, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mPrefs.edit().putInt("AT_ads_options", which).commit();
						dialog.dismiss();
						mActivity.restart("SETTINGS");
					}
				});
		}
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

		AlertDialog dialog = builder.create();
		dialog.show();
		// Rounding is applied to the dialog after show().
		CustomDialog.makeAlertDialogRounded(dialog);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences screen, String key) {
		if (key.equals(MODE_KEY)) {
			// The checkbox boolean is stored as an int theme id: checked gives 1, unchecked 0.
			int theme = screen.getBoolean(MODE_KEY, false) ? 1 : 0;
			mPrefs.edit().putInt("AT_theme", theme).commit();
			mActivity.restart("SETTINGS");
		}
		
		if (key.equals(GLSS_KEY)) {
			boolean glss = screen.getBoolean(GLSS_KEY, false);
			mPrefs.edit().putBoolean("AT_glass", glss).commit();
			mActivity.restart("SETTINGS");
		}
		
		if (key.equals(ROOT_KEY)) {
			// Turning root on asks for confirmation first; turning it off reopens the shell right
			// away.
			if (screen.getBoolean(ROOT_KEY, false)) {
				CustomDialog dialog = new CustomDialog(mActivity, 0);
				dialog.setIcon(R.drawable.ic_outline_info);
				dialog.setTitle(R.string.warning_note);
				dialog.setMessage(rString(R.string.settings_root_warning));
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// screen and key are the listener's parameters, captured by these
						// callbacks.
						setRoot(true, screen, key);
					} });
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Cancel and back both undo the checkbox, because by now the widget store
						// already holds true.
						setCheckbox(false, screen, key);
					}
				});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						setCheckbox(false, screen, key);
					}
				});
				dialog.setCancelable(true);
				dialog.show();
			} else {
				setRoot(false, screen, key);
			}
		}
		
		if (key.equals(SCRN_KEY)) {
			// Keep-screen-on is only saved; nothing is restarted.
			boolean scrnOn = screen.getBoolean(SCRN_KEY, true);
			mPrefs.edit().putBoolean("AT_keep_screen_on", scrnOn).commit();
		}
	}
	
	/**
	 * Defaults here match those used elsewhere in this class (theme 0, font "system_default", size
	 * 14, dnd index 3, ads index 0), so an empty mPrefs still shows the same values the dialogs
	 * assume.
	 */
	public void syncPreferenceScreen() {
		boolean theme = mPrefs.getInt("AT_theme", 0) == 1;
		Preference mode = findPreference(MODE_KEY);
		((CheckBoxPreference) mode).setChecked(theme);

		boolean glss = mPrefs.getBoolean("AT_glass", false);
		Preference glass = findPreference(GLSS_KEY);
		((CheckBoxPreference) glass).setChecked(glss);

		String font = mPrefs.getString("AT_text_font", "system_default");
		Preference text_font = findPreference(FONT_KEY);
		((ListPreference) text_font).setValue(font);

		int size = mPrefs.getInt("AT_text_size", 14);
		Preference text_size = findPreference(SIZE_KEY);
		((ListPreference) text_size).setValue(Integer.toString(size));

		boolean root = mPrefs.getBoolean("AT_root", false);
		Preference root_enable = findPreference(ROOT_KEY);
		((CheckBoxPreference) root_enable).setChecked(root);

		boolean kpsOn = mPrefs.getBoolean("AT_keep_screen_on", true);
		Preference keep_screen_on = findPreference(SCRN_KEY);
		((CheckBoxPreference) keep_screen_on).setChecked(kpsOn);

		int dndm = mPrefs.getInt("AT_dnd_mode", 3);
		Preference dnd_mode = findPreference(DNDM_KEY);
		((ListPreference) dnd_mode).setValueIndex(dndm);
		
		int adsm = mPrefs.getInt("AT_ads_options", 0);
		Preference ads_mode = findPreference(ADSM_KEY);
		((ListPreference) ads_mode).setValueIndex(adsm);
	}
	
	private void setCheckbox(boolean state, SharedPreferences screen, String key) {
		// The listener is detached while the checkbox and its stored value change; otherwise the
		// write would re-enter onSharedPreferenceChanged for the root key.
		screen.unregisterOnSharedPreferenceChangeListener(this);
		((CheckBoxPreference) findPreference(key)).setChecked(state);
		screen.edit().putBoolean(key, state).commit();
		screen.registerOnSharedPreferenceChangeListener(this);
	}

	private void setRoot(final boolean stat, final SharedPreferences screen, final String key) {
		// The progress dialog cannot be cancelled, so the user waits until the handler dismisses
		// it.
		final CustomDialog progress = new CustomDialog(mActivity, 1);
		progress.setSecondary(rString(R.string.wait));
		progress.setCancelable(false);
		progress.show();
		
		final ShHandler handler = new ShHandler(this, progress, screen, key);
		Thread t = new Thread() {
			@Override
			public void run() {
				// The shell is closed and reopened with the requested privilege, and the stored
				// "AT_root" records LibFile.ROOT as it stands afterwards, not the requested value.
				LibFile.shClose();
				LibFile.shOpen(stat);
				mPrefs.edit().putBoolean("AT_root", LibFile.ROOT).commit();
				// 0: root requested but not granted, 1: shell reopened
				if (stat && !LibFile.ROOT) {
					Message.obtain(handler, 0).sendToTarget();
				} else {
					Message.obtain(handler, 1).sendToTarget();
				}
			}
		};
		t.start();
	}
	
	/**
	 * Runs on the main looper so the worker thread's messages can touch UI. Holding the fragment
	 * only weakly means a pending message does not keep it alive.
	 */
	private static class ShHandler extends Handler {
		private final WeakReference<SettingsFragment> fragmentRef;
		private final CustomDialog dialog;
		private final SharedPreferences screen;
		private final String key;

		ShHandler(SettingsFragment fragment, CustomDialog progress, SharedPreferences preferences, String keys) {
			super(Looper.getMainLooper());
			fragmentRef = new WeakReference<>(fragment);
			dialog = progress;
			screen = preferences;
			key = keys;
		}

		@Override
		public void handleMessage(Message msg) {
			// Any exception from dismissing the progress dialog is ignored.
			try { dialog.dismiss(); } catch (Exception e) {}
			if (msg.what == 0) {
				SettingsFragment fragment = fragmentRef.get();
				// If the fragment is already gone, the toast and the checkbox revert are both
				// skipped.
				if (fragment != null) {
					Toast.makeText(mActivity, fragment.rString(R.string.at_no_rootp), Toast.LENGTH_LONG).show();
					fragment.setCheckbox(false, screen, key);
				}
			}
			if (msg.what == 1) {
				// After the shell reopens, a connected logcat reader is stopped.
				if (LibLog.isLogcatReaderConnected()) {
					LibLog.stopLogcat();
				}
			}
		}
	}
	
	private String rString(int id) {
		// Returns null when the fragment is not attached, so callers get null rather than an
		// exception.
		if (isAdded()) { return mActivity.getResources().getString(id); }
		return null;
	}
}
