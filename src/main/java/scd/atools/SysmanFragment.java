/*
 * Shows one of four system lists chosen by the mode argument: device info for one category,
 * getprop properties, the files under the kernel VM folder, or the low memory killer minfree
 * slots. initialize opens the shell and calls loadList, which installs a fresh adapter and starts
 * a worker thread. That thread reads the values and posts each built SysItem to LoadListHandler,
 * then ends with one status message. Only the handler, on the main looper, adds to mItemList, so
 * the list the adapter shows changes on the UI thread alone. When the apply item is shown,
 * applyValues writes the changed picker values through the shell and runs loadList again.
 */
package scd.atools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * System manager lists: an info category (index 0 with "CATEG" 0-5), the device properties (1),
 * the kernel VM values (2) and the low memory killer values (3). With root, KVM and LMK values get
 * a ValuePicker and the apply item writes the changed ones through the root shell.
 */
public class SysmanFragment extends Fragment {
	public static final String FRAGMENT_TAG = "SYSMAN";
	public static final String SM_ARG_MODE = "SM_ARG_MODE";
	public static final String SM_ARG_CATEG = "CATEG";

	public static final int SM_MODE_INFO = 0;
	public static final int SM_MODE_PROPS = 1;
	public static final int SM_MODE_KVM = 2;
	public static final int SM_MODE_LMK = 3;

	// Folders the KVM and LMK values are read from and written to
	static String vmDir = "/proc/sys/vm/";
	static String lmkDir = "/sys/module/lowmemorykiller/parameters/";

	/**
	 * Both arrays are indexed by getCategoryIndex and must keep the same order. Each label array's
	 * length must match the array getCategoryInfo returns for that index, because the info loop
	 * reads values[i] for every label.
	 */
	private static final int[] CATEG_TITLES = {R.string.sm_cat_syst, R.string.sm_cat_sbld,
		R.string.sm_cat_smem, R.string.sm_cat_grap, R.string.sm_cat_hard, R.string.sm_cat_batt};
	private static final int[] CATEG_LABELS = {R.array.sm_lbl_syst, R.array.sm_lbl_sbld,
		R.array.sm_lbl_smem, R.array.sm_lbl_grap, R.array.sm_lbl_hard, R.array.sm_lbl_batt};

	private MainActivity mActivity;
	private SharedPreferences mPrefs;
	private View mRootView;
	private RecyclerView mRecyclerView;
	private SysmanRecyclerAdapter mRecyclerAdapter;
	/**
	 * Filled only by LoadListHandler; each loadList clears it and hands it to a new adapter.
	 */
	private List<SysItem> mItemList;
	/**
	 * Set from the arguments in initialize; it falls back to the info mode when there are none.
	 */
	private int smMode;

	/**
	 * One row of any system list: the home tiles, the info and value cards and the filesystem
	 * cards.
	 */
	public static class SysItem {
		public Drawable image;
		public String text;
		public String textSecondary;
		public String textTertiary;
		/**
		 * Set only for editable whole-number rows; applyValues treats a non-null picker as a row
		 * it may write.
		 */
		public ValuePicker valuePicker;
		/**
		 * The read value kept for rows that have no picker.
		 */
		public String valRO;
		public boolean isRW;
		public int piePerc;
	}

