/*
 * Shows the logcat preference screen built from an XML resource and reacts to edits while the
 * screen is resumed. Preference keys are resolved from string resources into static fields before
 * the change listener is registered. A change to priority, time, buffer, format or tag filter sets
 * FragmentLogcat's reload flag and shows a warning toast. The warning text depends on whether the
 * logcat recorder is connected. Scrolling and wakelock changes only set their own pending flags,
 * and clicking the search-box or split-output entries shows a Pro alert.
 */
package scd.atools;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.Toast;

public class FragmentLogcatSettings extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private View mRootView;
	/**
	 * Filled in onActivityCreated, which runs before onResume registers the listener that compares
	 * against them.
	 */
	private static String LCEX_PREF_PRIORITY, LCEX_PREF_TIMEFILTER, LCEX_PREF_TAGFILTER,
			LCEX_PREF_TBOXOPTION, LCEX_PREF_BUFFER, LCEX_PREF_FORMAT,
			LCEX_PREF_SCROLLING, LCEX_PREF_FILESPLIT, LCEX_PREF_WAKELOCK;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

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

		// The screen is loaded here; onCreatePreferences is left empty.
		addPreferencesFromResource(R.xml.logcat_settings);
		// Captured after the list exists and used only for the Context of the Pro alert.
		mRootView = getView();
		setHasOptionsMenu(false); // set to false if your fragment DOES NOT handle the menu items
		initialize();
	}

	public void initialize() {

		ActivityLogcatSettings activityLogcatSettings = (ActivityLogcatSettings) getActivity();
		activityLogcatSettings.setTitle(getResources().getString(R.string.preferences_title));

	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so changes are handled only while this
		// screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference) {

		// The Pro alert is shown, and default click handling still runs afterwards.
		if (preference.getKey().equals(LCEX_PREF_TBOXOPTION) ||
			 preference.getKey().equals(LCEX_PREF_FILESPLIT)) {
			Utils.showPro(mRootView.getContext(), 0); // Pro alert
		}

		return super.onPreferenceTreeClick(preference);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Stays empty for the scrolling, wakelock, search-box and split-output keys, so those
		// changes show no toast.
		String msg = "";

		if (key.equals(LCEX_PREF_PRIORITY)) {
			// The pending flag is left for FragmentLogcat to act on.
			msg = getResources().getString(MtdLog.isLogcatRecorderConnected() ?
					R.string.settings_recwarning : R.string.settings_warning);
			FragmentLogcat.PENDING_RELOAD_REQUEST = true;
		}
		if (key.equals(LCEX_PREF_TIMEFILTER)) {
			msg = getResources().getString(MtdLog.isLogcatRecorderConnected() ?
					R.string.settings_recwarning : R.string.settings_warning);
			FragmentLogcat.PENDING_RELOAD_REQUEST = true;
		}
		if (key.equals(LCEX_PREF_BUFFER)) {
			msg = getResources().getString(MtdLog.isLogcatRecorderConnected() ?
					R.string.settings_recwarning : R.string.settings_warning);
			FragmentLogcat.PENDING_RELOAD_REQUEST = true;
		}
		if (key.equals(LCEX_PREF_FORMAT)) {
			msg = getResources().getString(MtdLog.isLogcatRecorderConnected() ?
					R.string.settings_recwarning : R.string.settings_warning);
			FragmentLogcat.PENDING_RELOAD_REQUEST = true;
		}

		if (key.equals(LCEX_PREF_TBOXOPTION)) {
		}
		if (key.equals(LCEX_PREF_TAGFILTER)) {
			msg = getResources().getString(MtdLog.isLogcatRecorderConnected() ?
					R.string.settings_recwarning : R.string.settings_warning);
			String tagFilter = prefs.getString(LCEX_PREF_TAGFILTER, "");
			// A blank or whitespace-only filter is replaced with "none". The commit fires this
			// listener again with "none", which is not blank, so the recursion stops after one
			// step.
			if (tagFilter.trim().length() == 0) {
				prefs.edit().putString(LCEX_PREF_TAGFILTER, "none").commit();
			}
			FragmentLogcat.PENDING_RELOAD_REQUEST = true;
		}


		if (key.equals(LCEX_PREF_SCROLLING)) {
			FragmentLogcat.PENDING_SCROLLING_REQUEST = true;
		}

		if (key.equals(LCEX_PREF_FILESPLIT)) {
		}

		if (key.equals(LCEX_PREF_WAKELOCK)) {
			FragmentLogcat.PENDING_WAKELOCK_REQUEST = true;
		}

		if (msg.length() > 0) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
		}
	}
}
