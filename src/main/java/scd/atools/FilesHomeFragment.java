/*
 * Shows a home grid of storage volumes, an FTP entry and saved folder shortcuts, and sends a tap
 * on an entry to the file browser screen. onActivityCreated calls initialize, which binds the grid
 * to mItemList and calls loadVolumeList. loadVolumeList starts a background thread that builds
 * each VolumeItem and posts it to LoadVolumeListHandler on the main looper, which appends it to
 * the list; a final message ends the load. State is shared with other screens through Global
 * (currentTab, pathsTab1/pathsTab2, cAction, cBoard) and through the "AT_V2_preferences" file.
 * Shortcuts live in that file under "AT_shortcuts" as ';'-separated "path:rootPath:name" entries.
 */
package scd.atools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilesHomeFragment extends Fragment
{
    /**
     * Tag passed to mActivity.setFragment when switchTab or switchRootVisibility rebuilds this
     * screen.
     */
    public static final String FRAGMENT_TAG = "FILES_HOME";
    /**
     * Bundle key under which newInstance stores the int that onCreateView copies into mArg.
     */
    public static final String ARG_INT = "ARG_INT";

    private MainActivity mActivity;
    private SharedPreferences mPrefs;
    private View mRootView;
    private ProgressBar mProgress;

    private CustomGridView mGridView;
    private FilesHomeGridAdapter mGridAdapter;
    /**
     * The same list instance is handed to FilesHomeGridAdapter, so adding or clearing items and
     * then calling notifyDataSetChanged is enough to refresh the grid. It is changed only on the
     * main thread, by loadVolumeList and the handler.
     */
    private List<VolumeItem> mItemList;

    /**
     * Stays 0 when the fragment has no arguments bundle.
     */
    public int mArg;

    /**
     * Create the fragment
     *
     * @return -
     */
    public static FilesHomeFragment newInstance(int argInt)
    {
        // The value goes into the arguments bundle rather than a field, so the framework restores
        // it along with the fragment.
        FilesHomeFragment fragment = new FilesHomeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INT, argInt);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflate the fragment layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        if (args != null)
            mArg = args.getInt(ARG_INT);

        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_files_home, container, false);
        return mRootView;
    }

    /**
     * Initialise other stuff after activity was created
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The host must be a MainActivity. Every later method uses mActivity, so none of them may
        // run before this assignment.
        mActivity = (MainActivity) getActivity();
        mActivity.setTitle(R.string.fm_title);

        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_menu);

        prepareBottomBar();
        // Must be set before initialize, because the loader thread and onPrepareOptionsMenu read
        // mPrefs.
        mPrefs = mActivity.getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);
        setHasOptionsMenu(true);
        initialize();
    }

    /**
     * Initialise the Files variables
     */
    public void initialize()
    {
        // A new list is made on every initialize, and a new adapter is built around that same
        // instance.
        mItemList = new ArrayList<>();
        mGridAdapter = new FilesHomeGridAdapter(mActivity, mItemList);
        mGridView = mRootView.findViewById(R.id.gridView);
        mGridView.setAdapter(mGridAdapter);
        mGridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        mGridView.setOnItemClickListener(itemClickListener);
        mGridView.setOnItemLongClickListener(itemLongClickListener);
        mGridView.setOnScrollListener(scrollListener);

        mActivity.showTopBar(0).setTitle(rString(R.string.home));
        mProgress = mRootView.findViewById(R.id.progressBar);

        // Clearing the current tab's saved paths marks that tab as showing the home screen.
        // switchTab tests exactly this null to choose between this screen and the "FILES" screen.
        if (Global.currentTab == 1)
            Global.pathsTab1 = null;
        else
            Global.pathsTab2 = null;

        loadVolumeList();
    }

    /**
     * Bound to the main looper, so list and adapter changes run on the UI thread even though
     * messages come from the loader thread. what 0 carries a VolumeItem to append, and what 1 ends
     * the load. The isAdded checks drop messages that arrive after the fragment is detached.
     */
    @SuppressLint("HandlerLeak")
    private static class LoadVolumeListHandler extends Handler
    {
        private final FilesHomeFragment fragment;

        LoadVolumeListHandler(FilesHomeFragment fragment)
        {
            super(Looper.getMainLooper());
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(@NonNull Message msg)
        {
            // Each item appears as soon as its message arrives, in the order the loader sent it.
            if (msg.what == 0 && fragment.isAdded())
            {
                VolumeItem v = (VolumeItem) msg.obj;
                fragment.mItemList.add(v);
                fragment.mGridAdapter.notifyDataSetChanged();
            }

            // The string in msg.obj is not read. Finishing hides the spinner and refreshes the
            // menu, the bottom bar and the activity title.
            if (msg.what == 1 && fragment.isAdded())
            {
                fragment.mProgress.setVisibility(View.GONE);
                fragment.mGridAdapter.notifyDataSetChanged();
                fragment.mActivity.invalidateOptionsMenu();
                fragment.prepareBottomBar();
                fragment.setTitle(fragment.rString(R.string.fm_title));
            }
        }
    }

    /**
     * Destrroy the fragment
     */
    @Override
    public void onDestroy()
    {
        // mActivity is still null if onActivityCreated never ran. A screen that has taken this
        // one's place and shows the top bar keeps it.
        if (mActivity != null && !mActivity.keepsTopBar())
            mActivity.hideTopBar();
        super.onDestroy();
    }

    /**
     * Pause the fragment
     */
    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Resume the fragment
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Get and set a new fragment title
     */
    public String getTitle()
    {
        // Returns the home label whatever setTitle last put on the activity.
        return rString(R.string.home);
    }
    private void setTitle(String title)
    {
        mActivity.setTitle(title);
    }

    /**
     * Show the options menu by inflating resource xml
     *
     * @param menu     -
     * @param inflater -
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_files_home, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
    }

    /**
     * If the fragment menu is about to be shown - prepare menu items
     *
     * @param menu -
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // Only tab 2 swaps the icon; for tab 1 the icon stays as inflated from the menu resource.
        if (Global.currentTab == 2)
        {
            menu.findItem(R.id.action_tab).setIcon(R.drawable.ic_navmenu_tab2);
        }

        // The default true matches loadVolumeList and switchRootVisibility. While root is shown
        // the item takes the "hide" label; otherwise the inflated title stays.
        boolean showRoot = mPrefs.getBoolean("AT_show_root", true);
        if (showRoot)
            menu.findItem(R.id.action_showroot).setTitle(R.string.fm_mnu_hidr);

        applyMenuItemTint(menu);
    }

    /**
     * An item of the fragment menu was selected
     *
     * @param item -
     *
     * @return true/false
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_showroot)
        {
            switchRootVisibility();
            return true;
        }

        if (id == R.id.action_tab)
        {
            switchTab();
            return true;
        }

        if (id == R.id.action_infohelp)
        {
            showInfoHelp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Change the color of an menu item
     *
     * @param menu -
     */
    public void applyMenuItemTint(Menu menu)
    {
        // tint the colors
        int iTheme = mPrefs.getInt("AT_theme", 0);
        // Only theme 1 tints the icons. mutate gives each icon its own drawable state, so the
        // white tint is not shared with other users of the same resource. Any exception, such as a
        // missing item or icon, leaves the icons as they were.
        if (iTheme == 1)
        {
            try
            {
                menu.findItem(R.id.action_showroot).getIcon().mutate().setTint(Color.WHITE);
                menu.findItem(R.id.action_infohelp).getIcon().mutate().setTint(Color.WHITE);
            }
            catch (Exception ignored) {}
        }
    }

    /**
     * Decide wether to show or hide the bottom bar
     */
    private void prepareBottomBar()
    {
        // A cAction above 0 means clipboard entries are waiting. The bar then offers Cancel, and
        // Paste showing the cBoard count, e.g. "(3)". Paste only shows a toast asking for a
        // destination, since this screen has no folder to paste into.
        if (Global.cAction > 0)
        {
            ButtonBar bb = mActivity.getBottomBar();
            bb.resetButtonBar();
            bb.addButton(rDrawable(R.drawable.ic_outline_block), rString(R.string.cancel));
            bb.addButton(rDrawable(R.drawable.ic_outline_paste_mod), rString(R.string.fm_mnu_pste) + " (" + Global.cBoard.size() + ")");
            bb.setOnItemClickListener(new ButtonBar.OnItemClickListener()
            {
                @Override
                public void onItemClick(View view, int index)
                {
                    if (index == 0)
                        cancel();

                    if (index == 1)
                        Toast.makeText(mActivity, rString(R.string.fm_chs_dest), Toast.LENGTH_LONG).show();
                }
            });
            mActivity.showBottomBar();
        }
        else
        {
            mActivity.getBottomBar().resetButtonBar();
            mActivity.hideBottomBar();
        }
    }

    /**
     * Cancel copy action
     */
    public void cancel()
    {
        // Emptying the board and zeroing cAction makes the following prepareBottomBar take its
        // hide branch.
        Global.cBoard.clear();
        Global.cAction = 0;
        prepareBottomBar();
        mActivity.invalidateOptionsMenu();
    }

    /**
     * Init and selected item with a short click
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long identifier)
        {
            itemClick(position);
        }
    };

    private void itemClick(int position)
    {
        // The position indexes mItemList directly, which holds because the adapter's count is the
        // size of this same list.
        VolumeItem volItem = mItemList.get(position);
        openVolumeItem(volItem);
    }

    /**
     * Init and selected item with a long click
     */
    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long identifier)
        {
            return itemLongClick(position);
        }
    };

    private boolean itemLongClick(int position)
    {
        // a long click on a shortcut offers to remove it
        VolumeItem volItem = mItemList.get(position);

        // Long clicks on other items do nothing. Returning true still consumes the event, so no
        // normal click follows.
        if (volItem.isShortcut)
            deleteShortcut(volItem, null);

        return true;
    }

    /**
     * Open a volume item
     *
     * @param volItem -
     */
    private void openVolumeItem(VolumeItem volItem)
    {
        // Items without a path are ignored.
        if (volItem.path != null)
        {
            if (volItem.isShortcut)
            {
                // A shortcut counts as present if it exists as a plain file or through
                // LibFile.safExists. If neither holds, the removal dialog opens with the not-found
                // message in front of the usual question.
                boolean exist = new File(volItem.path).exists();
                if (!exist && !LibFile.safExists(mActivity, volItem.path))
                {
                    String msg = rString(R.string.fm_sct_notf) + " " + rString(R.string.fm_sct_remh);
                    deleteShortcut(volItem, msg);
                }
                else
                {
                    Bundle b = new Bundle();
                    b.putString("DIR", volItem.path);
                    b.putString("ROOTDIR", volItem.id);  // in case of a shortcut - id is the rootPath
                    b.putString("VOLNAME", volItem.state); // in case of a shortcut - state is the name
                    mActivity.setFragment("FILES", 0, b, 3);
                }
            }
            else if (volItem.path.equals("[FTP]"))
            {
                // "[FTP]" is the path the loader gives the FTP entry.
                FilesFragment.connectToFTP(mActivity);
            }
            else if (volItem.path.equals("/"))
            {
                // The device root opens with itself as both directory and root, under the
                // device-root label.
                Bundle b = new Bundle();
                b.putString("DIR", volItem.path);
                b.putString("ROOTDIR", volItem.path);
                b.putString("VOLNAME", rString(R.string.fm_mnu_devr));
                mActivity.setFragment("FILES", 0, b, 3);
            }
            else if (LibFile.checkStoragePermissions(mActivity, volItem.path, Global.AT_FM_LIST_REQUEST))
            {
                // Reached only when checkStoragePermissions returns true for this path with
                // request code Global.AT_FM_LIST_REQUEST; otherwise nothing opens from this call.
                Bundle b = new Bundle();
                b.putString("DIR", volItem.path);
                b.putString("ROOTDIR", volItem.path);
                b.putString("VOLNAME", volItem.name);
                mActivity.setFragment("FILES", 0, b, 3);
            }
        }
    }

    /**
     * Load all volumes populate them into the item array and afterwards into the listview
     */
    public void loadVolumeList()
    {
        // When the fragment is detached, mProgress or mActivity may not be usable, so loading is
        // skipped.
        if (!isAdded())
            return;

        mProgress.setVisibility(View.VISIBLE);
        // The list is emptied before the thread starts. It is then refilled through the handler in
        // this order: volumes, FTP, shortcuts.
        mItemList.clear();

        mActivity.invalidateOptionsMenu();
        prepareBottomBar();
        LoadVolumeListHandler handler = new LoadVolumeListHandler(this);

        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                // Runs off the main thread. rString and rDrawable return null if the fragment is
                // detached meanwhile, so names and images can come back null.
                boolean showRoot = mPrefs.getBoolean("AT_show_root", true);
                List<VolumeItem> volListTemp = LibUtil.getVolumeInfo(mActivity, showRoot);

                for (VolumeItem volItem : volListTemp)
                {
                    // The "Root" entry gets a write or read label depending on the "AT_root"
                    // preference.
                    if ("Root".equals(volItem.id))
                    {
                        boolean rootMode = mPrefs.getBoolean("AT_root", false);
                        volItem.name = rootMode ? rString(R.string.fm_mnu_sysw) : rString(R.string.fm_mnu_sysr);
                        volItem.image = rDrawable(R.drawable.ic_home_root);
                    }
                    else
                    {
                        // Up to API 23 the volume name is replaced by a generic internal, USB or
                        // card label; later versions keep the name getVolumeInfo supplied. The
                        // icon is chosen the same way on every version.
                        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                            volItem.name = volItem.isPrimary ? rString(R.string.fm_mnu_ints) : volItem.isUsb ? rString(R.string.fm_box_susb) : rString(R.string.fm_mnu_card);

                        volItem.image = volItem.isPrimary ? rDrawable(R.drawable.ic_home_primary) : volItem.isUsb ? rDrawable(R.drawable.ic_home_usb) : rDrawable(R.drawable.ic_home_removable);
                    }

                    // obtain sets the handler as target, and sendToTarget queues the message on
                    // the main looper, so items arrive in the order they are sent.
                    Message hm = Message.obtain(handler, 0, volItem);
                    hm.sendToTarget();
                }

                // FTP - no size / free data here

                VolumeItem ftpItem = new VolumeItem();
                ftpItem.path = "[FTP]";
                ftpItem.id = "[FTP]";
                ftpItem.name = "FTP";
                ftpItem.isFtp = true;
                ftpItem.image = rDrawable(R.drawable.ic_home_ftp);
                Message fm = Message.obtain(handler, 0, ftpItem);
                fm.sendToTarget();

                // shortcuts
                String shortcuts = mPrefs.getString("AT_shortcuts", "");
                // String.split drops trailing empty strings, so "a:b:c;" gives the single entry
                // "a:b:c". An empty preference gives [""], which the isEmpty check skips.
                for (String item : shortcuts.split(";"))
                {
                    if (!item.isEmpty())
                    {
                        String[] split = item.split(":");
                        VolumeItem vlItem = new VolumeItem();

                        // The three fields are path, root path and display name. The shown name
                        // comes from LibFile.nameOnly applied to the path.
                        vlItem.path = split[0];
                        vlItem.id = split[1];
                        vlItem.name = LibFile.nameOnly(vlItem.path);
                        vlItem.state = split[2];

                        vlItem.isShortcut = true;
                        vlItem.image = rDrawable(R.drawable.ic_home_shortcut);

                        Message hm = Message.obtain(handler, 0, vlItem);
                        hm.sendToTarget();
                    }
                }

                // Sent after every item message, so the handler's finishing step runs only once
                // all items have been added.
                Message im = Message.obtain(handler, 1, rString(R.string.done));
                im.sendToTarget();
            }
        };
        t.start();
    }

    /**
     * Open the volume including the FilesFradment for the item which has the received path
     *
     * @param path -
     */
    public void setFilesFragmentUsingVolumeWithPath(String path)
    {
        // Matches on exact path equality and opens only the first hit. If nothing matches,
        // including before the load has delivered its items, nothing happens.
        for (VolumeItem volItem : mItemList)
        {
            if (path.equals(volItem.path))
            {
                openVolumeItem(volItem);
                break;
            }
        }
    }

    /**
     * Delete shortcut from list
     *
     * @param volItem    -
     * @param dMessage   if not null - it will be used as dialog message
     */
    private void deleteShortcut(final VolumeItem volItem, String dMessage)
    {
        // Without a caller message the dialog only asks whether to remove the shortcut.
        String message = dMessage == null ? rString(R.string.fm_sct_remh) : dMessage;
        CustomDialog dialog = new CustomDialog(mActivity, 0);
        dialog.setMessage(message);

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // originString: /storage/emulated/0/dcim:/:int@
                // item.path = /storage/emulated/0/dcim
                String shortcuts = "";
                // An entry is kept unless it starts with the path plus ':'. The colon stops
                // deleting "/a/b" from also dropping "/a/bc:/:x". Each kept entry gets a trailing
                // ';', so an empty stored value becomes ";", which the loader skips as an empty
                // entry.
                for (String item : mPrefs.getString("AT_shortcuts", "").split(";"))
                {
                    if (!item.startsWith(volItem.path + ":"))
                        shortcuts += item + ";";
                }
                // commit writes synchronously, so the loader thread started next reads the updated
                // list.
                mPrefs.edit().putString("AT_shortcuts", shortcuts).commit();
                loadVolumeList();
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        // The dialog can be closed only with its two buttons.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Opens the Files Fragment for the current tab or opens the Files HOME Fragment
     */
    private void switchTab()
    {
        // Switches between tabs 1 and 2. A target tab with no saved paths opens the home screen;
        // otherwise it opens "FILES". The last argument to setFragment differs by direction: 3
        // toward tab 2, 2 toward tab 1.
        if (Global.currentTab == 1)
        {
            Global.currentTab = 2;

            if (Global.pathsTab2 == null)
                mActivity.setFragment(FilesHomeFragment.FRAGMENT_TAG, 0, null, 3);
            else
            {
                mActivity.setFragment("FILES", 0, null, 3);
            }
        }
        else
        {
            Global.currentTab = 1;

            if (Global.pathsTab1 == null)
                mActivity.setFragment(FilesHomeFragment.FRAGMENT_TAG, 0, null, 2);
            else
            {
                mActivity.setFragment("FILES", 0, null, 2);
            }
        }
    }

    /**
     * Switches the root visibility
     */
    private void switchRootVisibility()
    {
        // Flips the flag using the same default of true. commit completes before the screen is
        // rebuilt, so the new instance reads the new value.
        boolean status = !mPrefs.getBoolean("AT_show_root", true);
        mPrefs.edit().putBoolean("AT_show_root", status).commit();
        mActivity.setFragment(FilesHomeFragment.FRAGMENT_TAG, 0, null, 1);
    }

    /**
     * Show info help
     */
    private void showInfoHelp()
    {
        // Opens InfoActivity with an "INDEX" extra of 0.
        Intent intent = new Intent(mActivity, InfoActivity.class);
        intent.putExtra("INDEX", 0);
        startActivity(intent);
    }

    /**
     * Helpers
     */
    private String rString(int string)
    {
        // These helpers return null, or 0 for a color, when the fragment is detached, instead of
        // reading resources.
        return (isAdded()) ? mActivity.getResources().getString(string) : null;
    }

    private Drawable rDrawable(int drawable)
    {
        return (isAdded()) ? ContextCompat.getDrawable(mActivity, drawable) : null;
    }

    private int rColor(int color)
    {
        return (isAdded()) ? ContextCompat.getColor(mActivity, color) : 0;
    }

    /**
     * The Grid ScrollListener
     */
    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            // Scroll state changes are forwarded to scrollStateChanged, whose body is empty, so
            // scrolling currently triggers nothing.
            scrollStateChanged(scrollState);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
        }
    };

    private void scrollStateChanged(int scrollState)
    {
    }
}