	public static SysmanFragment newInstance(int index, Bundle bundle) {
		SysmanFragment fragment = new SysmanFragment();
		// Copying the bundle leaves the caller's bundle untouched when the mode is added.
		Bundle args = bundle == null ? new Bundle() : new Bundle(bundle);
		args.putInt(SM_ARG_MODE, index);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The category (0-5) of an info list, or -1 for the properties, KVM and LMK lists.
	 */
	public int getCategoryIndex() {
		Bundle args = getArguments();
		if (args == null || args.getInt(SM_ARG_MODE) != SM_MODE_INFO) return -1;
		// A missing CATEG key gives category 0.
		return args.getInt(SM_ARG_CATEG, 0);
	}

	/**
	 * The floating RAM monitor is a Pro feature.
	 */
	public static void showFloatingRAMMonitor(Activity activity) {
		// Only shows Pro hint 1; no monitor is started here.
		LibUtil.showProHints(activity, 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_sysman, container, false);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires the host to be MainActivity, whose action bar and bottom bar this
		// fragment adjusts.
		mActivity = (MainActivity) getActivity();
		mActivity.setTitle(R.string.app_name);
		ActionBar ab = mActivity.getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeAsUpIndicator(R.mipmap.ic_menu);
		mActivity.hideBottomBar();
		// This preferences file holds the root and theme flags read later in this class.
		mPrefs = mActivity.getSharedPreferences("AT_V2_preferences", 0);
		setHasOptionsMenu(true);
		// initialize runs last because it needs mActivity and mPrefs, set above.
		initialize();
	}

	public void initialize() {
		Bundle args = getArguments();
		smMode = args == null ? SM_MODE_INFO : args.getInt(SM_ARG_MODE);
		setTitle(modeTitle());
		mItemList = new ArrayList<>();
		mRecyclerView = mRootView.findViewById(R.id.recyclerView);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
		// Cards are spaced 4 dp apart with 8 dp at the edges, converted to pixels for the current
		// density.
		mRecyclerView.addItemDecoration(new RecyclerViewItemDecoration(dipToPix(4), dipToPix(8)));
		RecyclerViewFastScroller fastScroller = mRootView.findViewById(R.id.fast_scroller);
		fastScroller.setRecyclerView(mRecyclerView);
		mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());
		SwipeRefreshLayout swipeRefreshLayout = mRootView.findViewById(R.id.swipeRefreshLayout);
		// Pull-to-refresh stays off; the list reloads only on creation and after applyValues.
		swipeRefreshLayout.setEnabled(false);

		// Shell commands below run in this shell, with root if the preference asks for it.
		LibFile.shOpen(mPrefs.getBoolean("AT_root", false));
		// The shell must be open before loadList, because its worker thread reads the KVM and LMK
		// files through it.
		loadList();
	}

	private String modeTitle() {
		switch (smMode) {
			case SM_MODE_PROPS: return rString(R.string.sm_title_prop);
			case SM_MODE_KVM: return rString(R.string.sm_title_kvm);
			case SM_MODE_LMK: return rString(R.string.sm_title_lmk);
		}
		// Reached only in the info mode, where the category index picks the title.
		return rString(CATEG_TITLES[getCategoryIndex()]);
	}

