/*
 * Shows a live logcat stream in a filterable list and lets the user pause it, record it, clear it,
 * save it and mail it. LibLog runs the logcat process and posts each line to a main-thread Handler
 * built in startLogcat. That handler appends every line to mLogBuffer and, for some messages, also
 * to mItemList, which is the list the RecyclerView adapter shows. The search box and the clear and
 * restore actions rebuild mItemList from mLogBuffer through listFilter, skipping lines before
 * mClearPoint. Saving and mailing run on worker threads that report progress back to main-thread
 * Handlers with small integer message codes, and the Stop button ends them through the shared
 * mStopSave flag.
 */
package scd.atools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Needs a host of type MainActivity; it casts getActivity() to that type and drives its top bar,
 * bottom bar and title.
 */
public class LogcatFragment extends Fragment {

	public static final String FRAGMENT_TAG = "LOGCAT";
	public static final String ARG_INT = "ARG_INT";
	/**
	 * These flags are static and public so they can be set outside this instance; onResume clears
	 * each one before it acts on it, so each request is handled once.
	 */
	public static boolean PENDING_RELOAD_REQUEST = false;
	public static boolean PENDING_SCROLLING_REQUEST = false;
	public static boolean PENDING_FILESPLIT_REQUEST = false;
	public static boolean PENDING_TBOXFILTER_REQUEST = false;
	public static boolean PENDING_WAKELOCK_REQUEST = false;
	/**
	 * Created lazily by handleWakelockOptions; set back to null only when a held lock is released.
	 */
	private PowerManager.WakeLock mWakelock = null;

	private MainActivity mActivity;
	private View mRootView;

	/**
	 * The preference keys are static, but they are filled only in onActivityCreated, so they are
	 * null until a fragment reaches that point; LCEX_PREF_TBOXFILTER is a fixed key and is not
	 * read from resources.
	 */
	private static String LCEX_PREF_PRIORITY;
	private static String LCEX_PREF_TIMEFILTER;
	private static String LCEX_PREF_TAGFILTER;
	private static String LCEX_PREF_TBOXFILTER;
	private static String LCEX_PREF_TBOXOPTION;
	private static String LCEX_PREF_BUFFER;
	private static String LCEX_PREF_FORMAT;
	private static String LCEX_PREF_SCROLLING;
	private static String LCEX_PREF_FILESPLIT;
	private static String LCEX_PREF_WAKELOCK;

	/**
	 * Set to 20 in initialize when access goes through the Storage Access Framework and to 10
	 * otherwise; getLogDir and the save and mail code branch on this value.
	 */
	public int mFileMode;
	/**
	 * Last status text; setStat always stores it, and resumeUI puts it back in the title after the
	 * fragment is shown again.
	 */
	private String mStat = "0 lines";
	/**
	 * Index into mLogBuffer. listFilter skips entries below it, so a clear hides older lines
	 * without deleting them, and a restore sets it back to 0.
	 */
	private int mClearPoint = 0;

	private EditText mEtTbox;
	private LinearLayout mTboxClear;
	private RecyclerView mRecyclerView;
	private LogcatRecyclerAdapter mRecyclerAdapter;
	private List<LogItem> mItemList;

	/**
	 * One log line. The same instance can sit in both mLogBuffer and mItemList.
	 */
	public static class LogItem {
		String text;
	}

	/**
	 * Every received line in arrival order; mItemList is the filtered view of it that the adapter
	 * shows.
	 */
	private List<LogItem> mLogBuffer;
	private SharedPreferences atPrefs;
	private SharedPreferences lcPrefs;
	private boolean mAutoscrl;
	/**
	 * Set by the Stop buttons on the main thread and polled by the worker threads; each worker
	 * sets it to false before its loop starts.
	 */
	private boolean mStopSave;

