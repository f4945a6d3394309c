/*
 * Shows the device's running apps (process mode) or running services (service mode) in a grid or a
 * list, lets the user search and multi-select them, and stops the selected apps. A load clears
 * both lists and starts a background thread. The thread posts each parsed record to a
 * LoadTaskListHandler on the main thread, then posts a finish message. Filtering always starts
 * from mBackupItemList, which holds every loaded item; mItemList is what the adapters show.
 * mCheckedCount drives the title and the bottom bar. A kill runs on its own thread, and
 * KillAppsHandler then reloads the list and reports the change in free memory.
 */
package scd.atools;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TaskFragment extends Fragment {

	public static final String FRAGMENT_TAG = "TASK";
	/**
	 * Argument key that initialize reads to pick the mode: TM_MODE_PROCESS (0) lists running apps,
	 * TM_MODE_SERVICE (1) lists running services.
	 */
	public static final String TM_ARG_MODE = "TM_ARG_MODE";
	public static final int TM_MODE_PROCESS = 0;
	public static final int TM_MODE_SERVICE = 1;

	// preferences keys
	private static final String TM_SBOX_PROCESS = "TM_SBOX_PROCESS";
	/**
	 * Each mode stores its own search text under its own key, chosen by getToolSBoxPrefKey.
	 */
	private static final String TM_SBOX_SERVICE = "TM_SBOX_SERVICE";
	/**
	 * Index of the process filter chosen in filters(); every process-mode load reads it and passes
	 * it to getRunningAppsInfo.
	 */
	private static final String TM_FILTER = "TM_filter";
	/**
	 * Space-separated package names of the persisted selection, written by saveLSelListToPrefs and
	 * read by loadLSelListFromPrefs.
	 */
	private static final String TM_LSEL_LIST = "TM_selection";
	/**
	 * When this is true and root is enabled, killApps force-stops packages through the root shell
	 * before the ActivityManager pass.
	 */
	private static final String TM_HAMMER = "TM_hammermode";
	/**
	 * Begin time for usage stats queries; KillAppsHandler moves it to ten seconds before each
	 * finished kill.
	 */
	private static final String TM_BEGIN_TIME = "TM_usage_stats_begin_time";

	/**
	 * Set once per initialize from the arguments; it decides the menu, the parsing, the search
	 * field and the title.
	 */
	private int tmMode;
	/**
	 * Number of checked items in mItemList. itemLongClick, selectAll, deselectAll, loadLastSel and
	 * loadTaskList keep it in step, and prepareBottomBar builds the title and buttons from it.
	 */
	private int mCheckedCount = 0;
	/**
	 * True from the start of a load until its finish message is handled; swipe-to-refresh does
	 * nothing while it is set.
	 */
	private boolean mIsLoading = false;
	/**
	 * Handler of the newest load; a handler whose messages arrive after it has been replaced drops
	 * them by comparing itself with this field.
	 */
	private LoadTaskListHandler mLoadHandler;
	/**
	 * The loader threads check this before each record, so setting it ends a running load early.
	 */
	private boolean mStopAction = false;
	private boolean mUsageStats;
	private ProgressBar mProgress;
	private SharedPreferences mPrefs;
	private EditText mSearchbox;
	private LinearLayout mSearchboxClose;
	private MainActivity mActivity;
	private View mRootView;
	private RecyclerView mRecyclerView;
	private TaskRecyclerAdapter mRecyclerAdapter;
	private CustomGridView mGridView;
	private TaskGridAdapter mGridAdapter;
	/**
	 * mItemList is shown by the adapters and may be a filtered subset; mBackupItemList holds every
	 * loaded item, so each filter starts from the full set.
	 */
	private List<TaskItem> mItemList;
	private List<TaskItem> mBackupItemList;
	private ProcessHelper mTask;

	/**
	 * Available memory in MB measured at the end of the previous process-mode load; used to
	 * compute how much a kill freed.
	 */
	private int mFreeRAM;
	/**
	 * Whether the selection is persisted across loads; initialize keeps it only in process mode.
	 */
	private boolean mSaveSel = false;

	/**
	 * Refilters on every edit, so each keystroke also writes the filter to preferences.
	 */
	private final TextWatcher searchboxTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			filterList(s);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
	};

	/**
	 * Gaining focus removes the hint icon and text. Losing focus brings them back only when the
	 * box is empty, and it always hides the keyboard.
	 */
	private final View.OnFocusChangeListener searchboxOnFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				mSearchbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				mSearchbox.setHint("");
			} else {
				if (mSearchbox.length() == 0) {
					mSearchbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_hint, 0, 0, 0);
					mSearchbox.setHint(R.string.searchbox_hint);
				}
				LibUtil.hideKeyboard(mActivity, mSearchbox);
			}
		}
	};

	/**
	 * Makes the close button act like a pressed button: highlight on down, remove the highlight
	 * when the finger leaves the view, and on a release inside the view clear the search and hide
	 * the top bar. Every event is consumed, so no click listener fires.
	 */
	private final View.OnTouchListener sbc_OnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (v.equals(mSearchboxClose)) {
					v.setBackgroundResource(R.drawable.ic_menu_moreoverflow_background_ontouch);
				}
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				Rect r = new Rect();
				v.getDrawingRect(r);
				// getDrawingRect uses the view's own coordinates, the same space as event.getX and
				// getY, so this tests whether the touch is still inside the button.
				if (!r.contains((int) event.getX(), (int) event.getY())) {
					if (v.equals(mSearchboxClose))
						v.setBackgroundColor(Color.TRANSPARENT);
				}
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				Rect r = new Rect();
				v.getDrawingRect(r);
				if (r.contains((int) event.getX(), (int) event.getY())) {
					if (v.equals(mSearchboxClose)) {
						v.setBackgroundColor(Color.TRANSPARENT);
						mSearchbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_hint, 0, 0, 0);
						// Clearing the text fires the watcher, which stores an empty filter and
						// shows the full list again.
						mSearchbox.setText("");
						mSearchbox.clearFocus();
						mActivity.hideTopBar();
					}
				}
				return true;
			} else {
				if (v.equals(mSearchboxClose))
					v.setBackgroundColor(Color.TRANSPARENT);
				return true;
			}
		}
	};

	// ----------------------------------------
	public TaskFragment() {
		super();
	}

	/**
	 * The mode travels in the arguments bundle, so it is still there when the fragment is
	 * recreated; initialize falls back to process mode when there are no arguments.
	 */
	public static TaskFragment newInstance(int mode) {
		TaskFragment fragment = new TaskFragment();
		Bundle args = new Bundle();
		args.putInt(TM_ARG_MODE, mode);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle b) {
		// The root view is kept because initialize and setListAndAdapter look up the grid, the
		// recycler and the progress bar in it later.
		return mRootView = inflater.inflate(R.layout.fragment_apps, vg, false);
	}

	@Override
	public void onActivityCreated(Bundle b) {
		super.onActivityCreated(b);

		// The cast requires the host to be MainActivity, which supplies the top bar, the bottom
		// bar and the permission flow.
		mActivity = (MainActivity) getActivity();
		mActivity.setTitle(R.string.app_name);
		mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_menu);

		// The same preferences file is read again in loadLSelListFromPrefs.
		mPrefs = mActivity.getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);

		setHasOptionsMenu(true);

		// initialize runs here because it needs mActivity, mPrefs and the view inflated in
		// onCreateView.
		initialize();
	}

	/**
	 * Sets up the mode, lists, adapter, search box, shell and ProcessHelper, then starts the first
	 * load. mItemList must exist before setListAndAdapter, because the new adapter is given that
	 * list object.
	 */
	public void initialize() {
		// determine what mode was selected in drawer
		Bundle b = getArguments();
		tmMode = (b == null ? TM_MODE_PROCESS : b.getInt(TM_ARG_MODE));
		// Selection saving only applies in process mode; service items cannot be checked.
		mSaveSel = mSaveSel && (tmMode == TM_MODE_PROCESS);

		setTitle(getToolTitle(false));

		// reset list
		mItemList = new ArrayList<>();

		// attach adapter depending on displaymode
		setListAndAdapter();

		// backup list created locally, used for filtering
		mBackupItemList = new ArrayList<>();

		// init searchbox
		mSearchbox = mActivity.getTopBar().getSearchEditText();
		// The watcher is attached after this line, so restoring the stored text does not filter
		// now. The load-finish handler applies the term once all items are loaded.
		mSearchbox.setText(mPrefs.getString(getToolSBoxPrefKey(), ""));
		mSearchbox.setOnFocusChangeListener(searchboxOnFocusListener);
		mSearchbox.addTextChangedListener(searchboxTextWatcher);

		// set touchListener for the searchbox's closebutton
		mSearchboxClose = mActivity.getTopBar().getSearchCloseButton();
		mSearchboxClose.setOnTouchListener(sbc_OnTouchListener);

		// progressbar
		mProgress = (ProgressBar) mRootView.findViewById(R.id.progressBar);

		// open root shell
		LibFile.shOpen(mPrefs.getBoolean("AT_root", false));

		// create processhelper
		mTask = new ProcessHelper();

		// set usage stats begin time for this session
		mUsageStats = mTask.isUsageStats();
		// With no stored value the begin time is 0.
		if (mUsageStats) {
			long begintime = mPrefs.getLong(TM_BEGIN_TIME, 0);
			mTask.setUsageStatsBeginTime(begintime);
		}

		// load task list
		loadTaskList();
	}

	/**
	 * Mode 0 is the grid with 3 columns in portrait or 5 in landscape; any other stored value, 1
	 * list or 2 card, uses the RecyclerView. Each container's listeners and refresh layout are
	 * wired only on its first use, but every call builds a new adapter over the current mItemList
	 * and hides the other container.
	 */
	private void setListAndAdapter() {
		int mode = mPrefs.getInt("AT_list_mode", 0);
		if (mode == 0) {
			// The null check keeps listeners from being added again when the mode or the
			// orientation changes.
			if (mGridView == null) {
				mGridView = (CustomGridView) mRootView.findViewById(R.id.gridView);
				mGridView.setVisibility(View.VISIBLE);
				mGridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
				mGridView.setOnItemClickListener(itemClickListener);
				mGridView.setOnItemLongClickListener(itemLongClickListener);
				mGridView.setOnScrollListener(scrollListener);

				// init SwipeRefreshLayout
				final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.gridViewSwipeRefreshLayout);
				swipeRefreshLayout.setVisibility(View.VISIBLE);
				swipeRefreshLayout.setColorSchemeColors(rColor(R.color.color_accent_blue));
				swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// The swipe spinner stops at once because mProgress shows the loading
						// state; a refresh during a load is ignored.
						swipeRefreshLayout.setRefreshing(false);
						if (!mIsLoading)
							loadTaskList();
					}
				});
			}

			// Determine screen orientation
			if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				mGridView.setNumColumns(5);
			else
				mGridView.setNumColumns(3);

			// set adapter
			mGridAdapter = new TaskGridAdapter(mActivity, mItemList);
			// A new adapter is created each time, so one built for an earlier mItemList object is
			// replaced.
			mGridView.setAdapter(mGridAdapter);

			mRootView.findViewById(R.id.gridViewSwipeRefreshLayout).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.recyclerViewSwipeRefreshLayout).setVisibility(View.GONE);
		} else {
			if (mRecyclerView == null) {
				mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recyclerView);
				mRecyclerView.setVisibility(View.VISIBLE);
				mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
				mRecyclerView.addOnScrollListener(recyclerScrollListener);

				// attach with FastScroller
				RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) mRootView.findViewById(R.id.recyclerFastScroller);
				fastScroller.setVisibility(View.VISIBLE);
				fastScroller.setRecyclerView(mRecyclerView);
				fastScroller.setOnFastScrollListener(recyclerFastScrollListener);

				// init SwipeRefreshLayout
				final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.recyclerViewSwipeRefreshLayout);
				swipeRefreshLayout.setVisibility(View.VISIBLE);
				swipeRefreshLayout.setColorSchemeColors(rColor(R.color.color_accent_blue));
				swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						swipeRefreshLayout.setRefreshing(false);
						if (!mIsLoading)
							loadTaskList();
					}
				});
			}

			// set adapter
			mRecyclerAdapter = new TaskRecyclerAdapter(mItemList);
			mRecyclerAdapter.setOnItemClickListener(recyclerItemClickListener);
			mRecyclerAdapter.setOnItemLongClickListener(recyclerItemLongClickListener);
			mRecyclerView.setAdapter(mRecyclerAdapter);

			mRootView.findViewById(R.id.recyclerViewSwipeRefreshLayout).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.gridViewSwipeRefreshLayout).setVisibility(View.GONE);
		}

		// Picks the adapter by the stored mode, which has just been set up to match.
		notifyDataSetChanged();
	}

	@Override
	public void onDestroyView() {
		// close saves the selection first, while mItemList still holds the checked flags.
		close();
		super.onDestroyView();

		if (mSearchbox != null) {
			mSearchbox.removeTextChangedListener(searchboxTextWatcher);
			mSearchbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_hint, 0, 0, 0);
			mSearchbox.setHint(R.string.searchbox_hint);
			// The top bar stays only when the activity asks to keep it.
			if (!mActivity.keepsTopBar())
				mActivity.hideTopBar();
		}
	}

	/**
	 * Saves the selection when enabled, then always returns true.
	 */
	public boolean close() {
		if (mSaveSel)
			saveLastSel();

		return true;
	}

	/**
	 * Returns 0 when the back press was used to clear a selection, 1 when nothing was selected.
	 */
	public int back() {
		if (mCheckedCount > 0) {
			deselectAll();
			return 0;
		} else
			return 1;
	}

	// detect screen orientation changes
	@Override
	public void onConfigurationChanged(Configuration c) {
		super.onConfigurationChanged(c);

		// Portrait and landscape are handled the same way: the bottom bar is reset and rebuilt,
		// and the menu is redrawn.
		if (c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			resetBottomBar();
			prepareBottomBar();
			mActivity.invalidateOptionsMenu();
		}

		if (c.orientation == Configuration.ORIENTATION_PORTRAIT) {
			resetBottomBar();
			prepareBottomBar();
			mActivity.invalidateOptionsMenu();
		}

		// Only the grid depends on orientation, because its column count is chosen in
		// setListAndAdapter.
		if (mPrefs.getInt("AT_list_mode", 0) == 0)
			setListAndAdapter();  // set grid columns accordingly 3 or 5
	}

	// custom
	public void setTitle(String s) {
		mActivity.setTitle(s);
	}

	/**
	 * With counter true, appends the size of mItemList, which after filtering is the filtered
	 * count; a list of 7 matches gives the title plus " [7]".
	 */
	public String getToolTitle(boolean counter) {
		String s = null;
		switch (tmMode) {
			case TM_MODE_PROCESS:
				s = rString(R.string.tm_title);
				break;
			case TM_MODE_SERVICE:
				s = rString(R.string.tm_str_serv);
				break;
			default:
				break;
		}
		if (counter && mItemList != null)
			s += " [" + mItemList.size() + "]";
		return s;
	}

	/**
	 * An unknown mode gets the empty string as its key.
	 */
	public String getToolSBoxPrefKey() {
		String val = "";
		switch (tmMode) {
			case TM_MODE_PROCESS:
				val = TM_SBOX_PROCESS;
				break;
			case TM_MODE_SERVICE:
				val = TM_SBOX_SERVICE;
				break;
		}
		return val;
	}

	public void filterList(CharSequence cs) {
		// Leading and trailing spaces are trimmed, so "  cam " searches for "cam".
		String filter = cs.toString().trim();

		// store the filter so it can be pre-set when the tool loads the next time
		mPrefs.edit().putString(getToolSBoxPrefKey(), filter).commit();

		// filter list
		mItemList = listFilter(mBackupItemList, filter, false, 0);

		// refresh adapter (new filtered list)
		if (mPrefs.getInt("AT_list_mode", 0) == 0)
			mGridAdapter.setList(mItemList);
		else
			mRecyclerAdapter.setList(mItemList);

		// filterList creates a new list object, so the adapter's list was replaced above before
		// this notify.
		notifyDataSetChanged();
		setTitle(getToolTitle(true));
	}

	/**
	 * Returns a new list of the items whose process-mode appName or service-mode clsName contains
	 * filter, ignoring the first startIndex items. An empty filter matches every item, and a null
	 * filter returns the input list itself. Example: filter "Map" with casesensitive false becomes
	 * "map" and matches an appName "Photo Map".
	 */
	public List<TaskItem> listFilter(List<TaskItem> list, String filter, boolean casesensitive, int startIndex) {
		if (filter == null)
			return list;

		List<TaskItem> f_list = new ArrayList<>();

		int counter = 0;
		// Both sides are lowercased when matching is case-insensitive, so "MAP" and "map" give the
		// same result.
		if (!casesensitive) filter = filter.toLowerCase();

		for (TaskItem item : list) {
			try {
				if (counter >= startIndex) {
					String searchin = (tmMode == TM_MODE_PROCESS ? item.appName : item.clsName);
					if (!casesensitive) searchin = searchin.toLowerCase();
					if (searchin.contains(filter)) f_list.add(item);
				}
				counter++;
			} catch (Exception e) {
				continue;
			}
		}

		return f_list;
	}

	// menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Service mode gets its own menu resource; any other mode value uses the process menu.
		int layout_menu = (tmMode != TM_MODE_PROCESS && tmMode == TM_MODE_SERVICE ? R.menu.menu_taskman_service : R.menu.menu_taskman);
		inflater.inflate(layout_menu, menu);
		MenuCompat.setGroupDividerEnabled(menu, true);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		applyMenuItemTint(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_search) {
			mActivity.showTopBar(2);
			return true;
		} else if (id == R.id.action_gridview) {
			setDisplayMode(0);
			return true;
		} else if (id == R.id.action_listview) {
			setDisplayMode(1);
			return true;
		} else if (id == R.id.action_cardview) {
			setDisplayMode(2);
			return true;
		} else if (id == R.id.action_selectall) {
			selectAll();
			return true;
		} else if (id == R.id.action_deselect) {
			deselectAll();
			return true;
		} else if (id == R.id.action_filters) {
			filters();
			return true;
		} else if (id == R.id.action_settings) {
			settings();
			return true;
		} else if (id == R.id.action_manage) {
			launchRunningServices();
			return true;
		} else if (id == R.id.action_infohelp) {
			showInfoHelp();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void applyMenuItemTint(Menu menu) {
		if (mPrefs.getInt("AT_theme", 0) == 1) {
			try {
				// Only theme 1 tints icons white. mutate() gives each icon its own state, so the
				// tint does not reach other users of the same resource. If an item is missing from
				// the inflated menu, findItem returns null and the catch ends the remaining
				// tinting.
				menu.findItem(R.id.action_gridview).getIcon().mutate().setTint(Color.WHITE);
				menu.findItem(R.id.action_listview).getIcon().mutate().setTint(Color.WHITE);
				menu.findItem(R.id.action_cardview).getIcon().mutate().setTint(Color.WHITE);
				if (tmMode == TM_MODE_PROCESS) {
					menu.findItem(R.id.action_selectall).getIcon().mutate().setTint(Color.WHITE);
					menu.findItem(R.id.action_deselect).getIcon().mutate().setTint(Color.WHITE);
					menu.findItem(R.id.action_filters).getIcon().mutate().setTint(Color.WHITE);
					menu.findItem(R.id.action_settings).getIcon().mutate().setTint(Color.WHITE);
				} else {
					menu.findItem(R.id.action_manage).getIcon().mutate().setTint(Color.WHITE);
				}
				menu.findItem(R.id.action_infohelp).getIcon().mutate().setTint(Color.WHITE);
			} catch (Exception e) {
				// noop
			}
		}
	}

	/**
	 * Rebuilds the title and the bottom bar from mCheckedCount. Service mode never shows the bar.
	 * With 0 checked the bar is hidden and the normal title returns; 1 checked gives kill and
	 * settings buttons; 2 or more give only kill. Above 2, a bar that is already visible is left
	 * alone, because going from 2 to 3 changes nothing in it.
	 */
	private void prepareBottomBar() {
		if (tmMode == TM_MODE_SERVICE) {
			mActivity.hideBottomBar();
			return;
		}

		// if nothing is selected, restore original title
		if (mCheckedCount == 0)
			setTitle(getToolTitle(true));
		else
			setTitle(rString(R.string.selected) + " [" + mCheckedCount + "]");

		// hide/show the bottombar
		if (mCheckedCount == 0) {
			mActivity.hideBottomBar();
			return;
		} else if (mCheckedCount > 2) {
			// already visible and checkstate greater 2, do not populate, skip
			if (mActivity.getBottomBar().getVisibility() == View.VISIBLE)
				return;
		}

		// resetButtonBar removes the old buttons before the new set is added.
		ButtonBar buttonbar = mActivity.getBottomBar();
		buttonbar.resetButtonBar();

		if (mCheckedCount == 1) {
			buttonbar.addButton(rDrawable(R.drawable.ic_outline_clear), rString(R.string.tm_btn_kill));
			buttonbar.addButton(rDrawable(R.drawable.ic_outline_settings), rString(R.string.am_mnu_sett));
		} else {
			buttonbar.addButton(rString(R.string.tm_btn_kill));
		}

		// handle the bottombar button clicks
		buttonbar.setOnItemClickListener(new ButtonBar.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int position) {
				// determine position of checked items
				ArrayList<Integer> checkedPositions = getCheckedItemPositions();
				// Positions are read when the button is clicked, not when the bar is built, so
				// they match the selection at that moment.
				if (checkedPositions.isEmpty())
					return;

				// get item by first checked position
				int pos_first = checkedPositions.get(0);
				// Only the first checked item is used, by the settings button, which exists only
				// when exactly one item is selected.
				TaskItem item = mItemList.get(pos_first);

				// Position 0 is kill and 1 is settings, the order in which the buttons were added.
				// Deselecting right after killApps is fine, because killApps has already copied
				// the positions and the list.
				if (position == 0)
					killApps();
				else if (position == 1)
					openAppSettings(item.pkgName);

				// Deselect all checked items
				deselectAll();

				// refresh the options menu after performing an action
				mActivity.invalidateOptionsMenu();
			}
		});

		// Reached with one checked item, with two, or with more than two when the bar was hidden.
		mActivity.showBottomBar();
	}

	public void resetBottomBar() {
		mActivity.initializeBottomBar();
	}

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			itemClick(position);
		}
	};

	private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> p, View v, int position, long id) {
			return itemLongClick(position);
		}
	};

	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			scrollStateChanged(scrollState);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * A tap toggles selection just like a long press; an empty list or position -1 is ignored.
	 */
	private void itemClick(int position) {
		if (mItemList.size() <= 0 || position == -1) return;
		itemLongClick(position);
	}

	/**
	 * Toggles the item's checked flag and moves the count up or down by one. Service items cannot
	 * be selected, but the event is still consumed.
	 */
	private boolean itemLongClick(int position) {
		if (tmMode == TM_MODE_SERVICE)
			return true;

		TaskItem item = mItemList.get(position);

		// check/uncheck
		item.checked = !item.checked;

		// count
		mCheckedCount = (item.checked ? mCheckedCount + 1 : mCheckedCount - 1);

		// notify adapter
		notifyDataSetChanged();

		// prepare the bottombar
		prepareBottomBar();

		return true;
	}

	private void scrollStateChanged(int state) {
	}

	// Recyclerview Item Handling
	private final TaskRecyclerAdapter.OnItemClickListener recyclerItemClickListener = new TaskRecyclerAdapter.OnItemClickListener() {
		@Override
		public void onItemClick(View v, int position) {
			itemClick(position);
		}
	};

	private final TaskRecyclerAdapter.OnItemLongClickListener recyclerItemLongClickListener = new TaskRecyclerAdapter.OnItemLongClickListener() {
		@Override
		public void onItemLongClick(View v, int position) {
			itemLongClick(position);
		}
	};

	private final RecyclerView.OnScrollListener recyclerScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			scrollStateChanged(newState);
		}
	};

	private final RecyclerViewFastScroller.OnFastScrollListener recyclerFastScrollListener = new RecyclerViewFastScroller.OnFastScrollListener() {
		@Override
		public void onFastScroll(int position) {
		}
	};

	/**
	 * Plain reload without the freed-memory toast.
	 */
	@SuppressLint("StaticFieldLeak")
	public void loadTaskList() {
		loadTaskList(false);
	}

	/**
	 * Clears both lists and the selection, shows progress, and starts a thread that parses records
	 * into TaskItems and posts each one to a new handler, then posts a finish message even when
	 * mStopAction ended the loop early. report_nofrd makes the finish step toast the memory
	 * change. Without usage access it requests access and returns without loading.
	 */
	@SuppressLint("StaticFieldLeak")
	public void loadTaskList(boolean report_nofrd) {
		// as usage_stats need usage access permission, check that first
		if (mUsageStats && !ActivityPerm.checkUsageStatsPermission(mActivity)) {
			ActivityPerm.requestUsageStatsPermission(mActivity, Global.AT_TM_LIST_REQUEST);
			return;
		}

		// fragment must be attached
		if (!isAdded()) return;

		// Saving before the lists are cleared keeps the current checks; loadLastSel restores them
		// when the load finishes.
		if (mSaveSel)
			saveLastSel();

		// as adapter now empty reset counter and hide bottombar
		mCheckedCount = 0;
		// With the count at 0 this hides the bottom bar and restores the title.
		prepareBottomBar();

		// page title + loading
		String pagetitle = getToolTitle(false);
		// " [...]" marks the title as loading until the finish handler sets the count.
		setTitle(pagetitle + " [...]");

		// set loading lock
		mIsLoading = true;

		// reset backup list
		mBackupItemList.clear();

		// reset itemlist
		mItemList.clear();

		// notify list change
		notifyDataSetChanged();

		// show progressbar
		mProgress.setVisibility(View.VISIBLE);
		mActivity.invalidateOptionsMenu();

		// handler receiving the loaded items on the main thread
		final LoadTaskListHandler handler = new LoadTaskListHandler(TaskFragment.this, report_nofrd);
		// Making this handler current means messages still arriving from an older load are
		// ignored, though that thread keeps running to its end.
		mLoadHandler = handler;

		// The thread only builds TaskItems; lists and views are changed only on the main thread,
		// by the handler.
		new Thread() {
			public void run() {
				TaskItem item;
				// The PackageManager is taken inside the thread and used only for icon lookups.
				PackageManager mPManager = mActivity.getPackageManager();

				if (tmMode == TM_MODE_PROCESS) {
					// Preferences are read on the loader thread, so a filter change in filters()
					// takes effect on the reload it starts.
					int prc_filter = mPrefs.getInt(TM_FILTER, 0);
					for (String s : mTask.getRunningAppsInfo(mActivity, new String[]{}, prc_filter)) {
						if (mStopAction)
							break;
						item = new TaskItem();
						// A process record has the fields name;package;pid;uid;memory in KB.
						// Example "Clock;com.x.clock;1234;10050;20480" gives prcInfo "pid:1234
						// uid:10050   20480 KB", with the pid part left out when usage stats are
						// used.
						String snapshot[] = s.split(";");
						item.pkgName = snapshot[1];
						item.appName = snapshot[0];
						item.prcInfo = (mUsageStats ? "" : "pid:" + snapshot[2] + "   ") + "uid:" + snapshot[3] + "   " + snapshot[4] + " KB";
						item.image = rDrawable(R.drawable.ic_list_void); //set default
						try {
							// getApplicationIcon throws for a package that is not installed, and
							// the placeholder icon then stays.
							item.image = mPManager.getApplicationIcon(item.pkgName); // redefine, app may not be available
						} catch (Exception e) {
							// noop
						}
						// tag holds the package name so views can be matched to their package.
						item.tag = item.pkgName;

						// send result to handler
						Message.obtain(handler, LoadTaskListHandler.TM_SEND_ITEM, item).sendToTarget();
					}
				} else {
					for (String s : mTask.getRunningServicesInfo(mActivity)) {
						if (mStopAction)
							break;
						item = new TaskItem();
						// A service record has the fields process;package;class;elapsed;count.
						String[] snapshot = s.split(";");
						item.pkgName = snapshot[1];
						item.clsName = snapshot[2];
						// The last field is labelled "services: " when usage stats are used and
						// "clients: " otherwise.
						item.prcInfo = "elapsed: " + snapshot[3] + "    " + (mUsageStats ? "services: " : "clients: ") + snapshot[4];
						item.prcName = "process: " + snapshot[0];
						item.image = rDrawable(R.drawable.ic_list_void); //set default
						try {
							item.image = mPManager.getApplicationIcon(item.pkgName); // redefine, app may not be available
						} catch (Exception e) {
							// noop
						}
						item.tag = item.pkgName;

						// send result to handler
						Message.obtain(handler, LoadTaskListHandler.TM_SEND_ITEM, item).sendToTarget();
					}
				}
				// notify task finished
				Message.obtain(handler, LoadTaskListHandler.TM_NOTIFY_TASKFINISHED, rString(R.string.done)).sendToTarget();
			}
		}.start();
	}

	/**
	 * Returns true at the first installed package that isAppEnabled reports as disabled, false if
	 * there is none; an exception for one package skips that package.
	 */
	boolean checkForDisabledApps() {
		PackageManager pm = mActivity.getPackageManager();
		List<ApplicationInfo> l = pm.getInstalledApplications(0);
		for (ApplicationInfo info : l) {
			try {
				if (!isAppEnabled(info.packageName))
					return true;
			} catch (Exception e) {
				// noop
			}
		}
		return false;
	}

	/**
	 * An explicit enabled setting decides directly: only COMPONENT_ENABLED_STATE_ENABLED counts as
	 * enabled. In the DEFAULT state the manifest flag ApplicationInfo.enabled decides, and a
	 * failed lookup counts as disabled. If getApplicationEnabledSetting itself throws, for example
	 * for an unknown package, the result stays true.
	 */
	boolean isAppEnabled(String pkgName) {
		boolean enabled = true;
		try {
			PackageManager pm = mActivity.getPackageManager();
			int enabledSetting = pm.getApplicationEnabledSetting(pkgName);
			if (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
				try {
					ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
					enabled = info.enabled;
				} catch (Exception e) {
					enabled = false;
				}
			} else enabled = (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
			return enabled;
		} catch (Exception e) {
			return enabled;
		}
	}

	/**
	 * Indexes refer to the current mItemList, which may be filtered, so they must be used with
	 * that same list.
	 */
	private ArrayList<Integer> getCheckedItemPositions() {
		ArrayList<Integer> checked = new ArrayList<>();
		int i = 0; // old style index
		for (TaskItem item : mItemList) {
			if (item.checked)
				checked.add(i); // add index to retrieve position of checked items
			i++; // increment index by one
		}
		return checked;
	}

	private void selectAll() {
		// The count becomes the visible list size; items hidden by the filter keep their flags.
		mCheckedCount = mItemList.size();
		for (TaskItem listItem : mItemList)
			listItem.checked = true;
		notifyDataSetChanged();

		// prepare bottombar for new checkstate
		prepareBottomBar();
	}

	private void deselectAll() {
		mCheckedCount = 0;
		for (TaskItem listItem : mItemList)
			listItem.checked = false;
		notifyDataSetChanged();

		// prepare bottombar for new checkstate
		prepareBottomBar();
	}

	private void setDisplayMode(int mode) {
		// Acts only on a real change, so choosing the current mode does not rebuild the adapter.
		if (mPrefs.getInt("AT_list_mode", 0) != mode) {
			// set and store displaymode
			mPrefs.edit().putInt("AT_list_mode", mode).commit();

			// set listview and attach adapter
			setListAndAdapter();
		}
	}

	private void notifyDataSetChanged() {
		if (mPrefs.getInt("AT_list_mode", 0) == 0)
			mGridAdapter.notifyDataSetChanged();
		else
			mRecyclerAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns the first visible position, clamped to at least 0; a failed recycler lookup gives 0.
	 */
	private int getFirstVisiblePosition() {
		int pos = 0;

		if (mPrefs.getInt("AT_list_mode", 0) == 0) {
			pos = mGridView.getFirstVisiblePosition();
		} else {
			try {
				RecyclerView.LayoutManager mLayoutManager = mRecyclerView.getLayoutManager();
				pos = ((LinearLayoutManager) mLayoutManager).findFirstVisibleItemPosition();
			} catch (Exception e) {
				pos = 0;
			}
		}

		// the position may be -1 if nothing is visible
		return Math.max(0, pos);
	}

	/**
	 * Returns the last visible index. When the first or last position is 0 or less, it estimates
	 * from the height instead: grid cells are taken as 90dp high, list rows as 50dp. The result is
	 * capped at the last index of mItemList, so an empty list gives -1.
	 */
	private int getLastVisiblePosition() {
		int pos = 0;

		if (mPrefs.getInt("AT_list_mode", 0) == 0) {
			// get available rows vertically
			pos = mGridView.getLastVisiblePosition();

			int firstvisible = mGridView.getFirstVisiblePosition();
			if (firstvisible <= 0 || pos <= 0) {
				// estimate from the view height and a fixed cell height
				float h = mGridView.getHeight();
				float d = getResources().getDisplayMetrics().density;
				float cellHeight = d * 90.0F;
				// Example: a 900px grid at density 3 has cells of 270px, so 900 / 270 = 3.33 rows,
				// times 3 columns = 10 items, plus a first position of 0, cast to 10.
				pos = (int) ((h / cellHeight * mGridView.getNumColumns()) + Math.max(0, firstvisible));
			}
		} else {
			try {
				LinearLayoutManager mLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
				pos = mLayoutManager.findLastVisibleItemPosition();

				// because we are using a linearlayoutmanager, we add the fist visible position to the list height to get last pos
				int firstvisible = mLayoutManager.findFirstVisibleItemPosition();
				if (firstvisible <= 0 || pos <= 0) {
					float h = mRecyclerView.getHeight();
					float d = getResources().getDisplayMetrics().density;
					// Example: a 1500px list at density 3 with 150px rows gives 10 rows, plus the
					// first visible position.
					pos = (int) ((h / (d * 50)) + Math.max(0, firstvisible));
				}
			} catch (Exception e) {
				// noop
			}
		}

		return (pos >= mItemList.size() ? mItemList.size() - 1 : pos);
	}

	// custom
	@SuppressLint("StaticFieldLeak")
	private void killApps() {
		// Stops the checked packages on a background thread, then KillAppsHandler reloads the list
		// and reports the memory freed. The positions and a copy of mItemList are taken before the
		// thread starts, because the caller deselects right after this returns and a reload can
		// replace the list.
		final ArrayList<Integer> positions = getCheckedItemPositions();
		if (positions.isEmpty()) {
			return;
		}

		if (mSaveSel)
			saveLastSel();

		// The handler lives on the main looper, so the reload it starts runs on the UI thread.
		final KillAppsHandler handler = new KillAppsHandler(TaskFragment.this);
		final List<TaskItem> items = new ArrayList<>(mItemList);

		new Thread() {
			public void run() {
				ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);

				// get selected packagenames
				String[] selectedPkgs = new String[positions.size()];
				// A position past the end of the copy leaves its slot in selectedPkgs null.
				for (int i = 0; i < positions.size(); i++) {
					int listViewPos = positions.get(i);
					// check array boundaries
					if (listViewPos < items.size())
						selectedPkgs[i] = items.get(listViewPos).pkgName;
				}

				// execute the forced stopping of apps via the root shell
				if (mPrefs.getBoolean("AT_root", false) && mPrefs.getBoolean(TM_HAMMER, false)) {
					// In hammer mode with root, the shell is reopened if closed and each package
					// is force-stopped through it; when a command returns LibFile.ERR it is
					// retried once with LD_LIBRARY_PATH pointing to the vendor and system library
					// folders. The ActivityManager pass below runs in every case.
					if (!LibFile.shIsOpen())
						LibFile.shOpen(true);
					for (String selectedPkg : selectedPkgs) {
						String ret = LibFile.shExec("am force-stop " + selectedPkg);
						if (ret.equals(LibFile.ERR))
							// retry with lib search paths prepended
							LibFile.shExec("LD_LIBRARY_PATH=/vendor/lib:/system/lib am force-stop " + selectedPkg);
					}
				}

				// execute the forced stopping of apps via ActivityManager
				for (String selectedPkg : selectedPkgs) {
					// restartPackage is called for each selected package after the shell pass.
					am.restartPackage(selectedPkg);
				}

				// sleep for half a second
				try {
					// The short wait gives the system time to release memory before the reload
					// measures it.
					sleep(500);
				} catch (Exception e) {
					// ignored
				}

				// Finishing hands control to KillAppsHandler, which reloads with the freed-memory
				// report.
				Message.obtain(handler, KillAppsHandler.TM_NOTIFY_TASKFINISHED, rString(R.string.done)).sendToTarget();
			}
		}.start();
	}

	protected void filters() {
		String[] dialog_items = {rString(R.string.tm_flt_sall), rString(R.string.tm_flt_hsrv), rString(R.string.tm_flt_hsys)};
		// The stored choice is preselected, defaulting to the first item.
		int selected = mPrefs.getInt(TM_FILTER, 0);
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mActivity);
		builder.setIcon(R.drawable.ic_outline_edit);
		builder.setTitle(R.string.tm_mnu_flts);
		builder.setSingleChoiceItems(dialog_items, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				// The chosen index, 0 to 2 in item order, is stored and the list reloads at once,
				// since the filter is applied while loading.
				mPrefs.edit().putInt(TM_FILTER, position).commit();
				loadTaskList();
				dialog.dismiss();
			}
		}).setNegativeButton(rString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		androidx.appcompat.app.AlertDialog alertDialog = builder.create();
		alertDialog.show();
		CustomDialog.makeAlertDialogRounded(alertDialog);
	}

	protected void settings() {
		String[] dialog_items = {rString(R.string.tm_set_dflt), rString(R.string.tm_set_hamr)};
		// Index 1 turns hammer mode on and index 0 turns it off; nothing reloads, because the
		// setting only affects the next kill.
		int selected = mPrefs.getBoolean(TM_HAMMER, false) ? 1 : 0;
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mActivity);
		builder.setIcon(R.drawable.ic_outline_settings);
		builder.setTitle(R.string.tm_mnu_sett);
		builder.setSingleChoiceItems(dialog_items, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				mPrefs.edit().putBoolean(TM_HAMMER, position == 1).commit();
				dialog.dismiss();
			}
		}).setNegativeButton(rString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		androidx.appcompat.app.AlertDialog alertDialog = builder.create();
		alertDialog.show();
		CustomDialog.makeAlertDialogRounded(alertDialog);
	}

	private void forceAppStop(String packageName) {
		ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
		am.restartPackage(packageName);
	}

	private void openAppSettings(String packageName) {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Targets the system settings app's installed-app details screen; the package is
			// passed in a package: URI.
			intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails"));
			intent.setData(Uri.fromParts("package", packageName, ""));
			// If the screen cannot be started, the exception is swallowed and nothing happens.
			startActivity(intent);
		} catch (Exception e) {
			// no-op
		}
	}

	/**
	 * Merges the current checks into the stored selection. A package shown now is added if checked
	 * and removed if unchecked; stored packages that are not in the current list stay. Example:
	 * stored {a, b}, with b shown unchecked and c shown checked, gives {a, c}. The result is
	 * sorted case-insensitively before it is saved.
	 */
	private void saveLastSel() {
		ArrayList<Integer> checkedItems = getCheckedItemPositions();
		List<String> lastSelItems = new ArrayList<>(); // to save persistent packagenames

		// fill the list freshly
		Collections.addAll(lastSelItems, loadLSelListFromPrefs());

		// compare existing selection with current listcontent and update store string
		for (int i = 0; i < mItemList.size(); i++) {
			String pkgName = mItemList.get(i).pkgName;
			if (!checkedItems.contains(i)) {
				lastSelItems.remove(pkgName);
			} else {
				// add new item to list, only if not existing
				if (!lastSelItems.contains(pkgName)) lastSelItems.add(pkgName);
			}
		}

		// sort list alphabetical
		String[] arrayTemp = lastSelItems.toArray(new String[0]);
		Arrays.sort(arrayTemp, String.CASE_INSENSITIVE_ORDER);

		// save string list for later loading
		saveLSelListToPrefs(arrayTemp);
	}

	private void saveLSelListToPrefs(String[] lastSelItems) {
		StringBuilder sb = null;
		// Each name is followed by a space. An empty or null array stores null, and putString with
		// null removes the key, so a later load returns an empty array.
		if (lastSelItems != null && lastSelItems.length != 0) {
			sb = new StringBuilder();
			for (String s : lastSelItems)
				sb.append(s).append(" ");
		}
		mPrefs.edit().putString(TM_LSEL_LIST, (sb != null ? sb.toString() : null)).commit();
	}

	private void loadLastSel() {
		// Nothing stored means nothing to restore, and the count stays as it is.
		String[] arrayStored = loadLSelListFromPrefs();
		if (arrayStored == null || arrayStored.length == 0)
			return;

		List<String> storedItems = new ArrayList<>();
		Collections.addAll(storedItems, arrayStored);

		// The count is rebuilt from zero, but flags are only ever set here, never cleared.
		mCheckedCount = 0;
		for (int i = 0; i < mItemList.size(); i++) {
			String pkgName = mItemList.get(i).pkgName;
			if (storedItems.contains(pkgName)) {
				mCheckedCount++;
				// Flags go through the grid adapter when one has been created, otherwise through
				// the recycler adapter.
				if (mGridAdapter != null)
					((TaskItem) mGridAdapter.getItem(i)).checked = true;
				else
					((TaskItem) mRecyclerAdapter.getItem(i)).checked = true;
			}
		}
		notifyDataSetChanged();
	}

	private String[] loadLSelListFromPrefs() {
		mPrefs = mActivity.getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);
		// A missing key, after an empty selection was saved, gives an empty array.
		String s = mPrefs.getString(TM_LSEL_LIST, null);
		if (s == null)
			return new String[0];

		// Splitting on single spaces leaves empty strings for the trailing separator or for
		// repeated spaces; these are dropped below.
		String[] zArrayTmp = s.split(" ");
		List<String> zList = new ArrayList<>();
		for (String zTmp : zArrayTmp) {
			String zItem = zTmp.trim();
			if (zItem.length() > 0)
				zList.add(zItem);
		}

		// sort list alphabetical
		String[] arrayTemp = zList.toArray(new String[0]);
		Arrays.sort(arrayTemp, String.CASE_INSENSITIVE_ORDER);

		return arrayTemp;
	}

	/**
	 * Opens the system running-services screen; if it cannot be started, a toast is shown instead.
	 */
	private void launchRunningServices() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName("com.android.settings", "com.android.settings.RunningServices");
		try {
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(mActivity, rString(R.string.tm_no_rserv), Toast.LENGTH_LONG).show();
		}
	}

	public void showInfoHelp() {
		Intent intent = new Intent(mActivity, InfoActivity.class);
		intent.putExtra("INDEX", 1);
		startActivity(intent);
	}

	/**
	 * One row of the list. Process mode fills appName, service mode fills clsName and prcName, and
	 * both fill pkgName, prcInfo, image and tag. checked is the selection state that the adapters
	 * show.
	 */
	public static class TaskItem {
		public String appName;
		public String pkgName;
		public String clsName;
		public String prcName;
		public String prcInfo;
		public boolean checked;
		public Drawable image;
		public Object tag; // pkgName usually
	}

	// does provide safe access to calling activity and resources
	private String rString(int resid) {
		String s = null;
		// Resources are read only while the fragment is attached. Otherwise rString and rDrawable
		// return null and rColor returns 0, which the loader thread and the handlers may receive.
		if (isAdded())
			s = mActivity.getResources().getString(resid);
		return s;
	}

	private Drawable rDrawable(int resid) {
		Drawable d = null;
		if (isAdded())
			d = ContextCompat.getDrawable(mActivity, resid);
		return d;
	}

	private int rColor(int resid) {
		int i = 0;
		if (isAdded())
			i = ContextCompat.getColor(mActivity, resid);
		return i;
	}

	/**
	 * Handles the end of a kill on the main looper. When usage stats are in use, it moves their
	 * begin time both in preferences and in the helper, then reloads with report_nofrd true so the
	 * freed memory is shown.
	 */
	private static class KillAppsHandler extends Handler {
		public final static int TM_NOTIFY_TASKFINISHED = 1;
		private final TaskFragment f;

		KillAppsHandler(TaskFragment task) {
			super(Looper.getMainLooper());
			f = task;
		}

		@Override
		public void handleMessage(final Message msg) {
			if (msg.what == TM_NOTIFY_TASKFINISHED) {
				if (f.mUsageStats) {
					// set new begin time for subsequent calls (10s + rarely a little bit longer) worth
					long begintime = System.currentTimeMillis() - 10000;
					f.mPrefs.edit().putLong(TM_BEGIN_TIME, begintime).commit();
					f.mTask.setUsageStatsBeginTime(begintime);
				}
				// The reload also clears the selection, because loadTaskList resets mCheckedCount.
				f.loadTaskList(true);
			}
		}
	}

	/**
	 * Receives loader messages on the main looper. Each item goes into both lists, followed by an
	 * adapter refresh. The finish message ends loading, applies a stored search term, restores a
	 * saved selection and writes the title.
	 */
	private static class LoadTaskListHandler extends Handler {
		public final static int TM_SEND_ITEM = 0;
		public final static int TM_NOTIFY_TASKFINISHED = 1;
		private final TaskFragment f;
		private final boolean report_nofrd;

		LoadTaskListHandler(TaskFragment task, boolean nofrd) {
			super(Looper.getMainLooper());

			// reference to tasks entry class
			f = task;

			// display popup on memory freed
			report_nofrd = nofrd;
		}

		@Override
		public void handleMessage(final Message msg) {
			// the items and the end of a load that a newer load replaced are dropped
			if (f.mLoadHandler != this) return;
			if (msg.what == TM_SEND_ITEM) {
				// fragment was closed by user, prevents list from being modified
				if (!f.isAdded()) return;

				TaskItem item = (TaskItem) msg.obj;
				f.mItemList.add(item);
				// The same object goes into both lists, so a checked flag set through one is seen
				// in the other.
				f.mBackupItemList.add(item);

				// notify observer on events
				f.notifyDataSetChanged();
			}

			// Checked separately from TM_SEND_ITEM; the two values are distinct, so each message
			// takes one branch.
			if (msg.what == TM_NOTIFY_TASKFINISHED) {
				// fragment was closed by user
				if (!f.isAdded()) return;

				// reset loading lock
				f.mIsLoading = false;

				// notify observer on events
				f.notifyDataSetChanged();

				// hide progressbar
				f.mProgress.setVisibility(View.GONE);
				f.mActivity.invalidateOptionsMenu();

				// reset/reinit searchbox and commit possible existing search term
				if (f.mSearchbox.length() > 0) {
					// A search term is applied only now, with every item in the backup list;
					// filterList then replaces mItemList with the filtered list.
					f.mSearchbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					f.mActivity.showTopBar(2);
					f.filterList(f.mSearchbox.getText());
				}

				// display name and update counter
				switch (f.tmMode) {
					case TM_MODE_PROCESS:
						ActivityManager am = (ActivityManager) f.mActivity.getSystemService(Context.ACTIVITY_SERVICE);
						ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
						am.getMemoryInfo(memoryInfo);
						// The saved selection is restored after any filtering, so only the visible
						// items get checked.
						if (f.mSaveSel) {
							// restore the stored selection
							f.loadLastSel();
							f.prepareBottomBar();
						}
						int oldFreeRAM = f.mFreeRAM;
						// availMem is in bytes, and two divisions by 1024 give whole MB, e.g.
						// 1610612736 bytes gives 1536.
						f.mFreeRAM = (int) (memoryInfo.availMem / 1024 / 1024); // convert to mb
						f.setTitle(f.getToolTitle(true) + " " + f.mFreeRAM + "MB free");
						if (report_nofrd) {
							// Freed memory is the difference from the previous load's value, e.g.
							// 1400 before and 1536 now gives 136; zero or less shows the
							// nothing-freed toast.
							int freed = f.mFreeRAM - oldFreeRAM;
							if (freed > 0)
								Toast.makeText(f.mActivity, freed + f.rString(R.string.tm_ram_freed), Toast.LENGTH_LONG).show();
							else
								Toast.makeText(f.mActivity, f.rString(R.string.tm_ram_nofrd), Toast.LENGTH_LONG).show();
						}
						break;
					// Service mode shows only the title with the item count.
					case TM_MODE_SERVICE:
						f.setTitle(f.getToolTitle(true));
						break;
				}
			}
		}
	}
}