	public void setTitle(String ttl) {
		mActivity.setTitle(ttl);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_sysman, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// This runs again after each invalidateOptionsMenu in loadList, so the apply item follows
		// the current mode and root state.
		menu.findItem(R.id.action_apply).setVisible(isEditable());
		applyMenuItemTint(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_apply) {
			applyValues();
			return true;
		}
		if (id == R.id.action_infohelp) {
			showInfoHelp();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void applyMenuItemTint(Menu menu) {
		// Only theme 1 gets white icons. mutate gives each icon its own state, so the tint does
		// not reach other users of the same drawable, and a missing item or icon is ignored.
		if (mPrefs.getInt("AT_theme", 0) != 1) return;
		try {
			menu.findItem(R.id.action_apply).getIcon().mutate().setTint(Color.WHITE);
			menu.findItem(R.id.action_infohelp).getIcon().mutate().setTint(Color.WHITE);
		} catch (Exception e) {}
	}

	/**
	 * KVM and LMK values can be changed only through a root shell.
	 */
	private boolean isEditable() {
		return (smMode == SM_MODE_KVM || smMode == SM_MODE_LMK) && LibFile.ROOT;
	}

	private void loadList() {
		mItemList.clear();
		// The info and property lists use the plain info layout; the KVM and LMK lists get
		// editable or read-only value rows, depending on isEditable.
		mRecyclerAdapter = new SysmanRecyclerAdapter(mItemList, smMode == SM_MODE_INFO || smMode == SM_MODE_PROPS
			? SysmanRecyclerAdapter.MODE_INFO
			: isEditable() ? SysmanRecyclerAdapter.MODE_VALUES : SysmanRecyclerAdapter.MODE_VALUES_RO);
		mRecyclerView.setAdapter(mRecyclerAdapter);
		// Refreshes the apply item for the new mode.
		mActivity.invalidateOptionsMenu();
		// Nothing loads while the fragment is detached, since rString and the resources need the
		// activity.
		if (!isAdded()) return;

		// Editability, category and labels are read here on the main thread and captured as finals
		// for the worker thread.
		final boolean editable = isEditable();
		final int categ = getCategoryIndex();
		final String[] labels = categ >= 0 ? mActivity.getResources().getStringArray(CATEG_LABELS[categ]) : null;
		final LoadListHandler h = new LoadListHandler(this);
		new Thread() {
			@Override
			public void run() {
				// msg stays "done" unless a source can't be read; the handler shows any other text
				// as a message.
				String msg = rString(R.string.done);
				if (smMode == SM_MODE_INFO) {
					String[] values = getCategoryInfo(categ);
					for (int i = 0; i < labels.length; i++) {
						SysItem si = new SysItem();
						si.text = labels[i];
						// Null or empty values show as n/a.
						si.textSecondary = values[i] == null || values[i].isEmpty() ? "n/a" : values[i];
						Message.obtain(h, 0, si).sendToTarget();
					}
				}

				if (smMode == SM_MODE_PROPS) {
					// getprop prints one "[key]: [value]" line per property
					String res = LibFile.rtExec("getprop");
					if (res.equals(LibFile.ERR)) msg = rString(R.string.sm_no_prop);
					else for (String line : res.split("\n")) {
						// For a line like "[a.b]: [x]", sep is where "]: [" starts, giving the key
						// "a.b" from index 1 and the value "x" up to the last bracket. Lines
						// without that pattern are skipped.
						int sep = line.indexOf("]: [");
						if (!line.startsWith("[") || sep < 0) continue;
						SysItem si = new SysItem();
						si.text = line.substring(1, sep);
						si.textSecondary = line.substring(sep + 4, line.lastIndexOf(']'));
						Message.obtain(h, 0, si).sendToTarget();
					}
				}

				if (smMode == SM_MODE_KVM) {
					// A null list means the folder could not be read; the names are sorted so the
					// rows come out in alphabetical order.
					String[] names = new File(vmDir).list();
					if (names == null) msg = rString(R.string.sm_no_kvm);
					else {
						Arrays.sort(names);
						for (String name : names) {
							String path = vmDir + name;
							String val = LibFile.shReadFromFile(path);
							// Unreadable entries are left out rather than shown as errors.
							if (val.equals(LibFile.ERR)) continue;
							SysItem si = new SysItem();
							si.text = name;
							// textSecondary holds the full path, which applyValues later writes
							// to.
							si.textSecondary = path;
							val = val.trim();
							// Whole numbers get a picker stepping by about a hundredth of the value.
							if (editable && val.matches("-?\\d{1,18}")) {
								// The regex allows at most 18 digits, so parseLong cannot overflow
								// here.
								long cur = Long.parseLong(val);
								// For 4096 the step goes 1, 10, 100 and stops because 100 * 100 >
								// 4096, so each press moves it by 100; values under 100 step by 1.
								long step = 1;
								while (step * 100 <= Math.abs(cur)) step *= 10;
								// The lower bound is 0, or the value itself when it is negative,
								// so a negative value can rise but never go lower.
								si.valuePicker = newPicker(val, Math.min(0, cur), Long.MAX_VALUE, step);
							} else {
								// Values that are not whole numbers stay read-only; when the list
								// is editable, the value is also shown in the tertiary line.
								si.textTertiary = editable ? val : null;
								si.valRO = val;
							}
							Message.obtain(h, 0, si).sendToTarget();
						}
					}
				}

				if (smMode == SM_MODE_LMK) {
					String minfree = LibFile.shReadFromFile(lmkDir + "minfree");
					String adj = LibFile.shReadFromFile(lmkDir + "adj");
					if (minfree.equals(LibFile.ERR) || adj.equals(LibFile.ERR)) {
						msg = rString(R.string.sm_no_lmk);
					} else {
						// Both files hold comma lists. The i-th minfree entry pairs with the i-th
						// adj entry, which shows as ? when adj is shorter.
						String[] mf = minfree.trim().split(",");
						String[] aj = adj.trim().split(",");
						String[] slots = mActivity.getResources().getStringArray(R.array.sm_lmk_slots);
						// minfree is counted in 4 KiB pages: 256 pages make 1 MB
						for (int i = 0; i < mf.length; i++) {
							SysItem si = new SysItem();
							// Slots beyond the named ones are shown as #index.
							si.text = i < slots.length ? slots[i] : "#" + i;
							si.textSecondary = "adj " + (i < aj.length ? aj[i] : "?");
							// For example, 18432 pages give 72 MB.
							si.textTertiary = (Long.parseLong(mf[i]) / 256) + " MB";
							// A step of 256 pages moves the slot by 1 MB.
							if (editable) si.valuePicker = newPicker(mf[i], 0, Long.MAX_VALUE, 256);
							else si.valRO = mf[i];
							Message.obtain(h, 0, si).sendToTarget();
						}
					}
				}
				// Sent after every item message, so the handler gives the final refresh and report
				// once the list is complete.
				Message.obtain(h, 1, msg).sendToTarget();
			}
		}.start();
	}

	private ValuePicker newPicker(String val, long min, long max, long step) {
		ValuePicker vp = new ValuePicker(mActivity);
		vp.setMode(ValuePicker.MODE_NUMBER);
		vp.setValues(new String[]{String.valueOf(min), String.valueOf(max), String.valueOf(step)});
		// The initial and current values are the same string, so hasChanged stays false until a
		// press.
		vp.setInitValue(val);
		vp.setValue(val);
		return vp;
	}

	/**
	 * Writes the changed values through the root shell and reads the list again. LMK slots are
	 * written together, as the comma list that minfree holds.
	 */
	private void applyValues() {
		boolean changed = false;
		for (SysItem si : mItemList) {
			// Any changed picker is enough to go on; with none, a message is shown and nothing is
			// written.
			if (si.valuePicker != null && si.valuePicker.hasChanged()) changed = true;
		}
		if (!changed) {
			LibUtil.showMessage(mActivity, rString(R.string.sm_no_chges), modeTitle());
			return;
		}
		String failed = "";
		if (smMode == SM_MODE_KVM) {
			for (SysItem si : mItemList) {
				if (si.valuePicker == null || !si.valuePicker.hasChanged()) continue;
				// Each changed value goes to its own file, and failing paths are collected for one
				// error message.
				if (!writeValue(si.textSecondary, si.valuePicker.getValue())) failed += si.textSecondary + "\n";
			}
		}
		if (smMode == SM_MODE_LMK) {
			String minfree = "";
			for (SysItem si : mItemList) {
				// Every slot is joined in list order, changed or not, because minfree takes the
				// whole list at once; pickers at 18432 and 23040 give "18432,23040".
				minfree += (minfree.isEmpty() ? "" : ",") + si.valuePicker.getValue();
			}
			if (!writeValue(lmkDir + "minfree", minfree)) failed += lmkDir + "minfree";
		}
		if (!failed.isEmpty()) LibUtil.showMessage(mActivity, rString(R.string.sm_err_write) + "\n\n" + failed, modeTitle());
		// Reloading rereads the files, so the pickers start again from the values now stored.
		loadList();
	}

	private boolean writeValue(String path, String value) {
		// Runs echo with a redirect in the shell opened by initialize; any result other than ERR
		// counts as success.
		return !LibFile.shExec("echo " + value + " > " + path).equals(LibFile.ERR);
	}

	/**
	 * The values of one category, in the order of its label array.
	 */
	private String[] getCategoryInfo(int categ) {
		// Each case returns its values in the order of that category's label array.
		switch (categ) {
			case 0:
				return new String[]{
					Build.VERSION.RELEASE,
					String.valueOf(Build.VERSION.SDK_INT),
					Build.VERSION.SECURITY_PATCH,
					System.getProperty("os.version"),
					readFile("/proc/version"),
					System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version"),
					LibUtil.millisToHMS(SystemClock.elapsedRealtime()),
					Locale.getDefault().getDisplayName()};
			case 1:
				return new String[]{
					Build.BRAND, Build.MANUFACTURER, Build.MODEL, Build.DEVICE, Build.PRODUCT,
					Build.BOARD, Build.HARDWARE, Build.BOOTLOADER, Build.ID, Build.DISPLAY,
					Build.TYPE, Build.TAGS, Build.FINGERPRINT,
					java.text.DateFormat.getDateTimeInstance().format(Build.TIME)};
			case 2: {
				long[] ram = LibUtil.getRamInfo(mActivity);
				// Each ram entry is divided by 1048576 (2^20) to give MB.
				return new String[]{
					ram[0] / 1048576 + " MB",
					ram[1] / 1048576 + " MB",
					ram[2] / 1048576 + " MB",
					ram[3] / 1048576 + " MB",
					readMemInfo("SwapTotal:"),
					readMemInfo("SwapFree:")};
			}
			case 3: {
				ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
				Display display = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				DisplayMetrics dm = new DisplayMetrics();
				// getRealMetrics reports the full display size, including areas the system bars
				// cover.
				display.getRealMetrics(dm);
				return new String[]{
					am.getDeviceConfigurationInfo().getGlEsVersion(),
					dm.widthPixels + " x " + dm.heightPixels,
					dm.densityDpi + " dpi",
					Math.round(display.getRefreshRate()) + " Hz"};
			}
			case 4: {
				String cpu = null;
				String info = readFile("/proc/cpuinfo");
				// Only the first Hardware or model name line is kept, and the text after its colon
				// is the value.
				if (info != null) for (String line : info.split("\n")) {
					if (cpu == null && (line.startsWith("Hardware") || line.startsWith("model name")))
						cpu = line.substring(line.indexOf(':') + 1).trim();
				}
				// The maximum frequency is in kHz, so 2016000 becomes 2016 MHz; if the file is
				// missing, the entry stays null and shows as n/a.
				String freq = readFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
				SensorManager sm = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
				return new String[]{
					cpu,
					String.valueOf(Runtime.getRuntime().availableProcessors()),
					TextUtils.join(", ", Build.SUPPORTED_ABIS),
					freq == null ? null : Long.parseLong(freq) / 1000 + " MHz",
					String.valueOf(sm.getSensorList(Sensor.TYPE_ALL).size())};
			}
			case 5: {
				Intent bat = mActivity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				// With no battery intent, seven nulls let every value show as n/a.
				if (bat == null) return new String[7];
				String[] status = mActivity.getResources().getStringArray(R.array.sm_bat_status);
				String[] health = mActivity.getResources().getStringArray(R.array.sm_bat_health);
				// Status and health default to 1, and codes past the end of their arrays also fall
				// back to index 1.
				int st = bat.getIntExtra(BatteryManager.EXTRA_STATUS, 1);
				int he = bat.getIntExtra(BatteryManager.EXTRA_HEALTH, 1);
				int pl = bat.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				// The level is scaled to a percent, so 57 of 100 gives "57 %". Temperature comes
				// in tenths of a degree, so 312 gives 31.2 °C.
				return new String[]{
					bat.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
						/ bat.getIntExtra(BatteryManager.EXTRA_SCALE, 100) + " %",
					status[st < status.length ? st : 1],
					health[he < health.length ? he : 1],
					pl == BatteryManager.BATTERY_PLUGGED_AC ? "AC"
						: pl == BatteryManager.BATTERY_PLUGGED_USB ? "USB"
						: pl == BatteryManager.BATTERY_PLUGGED_WIRELESS ? "Wireless" : "-",
					bat.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY),
					bat.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f + " \u00b0C",
					bat.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) + " mV"};
			}
		}
		// An unknown category gives no values.
		return new String[0];
	}

