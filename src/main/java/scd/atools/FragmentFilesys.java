/*
 * Shows either per-filesystem usage rows or the raw lines of a mount listing in a RecyclerView,
 * chosen by the mode stored in the fragment arguments. onActivityCreated opens the preferences and
 * calls initialize, which reads the mode, sets up the toolbar and list, passes the stored root
 * preference to Mtd.open and then calls loadList. loadList uses the shared Mtd.BUSY flag as a
 * guard, binds a fresh adapter to mItemList and runs an AsyncTask. The task's background step
 * publishes one item per entry, and onProgressUpdate appends each item on the UI thread.
 * changeMode builds a remount command from the text of a row and, on success, flips that row's
 * read/write state in place.
 */
package scd.atools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FragmentFilesys extends Fragment {
    /**
     * Bundle key under which newInstance stores the mode and initialize reads it back.
     */
    public static final String FS_ARG_MODE = "SM_ARG_MODE";
    public static final int FS_MODE_DEFAULT  = 0;
    public static final int FS_MODE_MOUNTS   = 1;

    private ActivityMain activityMain;
    private SharedPreferences prefs;
    private View mRootView;
    private List<RecyclerItemFilesys> mItemList;
    private RecyclerView mRecyclerView;
    private RecyclerAdapterFilesys mRecyclerAdapter;

    private int fsMode;

    /**
     * Stores the mode in the arguments so that initialize finds it again when the fragment is
     * recreated.
     */
    public static FragmentFilesys newInstance(int mode) {
        FragmentFilesys fragment = new FragmentFilesys();
        Bundle args = new Bundle();
        args.putInt(FS_ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be ActivityMain, or this cast throws ClassCastException.
        activityMain = (ActivityMain) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_list, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The preferences are opened here because they need the attached activity; initialize
        // reads "AT_root" from them.
        prefs = activityMain.getSharedPreferences("AT_preferences", Context.MODE_PRIVATE);
        initialize();
        setHasOptionsMenu(true);
    }

    public void initialize(){
        activityMain.expandToolbar();
        activityMain.hideSearchbox();
        activityMain.collapseFabMenu();
        activityMain.hideFabMenu();
        activityMain.hideFabSingle();
        activityMain.hideBottomBar();
        activityMain.allowToolbarScroll(true);

        final String mTitle;
        Bundle filesysInfo = getArguments();
        // Missing arguments fall back to the default mode; any other value gives a null title, and
        // both branches of doInBackground then skip, so no rows load.
        fsMode = (filesysInfo == null) ? FS_MODE_DEFAULT : filesysInfo.getInt(FS_ARG_MODE);
        switch (fsMode) {
        case FS_MODE_DEFAULT:
            mTitle = rString(R.string.fsys_title);
            break;
        case FS_MODE_MOUNTS:
            mTitle = rString(R.string.fsys_title);
            break;
        default:
            mTitle = null;
        }
        setTitle(mTitle);

        mItemList = new ArrayList<>();
        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activityMain));
        mRecyclerView.addItemDecoration(new RecyclerViewItemDecoration(dipToPix(4), dipToPix(8)));

        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) mRootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh is switched off, so the list is loaded only through initialize.
        swipeRefreshLayout.setEnabled(false);

        // Called before loadList with the stored root preference, which defaults to false when
        // unset.
        Mtd.open(prefs.getBoolean("AT_root", false));
        loadList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setTitle(String title) {
        activityMain.setTitle(title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * A click on any row calls Utils.showPro with the value 1, whatever the position.
     */
    protected RecyclerAdapterFilesys.OnItemClickListener recyclerItemClickListener = new RecyclerAdapterFilesys.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            Utils.showPro(activityMain, 1);
        }
    };

    private void loadList() {
        // Mtd.BUSY is shared state; while it is set this returns at once and leaves the list as it
        // was. doInBackground clears it just before returning.
        if (Mtd.BUSY) return;
        Mtd.BUSY = true;
        mItemList.clear();
        // A new adapter is built on every load; its second argument is 1 in mounts mode and 0
        // otherwise.
        mRecyclerAdapter = new RecyclerAdapterFilesys(mItemList, ((fsMode==FS_MODE_MOUNTS)?1:0));
        mRecyclerAdapter.setOnItemClickListener(recyclerItemClickListener);
        mRecyclerView.setAdapter(mRecyclerAdapter);
        AsyncTask<Void, RecyclerItemFilesys, String> at = new AsyncTask<Void, RecyclerItemFilesys, String>() {
            @Override
            protected void onPreExecute() {
                if (!isAdded()) return;
            }
            @Override
            protected String doInBackground(Void... voids) {
                if (fsMode == FS_MODE_DEFAULT) {
                    String[][] fsi = Mtd.getFilesystemInfo(false);
                    if (fsi != null) {
                        // Each row is used as info[1] for the StatFs path, info[0] as the
                        // secondary text, info[2] as the type and info[3] as the access flag. The
                        // four-line tertiary text built below is the layout that changeMode later
                        // splits.
                        for (String[] info : fsi ) {
                            try {
                                StatFs stat = new StatFs(info[1]);
                                // Casting to long before multiplying keeps large volumes from
                                // overflowing int, and dividing by 1048576 gives MiB. For example,
                                // a block size of 4096 with 1,000,000 blocks gives 4,096,000,000 /
                                // 1048576 = 3906.
                                int totalSize = (int) ((stat.getBlockSize() * (long) stat.getBlockCount()) / 1048576);
                                int freeSize = (int) ((stat.getBlockSize() * (long) stat.getAvailableBlocks()) / 1048576);
                                // Gives the percentage used, with integer division. For example,
                                // total 3906 and free 1000 give 100 - 100000/3906 = 100 - 25 = 75.
                                // A total of zero gives -1, and the size lines then read "n/a".
                                int percent = totalSize<=0 ? -1 : (100 - (freeSize*100/totalSize));
                                RecyclerItemFilesys item = new RecyclerItemFilesys(null, info[1], info[0], info[3].toUpperCase(Locale.getDefault()) + "\n" + info[2] + "\n" + (percent<0 ? "n/a\nn/a" : totalSize + " MB\n" + freeSize + " MB"));
                                item.setIsRW(info[3].equalsIgnoreCase("RW"));
                                item.setPiePercentage(percent);
                                publishProgress(item);
                            } catch (Exception e) {
                                // continue
                            }
                        }
                    }
                }
                if (fsMode == FS_MODE_MOUNTS) {
                    // Each output line of the mount command becomes one row, with no parsing.
                    String[] mounts = Mtd.exec(Mtd.bb + "mount").split("\n");
                    for (String mount : mounts)
                        publishProgress(new RecyclerItemFilesys(null, null, mount));
                }

                // The flag is cleared on the background thread so that a later loadList can run.
                Mtd.BUSY = false;
                return rString(R.string.done);
            }
            @Override
            protected void onProgressUpdate(RecyclerItemFilesys... items) {
                // Items that arrive after the fragment has been detached are dropped.
                if (isAdded()) {
                    RecyclerItemFilesys item = items[0];
                    mItemList.add(item);
                    mRecyclerAdapter.notifyDataSetChanged();
                }
            }
            @Override
            protected void onPostExecute(final String result) {
                if (isAdded()) {
                    mRecyclerAdapter.notifyDataSetChanged();
                    final String mTitle;
                    switch (fsMode) {
                    case FS_MODE_DEFAULT:
                        mTitle = rString(R.string.fsys_title);
                        break;
                    case FS_MODE_MOUNTS:
                        mTitle = rString(R.string.fsys_title);
                        break;
                    default:
                        mTitle = null;
                    }
                    setTitle(mTitle);
                    if (!result.equals(rString(R.string.done)))
                        Utils.showMessage(activityMain, result, rString(R.string.fsys_title));
                }
            }
        };
        // Any exception thrown while starting the task is swallowed, so the list simply stays
        // empty.
        try { at.execute(); } catch (Exception e) {}
    }

    private void changeMode(final RecyclerItemFilesys entry) {
        final String mountpoint = entry.getText();
        final String blockname = entry.getTextSecondary();
        final String[] fields =  entry.getTextTertiary().split("\n");
        final String imagetype = fields[1];
        // The target access is the opposite of the row's current state.
        final String accesstype = entry.getIsRW() ? "ro" : "rw";
        CustomDialog dialog = new CustomDialog(activityMain, 0);
        dialog.setIcon(R.drawable.ic_menu_alert_mod);
        dialog.setTitle(activityMain.getResources().getString(R.string.fsys_title));
        dialog.setMessage("Remount as " + accesstype.toUpperCase(Locale.getDefault()) + ":\n\n" + mountpoint);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // With accesstype "ro" this reads "mount -o ro,remount -t <type> <block>
                // <mountpoint>". If the result equals Mtd.ERR, the same command is retried with
                // the Mtd.bb prefix.
                String cmd = "mount -o " + accesstype + ",remount -t " + imagetype + " " + blockname + " " + mountpoint;
                String res = Mtd.exec(cmd);
                if (res.equals(Mtd.ERR))
                    res = Mtd.exec(Mtd.bb + cmd);
                if (!res.equals(Mtd.ERR)) {
                    // Rebuilds the tertiary text with the new access flag while keeping the size
                    // lines, so a later split still finds four fields.
                    entry.setTextTertiary(accesstype.toUpperCase(Locale.getDefault()) + "\n" + imagetype + "\n" + fields[2] + "\n" + fields[3]);
                    entry.setIsRW(!entry.getIsRW());
                    mRecyclerAdapter.notifyDataSetChanged();
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });
        // The dialog can't be dismissed by tapping outside it or pressing back, so a button must
        // be chosen.
        dialog.setCancelable(false);
        dialog.show();
    }

    private String rString(int resId) {
        // Returns null once the fragment is detached, because the resources are reached through
        // activityMain.
        return (!isAdded()) ? (null) : activityMain.getResources().getString(resId);
    }

    /**
     * For example, at a display density of 2.0, dipToPix(8) returns 16.
     */
    public int dipToPix(int dip) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, dm);
    }

}
