/*
 * Lists one folder into a grid or list, then decodes better icons for the visible rows, and runs
 * selection, copy, move, delete, rename, permission edits, zip and unzip, search and drag and drop
 * on the rows of mItemList. A folder arrives through the newInstance arguments, the tab's
 * remembered Bundle or openVolumeWithPath. setDir changes mDir, keeps the scroll position in a
 * PositionStore and calls loadFileList, whose AsyncTask fills mItemList on the UI thread and then
 * starts loadThumbs. Long operations run on worker threads and report through main-looper
 * Handlers: message 0 carries progress text, 1 ends the dialog and usually reloads the folder, and
 * 2 or 3 carries a failure text. Each operation raises LibFile.BUSY before it starts and clears it
 * in its handler, its Stop button or its cancel path. prepareBottomBar runs from
 * onPrepareOptionsMenu, so code that changes the selection or Global.cAction calls
 * invalidateOptionsMenu to rebuild the bar.
 */
package scd.atools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The file browser of the current tab (Global.currentTab) inside MainActivity. Paths are local,
 * prefixed with '[FTP]', or reach into a .zip or .apk. Copy and move go through the shared
 * Global.cBoard and Global.cAction clipboard. LibFile.BUSY blocks navigation and new operations
 * while one runs.
 */
public class FilesFragment extends Fragment {

    /**
     * Keys for the newInstance argument Bundle; initialize reads the FM_ARG_PATHS Bundle back and
     * falls back to the tab's stored folder when it is missing.
     */
    public final static String FM_ARG_PAGE = "FM_ARG_PAGE";
    public final static String FM_ARG_PATHS = "FM_ARG_PATHS";

    /**
     * Preferences key for the three-character search option string; searchFile reads it when it
     * opens and writes it when a search starts.
     */
    private static final String FM_SEARCH_OPTS = "FM_searchopts";

    private MainActivity activityMain;
    private View mRootView;
    private RecyclerView mRecyclerView;
    private CustomGridView mGridView;
    /**
     * Stack of scroll positions, one entry per folder level opened by forward navigation. setDir
     * pushes or pops it, the scroll listeners update the top entry, and setViewToPosition applies
     * the top entry after each listing.
     */
    private PositionStore mPos;
    private FilesRecyclerAdapter mRecyclerAdapter;
    private FilesGridAdapter mGridAdapter;
    /**
     * The one list that both adapters wrap. It is cleared and refilled in place on each load,
     * never replaced after initialize, so adapters keep a valid reference; a row's checked flag is
     * its selection state.
     */
    private List<FileItem> mItemList;
    private TextView mDummyView;
    private ProgressBar mProgress;
    /**
     * Lists archive entries for loadFileList and performs zip, unzip and extraction; a new one is
     * made on every initialize.
     */
    private ZipHelper mZip;
    private SharedPreferences prefs;
    /**
     * Null until the first loadFileList call.
     */
    private ArrayList<String> sPaths;

    /**
     * Current folder, or null before the first load picks a default. Names are appended to it
     * directly (mDir + name) in newFolder, rename, zip and newTextFile, so it is kept ending in a
     * separator.
     */
    private String mDir = null;
    /**
     * The folder where back() stops going up; it is compared after addSlash, so it may be stored
     * with or without a trailing slash.
     */
    private String mRootDir = null;
    /**
     * Shown as the tab title, and stored with mDir in the tab Bundle and in shortcuts.
     */
    private String mVolName = null;
    /**
     * Row name to highlight after the next listing; set by openVolumeWithPath and cleared by
     * highlightItem whether or not it matched.
     */
    private String mHighlightName = null;
    /**
     * Asks the listing and thumbnail loops to quit. stopLoading(true) raises it while it waits,
     * and it is cleared by the listing's onPostExecute and at the end of stopLoading().
     */
    private boolean stopLoading = false;
    /**
     * True while a listing or thumbnail task runs. Swipe refresh and the idle-scroll thumbnail
     * passes check it, and stopLoading(true) waits for it to fall.
     */
    private boolean isLoading = false;
    /**
     * The newest listing task. An older task compares itself with this field and drops its rows
     * and its result. It is volatile because the thumbnail worker thread reads it through
     * isListLoadRunning.
     */
    private volatile AsyncTask<Void, FileItem, String> mListTask = null;
    /**
     * Tab captured in initialize from Global.currentTab, so a later tab switch does not change
     * which Global.pathsTab this screen reads or writes.
     */
    private int mTab;

