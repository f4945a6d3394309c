package scd.atools;

import android.Manifest;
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
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One file-manager tab (0 to 3) inside ActivityMain. Paths are local, prefixed with '[USB]' or
 * '[FTP]', or reach into a .zip or .apk. Copy and move go through the shared Global.cBoard and
 * Global.cAction clipboard. Mtd.BUSY blocks navigation and new operations while one runs.
 */
public class FragmentFileman extends Fragment {

    public final static String FM_ARG_PAGE = "FM_ARG_PAGE";
    public final static String FM_ARG_MODE = "FM_ARG_MODE";
    public final static String FM_ARG_EXTRA = "FM_ARG_EXTRA";

    /**
     * Preference keys. FM_DIR_USER chooses between the user-defined starting folders (FM_sdp0 to
     * 3) and the last visited ones (FM_dir0 to 3), one per tab. FM_CNT_PAGE stores the last active
     * tab.
     */
    public final static String FM_DIR_USER = "FM_sdus";

    public final static String FM_DIR_SPG0 = "FM_sdp0";
    public final static String FM_DIR_SPG1 = "FM_sdp1";
    public final static String FM_DIR_SPG2 = "FM_sdp2";
    public final static String FM_DIR_SPG3 = "FM_sdp3";
    public final static String FM_DIR_PAG0 = "FM_dir0";
    public final static String FM_DIR_PAG1 = "FM_dir1";
    public final static String FM_DIR_PAG2 = "FM_dir2";
    public final static String FM_DIR_PAG3 = "FM_dir3";
    public final static String FM_CNT_PAGE = "FM_page";

    /**
     * Request codes for the text editor, file search and FTP screens. Their results arrive in
     * onActivityResult.
     */
    private static final int FM_TXT_REQUEST = 101;
    private static final int FM_SRC_REQUEST = 102;
    private static final int FM_FTP_REQUEST = 103;

    /**
     * FM_ARG_MODE values: plain start, start at a file-search result, or start at an FTP path
     * given in FM_ARG_EXTRA.
     */
    public final static int FM_MODE_DEFAULT = 0;
    public final static int FM_MODE_FROMSRC = 1;
    public final static int FM_MODE_FROMFTP = 2;

    private ActivityMain activityMain;
    private View mRootView;
    private RecyclerView mRecyclerView;
    private RecyclerViewPositionStore mPos;
    private RecyclerAdapter mRecyclerAdapter;
    private List<RecyclerItem> mItemList;
    private TextView mDummyView;
    private ProgressBar mProgress;
    private ZipHelper mZip;
    private SharedPreferences prefs;

    private String mDir = null;
    private boolean stopLoading = false;
    private boolean isLoading = false;
    private int fmMode = FM_MODE_DEFAULT;
    private int mTab;

    private FloatingActionButton mFab0, mFab1, mFab2, mFab3;
    private int mFabMenuDefaultColor, mFabMenuHighlightedColor;

    /**
     * extra carries the '[SRC]'-prefixed search result or the FTP path for the non-default modes.
     */
    public static FragmentFileman newInstance(int tabNumber, int mode, String extra) {
        FragmentFileman fragment = new FragmentFileman();
        Bundle args = new Bundle();
        args.putInt(FM_ARG_PAGE, tabNumber);
        args.putInt(FM_ARG_MODE, mode);
        args.putString(FM_ARG_EXTRA, extra);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be ActivityMain; any other activity fails this cast.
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
        prefs = activityMain.getSharedPreferences("AT_preferences", Context.MODE_PRIVATE);
        initialize();
        setHasOptionsMenu(true);
    }

