package scd.atools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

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

public class CpumanFragment extends Fragment {
    public static final String FRAGMENT_TAG = "CPUMAN";

    /**
     * Key of the mode argument; initialize reads it into cmMode, which stays 0 (monitor) when no
     * arguments are set.
     */
    public static final String CM_ARG_MODE = "CM_ARG_MODE";
    /**
     * The mode values also act as positions in menu_cpuman: onPrepareOptionsMenu shows the item
     * whose index equals cmMode, so 0 to 2 must line up with the first three menu items.
     */
    public static final int CM_MODE_MONITOR = 0;
    public static final int CM_MODE_REALTIME = 1;
    public static final int CM_MODE_SCALING = 2;

    /**
     * Set in onActivityCreated; every method that touches resources, preferences or the action bar
     * depends on it, so none of them may run before that callback.
     */
    private MainActivity mActivity;
    private SharedPreferences mPrefs;
    private View mRootView;
    private RecyclerView mRecyclerView;
    /**
     * Replaced by a new adapter on each completed load; realtime ticks cast the RecyclerView's
     * current adapter back to this type to notify it.
     */
    private CpumanRecyclerAdapter mRecyclerAdapter;
    /**
     * Shows the elapsed time in monitor mode and a note in scaling mode; hidden in realtime mode.
     */
    private TextView mLabel;

    private int cmMode;
    /**
     * Set when a load starts and cleared once the worker has finished; loadList, adjustCPU and
     * adjustSettings return early while it is set, so a second refresh or a dialog cannot start
     * during a load.
     */
    private boolean busy = false;

    /**
     * Built off the main thread and then handed to the adapter; in realtime mode it holds c_Num
     * core rows followed by one RAM row, and internalDevicesRealtime relies on that order when it
     * updates entries by index.
     */
    private List<CpuItem> mItemList;

