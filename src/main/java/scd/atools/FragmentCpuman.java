/*
 * Shows one of three CPU screens in a list, picked by the mode argument: the time spent at each
 * CPU frequency since boot, a once-per-second readout of per-core load or frequency plus RAM in
 * use, or four scaling settings that can be changed. Data comes from sysfs and /proc files and
 * from shell commands run through Mtd, which initialize opens with the stored root preference
 * before the first load. loadList builds the item list on a background task and binds a new
 * adapter in onPostExecute. In realtime mode that step starts internalDevicesRealtime, which
 * reschedules itself on rtHandler and writes into the same item list by row index. In scaling mode
 * a tapped row opens a choice dialog; the choice is written to the kernel, saved to preferences
 * and followed by a reload.
 */
package scd.atools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FragmentCpuman extends Fragment {

	private ActivityMain activityMain;
	private SharedPreferences prefs;

	/**
	 * Bundle key for the mode. The mode values double as menu indexes in onPrepareOptionsMenu, so
	 * menu_cpuman's items must stay in the order monitor, realtime, scaling.
	 */
	public static final String CM_ARG_MODE = "CM_ARG_MODE";
	public static final int CM_MODE_MONITOR = 0;
	public static final int CM_MODE_REALTIME = 1;
	public static final int CM_MODE_SCALING = 2;

	/**
	 * Set while a load is queued. loadList, adjustCPU and adjustSettings do nothing while it is
	 * true.
	 */
	private boolean busy = false;

	private int cmMode;

	private View mRootView;
	private RecyclerView mRecyclerView;
	private RecyclerAdapterCpuman mRecyclerAdapter;
	private List<RecyclerItemCpuman> mItemList;
	private TextView mLabel;

	/**
	 * Registered only in scaling mode; any data change on the adapter rebuilds the options menu.
	 */
	private RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
			activityMain.invalidateOptionsMenu();
		}
	};

	/**
	 * The position is passed straight to adjustCPU, whose cases 0 to 3 match the row order built
	 * by getCpuAdjustInfo. Taps are ignored while Mtd.BUSY is set.
	 */
	protected RecyclerAdapterCpuman.OnItemClickListener recyclerItemClickListener = new RecyclerAdapterCpuman.OnItemClickListener() {
		@Override
		public void onItemClick(View view, int position) {
			if (!Mtd.BUSY)
				adjustCPU(position);
		}
	};

	/**
	 * Created while the fragment is constructed, so rtRunnable runs on that thread's looper, where
	 * it updates the list rows.
	 */
	private final Handler rtHandler = new Handler();

	private final Runnable rtRunnable = new Runnable() {
		@Override
		public void run() {
			internalDevicesRealtime();
		}
	};

	/**
	 * Realtime ticks per second; the delay between ticks is 1000 / rtFpsRate, i.e. 1000 ms.
	 */
	private final int rtFpsRate = 1;

	/**
	 * Core count found at construction; every per-core array and loop below is sized by it.
	 */
	private int c_Num;
	private int[] cpuLoad;
	/**
	 * Busy and idle totals from the previous /proc/stat read, kept for the per-tick difference.
	 */
	private int[] cpuPrevBusy;
	private int[] cpuPrevIdle;
	private int[] cpuFreq;
	/**
	 * Per-core cpuinfo limits in kHz. f_Max[0] == 0 means they have not been read yet.
	 */
	private int[] f_Min;
	private int[] f_Max;
	/**
	 * Cached lowest and highest available scaling frequencies in kHz, 0 until the fallback in
	 * getPerCpuMinFrequency or getPerCpuMaxFrequency fills them.
	 */
	private int a_Min;
	private int a_Max;
	/**
	 * Countdown of ticks until the next RAM refresh, reloaded from r_Cap.
	 */
	private int r_Cnt;
	private int r_Cap;
	/**
	 * RAM figures in kB (ramLoad in percent); -1 means not read yet, and ramTotal is read only
	 * while it is -1.
	 */
	private float ramLoad;
	private float ramTotal;
	private float ramFree;

	public static FragmentCpuman newInstance(int mode) {
		FragmentCpuman fragment = new FragmentCpuman();
		Bundle args = new Bundle();
		args.putInt(CM_ARG_MODE, mode);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Sizes the arrays once from the count of cpuN directories. Starting r_Cnt at 0 makes the
	 * first realtime tick read RAM at once.
	 */
	public FragmentCpuman() {
		c_Num = getNumberOfCpus();
		cpuLoad = new int[c_Num];
		cpuPrevBusy = new int[c_Num];
		cpuPrevIdle = new int[c_Num];
		cpuFreq = new int[c_Num];
		f_Min = new int[c_Num];
		f_Max = new int[c_Num];
		a_Min = 0;
		a_Max = 0;
		r_Cnt = 0;
		r_Cap = 5;
		ramLoad = -1f;
		ramTotal = -1f;
		ramFree = -1f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be an ActivityMain, otherwise the cast throws.
		activityMain = (ActivityMain) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_cpuman, container, false);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// prefs must be set before initialize, which reads the root preference from it.
		prefs = activityMain.getSharedPreferences("AT_preferences",
				Context.MODE_PRIVATE);
		initialize();
		setHasOptionsMenu(true);
	}

	public void initialize() {
		activityMain.expandToolbar();
		activityMain.hideSearchbox();
		activityMain.collapseFabMenu();
		activityMain.hideFabMenu();
		activityMain.hideFabSingle();
		activityMain.hideBottomBar();
		activityMain.allowToolbarScroll(true);

		// Needs the arguments put in by newInstance; a fragment made without them has no Bundle to
		// read the mode from.
		cmMode = getArguments().getInt(CM_ARG_MODE);
		String title = null;
		switch (cmMode) {
		case CM_MODE_MONITOR:
			title = rString(R.string.cm_str_stat);
			break;
		case CM_MODE_REALTIME:
			title = rString(R.string.cm_str_real);
			break;
		case CM_MODE_SCALING:
			title = rString(R.string.cm_str_adjs);
			break;
		}
		setTitle(title);

		mItemList = new ArrayList<>();
		mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recyclerView);
		mRecyclerView.setLayoutManager(new RecyclerViewLayoutManager(activityMain));
		mRecyclerView.addItemDecoration(new RecyclerViewItemDecoration(dipToPix(4), dipToPix(8)));
		mLabel = (TextView) mRootView.findViewById(R.id.tvLabel);

		// Opened before loadList because every scaling read and write goes through Mtd.exec.
		Mtd.open(prefs.getBoolean("AT_root", false));

		loadList();
	}

	@Override
	public void onDestroy() {
		// Removes any pending tick so the runnable stops after the fragment is destroyed.
		close();
		super.onDestroy();
	}

	/**
	 * Drops a pending realtime tick; it always returns true.
	 */
	public boolean close() {
		if (rtHandler != null)
			rtHandler.removeCallbacks(rtRunnable);
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			activityMain.invalidateOptionsMenu();
		}
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			activityMain.invalidateOptionsMenu();
		}
	}

	public void setTitle(String title) {
		activityMain.setTitle(title);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		int menuResId = R.menu.menu_cpuman;
		menuInflater.inflate(menuResId, menu);
	}

	/**
	 * Shows only the item whose index equals the mode. In realtime mode (1), for example, only the
	 * second item of menu_cpuman stays visible.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		int size = menu.size();
		for (int i = 0; i < size; i++) {
			boolean visible = (i == cmMode);
			menu.getItem(i).setVisible(visible);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		
		case R.id.action_refresh:
			loadList();
			break;

		case R.id.action_floating:
			showFloatingRealtime(activityMain);
			break;

		case R.id.action_adjustsettings:
			adjustSettings();
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	/**
	 * The busy guard stops a second load from starting on the same mItemList while one is queued.
	 */
	private void loadList() {
		if (!busy) {
			busy = true;
			// The tick indexes mItemList, so it is held until onPostExecute restarts it.
			rtHandler.removeCallbacks(rtRunnable);
			mItemList.clear();
			AsyncTask<Void, RecyclerItemCpuman, String> at = new AsyncTask<Void, RecyclerItemCpuman, String>() {
				@Override
				protected void onPreExecute() {
					if (!isAdded()) ;
				}

				@Override
				protected String doInBackground(Void... params) {
					String result = "";
					switch (cmMode) {
					case CM_MODE_MONITOR:
						mItemList = getCpuTimeInStateInfo();
						result = msToHMS(SystemClock.elapsedRealtime(),
								true);
						break;
					case CM_MODE_REALTIME:
						mItemList = getRealtimeInfo();
						break;
					case CM_MODE_SCALING:
						mItemList = getCpuAdjustInfo();
						break;
					}
					busy = false;
					return result;
				}

				@Override
				protected void onProgressUpdate(RecyclerItemCpuman... progress) {
					if (isAdded()) {
						RecyclerItemCpuman item = progress[0];
						mItemList.add(item);
						mRecyclerAdapter.notifyDataSetChanged();
					}
				}

				@Override
				protected void onPostExecute(String result) {
					if (isAdded()) {
						// A new adapter is bound on each load, so the observer and click listener
						// must be attached again below.
						mRecyclerAdapter = new RecyclerAdapterCpuman(mItemList);
						mRecyclerView.setAdapter(mRecyclerAdapter);
						switch (cmMode) {
						case CM_MODE_MONITOR:
							// The size minus one leaves out the deep sleep row. For example, a
							// deep sleep row plus 12 frequency rows gives "[12 freqs]".
							setTitle(rString(R.string.cm_str_stat) + " [" +
									(mItemList.size() - 1) + " freqs]");
							mLabel.setVisibility(View.VISIBLE);
							mLabel.setText("Time elapsed: " + result);
							break;
						case CM_MODE_REALTIME:
							setTitle(rString(R.string.cm_str_real));
							mLabel.setVisibility(View.GONE);
							// The first tick runs at once; after that it reschedules itself.
							internalDevicesRealtime();
							break;
						case CM_MODE_SCALING:
							setTitle(rString(R.string.cm_str_adjs));
							mLabel.setVisibility(View.VISIBLE);
							mLabel.setText(R.string.cm_adj_note);
							mRecyclerAdapter.registerAdapterDataObserver(adapterDataObserver);
							mRecyclerAdapter.setOnItemClickListener(recyclerItemClickListener);
							break;
						}
						busy = false;
					}
				}
			};

			try {
				at.execute();
			} catch (Exception e) {
				// If execute throws, the flag is reset so a later refresh can try again.
				busy = false;
			}
		}
	}

	/**
	 * Builds a deep sleep row and then one row per distinct frequency, summed over all cores up to
	 * the first core that has no time_in_state file. Sleep time is elapsedRealtime minus
	 * uptimeMillis. For example, 10 h since boot with 4 h awake gives 6 h asleep, so the bar shows
	 * 60%. Rows are added only after the sort, so any exception returns only the deep sleep row.
	 */
	private List<RecyclerItemCpuman> getCpuTimeInStateInfo() {
		List<RecyclerItemCpuman> cpuStates = new ArrayList<>();
		long totalTime = SystemClock.elapsedRealtime();
		long sleepTime = totalTime - SystemClock.uptimeMillis();
		float sleepPerc = ((sleepTime * 100.0f) / totalTime);
		RecyclerItemCpuman dsItem = new RecyclerItemCpuman(null, "Deep Sleep",
				msToHMS(sleepTime, false));
		dsItem.setBarPercentage(Math.round(sleepPerc));
		cpuStates.add(dsItem);
		try {
			final ArrayList<String> pool = new ArrayList<>();
			final ArrayList<Integer> freq = new ArrayList<>();
			final int cpuNum = Runtime.getRuntime().availableProcessors();
			for (int i = 0; i < cpuNum; i++) {
				String f = "/sys/devices/system/cpu/cpu" + i
						+ "/cpufreq/stats/time_in_state";
				if (new File(f).exists()) {
					InputStream is = new FileInputStream(f);
					InputStreamReader ir = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(ir);
					String line;
					while ((line = br.readLine()) != null) {
						// Each line is "<kHz> <time>". For example, "1200000 5000" gives 1200 MHz
						// and 50000 ms.
						String[] fields = line.split(" ");
						int frequency = Integer.parseInt(fields[0]) / 1000;
						// time_in_state counts in 10 ms units.
						long elapsedTime = Long.parseLong(fields[1]) * 10;
						float percentage = (elapsedTime * 100.0f) / totalTime;
						// Cores that share a frequency are merged into one "MHz;ms;percent" string
						// by adding times and percentages. Two cores each at 30% give 60%, so
						// merged bars can go past 100.
						if (freq.contains(frequency)) {
							int index = freq.indexOf(frequency);
							String[] pi = pool.get(index).split(";");
							long ptime = Long.parseLong(pi[1]);
							float pperc = Float.parseFloat(pi[2]);
							elapsedTime += ptime;
							percentage += pperc;
							pool.set(index, frequency + ";" + elapsedTime
									+ ";" + percentage);

						} else {
							freq.add(frequency);
							pool.add(frequency + ";" + elapsedTime + ";"
									+ percentage);
						}
					}
					is.close();
				} else {
					break;
				}
			}
			String[] info = (String[]) pool.toArray(new String[0]);
			// Sorts by the number before the first ';', so 300 comes before 1200 as numbers, not
			// as text.
			Arrays.sort(info, new Comparator<String>() {
				@Override
				public int compare(String entry1, String entry2) {
					Integer value1 = Integer.valueOf(entry1.substring(0,
							entry1.indexOf(";")));
					Integer value2 = Integer.valueOf(entry2.substring(0,
							entry2.indexOf(";")));
					return (value1.compareTo(value2));
				}
			});
			for (String entry : info) {
				String[] fields = entry.split(";");
				String frequency = fields[0] + " MHz";
				String elapsedTime = msToHMS(Long.parseLong(fields[1]), false);
				int percentage = Math.round(Float.parseFloat(fields[2]));
				RecyclerItemCpuman item = new RecyclerItemCpuman(null,
						frequency, elapsedTime);

				item.setBarPercentage(percentage);
				cpuStates.add(item);
			}
		} catch (Exception e) {
		}
		return cpuStates;
	}

	/**
	 * Counts cpu0, cpu1 and so on until the first missing directory.
	 */
	private int getNumberOfCpus() {
	    int ncpu = 0;
	    while (new File("/sys/devices/system/cpu/cpu" + ncpu).exists()) {
	        ++ncpu;
	    }
		return ncpu;
	}
	
	/**
	 * Row i stands for core i and row c_Num for RAM; internalDevicesRealtime writes to the rows by
	 * these indexes. From API 26 on the labels show each core's cpuinfo range in MHz, which is
	 * read once; below 26 they name the load instead.
	 */
	private List<RecyclerItemCpuman> getRealtimeInfo() {
		List<RecyclerItemCpuman> rtItems = new ArrayList<>();
		boolean load = (Build.VERSION.SDK_INT < 26);
		if (f_Max[0] == 0 && !load) {
			f_Min = getPerCpuMinFrequency();
			f_Max = getPerCpuMaxFrequency();
		}
		for (int i = 0; i < c_Num; i++) {
			String s;
			if (load) {
				s = "CPU load" + " : " + "CPU" + i;
			} else {
				s = "CPU" + i +
					"  [ " + f_Min[i]/1000 + " - " + f_Max[i]/1000 + " MHz ]";
			}
			RecyclerItemCpuman item = new RecyclerItemCpuman(null, s, "");
			item.setBarPercentage(0);
			rtItems.add(item);
		}
		RecyclerItemCpuman item = new RecyclerItemCpuman(null, "RAM in use", "");
		item.setBarPercentage(0);
		rtItems.add(item);
		r_Cnt = 0;
		return rtItems;
	}
	
	/**
	 * From API 26 on, each bar shows where the current frequency sits between the core's cpuinfo
	 * min and max; below 26 it shows load from /proc/stat differences between ticks. Cores not
	 * marked in status show "offline" and an empty bar. The method reschedules itself only while
	 * the mode is realtime.
	 */
	private void internalDevicesRealtime() {
		if (cmMode == CM_MODE_REALTIME) {
			// One slot for the aggregate "cpu" line plus one per core; a status entry stays 0
			// (offline) whenever the online file can't be read.
			final String[] stat = new String[c_Num + 1];
			final int status[] = new int[c_Num];
			String[] online = null;
			if (Build.VERSION.SDK_INT >= 26) {
				if (f_Max[0] == 0) {
					f_Min = getPerCpuMinFrequency();
					f_Max = getPerCpuMaxFrequency();
				}
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							new FileInputStream("/sys/devices/system/cpu/online")), 128);
					String read = reader.readLine();
					reader.close();
					// An online list such as "0-1,4-7" marks every core of each range.
					online = read.split("[,-]");
					markOnline(read, status);
				} catch (Exception e) {}
				for (int i = 0; i < c_Num; i++) {
					try {
						if (status[i] != 0) {
							BufferedReader reader = new BufferedReader(new InputStreamReader(
									new FileInputStream("/sys/devices/system/cpu/cpu"
											+ i + "/cpufreq/scaling_cur_freq")), 128);
							String read = reader.readLine();
							reader.close();
							cpuFreq[i] = (int) (Long.parseLong(read) / 1000);
							// All values in MHz. For example, min 300, max 1800 and current 1200
							// give (900 * 100) / 1500 = 60.
							cpuLoad[i] = ((cpuFreq[i] - f_Min[i]/1000) * 100) / ((f_Max[i]/1000) - (f_Min[i]/1000));
						}
					} catch (Exception e) {}
				}
			} else {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							new FileInputStream("/proc/stat")), 1024);
					// Reads the aggregate line plus one line per online CPU.
					for (int i = 0; i <= c_Num; i++)
						stat[i] = reader.readLine();
					reader.close();
					reader = new BufferedReader(new InputStreamReader(
						new FileInputStream("/sys/devices/system/cpu/online")), 128);
					String read = reader.readLine();
					reader.close();
					
					online = read.split("[,-]");
					markOnline(read, status);
				} catch (Exception e) {}
				for (int i = 0; i < c_Num; i++) {
					try {
						if (status[i] != 0) {
							// When the online list holds a single number such as "0", that core's
							// load is read from the aggregate line.
							String own = stat[0];
							if ((c_Num != 1) && (online.length != 1)) {
								// /proc/stat lists online cores only, so the core's line is found by its name.
								own = null;
								for (String entry : stat) if (entry != null && entry.startsWith("cpu" + i + " ")) own = entry;
							}
							// The aggregate line has two spaces after "cpu", and collapsing them
							// keeps col[1] the first counter. The standard columns are user, nice,
							// system, idle, iowait, irq and softirq; here iowait counts as busy.
							String[] col = own.replace("  ", " ").split(" ");
							long cpu = Long.parseLong(col[1]) + Long.parseLong(col[2]) +
									Long.parseLong(col[3]) + Long.parseLong(col[5]) +
									Long.parseLong(col[6]) + Long.parseLong(col[7]);
							long idle = Long.parseLong(col[4]);

							// The share of busy time since the previous tick. For example, busy
							// 1000 to 1060 and idle 5000 to 5040 give 60 * 100 / 100 = 60. On the
							// first tick the previous values are 0, so the result is the average
							// since boot.
							cpuLoad[i] = (int) ((100.0f * (cpu - cpuPrevBusy[i])) / ((cpu + idle) - (cpuPrevBusy[i] + cpuPrevIdle[i])));
							cpuPrevBusy[i] = (int)cpu;
							cpuPrevIdle[i] = (int)idle;
					
							BufferedReader reader = new BufferedReader(new InputStreamReader(
									new FileInputStream("/sys/devices/system/cpu/cpu"
											+ i + "/cpufreq/scaling_cur_freq")), 128);
							String read = reader.readLine();
							reader.close();
							cpuFreq[i] = (int) (Long.parseLong(read) / 1000);
						}
					} catch (Exception e) {}
				}
			}
			// Reads up to 1024 chars of /proc/meminfo and takes the number before "kb" on the
			// MemTotal line. For example, "memtotal:   3800000 kb" is cut before " kb", and the
			// text after the last space gives 3800000.
			if (ramTotal == -1f) {
				try {
					char[] buf = new char[1024];
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							new FileInputStream("/proc/meminfo")), buf.length);
					reader.read(buf);
					reader.close();
					String info = new String(buf);
					info = info.toLowerCase(Locale.getDefault());
					String total = info.substring(info.indexOf("memtotal"));
					total = total.substring(0, total.indexOf("kb") - 1);
					ramTotal = Float.parseFloat(total.substring(total.lastIndexOf(" ") + 1));
				} catch (Exception e) {}
			}
			// With r_Cap 5 the countdown runs 5, 4, 3, 2, 1 without refreshing, so RAM is read on
			// every sixth tick, about every 6 s. availMem is in bytes, so dividing by 1024 gives
			// kB: total 4000000 and free 1000000 give 75%.
			if (r_Cnt-- <= 0) {
				r_Cnt = r_Cap;
				ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
				((ActivityManager) activityMain.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memInfo);
				ramFree = memInfo.availMem / 1024;
				ramLoad = 100 * (ramTotal - ramFree) / ramTotal;
			}
			for (int i = 0; i < c_Num; i++) {
				mItemList.get(i).setBarPercentage((status[i] == 0) ? 0 : cpuLoad[i]);
				// A negative frequency leaves the text blank.
				mItemList.get(i).setTextSecondary((status[i] == 0) ? "offline" : ((cpuFreq[i] < 0) ? "" : cpuFreq[i] + " MHz"));
			}
			mItemList.get(c_Num).setBarPercentage((int) ramLoad);
			// kB / 1024 gives MB; for example, 3000000 kB used shows as "2929.7".
			mItemList.get(c_Num).setTextSecondary(String.format("%.1f", (ramTotal - ramFree) / 1024) + " / " + String.format("%.1f", ramTotal / 1024) + " MB");
			
			((RecyclerAdapterCpuman) mRecyclerView.getAdapter()).notifyDataSetChanged();
			// Removing the callback first keeps at most one tick pending.
			rtHandler.removeCallbacks(rtRunnable);
			rtHandler.postDelayed(rtRunnable, 1000 / rtFpsRate);
		} else {
			rtHandler.removeCallbacks(rtRunnable);
		}
	}

	/**
	 * Four rows in the fixed order min, max, governor, I/O scheduler, matching the btnIndex cases
	 * in adjustCPU. The min and max shown come from cpu0's scaling limits and fall back to the
	 * overall cpuinfo limits when a read gives -1 or 0.
	 */
	private List<RecyclerItemCpuman> getCpuAdjustInfo() {
		List<RecyclerItemCpuman> btnItems = new ArrayList<>();
		Drawable icon = rDrawable(R.drawable.icon_forward);
		int smin = getScalingLimit("scaling_min_freq");
		int smax = getScalingLimit("scaling_max_freq");
		String minfreq = ((smin > 0) ? smin : getOverallMinFrequency())/1000 + " MHz";
		String maxfreq = ((smax > 0) ? smax : getOverallMaxFrequency())/1000 + " MHz";
		RecyclerItemCpuman item1 = new RecyclerItemCpuman(icon,
				rString(R.string.cm_adj_minf), null,
				"Current: " + minfreq);
		item1.setBarPercentage(-1);
		RecyclerItemCpuman item2 = new RecyclerItemCpuman(icon,
				rString(R.string.cm_adj_maxf), null,
				"Current: " + maxfreq);
		item2.setBarPercentage(-1);
		RecyclerItemCpuman item3 = new RecyclerItemCpuman(icon,
				rString(R.string.cm_adj_govr), null,
				"Current: " + getScalingGovernor());
		item3.setBarPercentage(-1);
		RecyclerItemCpuman item4 = new RecyclerItemCpuman(icon,
				rString(R.string.cm_adj_iosc), null,
				"Current: " + getIOScheduler());
		item4.setBarPercentage(-1);
		btnItems.add(item1);
		btnItems.add(item2);
		btnItems.add(item3);
		btnItems.add(item4);
		return btnItems;
	}
	
	/**
	 * Collects the union of each core's scaling_available_frequencies up to the first core without
	 * the file, skipping reads that return Mtd.ERR. The numeric sort puts the lowest value first
	 * and the highest last, and the min and max fallbacks rely on that order. The result is empty
	 * when nothing was read.
	 */
	private String[] getScalingAvailableFrequencies() {
		final ArrayList<String> pool = new ArrayList<>();
		for (int ncpu = 0; ncpu >= 0; ncpu++) {
			String f = "/sys/devices/system/cpu/cpu" + ncpu
					+ "/cpufreq/scaling_available_frequencies";
			if (new File(f).exists()) {
				String[] freq = Mtd.exec(Mtd.bb
					+ "cat " + f).split(" ");
				if (!freq[0].equals(Mtd.ERR)) {
					for (String fcpu : freq)
						if (!pool.contains(fcpu)) pool.add(fcpu);
				}
			} else {
				break;
			}
		}
		String[] freq;
		if (pool.size() == 0) {
			freq = new String[0];
		} else {
			freq = pool.toArray(new String[0]);
			Arrays.sort(freq, new Comparator<String>() {
				@Override
				public int compare(String entry1, String entry2) {
					Integer value1 = Integer.valueOf(entry1);
					Integer value2 = Integer.valueOf(entry2);
					return (value1.compareTo(value2));
				}
			});
		}
		return freq;
	}

	/**
	 * Reads each core's cpuinfo_min_freq in kHz. When a read returns Mtd.ERR, the lowest available
	 * frequency is used; it is cached in a_Min so the scan runs once, and it stays 0 if none is
	 * found.
	 */
	private int[] getPerCpuMinFrequency() {
		int[] freq = new int[c_Num];
		for (int ncpu = 0; ncpu < c_Num; ncpu++) {
			String fcpu = Mtd.exec(Mtd.bb
					+ "cat /sys/devices/system/cpu/cpu" + ncpu + "/cpufreq/cpuinfo_min_freq");
			if (fcpu.equals(Mtd.ERR)) {
				if (a_Min == 0) {
					String[] a_All = getScalingAvailableFrequencies();
					if (a_All.length > 0)
						a_Min = Integer.parseInt(a_All[0]);
				}
				freq[ncpu] = a_Min;
			} else {
				freq[ncpu] = Integer.parseInt(fcpu);
			}
		}
		return freq;
	}

	/**
	 * The smallest per-core minimum, in kHz.
	 */
	private int getOverallMinFrequency() {
		int[] freq = getPerCpuMinFrequency();
		Arrays.sort(freq);
		return freq[0];
	}

	/**
	 * Reads cpu0 only; any failure to parse the output gives -1.
	 */
	private int getScalingLimit(String name) {
		try {
			return Integer.parseInt(Mtd.exec(Mtd.bb
					+ "cat /sys/devices/system/cpu/cpu0/cpufreq/" + name).trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Echoes the value into every core's scaling_min_freq, stopping at the first core without the
	 * file; the loop ends only through that break.
	 */
	private void setScalingMinFrequency(String freq) {
		for (int ncpu = 0; ncpu >= 0; ncpu++) {
			String f = "/sys/devices/system/cpu/cpu" + ncpu
					+ "/cpufreq/scaling_min_freq";
			if (new File(f).exists()) {
				Mtd.exec(Mtd.bb
						+ "echo " + freq + " > " + f);
			} else {
				break;
			}
		}
	}

	/**
	 * Same as the minimum reader but with cpuinfo_max_freq, falling back to the highest available
	 * frequency cached in a_Max.
	 */
	private int[] getPerCpuMaxFrequency() {
		int[] freq = new int[c_Num];
		for (int ncpu = 0; ncpu < c_Num; ncpu++) {
			String fcpu = Mtd.exec(Mtd.bb
					+ "cat /sys/devices/system/cpu/cpu" + ncpu + "/cpufreq/cpuinfo_max_freq");
			if (fcpu.equals(Mtd.ERR)) {
				if (a_Max == 0) {
					String[] a_All = getScalingAvailableFrequencies();
					if (a_All.length > 0)
						a_Max = Integer.parseInt(a_All[a_All.length-1]);
				}
				freq[ncpu] = a_Max;
			} else {
				freq[ncpu] = Integer.parseInt(fcpu);
			}
		}
		return freq;
	}

	/**
	 * The largest per-core maximum, in kHz.
	 */
	private int getOverallMaxFrequency() {
		int[] freq = getPerCpuMaxFrequency();
		Arrays.sort(freq);
		return freq[freq.length-1];
	}

	private void setScalingMaxFrequency(String freq) {
		for (int ncpu = 0; ncpu >= 0; ncpu++) {
			String f = "/sys/devices/system/cpu/cpu" + ncpu
					+ "/cpufreq/scaling_max_freq";
			if (new File(f).exists()) {
				Mtd.exec(Mtd.bb
						+ "echo " + freq + " > " + f);
			} else {
				break;
			}
		}
	}

	/**
	 * Only cpu0's list is read; Mtd.ERR becomes an empty array, which adjustCPU treats as
	 * "unable".
	 */
	private String[] getScalingAvailableGovernors() {
		String[] asg = Mtd.exec(Mtd.bb
				+ "cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors")
				.split(" ");
		if (asg[0].equals(Mtd.ERR))
			asg = new String[0];
		return asg;
	}

	/**
	 * Returns "" when the read fails, which adjustCPU also rejects.
	 */
	private String getScalingGovernor() {
		String csg = Mtd.exec(Mtd.bb
				+ "cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
		if (csg.equals(Mtd.ERR)) 
			csg = "";
		return csg;
	}

	private void setScalingGovernor(String gov) {
		for (int ncpu = 0; ncpu >= 0; ncpu++) {
			String f = "/sys/devices/system/cpu/cpu" + ncpu
					+ "/cpufreq/scaling_governor";
			if (new File(f).exists()) {
				Mtd.exec(Mtd.bb
						+ "echo " + gov + " > " + f);
			} else {
				break;
			}
		}
	}

	/**
	 * The file lists names with the active one in brackets. For example, "noop [cfq] deadline"
	 * gives {"noop", "cfq", "deadline"}, so the entries compare equal to getIOScheduler's result.
	 */
	private String[] getAvailableIOSchedulers() {
		String[] as = Mtd.exec(Mtd.bb
				+ "cat /sys/block/mmcblk0/queue/scheduler").split(" ");
		if (as[0].equals(Mtd.ERR))
			as = new String[0];
		for (int i = 0; i < as.length; i++) {
			if (as[i].startsWith("["))
				as[i] = as[i].substring(1, as[i].length() - 1);
		}
		return as;
	}

	private String getIOScheduler() {
		String cs;
		String[] a_s = Mtd.exec(Mtd.bb
				+ "cat /sys/block/mmcblk0/queue/scheduler").split(" ");
		if (a_s[0].equals(Mtd.ERR))
			a_s = new String[0];
		// the active scheduler is the one enclosed in brackets
		for (String i_s : a_s) {
			if (i_s.startsWith("[")) {
				cs = i_s.substring(1, i_s.length() - 1);
				return cs;
			}
		}
		// An empty result when the read fails or no name is bracketed.
		cs = "";
		return cs;
	}

	/**
	 * Choices come from mmcblk0, but the write goes to every block device that has a
	 * queue/scheduler file, except loopN, zramN and dm-N.
	 */
	private void setIOScheduler(String sched) {
		File[] devs = new File("/sys/block").listFiles();
		if (devs != null) {
			String skip = "(loop|zram|dm-)[0-9]+";
			for (File dev : devs) {
				if (dev.isDirectory() && !dev.getName().matches(skip)) {
					File queueScheduler = new File(dev, "queue/scheduler");
					if (queueScheduler.exists()) {
						Mtd.exec(Mtd.bb
								+ "echo " + sched + " > " + queueScheduler.getAbsolutePath());
					}
				}
			}
		}
	}

	/**
	 * Gets the choices and current value for the row, then stops with an error message if the list
	 * is missing or empty, the current value is empty, or it isn't in the list. For frequency rows
	 * the preselected value is the overall cpuinfo minimum or maximum. A choice is written, saved
	 * under a preference key and followed by a reload, so the rows show the new value.
	 */
	private void adjustCPU(final int btnIndex) {
		if (!busy) {
			String[] entries;
			String cur = null;
			String dlg = null;
			switch (btnIndex) {
			case 0:
				entries = getScalingAvailableFrequencies();
				cur = "" + getOverallMinFrequency();
				dlg = rString(R.string.cm_dlg_tmin);
				break;
			case 1:
				entries = getScalingAvailableFrequencies();
				cur = "" + getOverallMaxFrequency();
				dlg = rString(R.string.cm_dlg_tmax);
				break;
			case 2:
				entries = getScalingAvailableGovernors();
				cur = getScalingGovernor();
				dlg = rString(R.string.cm_dlg_tgov);
				break;
			case 3:
				entries = getAvailableIOSchedulers();
				cur = getIOScheduler();
				dlg = rString(R.string.cm_dlg_tios);
				break;
			default:
				entries = null;
			}
	
			if (entries == null || cur == null) {
				Utils.showMessage(activityMain, R.string.cm_err_unab, R.string.cm_title);
				return;
			}
	
			if (entries.length == 0 || cur.length() == 0) {
				Utils.showMessage(activityMain, R.string.cm_err_unab, R.string.cm_title);
				return;
			}
	
			int checked = 0;
			// The checked index is found before the labels are rewritten. For example, {"300000",
			// "1200000"} with cur "1200000" gives 1.
			while (checked < entries.length && !entries[checked].equals(cur))
				checked++;
			if (checked == entries.length) {
				Utils.showMessage(activityMain, R.string.cm_err_unab, R.string.cm_title);
				return;
			}
	
			// Keeps the kHz strings for writing, because the loop below turns the shown labels
			// into "300 MHz" and "1200 MHz".
			final String[] raw = entries.clone();
			if (btnIndex <= 1) {
				try {
					for (int i = 0; i < entries.length; i++) {
						entries[i] = (Integer.parseInt(entries[i]) / 1000) + " MHz";
					}
					// fails for a non-numeric current frequency
					Integer.parseInt(cur);
				} catch (Exception e) {
					Utils.showMessage(activityMain, R.string.cm_err_unab, R.string.cm_title);
					return;
				}
			}
	
			AlertDialog.Builder builder = new AlertDialog.Builder(activityMain);
			builder.setIcon(R.drawable.icon_mem);
			builder.setTitle(dlg);
			final String[] ss = entries;
			builder.setSingleChoiceItems(entries, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String value = ss[which];
						if (btnIndex <= 1) {
							// Takes the raw kHz value behind the label. For example, "1200 MHz"
							// gives "1200000".
							value = raw[which];
						}
						switch (btnIndex) {
							case 0:
								setScalingMinFrequency(value);
								prefs.edit().putString("CM_setscmin", value).commit();
								break;
							case 1:
								setScalingMaxFrequency(value);
								prefs.edit().putString("CM_setscmax", value).commit();
								break;
							case 2:
								setScalingGovernor(value);
								prefs.edit().putString("CM_setscgov", value).commit();
								break;
							case 3:
								setIOScheduler(value);
								prefs.edit().putString("CM_setsched", value).commit();
								break;
						}
						dialog.dismiss();
						// Reloads so the rows show the value just written.
						loadList();
					}
				}).setNegativeButton(rString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Stores the choice between the two setting modes as CM_setonboot: index 1 gives true, index 0
	 * gives false. The saved value is preselected on the next open.
	 */
	private void adjustSettings() {
		if (!busy) {
			String[] entries = { rString(R.string.cm_set_temp),
					rString(R.string.cm_set_perm) };
			int checkedItem = (prefs.getBoolean("CM_setonboot", false)) ? 1 : 0;
			AlertDialog.Builder builder = new AlertDialog.Builder(activityMain);
			builder.setIcon(R.drawable.icon_mem);
			builder.setTitle(R.string.cm_str_adjs);
			builder.setSingleChoiceItems(entries, checkedItem, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean("CM_setonboot", which == 1).commit();
					dialog.dismiss();
				}
			}).setNegativeButton(rString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	public static void showFloatingRealtime(Activity activity) {
		Utils.showPro(activity, 1);
	}

	/**
	 * Hours are not capped at 24. For example, 3725000 ms gives 3725 s, 1 h, (3725 - 3600) / 60 =
	 * 2 min and 5 s, so "1:02:05", or "1h 02m 05s" when c is true.
	 */
	private static String msToHMS(long millisec, boolean c) {
		long toSec = (long) (millisec / 1000f);

		long hrs = (long) Math.floor(toSec / 3600);
		long min = (long) Math.floor((toSec - (60 * hrs * 60)) / 60);
		long sec = toSec % 60;
		String hms = hrs + ":" + (min < 10 ? "0" : "") + min + ":"
				+ (sec < 10 ? "0" : "") + sec;
		if (c) {
			hms = hrs + "h " + (min < 10 ? "0" : "") + min + "m "
					+ (sec < 10 ? "0" : "") + sec + "s";
		}
		return hms;
	}

	public int dipToPix(int dip) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int pix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
		return pix;
	}

	/**
	 * Returns null when the fragment is not added, so titles built from it can read "null".
	 */
	private String rString(int resId) {
		return isAdded() ? activityMain.getResources().getString(resId) : null;
	}

	private Drawable rDrawable(int resId) {
		return isAdded() ? ContextCompat.getDrawable(activityMain, resId) : null;
	}

	/**
	 * Marks each core number in a comma list of single numbers or ranges. For example, "0,2-3"
	 * sets entries 0, 2 and 3. A number at or beyond the array length throws, and the caller's
	 * catch keeps the entries already set.
	 */
	private static void markOnline(String read, int[] status) {
		for (String range : read.trim().split(",")) {
			String[] ends = range.split("-");
			int first = Integer.parseInt(ends[0].trim());
			int last = (ends.length > 1) ? Integer.parseInt(ends[1].trim()) : first;
			for (int i = first; i <= last; i++)
				status[i] = 1;	// Current status of core# : on/off
		}
	}
}
