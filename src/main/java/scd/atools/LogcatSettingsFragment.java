/*
 * Shows the logcat preference screen and replaces its default dialogs with custom ones. List
 * preferences open a single-choice AlertDialog, and text preferences open a CustomDialog. Each
 * dialog commits the choice at once and raises static pending flags on LogcatFragment (reload,
 * scrolling or wake lock) that tell it what to redo. The keys are read from string resources into
 * static fields before the preferences load, so the click handlers can compare against them.
 */
package scd.atools;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class LogcatSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	public static final String FRAGMENT_TAG = "LOGCAT_SETTINGS";
	
	/**
	 * These keys are static and are filled in onActivityCreated; the click and dialog handlers
	 * compare against them, so they must be set before any preference is shown.
	 */
	private static String LCEX_PREF_PRIORITY;
	private static String LCEX_PREF_TIMEFILTER;
	private static String LCEX_PREF_TAGFILTER;
	private static String LCEX_PREF_TBOXOPTION;
	private static String LCEX_PREF_BUFFER;
	private static String LCEX_PREF_FORMAT;
	private static String LCEX_PREF_SCROLLING;
	private static String LCEX_PREF_FILESPLIT;
	private static String LCEX_PREF_WAKELOCK;
	
	private View mRootView;
	
	public LogcatSettingsFragment() {}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		LCEX_PREF_PRIORITY = getResources().getString(R.string.preferences_priority_level);
		LCEX_PREF_TIMEFILTER = getResources().getString(R.string.preferences_occurrence_time);
		LCEX_PREF_TAGFILTER = getResources().getString(R.string.preferences_filter_by_tag);
		LCEX_PREF_TBOXOPTION = getResources().getString(R.string.preferences_search_box);
		LCEX_PREF_BUFFER = getResources().getString(R.string.preferences_logcat_buffer);
		LCEX_PREF_FORMAT = getResources().getString(R.string.preferences_logcat_format);
		LCEX_PREF_SCROLLING = getResources().getString(R.string.preferences_scrolling);
		LCEX_PREF_FILESPLIT = getResources().getString(R.string.preferences_split_output);
		LCEX_PREF_WAKELOCK = getResources().getString(R.string.preferences_wakelock);
		
		// The preferences are loaded here, since onCreatePreferences is left empty.
		addPreferencesFromResource(R.xml.logcat_settings);
		// By onActivityCreated the view has been created, so this is non-null; the hint dialog
		// later takes its context from it.
		mRootView = getView();
		setHasOptionsMenu(false);
		// A null divider removes the lines between preferences.
		setDivider(null);
		
		initialize();
	}
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
	
	/**
	 * The cast requires the host to be LogcatSettingsActivity. The title set here replaces the app
	 * name the activity sets.
	 */
	public void initialize() {
		/* general */
		((LogcatSettingsActivity)getActivity()).setTitle(getResources().getString(R.string.preferences_title));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The listener is registered only while the screen is resumed and is removed in onPause,
		// so the two calls must stay paired.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {}
	
	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		// Shows a hint for the search box and split output options, then still continues to the
		// default click handling.
		if (preference.getKey().equals(LCEX_PREF_TBOXOPTION) || preference.getKey().equals(LCEX_PREF_FILESPLIT)) {
			LibUtil.showProHints(mRootView.getContext(), 0);
		}
		return super.onPreferenceTreeClick(preference);
	}
	
	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		final SharedPreferences prefs = preference.getSharedPreferences();
		final String key = preference.getKey();
		
		if (preference instanceof ListPreference) {
			final ListPreference listPreference = (ListPreference)preference;
			final CharSequence[] entries = listPreference.getEntries();
			
			// The dialog stores the chosen entry label, while findIndexOfValue searches the entry
			// values. The current choice is therefore pre-checked only when those match; a result
			// of -1 checks nothing.
			int defaultIndex = listPreference.findIndexOfValue(prefs.getString(key, listPreference.getValue()));
			
			AlertDialog.Builder builder = new AlertDialog.Builder(preference.getContext());
			builder.setIcon(preference.getIcon());
			builder.setTitle(preference.getTitle());
			
			builder.setSingleChoiceItems(entries, defaultIndex,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// commit writes synchronously, so the preference is saved before the pending
					// flag is raised.
					prefs.edit().putString(key, (String)entries[which]).commit();
					// Priority, time, buffer and format changes request a reload, scrolling and
					// wake lock set their own flags, and search box and split output raise no
					// flag.
					if (key.equals(LCEX_PREF_PRIORITY) || key.equals(LCEX_PREF_TIMEFILTER) || key.equals(LCEX_PREF_BUFFER) || key.equals(LCEX_PREF_FORMAT)) {
						LogcatFragment.PENDING_RELOAD_REQUEST = true;
					} else if (key.equals(LCEX_PREF_TBOXOPTION)) {
					} else if (key.equals(LCEX_PREF_SCROLLING)) {
						LogcatFragment.PENDING_SCROLLING_REQUEST = true;
					} else if (key.equals(LCEX_PREF_FILESPLIT)) {
					} else if (key.equals(LCEX_PREF_WAKELOCK)) {
						LogcatFragment.PENDING_WAKELOCK_REQUEST = true;
					}
					dialog.dismiss();
				}
			});
			
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
			CustomDialog.makeAlertDialogRounded(dialog);
		} else if (preference instanceof EditTextPreference) {
			// "none" is the stored sentinel for no value. It is shown as an empty field, and an
			// empty or blank entry is saved back as "none", so "  " trims to "" and stores "none".
			final String value = prefs.getString(key, "");
			final CustomDialog dialog = new CustomDialog(preference.getContext(), 2);
			dialog.setIcon(preference.getIcon());
			dialog.setTitle(preference.getTitle());
			dialog.setSubtitle("");
			dialog.setEditText(!"none".equals(value) ? value : "");
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					String mNewValue = dialog.getEditText().trim();
					prefs.edit().putString(key, !mNewValue.isEmpty() ? mNewValue : "none").commit();
					// Any confirmed text edit requests a reload, even when the value is unchanged.
					LogcatFragment.PENDING_RELOAD_REQUEST = true;
					d.dismiss();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					d.dismiss();
				}
			});
			dialog.show();
		} else {
			// Other preference types fall back to the library's default dialog.
			super.onDisplayPreferenceDialog(preference);
		}
	}
}