    @SuppressLint("InflateParams")
    public void initialize() {
        // Reset browse bar
        activityMain.expandToolbar();
        activityMain.hideSearchbox();

        // Reset FAB and BottomBar
        activityMain.collapseFabMenu();
        activityMain.hideFabMenu();
        activityMain.hideFabSingle();
        activityMain.hideBottomBar();
        activityMain.allowToolbarScroll(true);
        // The default FAB color is kept so it can be restored when a pending copy or move ends.
        // The highlighted color marks a pending paste.
        mFabMenuDefaultColor = activityMain.getFabMenu().getButtonColor();
        mFabMenuHighlightedColor = 0xffe45326;

        mItemList = new ArrayList<>();
        mRecyclerAdapter = new RecyclerAdapter(mItemList);
        mRecyclerAdapter.setOnItemClickListener(recyclerItemClickListener);
        mRecyclerAdapter.setOnItemMenuClickListener(recyclerItemMenuClickListener);
        mRecyclerAdapter.setOnItemCheckedChanged(recyclerItemCheckedChanged);

        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activityMain));
        mRecyclerView.setAdapter(mRecyclerAdapter);
        mRecyclerView.addOnScrollListener(scrollListener);
        // Drag and drop is wired only when Global.dndMode is above 0. Drops later use that value
        // as cAction, so 1 drops as a copy and 2 as a move.
        if (Global.dndMode > 0) {
            mRecyclerAdapter.setOnItemLongClickListener(recyclerItemLongClickListener);
            mRecyclerView.setOnDragListener(recyclerViewDragListener);
        }

        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) mRootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(mRecyclerView);
        fastScroller.setOnFastScrollListener(fastScrollListener);

        mDummyView = (TextView) mRootView.findViewById(R.id.tv_dummy);
        mProgress = (ProgressBar) mRootView.findViewById(R.id.progressBar);

        Mtd.open(prefs.getBoolean("AT_root", false));
        mZip = new ZipHelper();
        mTab = getArguments().getInt(FM_ARG_PAGE);
        mPos = new RecyclerViewPositionStore(mRecyclerView);

        mDir = getStartingDirFromPrefs();

        mFab0 = activityMain.getFab(0);
        mFab1 = activityMain.getFab(1);
        mFab2 = activityMain.getFab(2);
        mFab3 = activityMain.getFab(3);
        // Only four FABs are used here; the fifth stays hidden.
        activityMain.getFab(4).setVisibility(View.GONE);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(rColor(R.color.color_accent_blue));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is dismissed at once, since the list shows its own progress
                // bar. A refresh during a load is ignored.
                swipeRefreshLayout.setRefreshing(false);
                if (!isLoading) loadFileList();
            }
        });

        Bundle args = getArguments();
        if (args != null) {
            fmMode = args.getInt(FM_ARG_MODE);
        }

        switch (fmMode) {
            case FM_MODE_DEFAULT:
                loadFileList();
                break;

            case FM_MODE_FROMSRC:
                String CDir = args.getString(FM_ARG_EXTRA, "");
                if (CDir.length() > 0) {
                    // The extra carries '[SRC]' before the found path. A file path is reduced to
                    // its parent folder.
                    CDir = CDir.substring("[SRC]".length());
                    mPos.clearStack();
                    if (!CDir.endsWith("/")) CDir = Mtd.pathOnly(CDir);
                    setDir(CDir, false);
                }
                break;

            case FM_MODE_FROMFTP:
                String CFTP = args.getString(FM_ARG_EXTRA, "");
                if (CFTP.length() > 0) {
                    // '[FTP]X' is the cancel marker; the normal listing loads instead.
                    boolean cancel = CFTP.equals("[FTP]X");
                    if (cancel)
                        loadFileList();
                    else
                        setDir(CFTP, false);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    @SuppressWarnings("unused")
    public boolean close() {
        if (mTab == activityMain.getCurrentTab()) {
            prefs.edit().putInt(FM_CNT_PAGE, mTab).commit();
        }
        if (Mtd.client != null) {
            disconnectFromFTP();
        }
        if (Global.cAction >= 0) {
            Global.cAction = -1;
            activityMain.getFabMenu().setButtonColor(mFabMenuDefaultColor);
        }
        return true;
    }

    // 0 = not handled 1 = handled 2 = proceed
    public int back() {

        int result = 0;

        // Does nothing while BUSY or before a folder is known. '[USB]/' and '[FTP]/' are device
        // roots and leave the device; '/' returns 2.
        if (!Mtd.BUSY && mDir != null) {

            if (mDir.equals("[USB]/")) {
                leaveUSBDisk();
                result = 1;
            } else if (mDir.equals("[FTP]/")) {
                disconnectFromFTP();
                result = 1;
            } else if (!mDir.equals("/")) {
                setDir(Mtd.pathOnly(mDir), true);
                result = 1;
            } else {
                result = 2;
            }
        }

        return result;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Plain text file edited. Reload upon return.
        if (requestCode == FM_TXT_REQUEST && resultCode == Activity.RESULT_OK) {
            activityMain.reloadFilemanTabsDirs(mDir);
        }

        // Coming from file search
        if (requestCode == FM_SRC_REQUEST && resultCode == Activity.RESULT_OK) {

            // CDIR holds the found path. A file is reduced to its parent, and the scroll-position
            // stack starts over.
            String cDir = intent.getExtras().getString("CDIR");
            mPos.clearStack();
            if (!cDir.endsWith("/")) cDir = Mtd.pathOnly(cDir);
            setDir(cDir, false);
        }

        // Coming from ftp activity
        if (requestCode == FM_FTP_REQUEST && resultCode == Activity.RESULT_OK) {

            String cFtp = intent.getExtras().getString("CFTP");
            // '[FTP]X' cancels and ends the FTP session.
            boolean cancel = cFtp.equals("[FTP]X");
            if (cancel)
                disconnectFromFTP();
            else
                setDir(cFtp, false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The FAB is rebuilt with expand direction 2 in landscape and 0 in portrait. The bottom
        // bar is rebuilt for either.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            resetFAB(2);
            resetBottomBar();
            activityMain.invalidateOptionsMenu();
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            resetFAB(0);
            resetBottomBar();
            activityMain.invalidateOptionsMenu();
        }
    }

    /**
     * Three forms: the app name before any folder is set, 'path [count]' normally, or the bare
     * folder while the list does not exist.
     */
    public String getTitle() {
        return (mDir == null ? rString(R.string.app_name) : mItemList != null ? Mtd.remSlash(mDir) + " [" + (mItemList.size()) + "]" : mDir);
    }
    private void setTitle(String title) {
        if (activityMain.getCurrentTab() == mTab) activityMain.setTitle(title);
    }
    private void setTabTitle(String title) {
        activityMain.setTabTitle(mTab, title);
    }
    public String getCurrentDir() {
        return mDir;
    }

    /**
     * Only local folders are remembered, so restored tabs, disconnectFromFTP and leaveUSBDisk
     * always fall back to a local folder. Tabs outside 0 to 3 are not stored.
     */
    private void saveCurrentDirToPrefs() {

        if (isFtp(mDir)) return;                                // DO NOT remember FTP folders
        if (isArc(mDir) > 0) return;                            // DO NOT remember Zip folders
        if (isUsb(mDir)) return;                                // DO NOT remember USB folders

        switch (mTab) {
            case 0:
                prefs.edit().putString(FM_DIR_PAG0, mDir).commit();
                break;
            case 1:
                prefs.edit().putString(FM_DIR_PAG1, mDir).commit();
                break;
            case 2:
                prefs.edit().putString(FM_DIR_PAG2, mDir).commit();
                break;
            case 3:
                prefs.edit().putString(FM_DIR_PAG3, mDir).commit();
                break;
        }
    }

    /**
     * Tabs 0 to 3 start in the user-defined folder when FM_DIR_USER is set, otherwise in the last
     * folder visited. Null lets loadFileList pick the default.
     */
    private String getStartingDirFromPrefs() {

        String dir = null;
        boolean userDefined = prefs.getBoolean(FM_DIR_USER, false);

        switch (mTab) {
            case 0:
                dir = prefs.getString((userDefined ? FM_DIR_SPG0 : FM_DIR_PAG0), null);
                break;
            case 1:
                dir = prefs.getString((userDefined ? FM_DIR_SPG1 : FM_DIR_PAG1), null);
                break;
            case 2:
                dir = prefs.getString((userDefined ? FM_DIR_SPG2 : FM_DIR_PAG2), null);
                break;
            case 3:
                dir = prefs.getString((userDefined ? FM_DIR_SPG3 : FM_DIR_PAG3), null);
                break;
        }

        return dir;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fileman, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // Go back button
        boolean showBackButton = prefs.getBoolean("AT_show_backbutton", true);
        if (!showBackButton) {
            menu.findItem(R.id.action_backbutton).setVisible(false);
        }

        // Archive file
        if (mDir != null) {
            // Inside an archive nothing can be created; on FTP only folders can.
            boolean arc = isArc(mDir) > 0;
            boolean isFtp = mDir.startsWith("[FTP]");
            if (arc) {
                menu.findItem(R.id.action_newfolder).setVisible(false);
                menu.findItem(R.id.action_newfile).setVisible(false);
            }
            if (isFtp) {
                menu.findItem(R.id.action_newfile).setVisible(false);
            }
        }

        // Secondary storage
        String primaryStorageDir = Mtd.getExternalPrimaryStorageDir();
        String secondaryStorageDir = Mtd.getExternalSecondaryStorageDir(activityMain);
        // Secondary storage is offered only when its path differs from the primary one. The USB
        // entry shows only while Mtd.umsDevice is set.
        boolean hasSecondaryStorage = !secondaryStorageDir.equals(primaryStorageDir);
        boolean hasUsbDisk = Mtd.umsDevice != null;
        menu.findItem(R.id.action_gotosecondary).setVisible(hasSecondaryStorage);
        menu.findItem(R.id.action_gotousbdisk).setVisible(hasUsbDisk);

        // The FAB and bottom bar are refreshed from here, which is why state changes elsewhere
        // call invalidateOptionsMenu().
        prepareFAB();
        prepareBottomBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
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

            case R.id.action_gotoroot:
                gotoDeviceRoot();
                break;

            case R.id.action_gotoprimary:
                gotoPrimaryStorage();
                break;

            case R.id.action_gotosecondary:
                gotoSecondaryStorage();
                break;

            case R.id.action_gotousbdisk:
                gotoUSBDisk();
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

            case R.id.action_startingfolders:
                startingFolders();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void prepareFAB() {
        /* Will be a menu button to:
            - start copy mode
            - start move mode
            - cancel copy to mode
            - concur (paste) copy mode
            - concur (paste) move mode
            - cancel paste from mode
            - confirm delete selection
         */
        if (Global.uiMode == 0) {

            // Global.cAction: -1 means the idle selection menu is already built, 0 idle, 1 a
            // pending copy and 2 a pending move, with Global.cBoard holding the source paths. The
            // menu shows while a copy or move is pending or any row is checked.
            boolean show = Global.cAction >= 1;
            if (!show) {
                for (RecyclerItem item : mItemList) {
                    if (item.getChecked()) {
                        show = true;
                        break;
                    }
                }
            }

            if (!show) {
                activityMain.collapseFabMenu();
                activityMain.hideFabMenu();
            } else {
                // Rebuild only when the menu is hidden or the state is not the built-idle -1.
                // Checking more rows while the idle menu is open therefore does not rebuild it
                // each time.
                if (activityMain.getFabMenu().getVisibility() != View.VISIBLE || Global.cAction != -1) {
                    if (Global.cAction <= 0) {
                        Global.cAction = -1;
                        mFab0.setVisibility(View.VISIBLE);
                        mFab0.setIcon(R.drawable.ic_menu_copy);
                        mFab0.setTitle(rString(R.string.fm_dlg_copy));
                        mFab1.setVisibility(View.VISIBLE);
                        mFab1.setIcon(R.drawable.ic_menu_cut_mod);
                        mFab1.setTitle(rString(R.string.fm_dlg_move));
                        mFab2.setVisibility(View.GONE);
                        mFab3.setVisibility(View.VISIBLE);
                        mFab3.setIcon(R.drawable.ic_menu_delete);
                        mFab3.setTitle(rString(R.string.fm_dlg_dele));
                        activityMain.getFabMenu().setButtonColor(mFabMenuDefaultColor);
                    } else if (Global.cAction == 1) {
                        mFab0.setVisibility(View.VISIBLE);
                        mFab0.setIcon(R.drawable.ic_menu_block);
                        mFab0.setTitle(rString(R.string.cancel));
                        mFab1.setVisibility(View.GONE);
                        mFab2.setVisibility(View.VISIBLE);
                        mFab2.setIcon(R.drawable.ic_menu_paste_mod);
                        mFab2.setTitle(rString(R.string.fm_mnu_pste) + " (" + Global.cBoard.size() + ")");
                        mFab3.setVisibility(View.GONE);
                        activityMain.getFabMenu().setButtonColor(mFabMenuHighlightedColor);
                    } else if (Global.cAction == 2) {
                        mFab0.setVisibility(View.GONE);
                        mFab1.setVisibility(View.VISIBLE);
                        mFab1.setIcon(R.drawable.ic_menu_block);
                        mFab1.setTitle(rString(R.string.cancel));
                        mFab2.setVisibility(View.VISIBLE);
                        mFab2.setIcon(R.drawable.ic_menu_paste_mod);
                        mFab2.setTitle(rString(R.string.fm_mnu_pste) + " (" + Global.cBoard.size() + ")");
                        mFab3.setVisibility(View.GONE);
                        activityMain.getFabMenu().setButtonColor(mFabMenuHighlightedColor);
                    }

                    // Inside an archive only copy, which extracts, stays enabled.
                    boolean isArc = isArc(mDir) > 0;
                    if (isArc) {
                        mFab1.setIcon(R.drawable.ic_menu_cut_disabled);
                        mFab2.setIcon(R.drawable.ic_menu_paste_disabled);
                        mFab3.setIcon(R.drawable.ic_menu_delete_disabled);
                    }
                    mFab1.setEnabled(!isArc);
                    mFab2.setEnabled(!isArc);
                    mFab3.setEnabled(!isArc);

                    // All four buttons share one listener. In copy or move mode the cancel button
                    // calls copy() or move() again, which ends that mode.
                    mFab0.setOnClickListener(fabClickListener);
                    mFab1.setOnClickListener(fabClickListener);
                    mFab2.setOnClickListener(fabClickListener);
                    mFab3.setOnClickListener(fabClickListener);

                    activityMain.expandToolbar();
                    activityMain.showFabMenu();
                }
            }
        }
    }
    /**
     * Rebuilds the FAB menu with the given expand direction and re-reads the button references
     * that fabClickListener compares against.
     */
    public void resetFAB(int expandDirection) {
        if (Global.uiMode == 0) {
            if (activityMain.getFabMenu() != null) {
                activityMain.collapseFabMenu();
                activityMain.hideFabMenu();
            }
            activityMain.initializeFAB(expandDirection);
            mFab0 = activityMain.getFab(0);
            mFab1 = activityMain.getFab(1);
            mFab2 = activityMain.getFab(2);
            mFab3 = activityMain.getFab(3);
            activityMain.getFab(4).setVisibility(View.GONE);
        }
    }

    private void prepareBottomBar() {
        /* Will inlcude 2 - 3 buttons:
            - copy mode
            - cancel copy to mode
            - concur (paste) copy mode
            - move mode
            - cancel paste from mode
            - concur (paste) move mode
            - confirm delete selection
         */
        if (Global.uiMode == 1) {

            boolean show = Global.cAction >= 1;
            if (!show) {
                for (RecyclerItem item : mItemList) {
                    if (item.getChecked()) {
                        show = true;
                        break;
                    }
                }
            }

            if (!show) {
                activityMain.hideBottomBar();
            } else {
                // Same rebuild rule as in prepareFAB.
                if (activityMain.getBottomBar().getVisibility() != View.VISIBLE || Global.cAction != -1) {
                    final boolean isArc = isArc(mDir) > 0;
                    if (Global.cAction <= 0) {
                        Global.cAction = -1;
                        BottomBar bb = activityMain.getBottomBar();
                        bb.resetBottomBar();
                        bb.addButton(rDrawable(R.drawable.ic_menu_copy), rString(R.string.fm_dlg_copy));
                        bb.addButton(rDrawable(R.drawable.ic_menu_cut_mod), rString(R.string.fm_dlg_move));
                        bb.addButton(rDrawable(R.drawable.ic_menu_delete), rString(R.string.fm_dlg_dele));
                        // Button order here: 0 copy, 1 move, 2 delete.
                        bb.setOnItemClickListener(new BottomBar.OnItemClickListener() {
                            @Override
                            public void onItemClick(View v, int which) {
                                if (which == 0) copy();
                                else if (which == 1) move();
                                else if (which == 2) delete();
                            }
                        });
                        if (isArc) {
                            bb.setButtonDisabled(1);
                            bb.setButtonDisabled(2);
                        }
                    } else if (Global.cAction >= 1) {
                        BottomBar bb = activityMain.getBottomBar();
                        bb.resetBottomBar();
                        bb.addButton(rDrawable(R.drawable.ic_menu_block), rString(R.string.cancel));
                        bb.addButton(rDrawable(R.drawable.ic_menu_paste_mod), rString(R.string.fm_mnu_pste) + " (" + Global.cBoard.size() + ")");
                        // Button order here: 0 cancel, which calls copy() or move() again to end
                        // the pending mode, and 1 paste.
                        bb.setOnItemClickListener(new BottomBar.OnItemClickListener() {
                            @Override
                            public void onItemClick(View v, int which) {
                                if (which == 0 && Global.cAction == 1) copy();
                                else if (which == 0 && Global.cAction == 2) move();
                                else if (which == 1) paste(mDir);
                            }
                        });
                        if (isArc) {
                            bb.setButtonDisabled(1);
                        }
                    }

                    activityMain.expandToolbar();
                    activityMain.showBottomBar();
                }
            }
        }
    }
    public void resetBottomBar() {
        if (Global.uiMode == 1) {
            if (activityMain.getBottomBar() != null) {
                activityMain.hideBottomBar();
            }
            activityMain.initializeBottomBar();
        }
    }

    /**
     * Lists mDir on a background task and publishes rows one by one. Without storage permission
     * nothing loads, and only tab 0 asks for it, with request code 10010.
     */
    public void loadFileList() {

        if (!ActivityPerm.checkPermission(activityMain, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (mTab == 0) {
                setTitle(rString(R.string.app_name));
                ActivityPerm.requestStoragePermissions(activityMain, 10010);
            }
            return;
        }

        // Storage roots are read once and shared. Rows whose path is one of them get the SD card
        // icon.
        if (Global.sPaths == null) {
            Global.sPaths = Mtd.getExternalStorageDirectories(activityMain);
        }

        if (mDir == null) {
            // The default is the primary storage with a trailing slash when it is mounted,
            // otherwise '/'. It is saved at once.
            mDir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Mtd.addSlash(Mtd.getExternalPrimaryStorageDir()) : File.separator;
            saveCurrentDirToPrefs();
        }

        // The task works on this snapshot, so a later change to the field cannot mix two folders
        // into one listing or title.
        final String mDir = this.mDir;
        setTitle(Mtd.remSlash(mDir) + " [...]");
        setTabTitle(Mtd.nameOnly(Mtd.remSlash(mDir), 8));

        AsyncTask<Void, RecyclerItem, String> at = new AsyncTask<Void, RecyclerItem, String>() {

            @Override
            protected void onPreExecute() {
                // isLoading guards the swipe refresh and the scroll-triggered thumbnail loads.
                if (!isAdded()) {
                    isLoading = false;
                } else {
                    isLoading = true;
                    mItemList.clear();
                    mRecyclerAdapter.notifyDataSetChanged();
                    mDummyView.setVisibility(View.GONE);
                    mProgress.setVisibility(View.VISIBLE);
                    activityMain.invalidateOptionsMenu();
                }
            }

            @SuppressWarnings("SuspiciousNameCombination")
            @Override
            protected String doInBackground(Void... params) {

                String result = "";

                // For FTP, a non-empty reconnect result is an error text. It is returned unchanged
                // and shown by onPostExecute.
                if (isFtp(mDir)) {
                    result = Mtd.ftpReconnect();
                    if (result.length() > 0) {
                        return result;
                    }
                }

                int arcPos = isArc(mDir);
                boolean isArc = arcPos > 0;
                String[] list = null;
                if (isArc) {
                    list = mZip.browseZip(mDir);
                } else {
                    list = Mtd.getFileListDetailed(activityMain, mDir, "*", null);
                }

                // A null listing returns Mtd.ERR, which shows the empty placeholder view.
                if (list != null) {

                    List<RecyclerItem> itemList = new ArrayList<>();
                    List<RecyclerItem> tempList = new ArrayList<>();

                    Drawable foldIcon = rDrawable(R.drawable.ic_list_folder);
                    Drawable fileIcon = rDrawable(R.drawable.ic_list_file);
                    Drawable pictIcon = null;
                    Drawable archIcon = rDrawable(R.drawable.ic_list_zip);
                    boolean isUsbfile = isUsb(mDir);

                    for (String item : list) {

                        // Detaching ends the loop. Rows already built are still published, but
                        // onProgressUpdate drops them.
                        if (!isAdded()) break;
                        // A stop request ends the loop with an empty result, so the rows built so
                        // far are still shown.
                        if (stopLoading) {
                            result = "";
                            break;
                        }

                        if (isArc) {
                            // Archive listings return bare entry paths, so this builds the same
                            // semicolon record the filesystem listing uses and the parsing below
                            // works for both. Fields: 0 path, 1 'd' or '-', 2 the three letters
                            // before the isArc boundary in brackets plus the path inside the
                            // archive, 3 to 6 empty, 7 name.
                            item += ";" + (item.endsWith("/") ? "d" : "-") + ";[" + mDir.substring(arcPos - 3, arcPos) + "] " + item.substring(arcPos) + ";;;;;" + Mtd.nameOnly(item) + ";";
                        }

                        // Record layout used throughout this class: 0 path, 1 type ('d', '-' or
                        // 'l'), 2 mode, 3 owner, 4 group, 5 size, 6 time, 7 name, 8 link target
                        // when present. Records with fewer than eight fields are skipped.
                        String[] info = item.split(";");
                        if (info.length >= 8) {

                            String filePath = info[0];
                            String fileType = info[1];
                            String fileInfo = (!isArc ? "mode: " : "") + info[2];
                            String fileName = info[7];
                            String fileSize = info[5];
                            boolean isSymlink = false;

                            // A link takes its target's type for the icon and the branch below,
                            // while field 1 of the stored tag still says 'l'.
                            if (fileType.equals("l")) {
                                isSymlink = true;
                                fileType = Mtd.getFileType(Mtd.getFileLink(filePath));
                            }

                            if (fileType.equals("d")) {

                                // Directory tags always end with '/' in the path field. copy,
                                // move, delete and paste detect directories by that slash, and
                                // paste appends names straight onto it. The rebuilt tag keeps the
                                // rest of the record, including its leading ';'.
                                if (!filePath.endsWith("/")) item = filePath + "/" + item.substring(item.indexOf(";"));
                                if (isUsbfile) {
                                    fileInfo = info[6];
                                }
                                Drawable tempIcon = null;
                                if (Global.sPaths.contains(filePath)) {
                                    tempIcon = rDrawable(R.drawable.icon_sdcard);
                                } else {
                                    tempIcon = foldIcon;
                                }
                                // Linked folders get the link overlay on the folder icon, or the
                                // prebuilt link icon if building the layer fails.
                                if (isSymlink) {
                                    try {
                                        Drawable overlay = rDrawable(R.drawable.icon_symlink_overlay);
                                        tempIcon = new LayerDrawable(new Drawable[] { foldIcon, overlay });
                                    } catch (Exception ex) {
                                        tempIcon = rDrawable(R.drawable.ic_list_folder_link);
                                    }
                                }
                                RecyclerItem listItem = new RecyclerItem(tempIcon, fileName, fileInfo);
                                listItem.setTag(item);
                                listItem.setThumbLoaded(true);
                                listItem.setSelectionMode(1);
                                itemList.add(listItem);
                            } else {

                                // Size is appended only for local files and replaces the info text
                                // on the USB disk. It is left out when field 5 is not a number.
                                if (!isArc && !isUsbfile) {
                                    try {
                                        fileInfo += "    size: " + Mtd.readableSize(Long.parseLong(fileSize), false);
                                    } catch (Exception xe) { }
                                }
                                if (!isArc && isUsbfile) {
                                    try {
                                        fileInfo = Mtd.readableSize(Long.parseLong(fileSize), false);
                                    } catch (Exception xe) { }
                                }

                                // The extension needs a dot after the first character, so
                                // '.nomedia' has none. It keeps the dot: 'Photo.JPG' gives '.jpg'.
                                int split = fileName.lastIndexOf('.');
                                String ext = "";
                                if (split > 0) {
                                    ext = fileName.substring(split).toLowerCase(Locale.getDefault());
                                }

                                Drawable tempIcon = null;
                                boolean isThumbLoaded = false;

                                if (ext.length() <= 0) {
                                    tempIcon = fileIcon;
                                    isThumbLoaded = true;
                                } else if (ext.equals(".zip")) {
                                    tempIcon = archIcon;
                                    isThumbLoaded = true;
                                } else if (".png.gif.jpg.bmp".contains(ext)) {
                                    // All images share one placeholder: the icon of the first app
                                    // that opens the first image, or the plain file icon. Their
                                    // thumbs stay unloaded, so loadThumbs later decodes the real
                                    // picture.
                                    if (pictIcon == null) {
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

                                // Links get their target app's icon now and are marked loaded, so
                                // loadThumbs never replaces the overlaid icon.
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

                                RecyclerItem listItem = new RecyclerItem(tempIcon, fileName, fileInfo);
                                listItem.setTag(item);
                                listItem.setThumbLoaded(isThumbLoaded);
                                listItem.setSelectionMode(1);
                                tempList.add(listItem);
                            }
                        }
                    }

                    // Folders come first, then files, each in listing order.
                    for (RecyclerItem listItem : tempList) {
                        itemList.add(listItem);
                    }

                    for (RecyclerItem listItem : itemList) {
                        publishProgress(new RecyclerItem[] { listItem });
                    }

                } else {
                    result = Mtd.ERR;
                }

                return result;
            }

            @Override
            protected void onProgressUpdate(RecyclerItem... progress) {
                if (!isAdded()) return;
                RecyclerItem item = progress[0];
                mItemList.add(item);
                mRecyclerAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onPostExecute(String result) {

                // Clears the BUSY flag raised by setDir and any pending stop request.
                Mtd.BUSY = false;
                isLoading = false;
                stopLoading = false;

                if (!isAdded()) return;
                mRecyclerAdapter.notifyDataSetChanged();
                mProgress.setVisibility(View.GONE);
                mPos.setRecyclerViewToPosition();
                activityMain.invalidateOptionsMenu();

                setTitle(Mtd.remSlash(mDir) + " [" + (mItemList.size()) + "]");
                setTabTitle(Mtd.nameOnly(Mtd.remSlash(mDir), 8));

                // Mtd.ERR shows the empty view. Other text is an FTP error and also empties the
                // list. An empty string means success and starts thumbnail loading.
                if (result.equals(Mtd.ERR)) {
                    mDummyView.setVisibility(View.VISIBLE);
                } else if (result.length() > 0) {
                    mItemList.clear();
                    mRecyclerAdapter.notifyDataSetChanged();
                    Utils.showMessage(activityMain, result, rString(R.string.fm_ftp_mngr));
                } else {
                    loadThumbs();
                }
            }
        };

        try {
            at.execute();
        } catch (Exception ex) { }

    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * With join, keeps raising stopLoading in 10 ms steps until the running task clears isLoading.
     * Afterwards BUSY, stopLoading and isLoading are all reset.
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

        Mtd.BUSY = false;
        stopLoading = false;
        isLoading = false;

    }

    /**
     * Returns where the archive part of a path starts, or -1 for a plain path. Callers treat any
     * result above 0 as being inside a .zip or .apk. Matching ignores case and uses the last
     * occurrence of each marker.
     */
    private int isArc(String fullpath) {

        int pZip = fullpath.toLowerCase(Locale.getDefault()).lastIndexOf(".zip/");
        if (pZip > 0) {
            // A real directory whose name ends in '.zip' is not an archive, so the marker is
            // dropped when the prefix is a directory.
            if (Mtd.getFileType(fullpath.substring(0, pZip + 4)).equals("d")) {
                pZip = -1;
            }
        }

        int pApk = fullpath.toLowerCase(Locale.getDefault()).lastIndexOf(".apk/");
        if (pApk > 0) {
            if (Mtd.getFileType(fullpath.substring(0, pApk + 4)).equals("d")) {
                pApk = -1;
            }
        }

        // Picks the archive boundary. It is -1 when neither marker survives. Otherwise it is the
        // position just past '.zip' or '.apk', and when both occur the earlier one wins. Example:
        // '/sdcard/a.zip/b/' has '.zip/' at index 9 and yields 13, the slash right after 'zip'.
        int myRet = pZip < 0 && pApk < 0 ? -1 : (pZip >= 0 || pApk <= 0) && (pZip <= 0 || pApk <= 0 || pZip <= pApk) ? pZip + 4 : pApk + 4;

        return myRet;
    }
    private boolean isUsb(String fullpath) {
        return fullpath.startsWith("[USB]");
    }
    private boolean isFtp(String fullpath) {
        return fullpath.startsWith("[FTP]");
    }

    /**
     * Navigates to nDir and reloads; ignored while BUSY. The BUSY set here stays set until the
     * list load ends in onPostExecute. Going forward saves the current scroll position and pushes
     * a top position for the new folder. Going backward pops one. Reloading the same folder leaves
     * the stack alone.
     */
    private void setDir(String nDir, boolean isNavigatingBackward) {

        if (!Mtd.BUSY) {

            mRecyclerView.stopScroll();

            if (!nDir.equals(mDir)) {
                if (isNavigatingBackward) {
                    mPos.removePosition();
                } else {
                    // Add current position to stack, add top position
                    mPos.updatePosition(mPos.getRecyclerViewPosition());
                    mPos.addPosition(new RecyclerViewPositionStore.Position(0, 0));
                }
            }

            Mtd.BUSY = true;
            deselectAll();
            mDir = nDir;
            saveCurrentDirToPrefs();
            activityMain.invalidateOptionsMenu();
            loadFileList();
        }
    }

    /**
     * Replaces placeholder icons for the rows from the first visible one onward.
     */
    private void loadThumbs() {

        if (mDir != null) {

            // Waits for a running thumbnail task before starting a new one, so only one runs at a
            // time.
            stopLoading(true);
            final PackageManager pm = activityMain.getPackageManager();
            // Pictures are decoded only from the local filesystem; archive, FTP and USB entries
            // keep their placeholder.
            final boolean localFs = isArc(mDir) <= 0 && !isFtp(mDir) && !isUsb(mDir);
            final int listHeight = mRecyclerView.getHeight();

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

                        int curr = mPos.getFirstVisiblePosition(mRecyclerView);
                        if (curr < 0) curr = 0;
                        // Rows visible on screen, counting a row as 42 dp. Example: a 1680 px list
                        // at density 2 gives 1680 / 84 + 1 = 21 rows.
                        int size = (listHeight / ((int) (42 * getResources().getDisplayMetrics().density)) + 1);
                        int last = (mItemList.size() < (curr + size)) ? mItemList.size() : (curr + size);

                        // Stops as soon as the fragment detaches, a file operation sets BUSY, or a
                        // stop is requested.
                        while (isAdded() && !Mtd.BUSY && !stopLoading && curr < last) {

                            try {

                                RecyclerItem item = mItemList.get(curr);
                                if (!item.isThumbLoaded()) {
                                    // Row text is the file name; the path is rebuilt from the
                                    // current folder.
                                    String filePath = mDir + File.separator + mItemList.get(curr).getText();
                                    int split = filePath.lastIndexOf('.');
                                    if (split > 0) {
                                        String ext = filePath.substring(split).toLowerCase(Locale.getDefault());

                                        if (".png.gif.jpg.bmp".contains(ext)) {
                                            if (localFs) item.setIcon(loadThumb(filePath));
                                        } else if (".apk".equals(ext)) {
                                            // Pointing both source paths at the archive lets
                                            // loadIcon read the icon of a package that is not
                                            // installed. A null result from getPackageArchiveInfo
                                            // throws here, and the row stays unloaded for the next
                                            // pass.
                                            ApplicationInfo ai = pm.getPackageArchiveInfo(filePath, 0).applicationInfo;
                                            ai.publicSourceDir = filePath;
                                            ai.sourceDir = filePath;
                                            item.setIcon(ai.loadIcon(pm));
                                        } else {
                                            Drawable icon = findIcon(pm, filePath);
                                            if (icon != null) {
                                                item.setIcon(icon);
                                            }
                                        }
                                    }
                                    // Marked loaded even when no icon was found, so it is not
                                    // tried again.
                                    item.setThumbLoaded(true);
                                    publishProgress();
                                }

                            } catch (Exception ignored) {
                            }

                            curr++;
                        }
                    }

                    // Cleared from the background thread, so stopLoading(true) on the UI thread
                    // can stop waiting as soon as this loop exits.
                    isLoading = false;
                    return !stopLoading;
                }

                @Override
                protected void onProgressUpdate(Void... progress) {
                    if (isAdded()) {
                        try {
                            mRecyclerAdapter.notifyDataSetChanged();
                        } catch (Exception ignored) {
                        }
                    }
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    isLoading = false;
                }
            };

            try {
                at.execute();
            } catch (Exception ex) { }

        }
    }

    /**
     * Decodes an image with power-of-two subsampling that keeps both sides above 42 px. Returns
     * null on any failure.
     */
    private BitmapDrawable loadThumb(String filePath) {

        File f = new File(filePath);
        BitmapDrawable drawable = null;

        try {

            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first pass reads only the dimensions.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, opt);

            int width = opt.outWidth;
            int height = opt.outHeight;
            int scale = 1;

            // Halves while both halves exceed 42 px. Example: 4000x3000 halves six times to 62x46,
            // so scale is 64.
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
            drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(new FileInputStream(f), null, opt2));

        } catch (Exception ignored) {
        }

        return drawable;
    }

    /**
     * Icon of the first activity that can view the file's MIME group, or null when none can.
     */
    private Drawable findIcon(PackageManager pm, String filePath) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = CustomFileProvider.getUriFromFilePath(activityMain, filePath, intent);
        intent.setDataAndType(uri, Mtd.getMimeGroup(filePath));
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        return (apps.size() > 0) ? apps.get(0).loadIcon(pm) : null;
    }

    // Return positions of checked items
    private int[] getCheckedItemPositions(RecyclerAdapter a) {

        // Positions come out in ascending order.
        ArrayList<Integer> checks = new ArrayList<>();
        int size = a.getItemCount();
        for (int i = 0; i < size; i++) {
            RecyclerItem rItem = (RecyclerItem)a.getItem(i);
            if (rItem.getChecked()) {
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
    
    
    private void selectAll() {
        int count = mRecyclerAdapter.getItemCount();
        for (int i = 0; i < count; i++)
            ((RecyclerItem)mRecyclerAdapter.getItem(i)).setChecked(true);
        mRecyclerAdapter.notifyDataSetChanged();
        prepareFAB();
        prepareBottomBar();
    }
    private void deselectAll() {
        int count = mRecyclerAdapter.getItemCount();
        for (int i = 0; i < count; i++)
            ((RecyclerItem)mRecyclerAdapter.getItem(i)).setChecked(false);
        mRecyclerAdapter.notifyDataSetChanged();
        prepareFAB();
        prepareBottomBar();
    }
    /**
     * Toggles copy mode. A pending copy is cancelled; otherwise the checked rows' paths fill the
     * clipboard. The clipboard is emptied in every case, and cAction stays as it was when nothing
     * is checked.
     */
    private void copy() {
        if (!Mtd.BUSY) {
            Global.cBoard.clear();
            if (Global.cAction == 1) {
                // Cancel
                Global.cAction = 0;
                activityMain.invalidateOptionsMenu();
            } else {
                // Copy to

                final int ps[] = getCheckedItemPositions(mRecyclerAdapter);
                if (ps.length == 0) {
                    // Nothing selected
                } else {

                    Global.cAction = 1;
                    int p = -1;
                    for (int i = 0; i < ps.length; i++) {
                        p = ps[i];
                        String fileInfo = (String) mItemList.get(p).getTag();
                        // The path is the tag text up to the first ';'; folders keep their
                        // trailing slash.
                        String filePath = fileInfo.substring(0, fileInfo.indexOf(";"));
                        Global.cBoard.add(filePath);
                    }

                    activityMain.invalidateOptionsMenu();
                }
            }
        }
    }
    /**
     * Same as copy() for move mode (cAction 2).
     */
    private void move() {
        if (!Mtd.BUSY) {
            Global.cBoard.clear();
            if (Global.cAction == 2) {
                // Cancel
                Global.cAction = 0;
                activityMain.invalidateOptionsMenu();
            } else {
                // Move to

                final int ps[] = getCheckedItemPositions(mRecyclerAdapter);
                if (ps.length == 0) {
                    // Nothing selected
                } else {

                    Global.cAction = 2;
                    int p = -1;
                    for (int i = 0; i < ps.length; i++) {
                        p = ps[i];
                        String fileInfo = (String) mItemList.get(p).getTag();
                        String filePath = fileInfo.substring(0, fileInfo.indexOf(";"));
                        Global.cBoard.add(filePath);
                    }

                    activityMain.invalidateOptionsMenu();
                }
            }
        }
    }
    /**
     * Copies or moves the clipboard into destDir, which must end with '/' because names are
     * appended directly. Any source already in destDir, or any folder that already exists there,
     * cancels the whole batch. Existing files only need confirmation.
     */
    public void paste(final String destDir) {
        if (!Mtd.BUSY) {

            // Clipboard entries exist whenever cAction is 1 or 2, so the get(0) calls below have
            // an entry.
            if (Global.cAction <= 0) return;

            if (!ActivityPerm.checkPermission(activityMain, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityPerm.requestStoragePermissions(activityMain, 10020);
                return;
            }

            // The source kind is taken from the first entry only. All entries come from one
            // listing or a single drag.
            final boolean srcUSB = isUsb(Global.cBoard.get(0));
            final boolean dstUSB = isUsb(destDir);
            final boolean srcFTP = isFtp(Global.cBoard.get(0));
            final boolean dstFTP = isFtp(destDir);
            final boolean srcARC = isArc(Global.cBoard.get(0)) > 0;
            // SAF is used when the destination needs it and there is no root. With root, it is
            // used when the source is an archive, USB disk or FTP path.
            final boolean dstSAF = Mtd.needSAF(activityMain, destDir) && (!Mtd.ROOT || (Mtd.ROOT && (srcARC || srcUSB || srcFTP)));
            final boolean proceed;

            if (dstSAF && !ActivityPerm.checkSAFPermission(activityMain, destDir)) {
                ActivityPerm.requestSAFPermission(activityMain, 10020, destDir);
                return;
            } else {

                if (srcFTP && dstFTP) {

                    // Copy FTP to FTP not supported
                    Utils.showMessage(activityMain, R.string.fm_ftp_nocp, R.string.fm_ftp_mngr);
                    return;

                } else if (srcUSB && dstFTP) {

                    // FTP upload not supported
                    Utils.showMessage(activityMain, R.string.fm_ftp_noul, R.string.fm_ftp_mngr);
                    return;

                } else if (srcFTP && dstUSB) {

                    // FTP download not supported
                    Utils.showMessage(activityMain, R.string.fm_ftp_nodl, R.string.fm_ftp_mngr);
                    return;

                } else {
                    proceed = true;
                }

            }

            if (proceed) {

                // 1. Loop through Global.cBoard and separate the file that are already in destDir, and directories that alredy exist in destDir (pDest, pDir)
                String[] sources = Global.cBoard.toArray(new String[0]);
                String pDest = "";
                String pDir = "";
                String pFile = "";
                for (String src : sources) {
                    String dstPath;
                    boolean isDir = src.endsWith("/");
                    String name = Mtd.nameOnly(src);

                    // Compares a source's parent with destDir, ignoring case; such a source would
                    // land on itself.
                    if (Mtd.pathOnly(src).equalsIgnoreCase(destDir)) {
                        pDest += "\n" + name;
                    } else {
                        dstPath = destDir + name;
                        boolean exists = false;

                        // Existence is checked where the destination lives. For SAF, a path with
                        // no covering root tree counts as missing.
                        if (!dstSAF && !dstUSB && !dstFTP) {
                            // Filesystem
                            File dstFile = new File(dstPath);
                            exists = dstFile.exists();
                        } else if (dstSAF) {
                            // SAF destination
                            Uri rtu = Mtd.findRootTreeUriFromFilePath(activityMain, dstPath);
                            if (rtu != null) {
                                exists = Mtd.findDocumentFile(activityMain, rtu, dstPath) != null;
                            }
                        } else if (dstUSB) {
                            // USB destination
                            exists = Mtd.findUsbFile(dstPath) != null;
                        } else if (dstFTP) {
                            // FTP destination
                            exists = Mtd.ftpGetFile(destDir + name) != null;
                        }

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
                    // pDest takes precedence in the message; either way nothing is copied or
                    // moved.
                    String title = (Global.cAction == 2 ? rString(R.string.fm_dlg_move) : rString(R.string.fm_dlg_copy)) + " " + rString(R.string.canceled);
                    String message = (pDest.length() > 0 ? rString(R.string.fm_src_dest) + pDest : (rString(R.string.fm_dir_exst) + pDir));
                    Utils.showMessage(activityMain, message, title);
                } else if (pFile.length() > 0) {
                    // cAction is reset to 0 at the end of this method, before the user answers, so
                    // the pending action is captured for the dialog callback.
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
                    // With no conflicts a copy starts at once. A move first asks for confirmation
                    // listing the entries.
                    if (Global.cAction == 1) {
                        doCopy(destDir);
                    }
                    if (Global.cAction == 2) {
                        String message = "";
                        for (final String c : Global.cBoard) {
                            message += (c.endsWith("/") ? "[DIR]  " : "[File]  ") + Mtd.nameOnly(c, 20) + "\n";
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
                // The pending action ends here in every branch, including a cancelled batch and a
                // dialog still waiting for an answer. The dialogs act on the captured action or
                // call doMove directly.
                Global.cAction = 0;
                activityMain.invalidateOptionsMenu();
            }
        }
    }
    /**
     * Copies the clipboard into destDir on a worker thread behind a progress dialog. BUSY stays
     * set until the handler sees completion or an error, or Stop is pressed.
     */
    private void doCopy(final String destDir) {

        Mtd.BUSY = true;
        final boolean srcUSB = isUsb(Global.cBoard.get(0));
        final boolean dstUSB = isUsb(destDir);
        final boolean srcFTP = isFtp(Global.cBoard.get(0));
        final boolean dstFTP = isFtp(destDir);
        final boolean srcARC = isArc(Global.cBoard.get(0)) > 0;
        // Same SAF rule as in paste.
        final boolean dstSAF = Mtd.needSAF(activityMain, destDir) && (!Mtd.ROOT || (Mtd.ROOT && (srcARC || srcUSB || srcFTP)));

        // Copy, upload or download
        if (!srcARC) {

            // The dialog is labelled upload for an FTP destination, download for an FTP source,
            // and copy otherwise.
            int iconId = dstFTP ? R.drawable.ic_menu_upload : (srcFTP ? R.drawable.ic_menu_download_mod : R.drawable.ic_menu_copy);
            String s = dstFTP ? rString(R.string.fm_dlg_upld) : (srcFTP ? rString(R.string.fm_dlg_dwld) : rString(R.string.fm_dlg_cpy2));

            final CustomDialog dialog = new CustomDialog(activityMain, 1);
            dialog.setIcon(iconId);
            dialog.setTitle(s);
            dialog.setMessage(rString(R.string.prepare));
            // Stop only raises the flag; the worker ends on its own. BUSY is released at once so
            // navigation works again.
            dialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Mtd.stopCopy = true;
                    Mtd.BUSY = false;
                }
            });
            dialog.setKeepScreenOn(prefs.getBoolean("AT_keep_screen_on", true));
            dialog.setCancelable(false);
            dialog.show();

            // Worker messages: what 0 is progress with the item text in obj and counters in
            // arg1/arg2, 1 is completion and 3 is an error text in obj.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) dialog.setMessage((String) msg.obj);
                    if (msg.what == 0) dialog.setSecondary(msg.arg1 + "/" + msg.arg2);
                    if (msg.what == 1) {
                        // The filesystem is restored only for a plain filesystem destination, the
                        // only case the worker remounts.
                        if (!dstSAF && !dstUSB && !dstFTP) Mtd.restoreDirFS();
                        dialog.dismiss();
                        Mtd.stopCopy = false;
                        Mtd.BUSY = false;
                        activityMain.reloadFilemanTabsDirs(destDir);
                    }
                    if (msg.what == 3) {
                        if (!dstSAF && !dstUSB && !dstFTP) Mtd.restoreDirFS();
                        dialog.dismiss();
                        Mtd.stopCopy = false;
                        Mtd.BUSY = false;
                        Utils.showMessage(activityMain, (String) msg.obj, rString(R.string.fm_ftp_mngr));
                    }
                }
            };

            Thread t = new Thread() {
                public void run() {
                    // The worker reads the clipboard once at start. paste has already reset
                    // cAction but not cBoard.
                    String[] args = Global.cBoard.toArray(new String[0]);
                    if (!dstSAF && !dstUSB && !dstFTP) Mtd.remountDirFS(destDir, "rw");

                    // An FTP source needs a live session even when writing through SAF.
                    if (dstSAF) {

                        // FILE SYSTEM to SAF

                        String msg = srcFTP ? Mtd.ftpReconnect() : "";
                        if (msg.length() > 0) {
                            Message.obtain(handler, 3, msg).sendToTarget();
                        } else {
                            Mtd.copyToSAF(activityMain, args, destDir, handler);
                        }

                    } else if (dstFTP || srcFTP) {

                        // FILE SYSTEM to FTP, FTP to FILE SYSTEM

                        String msg = Mtd.ftpReconnect();
                        if (msg.length() > 0) {
                            Message.obtain(handler, 3, msg).sendToTarget();
                        } else {
                            Mtd.copy(activityMain, args, destDir, handler);
                        }

                    } else {

                        // FILE SYSTEM to FILE SYSTEM

                        Mtd.copy(activityMain, args, destDir, handler);
                    }
                }
            };
            t.start();
        }

        // Archive sources are extracted instead of copied; the two branches are exclusive.
        if (srcARC) {

            // ZIP extraction

            final CustomDialog dialog = new CustomDialog(activityMain, 1);
            dialog.setIcon(R.drawable.icon_zip);
            dialog.setTitle(R.string.fm_dlg_extr);
            dialog.setMessage(rString(R.string.prepare));
            dialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ZipHelper.stopZip = true;
                    Mtd.BUSY = false;
                }
            });
            dialog.setKeepScreenOn(prefs.getBoolean("AT_keep_screen_on", true));
            dialog.setCancelable(false);
            dialog.show();

            // Extraction reports 0 progress, 1 done, and 2 cancelled or failed, with text in obj.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) dialog.setMessage((String) msg.obj);
                    if (msg.what == 1) {
                        Mtd.restoreDirFS();
                        dialog.dismiss();
                        Mtd.stopCopy = false;
                        Mtd.BUSY = false;
                        activityMain.reloadFilemanTabsDirs(destDir);
                    }
                    if (msg.what == 2) {
                        Mtd.restoreDirFS();
                        dialog.dismiss();
                        Mtd.stopCopy = false;
                        Mtd.BUSY = false;
                        Utils.showMessage(activityMain, (String) msg.obj, "Unzip " + rString(R.string.canceled));
                    }
                }
            };

            Thread t = new Thread() {
                public void run() {
                    if (dstSAF) {
                        mZip.extractFromZipSAF(activityMain, Global.cBoard.toArray(new String[0]), destDir, handler);
                    } else {
                        Mtd.remountDirFS(destDir, "rw");
                        mZip.extractFromZip(Global.cBoard.toArray(new String[0]), destDir, handler);
                    }
                }
            };
            t.start();
        }
    }
    /**
     * Moves Global.cBoard into destDir. Plain local-to-local moves run shell mv per entry. Every
     * other combination copies first and deletes the sources when the worker reports completion
     * (what 1).
     */
    private void doMove(final String destDir) {

        Mtd.BUSY = true;
        stopDo = false;
        final boolean srcUSB = isUsb(Global.cBoard.get(0));
        final boolean dstUSB = isUsb(destDir);
        final boolean srcFTP = isFtp(Global.cBoard.get(0));
        final boolean dstFTP = isFtp(destDir);
        // A source needs SAF deletion only without root. The destination uses SAF without root, or
        // with root when the source is USB or FTP.
        final boolean srcSAF = Mtd.needSAF(activityMain, Global.cBoard.get(0)) && !Mtd.ROOT;
        final boolean dstSAF = Mtd.needSAF(activityMain, destDir) && (!Mtd.ROOT || (Mtd.ROOT && (srcUSB || srcFTP)));

        final CustomDialog dialog = new CustomDialog(activityMain, 1);
        dialog.setIcon(R.drawable.ic_menu_cut_mod);
        dialog.setTitle(R.string.fm_dlg_mov2);
        dialog.setMessage(rString(R.string.prepare));
        dialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopDo = true;
                Mtd.stopCopy = true;
                Mtd.BUSY = false;
            }
        });
        dialog.setKeepScreenOn(prefs.getBoolean("AT_keep_screen_on", true));
        dialog.setCancelable(false);
        dialog.show();

        // Handler codes: 0 progress (counters shown only with FTP), 1 copy finished, 3 FTP error
        // text.
        Handler h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    dialog.setMessage((String) msg.obj);
                    if (srcFTP || dstFTP) dialog.setSecondary(msg.arg1 + "/" + msg.arg2);
                }
                // Sources are deleted here only after a copy-based move. For a shell mv the
                // local-source branch is skipped, because the destination is neither SAF, USB nor
                // FTP.
                if (msg.what == 1) {
                    if (!dstUSB && !dstFTP) Mtd.restoreDirFS();
                    if (srcFTP || dstFTP) {
                        dialog.setMessage(rString(R.string.fm_dlg_cmpl));
                    }

                    // srcDir is the parent of the first source. It is reloaded together with
                    // destDir and the current folder.
                    String[] srcPaths = Global.cBoard.toArray(new String[0]);
                    String srcDir = Mtd.pathOnly(srcPaths[0]);

                    if (srcSAF) {
                        // Delete from SAF
                        for (String path : srcPaths) {
                            Mtd.deleteDocumentFile(activityMain, path);
                        }
                    } else if (srcUSB) {
                        // Delete from USB Disk
                        for (String path : srcPaths) {
                            Mtd.umsDelete(path);
                        }
                    } else if (srcFTP) {
                        // Delete from FTP server
                        Mtd.ftpDelete(Global.cBoard.toArray(new String[0]), null);
                    } else if (dstSAF || dstUSB || dstFTP) {
                        // Delete from PRIMARY STORAGE
                        Mtd.remountDirFS(srcDir, "rw");
                        File src;
                        for (String path : srcPaths) {
                            // The shell removal runs first; whatever is left is removed through
                            // java.io.File.
                            Mtd.exec(Mtd.bb + "rm -r " + shellQuote(path));
                            src = new File(path);
                            if (src.exists()) deleteRecursive(src);
                        }
                        Mtd.restoreDirFS();
                    }

                    dialog.dismiss();
                    Mtd.stopCopy = false;
                    Mtd.BUSY = false;
                    activityMain.reloadFilemanTabsDirs(destDir, srcDir, mDir);
                }
                if (msg.what == 3) {
                    if (!dstFTP) Mtd.restoreDirFS();
                    dialog.dismiss();
                    Mtd.stopCopy = false;
                    Mtd.BUSY = false;
                    Utils.showMessage(activityMain, (String) msg.obj, rString(R.string.fm_ftp_mngr));
                }
            }
        };

        Thread t = new Thread() {
            public void run() {
                if (!dstFTP) Mtd.remountDirFS(destDir, "rw");
                if (dstSAF) {
                    Mtd.copyToSAF(activityMain, Global.cBoard.toArray(new String[0]), destDir, h);
                } else if (!srcUSB && !dstUSB && !srcFTP && !dstFTP) {
                    // Plain local move: one mv per entry, checking Stop between entries and
                    // reporting each name as progress.
                    for (String src : Global.cBoard) {

                        if (stopDo) break;

                        boolean isDir = src.endsWith("/");
                        String name = (isDir ? "[DIR]  " : "[File]  ") + Mtd.nameOnly(src, 20);
                        String dest = destDir + Mtd.nameOnly(src);
                        Message.obtain(h, 0, name).sendToTarget();

                        boolean mount = false;
                        String srcdir = isDir ? src : Mtd.pathOnly(src);
                        // The source folder is remounted only when it is '/' or under /system/ and
                        // the destination is not in that same area. Example: moving
                        // '/system/app/x.apk' to '/sdcard/' remounts its parent folder first.
                        if (srcdir.equals("/")) mount = !destDir.equals("/");
                        if (srcdir.startsWith("/system/")) mount = !destDir.startsWith("/system/");

                        if (mount) Mtd.remountDirFS(srcdir, "rw");
                        // Paths are single-quoted so spaces and shell metacharacters reach mv
                        // literally.
                        Mtd.exec(Mtd.bb + "mv " + shellQuote(src) + " " + shellQuote(dest));
                        if (mount) Mtd.restoreDirFS();
                    }

                    // Done is sent even after Stop broke the loop, so the dialog always closes and
                    // the tabs reload.
                    Message.obtain(h, 1, rString(R.string.done)).sendToTarget();

                } else if (srcUSB || dstUSB) {
                    // Copy; the source is deleted in the handler
                    Mtd.copy(activityMain, Global.cBoard.toArray(new String[0]), destDir, h);
                } else if (srcFTP || dstFTP) {
                    // Reconnect, then copy; the source is deleted in the handler
                    String msg = Mtd.ftpReconnect();
                    if (msg.length() > 0) {
                        Message.obtain(h, 3, msg).sendToTarget();
                    } else {
                        Mtd.copy(activityMain, Global.cBoard.toArray(new String[0]), destDir, h);
                    }
                }
            }
        };
        t.start();
    }
    /**
     * Asks to delete the checked rows. Needs storage permission, plus SAF access when the folder
     * needs SAF without root. A missing permission is requested and nothing else happens.
     */
    public void delete() {

        if (!Mtd.BUSY) {

            if (!ActivityPerm.checkPermission(activityMain, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityPerm.requestStoragePermissions(activityMain, 10030);
                return;
            }

            if (Mtd.needSAF(activityMain, mDir) && !Mtd.ROOT) {
                if (!ActivityPerm.checkSAFPermission(activityMain, mDir)) {
                    ActivityPerm.requestSAFPermission(activityMain, 10030, mDir);
                    return;
                }
            }

            final int ps[] = getCheckedItemPositions(mRecyclerAdapter);
            if (ps.length == 0) {
                // Nothing selected
            } else {

                // Deleting drops any pending copy or move; the menu is refreshed only if one was
                // pending.
                Global.cBoard.clear();
                if (Global.cAction > 0) activityMain.invalidateOptionsMenu();
                Global.cAction = 0;

                String message = "";
                for (int p : ps) {
                    String fileInfo = (String) mItemList.get(p).getTag();
                    String filePath = fileInfo.substring(0, fileInfo.indexOf(";"));
                    String fileName = (filePath.endsWith("/") ? "[DIR]  " : "[File]  ") + Mtd.nameOnly(filePath, 20);
                    message += fileName + "\n";
                }

                CustomDialog dialog = new CustomDialog(activityMain, 0);
                dialog.setIcon(R.drawable.ic_menu_delete);
                dialog.setTitle(R.string.fm_dlg_dele);
                dialog.setMessage(message.trim());
                dialog.setButton(Dialog.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Positions are resolved to paths again on confirm, so they must still
                        // match mItemList.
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
     * without root, local, USB disk, or FTP.
     */
    private void doDelete(final int ps[]) {

        Mtd.BUSY = true;
        stopDo = false;
        final ArrayList<String> toDelete = new ArrayList<String>();

        for (int p : ps) {
            String fileInfo = (String) mItemList.get(p).getTag();
            toDelete.add(fileInfo.substring(0, fileInfo.indexOf(";")));
        }

        // The storage kind is taken from the first path only.
        final boolean isUsb = isUsb(toDelete.get(0));
        final boolean isFtp = isFtp(toDelete.get(0));
        final boolean isSaf = Mtd.needSAF(activityMain, toDelete.get(0)) && !Mtd.ROOT;

        final CustomDialog dialog = new CustomDialog(activityMain, 1);
        dialog.setIcon(R.drawable.ic_menu_delete);
        dialog.setTitle(R.string.fm_dlg_del2);
        dialog.setMessage(rString(R.string.prepare));
        dialog.setCancelable(false);
        // Stop makes the loops below break before the next entry and raises Mtd.stopFtpDel for an
        // FTP delete.
        dialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopDo = true;
                Mtd.stopFtpDel = true;
                Mtd.BUSY = false;
            }
        });
        dialog.setKeepScreenOn(prefs.getBoolean("AT_keep_screen_on", true));
        dialog.setCancelable(false);
        dialog.show();

        // Handler codes: 0 progress text, 1 done and reload, 3 FTP error text.
        Handler h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) dialog.setMessage((String) msg.obj);
                if (msg.what == 1) {
                    if (!isFtp) Mtd.restoreDirFS();
                    dialog.dismiss();
                    Mtd.BUSY = false;
                    activityMain.reloadFilemanTabsDirs(mDir);
                }
                if (msg.what == 3) {
                    if (!isFtp) Mtd.restoreDirFS();
                    dialog.dismiss();
                    Mtd.BUSY = false;
                    Utils.showMessage(activityMain, (String) msg.obj, rString(R.string.fm_ftp_mngr));
                }
            }
        };

        Thread t = new Thread() {
            public void run() {

                if (isSaf) {

                    // Delete from SAF
                    for (String path : toDelete) {

                        if (stopDo) break;

                        String message = (path.endsWith("/") ? "[DIR]  " : "[File]  ") + Mtd.nameOnly(path, 20);
                        Message.obtain(h, 0, message).sendToTarget();
                        Mtd.deleteDocumentFile(activityMain, path);
                    }

                    Message.obtain(h, 1, rString(R.string.done)).sendToTarget();

                    // Each non-FTP branch sends done itself. The FTP branch passes h to
                    // Mtd.ftpDelete and sends nothing after it.
                    return;
                } else if (!isUsb && !isFtp) {

                    // Delete from PRIMARY STORAGE
                    Mtd.remountDirFS(mDir, "rw");
                    File src;
                    for (String path : toDelete) {

                        if (stopDo) break;

                        String message = (path.endsWith("/") ? "[DIR]  " : "[File]  ") + Mtd.nameOnly(path, 20);
                        Message.obtain(h, 0, message).sendToTarget();
                        // Shell removal first; leftovers are removed through java.io.File.
                        Mtd.exec(Mtd.bb + "rm -r " + shellQuote(path));
                        src = new File(path);
                        if (src.exists()) {
                            deleteRecursive(src);
                        }
                    }

                    Message.obtain(h, 1, rString(R.string.done)).sendToTarget();

                    return;
                } else if (isUsb) {

                    // Delete from USB Disk
                    for (String path : toDelete) {

                        if (stopDo) break;

                        String message = (path.endsWith("/") ? "[DIR]  " : "[File]  ") + Mtd.nameOnly(path, 20);
                        Message.obtain(h, 0, message).sendToTarget();
                        Mtd.umsDelete(path);
                    }

                    Message.obtain(h, 1, rString(R.string.done)).sendToTarget();

                } else if (isFtp) {

                    // Delete from FTP server
                    String msg = Mtd.ftpReconnect();
                    if (msg.length() > 0) {
                        Message.obtain(h, 3, msg).sendToTarget();
                    } else {
                        Mtd.ftpDelete(toDelete.toArray(new String[0]), h);
                    }
                }
            }
        };
        t.start();
    }
    /**
     * Creates a folder named by the user in mDir. BUSY is raised while the dialog is open and
     * cleared by confirm, cancel and dismiss.
     */
    public void newFolder() {

        if (!Mtd.BUSY) {

            if (!ActivityPerm.checkPermission(activityMain, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityPerm.requestStoragePermissions(activityMain, 10040);
                return;
            }

            if (Mtd.needSAF(activityMain, mDir) && !Mtd.ROOT) {
                if (!ActivityPerm.checkSAFPermission(activityMain, mDir)) {
                    ActivityPerm.requestSAFPermission(activityMain, 10040, mDir);
                    return;
                }
            }

            Mtd.BUSY = true;
            CustomDialog dialog = new CustomDialog(activityMain, 2);
            dialog.setIcon(R.drawable.ic_menu_archive);
            dialog.setTitle(R.string.fm_dlg_mdir);
            dialog.setMessage(rString(R.string.fm_dlg_ndir));
            dialog.setButton(Dialog.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The name is trimmed; an empty name just closes the dialog.
                    String name = ((CustomDialog) dialog).getTextbox().trim();
                    if (name.isEmpty()) {
                        Mtd.BUSY = false;
                    } else {
                        if (Mtd.needSAF(activityMain, mDir) && !Mtd.ROOT) {
                            Mtd.getDocumentFile(activityMain, Mtd.addSlash(mDir) + name, true);
                        } else if (!isUsb(mDir) && !isFtp(mDir)) {
                            Mtd.remountDirFS(mDir, "rw");
                            // mDir ends with '/', so mDir + name is the child path.
                            Mtd.exec(Mtd.bb + "mkdir " + shellQuote(mDir + name));
                            Mtd.restoreDirFS();
                        } else if (isUsb(mDir)) {
                            Mtd.getUsbFile(mDir + name, true);
                        } else if (isFtp(mDir)) {
                            AsyncTask<String, Void, Boolean> at = new AsyncTask<String, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(String... params) {
                                    boolean created = false;
                                    String msg = Mtd.ftpReconnect();
                                    if (msg.length() > 0) {
                                        Utils.showMessage(activityMain, msg, rString(R.string.fm_ftp_mngr));
                                        Mtd.BUSY = false;
                                    } else {
                                        created = Mtd.ftpNewFolder(params[0]);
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
                                // get() waits for the FTP call so the reload below sees the new
                                // folder.
                                at.execute(mDir + name).get();
                            } catch (Exception ex) { }
                        }
                        Mtd.BUSY = false;
                        activityMain.reloadFilemanTabsDirs(mDir);
                    }
                }
            });
            dialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Mtd.BUSY = false;
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Mtd.BUSY = false;
                }
            });
            dialog.show();
        }
    }

    /**
     * Opens the editor on a new file named by the user in mDir. The name is not trimmed and
     * nothing is created here. The editor's OK result reloads the tabs.
     */
    private void newTextFile() {

        if (!Mtd.BUSY) {
            Mtd.BUSY = true;
            CustomDialog dialog = new CustomDialog(activityMain, 2);
            dialog.setIcon(R.drawable.ic_menu_plain);
            dialog.setTitle(R.string.fm_dlg_fnew);
            dialog.setMessage(rString(R.string.fm_dlg_nfle));
            dialog.setButton(Dialog.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name = ((CustomDialog) dialog).getTextbox();
                    if (!name.isEmpty())
                        openNewTextFile(mDir + name);
                    Mtd.BUSY = false;
                }
            });
            dialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Mtd.BUSY = false;
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Mtd.BUSY = false;
                }
            });
            dialog.show();
        }
    }

    /**
     * Opens the FTP client; its choice comes back under FM_FTP_REQUEST as CFTP.
     */
    public void connectToFTP() {
        Intent intent = new Intent(activityMain, ActivityFTPClient.class);
        intent.putExtra("RESULT_FTP", "scd.atools.RESULT_FTP");
        startActivityForResult(intent, FM_FTP_REQUEST);
        activityMain.overridePendingTransition(0, 0);
    }
    /**
     * Ends the FTP session. If this tab was on FTP, it returns to the saved local folder of the
     * tab now shown, or '/', popping one scroll position.
     */
    public void disconnectFromFTP() {
        Mtd.ftpDisconnect();
        if (mDir != null && isFtp(mDir)) {
            int tabNumber = activityMain.getCurrentTab();
            switch (tabNumber) {
                case 0:
                    mDir = prefs.getString(FM_DIR_PAG0, "/");
                    break;
                case 1:
                    mDir = prefs.getString(FM_DIR_PAG1, "/");
                    break;
                case 2:
                    mDir = prefs.getString(FM_DIR_PAG2, "/");
                    break;
                case 3:
                    mDir = prefs.getString(FM_DIR_PAG3, "/");
                    break;
            }
            setDir(mDir, true);
        }
    }

    /**
     * Starts the file search in the current folder; the result comes back under FM_SRC_REQUEST as
     * CDIR.
     */
    public void searchFile() {
        Intent intent = new Intent(activityMain, ActivitySearchFile.class);
        intent.putExtra("RESULT_SRC", "scd.atools.RESULT_SRC");
        intent.putExtra("EXTRA_CDIR", mDir);
        startActivityForResult(intent, FM_SRC_REQUEST);
        activityMain.overridePendingTransition(0, 0);
    }
    /**
     * These jumps navigate backward, so one scroll position is popped instead of pushed.
     */
    private void gotoDeviceRoot() {
        String root = "/";
        setDir(root, true);
    }
    private void gotoPrimaryStorage() {
        String primary = Mtd.addSlash(Mtd.getExternalPrimaryStorageDir());
        setDir(primary, true);
    }
    private void gotoSecondaryStorage() {
        String secondary = Mtd.addSlash(Mtd.getExternalSecondaryStorageDir(activityMain));
        setDir(secondary, true);
    }
    /**
     * '[USB]/' is the root of the USB disk; it is never saved as a starting folder.
     */
    public void gotoUSBDisk() {
        String usbRoot = "[USB]/";
        setDir(usbRoot, false);
    }
    /**
     * Same return rule as disconnectFromFTP, for the USB disk.
     */
    public void leaveUSBDisk() {
       if (mDir != null && isUsb(mDir)) {
            int tabNumber = activityMain.getCurrentTab();
            switch (tabNumber) {
                case 0:
                    mDir = prefs.getString(FM_DIR_PAG0, "/");
                    break;
                case 1:
                    mDir = prefs.getString(FM_DIR_PAG1, "/");
                    break;
                case 2:
                    mDir = prefs.getString(FM_DIR_PAG2, "/");
                    break;
                case 3:
                    mDir = prefs.getString(FM_DIR_PAG3, "/");
                    break;
            }
            setDir(mDir, true);
        }
    }

    /**
     * Lets the user choose between last-visited and fixed starting folders for the four tabs. The
     * choice is read when a tab initializes.
     */
    private void startingFolders() {
        LayoutInflater inflater = (LayoutInflater)activityMain.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View foldersbox = inflater.inflate(R.layout.fileman_folders, (ViewGroup) activityMain.findViewById(R.id.fileman_boxfolderslayout));

        RadioButton rbLast = (RadioButton)foldersbox.findViewById(R.id.fileman_rbLastFolders);
        RadioButton rbUser = (RadioButton)foldersbox.findViewById(R.id.fileman_rbUserFolders);
        final RadioButton rbLast2 = rbLast, rbUser2 = rbUser;
        EditText etDir0 = (EditText)foldersbox.findViewById(R.id.fileman_etUserFolder0);
        EditText etDir1 = (EditText)foldersbox.findViewById(R.id.fileman_etUserFolder1);
        EditText etDir2 = (EditText)foldersbox.findViewById(R.id.fileman_etUserFolder2);
        EditText etDir3 = (EditText)foldersbox.findViewById(R.id.fileman_etUserFolder3);
        final EditText etDir00 = etDir0;
        final EditText etDir11 = etDir1;
        final EditText etDir22 = etDir2;
        final EditText etDir33 = etDir3;

        CompoundButton.OnCheckedChangeListener rb_OnCheckedChangeListener =  new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each button unchecks the other. The folder fields are editable only while the
                // user-defined option is checked.
                if (buttonView.equals(rbLast2)) rbUser2.setChecked(!isChecked);
                if (buttonView.equals(rbUser2)) rbLast2.setChecked(!isChecked);
                boolean enable = rbUser2.isChecked();
                etDir00.setEnabled(enable);
                etDir11.setEnabled(enable);
                etDir22.setEnabled(enable);
                etDir33.setEnabled(enable);
            }
        };

        boolean user_defined_folders = prefs.getBoolean(FM_DIR_USER, false);

        // Listeners are attached before setChecked, so the initial state also sets whether the
        // fields are enabled.
        rbLast.setOnCheckedChangeListener(rb_OnCheckedChangeListener);
        rbLast.setChecked(!user_defined_folders);
        rbUser.setOnCheckedChangeListener(rb_OnCheckedChangeListener);
        rbUser.setChecked(user_defined_folders);
        String[] folders = activityMain.getFilemanTabsDirs();
        etDir0.setText(prefs.getString(FM_DIR_SPG0, folders[0]));
        etDir1.setText(prefs.getString(FM_DIR_SPG1, folders[1]));
        etDir2.setText(prefs.getString(FM_DIR_SPG2, folders[2]));
        etDir3.setText(prefs.getString(FM_DIR_SPG3, folders[3]));

        CustomDialog dialog = new CustomDialog(activityMain, 0);
        dialog.setIcon(R.drawable.ic_menu_archive);
        dialog.setTitle(R.string.fm_dlg_sfld);
        dialog.setView(foldersbox);
        dialog.setButton(Dialog.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing last-visited only clears the flag; fixed folders saved earlier stay
                // stored.
                prefs.edit().putBoolean(FM_DIR_USER, rbUser2.isChecked()).commit();
                if (rbUser2.isChecked()) {
                    prefs.edit().putString(FM_DIR_SPG0, getTypedFolder(etDir00)).commit();
                    prefs.edit().putString(FM_DIR_SPG1, getTypedFolder(etDir11)).commit();
                    prefs.edit().putString(FM_DIR_SPG2, getTypedFolder(etDir22)).commit();
                    prefs.edit().putString(FM_DIR_SPG3, getTypedFolder(etDir33)).commit();
                }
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
    /**
     * Normalizes typed text to an absolute folder path with one leading and one trailing slash;
     * inner doubled slashes are kept. A path that does not exist becomes '/'. Example: '
     * sdcard\Download ' gives '/sdcard/Download/'.
     */
    private String getTypedFolder(EditText etDir) {
        String tdir = etDir.getText().toString().replace("\\", "/").trim();
        if (!tdir.startsWith("/")) tdir = "/" + tdir;
        if (!tdir.endsWith("/")) tdir = tdir + "/";
        while (tdir.startsWith("//")) tdir = tdir.substring(1);
        while (tdir.endsWith("//")) tdir = tdir.substring(0, tdir.length() - 1);
        if (!new File(tdir).exists()) tdir = "/";
        return tdir;
    }

    /**
     * Builds the per-item popup from the row's tag. The entries depend on where the item lives and
     * on its type.
     */
    public void showItemPopupMenu(final int position, final View view) {

        String fileInfo = (String) mItemList.get(position).getTag();
        String[] info = fileInfo.split(";");
        final String filePath = info[0];
        final String filetype = info[1];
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

        // While a copy or move is pending, the first two entries become cancel and paste.
        if (Global.cAction > 0) {
            cEntry0 = entryB + " " + (Global.cAction == 1 ? entry0 : entry1);
            cEntry1 = rString(R.string.fm_mnu_pste);
            cEntry2 = entry2;
        }

        final int type;
        // Archive entries offer only the first entry, whose copy extracts them.
        if (isArc(filePath) >= 0) {
            types: {
                type = 5;   // Archive
                entries = new String[] { cEntry0 };
            }
        } else if (isUsb(filePath)) {
            types: {
                type = 9;   // USB Disk
                entries = filetype.equals("d") ? new String[]{ cEntry0, cEntry1, cEntry2, cEntry3, cEntry5 } : new String[]{ cEntry0, cEntry1, cEntry2, cEntry3, cEntry5, cEntry7 };
            }
        } else if (isFtp(filePath)) {
            types: {
                type = 4;   // FTP server
                entries = new String[] { cEntry0, cEntry1, cEntry2, cEntry3, cEntry4, cEntry5 };
            }
        } else if (filetype.equals("d")) {
            types: {
                type = 0;   // File Directory
                entries = new String[] { cEntry0, cEntry1, cEntry2, cEntry3, cEntry4, cEntry5, cEntry6 };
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
        } else if (filetype.equals("l") && info.length > 7) {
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

        PopupMenu popupMenu = new PopupMenu(activityMain, view);
        for (int i = 0; i < entries.length; i++) {
            popupMenu.getMenu().add(0, i, i, entries[i]);
        }

        final int menuType = type;
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // Item ids are indexes into entries, so ids 4 to 8 mean different actions per
                // type. Example: on the USB disk (type 9) id 4 is details and id 5 is open. For a
                // zip (type 2) id 6 is unzip and id 7 is send. For an apk (type 3) id 7 browses
                // into the package.
                switch (menuItem.getItemId()) {
                    case 0:
                        if (Global.cAction <= 0) {

                            // The tapped row is checked only for this call, so copy() picks it up
                            // together with any checked rows. Its own check state is restored
                            // afterwards.
                            RecyclerItem item = (RecyclerItem)mRecyclerAdapter.getItem(position);
                            boolean checkState = item.getChecked();
                            item.setChecked(true);
                            copy();
                            item.setChecked(checkState);

                        } else {
                            if (Global.cAction == 1) copy();
                            if (Global.cAction == 2) move();
                        }
                        break;

                    case 1:
                        if (Global.cAction <= 0) {

                            RecyclerItem item = (RecyclerItem)mRecyclerAdapter.getItem(position);
                            boolean checkState = item.getChecked();
                            item.setChecked(true);
                            move();
                            item.setChecked(checkState);

                        } else {
                            // Pastes into the folder being shown, not into the tapped row.
                            if (Global.cAction >= 1) paste(mDir);
                        }
                        break;

                    case 2:
                    {
                        RecyclerItem item = (RecyclerItem)mRecyclerAdapter.getItem(position);
                        boolean checkState = item.getChecked();
                        item.setChecked(true);
                        delete();
                        item.setChecked(checkState);

                    }
                    break;

                    case 3:
                        rename(filePath);
                        break;

                    case 4:
                        if (menuType != 9) permissions(fileInfo);
                        if (menuType == 9) details(fileInfo);
                        break;

                    case 5:
                        if (menuType != 9) details(fileInfo);
                        if (menuType == 9) openAsText(filePath);
                        break;

                    case 6:
                        if (menuType == 0 || menuType == 1 || menuType == 3) {
                            final int ps2[] = getCheckedItemPositions(mRecyclerAdapter);
                            String paths[];
                            // With at most one checked row, only the tapped item is zipped.
                            // Otherwise all checked rows are, whether or not the tapped one is
                            // among them. The archive goes into the current folder, named after
                            // the tapped item plus '.zip'.
                            if (ps2.length <= 1) {
                                paths = new String[] { filePath };
                            } else {
                                paths = new String[ps2.length];
                                for (int p = 0; p < ps2.length; p++) {
                                    String fileInfo = (String) mItemList.get(ps2[p]).getTag();
                                    paths[p] = fileInfo.substring(0, fileInfo.indexOf(";"));
                                }
                            }
                            zip(paths, mDir + Mtd.nameOnly(filePath) + ".zip");
                        }
                        if (menuType == 2) unzip(filePath, mDir);
                        break;

                    case 7:
                        if (menuType == 1) openAsText(filePath);
                        if (menuType == 2) sendFile(filePath);
                        if (menuType == 3) setDir(Mtd.addSlash(filePath), false);
                        break;

                    case 8:
                        if (menuType == 1 || menuType == 3) sendFile(filePath);
                        break;
                }
                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * Renames filepath within mDir. Only the local branch refuses an existing target name; SAF,
     * USB and FTP renames are passed straight on.
     */
    private void rename(final String filepath) {

        if (!ActivityPerm.checkPermission(activityMain, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityPerm.requestStoragePermissions(activityMain, -1);
            return;
        }

        if (Mtd.needSAF(activityMain, mDir) && !Mtd.ROOT) {
            if (!ActivityPerm.checkSAFPermission(activityMain, mDir)) {
                ActivityPerm.requestSAFPermission(activityMain, -1, mDir);
                return;
            }
        }

        CustomDialog dialog = new CustomDialog(activityMain, 2);
        dialog.setIcon(R.drawable.ic_menu_copy);
        dialog.setTitle(R.string.fm_dlg_renm);
        dialog.setMessage(rString(R.string.fm_dlg_nren));
        dialog.setTextbox(Mtd.nameOnly(filepath));
        dialog.setButton(Dialog.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Mtd.BUSY = true;
                String name = ((CustomDialog) dialog).getTextbox();
                if (name.length() == 0) {
                    Mtd.BUSY = false;
                } else {
                    if (Mtd.needSAF(activityMain, mDir) && !Mtd.ROOT) {
                        // SAF rename
                        Mtd.renameDocumentFile(activityMain, filepath, name);
                    } else if (!isFtp(filepath) && !isUsb(filepath)) {
                        // FS rename
                        if (new File(mDir + name).exists()) {
                            Utils.showMessage(activityMain, rString(R.string.fm_fle_exst) + name, rString(R.string.fm_act_canc));
                            Mtd.BUSY = false;
                            return;
                        }
                        Mtd.remountDirFS(mDir, "rw");
                        // Both paths are single-quoted for the shell.
                        Mtd.exec(Mtd.bb + "mv " + shellQuote(filepath) + " " + shellQuote(mDir + name));
                        Mtd.restoreDirFS();
                    } else if (isUsb(filepath)) {
                        // USB Disk rename
                        Mtd.umsRename(filepath, name);
                    } else if (isFtp(filepath)) {
                        // FTP server rename
                        AsyncTask<String, Void, Boolean> at = new AsyncTask<String, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(String... params) {
                                boolean renamed = false;
                                String msg = Mtd.ftpReconnect();
                                if (msg.length() > 0) {
                                    Utils.showMessage(activityMain, msg, rString(R.string.fm_ftp_mngr));
                                    Mtd.BUSY = false;
                                } else {
                                    renamed = Mtd.ftpRenameFile(params[0], params[1]);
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
                            // get() waits for the FTP rename so the reload sees the new name.
                            at.execute(filepath, name).get();
                        } catch (Exception ex) { }
                    }

                    Mtd.BUSY = false;
                    activityMain.reloadFilemanTabsDirs(mDir);
                }
            }
        });
        dialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Mtd.BUSY = false;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Mtd.BUSY = false;
            }
        });
        dialog.show();
    }

    /**
     * Edits mode, owner and group taken from record fields 2, 3 and 4. Only changed parts are
     * applied: owner and group together, the mode separately.
     */
    @SuppressLint("InflateParams")
    private void permissions(String fileinfo) {

        String[] info = fileinfo.split(";");
        final String filepath = info[0];
        final String perms = info[2];
        final String owner = info[3];
        final String group = info[4];

        LayoutInflater inflater = (LayoutInflater)activityMain.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View permbox = inflater.inflate(R.layout.fileman_perms, (ViewGroup) activityMain.findViewById(R.id.fileman_boxpermissionslayout));

        CustomDialog dialog = new CustomDialog(activityMain, 0);
        dialog.setIcon(R.drawable.ic_menu_edit);
        dialog.setTitle(R.string.fm_dlg_perm);
        dialog.setView(permbox);
        dialog.setButton(Dialog.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Mtd.BUSY = true;

                String nPerms = encodePermissionString(permbox);
                EditText etOwner = (EditText)permbox.findViewById(R.id.fileman_etSetOwner);
                String nOwner = etOwner.getText().toString();
                EditText etGroup = (EditText)permbox.findViewById(R.id.fileman_etSetGroup);
                String nGroup = etGroup.getText().toString();

                if (!perms.equals(nPerms) || !owner.equals(nOwner) || !group.equals(nGroup)) {

                    boolean isFtp = isFtp(filepath);
                    // FTP paths are not remounted.
                    if (!isFtp) Mtd.remountDirFS(mDir, "rw");
                    if (!owner.equals(nOwner) || !group.equals(nGroup)) Mtd.setFileOwner(filepath, nOwner, nGroup);
                    if (!perms.equals(nPerms)) Mtd.setFilePerm(filepath, nPerms);
                    if (!isFtp) Mtd.restoreDirFS();
                    Mtd.BUSY = false;
                    activityMain.reloadFilemanTabsDirs(mDir);

                } else {
                    Mtd.BUSY = false;
                }
            }
        });
        dialog.setButton(Dialog.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Mtd.BUSY = false;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Mtd.BUSY = false;
            }
        });
        dialog.show();

        TextView TV = (TextView)permbox.findViewById(R.id.fileman_lbPermissionsFileName);
        TV.setText("  " + Mtd.nameOnly(filepath));

        decodePermissionString(permbox, perms, owner, group);
    }
    /**
     * Expects a nine-character rwx string such as 'rwxr-x---' and reads it position by position.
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
     * Builds the same nine-character form, with '-' for unchecked, so it can be compared with the
     * original.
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
     * Mtd.getDirInfo, and closing the dialog sets Mtd.stopDirInfo.
     */
    @SuppressLint("InflateParams")
    private void details(String fileinfo) {

        LayoutInflater inflater = (LayoutInflater)activityMain.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View detailsbox = inflater.inflate(R.layout.fileman_details, (ViewGroup) activityMain.findViewById(R.id.fileman_boxdetailslayout));

        final TextView tvName = (TextView)detailsbox.findViewById(R.id.fileman_lbDetailsFileName);
        final TextView tvLabels = (TextView)detailsbox.findViewById(R.id.fileman_lbDetailsTitles);
        final TextView tvValues = (TextView)detailsbox.findViewById(R.id.fileman_lbDetailsContent);

        CustomDialog dialog = new CustomDialog(activityMain, 0);
        dialog.setIcon(R.drawable.ic_menu_info);
        dialog.setTitle(R.string.fm_dlg_dtls);
        dialog.setView(detailsbox);
        dialog.setButton(Dialog.BUTTON_POSITIVE, rString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Mtd.stopDirInfo = true;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Mtd.stopDirInfo = true;
            }
        });
        dialog.show();

        String info[] = fileinfo.split(";");
        boolean isUsb = isUsb(info[0]);
        boolean isFtp = isFtp(info[0]);
        // '[USB]' and '[FTP]' are five characters long, so the shown name drops them. Example:
        // '[USB]/music/a.mp3' is named from '/music/a.mp3'.
        tvName.setText(Mtd.nameOnly((isUsb || isFtp ? info[0].substring(5) : info[0])));

        if (isUsb) {
            info[2] = "--";                                     // Permissions not available
            info[3] = "--";                                     // Owner not available
            info[4] = "--";                                     // Group not available
        }

        if (info[1].equals("l")) {
            // Symlink
            tvLabels.setText("Type\nMode\nUid\nGid\nTime\nLink");
            tvValues.setText("symlink" + "\n" + info[2] + "\n" + info[3] + "\n" + info[4] + "\n" + info[6] + "\n" + (info.length <= 8 ? "--" : info[8]));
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

            // Handler codes: 0 running totals (arg1 subfolders, arg2 files, obj bytes as Long), 1
            // final totals, 2 not available.
            Handler h = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) tvValues.setText(fixedvalues + "... " + msg.arg1 + "\n" + "... " + msg.arg2 + "\n" + "... " + Mtd.readableSize((Long)msg.obj, false));
                    if (msg.what == 1) tvValues.setText(fixedvalues + msg.arg1 + "\n" + msg.arg2 + "\n" + Mtd.readableSize((Long)msg.obj, false));
                    if (msg.what == 2) tvValues.setText(fixedvalues + "n/a\nn/a\nn/a");
                }
            };

            Mtd.getDirInfo(info[0], h);
        }
    }
    /**
     * Extracts zipFile into destDir on a worker thread. Uses SAF when the destination needs it,
     * otherwise remounts the destination read-write. BUSY is not raised.
     */
    private void unzip(final String zipFile, final String destDir) {

        if (!ActivityPerm.checkPermission(activityMain, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityPerm.requestStoragePermissions(activityMain, -1);
            return;
        }

        boolean dstSAF = Mtd.needSAF(activityMain, destDir);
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

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) dialog.setMessage((String) msg.obj);
                if (msg.what == 1) {
                    Mtd.restoreDirFS();
                    dialog.dismiss();
                    activityMain.reloadFilemanTabsDirs(mDir);
                }
                if (msg.what == 2) {
                    Mtd.restoreDirFS();
                    dialog.dismiss();
                    Utils.showMessage(activityMain, (String) msg.obj, "Unzip " + rString(R.string.canceled));
                }
            }
        };

        Thread t = new Thread() {
            public void run() {
                if (dstSAF) {
                    mZip.unzipSAF(activityMain, zipFile, destDir, handler);
                } else {
                    Mtd.remountDirFS(destDir, "rw");
                    mZip.unzip(zipFile, destDir, handler);
                }
            }
        };
        t.start();
    }
    /**
     * Compresses paths into destZip. SAF use follows the current folder, where destZip is created.
     */
    private void zip(final String[] paths, final String destZip) {

        if (!ActivityPerm.checkPermission(activityMain, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityPerm.requestStoragePermissions(activityMain, -1);
            return;
        }

        boolean dstSAF = Mtd.needSAF(activityMain, mDir);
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

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) dialog.setMessage((String) msg.obj);
                if (msg.what == 1) {
                    dialog.dismiss();
                    activityMain.reloadFilemanTabsDirs(mDir);
                }
                if (msg.what == 2) {
                    dialog.dismiss();
                    Utils.showMessage(activityMain, (String) msg.obj, "Zip " + rString(R.string.canceled));
                }
            }
        };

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
     * NEWFILE marks the path as a file the editor should create.
     */
    private void openNewTextFile(String filepath) {
        Intent intent = new Intent(activityMain, ActivityPlainText.class);
        intent.putExtra("PATH", filepath);
        intent.putExtra("NEWFILE", true);
        startActivityForResult(intent, FM_TXT_REQUEST);
    }
    private void openAsText(String filepath) {
        Intent intent = new Intent(activityMain, ActivityPlainText.class);
        intent.putExtra("PATH", filepath);
        startActivityForResult(intent, FM_TXT_REQUEST);
    }
    /**
     * Shares the file through a chooser. Any failure, including no matching app, shows a toast.
     */
    private void sendFile(String filepath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String mimeType = Mtd.getMimeGroup(filepath);
        intent.setType(mimeType);

        try {
            Uri uri = CustomFileProvider.getUriFromFilePath(activityMain, filepath, intent);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            Intent chooserIntent = Intent.createChooser(intent, rString(R.string.fm_dlg_send));
            startActivity(chooserIntent);
        } catch (Exception ex) {
            Toast.makeText(activityMain, "Activity not found", Toast.LENGTH_LONG).show();
        }
    }

    protected RecyclerAdapter.OnItemClickListener recyclerItemClickListener = new RecyclerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {

            // Taps are ignored while BUSY, on an empty list, and for position -1.
            if (Mtd.BUSY || mItemList.size() <= 0 || position == -1) return;

            String info[] = ((String) mItemList.get(position).getTag()).split(";");
            String file = info[0];
            String type = info[1];

            String filelc = file.toLowerCase(Locale.getDefault());

            // On FTP only folders open. On the USB disk, folders and '.txt' files open, and the
            // suffix test is case-sensitive.
            if (isFtp(file)) {

                if (type.equals("d")) {
                    setDir(file, false);
                } else {
                    Utils.showMessage(activityMain, rString(R.string.fm_ftp_noop), null);
                }
            } else if (isUsb(file)) {

                if (type.equals("d")) {
                    setDir(file, false);
                } else if (file.endsWith(".txt")) {
                    openAsText(file);
                } else {
                    Utils.showMessage(activityMain, rString(R.string.fm_ftp_noop), null);
                }
            } else {

                // Links are followed by their target's type. A link to a folder opens with a
                // trailing slash, and the scroll-position stack is cleared.
                if (type.equals("l") && info.length > 7) {
                    String dest = Mtd.getFileLink(file);
                    type = Mtd.getFileType(dest);
                    if (type.equals("d")) {
                        file = Mtd.addSlash(file);
                        mPos.clearStack();
                    }
                }

                if (type.equals("d")) {

                    setDir(file, false);

                } else {

                    // Inside an .apk, folder entries open. A file entry does nothing unless its
                    // parent is a real directory.
                    if (filelc.contains(".apk/")) {
                        if (filelc.endsWith("/")) {
                            setDir(file, false);
                            return;
                        } else if (!Mtd.getFileType(Mtd.pathOnly(filelc)).equals("d")) {
                            return;
                        }
                    }

                    // The same applies to zips. This test also catches a '.zip' file itself, which
                    // passes because its parent is a real folder and is then opened as an archive
                    // below. Example: '/sdcard/a.zip' opens as '/sdcard/a.zip/'.
                    if (filelc.contains(".zip")) {
                        if (filelc.endsWith("/")) {
                            setDir(file, false);
                            return;
                        } else if (!Mtd.getFileType(Mtd.pathOnly(filelc)).equals("d")) {
                            return;
                        }
                    }

                    if (filelc.endsWith(".zip")) {

                        // Explore Zip files
                        if (Mtd.getFileType(Mtd.pathOnly(filelc)).equals("d")) {
                            setDir(Mtd.addSlash(file), false);
                        }

                    } else if (type.equals("-")) {

                        // Open file
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri = CustomFileProvider.getUriFromFilePath(activityMain, file, intent);
                        String mime = Mtd.getMimeGroup(file);
                        if (mime == "") {
                            intent.setData(uri);
                        } else {
                            intent.setDataAndType(uri, mime);
                        }

                        PackageManager pm = activityMain.getPackageManager();
                        final List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
                        // Nothing happens when no app can view the file.
                        if (apps.size() > 0) startActivity(intent);
                    }
                }
            }
        }
    };
    protected RecyclerAdapter.OnItemMenuClickListener recyclerItemMenuClickListener = new RecyclerAdapter.OnItemMenuClickListener() {
        @Override
        public void onItemMenuClick(View view, int position) {
            showItemPopupMenu(position, view);
        }
    };
    protected RecyclerAdapter.OnItemCheckedChanged recyclerItemCheckedChanged = new RecyclerAdapter.OnItemCheckedChanged() {
        @Override
        public void onItemCheckedChanged(View view, int position, boolean isChecked) {
            prepareFAB();
            prepareBottomBar();
        }
    };
    /**
     * A long click starts a drag carrying the row's path as plain text; the selection is cleared
     * first.
     */
    protected RecyclerAdapter.OnItemLongClickListener recyclerItemLongClickListener = new RecyclerAdapter.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(View view, int position) {
            deselectAll();
            String fileInfo = (String) mItemList.get(position).getTag();
            String filePath = fileInfo.split(";")[0];

            ClipData data = ClipData.newPlainText("PATH", filePath);
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
            // startDragAndDrop exists from API 24; older releases use startDrag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.startDragAndDrop(data, shadowBuilder, view, 0);
            } else {
                view.startDrag(data, shadowBuilder, view, 0);
            }
        }
    };
    /**
     * Near the edges a drag switches tabs or scrolls. Over a folder it enlarges the row as a drop
     * target. A drop fills the clipboard with the dragged path and pastes it, using Global.dndMode
     * as the action.
     */
    protected View.OnDragListener recyclerViewDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {

            long currTime = System.currentTimeMillis();
            // prevTime only advances after 500 ms. Tab switches therefore happen at most every 500
            // ms, while edge scrolling runs on every location event except in the first 50 ms
            // after each advance.
            long elapsed = currTime - prevTime;
            if (elapsed > 500) prevTime = currTime;
            int x = (int) event.getX();
            int y = (int) event.getY();
            int toolbarHeight = activityMain.getTooldbarExpandedAreaHeight();

            // Edge zones in pixels: 95 on the left and right, 50 at the top, and 50 plus the
            // expanded toolbar height at the bottom. Drops inside them are ignored.
            boolean navmode =
                    x < 95 ||
                            x > v.getWidth() - 95 ||
                            y < 50 ||
                            y > v.getHeight() - 50 - toolbarHeight;

            View v2 = mRecyclerView.findChildViewUnder(x, y);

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

                        // Tabs range from 0 to 3.
                        if (x < 95 && mTab > 0 && elapsed > 500) {
                            activityMain.getViewPager().setCurrentItem(mTab - 1);
                        }
                        if (x > v.getWidth() - 95 && mTab < 3 && elapsed > 500) {
                            activityMain.getViewPager().setCurrentItem(mTab + 1);
                        }

                        if (y < 100 && v2 != null && elapsed > 50) {
                            mRecyclerView.scrollBy(0, -50);
                        }

                        if (y > v.getHeight() - 50 - toolbarHeight && v2 != null && elapsed > 50) {
                            // While the toolbar is still expanded, reaching the last row collapses
                            // it before scrolling on.
                            if (toolbarHeight > 0) {
                                int pos = mRecyclerView.getChildLayoutPosition(v2);
                                if (pos >= (mItemList.size() - 1)) {
                                    activityMain.collapseToolbar();
                                }
                            }
                            mRecyclerView.scrollBy(0, 50);
                        }

                    } else if (prevItem != null && v2 != null) {

                        if (!v2.equals(prevItem)) {
                            prevItem.setScaleY(1f);
                            prevItem.setScaleX(1f);
                            prevItem = v2;
                        }

                        // Scale 1 marks a row that is not highlighted yet; only folders get
                        // enlarged.
                        if (v2.getScaleY() == 1f) {
                            int position = mRecyclerView.getChildLayoutPosition(v2);
                            String fileInfo = (String) mItemList.get(position).getTag();
                            boolean isDir = fileInfo.split(";")[1].equals("d");
                            if (isDir) {
                                v2.setScaleY(1.025f);
                                v2.setScaleX(1.015f);
                            }
                        }
                    }
                    break;

                case DragEvent.ACTION_DROP:

                    if (!navmode) {
                        if (v2 == null) {

                            // Dropped on an empty sector
                            final ClipData data = event.getClipData();
                            String srcPath = (String) data.getItemAt(0).getText();
                            // A drop on empty space or on a file pastes into the current folder,
                            // unless the dragged path is that folder.
                            if (!srcPath.equalsIgnoreCase(mDir)) {
                                Global.cAction = Global.dndMode;
                                Global.cBoard.clear();
                                Global.cBoard.add(srcPath);
                                paste(mDir);
                            }

                        } else {
                            int position = mRecyclerView.getChildLayoutPosition(v2);
                            String fileInfo = (String) mItemList.get(position).getTag();
                            String[] info = fileInfo.split(";");
                            boolean isDir = info[1].equals("d");
                            if (isDir) {

                                // Dropped on a directory
                                View draggedView = (View) event.getLocalState();

                                final ClipData data = event.getClipData();
                                String srcPath = (String) data.getItemAt(0).getText();
                                String destPath = info[0];

                                // Dropping a folder onto itself only clears its highlight.
                                if (prevItem != null && srcPath.equalsIgnoreCase(destPath)) {
                                    prevItem.setScaleY(1f);
                                    prevItem.setScaleX(1f);
                                } else {
                                    Global.cAction = Global.dndMode;
                                    Global.cBoard.clear();
                                    Global.cBoard.add(srcPath);
                                    paste(destPath);
                                }

                            } else {

                                // Dropped on a file
                                final ClipData data = event.getClipData();
                                String srcPath = (String) data.getItemAt(0).getText();
                                if (!srcPath.equalsIgnoreCase(mDir)) {
                                    Global.cAction = Global.dndMode;
                                    Global.cBoard.clear();
                                    Global.cBoard.add(srcPath);
                                    paste(mDir);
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

        // prevItem is the last highlighted row. It returns to normal scale when the pointer moves
        // on.
        long prevTime = System.currentTimeMillis();
        View prevItem = null;
    };

    /**
     * Button mapping: 0 copy, 1 move, 2 paste into the current folder, 3 delete. copy() and move()
     * also cancel their own pending mode.
     */
    private View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            activityMain.collapseFabMenu();
            if (v.equals(mFab0)) copy();
            else if (v.equals(mFab1)) move();
            else if (v.equals(mFab2)) paste(mDir);
            else if (v.equals(mFab3)) delete();
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // State 0 is idle. The resting position is saved and thumbnails load for the rows now
            // visible, unless a load is running.
            if (newState == 0 && !isLoading) {
                mPos.updatePosition(mPos.getRecyclerViewPosition());
                loadThumbs();
            }
        }
    };

    private RecyclerViewFastScroller.OnFastScrollListener fastScrollListener = new RecyclerViewFastScroller.OnFastScrollListener() {
        @Override
        public void onFastScroll(int motionEventAction) {
            // Same for the fast scroller when the thumb is released.
            if (motionEventAction == MotionEvent.ACTION_UP && !isLoading) {
                mPos.updatePosition(mPos.getRecyclerViewPosition());
                loadThumbs();
            }
        }
    };

    /**
     * Removes children before the folder, because File.delete removes only empty folders. A null
     * listing skips the children.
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
        // Each single quote becomes '\'': close the quote, an escaped quote, reopen. Example: it's
        // becomes 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Set by a Stop button and read by the doMove and doDelete workers between entries.
     */
    boolean stopDo;

    /**
     * These return null or 0 once the fragment is detached, which background tasks can reach.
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