    /**
     * Registered only on scaling-mode adapters; any full data-change notification rebuilds the
     * options menu.
     */
    private final RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            mActivity.invalidateOptionsMenu();
        }
    };

    // Get an instance of this fragment
    public static CpumanFragment newInstance(int mode) {
        // The mode is kept in the arguments bundle so a recreated fragment gets it back when
        // initialize reads it.
        CpumanFragment fragment = new CpumanFragment();
        Bundle args = new Bundle();
        args.putInt(CM_ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_cpuman, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a MainActivity; this cast and the calls on its support action bar
        // assume that.
        mActivity = (MainActivity) getActivity();
        // Setup Action Bar
        mActivity.setTitle(R.string.app_name);
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_menu);

        mActivity.hideBottomBar();

        // Preferences read here include AT_root and AT_theme; the CM_set_ keys written by the
        // scaling dialogs go to the same file.
        mPrefs = mActivity.getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);
        setHasOptionsMenu(true);

        // initialize needs both mActivity and mPrefs, so it runs only after they are assigned
        // above.
        initialize();
    }

    /**
     * Sets up the list and the shell, then starts the first load; the mode is read first because
     * the title and the worker's branch both depend on it.
     */
    public void initialize() {
        final Bundle data = getArguments();
        if (data != null)
            cmMode = data.getInt(CM_ARG_MODE);

        // Temporary title; the load handler sets the final one, adding the frequency count in
        // monitor mode.
        setTitle(getToolTitle());

        mItemList = new ArrayList<>();

        mRecyclerView = mRootView.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager mLayoutManager = new RecyclerViewLayoutManager(mActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);
        int mSpacingLdp = 4;
        int mGroupingLdp = 8;
        // 4 and 8 dp are converted to pixels for the current density, for example 8 and 16 px at
        // density 2.0.
        mRecyclerView.addItemDecoration(new RecyclerViewItemDecoration(dipToPix(mSpacingLdp), dipToPix(mGroupingLdp)));

        mLabel = mRootView.findViewById(R.id.tvLabel);

        // Called before loadList because the scaling-mode getters run commands through
        // LibFile.shExec; the AT_root preference, false when unset, is passed in.
        LibFile.shOpen(mPrefs.getBoolean("AT_root", false));

        loadList();
    }

    @Override
    public void onDestroy() {
        // Drops any pending realtime tick so the runnable does not fire after the fragment is
        // destroyed.
        close();
        super.onDestroy();
    }

    public boolean close() {
        // Removing the callback is harmless when none is queued; the method returns true in every
        // case.
        if (rtHandler != null)
            rtHandler.removeCallbacks(rtRunnable);

        return true;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations rebuild the options menu so visibility and tint are applied again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mActivity.invalidateOptionsMenu();
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mActivity.invalidateOptionsMenu();
        }
    }

    public void setTitle(String title) {
        mActivity.setTitle(title);
    }

    /**
     * Returns null for a mode outside 0 to 2, and also when rString is called while the fragment
     * is detached.
     */
    public String getToolTitle() {
        switch (cmMode) {
            case CM_MODE_MONITOR:
                return rString(R.string.cm_str_stat);
            case CM_MODE_REALTIME:
                return rString(R.string.cm_str_real);
            case CM_MODE_SCALING:
                return rString(R.string.cm_str_adjs);
            default:
                return null;
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_cpuman, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Shows only the item whose position equals cmMode plus the action_menumore item; for
        // cmMode 2 that is the item at index 2 and the more item, and all others are hidden.
        int key;
        int count = menu.size();
        for (key = 0; key < count; key++) {
            MenuItem menuitem = menu.getItem(key);
            boolean visible = (key == cmMode);
            visible = visible || (menuitem.getItemId() == R.id.action_menumore);
            menu.getItem(key).setVisible(visible);
        }
        applyMenuItemTint(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int id = item.getItemId();

        // Each handled item returns true to stop further dispatch; other items go to the
        // superclass.
        if (id == R.id.action_refresh) {
            loadList();
            return true;
        }

        if (id == R.id.action_floating) {
            showFloatingRealtime(mActivity);
            return true;
        }

        if (id == R.id.action_adjustsettings) {
            adjustSettings();
            return true;
        }

        if (id == R.id.action_infohelp) {
            showInfoHelp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void applyMenuItemTint(Menu menu) {
        // Theme value 1 gets a white help icon; mutate gives this menu item its own drawable state
        // so the tint does not spread to other users of the same resource. A missing item or icon
        // throws, and the catch leaves the icon as it is.
        int color = mPrefs.getInt("AT_theme", 0);
        if (color == 1) {
            try {
                MenuItem mi = menu.findItem(R.id.action_infohelp);
                Drawable icon = mi.getIcon().mutate();
                icon.setTint(Color.WHITE);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Starts an asynchronous reload for the current mode: the list is emptied right away, and the
     * new rows arrive later through LoadListHandler.
     */
    private void loadList() {
        // A reload requested while one is running is ignored rather than queued.
        if (busy) return;

        busy = true;
        // A pending realtime tick is dropped here; the load handler starts the loop again.
        rtHandler.removeCallbacks(rtRunnable);
        // Clearing and notifying first empties the visible list while the worker runs; the worker
        // then replaces mItemList with a new list instead of filling this one.
        mItemList.clear();
        if (mRecyclerAdapter != null)
            mRecyclerAdapter.notifyDataSetChanged();

        if (isAdded()) {
            // Created on the calling thread but bound to the main looper, so the worker's message
            // is handled on the UI thread.
            final LoadListHandler mHandler = new LoadListHandler(this);

            Thread tl = new Thread() {
                @Override
                public void run() {
                    // Stays empty outside monitor mode; only the monitor label shows it.
                    String timeElapsedStr = "";

                    switch (cmMode) {
                        case CpumanFragment.CM_MODE_MONITOR:
                            mItemList = getCpuTimeInStateInfo();
                            // elapsedRealtime includes deep sleep, so the label shows time since
                            // boot, e.g. 3,725,000 ms as "1h 02m 05s".
                            timeElapsedStr = msToHMS(SystemClock.elapsedRealtime(), true);
                            break;

                        case CpumanFragment.CM_MODE_REALTIME:
                            mItemList = getRealtimeInfo();
                            break;

                        case CpumanFragment.CM_MODE_SCALING:
                            mItemList = getCpuAdjustInfo();
                            break;
                    }

                    // Cleared here on the worker and again by the handler after the adapter is
                    // installed.
                    busy = false;
                    // what 1 marks the end of a load; the elapsed-time text travels in obj.
                    Message msg = Message.obtain(mHandler, 1, timeElapsedStr);
                    msg.sendToTarget();
                }
            };

            tl.start();
        }
    }

    /**
     * Static with an explicit fragment field; each message checks isAdded first because the
     * fragment may have been detached while the worker ran.
     */
    private static class LoadListHandler extends Handler {
        private final CpumanFragment f;

        LoadListHandler(CpumanFragment fragment) {
            super(Looper.getMainLooper());
            this.f = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            // what 0 appends the single CpuItem carried in obj to the current list and refreshes
            // the adapter.
            if (msg.what == 0) {
                if (!f.isAdded())
                    return;

                CpuItem li = (CpuItem) msg.obj;
                f.mItemList.add(li);
                f.mRecyclerAdapter.notifyDataSetChanged();
            }

            if (msg.what == 1) {
                if (!f.isAdded())
                    return;

                // A new adapter wraps the list the worker produced, so the scaling row positions 0
                // to 3 and the realtime core-then-RAM layout come straight from that list.
                f.mRecyclerAdapter = new CpumanRecyclerAdapter(f.mItemList);
                f.mRecyclerView.setAdapter(f.mRecyclerAdapter);
                String tElapsed = (String) msg.obj;

                switch (f.cmMode) {
                    case CM_MODE_MONITOR:
                        // The first row is deep sleep, so it is not counted: a 9-row list gives
                        // "[8 freqs]".
                        f.setTitle(f.rString(R.string.cm_str_stat) + " [" + (f.mItemList.size() - 1) + " freqs]");
                        f.mLabel.setVisibility(View.VISIBLE);
                        f.mLabel.setText("Time elapsed: " + tElapsed);
                        break;

                    case CM_MODE_REALTIME:
                        f.setTitle(f.rString(R.string.cm_str_real));
                        f.mLabel.setVisibility(View.GONE);
                        // Starts the first tick directly; each tick then reposts itself one second
                        // later.
                        f.internalDevicesRealtime();
                        break;

                    case CM_MODE_SCALING:
                        f.setTitle(f.rString(R.string.cm_str_adjs));
                        f.mLabel.setVisibility(View.VISIBLE);
                        f.mLabel.setText(R.string.cm_adj_note);

                        // The item click listener and menu observer are attached only here, so
                        // rows in monitor and realtime mode do nothing when tapped.
                        f.mRecyclerAdapter.registerAdapterDataObserver(f.adapterDataObserver);
                        f.mRecyclerAdapter.setOnItemClickListener(f.recyclerItemClickListener);
                        break;
                }

                f.busy = false;
            }
        }
    }

    /* monitor mode related data and functions here */
    private List<CpuItem> getCpuTimeInStateInfo() {
        // Returns a deep-sleep row followed by one row per distinct frequency in ascending order,
        // with times summed over the cores that report cpufreq stats.
        List<CpuItem> mList = new ArrayList<>();
        String text;
        Drawable image = null;

        // calculate deep sleep
        long deepSleep;
        long uptimeMillis;
        long elapsedTimesMillis = SystemClock.elapsedRealtime();

        uptimeMillis = SystemClock.uptimeMillis();
        // uptimeMillis stops while the device is in deep sleep and elapsedRealtime does not, so
        // their difference is sleep time; 10,000,000 ms elapsed and 6,000,000 ms uptime give
        // 4,000,000 ms, shown as 1:06:40 with a 40% bar.
        deepSleep = elapsedTimesMillis - uptimeMillis;

        float fElapsedTimesMillis = elapsedTimesMillis;

        // add deep sleep element to the base list
        CpuItem li = new CpuItem();
        li.image = image;
        li.text = rString(R.string.cm_str_dslp);
        li.textSecondary = msToHMS(deepSleep, false);
        li.barPerc = Math.round(deepSleep * 100.0f / fElapsedTimesMillis);

        mList.add(li);

        try {
            List<Integer> mUniqueFrequencies = new ArrayList<>();
            List<String> mCpuStateInfo = new ArrayList<>();
            String cpuStr = "cpu";
            String cpuFile;
            String line;
            String[] timeState;
            int frequency;
            long time;
            float percentage;
            int cpuCoreCount = Runtime.getRuntime().availableProcessors();

            int cpuCore = 0;
            while (cpuCore < cpuCoreCount) {
                cpuFile = "/sys/devices/system/cpu/" + cpuStr + cpuCore + "/cpufreq/stats/time_in_state";

                // Scanning stops at the first core without a stats file, so any cores after it are
                // left out.
                if (!new File(cpuFile).exists())
                    break;

                InputStream inputStream = new FileInputStream(cpuFile);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                while ((line = bufferedReader.readLine()) != null) {
                    // Each line holds a frequency in kHz and a time in 10 ms units: "1200000 500"
                    // becomes 1200 MHz and 5000 ms, which is 5% of 100,000 ms elapsed.
                    timeState = line.split(" ");
                    frequency = Integer.parseInt(timeState[0]) / 1000;
                    time = Long.parseLong(timeState[1]) * 10;
                    percentage = time * 100.0f / fElapsedTimesMillis;

                    // mCpuStateInfo keeps one "MHz;ms;percent" string per entry of
                    // mUniqueFrequencies at the same index; a frequency already seen on another
                    // core adds both its time and its percentage, so the summed percentage can
                    // pass 100 when several cores share a frequency.
                    if (mUniqueFrequencies.contains(frequency)) {
                        int frequencyIndex = mUniqueFrequencies.indexOf(frequency);
                        String[] storedTimePercentage = mCpuStateInfo.get(frequencyIndex).split(";");
                        long totalTime;
                        float totalPercentage;
                        totalTime = time + Long.parseLong(storedTimePercentage[1]);
                        totalPercentage = percentage + Float.parseFloat(storedTimePercentage[2]);
                        mCpuStateInfo.set(frequencyIndex, frequency + ";" + totalTime + ";" + totalPercentage);
                    } else {
                        mUniqueFrequencies.add(frequency);
                        mCpuStateInfo.add(frequency + ";" + time + ";" + percentage);
                    }
                }
                inputStream.close();
                cpuCore++;
            }

            String[] cpuArray = mCpuStateInfo.toArray(new String[0]);

            // Sorts by the number before the first ";", so 300 MHz comes before 1200 MHz, which a
            // plain string sort would not give.
            Arrays.sort(cpuArray, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return Integer.valueOf(s1.substring(0, s1.indexOf(";"))).compareTo(
                            Integer.valueOf(s2.substring(0, s2.indexOf(";"))));
                }
            });

            // deal with every frequency state
            for (String cpuItem : cpuArray) {
                String[] splittedStrings = cpuItem.split(";");
                text = splittedStrings[0] + " MHz";
                String textSecondary = msToHMS(Long.parseLong(splittedStrings[1]), false);
                // Rounded to the nearest whole percent for the bar, e.g. 5.4 becomes 5.
                int barPerc = Math.round(Float.parseFloat(splittedStrings[2]));

                li = new CpuItem();
                li.image = image;
                li.text = text;
                li.textSecondary = textSecondary;
                li.barPerc = barPerc;

                mList.add(li);
            }

        } catch (Exception ignored) {
        }

        // Any read or parse failure is swallowed; a failure while the files are read leaves only
        // the deep-sleep row in the result.
        return mList;
    }

    /* realtime & scaling mode related data and functions here */
    private final int c_Num = getNumberOfCpus();
    /**
     * c_Num is counted once when the fragment object is built, and these per-core arrays are sized
     * from it: c_L holds each core's last load percent, c_C and c_I the busy and idle totals from
     * the previous /proc/stat read, and c_F the current frequency in MHz.
     */
    private final int[] c_L = new int[c_Num];
    private final int[] c_C = new int[c_Num];
    private final int[] c_I = new int[c_Num];
    private final int[] c_F = new int[c_Num];
    /**
     * Per-core limits in kHz, read lazily while f_Max[0] is still 0; a_Min and a_Max cache the
     * lowest and highest available frequency, used for any core whose cpuinfo file cannot be read.
     */
    private int[] f_Min = new int[c_Num];
    private int[] f_Max = new int[c_Num];
    private int a_Min = 0;
    private int a_Max = 0;

    // realtime mode related data here
    private int r_Cnt = 0;
    /**
     * Starting from r_Cnt 0 the first tick reads RAM and sets r_Cnt to 5; the counter then runs
     * down and the next read comes six ticks later, about every six seconds.
     */
    private int r_Cap = 5;
    /**
     * r_T is total RAM in kB, with -1 meaning not read yet; r_F is available RAM in kB and r_L the
     * used percentage.
     */
    private float r_T = -1.0f, r_F = -1.0f, r_L = -1.0f;

    /**
     * Ticks per second; the repost delay is 1000 / rtFpsRate, so 1000 ms for the value 1.
     */
    private final int rtFpsRate = 1;
    /**
     * Posts to the main looper because each tick reads the adapter and notifies the RecyclerView.
     */
    private final Handler rtHandler = new Handler(Looper.getMainLooper());
    private final Runnable rtRunnable = new Runnable() {
        @Override
        public void run() {
            internalDevicesRealtime();
        }
    };

    /**
     * Counts cpu0, cpu1 and so on until the first missing directory; it runs from a field
     * initializer, so the count is fixed when the fragment is constructed.
     */
    private int getNumberOfCpus() {
        int i = 0;
        String path;
        while (true) {
            path = "/sys/devices/system/cpu/" + "cpu" + i;
            if (!new File(path).exists())
                break;
            i++;
        }
        return i;
    }

    /**
     * Sets cpuOnOff to 1 for each index in a comma-separated list of single numbers and ranges,
     * e.g. "0-2,5" marks 0, 1, 2 and 5. Text that is not a number, or an index past the array's
     * end, throws, which the callers catch.
     */
    private static void markOnlineCores(String line, int[] cpuOnOff) {
        for (String range : line.trim().split(",")) {
            String[] ends = range.split("-");
            int first = Integer.parseInt(ends[0].trim());
            int last = (ends.length > 1) ? Integer.parseInt(ends[1].trim()) : first;
            for (int index = first; index <= last; index++)
                cpuOnOff[index] = 1;
        }
    }

    /**
     * Builds placeholder rows for realtime mode, one per core plus a RAM row, with empty secondary
     * text and zero bars that internalDevicesRealtime fills on each tick.
     */
    private List<CpuItem> getRealtimeInfo() {
        List<CpuItem> mList = new ArrayList<>();

        // Below API 26 load comes from /proc/stat; from 26 on it is estimated from where the
        // current frequency sits between the core's limits, so only then are the limits read and
        // shown.
        final boolean use_fallback = Build.VERSION.SDK_INT < 26;
        String text;
        Drawable image = null;

        if (f_Max[0] == 0 && !use_fallback) {
            f_Min = getPerCpuMinFrequency();
            f_Max = getPerCpuMaxFrequency();
        }

        int cpuCore = 0;
        StringBuilder s;
        while (cpuCore < c_Num) {

            if (use_fallback) {
                s = new StringBuilder("CPU load : CPU" + cpuCore);
            } else {
                // The label shows the limits in MHz, e.g. 300000 and 1800000 kHz give "CPU0  [ 300
                // - 1800 MHz ]".
                s = new StringBuilder("CPU" + cpuCore + "  [ ");
                s.append(f_Min[cpuCore] / 1000);
                s.append(" - ");
                s.append(f_Max[cpuCore] / 1000);
                s.append(" MHz ]");
            }
            text = s.toString();

            CpuItem li = new CpuItem();

            li.image = image;
            li.text = text;
            li.textSecondary = "";
            li.barPerc = 0;

            mList.add(li);

            cpuCore++;
        }

        // Ram bar here
        CpuItem li = new CpuItem();

        li.image = image;
        li.text = rString(R.string.cm_str_ramu);
        li.textSecondary = "";
        li.barPerc = 0;

        mList.add(li);

        // Resetting the counter makes the first tick read the available RAM at once.
        r_Cnt = 0;

        return mList;
    }

    /**
     * One realtime tick: marks online cores, computes each core's load and frequency, reads RAM
     * use, writes them into the existing rows, notifies the adapter and schedules the next tick.
     * When the fragment is not in realtime mode it ends the loop without rescheduling.
     */
    private void internalDevicesRealtime() {
        if (cmMode != CM_MODE_REALTIME) {
            rtHandler.removeCallbacks(rtRunnable);
            return;
        }

        final boolean use_fallback = Build.VERSION.SDK_INT < 26;
        String[] files;
        // Room for the aggregate cpu line of /proc/stat plus one line per core.
        files = new String[c_Num + 1];
        // New each tick with every entry 0, so a core counts as online only if the online file
        // lists it on this tick.
        int[] cpuOnOff = new int[c_Num];
        String line;
        int cpuCore;

        if (use_fallback) {
            String[] splits = null;

            try {
                FileInputStream fs = new FileInputStream("/proc/stat");
                InputStreamReader isr = new InputStreamReader(fs);
                BufferedReader bufferedReader = new BufferedReader(isr, 1024);

                // Reads the aggregate "cpu" line followed by the first c_Num per-core lines of
                // /proc/stat. files[0] is the aggregate line; the per-core lines follow, for online
                // cores only.
                for (int i = 0; i <= c_Num; i++) {
                    files[i] = bufferedReader.readLine();
                }
                bufferedReader.close();

                fs = new FileInputStream("/sys/devices/system/cpu/online");
                isr = new InputStreamReader(fs);
                bufferedReader = new BufferedReader(isr, 128);
                line = bufferedReader.readLine();
                bufferedReader.close();

                // The online file looks like "0-3" or "0". Every comma-separated range is marked:
                // "0-3" marks cores 0 to 3, "0-1,4-7" marks 0, 1 and 4 to 7, and "2" marks core 2
                // alone.
                splits = line.split("[,-]");

                int index;
                int startN = -1;

                if (splits.length > 0)
                    startN = Integer.parseInt(splits[0]);

                int length = 0;

                if (splits.length > 1)
                    length = Integer.parseInt(splits[1]);
                else if (startN >= 0)
                    length = startN;

                // Cores outside the ranges stay 0 and are shown as offline. If the online file
                // cannot be read or parsed, every core stays offline.
                markOnlineCores(line, cpuOnOff);
            } catch (Exception ignored) {
            }

            cpuCore = 0;
            while (cpuCore < c_Num) {
                try {
                    if (cpuOnOff[cpuCore] != 0) {
                        // With one core, or an online list that is a single number such as "0",
                        // the aggregate line in files[0] is used for the core.
                        line = files[0];
                        if (c_Num != 1 && splits.length != 1) {
                            // The core's own line is found by its "cpuN " name, not by its position.
                            line = null;
                            for (String file : files)
                                if (file != null && file.startsWith("cpu" + cpuCore + " ")) line = file;
                        }
                        line = line.replace("  ", " "); // two to single spaces
                        // The aggregate line starts "cpu" followed by two spaces; after the
                        // collapse the fields are name, user, nice, system, idle, iowait, irq and
                        // softirq in /proc/stat order, so index 4 is idle.
                        String[] coreStr = line.split(" ");
                        long current, total, idle;
                        // Busy time sums user, nice, system, iowait, irq and softirq; the load is
                        // the rise in busy time over the rise in busy plus idle since the last
                        // tick. With 1000 busy and 3000 idle before and 1300 and 3700 now: 300 *
                        // 100 / 1000 = 30%. On the first tick the previous values are 0, so it
                        // shows the average since boot.
                        current = Long.parseLong(coreStr[1]) + Long.parseLong(coreStr[2]) + Long.parseLong(coreStr[3]) +
                                Long.parseLong(coreStr[5]) + Long.parseLong(coreStr[6]) + Long.parseLong(coreStr[7]);
                        idle = Long.parseLong(coreStr[4]);
                        c_L[cpuCore] = (int) ((current - c_C[cpuCore]) * 100.0f / ((current + idle) -
                                (c_C[cpuCore] + c_I[cpuCore])));
                        // Stored for the next tick's difference.
                        c_C[cpuCore] = (int) current;
                        c_I[cpuCore] = (int) idle;

                        line = "/sys/devices/system/cpu/cpu" + cpuCore + "/cpufreq/scaling_cur_freq";
                        FileInputStream fs = new FileInputStream(line);
                        InputStreamReader isr = new InputStreamReader(fs);
                        BufferedReader bufferedReader = new BufferedReader(isr, 128);
                        line = bufferedReader.readLine(); // khz
                        bufferedReader.close();

                        c_F[cpuCore] = (int) (Long.parseLong(line) / 1000); // mhz
                    }
                } catch (Exception ignored) {
                }
                cpuCore++;
            }
        } else {
            // Limits are read here too, in case getRealtimeInfo left them unread.
            if (f_Max[0] == 0) {
                f_Min = getPerCpuMinFrequency();
                f_Max = getPerCpuMaxFrequency();
            }

            String[] splits = null;

            try {
                FileInputStream fs = new FileInputStream("/sys/devices/system/cpu/online");
                InputStreamReader isr = new InputStreamReader(fs);
                BufferedReader bufferedReader = new BufferedReader(isr, 128);
                line = bufferedReader.readLine();
                bufferedReader.close();

                splits = line.split("[,-]");

                int index;
                int startN = -1;

                if (splits.length > 0)
                    startN = Integer.parseInt(splits[0]);

                int length = 0;

                if (splits.length > 1)
                    length = Integer.parseInt(splits[1]);
                else if (startN >= 0)
                    length = startN;

                markOnlineCores(line, cpuOnOff);
            } catch (Exception ignored) {
            }

            cpuCore = 0;
            while (cpuCore < c_Num) {
                try {
                    if (cpuOnOff[cpuCore] != 0) {
                        line = "/sys/devices/system/cpu/cpu" + cpuCore + "/cpufreq/scaling_cur_freq";
                        FileInputStream fs = new FileInputStream(line);
                        InputStreamReader isr = new InputStreamReader(fs);
                        BufferedReader bufferedReader = new BufferedReader(isr, 128);
                        line = bufferedReader.readLine(); // khz
                        bufferedReader.close();

                        c_F[cpuCore] = (int) (Long.parseLong(line) / 1000); // mhz

                        // Load is the position of the current frequency between the limits, all in
                        // MHz with integer math: min 300, max 1800 and current 1200 give 900 * 100
                        // / 1500 = 60. Equal limits make the division throw; the catch absorbs it
                        // and c_L keeps its previous value.
                        c_L[cpuCore] = ((c_F[cpuCore] - (f_Min[cpuCore] / 1000)) * 100) /
                                ((f_Max[cpuCore] / 1000) - (f_Min[cpuCore] / 1000));
                    }
                } catch (Exception ignored) {
                }
                cpuCore++;
            }
        }

        // find device total RAM just for once
        if (r_T == -1.0f) {
            try {
                // Reads only the first 1024 characters, enough for the MemTotal line at the head
                // of /proc/meminfo; on failure r_T stays -1 and the read is tried again on the
                // next tick.
                char[] buffer = new char[1024];
                FileInputStream fs = new FileInputStream("/proc/meminfo");
                InputStreamReader isr = new InputStreamReader(fs);
                BufferedReader bufferedReader = new BufferedReader(isr, 1024);
                bufferedReader.read(buffer);
                bufferedReader.close();
                line = new String(buffer).toLowerCase(Locale.getDefault());
                // The three cuts keep the number before "kb": "memtotal:  3844292 kb" becomes
                // "3844292".
                line = line.substring(line.indexOf("memtotal"));
                line = line.substring(0, (line.indexOf("kb") - 1));
                line = line.substring(line.lastIndexOf(" ") + 1);
                r_T = Float.parseFloat(line);
            } catch (Exception ignored) {
            }
        }

        // get free ram info
        if (r_Cnt-- <= 0) {
            // The post-decrement test sees the old value, so this block runs once the counter has
            // reached 0 and then reloads it from r_Cap.
            r_Cnt = r_Cap;

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);

            // availMem is in bytes; dividing by 1024 gives kB to match r_T. With r_T 4,000,000 and
            // r_F 1,000,000 the used share is 75%.
            r_F = (mi.availMem / 1024.0f);
            r_L = 100.0f * (r_T - r_F) / r_T;
        }

        // apply devices to list
        for (cpuCore = 0; cpuCore < c_Num; cpuCore++) {
            // Offline cores show a zero bar and "offline"; a negative frequency shows no text.
            mItemList.get(cpuCore).barPerc = (cpuOnOff[cpuCore] == 0) ? 0 : c_L[cpuCore];

            mItemList.get(cpuCore).textSecondary = (cpuOnOff[cpuCore] == 0 ? "offline" :
                    (c_F[cpuCore] < 0 ? "" : (c_F[cpuCore] + " MHz")));
        }

        // apply RAM usage to list
        mItemList.get(c_Num).barPerc = (int) r_L;

        // Used and total RAM in MB with one decimal, e.g. 3,000,000 of 4,000,000 kB gives "2929.7
        // / 3906.3 MB"; String.format uses the default locale, so the decimal mark can be a comma.
        mItemList.get(c_Num).textSecondary = String.format("%.1f", ((r_T - r_F) / 1024.0f)) + " / " +
                String.format("%.1f", (r_T / 1024.0f)) + " MB";

        ((CpumanRecyclerAdapter) mRecyclerView.getAdapter()).notifyDataSetChanged();

        // Removing first keeps at most one tick queued, even when a tick was started directly by
        // the load handler.
        rtHandler.removeCallbacks(rtRunnable);
        rtHandler.postDelayed(rtRunnable, 1000 / rtFpsRate);
    }

    /* scaling mode related data and functions here */
    private List<CpuItem> getCpuAdjustInfo() {
        // Rows are built in the order min frequency, max frequency, governor, I/O scheduler;
        // adjustCPU picks its action by row position, so this order and its switch must match.
        // Each row gets -1 as barPerc and shows its current value in textTertiary.
        List<CpuItem> mList = new ArrayList<>();

        String minFreqText;
        String maxFreqText;

        Drawable image;
        image = rDrawable(R.drawable.img_forward);

        // Scaling limits are shown in MHz, e.g. 1800000 kHz as "1800 MHz"; when no core's scaling
        // file parses, the hardware limit from cpuinfo is shown instead.
        minFreqText = (getOverallScalingFrequency("scaling_min_freq", getOverallMinFrequency()) / 1000) + " MHz";
        maxFreqText = (getOverallScalingFrequency("scaling_max_freq", getOverallMaxFrequency()) / 1000) + " MHz";
        // add min freq. element to the base list
        CpuItem li = new CpuItem();
        li.image = image;
        li.text = rString(R.string.cm_adj_minf);
        li.textSecondary = null;
        li.textTertiary = "Current: " + minFreqText;
        li.barPerc = -1;
        mList.add(li);
        // add max freq. element to the base list
        li = new CpuItem();
        li.image = image;
        li.text = rString(R.string.cm_adj_maxf);
        li.textSecondary = null;
        li.textTertiary = "Current: " + maxFreqText;
        li.barPerc = -1;
        mList.add(li);
        // add governor element to the base list
        li = new CpuItem();
        li.image = image;
        li.text = rString(R.string.cm_adj_govr);
        li.textSecondary = null;
        li.textTertiary = "Current: " + getScalingGovernor();
        li.barPerc = -1;
        mList.add(li);
        // add I/O scheduler element to the base list
        li = new CpuItem();
        li.image = image;
        li.text = rString(R.string.cm_adj_iosc);
        li.textSecondary = null;
        li.textTertiary = "Current: " + getIOScheduler();
        li.barPerc = -1;
        mList.add(li);

        return mList;
    }

    /**
     * Returns the union of every core's scaling_available_frequencies as kHz strings, sorted low
     * to high, or an empty array when none can be read.
     */
    private String[] getScalingAvailableFrequencies() {
        List<String> mAvailableFrequencies = new ArrayList<>();

        String cpuStr = "cpu";
        String cpuFile;

        String[] cpuInfo;

        int cpuCore = 0;

        // loop through every core to find out every available frequency to output & allow user to choose
        while (cpuCore >= 0 && cpuCore <= 256) {
            cpuFile = "/sys/devices/system/cpu/" + cpuStr + cpuCore + "/cpufreq/scaling_available_frequencies";

            if (!new File(cpuFile).exists()) {
                break;
            } else {
                cpuInfo = LibFile.shExec(LibFile.bb + "cat " + cpuFile).split(" ");

                // A failed shell read returns LibFile.ERR, and that core adds nothing.
                if (!cpuInfo[0].equals(LibFile.ERR)) {
                    // Copy not previously found frequencies to the list
                    for (String frequency : cpuInfo) {
                        // Keeps each frequency once even when several cores list it.
                        if (!mAvailableFrequencies.contains(frequency))
                            mAvailableFrequencies.add(frequency);
                    }
                }
                cpuCore++;
            }
        }

        if (mAvailableFrequencies.isEmpty())
            return new String[0];

        String[] params = mAvailableFrequencies.toArray(new String[0]);

        // sort frequencies from low to high
        Arrays.sort(params, new Comparator<String>() {
            @Override
            public int compare(String freq1, String freq2) {
                // Compared as integers so "300000" comes before "1200000"; a non-numeric entry
                // makes the sort throw.
                return Integer.valueOf(freq1).compareTo(Integer.valueOf(freq2));
            }
        });

        return params;
    }

    /**
     * Reads each core's cpuinfo_min_freq in kHz through the shell; a core whose read fails gets
     * a_Min, which is filled once from the lowest available frequency and stays 0 if that list is
     * empty.
     */
    private int[] getPerCpuMinFrequency() {
        String cpuFile;
        int[] minFreqs = new int[c_Num];

        int cpuCore = 0;

        // loop through every core to read its minimum frequency
        while (cpuCore < c_Num) {
            cpuFile = "/sys/devices/system/cpu/" + "cpu" + cpuCore + "/cpufreq/cpuinfo_min_freq";
            String result = LibFile.shExec(LibFile.bb + "cat " + cpuFile);
            if (result.equals(LibFile.ERR)) {
                if (a_Min == 0) {
                    String[] avlbFreqs = getScalingAvailableFrequencies();
                    if (avlbFreqs.length > 0) {
                        a_Min = Integer.parseInt(avlbFreqs[0]);
                    }
                }

                minFreqs[cpuCore] = a_Min;
            } else {
                minFreqs[cpuCore] = Integer.parseInt(result);
            }
            cpuCore++;
        }

        return minFreqs;
    }

    private int getOverallMinFrequency() {
        int[] minFreqs = getPerCpuMinFrequency();
        // Sorting the new per-core array ascending puts the lowest minimum at index 0.
        Arrays.sort(minFreqs);

        return minFreqs[0];
    }

    /**
     * Writes the same value, a kHz string from the dialog, to scaling_min_freq of cpu0, cpu1 and
     * so on until a core lacks the file, at most up to cpu256.
     */
    private void setScalingMinFrequency(String frequency) {
        String cpuStr = "cpu";
        String cpuFile;

        int cpuCore = 0;

        // loop through every core to set up user's minimum frequency request
        while (cpuCore >= 0 && cpuCore <= 256) {
            cpuFile = "/sys/devices/system/cpu/" + cpuStr + cpuCore + "/cpufreq/scaling_min_freq";

            if (!new File(cpuFile).exists()) {
                break;
            } else {
                LibFile.shExec(LibFile.bb + "echo " + frequency + " > " + cpuFile);
                cpuCore++;
            }
        }
    }

    /**
     * Mirrors getPerCpuMinFrequency for cpuinfo_max_freq; failed cores get a_Max, the highest
     * available frequency.
     */
    private int[] getPerCpuMaxFrequency() {
        String cpuFile;
        int[] maxFreqs = new int[c_Num];

        int cpuCore = 0;

        // loop through every core to read its maximum frequency
        while (cpuCore < c_Num) {
            cpuFile = "/sys/devices/system/cpu/" + "cpu" + cpuCore + "/cpufreq/cpuinfo_max_freq";
            String result = LibFile.shExec(LibFile.bb + "cat " + cpuFile);
            if (result.equals(LibFile.ERR)) {
                if (a_Max == 0) {
                    String[] avlbFreqs = getScalingAvailableFrequencies();
                    if (avlbFreqs.length > 0) {
                        a_Max = Integer.parseInt(avlbFreqs[avlbFreqs.length - 1]);
                    }
                }

                maxFreqs[cpuCore] = a_Max;
            } else {
                maxFreqs[cpuCore] = Integer.parseInt(result);
            }
            cpuCore++;
        }

        return maxFreqs;
    }

    private int getOverallMaxFrequency() {
        int[] maxFreqs = getPerCpuMaxFrequency();
        Arrays.sort(maxFreqs);

        // After the ascending sort the highest maximum is the last entry.
        return maxFreqs[maxFreqs.length - 1];
    }

    private int getOverallScalingFrequency(String fileName, int hardwareLimit) {
        // The limit set through scaling_min_freq or scaling_max_freq: the lowest minimum or the
        // highest maximum over the cores. The hardware limit stands in when no core can be read.
        boolean lowest = fileName.equals("scaling_min_freq");
        int overall = 0;

        for (int cpuCore = 0; cpuCore < c_Num; cpuCore++) {
            String result = LibFile.shExec(LibFile.bb + "cat /sys/devices/system/cpu/cpu" + cpuCore + "/cpufreq/" + fileName);
            try {
                int frequency = Integer.parseInt(result);
                // overall 0 means no value yet; for the min file the lowest wins and for the max
                // file the highest, so minima of 300000 and 576000 give 300000. A failed read
                // fails parseInt and that core is skipped.
                if (overall == 0 || (lowest ? frequency < overall : frequency > overall))
                    overall = frequency;
            } catch (Exception ignored) {
            }
        }

        return (overall > 0) ? overall : hardwareLimit;
    }

    private void setScalingMaxFrequency(String frequency) {
        String cpuStr = "cpu";
        String cpuFile;

        int cpuCore = 0;

        // loop through every core to set up user's maximum frequency request
        while (cpuCore >= 0 && cpuCore <= 256) {
            cpuFile = "/sys/devices/system/cpu/" + cpuStr + cpuCore + "/cpufreq/scaling_max_freq";

            if (!new File(cpuFile).exists()) {
                break;
            } else {
                LibFile.shExec(LibFile.bb + "echo " + frequency + " > " + cpuFile);
                cpuCore++;
            }
        }
    }

    /**
     * Governors are taken from cpu0 only, as the space-separated list in its
     * scaling_available_governors; a failed read gives an empty array.
     */
    private String[] getScalingAvailableGovernors() {
        String cpuFile;
        String[] mAvailableGovernors;

        cpuFile = "/sys/devices/system/cpu/" + "cpu" + 0 + "/cpufreq/scaling_available_governors";
        mAvailableGovernors = LibFile.shExec(LibFile.bb + "cat " + cpuFile).split(" ");
        if (mAvailableGovernors[0].equals(LibFile.ERR))
            return new String[0];

        return mAvailableGovernors;
    }

    /**
     * Current governor of cpu0, or "" when the read fails, which adjustCPU reports as unable.
     */
    private String getScalingGovernor() {
        String cpuFile;

        cpuFile = "/sys/devices/system/cpu/" + "cpu" + 0 + "/cpufreq/scaling_governor";
        String cpuInfo = LibFile.shExec(LibFile.bb + "cat " + cpuFile);
        if (cpuInfo.equals(LibFile.ERR))
            cpuInfo = "";

        return cpuInfo;
    }

    /**
     * Writes the governor to each core from cpu0 up until a core lacks the file.
     */
    private void setScalingGovernor(String governor) {
        String cpuStr = "cpu";
        String cpuFile;

        int cpuCore = 0;

        // loop through every core to set up user's governor request
        while (cpuCore >= 0 && cpuCore <= 256) {
            cpuFile = "/sys/devices/system/cpu/" + cpuStr + cpuCore + "/cpufreq/scaling_governor";

            if (!new File(cpuFile).exists()) {
                break;
            } else {
                LibFile.shExec(LibFile.bb + "echo " + governor + " > " + cpuFile);
                cpuCore++;
            }
        }
    }

    /**
     * The scheduler file lists names separated by spaces with the active one in brackets, e.g.
     * "noop deadline [cfq]", which becomes noop, deadline and cfq; only mmcblk0 is read.
     */
    private String[] getAvailableIOSchedulers() {
        String cpuFile;
        String[] mAvailableSchedulers;

        cpuFile = "/sys/block/mmcblk0/queue/scheduler";
        mAvailableSchedulers = LibFile.shExec(LibFile.bb + "cat " + cpuFile).split(" ");
        if (mAvailableSchedulers[0].equals(LibFile.ERR))
            return new String[0];

        for (int i = 0; i < mAvailableSchedulers.length; i++) {
            if (mAvailableSchedulers[i].startsWith("[")) {
                mAvailableSchedulers[i] = mAvailableSchedulers[i]
                        .substring(1, mAvailableSchedulers[i].length() - 1);
            }
        }

        return mAvailableSchedulers;
    }

    /**
     * Returns the bracketed entry without brackets, e.g. "cfq" from "noop deadline [cfq]", or ""
     * when the read fails or nothing is bracketed.
     */
    private String getIOScheduler() {
        String cpuFile;
        String mCurrentScheduler = "";
        String[] mAvailableSchedulers;

        cpuFile = "/sys/block/mmcblk0/queue/scheduler";
        mAvailableSchedulers = LibFile.shExec(LibFile.bb + "cat " + cpuFile).split(" ");
        if (mAvailableSchedulers[0].equals(LibFile.ERR))
            return mCurrentScheduler;

        for (String scheduler : mAvailableSchedulers) {
            if (scheduler.startsWith("[")) {
                mCurrentScheduler = scheduler.substring(1, scheduler.length() - 1);
                break;
            }
        }

        return mCurrentScheduler;
    }

    private void setIOScheduler(String scheduler) {
        String cpuFile;

        File[] listFiles = new File("/sys/block").listFiles();

        if (listFiles != null) {
            for (File f : listFiles) {
                // The choice goes to every block device that has queue/scheduler, except names
                // like loop0, zram0 or dm-1, while the offered list and current value come from
                // mmcblk0 alone.
                if (f.isDirectory() && !f.getName().matches("(loop|zram|dm-)[0-9]+")) {
                    File prop = new File(f, "queue/scheduler");
                    if (prop.exists()) {
                        cpuFile = "/sys/block/" + f.getName() + "/queue/scheduler";
                        LibFile.shExec(LibFile.bb + "echo " + scheduler + " > " + cpuFile);
                    }
                }
            }
        }
    }

    protected CpumanRecyclerAdapter.OnItemClickListener recyclerItemClickListener = new CpumanRecyclerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View itemView, int position) {
            // Taps are ignored while LibFile.BUSY is set.
            if (LibFile.BUSY) return;

            adjustCPU(position);
        }
    };

    /**
     * Builds a single-choice dialog for the tapped scaling row: 0 min frequency, 1 max frequency,
     * 2 governor, 3 I/O scheduler. The current value is preselected by linear search; a pick is
     * written, saved and followed by a reload.
     */
    private void adjustCPU(final int btnIndex) {
        if (busy) return;

        String actionStr = null;
        String[] actionArray = null;
        String actionCurrent = null;
        int actionIndex = 0;

        switch (btnIndex) {
            case 0:
                actionStr = rString(R.string.cm_dlg_tmin);
                actionArray = getScalingAvailableFrequencies();
                // Preselects the lowest cpuinfo_min_freq over the cores, as a kHz string matched
                // against the available list.
                actionCurrent = "" + getOverallMinFrequency();
                actionIndex = 0;
                while (actionIndex < actionArray.length && !actionArray[actionIndex].equals(actionCurrent))
                    actionIndex++;
                break;

            case 1:
                actionStr = rString(R.string.cm_dlg_tmax);
                actionArray = getScalingAvailableFrequencies();
                actionCurrent = "" + getOverallMaxFrequency();
                actionIndex = 0;
                while (actionIndex < actionArray.length && !actionArray[actionIndex].equals(actionCurrent))
                    actionIndex++;
                break;

            case 2:
                actionStr = rString(R.string.cm_dlg_tgov);
                actionArray = getScalingAvailableGovernors();
                actionCurrent = getScalingGovernor();
                actionIndex = 0;
                while (actionIndex < actionArray.length && !actionArray[actionIndex].equals(actionCurrent))
                    actionIndex++;
                break;

            case 3:
                actionStr = rString(R.string.cm_dlg_tios);
                actionArray = getAvailableIOSchedulers();
                actionCurrent = getIOScheduler();
                actionIndex = 0;
                while (actionIndex < actionArray.length && !actionArray[actionIndex].equals(actionCurrent))
                    actionIndex++;
                break;
        }

        // A null list or current value only comes from a position outside 0 to 3.
        if (actionArray == null || actionCurrent == null) {
            LibUtil.showMessage(mActivity, R.string.cm_err_unab, R.string.cm_title);
            return;
        }

        // An empty list or empty current value means the read failed.
        if ((actionArray.length == 0) || actionCurrent.isEmpty()) {
            LibUtil.showMessage(mActivity, R.string.cm_err_unab, R.string.cm_title);
            return;
        }

        // The search ran off the end, so the current value is not in the list, e.g. a maximum of
        // 2000000 with available values up to 1800000.
        if (actionArray.length == actionIndex) {
            LibUtil.showMessage(mActivity, R.string.cm_err_unab, R.string.cm_title);
            return;
        }

        // Keeps the raw values before the frequency labels below overwrite actionArray in place;
        // the click handler writes these raw values.
        final String[] values = actionArray.clone();

        // frequencies modification
        if (btnIndex <= 1) {
            try {
                for (int i = 0; i < actionArray.length; i++) {
                    // e.g. "1200000" kHz becomes "1200 MHz"; any non-numeric entry cancels the
                    // dialog with the error message.
                    actionArray[i] = (Integer.parseInt(actionArray[i]) / 1000) + " MHz";
                }
            } catch (Exception e) {
                LibUtil.showMessage(mActivity, R.string.cm_err_unab, R.string.cm_title);
                return;
            }
        }

        final String[] entries = actionArray;

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setIcon(R.drawable.ic_outline_chip);
        builder.setTitle(actionStr);
        builder.setSingleChoiceItems(actionArray, actionIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                String frequency = entries[choice];
                // Takes the kHz value behind the label built above, so "1200 MHz" gives "1200000".
                if (btnIndex <= 1)
                    frequency = values[choice];

                // Each choice is written to sysfs and saved under its own CM_set_sc_ key.
                switch (btnIndex) {
                    case 0:
                        setScalingMinFrequency(frequency);
                        mPrefs.edit().putString("CM_set_sc_min", frequency).apply();
                        break;

                    case 1:
                        setScalingMaxFrequency(frequency);
                        mPrefs.edit().putString("CM_set_sc_max", frequency).apply();
                        break;

                    case 2:
                        setScalingGovernor(frequency);
                        mPrefs.edit().putString("CM_set_sc_gov", frequency).apply();
                        break;

                    case 3:
                        setIOScheduler(frequency);
                        mPrefs.edit().putString("CM_set_sc_hed", frequency).apply();
                        break;
                }

                dialog.dismiss();
                // Reloads so the row shows the value read back from the files; the reload is
                // skipped if another is running.
                loadList(); // update changes to the views
            }
        }).setNegativeButton(rString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        CustomDialog.makeAlertDialogRounded(alertDialog);
    }

    /**
     * Two-choice dialog that stores CM_set_on_boot as true for the second entry and false for the
     * first, preselecting the stored value.
     */
    private void adjustSettings() {
        if (busy) return;

        String[] menuString = new String[]{rString(R.string.cm_set_temp), rString(R.string.cm_set_perm)};
        int index = mPrefs.getBoolean("CM_set_on_boot", false) ? 1 : 0;

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setIcon(R.drawable.ic_outline_settings);
        builder.setTitle(R.string.cm_str_adjs);
        builder.setSingleChoiceItems(menuString, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                mPrefs.edit().putBoolean("CM_set_on_boot", choice == 1).apply();
                dialog.dismiss();
            }
        }).setNegativeButton(rString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        CustomDialog.makeAlertDialogRounded(alertDialog);
    }

    /* common helper functions here */
    public static class CpuItem {
        /**
         * Row model shared by all modes; fields are public and set directly by the list builders
         * and realtime ticks.
         */
        public Drawable image;
        public String text;
        public String textSecondary;
        public String textTertiary;
        /**
         * 0 to 100 for bars in monitor and realtime rows; scaling rows use -1.
         */
        public int barPerc;
        public Object tag;
    }

    public void showInfoHelp() {
        Intent intent = new Intent(mActivity, InfoActivity.class);
        intent.putExtra("INDEX", 7);
        startActivity(intent);
    }

    public static void showFloatingRealtime(Activity activity) {
        LibUtil.showProHints(activity, 1);
    }

    /**
     * Splits ms into hours, zero-padded minutes and zero-padded seconds, with hours not capped at
     * 24: 3,725,000 ms gives "1:02:05", or "1h 02m 05s" with showAbbrev, and 90,000,000 ms gives
     * "25:00:00".
     */
    private static String msToHMS(long milliSeconds, boolean showAbbrev) {
        // Fractions of a second are dropped, so 1999 ms counts as 1 s.
        long totalSeconds = (long) (milliSeconds / 1000.0f);
        float timeInSeconds = totalSeconds;

        long hours = (long) Math.floor(timeInSeconds / (60 * 60));
        long minutes = (long) Math.floor((timeInSeconds - (60 * 60) * hours) / 60);
        long seconds = totalSeconds % 60;

        String lMinutesStr = (minutes < 10 ? "0" : "") + minutes;
        String lSecondsStr = (seconds < 10 ? "0" : "") + seconds;

        if (showAbbrev) {
            return hours + "h " + lMinutesStr + "m " + lSecondsStr + "s";
        }

        return hours + ":" + lMinutesStr + ":" + lSecondsStr;
    }

    public int dipToPix(int dp) {
        // The result is truncated to int, e.g. 4 dp at density 2.5 is 10 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                mActivity.getResources().getDisplayMetrics());
    }

    private String rString(int id) {
        // Returns null while detached, so callers can get a null title or label.
        return (isAdded() ? mActivity.getResources().getString(id) : null);
    }

    private Drawable rDrawable(int id) {
        return (isAdded() ? ContextCompat.getDrawable(mActivity, id) : null);
    }
}