	/**
	 * A /proc/meminfo entry in MB ("SwapTotal:  2097148 kB" gives "2047 MB").
	 */
	private static String readMemInfo(String key) {
		String info = readFile("/proc/meminfo");
		if (info == null) return null;
		for (String line : info.split("\n")) {
			// The text after the key has its kB suffix removed and is divided by 1024; a missing
			// key or file gives null.
			if (line.startsWith(key))
				return Long.parseLong(line.substring(key.length()).replace("kB", "").trim()) / 1024 + " MB";
		}
		return null;
	}

	/**
	 * The trimmed text of a readable file, or null.
	 */
	private static String readFile(String path) {
		try (BufferedReader br = new BufferedReader(new FileReader(path))) {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) sb.append(line).append("\n");
			// Lines are joined with newlines and the result is trimmed; any read failure gives
			// null.
			return sb.toString().trim();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Messages run on the main looper, so list changes and adapter updates happen on the UI
	 * thread.
	 */
	private static class LoadListHandler extends Handler {
		private final SysmanFragment f;

		LoadListHandler(SysmanFragment f) {
			super(Looper.getMainLooper());
			this.f = f;
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the fragment is detached are dropped.
			if (!f.isAdded()) return;
			// what 0 carries one SysItem; what 1 carries the final status text.
			if (msg.what == 0) {
				f.mItemList.add((SysItem) msg.obj);
				f.mRecyclerAdapter.notifyDataSetChanged();
			}
			if (msg.what == 1) {
				f.mRecyclerAdapter.notifyDataSetChanged();
				// Only text other than the done string is shown as a message.
				String ttl = (String) msg.obj;
				if (!ttl.equals(f.rString(R.string.done)))
					LibUtil.showMessage(f.mActivity, ttl, f.modeTitle());
			}
		}
	}

	public void showInfoHelp() {
		Intent infoIntent = new Intent(mActivity, InfoActivity.class);
		infoIntent.putExtra("INDEX", 3);
		startActivity(infoIntent);
	}

	private String rString(int resId) {
		// When detached, this returns null instead of looking up resources on a missing activity.
		if (!isAdded()) return null;
		return mActivity.getResources().getString(resId);
	}

	public int dipToPix(int x) {
		// At density 2.0, dipToPix(4) gives 8 pixels; the cast drops any fraction.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, x, getResources().getDisplayMetrics());
	}
}