	/**
	 * Stores the index in the arguments under ARG_INT; nothing in this class reads it back.
	 */
	public static LogcatFragment newInstance(int index) {
		LogcatFragment fragment = new LogcatFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_INT, index);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_logcat, container, false);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mActivity = (MainActivity) getActivity();
		mActivity.setTitle(R.string.app_name);
		mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_menu);

		LCEX_PREF_PRIORITY = getResources().getString(R.string.preferences_priority_level);
		LCEX_PREF_TIMEFILTER = getResources().getString(R.string.preferences_occurrence_time);
		LCEX_PREF_TAGFILTER = getResources().getString(R.string.preferences_filter_by_tag);
		LCEX_PREF_TBOXFILTER = "lcex_tboxfilter";
		LCEX_PREF_TBOXOPTION = getResources().getString(R.string.preferences_search_box);
		LCEX_PREF_BUFFER = getResources().getString(R.string.preferences_logcat_buffer);
		LCEX_PREF_FORMAT = getResources().getString(R.string.preferences_logcat_format);
		LCEX_PREF_SCROLLING = getResources().getString(R.string.preferences_scrolling);
		LCEX_PREF_FILESPLIT = getResources().getString(R.string.preferences_split_output);
		LCEX_PREF_WAKELOCK = getResources().getString(R.string.preferences_wakelock);

		// With readAgain false, defaults from the settings XML are written only for keys that have
		// never been set, so stored choices are kept.
		PreferenceManager.setDefaultValues(mActivity, R.xml.logcat_settings, false);
		lcPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		atPrefs = mActivity.getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);

		setHasOptionsMenu(true);
		initialize();
	}

	/**
	 * Builds the list, wires the search box and bottom bar, applies the stored options and starts
	 * capture. If a recorder is still running from before, it resumes into that session; otherwise
	 * it starts a fresh reader.
	 */
	public void initialize() {
		mActivity.setTitle(R.string.logcat_title);
		mActivity.showBottomBar();

		mLogBuffer = new ArrayList<LogItem>();
		mItemList = new ArrayList<LogItem>();
		mRecyclerAdapter = new LogcatRecyclerAdapter(mActivity, mItemList, 0);
		mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recyclerView);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
		mRecyclerView.setFocusable(false);
		mRecyclerView.setAdapter(mRecyclerAdapter);
		RecyclerViewFastScroller fastScroller = mRootView.findViewById(R.id.fast_scroller);
		fastScroller.setRecyclerView(mRecyclerView);
		mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

		mEtTbox = mActivity.getTopBar().getSearchEditText();
		// The stored filter text is set before the TextWatcher is added, so restoring it does not
		// run filterLogcat.
		mEtTbox.setText(lcPrefs.getString(LCEX_PREF_TBOXFILTER, ""));
		mEtTbox.setOnFocusChangeListener(searchboxOnFocusListener);
		mEtTbox.addTextChangedListener(textWatcher);
		mTboxClear = mActivity.getTopBar().getSearchCloseButton();
		mTboxClear.setOnTouchListener(btn_OnTouchListener);
		// A non-empty restored filter hides the search icon and shows the top bar so the active
		// filter can be seen.
		if (mEtTbox.length() > 0) {
			mEtTbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			mActivity.showTopBar(2);
		}

		initializeBottomBar();
		SwipeRefreshLayout sr_layout = mRootView.findViewById(R.id.swipeRefreshLayout);
		sr_layout.setEnabled(false);

		LibLog.setLogcatSubstringFilter(lcPrefs.getString(LCEX_PREF_TBOXFILTER, ""));
		String tbox_option = getResources().getStringArray(R.array.preferences_search_box_entries)[0];
		// Case-sensitive search is chosen when the stored option equals the first entry of the
		// search-box array, and that first entry is also the default when nothing is stored.
		LibLog.setLogcatCaseSensitive(tbox_option.equals(lcPrefs.getString(LCEX_PREF_TBOXOPTION, tbox_option)));

		handleScrollingOptions();
		handleFilesplitOptions();
		handleWakelockOptions();
		mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		LibFile.shOpen(atPrefs.getBoolean("AT_root", false));
		// SAF access is only used on Android 10 without legacy storage
		boolean legacyStorage = (Build.VERSION.SDK_INT <= 28) || Environment.isExternalStorageLegacy();
		boolean needSAF = false;
		if ((Build.VERSION.SDK_INT==29)&&(!legacyStorage)) {
			needSAF = true;
		}
		if (needSAF) { mFileMode = 20; } else { mFileMode = 10; }

		// A recorder that is still connected means a capture session outlived the previous view.
		// The reader state is read before startLogcat, and the reader is reconnected only when it
		// was connected before.
		if (LibLog.isLogcatRecorderConnected()) {
			boolean restartReader = LibLog.isLogcatReaderConnected();
			startLogcat();
			if (!restartReader) {
				setStat("Paused - " + LibLog.getRecLogcatCount() + " recorded");
			} else {
				setStat("0 lines - " + LibLog.getRecLogcatCount() + " recorded");
				connectLogcatReader();
			}
		} else {
			startLogcat();
			connectLogcatReader();

			// Runs 1500 ms later on the main thread. It shows the note only when root is off,
			// READ_LOGS is not granted, and the user has not yet acknowledged it.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					boolean rootEnabled = atPrefs.getBoolean("AT_root", false);
					boolean info_dialog_shown = lcPrefs.getBoolean("LCEX_INFO_LEARNED", false);
					boolean hasperm = false;
					PackageManager packageManager = mActivity.getPackageManager();
					if (PackageManager.PERMISSION_GRANTED == packageManager.checkPermission("android.permission.READ_LOGS", mActivity.getPackageName())) { hasperm = true; }

					if ((!rootEnabled)&&(!hasperm)&&(!info_dialog_shown)) {
						CustomDialog alertDialog = new CustomDialog(mActivity, 0);
						alertDialog.setIcon(R.drawable.ic_outline_info);
						alertDialog.setTitle(R.string.warning_note);
						String message = rString(R.string.logcat_root_warning);
						alertDialog.setMessage(message);
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, rString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Setting this flag on OK keeps the note from appearing again;
								// setCancelable(false) below makes OK the only way to close it.
								lcPrefs.edit().putBoolean("LCEX_INFO_LEARNED", true).apply();
							}
						});
						alertDialog.setCancelable(false);
						alertDialog.show();
					}
				}
			}, 1500);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A reload stops and restarts capture, so it runs first, before the other options are
		// applied to the new session.
		if (PENDING_RELOAD_REQUEST) {
			PENDING_RELOAD_REQUEST = false;
			reloadLogcat();
		}
		if (PENDING_SCROLLING_REQUEST) {
			PENDING_SCROLLING_REQUEST = false;
			handleScrollingOptions();
		}
		if (PENDING_FILESPLIT_REQUEST) {
			PENDING_FILESPLIT_REQUEST = false;
			handleFilesplitOptions();
		}
		if (PENDING_TBOXFILTER_REQUEST) {
			PENDING_TBOXFILTER_REQUEST = false;
			filterLogcat(mEtTbox.getText());
		}
		// Nothing else is needed here because handleWakelockOptions runs on every resume below.
		if (PENDING_WAKELOCK_REQUEST) {
			PENDING_WAKELOCK_REQUEST = false;
		}
		// Reacquires the wakelock released in onPause if the setting still asks for it.
		handleWakelockOptions();
	}

	@Override
	public void onPause() {
		// Releasing the lock here means the screen is not held on while the fragment is not in the
		// foreground.
		clearWakelock();
		super.onPause();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			resumeUI();
		}
	}

	/**
	 * Re-attaches this fragment to the shared top and bottom bars, which another screen may have
	 * changed while this one was hidden.
	 */
	public void resumeUI() {
		setStat(mStat);
		mActivity.showBottomBar();

		mEtTbox = mActivity.getTopBar().getSearchEditText();
		// The watcher is removed before setText and added back after it, so restoring the text
		// does not refilter the list.
		mEtTbox.removeTextChangedListener(textWatcher);
		mEtTbox.setText(lcPrefs.getString(LCEX_PREF_TBOXFILTER, ""));
		mEtTbox.setOnFocusChangeListener(searchboxOnFocusListener);
		mEtTbox.addTextChangedListener(textWatcher);
		mTboxClear = mActivity.getTopBar().getSearchCloseButton();
		mTboxClear.setOnTouchListener(btn_OnTouchListener);
		if (mEtTbox.length() > 0) {
			mEtTbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			mActivity.showTopBar(2);
		}

		initializeBottomBar();
	}

	@Override
	public void onDestroy() {
		// Puts the shared search box back to its idle look (hint and icon) before the fragment
		// goes away.
		if (mEtTbox != null) {
			mEtTbox.removeTextChangedListener(textWatcher);
			mEtTbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_hint, 0, 0, 0);
			mEtTbox.setHint(R.string.searchbox_hint);
			if (!mActivity.keepsTopBar())
				mActivity.hideTopBar();
		}
		// Capture is torn down only when no recording is running, so an active recording keeps
		// going after the view is destroyed.
		if (!LibLog.isLogcatRecorderConnected()) {
			stopAll();
		}
		clearWakelock();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Either orientation change rebuilds the bottom bar through resetBottomBar.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			resetBottomBar();
		}
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			resetBottomBar();
		}
	}

	public void stopScroll() {
		if (mRecyclerView != null) {
			mRecyclerView.stopScroll();
		}
	}

	/**
	 * The text is always kept in mStat; the title changes only while the fragment is visible.
	 */
	public void setStat(String text) {
		mStat = text;
		if (this.isVisible()) {
			mActivity.setTitle(text);
		}
	}

	/**
	 * The second entry of the wakelock array turns the lock on; any other value, including the
	 * first entry (the default), releases it.
	 */
	public void handleWakelockOptions() {
		String[] wakelock_entries = getResources().getStringArray(R.array.preferences_wakelock_entries);
		String wakelock_default = wakelock_entries[0];
		String wakelock_value = lcPrefs.getString(LCEX_PREF_WAKELOCK, wakelock_default);

		if (wakelock_entries[1].equals(wakelock_value)) {
			if (mWakelock == null) {
				PowerManager powerManager = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
				// SCREEN_DIM_WAKE_LOCK keeps the screen on but lets it dim; one instance is reused
				// while it exists.
				mWakelock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "logcat:wakelock");
			}
			// The isHeld check avoids a second acquire on an already held lock when this runs on
			// every resume.
			if (!mWakelock.isHeld()) {
				mWakelock.acquire();
			}
		} else {
			clearWakelock();
		}
	}

	public void clearWakelock() {
		if (mWakelock != null) {
			// The reference is cleared only after an actual release; an instance that is not held
			// is kept for the next acquire.
			if (mWakelock.isHeld()) {
				mWakelock.release();
				mWakelock = null;
			}
		}
	}

	public void handleScrollingOptions() {
		// Autoscroll is on when the stored value equals the first scrolling entry, and that entry
		// is also the default.
		String scrolling_entries = getResources().getStringArray(R.array.preferences_scrolling_entries)[0];
		mAutoscrl = scrolling_entries.equals(lcPrefs.getString(LCEX_PREF_SCROLLING, scrolling_entries));
	}

	/**
	 * The sixth entry of the split array means no split and maps to 100000 lines. Any other entry
	 * must start with the line count in its first four characters; for example a value such as
	 * "500 lines" gives substring "500 ", then "500" after trim, then 500.
	 */
	public void handleFilesplitOptions() {
		String split_entries = getResources().getStringArray(R.array.preferences_split_output_entries)[5];
		String split_value = lcPrefs.getString(LCEX_PREF_FILESPLIT, split_entries);
		int lines_per_file = 100000;
		if (!split_entries.equals(split_value)) {
			lines_per_file = Integer.parseInt(split_value.substring(0, 4).trim());
		}
		LibLog.setRecLogcatSplit(lines_per_file);
	}

	/**
	 * Called for every keystroke by textWatcher and for a pending filter request. It pushes the
	 * trimmed text and case option to LibLog, stores the text, then rebuilds the visible list from
	 * the full buffer.
	 */
	public void filterLogcat(CharSequence s) {
		String text = s.toString().trim();

		String tbox_entries = getResources().getStringArray(R.array.preferences_search_box_entries)[0];
		// Unlike initialize, the fallback here is the empty string, so when no option is stored
		// the search is case-insensitive.
		String tbox_value = lcPrefs.getString(LCEX_PREF_TBOXOPTION, "");
		boolean tbox_sensitive = false;
		if (tbox_entries.equals(tbox_value)) {
			tbox_sensitive = true;
		}

		LibLog.setLogcatSubstringFilter(text);
		LibLog.setLogcatCaseSensitive(tbox_sensitive);
		// commit writes the preference synchronously, so the stored filter is current when
		// resumeUI or restoreLogcatList read it back.
		lcPrefs.edit().putString(LCEX_PREF_TBOXFILTER, text).commit();

		// A new list object is built and handed to the adapter, so later additions in the logcat
		// handler go to this new list.
		mItemList = listFilter(mLogBuffer, text, tbox_sensitive, mClearPoint);
		mRecyclerAdapter.setList(mItemList);
		mRecyclerAdapter.notifyDataSetChanged();

		// Autoscroll and status are updated only while the reader is connected; when paused, the
		// status keeps its "Paused" text.
		if (LibLog.isLogcatReaderConnected()) {
			if (mAutoscrl) {
				mRecyclerView.getLayoutManager().scrollToPosition(mRecyclerAdapter.getItemCount()-1);
			}
			String count = mItemList.size() + " lines";
			if (LibLog.isLogcatRecorderConnected()) {
				setStat(count + " - " + LibLog.getRecLogcatCount() + " recorded");
			} else {
				setStat("Logcat - " + count);
			}
		}
	}

	/**
	 * Returns inList itself when sub is null and a new list otherwise. Entries with an index below
	 * cleared are skipped, and an empty sub keeps every remaining entry because contains("") is
	 * true. For example, with cleared 2, entries 0 and 1 are skipped even if they match.
	 */
	public List<LogItem> listFilter(List<LogItem> inList, String sub, boolean sensitive, int cleared) {
		String toLook = sub;
		if (toLook == null) { return inList; }
		List<LogItem> outList = new ArrayList<LogItem>();
		// For case-insensitive search, both the needle here and each message below are lowercased,
		// so "Error" matches "error".
		if (!sensitive) { toLook = toLook.toLowerCase(); }

		int i = 0;
		for (LogItem item : inList) {
			if (i >= cleared) {
				// An entry whose text cannot be read, such as a null text, throws inside this try
				// and is left out of the result.
				try {
					String msg = item.text;
					if (!sensitive) { msg = msg.toLowerCase(); }
					if (msg.contains(toLook)) {
						outList.add(item);
					}
				} catch (Exception ignored) {}
			}
			i++;
		}
		return outList;
	}

	private final TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			filterLogcat(s);
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable s) {}
	};

	/**
	 * On focus the search icon and hint are removed. On blur they come back only if the box is
	 * empty, and the keyboard is hidden either way.
	 */
	private final View.OnFocusChangeListener searchboxOnFocusListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				mEtTbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				mEtTbox.setHint("");
			} else {
				if (mEtTbox.length()==0) {
					mEtTbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_hint, 0, 0, 0);
					mEtTbox.setHint(R.string.searchbox_hint);
				}
				LibUtil.hideKeyboard(mActivity, mEtTbox);
			}
		}
	};

	/**
	 * Gives the clear button a pressed look by hand and clears the search only when the finger is
	 * lifted inside the button. Every event returns true, so the view consumes the whole gesture.
	 */
	private final View.OnTouchListener btn_OnTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (v.equals(mTboxClear)) {
					v.setBackgroundResource(R.drawable.ic_menu_moreoverflow_background_ontouch);
				}
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				Rect outRect = new Rect();
				v.getDrawingRect(outRect);

				// Dragging outside the button's own drawing rect drops the highlight, but lifting
				// still clears only if the finger ends up inside.
				if (!outRect.contains((int) event.getX(), (int) event.getY())) {
					if (v.equals(mTboxClear)) {
						v.setBackgroundColor(0x00000000);
					}
				}
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				Rect outRect = new Rect();
				v.getDrawingRect(outRect);

				if (outRect.contains((int) event.getX(), (int) event.getY())) {
					if (v.equals(mTboxClear)) {
						v.setBackgroundColor(0x00000000);
						mEtTbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_hint, 0, 0, 0);
						// Setting empty text fires textWatcher, so filterLogcat runs with "" and
						// the whole buffer past mClearPoint is shown again.
						mEtTbox.setText("");
						mEtTbox.clearFocus();
						mActivity.hideTopBar();
					}
				}
				return true;
			} else {
				if (v.equals(mTboxClear)) {
					v.setBackgroundColor(0x00000000);
				}
				return true;
			}
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_logcat, menu);

		// The bar is built with pause and the plain record icon; here they are switched to play
		// when the reader is off and to the red record icon when recording.
		boolean reader_connected = LibLog.isLogcatReaderConnected();
		boolean recorder_connected = LibLog.isLogcatRecorderConnected();
		if (!reader_connected) {
			setButtonIcon(0, R.drawable.ic_media_play);
		}
		if (recorder_connected) {
			setButtonIcon(1, R.drawable.ic_media_record_red);
		}

		MenuCompat.setGroupDividerEnabled(menu, true);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The search action is hidden while the top bar, which holds the search box, is already
		// visible.
		boolean tboxIsVisible = mActivity.isTopBarVisible();
		menu.findItem(R.id.action_search).setVisible(!tboxIsVisible);

		applyMenuItemTint(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_search) {
			mActivity.showTopBar(2);
			return true;
		}
		if (id == R.id.action_infohelp) {
			showInfoHelp();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setButtonIcon(int index, int resID) {
		Drawable icon = rDrawable(resID);
		mActivity.getBottomBar().changeButtonIcon(index, icon);
	}

	/**
	 * The icon is mutated before tinting so the white tint applies to this menu's copy of the
	 * drawable. A missing item or icon throws and is ignored.
	 */
	public void applyMenuItemTint(Menu menu) {
		int theme = atPrefs.getInt("AT_theme", 0);
		if (theme == 1) {
			try {
				Drawable drawable_icon = menu.findItem(R.id.action_infohelp).getIcon().mutate();
				drawable_icon.setTint(Color.WHITE);
			} catch (Exception ignored) {}
		}
	}

	/**
	 * The order of addButton calls fixes the indices used by applyAction and setButtonIcon: 0 play
	 * or pause, 1 record, 2 settings, 3 clear, 4 save.
	 */
	public void initializeBottomBar() {
		ButtonBar bottombar = mActivity.getBottomBar();
		bottombar.resetButtonBar();
		bottombar.addButton(rDrawable(R.drawable.ic_media_pause), rString(R.string.action_playpause));
		bottombar.addButton(rDrawable(R.drawable.ic_media_record_mod), rString(R.string.action_record));
		bottombar.addButton(rDrawable(R.drawable.ic_outline_preferences), rString(R.string.action_settings));
		bottombar.addButton(rDrawable(R.drawable.ic_outline_clear_playlist), rString(R.string.action_clear));
		bottombar.addButton(rDrawable(R.drawable.ic_outline_save), rString(R.string.action_save));

		bottombar.setOnItemClickListener(new ButtonBar.OnItemClickListener() {
			// Counts taps on the clear button inside a 300 ms window that starts with the first
			// tap. Only that first tap posts the delayed action; one tap clears and two taps
			// restore. With three or more taps neither branch runs, and the count is reset.
			int n_click = 0;
			@Override
			public void onItemClick(View v, final int which) {
				if (which==3) {
					n_click+=1;
					Runnable action = new Runnable() {
						public void run() {
							if (n_click == 1) {
								applyAction(which, false);
							}
							if (n_click == 2) {
								applyAction(which, true);
							}
							n_click = 0;
						}
					};

					if (n_click==1) {
						new Handler(Looper.getMainLooper()).postDelayed(action, 300);
					}
				} else {
					applyAction(which, false);
				}
			}
		});
	}

	/**
	 * Hides and re-creates the activity's bar, adds this fragment's buttons again, and sets the
	 * play and record icons to match the current LibLog state.
	 */
	public void resetBottomBar() {
		if (mActivity.getBottomBar() != null) {
			mActivity.hideBottomBar();
		}
		mActivity.initializeBottomBar();
		initializeBottomBar();

		boolean reader_connected = LibLog.isLogcatReaderConnected();
		boolean recorder_connected = LibLog.isLogcatRecorderConnected();
		if (!reader_connected) {
			mActivity.getBottomBar().changeButtonIcon(0, rDrawable(R.drawable.ic_media_play));
		}
		if (recorder_connected) {
			mActivity.getBottomBar().changeButtonIcon(1, rDrawable(R.drawable.ic_media_record_red));
		}
		mActivity.showBottomBar();
	}

	/**
	 * Runs the action for the bottom-bar button index; boolArg is used only by index 3, where true
	 * restores the cleared lines instead of clearing.
	 */
	public void applyAction(int actionID, boolean boolArg) {
		if (actionID == 0) {
			if (!LibLog.isLogcatReaderConnected()) {
				connectLogcatReader();
			} else {
				disconnectLogcatReader();
			}
		}
		if (actionID == 1) {
			if (!LibLog.isLogcatRecorderConnected()) {
				connectLogcatRecorder(false);
			} else {
				disconnectLogcatRecorder(false);
			}
		}
		if (actionID == 2) {
			Intent intent = new Intent(mActivity, LogcatSettingsActivity.class);
			startActivity(intent);
		}
		if (actionID == 3) {
			if (!boolArg) {
				clearLogcatList();
			} else {
				restoreLogcatList();
			}
		}
		if (actionID == 4) {
			saveCurrentLogcat();
		}
	}

	/**
	 * Builds the logcat option string from the stored settings and starts LibLog with a
	 * main-thread handler that feeds the lists. The pause icon is set first because capture starts
	 * right away.
	 */
	public void startLogcat() {
		setButtonIcon(0, R.drawable.ic_media_pause);
		boolean use_root = atPrefs.getBoolean("AT_root", false);

		String[] occurrence_entries = getResources().getStringArray(R.array.preferences_occurrence_time_entries);
		String occurrence_default = occurrence_entries[0];
		String occurrence_value = lcPrefs.getString(LCEX_PREF_TIMEFILTER, occurrence_default);

		// When the time filter is set to the second entry, the system log buffer is cleared first,
		// so only lines after this point appear.
		if (occurrence_entries[1].equals(occurrence_value)) {
			LibLog.clearLogcatBuffer(use_root);
		}

		String format_default = getResources().getStringArray(R.array.preferences_logcat_format_entries)[5];
		String buffer_default = getResources().getStringArray(R.array.preferences_logcat_buffer_entries)[0];
		String priority_default = getResources().getStringArray(R.array.preferences_priority_level_entries)[2];
		String opt_format = "-v " + lcPrefs.getString(LCEX_PREF_FORMAT, format_default);
		String opt_buffer = lcPrefs.getString(LCEX_PREF_BUFFER, buffer_default);
		// Only the first character of the priority entry is passed to logcat as the level letter.
		String opt_priority = lcPrefs.getString(LCEX_PREF_PRIORITY, priority_default).substring(0, 1);
		String opt_tag = lcPrefs.getString(LCEX_PREF_TAGFILTER, "none");

		// "main" adds no -b option. Any other buffer name becomes "-b name " before the format
		// option.
		String bufferfilter = "-b " + opt_buffer + " ";
		if ("main".equals(opt_buffer)) { bufferfilter = ""; }
		String priotagfilter = " *:" + opt_priority;
		// With a tag set, the filter becomes " Tag:P *:S", which shows that tag at level P and
		// silences all other tags; without a tag, " *:P" applies the level to every tag.
		if (!"none".equals(opt_tag)) { priotagfilter = " " + opt_tag + ":" + opt_priority + " *:S"; }
		String busyboxfilter = " libbusybox.so:S";
		String grepfilter = "";

		// On devices whose manufacturer reports "samsung", extra tags are silenced and lines are
		// piped through grep -v to drop some frequent output; the long and raw formats also drop
		// "Relayout returned:" lines.
		if ("samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
			grepfilter = " SurfaceControl:S DecorView:S MSHandlerLifeCycle:S | grep -v ViewRootImpl";
			if ((opt_format.endsWith("long")) || (opt_format.endsWith("raw"))) {
				grepfilter += " | grep -v 'Relayout returned:'";
			}
		}
		busyboxfilter = busyboxfilter + grepfilter;

		// Example with buffer "main", format "time", priority "V" and no tag: "-v time *:V
		// libbusybox.so:S".
		String options = bufferfilter + opt_format + priotagfilter + busyboxfilter;
		@SuppressLint("HandlerLeak")
		Handler logcatHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Code 2 stores the line in the buffer only, so it can appear after a later
				// refilter or restore but is not shown now.
				if (msg.what == 2) {
					String line = (String)msg.obj;
					LogItem litem = new LogItem();
					litem.text = line;
					mLogBuffer.add(litem);
				}
				// Code 0 stores the line in the buffer and also appends it to the visible list.
				if (msg.what == 0) {
					String line = (String)msg.obj;
					LogItem litem = new LogItem();
					litem.text = line;
					mLogBuffer.add(litem);
					mItemList.add(litem);
					mRecyclerAdapter.notifyDataSetChanged();
				}
				// Code 1 only refreshes autoscroll and the status line; it does this while the
				// reader is connected.
				if (msg.what == 1) {
					if (LibLog.isLogcatReaderConnected()) {
						if (mAutoscrl) {
							mRecyclerView.getLayoutManager().scrollToPosition(mRecyclerAdapter.getItemCount()-1);
						}
						String count = mItemList.size() + " lines";
						if (LibLog.isLogcatRecorderConnected()) {
							setStat(count + " - " + LibLog.getRecLogcatCount() + " recorded");
						} else {
							setStat("Logcat - " + count);
						}
					}
				}
			}
		};
		LibLog.startLogcat(options, use_root, logcatHandler);
	}

	/**
	 * When a recording is running, it is finished first and the saved name is reported; if
	 * finishing fails, the method returns early and logcat keeps running. Otherwise it stops
	 * logcat and empties both lists and the clear point.
	 */
	public void stopAll() {
		if (LibLog.isLogcatRecorderConnected()) {
			boolean finished = LibLog.disconnectLogcatRecorder();
			if (!finished) {
				LibUtil.showMessage(mActivity, R.string.savelog_error, R.string.error_title);
				return;
			}
			String logname = LibFile.nameOnly(LibLog.getRecLogcatFile());
			// Cuts the name at "_Part" when present, otherwise at ".txt"; for example
			// "Log_A_Part3.txt" and "Log_A.txt" both give "Log_A".
			int point = logname.lastIndexOf(!logname.contains("_Part") ?".txt":"_Part");
			logname = logname.substring(0, point);

			String message1= logname + "\n" + getResources().getString(R.string.savelog_done);
			String message2= getResources().getString(R.string.savelog_title);
			LibUtil.showMessage(mActivity, message1, message2);
		}

		LibLog.stopLogcat();
		mLogBuffer.clear();
		mClearPoint = 0;
		mItemList.clear();
		setStat("Stopped");
		// Icons are changed only while visible, because rDrawable returns null when the fragment
		// is not added.
		if (this.isVisible()) {
			setButtonIcon(0, R.drawable.ic_media_play);
			setButtonIcon(1, R.drawable.ic_media_record_mod);
		}
	}

	/**
	 * Restarts capture so that changed settings apply. The reader state is read before stopAll, so
	 * the new session is paused or reading just as the old one was.
	 */
	public void reloadLogcat() {
		boolean restartReader = LibLog.isLogcatReaderConnected();
		stopAll();
		startLogcat();
		if (!restartReader) {
			setButtonIcon(0, R.drawable.ic_media_play);
			setStat("Paused - 0 lines");
		} else {
			LibLog.connectLogcatReader(mActivity);
		}
	}

	/**
	 * Shows the visible line count, plus the recorded count while a recording is running.
	 */
	public void connectLogcatReader() {
		LibLog.connectLogcatReader(mActivity);
		setButtonIcon(0, R.drawable.ic_media_pause);
		String count = mItemList.size() + " lines";
		if (LibLog.isLogcatRecorderConnected()) {
			setStat(count + " - " + LibLog.getRecLogcatCount() + " recorded");
		} else {
			setStat("Logcat - " + count);
		}
	}

	public void disconnectLogcatReader() {
		LibLog.disconnectLogcatReader();
		setButtonIcon(0, R.drawable.ic_media_play);
		String count = "Paused - " + mItemList.size() + " lines";
		if (LibLog.isLogcatRecorderConnected()) {
			setStat("Paused - " + LibLog.getRecLogcatCount() + " recorded");
		} else {
			setStat(count);
		}
	}

	/**
	 * Needs storage permission on the primary external storage, and shows an error if LibLog
	 * cannot start the recorder. With stopblock set, the recording goes on in LogcatService and
	 * the activity is closed.
	 */
	public void connectLogcatRecorder(boolean stopblock) {
		String WORKDIR = LibFile.addSlash(LibFile.getExternalPrimaryStorageDir());
		if (!LibFile.checkStoragePermissions(mActivity, WORKDIR, -1)) { return; }
		boolean result = LibLog.connectLogcatRecorder(mActivity, true);
		if (!result) {
			LibUtil.showMessage(mActivity, R.string.error_storage, R.string.error_title);
			return;
		}

		// From API 33 on, notification permission is requested when it is missing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (!ActivityPerm.checkPermission(mActivity, Manifest.permission.POST_NOTIFICATIONS)) {
				ActivityPerm.requestPostNotificationsPermissionWithCheckbox(mActivity, -1);
			}
		}
		setButtonIcon(1, R.drawable.ic_media_record_red);
		setStat(mItemList.size() + " lines - 0 recorded");

		if (stopblock) {
			if (LibLog.isLogcatRecorderConnected()) {
				if (!LogcatService.isRunning) {
					Intent startServiceIntent = new Intent(mActivity.getApplicationContext(), LogcatService.class);
					mActivity.startService(startServiceIntent);
				}
			}
			mActivity.finish();
		}
	}

	/**
	 * The button and status are updated before the result is checked, so the UI shows that
	 * recording stopped even when finishing the file failed.
	 */
	public void disconnectLogcatRecorder(boolean stopblock) {
		boolean finished = LibLog.disconnectLogcatRecorder();
		setButtonIcon(1, R.drawable.ic_media_record_mod);
		String count = mItemList.size() + " lines";
		if (LibLog.isLogcatReaderConnected()) {
			setStat("Logcat - " + count);
		} else {
			setStat("Paused - " + count);
		}

		if (!finished) {
			LibUtil.showMessage(mActivity, R.string.savelog_error, R.string.error_title);
			return;
		}
		String logname = LibFile.nameOnly(LibLog.getRecLogcatFile());
		int point = logname.lastIndexOf(!logname.contains("_Part") ?".txt":"_Part");
		logname = logname.substring(0, point);

		String message1= logname + "\n" + getResources().getString(R.string.savelog_done);
		String message2= getResources().getString(R.string.savelog_title);
		LibUtil.showMessage(mActivity, message1, message2);

		// With stopblock set, the background service is stopped and the activity is closed after
		// the saved-file message is shown.
		if (stopblock) {
			if (LogcatService.isRunning) {
				Intent stopServiceIntent = new Intent(mActivity.getApplicationContext(), LogcatService.class);
				mActivity.stopService(stopServiceIntent);
			}
			mActivity.finish();
		}
	}

	/**
	 * Returns "<primary storage>/advtools/logcat/" after making sure it exists, creating it
	 * through File.mkdirs in mode 10 or through LibFile's SAF helpers otherwise; returns null when
	 * it cannot be found or created.
	 */
	public String getLogDir() {
		String WORKDIR = LibFile.addSlash(LibFile.getExternalPrimaryStorageDir());
		String logdir = WORKDIR + "advtools/logcat/";
		boolean exists = false;

		if (mFileMode==10) {
			exists = new File(logdir).exists();
			if (!exists) { exists=new File(logdir).mkdirs(); }
		} else {
			exists = LibFile.safExists(mActivity, logdir);
			if (!exists) {
				if (LibFile.getDocumentFile(mActivity, logdir, true)!=null) { exists = true; } else { exists = false; }
			}
		}
		if (exists) { return logdir; }
		return null;
	}

	/**
	 * Builds "Log_" plus year-month-day_hour-minute-second, padding each part after the year to
	 * two digits. Calendar.MONTH counts from 0, so month index 2 becomes "03".
	 */
	private String generateLogName() {
		Calendar calendar = new GregorianCalendar();
		String prefix = "Log_";
		int calInt;
		calInt = calendar.get(Calendar.YEAR);
		String timestamp = "" + calInt + "-";
		calInt = (calendar.get(Calendar.MONTH)+1);
		String zero = "";
		if (calInt<=9) zero="0";
		timestamp += zero + calInt + "-";
		calInt = calendar.get(Calendar.DAY_OF_MONTH);
		zero = "";
		if (calInt<=9) zero="0";
		timestamp += zero + calInt + "_";
		calInt = calendar.get(Calendar.HOUR_OF_DAY);
		zero = "";
		if (calInt<=9) zero="0";
		timestamp += zero + calInt + "-";
		calInt = calendar.get(Calendar.MINUTE);
		zero = "";
		if (calInt<=9) zero="0";
		timestamp += zero + calInt + "-";
		calInt = calendar.get(Calendar.SECOND);
		zero = "";
		if (calInt<=9) zero="0";
		timestamp += zero + calInt;
		return prefix + timestamp;
	}

	/**
	 * After confirmation, hides every line received so far by moving mClearPoint to the buffer
	 * size; the buffer itself is kept so that restoreLogcatList can bring the lines back.
	 */
	private void clearLogcatList() {
		CustomDialog alertDialog = new CustomDialog(mActivity, 0);
		alertDialog.setTitle(getResources().getString(R.string.clearlist_title));
		alertDialog.setMessage(getResources().getString(R.string.clearlist_message));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mClearPoint = mLogBuffer.size();
				mItemList.clear();
				mRecyclerAdapter.notifyDataSetChanged();

				if (LibLog.isLogcatReaderConnected()) {
					if (mAutoscrl) {
						mRecyclerView.getLayoutManager().scrollToPosition(mRecyclerAdapter.getItemCount()-1);
					}
					String count = mItemList.size() + " lines";
					if (LibLog.isLogcatRecorderConnected()) {
						setStat(count + " - " + LibLog.getRecLogcatCount() + " recorded");
					} else {
						setStat("Logcat - " + count);
					}
				}
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * Undoes clears by resetting mClearPoint to 0, then refilters the whole buffer with the stored
	 * search text and case option.
	 */
	private void restoreLogcatList() {
		mClearPoint = 0;
		String tbox_value = lcPrefs.getString(LCEX_PREF_TBOXFILTER, "");
		String tbox_entries = getResources().getStringArray(R.array.preferences_search_box_entries)[0];
		String tbox_option = lcPrefs.getString(LCEX_PREF_TBOXOPTION, "");
		boolean tbox_sensitive = false;
		if (tbox_entries.equals(tbox_option)) {
			tbox_sensitive = true;
		}

		mItemList = listFilter(mLogBuffer, tbox_value, tbox_sensitive, mClearPoint);
		mRecyclerAdapter.setList(mItemList);
		mRecyclerAdapter.notifyDataSetChanged();

		if (LibLog.isLogcatReaderConnected()) {
			if (mAutoscrl) {
				mRecyclerView.getLayoutManager().scrollToPosition(mRecyclerAdapter.getItemCount()-1);
			}
			String count = mItemList.size() + " lines";
			if (LibLog.isLogcatRecorderConnected()) {
				setStat(count + " - " + LibLog.getRecLogcatCount() + " recorded");
			} else {
				setStat("Logcat - " + count);
			}
		}
	}

	private void saveCurrentLogcat() {
		String WORKDIR = LibFile.addSlash(LibFile.getExternalPrimaryStorageDir());
		if (!LibFile.checkStoragePermissions(mActivity, WORKDIR, -1)) { return; }

		// The choice index maps to: 0 save, 1 save and start a new recording, 2 mail as text, 3
		// save and mail as attachments, 4 mail an earlier saved file.
		final String[] saveitems = getResources().getStringArray(R.array.savelog_entries);
		final String[] extrasitems = getResources().getStringArray(R.array.savelog_entries_extras);
		CustomDialog dialogDismiss = new CustomDialog(mActivity, 0);
		dialogDismiss.setTitle(getResources().getString(R.string.savelog_title));
		dialogDismiss.setItems(saveitems, extrasitems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which==0) { saveCurrentLogcat(false); }
				if (which==1) { saveCurrentLogcat(true); }
				if (which==2) { mailCurrentLogcatAsContent(); }
				if (which==3) { mailCurrentLogcatAsAttachment(); }
				if (which==4) { mailSavedLogcatAsAttachment(); }
				dialog.dismiss();
			}
		});
		dialogDismiss.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialogDismiss.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		dialogDismiss.show();
	}

	/**
	 * Shows a progress dialog that cannot be canceled and has a Stop button, then saves through
	 * saveCurrentLogcatToFile. The handler turns worker codes into UI updates: 0 names a new part
	 * file, 1 shows progress, 2 is done, 3 means no log folder, 4 means a write error.
	 */
	@SuppressLint("HandlerLeak")
	public void saveCurrentLogcat(final boolean restart_rec_after) {
		final String logname = generateLogName();
		final String savelog_message = "\n\n" + getResources().getString(R.string.savelog_message);
		CustomDialog dialogNoDismiss = new CustomDialog(mActivity, 1);
		dialogNoDismiss.setTitle(getResources().getString(R.string.savelog_title));
		String msg = LibFile.nameOnly(logname) + savelog_message;
		dialogNoDismiss.setMessage(msg);
		dialogNoDismiss.setButton(AlertDialog.BUTTON_NEGATIVE, "Stop", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mStopSave = true;
			}
		});
		dialogNoDismiss.setCancelable(false);
		dialogNoDismiss.show();
		final CustomDialog alertDialog = dialogNoDismiss;

		Handler downloadHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					alertDialog.setMessage((String)msg.obj + savelog_message);
				}
				if (msg.what == 1) {
					alertDialog.setSecondary((String)msg.obj);
				}
				if (msg.what == 2) {
					alertDialog.dismiss();
					// After a successful save, an existing recording is ended and a new one
					// started, so the next recording begins after this save.
					if (restart_rec_after) {
						if (LibLog.isLogcatRecorderConnected()) {
							disconnectLogcatRecorder(false);
						}
						connectLogcatRecorder(false);
					} else {
						LibUtil.showMessage(mActivity, R.string.savelog_done, R.string.savelog_title);
					}
				}
				if (msg.what == 3) {
					alertDialog.dismiss();
					LibUtil.showMessage(mActivity, R.string.error_storage, R.string.error_title);
				}
				if (msg.what == 4) {
					alertDialog.dismiss();
					LibUtil.showMessage(mActivity, R.string.savelog_error, R.string.error_title);
				}
			}
		};
		saveCurrentLogcatToFile(logname, downloadHandler);
	}

	/**
	 * The folder is resolved on the calling thread; if it is missing, code 3 is sent and no thread
	 * starts. The worker writes the visible list between dated header and footer lines and starts
	 * a new part file each time maxlines lines are reached.
	 */
	public void saveCurrentLogcatToFile(final String logname, final Handler handler) {
		final String logdir = getLogDir();
		if (logdir==null) {
			Message message = Message.obtain(handler, 3);
			message.sendToTarget();
			return;
		}

		Thread task = new Thread() {
			public void run() {
				FileWriter fw = null;
				ParcelFileDescriptor pfd = null;
				try {
					mStopSave = false;

					if (mFileMode == 10) {
						fw = new FileWriter(logdir + logname + ".txt");
						// crlf is empty only for the first entry after a header, so entries are
						// separated by blank lines: "A\n" then "\nB\n".
						String crlf = "";
						String header = "---- " + DateFormat.getDateTimeInstance().format(new Date()) + " ----\n\n";
						fw.write(header);
						int maxlines = 0;
						String entries = getResources().getStringArray(R.array.preferences_split_output_entries)[5];
						String value = lcPrefs.getString(LCEX_PREF_FILESPLIT, entries);
						if (entries.equals(value)) {
							maxlines = 100000;
						} else {
							maxlines = Integer.parseInt(value.substring(0, 4).trim());
						}
						int lines = 0;

						int totalitems = mItemList.size();
						for (int i = 0; i < totalitems; i++) {
							if (mStopSave == true) {
								i = totalitems;
							} else {
								fw.write(crlf + mItemList.get(i).text + "\n");
								crlf = "\n";
								lines += 1;

								Message message = Message.obtain(handler, 1, i + "/" + totalitems);
								message.sendToTarget();

								// With maxlines 500, entry 500 closes the file with a footer.
								// Numbering for the next part starts at 2 and skips any name that
								// already exists, so it uses the first free _PartN file.
								if (lines >= maxlines) {
									String footer = "---- " + DateFormat.getDateTimeInstance().format(new Date()) + " ----\n";
									fw.write(crlf + footer);
									crlf = "";
									lines = 0;
									fw.close();

									int part = 2;
									while (new File(logdir + logname + "_Part" + part + ".txt").exists()) {
										part += 1;
									}
									fw = new FileWriter(logdir + logname + "_Part" + part + ".txt");

									Message message2 = Message.obtain(handler, 0, LibFile.nameOnly(logname+"_Part"+part));
									message2.sendToTarget();
								}
							}
						}
						String footer = "---- " + DateFormat.getDateTimeInstance().format(new Date()) + " ----\n";
						fw.write(crlf + footer);
						fw.close();
					} else {
						// SAF path: each file is created as a document in the folder and written
						// through a file descriptor opened in "rw" mode. Both the writer and the
						// descriptor are closed at each split and at the end.
						Uri uri_save = LibFile.buildUriFromFilePath(mActivity, logdir);
						ContentResolver resolver = mActivity.getContentResolver();
						Uri docuri = DocumentsContract.createDocument(resolver, uri_save, "*/*", logname + ".txt");
						pfd = resolver.openFileDescriptor(docuri, "rw");
						fw = new FileWriter(pfd.getFileDescriptor());

						String crlf = "";
						String header = "---- " + DateFormat.getDateTimeInstance().format(new Date()) + " ----\n\n";
						fw.write(header);
						int maxlines = 0;
						String entries = getResources().getStringArray(R.array.preferences_split_output_entries)[5];
						String value = lcPrefs.getString(LCEX_PREF_FILESPLIT, entries);
						if (entries.equals(value)) {
							maxlines = 100000;
						} else {
							maxlines = Integer.parseInt(value.substring(0, 4).trim());
						}
						int lines = 0;

						int totalitems = mItemList.size();
						for (int i = 0; i < totalitems; i++) {
							if (mStopSave == true) {
								i = totalitems;
							} else {
								fw.write(crlf + mItemList.get(i).text + "\n");
								crlf = "\n";
								lines += 1;

								Message message = Message.obtain(handler, 1, i + "/" + totalitems);
								message.sendToTarget();

								if (lines >= maxlines) {
									String footer = "---- " + DateFormat.getDateTimeInstance().format(new Date()) + " ----\n";
									fw.write(crlf + footer);
									crlf = "";
									lines = 0;
									fw.close();
									pfd.close();

									int part = 2;
									while (LibFile.safExists(mActivity, logdir + logname + "_Part" + part + ".txt")) {
										part += 1;
									}
									docuri = DocumentsContract.createDocument(resolver, uri_save, "*/*", logname + "_Part" + part + ".txt");
									pfd = resolver.openFileDescriptor(docuri, "rw");
									fw = new FileWriter(pfd.getFileDescriptor());

									Message message2 = Message.obtain(handler, 0, LibFile.nameOnly(logname+"_Part"+part));
									message2.sendToTarget();
								}
							}
						}
						String footer = "---- " + DateFormat.getDateTimeInstance().format(new Date()) + " ----\n";
						fw.write(crlf + footer);
						fw.close();
						pfd.close();
					}

					Message message = Message.obtain(handler, 2);
					message.sendToTarget();
				} catch (Exception e) {
					// On any failure, whatever is open is closed with its own errors ignored, and
					// code 4 tells the handler to show the save error.
					try { if (fw != null) { fw.close(); } } catch (Exception ignored) {}
					try { if (pfd != null) { pfd.close(); } } catch (Exception ignored) {}
					Message message = Message.obtain(handler, 4);
					message.sendToTarget();
				}
			}
		};
		task.start();
	}

	/**
	 * Builds the mail text on a worker thread. Above 1000 lines, only the last 1000 are sent and a
	 * warning is added to the dialog message.
	 */
	@SuppressLint("HandlerLeak")
	public void mailCurrentLogcatAsContent() {
		int count = mItemList.size();
		boolean large = false;
		if (count > 1000) {
			large = true;
		}
		String message = getResources().getString(R.string.maillog_content_message);
		if (large) {
			message += getResources().getString(R.string.maillog_content_warning);
		}

		CustomDialog dialogNoDismiss = new CustomDialog(mActivity, 1);
		dialogNoDismiss.setTitle(getResources().getString(R.string.maillog_title));
		dialogNoDismiss.setMessage(message);
		dialogNoDismiss.setButton(AlertDialog.BUTTON_NEGATIVE, "Stop", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mStopSave = true;
			}
		});
		dialogNoDismiss.setCancelable(false);
		dialogNoDismiss.show();
		final CustomDialog alertDialog = dialogNoDismiss;
		final boolean cropped = large;

		Handler sendHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					alertDialog.setSecondary((String)msg.obj);
				}
				if (msg.what == 2) {
					alertDialog.dismiss();
				}
				if (msg.what == 4) {
					alertDialog.dismiss();
					LibUtil.showMessage(mActivity, R.string.savelog_error, R.string.error_title);
				}
			}
		};

		Thread task = new Thread() {
			public void run() {
				try {
					mStopSave = false;
					String logname = generateLogName();
					String content = "";
					int start = 0;
					int totalitems = mItemList.size();
					int end = totalitems;

					if (cropped) {
						// Example: with 1500 lines, start is 500, so entries 500 to 1499 are sent
						// and progress reads "0/1000" up to "999/1000".
						start = totalitems - 1000;
						end = 1000;
					}

					int count = 0;
					for (int i = start; i < totalitems; i++) {
						if (mStopSave == true) {
							i = totalitems;
						} else {
							content += mItemList.get(i).text + "\n\n";

							Message message = Message.obtain(sendHandler, 1, count + "/" + end);
							message.sendToTarget();
							count++;
						}
					}

					// After Stop, no mail chooser is opened, but code 2 is still sent so the
					// dialog closes.
					if (!mStopSave) {
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("message/rfc822");
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, logname);
						emailIntent.putExtra(Intent.EXTRA_TEXT, content);
						Intent intent = Intent.createChooser(emailIntent, getResources().getString(R.string.maillog_title));
						// FLAG_ACTIVITY_NEW_TASK is added to the chooser intent before it is
						// started.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}

					Message message = Message.obtain(sendHandler, 2);
					message.sendToTarget();
				} catch (Exception e) {
					Message message = Message.obtain(sendHandler, 4);
					message.sendToTarget();
				}
			}
		};
		task.start();
	}

	/**
	 * First saves the visible list to new files with the same split rules, then attaches the main
	 * file and every part file found.
	 */
	@SuppressLint("HandlerLeak")
	private void mailCurrentLogcatAsAttachment() {
		final String logdir = getLogDir();
		final String logname = generateLogName();
		CustomDialog dialogNoDismiss = new CustomDialog(mActivity, 1);
		dialogNoDismiss.setTitle(getResources().getString(R.string.maillog_title));
		String message = getResources().getString(R.string.maillog_attachment_message);
		dialogNoDismiss.setMessage(message);
		dialogNoDismiss.setButton(AlertDialog.BUTTON_NEGATIVE, "Stop", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mStopSave = true;
			}
		});
		dialogNoDismiss.setCancelable(false);
		dialogNoDismiss.show();
		final CustomDialog alertDialog = dialogNoDismiss;

		Handler sendHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					alertDialog.setSecondary((String)msg.obj);
				}
				if (msg.what == 2) {
					if (!mStopSave) {
						Intent startEmailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
						startEmailIntent.setType("message/rfc822");
						startEmailIntent.putExtra(Intent.EXTRA_SUBJECT, logname);
						startEmailIntent.putExtra(Intent.EXTRA_TEXT, "Logcat in attachment");

						ArrayList<Uri> uriList = new ArrayList<>();
						Uri u1 = CustomFileProvider.getUriForPath(mActivity, logdir + logname + ".txt", startEmailIntent);
						uriList.add(u1);
						int part = 2;
						// Collects _Part2, _Part3 and so on, stopping at the first number with no
						// file; the existence check uses File or SAF according to mFileMode.
						while ((mFileMode == 10) ? new File(logdir + logname + "_Part" + part + ".txt").exists() : LibFile.safExists(mActivity, logdir + logname + "_Part" + part + ".txt")) {
							Uri u2 = CustomFileProvider.getUriForPath(mActivity, logdir + logname + "_Part" + part + ".txt", startEmailIntent);
							uriList.add(u2);
							part += 1;
						}

						startEmailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
						Intent intent = Intent.createChooser(startEmailIntent, getResources().getString(R.string.maillog_title));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
					alertDialog.dismiss();
				}
				if (msg.what == 3) {
					alertDialog.dismiss();
					LibUtil.showMessage(mActivity, R.string.error_storage, R.string.error_title);
				}
				if (msg.what == 4) {
					alertDialog.dismiss();
					LibUtil.showMessage(mActivity, R.string.savelog_error, R.string.error_title);
				}
			}
		};
		saveCurrentLogcatToFile(logname, sendHandler);
	}

	/**
	 * Lists saved files whose names start with "Log_" and end with ".txt", showing each name
	 * without the extension and its size in binary units, then mails the chosen file as a single
	 * attachment.
	 */
	private void mailSavedLogcatAsAttachment() {
		final String logdir = getLogDir();
		if (logdir==null) {
			LibUtil.showMessage(mActivity, R.string.error_storage, R.string.error_title);
			return;
		}
		// Reset here so a Stop pressed in an earlier progress dialog does not block sending from
		// this list.
		mStopSave = false;
		final ArrayList<String> filepath = new ArrayList<>();
		ArrayList<String> partname = new ArrayList<>();
		ArrayList<String> partsize = new ArrayList<>();
		int sortmode = atPrefs.getInt("AT_sort_mode", 0);

		if (mFileMode==10) {
			List<FileItem> flist =  LibFile.shGetFileListDetailed(mActivity, logdir, null, null, sortmode);
			for (FileItem item : flist) {
				if ((item.name.startsWith("Log_")) && (item.name.endsWith(".txt"))) {
					filepath.add(logdir + item.name);
					partname.add(item.name.substring(0, item.name.length() - 4));
					String size = readableFileSize(new File(logdir + item.name).length(), false);
					partsize.add(size);
				}
			}
		} else {
			List<FileItem> flist = LibFile.safGetFileList(mActivity, logdir, sortmode);
			for (FileItem item : flist) {
				if ((item.name.startsWith("Log_")) && (item.name.endsWith(".txt"))) {
					filepath.add(logdir + item.name);
					partname.add(item.name.substring(0, item.name.length() - 4));
					String size = readableFileSize(item.size, false);
					partsize.add(size);
				}
			}
		}

		if (partname.isEmpty()) {
			LibUtil.showMessage(mActivity, R.string.saved_notfound, R.string.saved_title);
			return;
		}

		String[] finalOptions = partname.toArray(new String[0]);
		String[] sizeAdditional = partsize.toArray(new String[0]);

		CustomDialog dialogDismiss = new CustomDialog(mActivity, 0);
		dialogDismiss.setTitle(getResources().getString(R.string.saved_title));
		dialogDismiss.setItems(finalOptions, sizeAdditional, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!mStopSave) {
					String filepath1 = filepath.get(which);
					Uri u1 = CustomFileProvider.getUriForPath(mActivity, filepath1);
					// Drops ".txt" before nameOnly to form the mail subject.
					String logname1 = filepath1.substring(0, filepath1.length() - 4);
					logname1 = LibFile.nameOnly(logname1);
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, logname1);
					emailIntent.putExtra(Intent.EXTRA_TEXT, "Logcat in attachment");
					emailIntent.putExtra(Intent.EXTRA_STREAM, u1);
					// The read grant lets the mail app open the attachment URI.
					emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					Intent intent = Intent.createChooser(emailIntent, getResources().getString(R.string.maillog_title));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				dialog.dismiss();
			}
		});
		dialogDismiss.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialogDismiss.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		dialogDismiss.show();
	}

	public void showInfoHelp() {
		Intent intent = new Intent(mActivity, InfoActivity.class);
		intent.putExtra("INDEX", 4);
		startActivity(intent);
	}

	public static void showFloatingLogcat(Activity activity) {
		LibUtil.showProHints(activity, 1);
	}

	/**
	 * Picks the largest unit not above the size. Example with si false: 1536 gives exp 1, prefix
	 * "Ki", 1536/1024 = 1.5, so "1.5 KiB"; with si true: "1.5 kB". Sizes below the unit are shown
	 * in plain bytes, such as "512 B".
	 */
	public String readableFileSize(long size, boolean si) {
		int unit = si ? 1000 : 1024;
		if (size < unit) return size + " B";
		int exp = (int) (Math.log(size) / Math.log(unit));
		String pre = new StringBuilder().append((si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)).append(si ? "" : "i").toString();
		return String.format("%.1f %sB", size / Math.pow(unit, exp), pre);
	}

	/**
	 * Returns null when the fragment is not attached, instead of reading resources from a detached
	 * fragment.
	 */
	private String rString(int id) {
		String value = null;
		if (isAdded()) {
			value = mActivity.getResources().getString(id);
		}
		return value;
	}

	/**
	 * Returns null when the fragment is not attached; callers pass the result on without checking
	 * it.
	 */
	private Drawable rDrawable(int id) {
		Drawable value = null;
		if (isAdded()) {
			value = ContextCompat.getDrawable(mActivity, id);
		}
		return value;
	}

}
