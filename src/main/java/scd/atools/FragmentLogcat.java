/*
 * Shows live logcat output in a list and lets the user pause it, record it, clear it, filter it,
 * save it to files or mail it. Lines arrive through the handler h, which startLogcat passes to
 * MtdLog. Each line goes into logBuffer, and lines meant to be visible also go into mItemList, the
 * list the adapter displays. Search-box text is pushed to MtdLog as a substring filter and is also
 * used by listFilter to rebuild mItemList from logBuffer, skipping entries before clearPoint.
 * Actions come from five floating buttons (uiMode 0) or five bottom-bar buttons (uiMode 1), and
 * both routes end in the applyAction overloads using the same index order. Saving and mailing run
 * on worker threads and report back through Handlers using numeric codes.
 */
package scd.atools;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class FragmentLogcat extends Fragment
{
	/**
	 * Set in onAttach. Nearly every method calls through it, so they all assume the fragment is
	 * attached to an ActivityMain.
	 */
	private ActivityMain activityMain;
	private View mRootView;
	private RecyclerView mRecyclerView;
	private RecyclerAdapterLogcat mRecyclerAdapter;
	/**
	 * The list the adapter displays. filterLogcat and restoreLogcatList replace it with a new list
	 * and hand that list to the adapter. Handler h appends to it in place, and clearLogcatList
	 * empties it in place.
	 */
	private List<RecyclerItem> mItemList;
	private SharedPreferences lcprefs;
	private SharedPreferences atprefs;
	private EditText etTbox;
	private ImageView vTboxClear;
	/**
	 * True when the scrolling preference equals the first scrolling entry. Filter, clear, restore
	 * and batch updates then jump to the last row.
	 */
	private boolean autoscrl;
	private Menu menu;
	/**
	 * Stays null until handleWakelockOptions needs a lock. clearWakelock sets it back to null only
	 * when the lock was held, so an unheld lock object is reused.
	 */
	private PowerManager.WakeLock wakelock = null;
	/**
	 * Holds every received line, including lines that h receives with code 2 and never shows.
	 * Filtering and restoring rebuild the visible list from this buffer, so it only ever grows
	 * until stopAll clears it.
	 */
	private List<RecyclerItem> logBuffer;
	private FloatingActionButton mFab0;
	private FloatingActionButton mFab1;
	private FloatingActionButton mFab2;
	private FloatingActionButton mFab3;
	private FloatingActionButton mFab4;
	/**
	 * Cancel flag shared by the progress dialogs' Stop buttons and the worker loops that read it.
	 * Each save or mail operation sets it back to false before it starts.
	 */
	private boolean stopSave;
	/**
	 * The last status text. It is kept even while the fragment is hidden, because setStat only
	 * writes the title when the fragment is visible, and resumeUI shows it again.
	 */
	private String stat = "0 lines";
	/**
	 * Index in logBuffer where the visible list begins after a clear. For example, clearing with
	 * 250 buffered lines sets it to 250, so listFilter ignores positions 0 to 249 until
	 * restoreLogcatList sets it back to 0.
	 */
	private int clearPoint = 0;

	/**
	 * Preference keys for lcprefs. onActivityCreated fills them from string resources, except the
	 * filter-text key, which is a fixed literal. They are static, so all instances share them.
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
	 * Public flags that onResume reads and resets; each flag that is true triggers its matching
	 * handler once. The wakelock flag is only reset, because handleWakelockOptions runs on every
	 * resume anyway.
	 */
	public static boolean					PENDING_RELOAD_REQUEST		= false;
	public static boolean					PENDING_WAKELOCK_REQUEST	= false;
	public static boolean					PENDING_SCROLLING_REQUEST	= false;
	public static boolean					PENDING_FILESPLIT_REQUEST	= false;
	public static boolean					PENDING_TBOXFILTER_REQUEST	= false;

	/**
	 * Every text change in the shared search box refilters the list and persists the filter.
	 * resumeUI removes the watcher before adding it back, so it is never registered twice, and
	 * onDestroy detaches it.
	 */
	private TextWatcher textWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable arg0)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// This also fires on programmatic setText while the watcher is attached, for example
			// in resumeUI.
			filterLogcat(s);
		}
	};

	/**
	 * Swaps the search box between an editing look and an idle look with hint and icon.
	 */
	private OnFocusChangeListener searchboxOnFocusListener = new OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			// Hides the icon and the hint while the user is typing.
			if (hasFocus)
			{
				etTbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				etTbox.setHint("");
			}
			else
			{
				// Puts the icon and hint back only when the box is empty, so a typed filter stays
				// readable. The keyboard is hidden in either case.
				if (etTbox.length() == 0)
				{
					etTbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_hint, 0, 0, 0);
					etTbox.setHint(R.string.searchbox_hint);
				}
				Utils.hideKeyboard(activityMain, etTbox);
			}
		}
	};

	/**
	 * Gives the clear button a pressed look by hand. Clearing happens only on ACTION_UP inside the
	 * view's bounds, so dragging off the button cancels it. Returning true consumes every event,
	 * so no click listener on the view would fire.
	 */
	private OnTouchListener btn_OnTouchListener = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (v.equals(vTboxClear))
				{
					v.setBackgroundResource(R.drawable.ic_menu_moreoverflow_background_ontouch);
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				// A move that leaves the view's bounds drops the highlight, but the gesture is
				// still tracked until it ends.
				Rect bounds = new Rect();
				v.getDrawingRect(bounds);
				if (!bounds.contains((int)event.getX(), (int)event.getY()))
				{
					if (v.equals(vTboxClear))
					{
						v.setBackgroundColor(0);
					}
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				Rect bounds = new Rect();
				v.getDrawingRect(bounds);
				if (bounds.contains((int)event.getX(), (int)event.getY()))
				{
					if (v.equals(vTboxClear))
					{
						v.setBackgroundColor(0);
						// Clearing the text fires the text watcher with an empty string.
						// filterLogcat then stores an empty filter and shows every line from
						// clearPoint onward.
						etTbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_hint, 0, 0, 0);
						etTbox.setText("");
						etTbox.clearFocus();
						activityMain.hideSearchbox();
					}
				}
			}
			else
			{
				// Other actions, such as ACTION_CANCEL, only remove the highlight.
				if (v.equals(vTboxClear))
				{
					v.setBackgroundColor(0);
				}
			}
			return true;
		}
	};

	private OnClickListener fabOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The menu is collapsed before the action runs, so dialogs or activities started by
			// the action open over a closed menu.
			activityMain.collapseFabMenu();
			applyAction(v, false);
		}
	};
	
	// Single click clears the list, a second click within 300 ms restores it
	private OnClickListener fabMultiClickListener = new OnClickListener()
	{
		// Counts taps on the clear button within a 300 ms window. Only the first tap schedules the
		// runnable, so a second tap just raises the count the runnable will see. One tap leads to
		// a clear, two taps to a restore, and three or more taps match neither branch, so nothing
		// happens. The count is then reset to 0.
		int n_click = 0;
		
		@Override
		public void onClick(View v)
		{
			// Copied into a local so the delayed runnable can capture it.
			View fab = v;
			if (fab.equals(mFab3))
			{
				n_click ++;
				Runnable runnable = new Runnable()
				{
					@Override
					public void run()
					{
						activityMain.collapseFabMenu();
						if (n_click == 1) applyAction(fab, false);
						if (n_click == 2) applyAction(fab, true);
						n_click = 0;
					}
				};
				if (n_click == 1) new Handler().postDelayed(runnable, 300);
			}
		}
	};

	public static FragmentLogcat newInstance()
	{
		// A plain factory with no arguments. All setup happens later in the lifecycle callbacks.
		FragmentLogcat fragment = new FragmentLogcat();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast fails with a ClassCastException if the hosting activity is not an ActivityMain.
		activityMain = (ActivityMain)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Only inflates the layout here. The views are looked up in initialize, which runs from
		// onActivityCreated once the activity exists.
		mRootView = inflater.inflate(R.layout.fragment_list, container, false);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Keys are resolved here because getResources needs an attached fragment.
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

		// With readAgain set to false, defaults from logcat_settings are written only when they
		// have not been applied before, so later getString calls normally find stored values.
		PreferenceManager.setDefaultValues(activityMain, R.xml.logcat_settings, false);
		lcprefs = PreferenceManager.getDefaultSharedPreferences(activityMain);
		// A separate preference file. This fragment reads only the AT_root flag from it.
		atprefs = activityMain.getSharedPreferences("AT_preferences", Context.MODE_PRIVATE);

		// Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);

		initialize();
	}

	/**
	 * Full first-time setup of the shared activity widgets, the list and the reader. It creates
	 * fresh lists and a new adapter, so it must run before startLogcat, whose handler h writes
	 * into those lists.
	 */
	public void initialize()
	{
		activityMain.expandToolbar();
		activityMain.collapseFabMenu();
		activityMain.allowToolbarScroll(true);
		activityMain.setTitle("Logcat");
		
		// uiMode 0 uses the floating button menu and 1 uses the bottom bar. Any other value shows
		// neither.
		if (Global.uiMode == 0) 
		{
			activityMain.showFabMenu();
			activityMain.hideBottomBar();
		}
		if (Global.uiMode == 1) 
		{
			activityMain.hideFabMenu();
			activityMain.showBottomBar();
		}
		
		logBuffer = new ArrayList<RecyclerItem>();
		mItemList = new ArrayList<RecyclerItem>();
		// The adapter receives the mItemList reference itself, so items that h appends appear
		// after notifyDataSetChanged.
		mRecyclerAdapter = new RecyclerAdapterLogcat(activityMain, mItemList, 0);

		mRecyclerView = (RecyclerView)mRootView.findViewById(R.id.recyclerView);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(activityMain));
		mRecyclerView.setFocusable(false);
		mRecyclerView.setAdapter(mRecyclerAdapter);

		RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller)mRootView.findViewById(R.id.fast_scroller);
		fastScroller.setRecyclerView(mRecyclerView);
		mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

		etTbox = activityMain.getSearchboxEditText();
		// The saved filter is set before the watcher is attached, so no filtering runs here.
		// Instead the filter is pushed straight to MtdLog further down.
		etTbox.setText(lcprefs.getString(LCEX_PREF_TBOXFILTER, ""));
		etTbox.setOnFocusChangeListener(searchboxOnFocusListener);
		etTbox.addTextChangedListener(textWatcher);
		vTboxClear = activityMain.getSearchboxClearButton();
		vTboxClear.setOnTouchListener(btn_OnTouchListener);
		// A non-empty saved filter keeps the search box open and hides its search icon.
		if (etTbox.length() > 0)
		{
			etTbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			activityMain.showSearchbox();
		}
		
		initializeFAB();
		initializeBottomBar();

		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)mRootView.findViewById(R.id.swipeRefreshLayout);
		// Pull-to-refresh is turned off for this list.
		swipeRefreshLayout.setEnabled(false);

		MtdLog.setLogcatSubstringFilter(lcprefs.getString(LCEX_PREF_TBOXFILTER, ""));
		// The first entry of the search-box option means case-sensitive, and it is also the
		// default when the preference is missing.
		String cs = getResources().getStringArray(R.array.preferences_search_box_entries)[0];
		MtdLog.setLogcatCaseSensitive(lcprefs.getString(LCEX_PREF_TBOXOPTION, cs).equals(cs));

		// Reads the scrolling, split and wakelock preferences before any lines arrive.
		handleScrollingOptions();
		handleFilesplitOptions();
		handleWakelockOptions();
		
		activityMain.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// If recording is still connected, logcat is restarted under the current settings. The
		// reader is then either left paused or reconnected, matching its state before the restart,
		// and the status shows the recorded count.
		if (MtdLog.isLogcatRecorderConnected())
		{
			// Captured before startLogcat runs, so it reflects the reader state from before this
			// setup.
			boolean wasPaused = !MtdLog.isLogcatReaderConnected();
			startLogcat();
			if (wasPaused)
			{
				setStat("Paused - " + MtdLog.getRecLogcatCount() + " recorded");
			}
			else
			{
				setStat("0 lines - " + MtdLog.getRecLogcatCount() + " recorded");
				connectLogcatReader();
			}
		}
		else
		{
			startLogcat();
			connectLogcatReader();
			// After 1.5 s, a one-time notice appears when the app has neither root access nor
			// READ_LOGS permission. Tapping OK stores LCEX_INFO_LEARNED so the notice does not
			// appear again. The dialog cannot be cancelled, so OK is the only way out.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run() 
				{
					boolean rootAccess = atprefs.getBoolean("AT_root", false);
					boolean infoLearned = lcprefs.getBoolean("LCEX_INFO_LEARNED", false);
					boolean permOK = (activityMain.getPackageManager().checkPermission(Manifest.permission.READ_LOGS, activityMain.getPackageName()) == PackageManager.PERMISSION_GRANTED);
					if (!rootAccess && !permOK && !infoLearned)
					{
						CustomDialog dialog = new CustomDialog(activityMain, 0);
						dialog.setIcon(R.drawable.ic_menu_info);
						dialog.setTitle(R.string.logcat_warning_title);
						dialog.setMessage(rString(R.string.logcat_root_warning));
						dialog.setButton(AlertDialog.BUTTON_POSITIVE, rString(R.string.ok), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								lcprefs.edit().putBoolean("LCEX_INFO_LEARNED", true).commit();
							}
						});
						dialog.setCancelable(false);
						dialog.show();
					}
				}
			}, 1500);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Each pending request is reset before its handler runs, so it is handled at most once per
		// flag setting.
		if (PENDING_RELOAD_REQUEST)
		{
			PENDING_RELOAD_REQUEST = false;
			reloadLogcat();
		}

		if (PENDING_SCROLLING_REQUEST)
		{
			PENDING_SCROLLING_REQUEST = false;
			handleScrollingOptions();
		}

		if (PENDING_FILESPLIT_REQUEST)
		{
			PENDING_FILESPLIT_REQUEST = false;
			handleFilesplitOptions();
		}

		if (PENDING_TBOXFILTER_REQUEST)
		{
			PENDING_TBOXFILTER_REQUEST = false;
			// Refilters with the current text so that a changed case-sensitivity option takes
			// effect.
			filterLogcat(etTbox.getText());
		}

		if (PENDING_WAKELOCK_REQUEST)
		{
			PENDING_WAKELOCK_REQUEST = false;
		}

		// Runs on every resume to reacquire the lock that onPause released, or to leave it
		// released if the preference now allows sleep.
		handleWakelockOptions();
	}

	@Override
	public void onPause()
	{
		// Released before pausing so the screen can dim and sleep while this fragment is not in
		// the foreground.
		clearWakelock();
		super.onPause();
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		// When the fragment is shown again, resumeUI reapplies its title, buttons and search-box
		// listeners to the activity's shared widgets.
		if (!hidden)
		{
			resumeUI();
		}
	}
	
	/**
	 * Rebinds the activity's shared toolbar, buttons and search box to this fragment without
	 * touching the logcat reader or the lists.
	 */
	public void resumeUI()
	{
		activityMain.expandToolbar();
		activityMain.collapseFabMenu();
		activityMain.allowToolbarScroll(true);
		// Restores the status that setStat stored while the fragment was hidden.
		setStat(stat);
		
		if (Global.uiMode == 0) 
		{
			activityMain.showFabMenu();
			activityMain.hideBottomBar();
		}
		if (Global.uiMode == 1) 
		{
			activityMain.hideFabMenu();
			activityMain.showBottomBar();
		}
		
		etTbox = activityMain.getSearchboxEditText();
		// The watcher is still attached at this point, so setting the text runs filterLogcat with
		// the saved filter. The watcher is then removed and added back, which leaves exactly one
		// registration.
		etTbox.setText(lcprefs.getString(LCEX_PREF_TBOXFILTER, ""));
		etTbox.setOnFocusChangeListener(searchboxOnFocusListener);
		etTbox.removeTextChangedListener(textWatcher);
		etTbox.addTextChangedListener(textWatcher);
		vTboxClear = activityMain.getSearchboxClearButton();
		vTboxClear.setOnTouchListener(btn_OnTouchListener);
		if (etTbox.length() > 0)
		{
			etTbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			activityMain.showSearchbox();
		}
		
		initializeFAB();
		initializeBottomBar();
	}

	/**
	 * Resets the shared search box to its idle look. Logcat is stopped only when no recording is
	 * connected, so an active recording outlives the fragment. Any held wakelock is released in
	 * every case.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (etTbox != null)
		{
			etTbox.removeTextChangedListener(textWatcher);
			etTbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_hint, 0, 0, 0);
			etTbox.setHint(R.string.searchbox_hint);
			activityMain.hideSearchbox();
		}
		
		if (!MtdLog.isLogcatRecorderConnected())
		{
			stopAll();
		}
		clearWakelock();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Landscape rebuilds the buttons with expand direction 2 and portrait with 0. Both rebuild
		// the bottom bar too.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			resetFAB(2);
			resetBottomBar();
		}
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			resetFAB(0);
			resetBottomBar();
		}
	}
	
	/**
	 * Always stores the text, but writes it to the title only while visible, so a hidden fragment
	 * does not overwrite another screen's title.
	 */
	public void setStat(String stat)
	{
		this.stat = stat;
		if (isVisible())
		{
			activityMain.setTitle(stat);
		}
	}

	/**
	 * Keeps the screen dimly awake only when the wakelock preference equals the second entry. The
	 * default is the first entry, which lets the device sleep. The isHeld check avoids acquiring a
	 * reference-counted lock twice, which would then need two releases.
	 */
	public void handleWakelockOptions()
	{
		String[] entries = getResources().getStringArray(R.array.preferences_wakelock_entries);
		String canSleep = entries[0];
		String keepOn = entries[1];
		if (lcprefs.getString(LCEX_PREF_WAKELOCK, canSleep).equals(keepOn))
		{
			if (wakelock == null)
			{
				PowerManager pm = (PowerManager)activityMain.getSystemService(Context.POWER_SERVICE);
				wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "scd.atools.Logcat");
			}
			if (!wakelock.isHeld())
			{
				wakelock.acquire();
			}
		}
		else
		{
			clearWakelock();
		}

	}

	public void clearWakelock()
	{
		if (wakelock != null && wakelock.isHeld())
		{
			wakelock.release();
			// Cleared so the next handleWakelockOptions call creates a new lock.
			wakelock = null;
		}
	}

	public void handleScrollingOptions()
	{
		String autoscroll = getResources().getStringArray(R.array.preferences_scrolling_entries)[0];
		// A missing preference counts as the first entry, so autoscroll is on by default.
		autoscrl = lcprefs.getString(LCEX_PREF_SCROLLING, autoscroll).equals(autoscroll);
	}

	/**
	 * Sets MtdLog's recording split size in lines. Entry 5 means never and maps to 100000. Any
	 * other value must be at least four characters long and begin with the number, for example a
	 * value starting with "500 " gives 500.
	 */
	public void handleFilesplitOptions()
	{
		String never = getResources().getStringArray(R.array.preferences_split_output_entries)[5];
		String splitpref = lcprefs.getString(LCEX_PREF_FILESPLIT, never);

		MtdLog.setRecLogcatSplit(splitpref.equals(never) ? 100000 : Integer.parseInt(splitpref.substring(0, 4).trim()));
	}

	/**
	 * Applies the search text to both the incoming stream (through MtdLog) and the lines already
	 * received (through listFilter). Here a missing option preference counts as case-insensitive,
	 * because the default is an empty string.
	 */
	public void filterLogcat(CharSequence s)
	{
		String textBoxFilter = s.toString().trim();
		String cs = getResources().getStringArray(R.array.preferences_search_box_entries)[0];
		boolean caseSensitive = lcprefs.getString(LCEX_PREF_TBOXOPTION, "").equals(cs);

		MtdLog.setLogcatSubstringFilter(textBoxFilter);
		MtdLog.setLogcatCaseSensitive(caseSensitive);
		// Persisted so that resumeUI, initialize and restoreLogcatList read the same filter later.
		lcprefs.edit().putString(LCEX_PREF_TBOXFILTER, textBoxFilter).commit();

		// Rebuilds the visible list from logBuffer starting at clearPoint. The result is a new
		// list object, so it must be handed to the adapter with setList before notifying.
		mItemList = listFilter(logBuffer, textBoxFilter, caseSensitive, clearPoint);
		mRecyclerAdapter.setList(mItemList);
		mRecyclerAdapter.notifyDataSetChanged();
		// Scroll and status are only updated while reading, so a paused screen keeps its "Paused"
		// title.
		if (MtdLog.isLogcatReaderConnected())
		{
			if (autoscrl)
			{
				mRecyclerView.getLayoutManager().scrollToPosition(mRecyclerAdapter.getItemCount() - 1);
			}
			String stat = mItemList.size() + " lines";
			if (MtdLog.isLogcatRecorderConnected())
			{
				stat += " - " + MtdLog.getRecLogcatCount() + " recorded";
			}
			else
			{
				stat = "Logcat - " + stat;
			}
			setStat(stat);
		}
	}

	/**
	 * Returns the items at positions from startFrom onward whose text contains the constraint. A
	 * null constraint returns the input list object itself, ignoring startFrom. An empty
	 * constraint matches every item but still skips positions before startFrom and returns a new
	 * list. An item whose text cannot be read is skipped.
	 */
	public List<RecyclerItem> listFilter(List<RecyclerItem> list, String constraint, boolean caseSensitive, int startFrom)
	{
		if (constraint != null)
		{
			List<RecyclerItem> filterItemsList = new ArrayList<RecyclerItem>();

			// The constraint is lowercased once here, and each item's text is lowercased inside
			// the loop, so matching ignores case.
			if (!caseSensitive) constraint = constraint.toString().toLowerCase();

			int position = 0;
			for (RecyclerItem item : list)
			{
				// For example, with startFrom 3 and five items, only items 3 and 4 are tested.
				if (position >= startFrom)
				{
					try
					{
						String text = item.getText();
						if (!caseSensitive) text = text.toLowerCase();
						if (text.contains(constraint)) filterItemsList.add(item);
					}
					catch (Exception e)
					{
						continue;
					}
				}
				position ++;
			}
			list = filterItemsList;
		}
		return list;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Kept for later use. The play and record icons are synced to MtdLog's state each time the
		// menu is built.
		this.menu = menu;
		int menuResId = R.menu.menu_logcat;
		inflater.inflate(menuResId, menu);

		boolean readerConnected = MtdLog.isLogcatReaderConnected();
		boolean recordingConnected = MtdLog.isLogcatRecorderConnected();
		if (!readerConnected)
		{
			setButtonIcon(0, R.drawable.ic_media_play);
		}
		if (recordingConnected)
		{
			setButtonIcon(1, R.drawable.ic_media_record_red);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// The search action is hidden while the search box is already showing.
		MenuItem item = menu.findItem(R.id.action_search);
		item.setVisible(!activityMain.isSearchboxVisible());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_search:
				activityMain.showSearchbox();
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Maps a button index from 0 to 4 to either a floating button or a bottom-bar button,
	 * depending on uiMode. In floating mode, other indexes are ignored.
	 */
	private void setButtonIcon(int buttonIndex, int drawableResId)
	{
		if (Global.uiMode == 0) 
		{
			switch (buttonIndex)
			{
				case 0:
					mFab0.setIcon(drawableResId);
					break;
				case 1:
					mFab1.setIcon(drawableResId);
					break;
				case 2:
					mFab2.setIcon(drawableResId);
					break;
				case 3:
					mFab3.setIcon(drawableResId);
					break;
				case 4:
					mFab4.setIcon(drawableResId);
					break;
				default: break;
			}
		}
		if (Global.uiMode == 1)
		{
			activityMain.getBottomBar().changeButtonIcon(buttonIndex, rDrawable(drawableResId));
		}
	}
	
	/**
	 * Index order matches applyAction(int): 0 play/pause, 1 record, 2 settings, 3 clear with
	 * double-tap restore, 4 save. Icons are reset to their defaults here, so callers such as
	 * resetFAB must reapply the reader and recorder state afterward.
	 */
	public void initializeFAB()
	{
		if (Global.uiMode == 0) 
		{
			mFab0 = activityMain.getFab(0);
			mFab0.setIcon(R.drawable.ic_media_pause);
			mFab0.setTitle(rString(R.string.action_playpause));
			mFab0.setOnClickListener(fabOnClickListener);
			mFab0.setVisibility(View.VISIBLE);

			mFab1 = activityMain.getFab(1);
			mFab1.setIcon(R.drawable.ic_media_record_mod);
			mFab1.setTitle(rString(R.string.action_record));
			mFab1.setOnClickListener(fabOnClickListener);
			mFab1.setVisibility(View.VISIBLE);

			mFab2 = activityMain.getFab(2);
			mFab2.setIcon(R.drawable.ic_menu_preferences);
			mFab2.setTitle(rString(R.string.action_settings));
			mFab2.setOnClickListener(fabOnClickListener);
			mFab2.setVisibility(View.VISIBLE);

			mFab3 = activityMain.getFab(3);
			mFab3.setIcon(R.drawable.ic_menu_clear_playlist);
			mFab3.setTitle(rString(R.string.action_clear));
			mFab3.setOnClickListener(fabMultiClickListener);
			mFab3.setVisibility(View.VISIBLE);

			mFab4 = activityMain.getFab(4);
			mFab4.setIcon(R.drawable.ic_menu_save);
			mFab4.setTitle(rString(R.string.action_save));
			mFab4.setOnClickListener(fabOnClickListener);
			mFab4.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rebuilds the floating menu with a new expand direction, then restores the play and record
	 * icons from MtdLog's state. Hiding the menu before rebuilding it and showing it at the end
	 * keeps it from appearing half set up.
	 */
	public void resetFAB(int expandDirection)
	{
		if (Global.uiMode == 0) 
		{
			if (activityMain.getFabMenu() != null) 
			{
				activityMain.collapseFabMenu();
				activityMain.hideFabMenu();
			}
			activityMain.initializeFAB(expandDirection);
			initializeFAB();
			
			boolean readerConnected = MtdLog.isLogcatReaderConnected();
			boolean recordingConnected = MtdLog.isLogcatRecorderConnected();
			if (!readerConnected)
			{
				mFab0.setIcon(R.drawable.ic_media_play);
			}
			if (recordingConnected)
			{
				mFab1.setIcon(R.drawable.ic_media_record_red);
			}
			
			activityMain.showFabMenu();
		}
	}

	public void applyAction(View fab, boolean isDoubleClick)
	{
		// Buttons are matched by equality with the stored references, so this only works after
		// initializeFAB has filled them in.
		if (fab.equals(mFab0))
		{
			if (MtdLog.isLogcatReaderConnected())
			{
				disconnectLogcatReader();
			}
			else
			{
				connectLogcatReader();
			}
		}
		if (fab.equals(mFab1))
		{
			if (MtdLog.isLogcatRecorderConnected())
			{
				disconnectLogcatRecorder(false);
			}
			else
			{
				connectLogcatRecorder(false);
			}
		}
		if (fab.equals(mFab2))
		{
			Intent i = new Intent(activityMain, ActivityLogcatSettings.class);
			startActivity(i);
		}
		if (fab.equals(mFab3))
		{
			if(isDoubleClick) 
			{
				restoreLogcatList();
			}
			else
			{
				clearLogcatList();
			}
		}
		if (fab.equals(mFab4))
		{
			saveCurrentLogcat();
		}
	}
	
	/**
	 * Builds the bottom bar with the same five actions in the same order as the floating buttons.
	 * Index 3 uses the same 300 ms single-tap versus double-tap scheme as fabMultiClickListener,
	 * with its own counter.
	 */
	public void initializeBottomBar()
	{
		if (Global.uiMode == 1) 
		{
			BottomBar bb = activityMain.getBottomBar();
			bb.resetBottomBar();
			bb.addButton(rDrawable(R.drawable.ic_media_pause), rString(R.string.action_playpause));
			bb.addButton(rDrawable(R.drawable.ic_media_record_mod), rString(R.string.action_record));
			bb.addButton(rDrawable(R.drawable.ic_menu_preferences), rString(R.string.action_settings));
			bb.addButton(rDrawable(R.drawable.ic_menu_clear_playlist), rString(R.string.action_clear));
			bb.addButton(rDrawable(R.drawable.ic_menu_save), rString(R.string.action_save));
			bb.setOnItemClickListener(new BottomBar.OnItemClickListener()
			{
				int n_click = 0;
				
				@Override
				public void onItemClick(View v, final int which) 
				{
					if (which == 3)
					{
						n_click ++;
						Runnable runnable = new Runnable()
						{
							@Override
							public void run()
							{
								// which is final, so the delayed runnable applies the action to
								// the index that was tapped.
								if (n_click == 1) applyAction(which, false);
								if (n_click == 2) applyAction(which, true);
								n_click = 0;
							}
						};
						if (n_click == 1) new Handler().postDelayed(runnable, 300);
					}
					else
					{
						applyAction(which, false);
					}
				}
			});
		}
	}

	/**
	 * The bottom-bar counterpart of resetFAB. It rebuilds the bar and then reapplies the play and
	 * record icons from MtdLog's state.
	 */
	public void resetBottomBar()
	{
		if (Global.uiMode == 1) 
		{
			if (activityMain.getBottomBar() != null)
			{
				activityMain.hideBottomBar();
			}
			activityMain.initializeBottomBar();
			initializeBottomBar();
			
			boolean readerConnected = MtdLog.isLogcatReaderConnected();
			boolean recordingConnected = MtdLog.isLogcatRecorderConnected();
			if (!readerConnected)
			{
				activityMain.getBottomBar().changeButtonIcon(0, rDrawable(R.drawable.ic_media_play));
			}
			if (recordingConnected)
			{
				activityMain.getBottomBar().changeButtonIcon(1, rDrawable(R.drawable.ic_media_record_red));
			}
			
			activityMain.showBottomBar();
		}
	}
	
	/**
	 * The index-based counterpart of the View-based applyAction, used by the bottom bar. Indexes
	 * outside 0 to 4 do nothing.
	 */
	public void applyAction(int which, boolean isDoubleClick)
	{
		if (which == 0)
		{
			if (MtdLog.isLogcatReaderConnected())
			{
				disconnectLogcatReader();
			}
			else
			{
				connectLogcatReader();
			}
		}
		if (which == 1)
		{
			if (MtdLog.isLogcatRecorderConnected())
			{
				disconnectLogcatRecorder(false);
			}
			else
			{
				connectLogcatRecorder(false);
			}
		}
		if (which == 2)
		{
			Intent i = new Intent(activityMain, ActivityLogcatSettings.class);
			startActivity(i);
		}
		if (which == 3)
		{
			if(isDoubleClick) 
			{
				restoreLogcatList();
			}
			else 
			{
				clearLogcatList();
			}
		}
		if (which == 4)
		{
			saveCurrentLogcat();
		}
	}

	/**
	 * Builds the logcat argument string from preferences and starts MtdLog with handler h. For
	 * example, buffer "events", format "time", a priority starting with "W" and tag "Foo" give "-b
	 * events -v time Foo:W *:S". With buffer "main" and tag "none", the result is "-v time *:W".
	 */
	public void startLogcat()
	{
		setButtonIcon(0, R.drawable.ic_media_pause);
		String autoclear = getResources().getStringArray(R.array.preferences_occurrence_time_entries)[0];
		String autoclear_entry = getResources().getStringArray(R.array.preferences_occurrence_time_entries)[1];
		// When the time-filter preference equals its second entry, MtdLog's log buffer is cleared
		// first.
		if (lcprefs.getString(LCEX_PREF_TIMEFILTER, autoclear).equals(autoclear_entry))
		{
			MtdLog.clearLogcatBuffer();
		}
		String formatDefault = getResources().getStringArray(R.array.preferences_logcat_format_entries)[5];
		String bufferDefault = getResources().getStringArray(R.array.preferences_logcat_buffer_entries)[0];
		String priorityDefault = getResources().getStringArray(R.array.preferences_priority_level_entries)[0];
		String fmtPref = "-v " + lcprefs.getString(LCEX_PREF_FORMAT, formatDefault); 
		String bufName = lcprefs.getString(LCEX_PREF_BUFFER, bufferDefault);
		// Only the first character of the priority preference is used, and the default is the
		// first character of the first priority entry.
		String priority = lcprefs.getString(LCEX_PREF_PRIORITY, priorityDefault.substring(0, 1)).substring(0, 1);
		String tagName = lcprefs.getString(LCEX_PREF_TAGFILTER, "none");
		String bufPref = bufName.equals("main") ? "" : "-b " + bufName + " ";
		String tagPref = tagName.equals("none") ? " *:" + priority : " " + tagName + ":" + priority + " *:S";
		boolean allowRoot = atprefs.getBoolean("AT_root", false);
		MtdLog.startLogcat(bufPref + fmtPref + tagPref, allowRoot, h);
	}

	/**
	 * Ends any recording, then stops logcat and empties both lists. If the recorder fails to
	 * disconnect, an error is shown and the method returns early, so logcat keeps running and the
	 * lists stay as they are.
	 */
	public void stopAll()
	{
		boolean isRecording = MtdLog.isLogcatRecorderConnected();
		if (isRecording)
		{
			boolean recSucceeded = MtdLog.disconnectLogcatRecorder();
			if (!recSucceeded)
			{
				Utils.showMessage(activityMain, R.string.savelog_error, R.string.error_title);
				return;
			}
			String recfile = MtdLog.nameOnly(MtdLog.getRecLogcatFile());
			// Shows only the base name. For example, "Log_A_Part3.txt" and "Log_A.txt" both become
			// "Log_A".
			recfile = recfile.substring(0, recfile.contains("_Part") ? recfile.lastIndexOf("_Part") : recfile.lastIndexOf(".txt"));
			String message = recfile + "\n" + getResources().getString(R.string.savelog_done);
			String title = getResources().getString(R.string.savelog_title);
			Utils.showMessage(activityMain, message, title);
		}
		MtdLog.stopLogcat();
		logBuffer.clear();
		clearPoint = 0;
		mItemList.clear();
		setStat("Stopped");
		// Icons are only changed while visible, because onDestroy can also call this method.
		if (isVisible())
		{
			setButtonIcon(0, R.drawable.ic_media_play);
			setButtonIcon(1, R.drawable.ic_media_record_mod);
		}
	}

	/**
	 * Restarts logcat so changed preferences take effect, keeping the reader paused or running as
	 * it was before. Like stopAll, it discards every received line.
	 */
	public void reloadLogcat()
	{
		boolean wasPaused = !MtdLog.isLogcatReaderConnected();
		stopAll();
		startLogcat();
		if (wasPaused)
		{
			setButtonIcon(0, R.drawable.ic_media_play);
			setStat("Paused - 0 lines");
		}
		else
		{
			// Calls MtdLog directly. startLogcat has already set the pause icon, and the status is
			// refreshed by the next batch message that h receives.
			MtdLog.connectLogcatReader();
		}
	}

	public void connectLogcatReader()
	{
		MtdLog.connectLogcatReader();
		setButtonIcon(0, R.drawable.ic_media_pause);
		String stat = mItemList.size() + " lines";
		if (MtdLog.isLogcatRecorderConnected())
		{
			stat += " - " + MtdLog.getRecLogcatCount() + " recorded";
		}
		else
		{
			stat = "Logcat - " + stat;
		}
		setStat(stat);
	}

	public void disconnectLogcatReader()
	{
		// While recording, the paused status shows the recorded count instead of the visible line
		// count.
		MtdLog.disconnectLogcatReader();
		setButtonIcon(0, R.drawable.ic_media_play);
		String stat = "Paused - " + mItemList.size() + " lines";
		if (MtdLog.isLogcatRecorderConnected())
		{
			stat = "Paused - " + MtdLog.getRecLogcatCount() + " recorded";
		}
		setStat(stat);
	}
	
	/**
	 * On success the record icon turns red and the status shows 0 recorded. With finish set to
	 * true, LogcatService is started if recording is connected and the service is not already
	 * running, and then the activity is closed.
	 */
	public void connectLogcatRecorder(boolean finish)
	{
		if (!MtdLog.connectLogcatRecorder(true))
		{
			Utils.showMessage(activityMain, R.string.error_storage, R.string.error_title);
		}
		else
		{
			setButtonIcon(1, R.drawable.ic_media_record_red);
			setStat(mItemList.size() + " lines" + " - 0 recorded");
			
			if (finish)
			{
				boolean isRecording = MtdLog.isLogcatRecorderConnected();
				if (isRecording && !LogcatService.isRunning)
				{
					activityMain.startService(new Intent(activityMain.getApplicationContext(), LogcatService.class));
				}
				activityMain.finish();
			}
		}
	}

	public void disconnectLogcatRecorder(boolean finish)
	{
		// The icon and status are updated even if disconnecting fails. Only the message and the
		// optional finish depend on success.
		boolean succeeded = MtdLog.disconnectLogcatRecorder();

		setButtonIcon(1, R.drawable.ic_media_record_mod);
		String stat = mItemList.size() + " lines";
		if (!MtdLog.isLogcatReaderConnected())
		{
			stat = "Paused - " + stat;
		}
		else
		{
			stat = "Logcat - " + stat;
		}
		setStat(stat);

		if (!succeeded)
		{
			Utils.showMessage(activityMain, R.string.savelog_error, R.string.error_title);
		}
		else
		{
			String recfile = MtdLog.nameOnly(MtdLog.getRecLogcatFile());
			recfile = recfile.substring(0, recfile.contains("_Part") ? recfile.lastIndexOf("_Part") : recfile.lastIndexOf(".txt"));
			String message = recfile + "\n" + getResources().getString(R.string.savelog_done);
			String title = getResources().getString(R.string.savelog_title);
			Utils.showMessage(activityMain, message, title);
			// With finish set to true, after a successful save LogcatService is stopped if it is
			// running, and then the activity is closed.
			if (finish)
			{
				if (LogcatService.isRunning)
				{
					activityMain.stopService(new Intent(activityMain.getApplicationContext(), LogcatService.class));
				}
				activityMain.finish();
			}
		}
	}

	/**
	 * Returns the advtools/logcat/ folder under external storage, with a trailing slash, creating
	 * it if needed. Returns null when the folder cannot be created. Callers treat null as a
	 * storage error.
	 */
	public String getLogDir()
	{
		String stgDir = MtdLog.addSlash(Environment.getExternalStorageDirectory().getAbsolutePath());
		String logDir = stgDir + "advtools/logcat/";
		boolean rwOk;
		rwOk = new File(logDir).exists() ? true : new File(logDir).mkdirs();
		return (rwOk ? logDir : null);
	}

	/**
	 * Builds "Log_" plus the current date and time, with each field zero-padded to two digits.
	 * Calendar months start at 0, so a month field of 2 becomes "03", and 9:05:07 becomes
	 * "09-05-07".
	 */
	private String generateLogName()
	{
		Calendar c = new GregorianCalendar();
		String y = c.get(Calendar.YEAR) + "";
		String m = (c.get(Calendar.MONTH) + 1 <= 9 ? "0" : "") + (c.get(Calendar.MONTH) + 1);
		String d = (c.get(Calendar.DAY_OF_MONTH) <= 9 ? "0" : "") + c.get(Calendar.DAY_OF_MONTH);
		String h = (c.get(Calendar.HOUR_OF_DAY) <= 9 ? "0" : "") + c.get(Calendar.HOUR_OF_DAY);
		String t = (c.get(Calendar.MINUTE) <= 9 ? "0" : "") + c.get(Calendar.MINUTE);
		String s = (c.get(Calendar.SECOND) <= 9 ? "0" : "") + c.get(Calendar.SECOND);
		return "Log_" + y + "-" + m + "-" + d + "_" + h + "-" + t + "-" + s;
	}

	/**
	 * After confirmation, the visible list is emptied, but lines stay in logBuffer and clearPoint
	 * marks where new content begins, so a double tap can restore them. Lines that arrive later
	 * are still appended to the now empty visible list.
	 */
	private void clearLogcatList()
	{
		final CustomDialog dialog = new CustomDialog(activityMain, 0);
		dialog.setTitle(getResources().getString(R.string.clearlist_title));
		dialog.setMessage(getResources().getString(R.string.clearlist_message));
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Taken before the list is emptied, so every line buffered so far counts as
				// cleared.
				clearPoint = logBuffer.size();
				mItemList.clear();
				mRecyclerAdapter.notifyDataSetChanged();
				if (MtdLog.isLogcatReaderConnected())
				{
					if (autoscrl)
					{
						mRecyclerView.getLayoutManager().scrollToPosition(mRecyclerAdapter.getItemCount() - 1);
					}
					String stat = mItemList.size() + " lines";
					if (MtdLog.isLogcatRecorderConnected())
					{
						stat += " - " + MtdLog.getRecLogcatCount() + " recorded";
					}
					else
					{
						stat = "Logcat - " + stat;
					}
					setStat(stat);
				}
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		dialog.setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Undoes a clear by refiltering the whole buffer from position 0 with the saved filter text
	 * and the case option.
	 */
	private void restoreLogcatList()
	{		
		clearPoint = 0;
		String textBoxFilter = lcprefs.getString(LCEX_PREF_TBOXFILTER, "");
		String cs = getResources().getStringArray(R.array.preferences_search_box_entries)[0];
		boolean caseSensitive = lcprefs.getString(LCEX_PREF_TBOXOPTION, "").equals(cs);

		mItemList = listFilter(logBuffer, textBoxFilter, caseSensitive, 0);
		mRecyclerAdapter.setList(mItemList);
		mRecyclerAdapter.notifyDataSetChanged();
		if (MtdLog.isLogcatReaderConnected())
		{
			if (autoscrl)
			{
				mRecyclerView.getLayoutManager().scrollToPosition(mRecyclerAdapter.getItemCount() - 1);
			}
			String stat = mItemList.size() + " lines";
			if (MtdLog.isLogcatRecorderConnected())
			{
				stat += " - " + MtdLog.getRecLogcatCount() + " recorded";
			}
			else
			{
				stat = "Logcat - " + stat;
			}
			setStat(stat);
		}
	}
	
	private void saveCurrentLogcat()
	{
		// Item indexes 0 to 4 map to: save, save then start recording, mail as text, mail as
		// attachment, and mail an existing file.
		String[] items = getResources().getStringArray(R.array.savelog_entries);
		String[] extras = getResources().getStringArray(R.array.savelog_entries_extras);
		final CustomDialog dialog = new CustomDialog(activityMain, 0);
		dialog.setTitle(getResources().getString(R.string.savelog_title));
		dialog.setItems(items, extras, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == 0)
				{
					saveCurrentLogcat(false);
				}
				else if (which == 1) 
				{
					saveCurrentLogcat(true);
				}
				else if (which == 2)
				{
					mailCurrentLogcatAsContent();
				}
				else if (which == 3)
				{
					mailCurrentLogcatAsAttachment();
				}
				else if (which == 4)
				{
					mailSavedLogcatAsAttachment();
				}
				dialog.dismiss();
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		dialog.setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Writes the visible list to a new file while showing a progress dialog that cannot be
	 * cancelled. Handler codes are: 0 a new part file name, 1 progress text, 2 done, 3 no log
	 * folder, 4 write failure. With startRec set to true, a successful save restarts recording: an
	 * active recorder is disconnected first, then a new one is connected.
	 */
	public void saveCurrentLogcat(final boolean startRec)
	{
		final String logName = generateLogName();
		final String savelogMessage = "\n\n" + getResources().getString(R.string.savelog_message);

		final CustomDialog dialog = new CustomDialog(activityMain, 1);
		dialog.setTitle(getResources().getString(R.string.savelog_title));
		dialog.setMessage(MtdLog.nameOnly(logName) + savelogMessage);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Stop", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				// Only raises the flag. The worker finishes its current line, closes the file and
				// still reports code 2.
				stopSave = true;
			}
		});
		dialog.setCancelable(false);
		dialog.show();

		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 0)
				{
					dialog.setMessage((String)msg.obj + savelogMessage);
				}
				if (msg.what == 1)
				{
					dialog.setSecondary((String)msg.obj);
				}
				if (msg.what == 2)
				{
					dialog.dismiss();
					if (startRec)
					{
						if (MtdLog.isLogcatRecorderConnected())
						{
							disconnectLogcatRecorder(false);
						}
						connectLogcatRecorder(false);
					}
					else
					{
						Utils.showMessage(activityMain, R.string.savelog_done, R.string.savelog_title);
					}
				}
				if (msg.what == 3)
				{
					dialog.dismiss();
					Utils.showMessage(activityMain, R.string.error_storage, R.string.error_title);
				}
				if (msg.what == 4)
				{
					dialog.dismiss();
					Utils.showMessage(activityMain, R.string.savelog_error, R.string.error_title);
				}
			}
		};

		saveCurrentLogcatToFile(logName, handler);
	}

	/**
	 * Writes mItemList to logDir plus logName plus ".txt" on a new thread, with a timestamp header
	 * and footer and a blank line after each item. After every split lines, it closes the file and
	 * continues in logName_PartN.txt, where N starts at 2. For example, with a split of 500, 1200
	 * items give 500, 500 and 200 lines across the base file, _Part2 and _Part3.
	 */
	public void saveCurrentLogcatToFile(final String logName, final Handler handler)
	{
		final String logDir = getLogDir();
		if (logDir == null)
		{
			// Reported through the handler so that callers handle a missing folder in their code 3
			// branch.
			Message.obtain(handler, 3).sendToTarget();
		}
		else
		{
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					FileWriter fw = null;
					try
					{
						stopSave = false;
						fw = new FileWriter(logDir + logName + ".txt");
						fw.write("---- " + DateFormat.getDateTimeInstance().format(new Date()) + " ----\n\n");
						String never = getResources().getStringArray(R.array.preferences_split_output_entries)[5];
						String splitpref = lcprefs.getString(LCEX_PREF_FILESPLIT, never);
						// Uses the same split rule as handleFilesplitOptions, so recordings and
						// saved files split at the same size.
						int split = (splitpref.equals(never) ? 100000 : Integer.parseInt(splitpref.substring(0, 4).trim()));
						int count = mItemList.size();
						int lines = 0;
						for (int i = 0; i < count && !stopSave; i++)
						{
							RecyclerItem item = mItemList.get(i);
							fw.write(item.getText() + "\n\n");
							lines++;
							// Sends the 0-based index, so the last line reported is count minus 1
							// out of count.
							Message.obtain(handler, 1, i + "/" + count).sendToTarget();
							if (lines >= split)
							{
								lines = 0;
								fw.write("---- " + DateFormat.getDateTimeInstance().format(new Date()) + " ----\n");
								fw.close();
								String p = "_Part";
								// N starts at 2 and skips any part number that already exists on
								// disk, so earlier files are never overwritten.
								int n = 2;
								while (new File(logDir + logName + p + n + ".txt").exists()) n++;
								fw = new FileWriter(logDir + logName + p + n + ".txt");
								Message.obtain(handler, 0, MtdLog.nameOnly(logName + p + n)).sendToTarget();
							}
						}
						fw.write("---- " + DateFormat.getDateTimeInstance().format(new Date()) + " ----\n");
						fw.close();
						// Also sent when the loop ended because of Stop, so a partial file is
						// reported as saved.
						Message.obtain(handler, 2).sendToTarget();
					}
					catch (Exception e)
					{
						try
						{
							// Closes the writer on a best-effort basis before reporting failure
							// with code 4.
							if (fw != null) fw.close();
						}
						catch (Exception e2)
						{
						}
						Message.obtain(handler, 4).sendToTarget();
					}
				}
			};
			thread.start();
		}
	}

	/**
	 * Builds a mail body from the visible lines on a worker thread and opens a chooser. Lists with
	 * more than 1000 lines are cut to their last 1000, and the dialog warns about this. Stop or
	 * any exception just dismisses the dialog without sending.
	 */
	public void mailCurrentLogcatAsContent()
	{
		final boolean isLarge = mItemList.size() > 1000;

		final CustomDialog dialog = new CustomDialog(activityMain, 1);
		dialog.setTitle(getResources().getString(R.string.maillog_title));
		dialog.setMessage(getResources().getString(R.string.maillog_content_message) + (isLarge ? getResources().getString(R.string.maillog_content_warning) : ""));
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Stop", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				stopSave = true;
			}
		});
		dialog.setCancelable(false);
		dialog.show();

		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 1)
				{
					dialog.setSecondary((String)msg.obj);
				}
				if (msg.what == 2)
				{
					dialog.dismiss();
				}
			}
		};

		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					stopSave = false;
					String content = "";
					String subject = generateLogName();
					int count = mItemList.size();
					// Large lists are limited to their last 1000 lines
					int index = isLarge ? count - 1000 : 0;
					int total = isLarge ? 1000 : count;
					// progr counts only for the progress text, while index walks the list. For
					// example, 1500 lines start at index 500 and report up to 999 out of 1000.
					for (int progr = 0; index < count && !stopSave; progr++)
					{
						RecyclerItem item = mItemList.get(index);
						content = content.concat(item.getText() + "\n\n");
						Message.obtain(handler, 1, progr + "/" + total).sendToTarget();
						index ++;
					}
					if (!stopSave)
					{
						Intent mailIntent = new Intent(Intent.ACTION_SEND);
						mailIntent.setType("message/rfc822");
						mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
						mailIntent.putExtra(Intent.EXTRA_TEXT, content);
						Intent chooserIntent = Intent.createChooser(mailIntent, getResources().getString(R.string.maillog_title));
						// The new-task flag is added to the chooser, which is launched from the
						// worker thread.
						chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(chooserIntent);
					}
					Message.obtain(handler, 2).sendToTarget();
				}
				catch (Exception e)
				{
					Message.obtain(handler, 2).sendToTarget();
				}
			}
		};
		thread.start();
	}

	/**
	 * Reuses saveCurrentLogcatToFile with its own handler. When the save reports done and Stop was
	 * not pressed, the base file and every consecutive _PartN file that exists are attached to one
	 * multi-file mail. Code 0 is ignored here. A stopped save still leaves its partial file on
	 * disk.
	 */
	private void mailCurrentLogcatAsAttachment()
	{
		final CustomDialog dialog = new CustomDialog(activityMain, 1);
		dialog.setTitle(getResources().getString(R.string.maillog_title));
		dialog.setMessage(getResources().getString(R.string.maillog_attachment_message));
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Stop", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				stopSave = true;
			}
		});
		dialog.setCancelable(false);
		dialog.show();

		final String logDir = getLogDir();
		final String logName = generateLogName();

		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 1)
				{
					dialog.setSecondary((String)msg.obj);
				}
				if (msg.what == 2)
				{
					if (!stopSave)
					{
						String subject = logName;
						String content = "Logcat in attachment";
						Intent mailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
						mailIntent.setType("message/rfc822");
						mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
						mailIntent.putExtra(Intent.EXTRA_TEXT, content);
						ArrayList<Uri> attachments = new ArrayList<Uri>();
						// The intent is passed along with the path, so CustomFileProvider can act
						// on the mail intent while building each URI.
						attachments.add(CustomFileProvider.getUriFromFilePath(activityMain, logDir + logName + ".txt", mailIntent));
						String p = "_Part";
						int n = 2;
						// Collection stops at the first missing part number, which matches the
						// consecutive numbering that saveCurrentLogcatToFile produces for a new
						// name.
						while (new File(logDir + logName + p + n + ".txt").exists())
						{
							attachments.add(CustomFileProvider.getUriFromFilePath(activityMain, logDir + logName + p + n + ".txt", mailIntent));
							n++;
						}
						mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
						Intent chooserIntent = Intent.createChooser(mailIntent, getResources().getString(R.string.maillog_title));
						chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(chooserIntent);
					}
					dialog.dismiss();
				}
				if (msg.what == 3)
				{
					dialog.dismiss();
					Utils.showMessage(activityMain, R.string.error_storage, R.string.error_title);
				}
				if (msg.what == 4)
				{
					dialog.dismiss();
					Utils.showMessage(activityMain, R.string.savelog_error, R.string.error_title);
				}
			}
		};
		saveCurrentLogcatToFile(logName, handler);
	}

	/**
	 * Lists saved files whose names start with "Log_" and end with ".txt", with their binary-unit
	 * sizes, and mails the one the user picks as a single attachment. stopSave is reset at the
	 * start, so an earlier Stop does not block sending.
	 */
	private void mailSavedLogcatAsAttachment()
	{
		stopSave = false;
		String logDir = getLogDir();
		if (logDir != null)
		{
			final ArrayList<String> files = new ArrayList<String>();
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> infos = new ArrayList<String>();
			String[] list = new File(logDir).list();
			for (String item : list)
			{
				if (item.startsWith("Log_") && item.endsWith(".txt"))
				{
					files.add(logDir + item);
					// Drops the four-character ".txt" suffix for display.
					names.add(item.substring(0, item.length() - 4));
					infos.add(readableFileSize(new File(logDir + item).length(), false));
				}
			}
			
			if (names.size() == 0)
			{
				Utils.showMessage(activityMain, R.string.saved_notfound, R.string.saved_title);
				return;
			}
			
			String[] items = names.toArray(new String[0]);
			String[] extras = infos.toArray(new String[0]);
			CustomDialog dialog = new CustomDialog(activityMain, 0);
			dialog.setTitle(getResources().getString(R.string.saved_title));
			dialog.setItems(items, extras, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (!stopSave)
					{
						String logfile = files.get(which);
						Uri attachment = CustomFileProvider.getUriFromFilePath(activityMain, logfile, null);
						String content = "Logcat in attachment";
						String subject = MtdLog.nameOnly(logfile.substring(0, logfile.length() - 4));
						Intent mailIntent = new Intent(Intent.ACTION_SEND);
						mailIntent.setType("message/rfc822");
						mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
						mailIntent.putExtra(Intent.EXTRA_TEXT, content);
						mailIntent.putExtra(Intent.EXTRA_STREAM, attachment);
						// Grants read access to the app that receives the shared URI.
						mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						Intent chooserIntent = Intent.createChooser(mailIntent, getResources().getString(R.string.maillog_title));
						chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(chooserIntent);
					}
					dialog.dismiss();
				}
			});
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			dialog.setOnCancelListener(new OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		else
		{
			Utils.showMessage(activityMain, R.string.error_storage, R.string.error_title);
		}
	}

	public static void showFloatingLogcat(Activity activity)
	{
		// Delegates entirely to Utils.showPro with mode 1.
		Utils.showPro(activity, 1);
	}

	/**
	 * Formats a byte count with one decimal place. The exponent is floor(log(bytes)/log(unit)) and
	 * selects the prefix letter. For example, 1536 bytes give "1.5 KiB" with si set to false and
	 * "1.5 kB" with si set to true. Counts below the unit, including 0, are shown as plain "n B".
	 */
	public String readableFileSize(long bytes, boolean si)
	{
		int unit = si ? 1000 : 1024;
		return bytes < unit ? bytes + " B" : String.format("%.1f %sB", bytes / Math.pow(unit, (int)(Math.log(bytes) / Math.log(unit))), ((si ? "kMGTPE" : "KMGTPE").charAt((int)(Math.log(bytes) / Math.log(unit)) - 1) + (si ? "" : "i")));
	}
	
	private String rString(int resId)
	{
		// Returns null when the fragment is not added, instead of throwing from getResources.
		return isAdded() ? activityMain.getResources().getString(resId) : null;
	}
	
	private Drawable rDrawable(int resId)
	{
		// Returns null when the fragment is not added, because the activity context may be
		// unavailable.
		return isAdded() ? ContextCompat.getDrawable(activityMain, resId) : null;
	}
	
	// what: 0 = new visible line, 1 = batch done, 2 = line kept only in the buffer
	private Handler h = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Code 2 lines are buffered without being shown, so they only appear after a refilter
			// or a restore.
			if (msg.what == 2)
			{
				String line = (String)msg.obj;
				RecyclerItem item = new RecyclerItem(null, line, null);
				logBuffer.add(item);
			}
			if (msg.what == 0)
			{
				String line = (String)msg.obj;
				RecyclerItem item = new RecyclerItem(null, line, null);
				logBuffer.add(item);
				// The same item object goes into both lists. The adapter is notified after each
				// line, but scrolling and the status wait for the batch message.
				mItemList.add(item);
				mRecyclerAdapter.notifyDataSetChanged();
			}
			if (msg.what == 1)
			{
				// Scrolling and the line count are refreshed once per batch, and only while the
				// reader is connected.
				if (MtdLog.isLogcatReaderConnected())
				{
					if (autoscrl)
					{
						mRecyclerView.getLayoutManager().scrollToPosition(mRecyclerAdapter.getItemCount() - 1);
					}
	
					String stat = mItemList.size() + " lines";
					if (MtdLog.isLogcatRecorderConnected())
					{
						stat += " - " + MtdLog.getRecLogcatCount() + " recorded";
					}
					else
					{
						stat = "Logcat - " + stat;
					}
					setStat(stat);
				}
			}
		}
	};
}