    /**
     * paths holds DIR, ROOTDIR and VOLNAME of the folder to open. Without it the tab's folder in
     * Global.pathsTab1 or 2 opens.
     */
    public static FilesFragment newInstance(int index, Bundle paths) {
        FilesFragment fragment = new FilesFragment();
        Bundle args = new Bundle();
        args.putInt(FM_ARG_PAGE, index);
        args.putBundle(FM_ARG_PATHS, paths);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only inflates the layout. Views are looked up and listeners wired in initialize, which runs
     * from onActivityCreated once the activity is available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_files, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be MainActivity; any other activity fails this cast.
        activityMain = (MainActivity) getActivity();
        activityMain.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activityMain.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_menu);
        // prefs is read before initialize, which needs it for the root flag, the list mode and the
        // sort order.
        prefs = activityMain.getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);
        initialize();
        // Enables the options menu; onPrepareOptionsMenu also rebuilds the bottom bar each time
        // the menu is refreshed.
        setHasOptionsMenu(true);
    }

    @SuppressLint("InflateParams")
    public void initialize() {
        // Reset browse bar; its back button goes up like the back key.
        activityMain.expandToolbar();
        activityMain.showTopBar(BoxBar.NAV_MODE).setNavBackButtonClickListener(new BoxBar.OnNavBackButtonClickListener() {
            @Override
            public void onItemClick(View itemView) {
                back();
            }
        });

        // Reset BottomBar
        activityMain.hideBottomBar();
        activityMain.allowToolbarScroll(true);

        // The adapters are built around this list object, so it must exist before
        // setListAndAdapter runs.
        mItemList = new ArrayList<>();
        setListAndAdapter();

        mDummyView = (TextView) mRootView.findViewById(R.id.tv_dummy);
        mProgress = (ProgressBar) mRootView.findViewById(R.id.progressBar);

        // The AT_root preference, default false, is passed to LibFile.shOpen before the first
        // listing.
        LibFile.shOpen(prefs.getBoolean("AT_root", false));
        mZip = new ZipHelper();
        // From here on this screen works for the tab that was current when it was initialized.
        mTab = Global.currentTab;
        mPos = new PositionStore();

        // Explicit arguments win over the tab's remembered folder. When both are null, mDir stays
        // null and loadFileList picks primary storage or '/'.
        Bundle args = getArguments();
        Bundle paths = args == null ? null : args.getBundle(FM_ARG_PATHS);
        if (paths == null) paths = (mTab == 2) ? Global.pathsTab2 : Global.pathsTab1;
        if (paths != null) {
            // A trailing slash is added because back() compares mDir with '[FTP]/' and with
            // addSlash(mRootDir), and file names are appended to it.
            mDir = LibFile.addSlash(paths.getString(Global.BUNDLE_DIR));
            mRootDir = paths.getString(Global.BUNDLE_ROOTDIR);
            mVolName = paths.getString(Global.BUNDLE_VOLNAME);
            // Stores the opened folder in the tab at once, so a folder passed as an argument
            // replaces what the tab held before.
            saveCurrentDirToPrefs();
        }

        loadFileList();
    }

    /**
     * Mode 0 uses the grid. Any other stored mode (1 list, 2 card) uses the RecyclerView. Views
     * are wired only once, but a new adapter wrapping mItemList is built on every call.
     */
    private void setListAndAdapter() {
        if (isGrid()) {
            // Listeners and the swipe layout are wired only the first time a view is used. Later
            // calls, such as from onConfigurationChanged or setDisplayMode, only change the
            // adapter and the column count.
            if (mGridView == null) {
                mGridView = (CustomGridView) mRootView.findViewById(R.id.gridView);
                mGridView.setOnItemClickListener(itemClickListener);
                mGridView.setOnItemLongClickListener(itemLongClickListener);
                mGridView.setOnScrollListener(gridScrollListener);
                // The drag listener is attached only if Global.dndMode is above 0 when this view
                // is first wired; a later change of dndMode does not add or remove it.
                if (Global.dndMode > 0) mGridView.setOnDragListener(recyclerViewDragListener);
                setSwipeRefresh(R.id.gridViewSwipeRefreshLayout);
            }

            // Determine screen orientation
            if (activityMain.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                mGridView.setNumColumns(5);
            else
                mGridView.setNumColumns(3);

            mGridAdapter = new FilesGridAdapter(activityMain, mItemList);
            mGridView.setAdapter(mGridAdapter);

            // Each mode has its own swipe layout wrapping its own view. Switching modes only
            // toggles which one is visible, so the hidden view keeps its listeners.
            mRootView.findViewById(R.id.gridViewSwipeRefreshLayout).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.recyclerViewSwipeRefreshLayout).setVisibility(View.GONE);
        } else {
            if (mRecyclerView == null) {
                mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recyclerView);
                // getViewPosition and setViewToPosition cast this layout manager to
                // LinearLayoutManager, so it has to stay one.
                mRecyclerView.setLayoutManager(new LinearLayoutManager(activityMain));
                mRecyclerView.addOnScrollListener(scrollListener);
                if (Global.dndMode > 0) mRecyclerView.setOnDragListener(recyclerViewDragListener);

                // The fast scroller is bound once, together with the RecyclerView, and reports
                // thumb release through fastScrollListener.
                RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) mRootView.findViewById(R.id.recyclerFastScroller);
                fastScroller.setRecyclerView(mRecyclerView);
                fastScroller.setOnFastScrollListener(fastScrollListener);
                setSwipeRefresh(R.id.recyclerViewSwipeRefreshLayout);
            }

            mRecyclerAdapter = new FilesRecyclerAdapter(mItemList);
            mRecyclerAdapter.setOnItemClickListener(recyclerItemClickListener);
            mRecyclerAdapter.setOnItemLongClickListener(recyclerItemLongClickListener);
            mRecyclerView.setAdapter(mRecyclerAdapter);

            mRootView.findViewById(R.id.recyclerViewSwipeRefreshLayout).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.gridViewSwipeRefreshLayout).setVisibility(View.GONE);
        }
    }
    /**
     * Installs the pull-to-refresh handler for the given swipe layout, in the accent colour.
     */
    private void setSwipeRefresh(int id) {
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(id);
        swipeRefreshLayout.setColorSchemeColors(rColor(R.color.color_accent_blue));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is dismissed at once because mProgress shows the load instead. A
                // pull during a running load is ignored.
                swipeRefreshLayout.setRefreshing(false);
                if (!isLoading) loadFileList();
            }
        });
    }

    @Override
    public void onDestroy() {
        // close() hides the bars this screen owns before the fragment goes.
        close();
        super.onDestroy();
    }

    /**
     * The top bar and the bottom bar belong to this screen. A pending copy or move and an FTP
     * session stay for the next screen.
     */
    public boolean close() {
        // activityMain is still null if onActivityCreated never ran. A screen that has taken
        // this one's place and shows the top bar keeps it; a Files screen keeps the bottom bar too.
        if (activityMain != null) {
            if (!activityMain.keepsTopBar())
                activityMain.hideTopBar();
            if (!isFilesScreen(activityMain.getSupportFragmentManager().findFragmentById(R.id.container)))
                activityMain.hideBottomBar();
        }
        return true;
    }

    /**
     * Both the folder view and Files home count as Files screens. Any other fragment, or null when
     * the container is empty, gives false.
     */
    static boolean isFilesScreen(Fragment fragment) {
        return fragment instanceof FilesFragment || fragment instanceof FilesHomeFragment;
    }

    // 0 = not handled 1 = handled 2 = left to Files home
    public int back() {

        int result = 0;

        // Does nothing while BUSY or before a folder is known. '[FTP]/' is the server's root and
        // ends the session; the root of the volume returns to Files home.
        if (!LibFile.BUSY && mDir != null) {

            // Example: with root '/storage/emulated/0', mDir '/storage/emulated/0/Music/' goes up
            // one level. mDir '/storage/emulated/0/' equals addSlash(mRootDir) and leaves for
            // Files home.
            if (mDir.equals("[FTP]/")) {
                disconnectFromFTP(activityMain);
                result = 1;
            } else if (!mDir.equals("/") && !mDir.equals(LibFile.addSlash(mRootDir))) {
                // true marks backward navigation, so setDir pops the saved position and the parent
                // folder comes back at its old scroll offset.
                setDir(LibFile.pathOnly(mDir), true);
                result = 1;
            } else {
                // The tab forgets its folder before Files home opens.
                if (mTab == 2) Global.pathsTab2 = null;
                else Global.pathsTab1 = null;
                activityMain.setFragment("FILES_HOME", 0, null, 2);
                result = 2;
            }
        }

        return result;
    }

    /**
     * Opens dir and highlights the row named fileName. Without a volume the root is the storage
     * volume that holds dir, or '/' off the volumes.
     */
    public void openVolumeWithPath(VolumeItem vol, String dir, String fileName) {
        if (vol != null) {
            mRootDir = vol.path;
            mVolName = vol.name;
        } else {
            String root = LibFile.getStorageRootDir(activityMain, dir);
            // A path on no storage volume uses '/' as its root, so back() goes all the way up, and
            // the volume takes the device-root label.
            mRootDir = (root == null) ? "/" : root;
            mVolName = (root == null) ? rString(R.string.fm_mnu_devr) : LibFile.nameOnly(root);
        }
        mHighlightName = fileName;
        // Positions saved for the previous folder chain are dropped, because this jump does not
        // follow that chain.
        mPos.clearStack();
        setDir(LibFile.addSlash(dir), false);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The bottom bar is rebuilt for either orientation, and the grid takes 5 or 3 columns.
        activityMain.hideBottomBar();
        activityMain.invalidateOptionsMenu();
        // Only the grid depends on orientation. It gets a new adapter with the new column count,
        // while the list keeps its adapter.
        if (isGrid()) setListAndAdapter();
    }

    /**
     * The app name is shown before any folder is known. After that it is the folder without its
     * trailing separator and the row count in brackets, or the bare path if the list does not
     * exist yet.
     */
    public String getTitle() {
        return (mDir == null ? rString(R.string.app_name) : mItemList != null ? LibFile.remSlash(mDir) + " [" + (mItemList.size()) + "]" : mDir);
    }
    private void setTitle(String title) {
        activityMain.getTopBar().setPath(title);
    }
    private void setTabTitle(String title) {
        activityMain.setTitle(title);
    }
    public String getCurrentDir() {
        return mDir;
    }

    /**
     * The folder is kept in Global.pathsTab1 or 2 with its ROOTDIR and VOLNAME, so the tab opens
     * it again. Folders inside a zip are not remembered.
     */
    private void saveCurrentDirToPrefs() {

        if (archiveEnd(mDir) > 0) return;                       // DO NOT remember Zip folders

        // A fresh Bundle is built on each save instead of editing the tab's previous one.
        Bundle b = new Bundle();
        b.putString(Global.BUNDLE_DIR, mDir);
        b.putString(Global.BUNDLE_ROOTDIR, mRootDir);
        b.putString(Global.BUNDLE_VOLNAME, mVolName);
        if (mTab == 2) Global.pathsTab2 = b;
        else Global.pathsTab1 = b;
    }


    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_files, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // Only the tab-2 icon is set here; tab 1 keeps the icon from the menu resource.
        if (Global.currentTab == 2) {
            menu.findItem(R.id.action_tab).setIcon(R.drawable.ic_navmenu_tab2);
        }

        // Go back button
        boolean showBackButton = prefs.getBoolean("AT_show_backbutton", true);
        if (!showBackButton) {
            menu.findItem(R.id.action_backbutton).setVisible(false);
        }

        // Archive file
        if (mDir != null) {
            // Inside an archive neither a folder nor a file can be created. On an FTP path only
            // the new-file item is hidden.
            boolean arc = archiveEnd(mDir) > 0;
            boolean isFtp = mDir.startsWith("[FTP]");
            if (arc) {
                menu.findItem(R.id.action_newfolder).setVisible(false);
                menu.findItem(R.id.action_newfile).setVisible(false);
            }
            if (isFtp) {
                menu.findItem(R.id.action_newfile).setVisible(false);
            }
        }

        // List mode and sort order in use
        int listMode = prefs.getInt("AT_list_mode", 0);
        // The stored list mode checks its radio item: 0 grid, 1 list, anything else card.
        menu.findItem(listMode == 0 ? R.id.action_viewgrid : listMode == 1 ? R.id.action_viewlist : R.id.action_viewcard).setChecked(true);
        int sortMode = prefs.getInt("AT_sort_mode", 0);
        // Sort values are read as ranges, so 0 or 1 checks name, 2 or 3 date, and 4 or more size.
        // This method writes only 0, 2 or 4.
        menu.findItem(sortMode >= 4 ? R.id.action_sortsize : sortMode >= 2 ? R.id.action_sortdate : R.id.action_sortname).setChecked(true);

        // The bottom bar is refreshed from here, which is why state changes elsewhere call
        // invalidateOptionsMenu().
        prepareBottomBar();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        boolean handled = true;
        // Every id in this switch counts as handled; any other id goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_selectall:
                selectAll();
                break;

            case R.id.action_deselect:
                deselectAll();
                break;

            case R.id.action_backbutton:
                back();
                break;

            case R.id.action_newfolder:
                newFolder();
                break;

            case R.id.action_newfile:
                newTextFile();
                break;

            case R.id.action_searchfile:
                searchFile();
                break;

            case R.id.action_viewgrid:
                setDisplayMode(0);
                break;

            case R.id.action_viewlist:
                setDisplayMode(1);
                break;

            case R.id.action_viewcard:
                setDisplayMode(2);
                break;

            case R.id.action_sortname:
                setSortMode(0);
                break;

            case R.id.action_sortdate:
                setSortMode(2);
                break;

            case R.id.action_sortsize:
                setSortMode(4);
                break;

            case R.id.action_tab:
                switchTab();
                break;

            case R.id.action_infohelp:
                Intent intent = new Intent(activityMain, InfoActivity.class);
                intent.putExtra("INDEX", 0);
                startActivity(intent);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Mode 0 is the grid, 1 the plain list and 2 the card list. The mode is stored first, since
     * the adapters read it.
     */
    private void setDisplayMode(int mode) {
        if (prefs.getInt("AT_list_mode", 0) != mode) {
            prefs.edit().putInt("AT_list_mode", mode).commit();
            setListAndAdapter();
            // The menu refresh moves the check mark to the new view item.
            activityMain.invalidateOptionsMenu();
        }
    }
    /**
     * Sorting is done by the listing calls, which receive the sort mode, so a change needs a full
     * reload. Archive listings ignore it. Choosing the current mode again does nothing.
     */
    private void setSortMode(int mode) {
        if (prefs.getInt("AT_sort_mode", 0) != mode) {
            prefs.edit().putInt("AT_sort_mode", mode).commit();
            loadFileList();
        }
    }

    /**
     * Opens the other tab: its folder, or Files home when it has none.
     */
    private void switchTab() {
        Global.currentTab = (Global.currentTab == 1) ? 2 : 1;
        activityMain.setFragment("FILES", 0, null, Global.currentTab == 2 ? 3 : 2);
    }

    /**
     * Builds or hides the bottom bar from Global.cAction and the checked rows.
     */
    private void prepareBottomBar() {
        /* Will inlcude 2 - 4 buttons:
            - copy mode
            - cancel copy to mode
            - concur (paste) copy mode
            - move mode
            - cancel paste from mode
            - concur (paste) move mode
            - confirm delete selection
            - the item menu of the first selected row
         */
        boolean show = Global.cAction >= 1;
        // With no copy or move pending, the bar shows only while at least one row is checked.
        if (!show) {
            for (FileItem item : mItemList) {
                if (item.checked) {
                    show = true;
                    break;
                }
            }
        }

        if (!show) {
            activityMain.hideBottomBar();
        } else {
            // Global.cAction: -1 means the idle selection bar is already built, 0 idle, 1 a
            // pending copy and 2 a pending move. Rebuild only when the bar is hidden or the state
            // is not the built-idle -1. Checking more rows while the idle bar is open therefore
            // does not rebuild it each time.
            if (activityMain.getBottomBar().getVisibility() != View.VISIBLE || Global.cAction != -1) {
                // Archive state is taken from the folder shown now, and it decides which buttons
                // are enabled.
                final boolean isArc = archiveEnd(mDir) > 0;
                if (Global.cAction <= 0) {
                    Global.cAction = -1;
                    ButtonBar bb = activityMain.getBottomBar();
                    bb.resetButtonBar();
                    bb.addButton(rDrawable(R.drawable.ic_menu_copy), rString(R.string.fm_dlg_copy));
                    bb.addButton(rDrawable(R.drawable.ic_menu_cut_mod), rString(R.string.fm_dlg_move));
                    bb.addButton(rDrawable(R.drawable.ic_menu_delete), rString(R.string.fm_dlg_dele));
                    bb.addButton(rDrawable(R.drawable.ic_menu_info), rString(R.string.fm_mnu_more));
                    // Button order here: 0 copy, 1 move, 2 delete, 3 the item menu.
                    bb.setOnItemClickListener(new ButtonBar.OnItemClickListener() {
                        @Override
                        public void onItemClick(View v, int which) {
                            if (which == 0) copy();
                            else if (which == 1) move();
                            else if (which == 2) delete();
                            else if (which == 3) {
                                // The item menu works on the first checked row in list order and
                                // is anchored on the pressed bar button.
                                int[] ps = getCheckedItemPositions();
                                if (ps.length > 0) showItemPopupMenu(ps[0], v);
                            }
                        }
                    });
                    // Inside an archive, move and delete are disabled, which leaves copy and the
                    // item menu.
                    if (isArc) {
                        bb.setButtonEnabled(1, false);
                        bb.setButtonEnabled(2, false);
                    }
                } else if (Global.cAction >= 1) {
                    ButtonBar bb = activityMain.getBottomBar();
                    bb.resetButtonBar();
                    bb.addButton(rDrawable(R.drawable.ic_outline_block), rString(R.string.cancel));
                    // The paste label adds the clipboard count in parentheses, so three entries
                    // show as the paste text followed by ' (3)'.
                    bb.addButton(rDrawable(R.drawable.ic_outline_paste_mod), rString(R.string.fm_mnu_pste) + " (" + Global.cBoard.size() + ")");
                    bb.setOnItemClickListener(new ButtonBar.OnItemClickListener() {
                        @Override
                        public void onItemClick(View v, int which) {
                            // Cancel goes through copy() or move(). Called in their own mode, they
                            // clear the clipboard and reset cAction to 0.
                            if (which == 0 && Global.cAction == 1) copy();
                            else if (which == 0 && Global.cAction == 2) move();
                            else if (which == 1) paste(mDir, false);
                        }
                    });
                    // Pasting into an archive is disabled; only cancel stays active.
                    if (isArc) {
                        bb.setButtonEnabled(1, false);
                    }
                }

                activityMain.expandToolbar();
                activityMain.showBottomBar();
            }
        }
    }

    /**
     * Lists mDir on a background task and publishes rows one by one. Without storage permission
     * nothing loads, and the permission is asked for with request code 10010.
     */
    public void loadFileList() {

        if (mDir != null && !LibFile.checkStoragePermissions(activityMain, mDir, Global.AT_FM_LIST_REQUEST)) {
            setTitle(rString(R.string.app_name));
            return;
        }

        // Storage roots are read once. Rows whose path is one of them get the SD card icon.
        if (sPaths == null) {
            sPaths = LibFile.getExternalStorageDirectories(activityMain);
        }

        if (mDir == null) {
            // Default folder: primary storage when it is mounted, otherwise the root separator.
            // mRootDir is set to the same folder, so back() from it goes straight to Files home.
            mDir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? LibFile.addSlash(LibFile.getExternalPrimaryStorageDir()) : File.separator;
            mRootDir = LibFile.remSlash(mDir);
            mVolName = rString(R.string.fm_title);
            saveCurrentDirToPrefs();
        }

        // The field is copied into a local, so the background task keeps listing the folder it
        // started with even if mDir changes meanwhile.
        final String mDir = this.mDir;
        final int sortMode = prefs.getInt("AT_sort_mode", 0);
        setTitle(LibFile.remSlash(mDir) + " [...]");
        setTabTitle(mVolName);

        AsyncTask<Void, FileItem, String> at = new AsyncTask<Void, FileItem, String>() {

            @Override
            protected void onPreExecute() {
                // A detached fragment gets no UI changes. The task still runs, but its isAdded
                // checks cut the loop short and drop its rows.
                if (!isAdded()) {
                    isLoading = false;
                } else {
                    isLoading = true;
                    mItemList.clear();
                    notifyDataSetChanged();
                    mDummyView.setVisibility(View.GONE);
                    mProgress.setVisibility(View.VISIBLE);
                    activityMain.invalidateOptionsMenu();
                }
            }

            @SuppressWarnings("SuspiciousNameCombination")
            @Override
            protected String doInBackground(Void... params) {

                String result = "";

                // FTP listings reconnect first. A non-empty reply is an error text; onPostExecute
                // shows it and clears the list.
                if (isFtp(mDir)) {
                    result = LibFile.ftpReconnect();
                    if (result.length() > 0) {
                        return result;
                    }
                }

                // arcPos is the index just past '.zip' or '.apk'. Example: for
                // '/sdcard/a.zip/docs/' it is 13, the three letters before it are 'zip', and an
                // entry '/sdcard/a.zip/docs/b.txt' gets the info '[zip] /docs/b.txt'.
                int arcPos = archiveEnd(mDir);
                boolean isArc = arcPos > 0;
                List<FileItem> list = null;
                if (isArc) {
                    // Archive listings return bare entry paths. The info text is the three
                    // letters before arcPos in brackets plus the path inside the
                    // archive.
                    list = new ArrayList<>();
                    for (String entry : mZip.browseZip(mDir)) {
                        FileItem item = new FileItem();
                        item.path = entry;
                        // Entries that end in '/' become folders, which itemClick opens with
                        // setDir instead of launching a viewer.
                        item.type = entry.endsWith("/") ? "d" : "-";
                        item.perm = "[" + mDir.substring(arcPos - 3, arcPos) + "] " + entry.substring(arcPos);
                        item.name = LibFile.nameOnly(entry);
                        item.isArc = true;
                        list.add(item);
                    }
                } else if (isFtp(mDir)) {
                    list = LibFile.ftpGetFileList(mDir, sortMode);
                } else if (needSAF(mDir)) {
                    list = LibFile.safGetFileList(activityMain, mDir, sortMode);
                } else {
                    list = LibFile.shGetFileListDetailed(activityMain, mDir, null, null, sortMode);
                }

                // A null listing returns LibFile.ERR, which shows the empty placeholder view.
                if (list != null) {

                    // Folders go straight into itemList and files into tempList, which is appended
                    // afterwards. So folders always come first, within the order the listing
                    // returned.
                    List<FileItem> itemList = new ArrayList<>();
                    List<FileItem> tempList = new ArrayList<>();

                    Drawable foldIcon = rDrawable(R.drawable.ic_list_folder);
                    Drawable fileIcon = rDrawable(R.drawable.ic_list_file);
                    // The picture icon is found once per load: the first picture's viewer-app icon
                    // is reused for all pictures. Later, loadThumbs replaces it with a decoded
                    // thumbnail on the local filesystem.
                    Drawable pictIcon = null;
                    Drawable archIcon = rDrawable(R.drawable.ic_list_zip);

                    for (FileItem item : list) {

                        // Detaching just stops the loop. A stop request also forces an empty
                        // result, so onPostExecute treats the rows made so far as a successful
                        // load.
                        if (!isAdded()) break;
                        if (stopLoading) {
                            result = "";
                            break;
                        }

                        String filePath = item.path;
                        String fileType = item.type;
                        String fileName = item.name;
                        boolean isSymlink = false;

                        // A link takes its target's type for the icon and the branch below,
                        // while its own type still says 'l'.
                        if (fileType.equals("l")) {
                            isSymlink = true;
                            // Only the local type changes. The item keeps type 'l', so the popup
                            // menu still offers the symlink entries and itemClick resolves the
                            // link again.
                            fileType = LibFile.fGetFileType(LibFile.getFileLink(filePath));
                        }

                        if (fileType.equals("d")) {

                            // Directory paths always end with '/'. copy, move, delete and paste
                            // detect directories by that slash, and paste appends names straight
                            // onto it.
                            item.path = LibFile.addSlash(filePath);
                            Drawable tempIcon = null;
                            // remSlash is applied because the storage roots are listed without a
                            // trailing separator.
                            if (sPaths.contains(LibFile.remSlash(filePath))) {
                                tempIcon = rDrawable(R.drawable.icon_sdcard);
                            } else {
                                tempIcon = foldIcon;
                            }
                            if (isSymlink) {
                                // A link folder gets the plain folder icon with the link overlay
                                // on top, even when it is also a storage root. If building the
                                // layered icon throws, a prepared link icon is used.
                                try {
                                    Drawable overlay = rDrawable(R.drawable.icon_symlink_overlay);
                                    tempIcon = new LayerDrawable(new Drawable[] { foldIcon, overlay });
                                } catch (Exception ex) {
                                    tempIcon = rDrawable(R.drawable.ic_list_folder_link);
                                }
                            }
                            item.image = tempIcon;
                            // Folder icons are final, so loadThumbs skips folders.
                            item.thumbnail = true;
                            itemList.add(item);
                        } else {

                            // split > 0 ignores a dot in the first position, so '.nomedia' has no
                            // extension and gets the plain file icon.
                            int split = fileName.lastIndexOf('.');
                            String ext = "";
                            if (split > 0) {
                                ext = fileName.substring(split).toLowerCase(Locale.getDefault());
                            }

                            Drawable tempIcon = null;
                            boolean isThumbLoaded = false;

                            // Files without an extension and .zip files get fixed icons and are
                            // marked loaded. Other files stay unloaded so loadThumbs can fetch an
                            // app icon or a picture thumbnail later.
                            if (ext.length() <= 0) {
                                tempIcon = fileIcon;
                                isThumbLoaded = true;
                            } else if (ext.equals(".zip")) {
                                tempIcon = archIcon;
                                isThumbLoaded = true;
                            } else if (".png.gif.jpg.bmp".contains(ext)) {
                                if (pictIcon == null) {
                                    // findIcon asks PackageManager which activity views this file
                                    // type and takes that activity's icon; null falls back to the
                                    // file icon.
                                    Drawable icon = findIcon(activityMain.getPackageManager(), filePath);
                                    if (icon != null) {
                                        pictIcon = icon;
                                    } else {
                                        pictIcon = fileIcon;
                                    }
                                }
                                tempIcon = pictIcon;
                            } else {
                                tempIcon = fileIcon;
                            }

                            // A linked file gets its viewer-app icon now and is marked loaded, so
                            // loadThumbs never decodes a thumbnail for it. Then the link overlay
                            // is stacked on top.
                            if (isSymlink) {
                                if (!isThumbLoaded) {
                                    isThumbLoaded = true;
                                    Drawable icon = findIcon(activityMain.getPackageManager(), filePath);
                                    if (icon != null) {
                                        tempIcon = icon;
                                    }
                                }
                                try {
                                    Drawable overlay = rDrawable(R.drawable.icon_symlink_overlay);
                                    tempIcon = new LayerDrawable(new Drawable[] { tempIcon, overlay });
                                } catch (Exception ex) {
                                    tempIcon = rDrawable(R.drawable.ic_list_file_link);
                                }
                            }

                            item.image = tempIcon;
                            item.thumbnail = isThumbLoaded;
                            tempList.add(item);
                        }
                    }

                    for (FileItem listItem : tempList) {
                        itemList.add(listItem);
                    }

                    // Rows reach the UI thread one at a time; onProgressUpdate appends each to
                    // mItemList and redraws.
                    for (FileItem listItem : itemList) {
                        publishProgress(new FileItem[] { listItem });
                    }

                } else {
                    // A null listing, for example from an unreadable folder or failed FTP listing,
                    // becomes LibFile.ERR.
                    result = LibFile.ERR;
                }

                return result;
            }

            @Override
            protected void onProgressUpdate(FileItem... progress) {
                // Rows from a replaced task are dropped, so two loads never mix their rows in
                // mItemList.
                if (!isAdded() || this != mListTask) return;
                FileItem item = progress[0];
                mItemList.add(item);
                notifyDataSetChanged();
            }

            @Override
            protected void onPostExecute(String result) {

                // A load replaced by a newer one leaves the flags and the list to that one.
                if (this != mListTask) return;

                // BUSY, raised by setDir, is cleared here, and only by the current listing task.
                LibFile.BUSY = false;
                isLoading = false;
                stopLoading = false;

                if (!isAdded()) return;
                notifyDataSetChanged();
                mProgress.setVisibility(View.GONE);
                // Restores the saved scroll position: (0,0) after entering a new folder, the old
                // offset after going back.
                setViewToPosition();
                activityMain.invalidateOptionsMenu();

                setTitle(LibFile.remSlash(mDir) + " [" + (mItemList.size()) + "]");
                setTabTitle(mVolName);
                highlightItem();

                // LibFile.ERR shows the empty view. Other text is an FTP error and also empties
                // the list. An empty string means success and starts thumbnail loading.
                if (result.equals(LibFile.ERR)) {
                    mDummyView.setVisibility(View.VISIBLE);
                } else if (result.length() > 0) {
                    mItemList.clear();
                    notifyDataSetChanged();
                    LibUtil.showMessage(activityMain, result, rString(R.string.fm_ftp_mngr));
                } else {
                    // Thumbnails load only after a successful listing; errors and the empty
                    // placeholder skip them.
                    loadThumbs();
                }
            }
        };

        // mListTask is set before execute so that this task's rows pass the check in
        // onProgressUpdate. AsyncTask.execute uses the shared serial executor, so the load waits
        // behind a running thumbnail task.
        mListTask = at;
        try {
            // An exception from execute is swallowed; the screen then keeps the title set above.
            at.execute();
        } catch (Exception ex) { }

    }

    /**
     * Scrolls to the row named mHighlightName, set by openVolumeWithPath, and highlights it once.
     */
    private void highlightItem() {
        if (mHighlightName == null) return;
        for (int i = 0; i < mItemList.size(); i++) {
            if (mHighlightName.equals(mItemList.get(i).name)) {
                if (isGrid()) {
                    mGridAdapter.highlightItemAtPosition(i);
                    mGridView.setSelection(i);
                } else {
                    mRecyclerAdapter.highlightItemAtPosition(i);
                    mRecyclerView.scrollToPosition(i);
                }
                notifyDataSetChanged();
                break;
            }
        }
        // Cleared even when no row matched, so a later reload does not highlight anything.
        mHighlightName = null;
    }

    /**
     * Notifies the adapter of the list or grid that is in use.
     */
    public void notifyDataSetChanged() {
        if (isGrid())
            mGridAdapter.notifyDataSetChanged();
        else
            mRecyclerAdapter.notifyDataSetChanged();
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * The volatile field is read once into a local, so the null check and the status check see the
     * same task.
     */
    private boolean isListLoadRunning() {
        AsyncTask<Void, FileItem, String> task = mListTask;
        return task != null && task.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * With join, it raises stopLoading every 10 ms until isLoading falls, and blocks the calling
     * thread until then. In both cases it then clears BUSY, stopLoading and isLoading, so callers
     * such as loadThumbs also free BUSY.
     */
    public void stopLoading(boolean join) {

        if (join) {
            while (isLoading) {
                stopLoading = true;
                try {
                    Thread.sleep(10);
                } catch (Exception xe) { }
            }
        }

        LibFile.BUSY = false;
        stopLoading = false;
        isLoading = false;

    }

    /**
     * Returns the index just past '.zip' or '.apk' when a path reaches into such an archive, or
     * -1. A match is dropped if the part up to the extension is a real folder. Example:
     * '/sdcard/app.apk/lib/' gives 11 + 4 = 15.
     */
    private int archiveEnd(String fullpath) {

        int pZip = fullpath.toLowerCase(Locale.getDefault()).lastIndexOf(".zip/");
        if (pZip > 0) {
            if (LibFile.fGetFileType(fullpath.substring(0, pZip + 4)).equals("d")) {
                pZip = -1;
            }
        }

        int pApk = fullpath.toLowerCase(Locale.getDefault()).lastIndexOf(".apk/");
        if (pApk > 0) {
            if (LibFile.fGetFileType(fullpath.substring(0, pApk + 4)).equals("d")) {
                pApk = -1;
            }
        }

        // If only one extension is found, its end is returned. If both are found, the earlier one
        // wins, so '/a.apk/x.zip/' counts as inside the apk. The result is -1 or at least 4, so
        // callers testing > 0 and >= 0 agree.
        int myRet = pZip < 0 && pApk < 0 ? -1 : (pZip >= 0 || pApk <= 0) && (pZip <= 0 || pApk <= 0 || pZip <= pApk) ? pZip + 4 : pApk + 4;

        return myRet;
    }
    private boolean isFtp(String fullpath) {
        return LibFile.isFtp(fullpath);
    }
    /**
     * The access mode of a path, as the other file screens choose it: 10 for files and the
     * shell, 20 for SAF. Off the storage volumes it is 10; from API 30 the Android/data folders
     * of the primary and secondary storage need SAF.
     */
    private int getFileMode(String path) {
        // Paths on no storage volume, and FTP paths, always use mode 10.
        String rootDir = LibFile.getStorageRootDir(activityMain, path);
        if (rootDir == null || isFtp(path)) {
            return 10;
        } else if (Build.VERSION.SDK_INT < 30) {
            // getFileAccessMode returns an array; index 1 holds the mode for the volume root.
            return LibFile.getFileAccessMode(rootDir)[1];
        } else if (path.startsWith(LibFile.getExternalPrimaryStorageDir() + "/Android/data/")) {
            return 20;
        } else if (path.startsWith(LibFile.getExternalSecondaryStorageDir(activityMain) + "/Android/data/")) {
            return 20;
        } else {
            return LibFile.getFileAccessMode(rootDir)[1];
        }
    }
    private boolean needSAF(String path) {
        return getFileMode(path) == 20;
    }
    /**
     * Read from preferences on every call, so a mode change applies wherever it is checked next;
     * the default 0 is the grid.
     */
    private boolean isGrid() {
        return prefs.getInt("AT_list_mode", 0) == 0;
    }
    /**
     * The first visible row and its top offset, and the way back to them after a reload.
     */
    private PositionStore.Position getViewPosition() {
        int pos;
        View first;
        if (isGrid()) {
            pos = mGridView.getFirstVisiblePosition();
            first = mGridView.getChildAt(0);
        } else {
            LinearLayoutManager lm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            pos = lm.findFirstVisibleItemPosition();
            first = lm.findViewByPosition(pos);
        }
        // An empty list makes findFirstVisibleItemPosition return -1, which is clamped to 0. A
        // missing first child gives offset 0.
        return new PositionStore.Position(Math.max(0, pos), first == null ? 0 : first.getTop());
    }
    /**
     * The grid restores only the row index; the list also restores the top offset of that row.
     */
    private void setViewToPosition() {
        PositionStore.Position p = mPos.getPosition();
        if (isGrid()) mGridView.setSelection(p.getItemPosition());
        else ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(p.getItemPosition(), p.getItemTop());
    }
    private int getFirstVisiblePosition() {
        return getViewPosition().getItemPosition();
    }

    /**
     * Ignored while BUSY. Going forward saves the current scroll position and pushes a (0,0) entry
     * for the new folder; going back pops. Opening the same folder again leaves the stack alone.
     * BUSY stays raised until the listing's onPostExecute clears it.
     */
    private void setDir(String nDir, boolean isNavigatingBackward) {

        if (!LibFile.BUSY) {

            // Stops a fling in the list view before its position is read; the grid is not stopped.
            if (!isGrid()) mRecyclerView.stopScroll();

            if (!nDir.equals(mDir)) {
                if (isNavigatingBackward) {
                    mPos.removePosition();
                } else {
                    // Add current position to stack, add top position
                    mPos.updatePosition(getViewPosition());
                    mPos.addPosition(new PositionStore.Position(0, 0));
                }
            }

            LibFile.BUSY = true;
            // Selections belong to the old rows, so they are cleared and the bottom bar updated
            // before mDir changes.
            deselectAll();
            mDir = nDir;
            saveCurrentDirToPrefs();
            activityMain.invalidateOptionsMenu();
            loadFileList();
        }
    }

    /**
     * Replaces placeholder icons with real ones for the rows that fit on screen, starting at the
     * first visible row. item.thumbnail marks rows already done, so each row is tried at most
     * once.
     */
    private void loadThumbs() {

        if (mDir != null) {

            // Waits for an earlier thumbnail pass to stop. stopLoading also clears LibFile.BUSY,
            // so this pass can start.
            stopLoading(true);
            final PackageManager pm = activityMain.getPackageManager();
            // Pictures are decoded only from the local filesystem; archive and FTP entries keep
            // their placeholder.
            final boolean localFs = archiveEnd(mDir) <= 0 && !isFtp(mDir);
            // The view height and first visible row are read on the UI thread, before the task
            // starts.
            final int listHeight = isGrid() ? mGridView.getHeight() : mRecyclerView.getHeight();
            final int firstVisible = getFirstVisiblePosition();

            AsyncTask<Void, Void, Boolean> at = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected void onPreExecute() {
                    if (isAdded()) {
                        isLoading = true;
                    }
                }

                @Override
                protected Boolean doInBackground(Void... params) {

                    if (isAdded()) {

                        int curr = firstVisible;
                        if (curr < 0) curr = 0;
                        // Rows are taken as 42 dp tall. Example: a 1920 px view at density 3 gives
                        // 1920 / 126 + 1 = 16 rows from the first visible one, cut short at the
                        // end of the list.
                        int size = (listHeight / ((int) (42 * getResources().getDisplayMetrics().density)) + 1);
                        int last = (mItemList.size() < (curr + size)) ? mItemList.size() : (curr + size);

                        // The loop ends as soon as the fragment detaches, an operation raises BUSY
                        // or a stop is requested.
                        while (isAdded() && !LibFile.BUSY && !stopLoading && curr < last) {

                            try {

                                FileItem item = mItemList.get(curr);
                                // Rows already marked, such as folders, zips and files without an
                                // extension, are skipped.
                                if (!item.thumbnail) {
                                    String filePath = item.path;
                                    int split = filePath.lastIndexOf('.');
                                    if (split > 0) {
                                        String ext = filePath.substring(split).toLowerCase(Locale.getDefault());

                                        if (".png.gif.jpg.bmp".contains(ext)) {
                                            // Pictures off the local filesystem keep their
                                            // viewer-app icon, but are still marked done below.
                                            if (localFs) item.image = loadThumb(filePath);
                                        } else if (".apk".equals(ext)) {
                                            // getPackageArchiveInfo reads the APK file. Setting
                                            // both source dirs to the file lets loadIcon take the
                                            // icon from that APK. If the file is not a readable
                                            // package, the null result throws, the catch swallows
                                            // it and the row stays unmarked for a later pass.
                                            ApplicationInfo ai = pm.getPackageArchiveInfo(filePath, 0).applicationInfo;
                                            ai.publicSourceDir = filePath;
                                            ai.sourceDir = filePath;
                                            item.image = ai.loadIcon(pm);
                                        } else {
                                            Drawable icon = findIcon(pm, filePath);
                                            if (icon != null) {
                                                item.image = icon;
                                            }
                                        }
                                    }
                                    // Marked done even when no icon was found or the name had no
                                    // usable dot, so the row is not tried again.
                                    item.thumbnail = true;
                                    // The item was changed in place; an empty publishProgress only
                                    // asks the UI thread to redraw.
                                    publishProgress();
                                }

                            } catch (Exception ignored) {
                            }

                            curr++;
                        }
                    }

                    // Cleared from the background thread unless a list load has started, so
                    // stopLoading(true) on the UI thread can stop waiting as soon as this loop exits.
                    if (!isListLoadRunning()) isLoading = false;
                    return !stopLoading;
                }

                @Override
                protected void onProgressUpdate(Void... progress) {
                    if (isAdded()) {
                        try {
                            notifyDataSetChanged();
                        } catch (Exception ignored) {
                        }
                    }
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (!isListLoadRunning()) isLoading = false;
                }
            };

            try {
                at.execute();
            } catch (Exception ex) { }

        }
    }

    /**
     * Decodes a small thumbnail in two passes: the first reads only the bounds, the second decodes
     * with a power-of-two sample size. Any exception gives null.
     */
    private BitmapDrawable loadThumb(String filePath) {

        File f = new File(filePath);
        BitmapDrawable drawable = null;

        try {

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(f)) {
                BitmapFactory.decodeStream(in, null, opt);
            }

            int width = opt.outWidth;
            int height = opt.outHeight;
            int scale = 1;

            // Halves while both halves stay above 42 px. Example: 4000x3000 halves six times to
            // 62x46, so the sample size is 64.
            while (true) {
                if (width / 2 > 42 && height / 2 > 42) {
                    width /= 2;
                    height /= 2;
                    scale *= 2;
                } else {
                    break;
                }
            }

            BitmapFactory.Options opt2 = new BitmapFactory.Options();
            opt2.inSampleSize = scale;
            try (FileInputStream in2 = new FileInputStream(f)) {
                drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(in2, null, opt2));
            }

        } catch (Exception ignored) {
        }

        return drawable;
    }

    /**
     * Builds a view intent for the file with its MIME type and returns the icon of the first
     * activity that can handle it, or null when none can.
     */
    private Drawable findIcon(PackageManager pm, String filePath) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = CustomFileProvider.getUriForPath(activityMain, filePath, intent);
        intent.setDataAndType(uri, LibFile.getMimeType(filePath, ""));
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        return (apps.size() > 0) ? apps.get(0).loadIcon(pm) : null;
    }

    // Return positions of checked items
    private int[] getCheckedItemPositions() {

        // Gives list indexes in ascending order, or an empty array when nothing is checked.
        ArrayList<Integer> checks = new ArrayList<>();
        int size = mItemList.size();
        for (int i = 0; i < size; i++) {
            FileItem rItem = mItemList.get(i);
            if (rItem.checked) {
                checks.add(i);
            }
        }

        int size2 = checks.size();
        int[] positions = new int[size2];
        for (int i = 0; i < size2; i++) {
            positions[i] = checks.get(i);
        }

        return positions;
    }
    
    
    /**
     * prepareBottomBar runs after the change so the bar appears or hides with the selection.
     */
    private void selectAll() {
        for (FileItem item : mItemList)
            item.checked = true;
        notifyDataSetChanged();
        prepareBottomBar();
    }
    private void deselectAll() {
        for (FileItem item : mItemList)
            item.checked = false;
        notifyDataSetChanged();
        prepareBottomBar();
    }
    /**
     * Global.cBoard holds one Bundle per entry, with the path under PATH; folders end with '/'.
     */
    private static Bundle clipBundle(String path) {
        Bundle b = new Bundle();
        b.putString("PATH", path);
        return b;
    }
    /**
     * Copies the clipboard paths in order. paste and the workers call it again and again during
     * one operation, so Global.cBoard has to stay unchanged until that operation ends.
     */
    private static String[] clipPaths() {
        String[] paths = new String[Global.cBoard.size()];
        for (int i = 0; i < paths.length; i++) paths[i] = Global.cBoard.get(i).getString("PATH");
        return paths;
    }
    /**
     * Toggles copy mode, and nothing happens while BUSY. A second call in copy mode cancels.
     * Otherwise the checked rows fill the clipboard and cAction becomes 1; from move mode this
     * swaps the pending move for a copy of the checked rows.
     */
    private void copy() {
        if (!LibFile.BUSY) {
            // The clipboard is emptied in every branch, so a call with no checked rows also drops
            // a pending selection without changing cAction.
            Global.cBoard.clear();
            if (Global.cAction == 1) {
                // Cancel
                Global.cAction = 0;
                activityMain.invalidateOptionsMenu();
            } else {
                // Copy to

                final int ps[] = getCheckedItemPositions();
                if (ps.length == 0) {
                    // Nothing selected
                } else {

                    Global.cAction = 1;
                    int p = -1;
                    for (int i = 0; i < ps.length; i++) {
                        p = ps[i];
                        // Folders keep their trailing slash.
                        String filePath = mItemList.get(p).path;
                        Global.cBoard.add(clipBundle(filePath));
                    }

                    activityMain.invalidateOptionsMenu();
                }
            }
        }
    }
    /**
     * Same toggle as copy() with cAction 2. From copy mode it turns the checked rows into a
     * pending move.
     */
    private void move() {
        if (!LibFile.BUSY) {
            Global.cBoard.clear();
            if (Global.cAction == 2) {
                // Cancel
                Global.cAction = 0;
                activityMain.invalidateOptionsMenu();
            } else {
                // Move to

                final int ps[] = getCheckedItemPositions();
                if (ps.length == 0) {
                    // Nothing selected
                } else {

                    Global.cAction = 2;
                    int p = -1;
                    for (int i = 0; i < ps.length; i++) {
                        p = ps[i];
                        String filePath = mItemList.get(p).path;
                        Global.cBoard.add(clipBundle(filePath));
                    }

                    activityMain.invalidateOptionsMenu();
                }
            }
        }
    }
    /**
     * Pastes the clipboard into destDir by the pending action. It checks permissions, refuses
     * FTP-to-FTP, sorts the sources into conflict groups, and then cancels, asks about
     * overwriting, or starts the work.
     */
    public void paste(final String destDir, final boolean granted) {
        if (!LibFile.BUSY) {

            // Nothing pending, including the idle-bar value -1, means there is nothing to paste.
            if (Global.cAction <= 0) return;

            // A drop in drag and drop mode 3 first asks whether to copy or move.
            if (Global.cAction == 3) {
                CustomDialog dialog = new CustomDialog(activityMain, 0);
                dialog.setItems(new String[] { rString(R.string.fm_dlg_copy), rString(R.string.fm_dlg_move) }, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which 0 (copy) gives cAction 1 and which 1 (move) gives 2; then the same
                        // paste runs again with that action.
                        Global.cAction = which + 1;
                        paste(destDir, granted);
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Global.cBoard.clear();
                        Global.cAction = 0;
                    }
                });
                dialog.show();
                return;
            }

            // granted is true when the storage permission was just given for this paste.
            if (!granted && !LibFile.checkStoragePermissions(activityMain, destDir, Global.AT_FM_PASTE_REQUEST)) {
                return;
            }

            // The first clipboard entry decides the source kind for the whole batch.
            final boolean srcFTP = isFtp(clipPaths()[0]);
            final boolean dstFTP = isFtp(destDir);
            final boolean srcARC = archiveEnd(clipPaths()[0]) > 0;
            // SAF is used when the destination needs it and there is no root. With root, it is
            // used when the source is an archive or FTP path.
            final boolean dstSAF = needSAF(destDir) && (!LibFile.ROOT || (LibFile.ROOT && (srcARC || srcFTP)));
            final boolean proceed;

            // Without SAF access, a grant is requested and the paste stops here. cAction and the
            // clipboard are kept, so the paste can run again after the grant.
            if (dstSAF && !ActivityPerm.checkSAFPermission(activityMain, destDir)) {
                ActivityPerm.requestSAFPermission(activityMain, Global.AT_FM_PASTE_REQUEST, destDir);
                return;
            } else {

                if (srcFTP && dstFTP) {

                    // Copy FTP to FTP not supported
                    LibUtil.showMessage(activityMain, R.string.fm_ftp_nocp, R.string.fm_ftp_mngr);
                    return;

                } else {
                    proceed = true;
                }

            }

            if (proceed) {

                // 1. Loop through Global.cBoard and separate the file that are already in destDir, and directories that alredy exist in destDir (pDest, pDir)
                String[] sources = clipPaths();
                String pDest = "";
                String pDir = "";
                String pFile = "";
                for (String src : sources) {
                    String dstPath;
                    boolean isDir = src.endsWith("/");
                    String name = LibFile.nameOnly(src);

                    // Case is ignored, so a source whose folder equals destDir in any case counts
                    // as pasting onto itself.
                    if (LibFile.pathOnly(src).equalsIgnoreCase(destDir)) {
                        pDest += "\n" + name;
                    } else {
                        // destDir must end with a separator, because the name is appended
                        // directly.
                        dstPath = destDir + name;
                        boolean exists = false;

                        if (!dstSAF && !dstFTP) {
                            // Filesystem
                            File dstFile = new File(dstPath);
                            exists = dstFile.exists();
                        } else if (dstSAF) {
                            // SAF destination
                            Uri rtu = LibFile.findTreeUriFromFilePath(activityMain, dstPath);
                            if (rtu != null) {
                                exists = LibFile.findDocumentFile(activityMain, rtu, dstPath) != null;
                            }
                        } else if (dstFTP) {
                            // FTP destination
                            exists = LibFile.ftpGetFile(destDir + name) != null;
                        }

                        // Folders and files that already exist go into separate groups: an
                        // existing folder cancels the paste, an existing file only needs
                        // confirmation.
                        if (exists) {
                            if (isDir)
                                pDir += "\n" + name;
                            else
                                pFile += "\n" + name;
                        }
                    }
                }

                // 2. Cancel if sources are already in destDir or directories exist there; ask confirm if files would be overwritten
                if (pDest.length() > 0 || pDir.length() > 0) {
                    // When both groups are filled, the message names only the sources that are
                    // already in destDir.
                    String title = (Global.cAction == 2 ? rString(R.string.fm_dlg_move) : rString(R.string.fm_dlg_copy)) + " " + rString(R.string.canceled);
                    String message = (pDest.length() > 0 ? rString(R.string.fm_src_dest) + pDest : (rString(R.string.fm_dir_exst) + pDir));
                    LibUtil.showMessage(activityMain, message, title);
                } else if (pFile.length() > 0) {
                    // The action is captured because cAction is reset to 0 below, before the user
                    // answers this dialog.
                    final int action = Global.cAction;
                    CustomDialog dialog = new CustomDialog(activityMain, 0);
                    dialog.setIcon(R.drawable.ic_menu_alert_mod);
                    dialog.setTitle(R.string.warning);
                    dialog.setMessage(rString(R.string.fm_ovr_exst) + pFile);
                    dialog.setButton(Dialog.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (action == 2)
                                doMove(destDir);
                            else
                                doCopy(destDir);
                        }
                    });
                    dialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    // A copy starts at once. A move is confirmed first, with the entries listed as
                    // [DIR] or [File].
                    if (Global.cAction == 1) {
                        doCopy(destDir);
                    }
                    if (Global.cAction == 2) {
                        String message = "";
                        for (final String c : clipPaths()) {
                            message += (c.endsWith("/") ? "[DIR]  " : "[File]  ") + LibFile.nameOnly(c, 20) + "\n";
                        }
                        CustomDialog dialog = new CustomDialog(activityMain, 0);
                        dialog.setIcon(R.drawable.ic_menu_cut_mod);
                        dialog.setTitle(R.string.fm_dlg_move);
                        dialog.setMessage(message.trim());
                        dialog.setButton(Dialog.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doMove(destDir);
                            }
                        });
                        dialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        });
                        dialog.show();
                    }
                }
                // Reset right after the choice, even while a dialog is still open. doCopy and
                // doMove do not read cAction; the clipboard stays for them.
                Global.cAction = 0;
                activityMain.invalidateOptionsMenu();
            }
        }
    }
    /**
     * Copies the clipboard into destDir on a worker thread behind a progress dialog, or extracts
     * it when the source is inside an archive. BUSY is raised first and cleared by the handler or
     * by Stop.
     */
    private void doCopy(final String destDir) {

        LibFile.BUSY = true;
        final boolean srcFTP = isFtp(clipPaths()[0]);
        final boolean dstFTP = isFtp(destDir);
        final boolean srcARC = archiveEnd(clipPaths()[0]) > 0;
        final boolean dstSAF = needSAF(destDir) && (!LibFile.ROOT || (LibFile.ROOT && (srcARC || srcFTP)));

        // Copy, upload or download
        if (!srcARC) {

            // Icon and title follow the direction: upload to FTP, download from FTP, or a local
            // copy.
            int iconId = dstFTP ? R.drawable.ic_menu_upload : (srcFTP ? R.drawable.ic_menu_download_mod : R.drawable.ic_menu_copy);
            String s = dstFTP ? rString(R.string.fm_dlg_upld) : (srcFTP ? rString(R.string.fm_dlg_dwld) : rString(R.string.fm_dlg_cpy2));

            final CustomDialog dialog = new CustomDialog(activityMain, 1);
            dialog.setIcon(iconId);
            dialog.setTitle(s);
            dialog.setMessage(rString(R.string.prepare));
            dialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stop asks LibFile to end the copy and frees BUSY at once, without waiting
                    // for the worker.
                    LibFile.stopCopy = true;
                    LibFile.BUSY = false;
                }
            });
            dialog.setKeepScreenOn(prefs.getBoolean("AT_keep_screen_on", true));
            dialog.setCancelable(false);
            dialog.show();

            // Message 0 carries the progress text in obj and counts in arg1/arg2, shown as
            // 'arg1/arg2'. Message 1 closes the dialog and reloads, and message 3 shows an FTP
            // error text.
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) dialog.setMessage((String) msg.obj);
                    if (msg.what == 0) dialog.setSecondary(msg.arg1 + "/" + msg.arg2);
                    if (msg.what == 1) {
                        // The destination is remounted writable only for local destinations, so it
                        // is restored only for them.
                        if (!dstSAF && !dstFTP) LibFile.shRestoreDirFS();
                        dialog.dismiss();
                        LibFile.stopCopy = false;
                        LibFile.BUSY = false;
                        loadFileList();
                    }
                    if (msg.what == 3) {
                        if (!dstSAF && !dstFTP) LibFile.shRestoreDirFS();
                        dialog.dismiss();
                        LibFile.stopCopy = false;
                        LibFile.BUSY = false;
                        LibUtil.showMessage(activityMain, (String) msg.obj, rString(R.string.fm_ftp_mngr));
                    }
                }
            };

            Thread t = new Thread() {
                public void run() {
                    String[] args = clipPaths();
                    if (!dstSAF && !dstFTP) LibFile.shRemountDirFS(destDir, "rw");

                    // SAF destinations get a document copy. A source on FTP needs a live session
                    // first, and reconnect errors go to the handler as message 3.
                    if (dstSAF) {

                        // FILE SYSTEM to SAF

                        String msg = srcFTP ? LibFile.ftpReconnect() : "";
                        if (msg.length() > 0) {
                            Message.obtain(handler, 3, msg).sendToTarget();
                        } else {
                            LibFile.copyToSAF(activityMain, args, destDir, handler);
                        }

                    } else if (dstFTP || srcFTP) {

                        // FILE SYSTEM to FTP, FTP to FILE SYSTEM

                        String msg = LibFile.ftpReconnect();
                        if (msg.length() > 0) {
                            Message.obtain(handler, 3, msg).sendToTarget();
                        } else {
                            LibFile.copy(activityMain, args, destDir, handler);
                        }

                    } else {

                        // FILE SYSTEM to FILE SYSTEM

                        LibFile.copy(activityMain, args, destDir, handler);
                    }
                }
            };
            t.start();
        }

        // Archive sources are extracted instead of copied; this branch and the one above never
        // both run.
        if (srcARC) {

            // ZIP extraction

            final CustomDialog dialog = new CustomDialog(activityMain, 1);
            dialog.setIcon(R.drawable.icon_zip);
            dialog.setTitle(R.string.fm_dlg_extr);
            dialog.setMessage(rString(R.string.prepare));
            dialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stop raises the zip stop flag and frees BUSY at once.
                    ZipHelper.stopZip = true;
                    LibFile.BUSY = false;
                }
            });
            dialog.setKeepScreenOn(prefs.getBoolean("AT_keep_screen_on", true));
            dialog.setCancelable(false);
            dialog.show();

            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) dialog.setMessage((String) msg.obj);
                    if (msg.what == 1) {
                        LibFile.shRestoreDirFS();
                        dialog.dismiss();
                        LibFile.stopCopy = false;
                        LibFile.BUSY = false;
                        loadFileList();
                    }
                    // Message 2 ends an extraction that stopped early; obj carries the text shown.
                    if (msg.what == 2) {
                        LibFile.shRestoreDirFS();
                        dialog.dismiss();
                        LibFile.stopCopy = false;
                        LibFile.BUSY = false;
                        LibUtil.showMessage(activityMain, (String) msg.obj, "Unzip " + rString(R.string.canceled));
                    }
                }
            };

            Thread t = new Thread() {
                public void run() {
                    // SAF destinations use the document-based extractor. Local ones are remounted
                    // writable first and restored in the handler.
                    if (dstSAF) {
                        mZip.extractFromZipSAF(activityMain, clipPaths(), destDir, handler);
                    } else {
                        LibFile.shRemountDirFS(destDir, "rw");
                        mZip.extractFromZip(clipPaths(), destDir, handler);
                    }
                }
            };
            t.start();
        }
    }
    /**
     * Moves the clipboard into destDir. Local to local uses shell mv per entry. When either side
     * is SAF or FTP, the entries are copied first and the sources are deleted in the handler after
     * the copy reports 1.
     */
    private void doMove(final String destDir) {

        LibFile.BUSY = true;
        // Cleared at start; Stop sets it, and the mv loop checks it before each entry.
        stopDo = false;
        final boolean srcFTP = isFtp(clipPaths()[0]);
        final boolean dstFTP = isFtp(destDir);
        // A source needs SAF deletion only without root. The destination uses SAF without root, or
        // with root when the source is FTP.
        final boolean srcSAF = needSAF(clipPaths()[0]) && !LibFile.ROOT;
        final boolean dstSAF = needSAF(destDir) && (!LibFile.ROOT || (LibFile.ROOT && srcFTP));

        final CustomDialog dialog = new CustomDialog(activityMain, 1);
        dialog.setIcon(R.drawable.ic_menu_cut_mod);
        dialog.setTitle(R.string.fm_dlg_mov2);
        dialog.setMessage(rString(R.string.prepare));
        dialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopDo = true;
                LibFile.stopCopy = true;
                LibFile.BUSY = false;
            }
        });
        dialog.setKeepScreenOn(prefs.getBoolean("AT_keep_screen_on", true));
        dialog.setCancelable(false);
        dialog.show();

        Handler h = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    dialog.setMessage((String) msg.obj);
                    // Counts come only from the FTP copy path, so only then is the secondary line
                    // set.
                    if (srcFTP || dstFTP) dialog.setSecondary(msg.arg1 + "/" + msg.arg2);
                }
                // Sources are deleted here only after a copy-based move. For a shell mv the
                // local-source branch is skipped, because the destination is neither SAF nor
                // FTP.
                if (msg.what == 1) {
                    // FTP destinations were never remounted, so nothing is restored for them.
                    if (!dstFTP) LibFile.shRestoreDirFS();
                    if (srcFTP || dstFTP) {
                        dialog.setMessage(rString(R.string.fm_dlg_cmpl));
                    }

                    String[] srcPaths = clipPaths();
                    // The source folder comes from the first entry; the local delete remounts only
                    // that folder.
                    String srcDir = LibFile.pathOnly(srcPaths[0]);

                    // Branch order matters: a SAF source sent to a SAF or FTP destination is
                    // deleted as documents, an FTP source on the server, and any other source of a
                    // copy-based move through the shell.
                    if (srcSAF && (dstSAF || dstFTP)) {
                        // Delete from SAF
                        for (String path : srcPaths) {
                            LibFile.deleteDocumentFile(activityMain, path);
                        }
                    } else if (srcFTP) {
                        // Delete from FTP server, off the main thread and before the reload
                        // below, which runs on the same serial executor.
                        final String[] ftpSrcs = clipPaths();
                        AsyncTask.execute(new Runnable() {
                            public void run() {
                                LibFile.ftpDelete(ftpSrcs, null);
                            }
                        });
                    } else if (dstSAF || dstFTP) {
                        // Delete from PRIMARY STORAGE
                        LibFile.shRemountDirFS(srcDir, "rw");
                        // Each source is removed with the shell first, then with deleteRecursive
                        // for whatever the File API still sees.
                        File src;
                        for (String path : srcPaths) {
                            LibFile.shExec(LibFile.bb + "rm -r " + shellQuote(path));
                            src = new File(path);
                            if (src.exists()) deleteRecursive(src);
                        }
                        LibFile.shRestoreDirFS();
                    }

                    dialog.dismiss();
                    LibFile.stopCopy = false;
                    LibFile.BUSY = false;
                    loadFileList();
                }
                if (msg.what == 3) {
                    if (!dstFTP) LibFile.shRestoreDirFS();
                    dialog.dismiss();
                    LibFile.stopCopy = false;
                    LibFile.BUSY = false;
                    LibUtil.showMessage(activityMain, (String) msg.obj, rString(R.string.fm_ftp_mngr));
                }
            }
        };

        Thread t = new Thread() {
            public void run() {
                // Remounts the destination writable before any local write; FTP destinations are
                // skipped.
                if (!dstFTP) LibFile.shRemountDirFS(destDir, "rw");
                if (dstSAF) {
                    LibFile.copyToSAF(activityMain, clipPaths(), destDir, h);
                } else if (!srcFTP && !dstFTP) {
                    for (String src : clipPaths()) {

                        // Stop takes effect between entries; the entry being moved is finished
                        // first.
                        if (stopDo) break;

                        boolean isDir = src.endsWith("/");
                        String name = (isDir ? "[DIR]  " : "[File]  ") + LibFile.nameOnly(src, 20);
                        String dest = destDir + LibFile.nameOnly(src);
                        Message.obtain(h, 0, name).sendToTarget();

                        // A source at '/' or under '/system/' also needs its own folder remounted,
                        // unless the destination is in the same tree. Example: moving
                        // '/system/app/x.apk' to '/sdcard/' remounts its folder, while moving it
                        // to '/system/priv-app/' does not.
                        boolean mount = false;
                        String srcdir = isDir ? src : LibFile.pathOnly(src);
                        if (srcdir.equals("/")) mount = !destDir.equals("/");
                        if (srcdir.startsWith("/system/")) mount = !destDir.startsWith("/system/");

                        if (mount) LibFile.shRemountDirFS(srcdir, "rw");
                        // Both paths are quoted with shellQuote, so spaces and quotes in names
                        // reach mv unchanged.
                        LibFile.shExec(LibFile.bb + "mv " + shellQuote(src) + " " + shellQuote(dest));
                        if (mount) LibFile.shRestoreDirFS();
                    }

                    // Done is sent even after Stop broke the loop, so the dialog always closes and
                    // the folder reloads.
                    Message.obtain(h, 1, rString(R.string.done)).sendToTarget();

                } else if (srcFTP || dstFTP) {
                    // Reconnect, then copy; the source is deleted in the handler
                    String msg = LibFile.ftpReconnect();
                    if (msg.length() > 0) {
                        Message.obtain(h, 3, msg).sendToTarget();
                    } else {
                        LibFile.copy(activityMain, clipPaths(), destDir, h);
                    }
                }
            }
        };
        t.start();
    }
    /**
     * Confirms and then deletes the checked rows. Storage permission and, without root, SAF access
     * are checked first; a missing one is requested and the call returns.
     */
    public void delete() {

        if (!LibFile.BUSY) {

            if (!LibFile.checkStoragePermissions(activityMain, mDir, Global.AT_FM_DEL_REQUEST)) {
                return;
            }

            if (needSAF(mDir) && !LibFile.ROOT) {
                if (!ActivityPerm.checkSAFPermission(activityMain, mDir)) {
                    ActivityPerm.requestSAFPermission(activityMain, Global.AT_FM_DEL_REQUEST, mDir);
                    return;
                }
            }

            final int ps[] = getCheckedItemPositions();
            if (ps.length == 0) {
                // Nothing selected
            } else {

                // Starting a delete drops any pending copy or move.
                Global.cBoard.clear();
                // The menu is refreshed only if a copy or move was pending, so its bottom bar is
                // replaced.
                if (Global.cAction > 0) activityMain.invalidateOptionsMenu();
                Global.cAction = 0;

                String message = "";
                for (int p : ps) {
                    String filePath = mItemList.get(p).path;
                    String fileName = (filePath.endsWith("/") ? "[DIR]  " : "[File]  ") + LibFile.nameOnly(filePath, 20);
                    message += fileName + "\n";
                }

                CustomDialog dialog = new CustomDialog(activityMain, 0);
                dialog.setIcon(R.drawable.ic_menu_delete);
                dialog.setTitle(R.string.fm_dlg_dele);
                dialog.setMessage(message.trim());
                dialog.setButton(Dialog.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doDelete(ps);
                    }
                });
                dialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                 dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                dialog.show();
            }
        }
    }
    /**
     * Deletes the given rows on a worker thread, choosing the branch by the first path: SAF
     * without root, local, or FTP.
     */
    private void doDelete(final int ps[]) {

        // BUSY stays raised until the handler gets 1 or 3, or until Stop is pressed.
        LibFile.BUSY = true;
        stopDo = false;
        // Paths are copied out of mItemList before the worker starts, so a reload during the
        // delete does not change the list.
        final ArrayList<String> toDelete = new ArrayList<String>();

        for (int p : ps) {
            toDelete.add(mItemList.get(p).path);
        }

        final boolean isFtp = isFtp(toDelete.get(0));
        final boolean isSaf = needSAF(toDelete.get(0)) && !LibFile.ROOT;

        final CustomDialog dialog = new CustomDialog(activityMain, 1);
        dialog.setIcon(R.drawable.ic_menu_delete);
        dialog.setTitle(R.string.fm_dlg_del2);
        dialog.setMessage(rString(R.string.prepare));
        dialog.setCancelable(false);
        // Stop makes the loops below break before the next entry and raises LibFile.stopFtpDel for an
        // FTP delete.
        dialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopDo = true;
                LibFile.stopFtpDel = true;
                LibFile.BUSY = false;
            }
        });
        dialog.setKeepScreenOn(prefs.getBoolean("AT_keep_screen_on", true));
        dialog.setCancelable(false);
        dialog.show();

        Handler h = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) dialog.setMessage((String) msg.obj);
                if (msg.what == 1) {
                    if (!isFtp) LibFile.shRestoreDirFS();
                    dialog.dismiss();
                    LibFile.BUSY = false;
                    loadFileList();
                }
                if (msg.what == 3) {
                    if (!isFtp) LibFile.shRestoreDirFS();
                    dialog.dismiss();
                    LibFile.BUSY = false;
                    LibUtil.showMessage(activityMain, (String) msg.obj, rString(R.string.fm_ftp_mngr));
                }
            }
        };

        Thread t = new Thread() {
            public void run() {

                // Each entry is reported as [DIR] or [File] before it is removed, then done is
                // sent.
                if (isSaf) {

                    // Delete from SAF
                    for (String path : toDelete) {

                        if (stopDo) break;

                        String message = (path.endsWith("/") ? "[DIR]  " : "[File]  ") + LibFile.nameOnly(path, 20);
                        Message.obtain(h, 0, message).sendToTarget();
                        LibFile.deleteDocumentFile(activityMain, path);
                    }

                    Message.obtain(h, 1, rString(R.string.done)).sendToTarget();

                    // Each non-FTP branch sends done itself. The FTP branch passes h to
                    // LibFile.ftpDelete and sends nothing after it.
                    return;
                } else if (!isFtp) {

                    // Delete from PRIMARY STORAGE
                    LibFile.shRemountDirFS(mDir, "rw");
                    // Only mDir is remounted, since the rows all come from the folder shown now.
                    File src;
                    for (String path : toDelete) {

                        if (stopDo) break;

                        String message = (path.endsWith("/") ? "[DIR]  " : "[File]  ") + LibFile.nameOnly(path, 20);
                        Message.obtain(h, 0, message).sendToTarget();
                        // Removed with the shell first, then deleteRecursive removes whatever the
                        // File API still sees.
                        LibFile.shExec(LibFile.bb + "rm -r " + shellQuote(path));
                        src = new File(path);
                        if (src.exists()) {
                            deleteRecursive(src);
                        }
                    }

                    Message.obtain(h, 1, rString(R.string.done)).sendToTarget();

                    return;
                } else if (isFtp) {

                    // Delete from FTP server
                    String msg = LibFile.ftpReconnect();
                    if (msg.length() > 0) {
                        Message.obtain(h, 3, msg).sendToTarget();
                    } else {
                        // The FTP branch passes the handler to LibFile.ftpDelete, which does the
                        // reporting for it.
                        LibFile.ftpDelete(toDelete.toArray(new String[0]), h);
                    }
                }
            }
        };
        t.start();
    }
    /**
     * Asks for a name and creates that folder in mDir. Permission and, without root, SAF access
     * are checked first.
     */
    public void newFolder() {

        if (!LibFile.BUSY) {

            if (!LibFile.checkStoragePermissions(activityMain, mDir, Global.AT_FM_DIR_REQUEST)) {
                return;
            }

            if (needSAF(mDir) && !LibFile.ROOT) {
                if (!ActivityPerm.checkSAFPermission(activityMain, mDir)) {
                    ActivityPerm.requestSAFPermission(activityMain, Global.AT_FM_DIR_REQUEST, mDir);
                    return;
                }
            }

            // BUSY stays raised while the name dialog is open; confirm, cancel and dismiss each
            // clear it.
            LibFile.BUSY = true;
            CustomDialog dialog = new CustomDialog(activityMain, 2);
            dialog.setIcon(R.drawable.ic_menu_archive);
            dialog.setTitle(R.string.fm_dlg_mdir);
            dialog.setMessage(rString(R.string.fm_dlg_ndir));
            dialog.setButton(Dialog.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The name is trimmed; an empty name creates nothing and only frees BUSY.
                    String name = ((CustomDialog) dialog).getEditText().trim();
                    if (name.isEmpty()) {
                        LibFile.BUSY = false;
                    } else {
                        if (needSAF(mDir) && !LibFile.ROOT) {
                            LibFile.getDocumentFile(activityMain, LibFile.addSlash(mDir) + name, true);
                        } else if (!isFtp(mDir)) {
                            LibFile.shRemountDirFS(mDir, "rw");
                            LibFile.shExec(LibFile.bb + "mkdir " + shellQuote(mDir + name));
                            LibFile.shRestoreDirFS();
                        } else if (isFtp(mDir)) {
                            // The FTP call runs on an AsyncTask, but get() below blocks the UI
                            // thread until it ends, so the reload that follows sees the new
                            // folder.
                            AsyncTask<String, Void, Boolean> at = new AsyncTask<String, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(String... params) {
                                    boolean created = false;
                                    final String msg = LibFile.ftpReconnect();
                                    if (msg.length() > 0) {
                                        // The message is shown on the main thread.
                                        activityMain.runOnUiThread(new Runnable() {
                                            public void run() {
                                                LibUtil.showMessage(activityMain, msg, rString(R.string.fm_ftp_mngr));
                                            }
                                        });
                                        LibFile.BUSY = false;
                                    } else {
                                        created = LibFile.ftpNewFolder(params[0]);
                                    }
                                    return created;
                                }

                                @Override
                                protected void onProgressUpdate(Void... progress) {
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                }
                            };
                            try {
                                at.execute(mDir + name).get();
                            } catch (Exception ex) { }
                        }
                        // Cleared in every branch, then the folder reloads to show the result.
                        LibFile.BUSY = false;
                        loadFileList();
                    }
                }
            });
            dialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LibFile.BUSY = false;
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LibFile.BUSY = false;
                }
            });
            dialog.show();
        }
    }

    /**
     * Opens the editor on a new file named by the user in mDir. The name is not trimmed and
     * nothing is created here. The folder reloads when the editor returns.
     */
    private void newTextFile() {

        if (!LibFile.BUSY) {
            LibFile.BUSY = true;
            CustomDialog dialog = new CustomDialog(activityMain, 2);
            dialog.setIcon(R.drawable.ic_menu_plain);
            dialog.setTitle(R.string.fm_dlg_fnew);
            dialog.setMessage(rString(R.string.fm_dlg_nfle));
            dialog.setButton(Dialog.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name = ((CustomDialog) dialog).getEditText();
                    if (!name.isEmpty())
                        openNewTextFile(mDir + name);
                    LibFile.BUSY = false;
                }
            });
            dialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LibFile.BUSY = false;
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LibFile.BUSY = false;
                }
            });
            dialog.show();
        }
    }

    /**
     * Opens the FTP client; its choice comes back to the activity under 10070 as CDIR.
     */
    public static void connectToFTP(Activity activity) {
        Intent intent = new Intent(activity, FTPClientActivity.class);
        intent.putExtra("RESULT_FTP", "scd.atools.RESULT_FTP");
        activity.startActivityForResult(intent, Global.AT_FM_FTP_REQUEST);
        // overridePendingTransition(0, 0) turns off the activity transition animation.
        activity.overridePendingTransition(0, 0);
    }
    /**
     * Ends the FTP session through the FTP client, which returns CDIR "X" under 10070. The
     * activity then drops the FTP paths of both tabs.
     */
    public static void disconnectFromFTP(Activity activity) {
        Intent intent = new Intent(activity, FTPClientActivity.class);
        intent.putExtra("RESULT_FTP", "X");
        activity.startActivityForResult(intent, Global.AT_FM_FTP_REQUEST);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Asks for the search options and starts the file search. The result comes back to the
     * activity under 10060 as CDIR and CFILENAME.
     */
    public void searchFile() {
        // Captured so the dialog works with the folder that was shown when it opened.
        final String cdir = mDir;
        LayoutInflater inflater = (LayoutInflater) activityMain.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View searchbox = inflater.inflate(R.layout.activity_searchfile, (ViewGroup) activityMain.findViewById(R.id.filesearch_layout));

        final RadioButton rbCurr = (RadioButton) searchbox.findViewById(R.id.filesearch_rbsearchcurrent);
        final RadioButton rbCard = (RadioButton) searchbox.findViewById(R.id.filesearch_rbsearchsdcard);
        final RadioButton rbAll = (RadioButton) searchbox.findViewById(R.id.filesearch_rbsearchall);
        final CheckBox cbMode = (CheckBox) searchbox.findViewById(R.id.filesearch_cbsearchmode);
        final CheckBox cbCase = (CheckBox) searchbox.findViewById(R.id.filesearch_cbsearchcase);
        final EditText etTarget = (EditText) searchbox.findViewById(R.id.filesearch_etsearch);

        // The three scope buttons are kept exclusive here: checking one unchecks the other two.
        CompoundButton.OnCheckedChangeListener rb_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton rb, boolean isChecked) {
                if (isChecked) {
                    if (rb.equals(rbCurr)) {
                        rbCard.setChecked(false);
                        rbAll.setChecked(false);
                    } else if (rb.equals(rbCard)) {
                        rbCurr.setChecked(false);
                        rbAll.setChecked(false);
                    } else if (rb.equals(rbAll)) {
                        rbCurr.setChecked(false);
                        rbCard.setChecked(false);
                    }
                }
            }
        };

        // Options are three characters: [0] 'S' = subfolders box checked, 'C' = not; [1] 'Y'/'N'
        // = match case; [2] 'C' current folder, 'S' primary storage, 'A' whole tree. The stored
        // value needs at least three characters or charAt throws.
        String opts = prefs.getString(FM_SEARCH_OPTS, "SYC");

        cbMode.setChecked(opts.charAt(0) == 'S');
        cbCase.setChecked(opts.charAt(1) == 'Y'); // default=match case

        rbCurr.setChecked(opts.charAt(2) == 'C');
        rbCard.setChecked(opts.charAt(2) == 'S');
        rbAll.setChecked(opts.charAt(2) == 'A');

        // Listeners are attached after the saved options are applied, so restoring them does not
        // trigger the exclusivity code.
        rbCurr.setOnCheckedChangeListener(rb_OnCheckedChangeListener);
        rbCard.setOnCheckedChangeListener(rb_OnCheckedChangeListener);
        rbAll.setOnCheckedChangeListener(rb_OnCheckedChangeListener);

        // Without a folder, or inside a .zip/.apk or [FTP] location, the current-folder scope is
        // unusable. A checked "current" moves to the storage option first, so one scope always
        // stays selected.
        if ((cdir == null) || cdir.contains(".zip/") || cdir.contains(".apk/") || cdir.startsWith("[FTP]"))
        {
            if (rbCurr.isChecked()) rbCard.setChecked(true);
            rbCurr.setChecked(false);
            rbCurr.setEnabled(false);
            rbCurr.setTextColor(0xFF606060);
        }

        final CustomDialog dialog = new CustomDialog(activityMain, 0);
        dialog.setIcon(R.drawable.ic_menu_search);
        dialog.setTitle(rString(R.string.fm_dlg_fsrc));

        TextView tv = (TextView) searchbox.findViewById(R.id.filesearch_tvmessage);
        tv.setText(rString(R.string.fm_dlg_nsrc));

        dialog.addView(searchbox);

        // This empty listener is replaced after show() by a listener on the button itself, so a
        // blank search text leaves the dialog open.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // blank method to override below
            }});

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }});

        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                // Same format as read above; e.g. subfolders unchecked, case checked, "all"
                // selected gives "CYA".
                String opts = ((cbMode.isChecked()) ? "S":"C") + ((cbCase.isChecked()) ? "Y":"N") + ((rbCurr.isChecked()) ? "C":(rbCard.isChecked()) ? "S":"A");
                prefs.edit().putString(FM_SEARCH_OPTS, opts).commit();

                // The 'C' scope searches from the captured folder.
                String path = cdir;

                if (opts.charAt(2) == 'S') path = LibFile.getExternalPrimaryStorageDir();
                if (opts.charAt(2) == 'A') path = "/";

                String target = etTarget.getText().toString().trim();

                // A blank search text does nothing; the dialog stays open for another try.
                if (target.length() > 0)
                {
                    LibUtil.hideKeyboard(activityMain, etTarget);
                    dialog.dismiss();
                    // For example "/:photo:CY". FilesSearchActivity splits this on ':' into
                    // path, pattern and criteria: 'C' matches case, then 'Y' takes subfolders.
                    String request = LibFile.remSlash(path) + ":" + target + ":" + (opts.charAt(1) == 'Y' ? "C" : "I") + (opts.charAt(0) == 'S' ? "Y" : "N");
                    Intent fslist = new Intent(activityMain, FilesSearchActivity.class);
                    fslist.putExtra("REQUEST", request);
                    activityMain.startActivityForResult(fslist, Global.AT_FM_SRC_REQUEST);
                }
            }
        });
    }

    /**
     * Adds the folder to the shortcuts that Files home shows, stored as "path:rootPath:name;".
     */
    private void addShortcut(String path) {
        String shortcuts = prefs.getString("AT_shortcuts", "");
        // Appended without a duplicate check. Example: '/sdcard/Music/' on root '/sdcard' named
        // 'Internal' adds '/sdcard/Music:/sdcard:Internal;'.
        prefs.edit().putString("AT_shortcuts", shortcuts + LibFile.remSlash(path) + ":" + mRootDir + ":" + mVolName + ";").commit();
        Toast.makeText(activityMain, rString(R.string.fm_sct_addd), Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a popup menu for one row, with entries chosen by the row kind, and runs the chosen
     * entry.
     */
    public void showItemPopupMenu(final int position, final View view) {

        final FileItem fileInfo = mItemList.get(position);
        final String filePath = fileInfo.path;
        final String filetype = fileInfo.type;
        final String[] entries;
        final String entry0 = rString(R.string.fm_dlg_copy);
        final String entry1 = rString(R.string.fm_dlg_move);
        final String entry2 = rString(R.string.fm_dlg_dele);
        final String entry3 = rString(R.string.fm_dlg_renm);
        final String entry4 = rString(R.string.fm_dlg_perm);
        final String entry5 = rString(R.string.fm_dlg_dtls);
        final String entry6 = rString(R.string.fm_mnu_czip);
        final String entry7 = rString(R.string.fm_mnu_open);
        final String entry8 = rString(R.string.fm_mnu_send);
        final String entry9 = rString(R.string.fm_dlg_uzip);
        final String entryA = rString(R.string.fm_apk_brws);
        final String entryB = rString(R.string.cancel);
        final String entryC = rString(R.string.fm_mnu_shct);

        String cEntry0 = entry0;
        String cEntry1 = entry1;
        String cEntry2 = entry2;
        final String cEntry3 = entry3;
        final String cEntry4 = entry4;
        final String cEntry5 = entry5;
        final String cEntry6 = entry6;
        final String cEntry7 = entry7;
        final String cEntry8 = entry8;
        final String cEntry9 = entry9;
        String cEntryA = entryA;
        final String cEntryC = entryC;

        // With a copy or move pending, entry 0 becomes cancel plus that action and entry 1 becomes
        // paste.
        if (Global.cAction > 0) {
            cEntry0 = entryB + " " + (Global.cAction == 1 ? entry0 : entry1);
            cEntry1 = rString(R.string.fm_mnu_pste);
            cEntry2 = entry2;
        }

        final int type;
        // Any path reaching into an archive counts as type 5 and offers only entry 0. The result
        // is -1 or at least 4, so >= 0 behaves like > 0.
        if (archiveEnd(filePath) >= 0) {
            types: {
                type = 5;   // Archive
                entries = new String[] { cEntry0 };
            }
        } else if (isFtp(filePath)) {
            types: {
                type = 4;   // FTP server
                entries = filetype.equals("d") ? new String[] { cEntry0, cEntry1, cEntry2, cEntry3, cEntry4, cEntry5 } : new String[] { cEntry0, cEntry1, cEntry2, cEntry3, cEntry4, cEntry5, cEntry7 };
            }
        } else if (filetype.equals("d")) {
            types: {
                type = 0;   // File Directory
                entries = new String[] { cEntry0, cEntry1, cEntry2, cEntry3, cEntry4, cEntry5, cEntry6, cEntryC };
            }
        } else if (filetype.equals("-") && filePath.toLowerCase(Locale.getDefault()).endsWith(".zip")) {
            types: {
                type = 2;   // Zip File
                entries = new String[] { cEntry0, cEntry1, cEntry2, cEntry3, cEntry4, cEntry5, cEntry9, cEntry8 };
            }
        } else if (filetype.equals("-") && filePath.toLowerCase(Locale.getDefault()).endsWith(".apk")) {
            types: {
                type = 3;   // Apk File
                entries = new String[] { cEntry0, cEntry1, cEntry2, cEntry3, cEntry4, cEntry5, cEntry6, cEntryA, cEntry8 };
            }
        } else if (filetype.equals("-")) {
            types: {
                type = 1;   // Text File
                entries = new String[] { cEntry0, cEntry1, cEntry2, cEntry3, cEntry4, cEntry5, cEntry6, cEntry7, cEntry8 };
            }
        } else if (filetype.equals("l")) {
            types: {
                type = -2;   // Symbolic link
                entries = new String[] { cEntry0, cEntry1, cEntry2, cEntry3, cEntry4, cEntry5 };
            }
        } else {
            types: {
                type = -1;  // Unknown
                entries = new String[] { cEntry0, cEntry1, cEntry2, cEntry3, cEntry4, cEntry5 };
            }
        }

        // Item ids and order are the index into entries.
        PopupMenu popupMenu = new PopupMenu(activityMain, view);
        for (int i = 0; i < entries.length; i++) {
            popupMenu.getMenu().add(0, i, i, entries[i]);
        }

        final int menuType = type;
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // Item ids are indexes into entries, so ids 4 to 8 mean different actions per
                // type. Example: on an FTP file (type 4) id 6 opens it as text. For a zip (type 2)
                // id 6 is unzip and id 7 is send. For an apk (type 3) id 7 browses into the
                // package. For a folder (type 0) id 7 adds a shortcut to Files home.
                switch (menuItem.getItemId()) {
                    case 0:
                        // The row is checked only while copy() reads the selection, then its old
                        // state returns. Other checked rows are copied too.
                        if (Global.cAction <= 0) {

                            FileItem item = mItemList.get(position);
                            boolean checkState = item.checked;
                            item.checked = true;
                            copy();
                            item.checked = checkState;

                        } else {
                            // With a copy or move pending, entry 0 is cancel and goes through the
                            // same toggle.
                            if (Global.cAction == 1) copy();
                            if (Global.cAction == 2) move();
                        }
                        break;

                    case 1:
                        if (Global.cAction <= 0) {

                            FileItem item = mItemList.get(position);
                            boolean checkState = item.checked;
                            item.checked = true;
                            move();
                            item.checked = checkState;

                        } else {
                            if (Global.cAction >= 1) paste(mDir, false);
                        }
                        break;

                    case 2:
                    {
                        // delete() reads the checked positions before it returns, so restoring the
                        // check state afterwards does not change what its dialog deletes.
                        FileItem item = mItemList.get(position);
                        boolean checkState = item.checked;
                        item.checked = true;
                        delete();
                        item.checked = checkState;

                    }
                    break;

                    case 3:
                        rename(filePath);
                        break;

                    case 4:
                        permissions(fileInfo);
                        break;

                    case 5:
                        details(fileInfo);
                        break;

                    case 6:
                        // One checked row or none zips the clicked row alone; several checked rows
                        // go into one archive named after the clicked row. Example: 'notes.txt' in
                        // '/sdcard/' gives '/sdcard/notes.txt.zip'.
                        if (menuType == 0 || menuType == 1 || menuType == 3) {
                            final int ps2[] = getCheckedItemPositions();
                            String paths[];
                            if (ps2.length <= 1) {
                                paths = new String[] { filePath };
                            } else {
                                paths = new String[ps2.length];
                                for (int p = 0; p < ps2.length; p++) {
                                    paths[p] = mItemList.get(ps2[p]).path;
                                }
                            }
                            zip(paths, mDir + LibFile.nameOnly(filePath) + ".zip");
                        }
                        // A zip file unpacks into the folder shown now; an FTP file opens as text
                        // from a downloaded copy.
                        if (menuType == 2) unzip(filePath, mDir);
                        if (menuType == 4) openAsText(filePath);
                        break;

                    case 7:
                        // Entry 7 depends on the row kind: a folder shortcut, open as text, send a
                        // zip, or browse into an apk.
                        if (menuType == 0) addShortcut(filePath);
                        if (menuType == 1) openAsText(filePath);
                        if (menuType == 2) sendFile(filePath);
                        if (menuType == 3) setDir(LibFile.addSlash(filePath), false);
                        break;

                    case 8:
                        // Only the kinds that list a send entry at index 8 use it.
                        if (menuType == 1 || menuType == 3) sendFile(filePath);
                        break;
                }
                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * Renames filepath within mDir. Only the local branch refuses an existing target name; SAF
     * and FTP renames are passed straight on.
     */
    private void rename(final String filepath) {

        if (!LibFile.checkStoragePermissions(activityMain, mDir, -1)) {
            return;
        }

        if (needSAF(mDir) && !LibFile.ROOT) {
            if (!ActivityPerm.checkSAFPermission(activityMain, mDir)) {
                ActivityPerm.requestSAFPermission(activityMain, -1, mDir);
                return;
            }
        }

        CustomDialog dialog = new CustomDialog(activityMain, 2);
        dialog.setIcon(R.drawable.ic_menu_copy);
        dialog.setTitle(R.string.fm_dlg_renm);
        dialog.setMessage(rString(R.string.fm_dlg_nren));
        dialog.setEditText(LibFile.nameOnly(filepath));
        dialog.setButton(Dialog.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // BUSY is raised only after the name is confirmed, and it is cleared on every exit
                // below.
                LibFile.BUSY = true;
                String name = ((CustomDialog) dialog).getEditText();
                if (name.length() == 0) {
                    LibFile.BUSY = false;
                } else {
                    // SAF is used without root; otherwise a local file gets a shell mv and an FTP
                    // file a server rename.
                    if (needSAF(mDir) && !LibFile.ROOT) {
                        // SAF rename
                        LibFile.renameDocumentFile(activityMain, filepath, name);
                    } else if (!isFtp(filepath)) {
                        // FS rename
                        if (new File(mDir + name).exists()) {
                            // The local rename stops when a file or folder with the new name
                            // already exists in mDir.
                            LibUtil.showMessage(activityMain, rString(R.string.fm_fle_exst) + name, rString(R.string.fm_act_canc));
                            LibFile.BUSY = false;
                            return;
                        }
                        LibFile.shRemountDirFS(mDir, "rw");
                        LibFile.shExec(LibFile.bb + "mv " + shellQuote(filepath) + " " + shellQuote(mDir + name));
                        LibFile.shRestoreDirFS();
                    } else if (isFtp(filepath)) {
                        // FTP server rename
                        AsyncTask<String, Void, Boolean> at = new AsyncTask<String, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(String... params) {
                                boolean renamed = false;
                                final String msg = LibFile.ftpReconnect();
                                if (msg.length() > 0) {
                                    // The message is shown on the main thread.
                                    activityMain.runOnUiThread(new Runnable() {
                                        public void run() {
                                            LibUtil.showMessage(activityMain, msg, rString(R.string.fm_ftp_mngr));
                                        }
                                    });
                                    LibFile.BUSY = false;
                                } else {
                                    // The new name is appended to mDir, so the rename stays within
                                    // the current folder.
                                    renamed = LibFile.ftpRenameFile(params[0], mDir + params[1]);
                                }
                                return renamed;
                            }

                            @Override
                            protected void onProgressUpdate(Void... progress) {
                            }
                            @Override
                            protected void onPostExecute(Boolean result) {
                            }
                        };
                        try {
                            // get() blocks the UI thread until the FTP rename ends, so the reload
                            // below shows the new name.
                            at.execute(filepath, name).get();
                        } catch (Exception ex) { }
                    }

                    LibFile.BUSY = false;
                    loadFileList();
                }
            }
        });
        dialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LibFile.BUSY = false;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                LibFile.BUSY = false;
            }
        });
        dialog.show();
    }

    /**
     * Lets the user edit mode, owner and group of one row. On confirm, only the parts that changed
     * are applied, then the folder reloads.
     */
    @SuppressLint("InflateParams")
    private void permissions(FileItem fileinfo) {

        String[] info = recordOf(fileinfo);
        final String filepath = info[0];
        final String perms = info[2];
        final String owner = info[3];
        final String group = info[4];

        LayoutInflater inflater = (LayoutInflater)activityMain.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View permbox = inflater.inflate(R.layout.fileman_perms, (ViewGroup) activityMain.findViewById(R.id.fileman_boxpermissionslayout));

        CustomDialog dialog = new CustomDialog(activityMain, 0);
        dialog.setIcon(R.drawable.ic_menu_edit);
        dialog.setTitle(R.string.fm_dlg_perm);
        dialog.addView(permbox);
        dialog.setButton(Dialog.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                LibFile.BUSY = true;

                String nPerms = encodePermissionString(permbox);
                EditText etOwner = (EditText)permbox.findViewById(R.id.fileman_etSetOwner);
                String nOwner = etOwner.getText().toString();
                EditText etGroup = (EditText)permbox.findViewById(R.id.fileman_etSetGroup);
                String nGroup = etGroup.getText().toString();

                // If nothing changed, only BUSY is cleared and no reload runs.
                if (!perms.equals(nPerms) || !owner.equals(nOwner) || !group.equals(nGroup)) {

                    boolean isFtp = isFtp(filepath);
                    // Local paths are remounted writable around the change; FTP paths are not.
                    if (!isFtp) LibFile.shRemountDirFS(mDir, "rw");
                    if (!owner.equals(nOwner) || !group.equals(nGroup)) LibFile.setFileOwner(filepath, nOwner, nGroup);
                    if (!perms.equals(nPerms)) LibFile.setFilePerm(filepath, nPerms);
                    if (!isFtp) LibFile.shRestoreDirFS();
                    LibFile.BUSY = false;
                    loadFileList();

                } else {
                    LibFile.BUSY = false;
                }
            }
        });
        dialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LibFile.BUSY = false;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                LibFile.BUSY = false;
            }
        });
        dialog.show();

        TextView TV = (TextView)permbox.findViewById(R.id.fileman_lbPermissionsFileName);
        TV.setText("  " + LibFile.nameOnly(filepath));

        // The check boxes are filled after show() from the nine-character mode held in the record.
        decodePermissionString(permbox, perms, owner, group);
    }
    /**
     * perms needs at least nine characters, which recordOf guarantees for a missing mode by using
     * '---------'. Example: 'rwxr-x---' checks all three owner boxes, group read and execute, and
     * no others box.
     */
    private void decodePermissionString(View layout, String perms, String owner, String group) {
        ((CheckBox)layout.findViewById(R.id.fileman_cbOwnerR)).setChecked(perms.charAt(0) == 'r');
        ((CheckBox)layout.findViewById(R.id.fileman_cbOwnerW)).setChecked(perms.charAt(1) == 'w');
        ((CheckBox)layout.findViewById(R.id.fileman_cbOwnerX)).setChecked(perms.charAt(2) == 'x');
        ((CheckBox)layout.findViewById(R.id.fileman_cbGroupR)).setChecked(perms.charAt(3) == 'r');
        ((CheckBox)layout.findViewById(R.id.fileman_cbGroupW)).setChecked(perms.charAt(4) == 'w');
        ((CheckBox)layout.findViewById(R.id.fileman_cbGroupX)).setChecked(perms.charAt(5) == 'x');
        ((CheckBox)layout.findViewById(R.id.fileman_cbOthersR)).setChecked(perms.charAt(6) == 'r');
        ((CheckBox)layout.findViewById(R.id.fileman_cbOthersW)).setChecked(perms.charAt(7) == 'w');
        ((CheckBox)layout.findViewById(R.id.fileman_cbOthersX)).setChecked(perms.charAt(8) == 'x');
        ((EditText)layout.findViewById(R.id.fileman_etSetOwner)).setText(owner);
        ((EditText)layout.findViewById(R.id.fileman_etSetGroup)).setText(group);
    }
    /**
     * Reverse of decodePermissionString. Example: owner read and write, group read and others read
     * give 'rw-r--r--'.
     */
    private String encodePermissionString(View layout) {
        String ps = "";
        ps += ((CheckBox)layout.findViewById(R.id.fileman_cbOwnerR)).isChecked() ? "r" : "-";
        ps += ((CheckBox)layout.findViewById(R.id.fileman_cbOwnerW)).isChecked() ? "w" : "-";
        ps += ((CheckBox)layout.findViewById(R.id.fileman_cbOwnerX)).isChecked() ? "x" : "-";
        ps += ((CheckBox)layout.findViewById(R.id.fileman_cbGroupR)).isChecked() ? "r" : "-";
        ps += ((CheckBox)layout.findViewById(R.id.fileman_cbGroupW)).isChecked() ? "w" : "-";
        ps += ((CheckBox)layout.findViewById(R.id.fileman_cbGroupX)).isChecked() ? "x" : "-";
        ps += ((CheckBox)layout.findViewById(R.id.fileman_cbOthersR)).isChecked() ? "r" : "-";
        ps += ((CheckBox)layout.findViewById(R.id.fileman_cbOthersW)).isChecked() ? "w" : "-";
        ps += ((CheckBox)layout.findViewById(R.id.fileman_cbOthersX)).isChecked() ? "x" : "-";
        return ps;
    }

    /**
     * Shows a row's record fields. Folders also get subfolder, file and size totals from
     * LibFile.getDirInfo, and closing the dialog sets LibFile.stopDirInfo.
     */
    @SuppressLint("InflateParams")
    private void details(FileItem fileinfo) {

        LayoutInflater inflater = (LayoutInflater)activityMain.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View detailsbox = inflater.inflate(R.layout.fileman_details, (ViewGroup) activityMain.findViewById(R.id.fileman_boxdetailslayout));

        final TextView tvName = (TextView)detailsbox.findViewById(R.id.fileman_lbDetailsFileName);
        final TextView tvLabels = (TextView)detailsbox.findViewById(R.id.fileman_lbDetailsTitles);
        final TextView tvValues = (TextView)detailsbox.findViewById(R.id.fileman_lbDetailsContent);

        CustomDialog dialog = new CustomDialog(activityMain, 0);
        dialog.setIcon(R.drawable.ic_menu_info);
        dialog.setTitle(R.string.fm_dlg_dtls);
        dialog.addView(detailsbox);
        dialog.setButton(Dialog.BUTTON_POSITIVE, rString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LibFile.stopDirInfo = true;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                LibFile.stopDirInfo = true;
            }
        });
        dialog.show();

        String info[] = recordOf(fileinfo);
        boolean isFtp = isFtp(info[0]);
        // '[FTP]' is five characters long, so the shown name drops it. Example: '[FTP]/music/a.mp3'
        // is named from '/music/a.mp3'.
        tvName.setText(LibFile.nameOnly((isFtp ? info[0].substring(5) : info[0])));

        // Symlinks show their target; null shows as '--'.
        if (info[1].equals("l")) {
            // Symlink
            tvLabels.setText("Type\nMode\nUid\nGid\nTime\nLink");
            tvValues.setText("symlink" + "\n" + info[2] + "\n" + info[3] + "\n" + info[4] + "\n" + info[6] + "\n" + (info[8] == null ? "--" : info[8]));
        } else if (!info[1].equals("d")) {
            // File
            String size = info[5].contains(",") ? "n/a" : info[5] + " bytes";
            tvLabels.setText("Type\nMode\nUid\nGid\nTime\nSize");
            tvValues.setText("regular file" + "\n" + info[2] + "\n" + info[3] + "\n" + info[4] + "\n" + info[6] + "\n" + size);
        } else {
            // Folder
            final String fixedvalues = "folder" + "\n" + info[2] + "\n" + info[3] + "\n" + info[4] + "\n" + info[6] + "\n";
            tvLabels.setText("Type\nMode\nUid\nGid\nTime\nSubfolders\nFiles\nSize");
            tvValues.setText(fixedvalues + "calculating...\ncalculating...\ncalculating...");

            // Message 0 shows running totals marked '...', 1 the final counts, and 2 'n/a'. arg1
            // holds subfolders, arg2 files, and obj a Long byte total.
            Handler h = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) tvValues.setText(fixedvalues + "... " + msg.arg1 + "\n" + "... " + msg.arg2 + "\n" + "... " + LibFile.readableSize((Long)msg.obj, false));
                    if (msg.what == 1) tvValues.setText(fixedvalues + msg.arg1 + "\n" + msg.arg2 + "\n" + LibFile.readableSize((Long)msg.obj, false));
                    if (msg.what == 2) tvValues.setText(fixedvalues + "n/a\nn/a\nn/a");
                }
            };

            // The totals are counted in LibFile.getDirInfo and reported through h; the OK button
            // and cancel both set LibFile.stopDirInfo.
            LibFile.getDirInfo(info[0], h);
        }
    }
    /**
     * The fields of a row as the old listing record had them: 0 path, 1 type ('d', '-' or 'l'),
     * 2 the nine rwx characters of the mode, 3 owner, 4 group, 5 size, 6 time, 7 name, 8 link
     * target or null.
     */
    private String[] recordOf(FileItem item) {
        // A missing mode becomes nine dashes, so decodePermissionString can read nine characters.
        String perm = item.perm == null ? "---------" : item.perm;
        // A ten-character mode loses its type letter. Example: 'drwxr-xr-x' becomes 'rwxr-xr-x'.
        if (perm.length() >= 10) perm = perm.substring(1, 10);
        // A ready time string wins; otherwise the numeric time is formatted with the pattern
        // shown.
        String time = item.timeStr != null ? item.timeStr : android.text.format.DateFormat.format("yyyy-MM-dd HH:mm", item.time).toString();
        return new String[] { item.path, item.type, perm, item.uid, item.gid, String.valueOf(item.size), time, item.name, item.link };
    }
    /**
     * Unpacks zipFile into destDir on a worker thread. Storage permission is checked for mDir and
     * SAF access for destDir. Unlike paste, SAF is chosen here without regard to root.
     */
    private void unzip(final String zipFile, final String destDir) {

        if (!LibFile.checkStoragePermissions(activityMain, mDir, -1)) {
            return;
        }

        boolean dstSAF = needSAF(destDir);
        if (dstSAF && !ActivityPerm.checkSAFPermission(activityMain, destDir)) {
            ActivityPerm.requestSAFPermission(activityMain, -1, destDir);
            return;
        }

        final CustomDialog dialog = new CustomDialog(activityMain, 1);
        dialog.setIcon(R.drawable.icon_zip);
        dialog.setTitle(R.string.fm_dlg_extr);
        dialog.setMessage(rString(R.string.prepare));
        dialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ZipHelper.stopZip = true;
            }
        });
        dialog.setKeepScreenOn(prefs.getBoolean("AT_keep_screen_on", true));
        dialog.setCancelable(false);
        dialog.show();

        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) dialog.setMessage((String) msg.obj);
                if (msg.what == 1) {
                    LibFile.shRestoreDirFS();
                    dialog.dismiss();
                    loadFileList();
                }
                if (msg.what == 2) {
                    LibFile.shRestoreDirFS();
                    dialog.dismiss();
                    LibUtil.showMessage(activityMain, (String) msg.obj, "Unzip " + rString(R.string.canceled));
                }
            }
        };

        // SAF destinations use the document-based unzip. Local ones are remounted writable and
        // restored in the handler.
        Thread t = new Thread() {
            public void run() {
                if (dstSAF) {
                    mZip.unzipSAF(activityMain, zipFile, destDir, handler);
                } else {
                    LibFile.shRemountDirFS(destDir, "rw");
                    mZip.unzip(zipFile, destDir, handler);
                }
            }
        };
        t.start();
    }
    /**
     * Packs paths into destZip on a worker thread. destZip lies in mDir, so SAF is decided by
     * mDir.
     */
    private void zip(final String[] paths, final String destZip) {

        if (!LibFile.checkStoragePermissions(activityMain, mDir, -1)) {
            return;
        }

        boolean dstSAF = needSAF(mDir);
        if (dstSAF && !ActivityPerm.checkSAFPermission(activityMain, mDir)) {
            ActivityPerm.requestSAFPermission(activityMain, -1, mDir);
            return;
        }

        final CustomDialog dialog = new CustomDialog(activityMain, 1);
        dialog.setIcon(R.drawable.icon_zip);
        dialog.setTitle(R.string.fm_dlg_cmpr);
        dialog.setMessage(rString(R.string.prepare));
        dialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ZipHelper.stopZip = true;
            }
        });
        dialog.setKeepScreenOn(prefs.getBoolean("AT_keep_screen_on", true));
        dialog.setCancelable(false);
        dialog.show();

        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) dialog.setMessage((String) msg.obj);
                if (msg.what == 1) {
                    dialog.dismiss();
                    loadFileList();
                }
                if (msg.what == 2) {
                    dialog.dismiss();
                    LibUtil.showMessage(activityMain, (String) msg.obj, "Zip " + rString(R.string.canceled));
                }
            }
        };

        // Message 1 reloads so the new archive appears, and 2 shows the reason the zip stopped.
        Thread t = new Thread() {
            public void run() {
                if (dstSAF) {
                    mZip.zipSAF(activityMain, paths, destZip, handler);
                } else {
                    mZip.zip(paths, destZip, handler);
                }
            }
        };
        t.start();
    }
    /**
     * Opens the text editor on a path that does not exist yet; the reply returns to the activity
     * under the text request code.
     */
    private void openNewTextFile(String filepath) {
        Intent intent = new Intent(activityMain, PlainTextActivity.class);
        intent.putExtra("PATH", filepath);
        intent.putExtra("NEWFILE", true);
        activityMain.startActivityForResult(intent, Global.AT_FM_TXT_REQUEST);
    }
    /**
     * Opens a file in the built-in text editor, downloading an FTP file first.
     */
    private void openAsText(final String filepath) {
        if (isFtp(filepath)) {
            // An FTP file opens from a copy downloaded into the cache folder.
            final String cacheDir = LibFile.addSlash(activityMain.getCacheDir().getPath());
            final Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // When the download reports 1, this method runs again with the cached local
                    // path, which is not FTP and opens directly.
                    if (msg.what == 1) openAsText(cacheDir + LibFile.nameOnly(filepath));
                    if (msg.what == 3) LibUtil.showMessage(activityMain, (String) msg.obj, rString(R.string.fm_ftp_mngr));
                }
            };
            Thread t = new Thread() {
                public void run() {
                    String msg = LibFile.ftpReconnect();
                    if (msg.length() > 0) {
                        Message.obtain(handler, 3, msg).sendToTarget();
                    } else {
                        LibFile.copy(activityMain, new String[] { filepath }, cacheDir, handler);
                    }
                }
            };
            t.start();
            return;
        }
        Intent intent = new Intent(activityMain, PlainTextActivity.class);
        intent.putExtra("PATH", filepath);
        activityMain.startActivityForResult(intent, Global.AT_FM_TXT_REQUEST);
    }
    /**
     * Shares one file through the system chooser, typed by its MIME type.
     */
    private void sendFile(String filepath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String mimeType = LibFile.getMimeType(filepath, "");
        intent.setType(mimeType);

        // If the URI cannot be built or no chooser starts, a toast is shown instead.
        try {
            Uri uri = CustomFileProvider.getUriForPath(activityMain, filepath, intent);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            Intent chooserIntent = Intent.createChooser(intent, rString(R.string.fm_dlg_send));
            startActivity(chooserIntent);
        } catch (Exception ex) {
            Toast.makeText(activityMain, "Activity not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The list and grid have their own listener types; both lead to itemClick and itemLongClick.
     */
    protected FilesRecyclerAdapter.OnItemClickListener recyclerItemClickListener = new FilesRecyclerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            itemClick(position);
        }
    };
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            itemClick(position);
        }
    };

    /**
     * Decides what a tap does, testing FTP paths, links, folders, archive entries, zip files and
     * regular files in that order.
     */
    private void itemClick(int position) {

            // Taps while BUSY, on an empty list or at position -1 are ignored.
            if (LibFile.BUSY || mItemList.size() <= 0 || position == -1) return;

            FileItem item = mItemList.get(position);
            String file = item.path;
            String type = item.type;

            // A lowercase copy is used for the extension tests; the original path is what gets
            // opened.
            String filelc = file.toLowerCase(Locale.getDefault());

            // On FTP folders open, and files open as text from a downloaded copy.
            if (isFtp(file)) {

                if (type.equals("d")) {
                    setDir(LibFile.addSlash(file), false);
                } else {
                    openAsText(file);
                }
            } else {

                if (type.equals("l")) {
                    String dest = LibFile.getFileLink(file);
                    type = LibFile.fGetFileType(dest);
                    // A link to a folder opens the link path, not its target, and starts a fresh
                    // position stack.
                    if (type.equals("d")) {
                        file = LibFile.addSlash(file);
                        mPos.clearStack();
                    }
                }

                if (type.equals("d")) {

                    setDir(LibFile.addSlash(file), false);

                } else {

                    // Inside an apk, folder entries open. Entries whose parent is not a real
                    // folder do nothing on a tap.
                    if (filelc.contains(".apk/")) {
                        if (filelc.endsWith("/")) {
                            setDir(file, false);
                            return;
                        } else if (!LibFile.fGetFileType(LibFile.pathOnly(file)).equals("d")) {
                            return;
                        }
                    }

                    // The same rule for zip entries. A plain '.zip' file in a real folder passes
                    // on to be browsed below.
                    if (filelc.contains(".zip")) {
                        if (filelc.endsWith("/")) {
                            setDir(file, false);
                            return;
                        } else if (!LibFile.fGetFileType(LibFile.pathOnly(file)).equals("d")) {
                            return;
                        }
                    }

                    // A zip file is browsed by adding '/'. Example: '/sdcard/a.zip' opens as
                    // '/sdcard/a.zip/', where archiveEnd finds '.zip/'.
                    if (filelc.endsWith(".zip")) {

                        // Explore Zip files
                        if (LibFile.fGetFileType(LibFile.pathOnly(file)).equals("d")) {
                            setDir(LibFile.addSlash(file), false);
                        }

                    } else if (type.equals("-")) {

                        // Open file
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The file is offered to other apps through a content URI from
                        // CustomFileProvider.
                        Uri uri = CustomFileProvider.getUriForPath(activityMain, file, intent);
                        String mime = LibFile.getMimeType(file, "");
                        // Without a known MIME type, only the URI is set.
                        if (mime.isEmpty()) {
                            intent.setData(uri);
                        } else {
                            intent.setDataAndType(uri, mime);
                        }

                        PackageManager pm = activityMain.getPackageManager();
                        final List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
                        // The intent is started only when some activity can handle it; otherwise
                        // the tap does nothing.
                        if (apps.size() > 0) startActivity(intent);
                    }
                }
            }
    }
    /**
     * A long click, or a tap on the icon, checks or unchecks the row. With Global.dndMode above 0
     * a long click on a row that is already checked starts a drag carrying the row's path as
     * plain text; the selection is cleared first.
     */
    protected FilesRecyclerAdapter.OnItemLongClickListener recyclerItemLongClickListener = new FilesRecyclerAdapter.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(View view, int position) {
            itemLongClick(view, position);
        }
    };
    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            itemLongClick(view, position);
            return true;
        }
    };

    /**
     * Toggles the row's check mark, or starts a drag for a row that is already checked when drag
     * and drop is on.
     */
    private void itemLongClick(View view, int position) {
            FileItem item = mItemList.get(position);
            if (Global.dndMode <= 0 || !item.checked) {
                item.checked = !item.checked;
                notifyDataSetChanged();
                prepareBottomBar();
                return;
            }

            // Only the pressed row's path travels in the ClipData, even if more rows were checked
            // before.
            deselectAll();
            String filePath = item.path;

            ClipData data = ClipData.newPlainText("PATH", filePath);
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
            // startDragAndDrop exists from API 24; older devices use startDrag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.startDragAndDrop(data, shadowBuilder, view, 0);
            } else {
                view.startDrag(data, shadowBuilder, view, 0);
            }
    }
    /**
     * Near the edges a drag scrolls. Over a folder it enlarges the row as a drop target. A drop
     * fills the clipboard with the dragged path and pastes it, using Global.dndMode as the action.
     */
    protected View.OnDragListener recyclerViewDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {

            long currTime = System.currentTimeMillis();
            // prevTime only advances after 500 ms. Edge scrolling runs on every location event
            // except in the first 50 ms after each advance.
            long elapsed = currTime - prevTime;
            // elapsed is measured from the last advance, so it grows past 50 ms and the edge
            // scroll runs again.
            if (elapsed > 500) prevTime = currTime;
            int x = (int) event.getX();
            int y = (int) event.getY();
            int toolbarHeight = activityMain.getToolbarExpandedAreaHeight();

            // The edge band is 95 px on each side, 50 px at the top, and 50 px plus the expanded
            // toolbar height at the bottom. In it the drag scrolls instead of aiming at rows.
            boolean navmode =
                    x < 95 ||
                            x > v.getWidth() - 95 ||
                            y < 50 ||
                            y > v.getHeight() - 50 - toolbarHeight;

            // The row under the pointer, or null over empty space.
            View v2 = getChildViewUnder(x, y);

            int myAction = event.getAction();
            switch (myAction) {
                case DragEvent.ACTION_DRAG_STARTED:
                    break;

                case DragEvent.ACTION_DRAG_ENTERED:
                    if (v2 != null) {
                        prevItem = v2;
                    }
                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    if (v2 != null) {
                        v2.setScaleY(1f);
                        v2.setScaleX(1f);
                    }
                    break;

                case DragEvent.ACTION_DRAG_LOCATION:
                    if (navmode) {

                        if (prevItem != null) {
                            prevItem.setScaleY(1f);
                            prevItem.setScaleX(1f);
                        }

                        // Upward scroll needs y below 100, so in the side bands the top 100 px
                        // scroll up too.
                        if (y < 100 && v2 != null && elapsed > 50) {
                            scrollListBy(-50);
                        }

                        if (y > v.getHeight() - 50 - toolbarHeight && v2 != null && elapsed > 50) {
                            // With the toolbar expanded and the last row under the pointer, the
                            // toolbar collapses to uncover the bottom rows.
                            if (toolbarHeight > 0) {
                                int pos = getChildPosition(v2);
                                if (pos >= (mItemList.size() - 1)) {
                                    activityMain.collapseToolbar();
                                }
                            }
                            scrollListBy(50);
                        }

                    } else if (prevItem != null && v2 != null) {

                        // Moving onto another row resets the enlarged one before tracking the new
                        // row.
                        if (!v2.equals(prevItem)) {
                            prevItem.setScaleY(1f);
                            prevItem.setScaleX(1f);
                            prevItem = v2;
                        }

                        // Scale 1 means not yet enlarged; only folders are enlarged as drop
                        // targets.
                        if (v2.getScaleY() == 1f) {
                            int position = getChildPosition(v2);
                            boolean isDir = mItemList.get(position).type.equals("d");
                            if (isDir) {
                                v2.setScaleY(1.025f);
                                v2.setScaleX(1.015f);
                            }
                        }
                    }
                    break;

                case DragEvent.ACTION_DROP:

                    // A drop inside the edge band is ignored.
                    if (!navmode) {
                        if (v2 == null) {

                            // Dropped on an empty sector
                            final ClipData data = event.getClipData();
                            // The dragged path is read from the first ClipData item.
                            String srcPath = (String) data.getItemAt(0).getText();
                            if (!srcPath.equalsIgnoreCase(mDir)) {
                                // The drop uses dndMode as the action, so when dndMode is 3 paste
                                // first asks whether to copy or move.
                                Global.cAction = Global.dndMode;
                                Global.cBoard.clear();
                                Global.cBoard.add(clipBundle(srcPath));
                                paste(mDir, false);
                            }

                        } else {
                            int position = getChildPosition(v2);
                            FileItem item = mItemList.get(position);
                            boolean isDir = item.type.equals("d");
                            if (isDir) {

                                // Dropped on a directory
                                final ClipData data = event.getClipData();
                                String srcPath = (String) data.getItemAt(0).getText();
                                String destPath = LibFile.addSlash(item.path);

                                // Dropping a folder onto itself only shrinks the enlarged row
                                // back.
                                if (prevItem != null && LibFile.addSlash(srcPath).equalsIgnoreCase(destPath)) {
                                    prevItem.setScaleY(1f);
                                    prevItem.setScaleX(1f);
                                } else {
                                    Global.cAction = Global.dndMode;
                                    Global.cBoard.clear();
                                    Global.cBoard.add(clipBundle(srcPath));
                                    paste(destPath, false);
                                }

                            } else {

                                // Dropped on a file
                                final ClipData data = event.getClipData();
                                String srcPath = (String) data.getItemAt(0).getText();
                                if (!srcPath.equalsIgnoreCase(mDir)) {
                                    Global.cAction = Global.dndMode;
                                    Global.cBoard.clear();
                                    Global.cBoard.add(clipBundle(srcPath));
                                    paste(mDir, false);
                                }
                            }
                        }
                    }
                    break;

                case DragEvent.ACTION_DRAG_ENDED:
                    if (v2 != null) {
                        v2.setScaleY(1f);
                        v2.setScaleX(1f);
                    }
                    break;

                default:
                    break;
            }

            return true;
        }

        // Shared by every drag event that reaches this listener: prevTime paces edge scrolling and
        // prevItem is the row last enlarged.
        long prevTime = System.currentTimeMillis();
        View prevItem = null;
    };

    /**
     * The grid maps the point to an adapter position and then to the visible child, found by
     * subtracting the first visible position; a negative position gives null.
     */
    private View getChildViewUnder(int x, int y) {
        if (isGrid()) {
            int p = mGridView.pointToPosition(x, y);
            return p < 0 ? null : mGridView.getChildAt(p - mGridView.getFirstVisiblePosition());
        }
        return mRecyclerView.findChildViewUnder(x, y);
    }
    /**
     * Both views return an adapter-order index, which is used to read mItemList.
     */
    private int getChildPosition(View v) {
        return isGrid() ? mGridView.getPositionForView(v) : mRecyclerView.getChildLayoutPosition(v);
    }
    /**
     * The grid scrolls smoothly and the list at once; a positive dy scrolls down.
     */
    private void scrollListBy(int dy) {
        if (isGrid()) mGridView.smoothScrollBy(dy, 0);
        else mRecyclerView.scrollBy(0, dy);
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // The resting position is saved and thumbnails load for the rows now visible, unless a
            // load is running.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && !isLoading) {
                mPos.updatePosition(getViewPosition());
                loadThumbs();
            }
        }
    };
    private final AbsListView.OnScrollListener gridScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Same for the grid.
            if (scrollState == SCROLL_STATE_IDLE && !isLoading) {
                mPos.updatePosition(getViewPosition());
                loadThumbs();
            }
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Releasing the fast-scroll thumb saves the position and loads thumbnails, like a scroll that
     * comes to rest.
     */
    private RecyclerViewFastScroller.OnFastScrollListener fastScrollListener = new RecyclerViewFastScroller.OnFastScrollListener() {
        @Override
        public void onFastScroll(int motionEventAction) {
            if (motionEventAction == MotionEvent.ACTION_UP && !isLoading) {
                mPos.updatePosition(getViewPosition());
                loadThumbs();
            }
        }
    };

    /**
     * Depth first: children go before their folder, since File.delete fails on a folder that is
     * not empty. listFiles returns null for an unreadable folder, which is then skipped.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null) {
            if (fileOrDirectory.isDirectory()) {
                File[] files = fileOrDirectory.listFiles();
                if (files != null)
                    for (File child : files)
                        deleteRecursive(child);
            }
            fileOrDirectory.delete();
        }
    }

    // Quote a path for the shell so that special characters are taken literally
    private static String shellQuote(String s) {
        // Wraps the string in single quotes and turns each inner quote into close, escaped quote,
        // reopen. Example: it's becomes 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Stop flag for the move and delete workers: their Stop buttons set it, each operation clears
     * it at start, and the loops check it before each entry.
     */
    boolean stopDo;

    /**
     * The resource helpers return null or 0 once the fragment is detached, so late callbacks get
     * no value instead of reaching a missing activity.
     */
    private String rString(int resId) {
        return (isAdded() ? activityMain.getResources().getString(resId) : null);
    }
    private Drawable rDrawable(int resId) {
        return (isAdded() ? ContextCompat.getDrawable(activityMain, resId) : null);
    }
    private int rColor(int resId) {
        return (isAdded() ? ContextCompat.getColor(activityMain, resId) : 0);
    }

}
