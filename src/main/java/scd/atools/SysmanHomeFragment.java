/*
 * Shows a home grid of system-information categories and opens the tapped category in another
 * screen. When the host activity is created, the fragment sets up the action bar, reads the shared
 * preferences and builds the grid. loadList then starts a worker thread that builds six category
 * items and posts each one to LoadListHandler on the main looper. The handler appends each item to
 * the list the grid adapter shares, and on the final message it hides the progress bar and sets
 * the title. A tap on a cell passes its position to the activity as the category index. The static
 * helpers at the end open system settings screens or another activity from any context.
 */
package scd.atools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.TypedValue;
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

import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SysmanHomeFragment extends Fragment {
    public static final String FRAGMENT_TAG = "SYSMAN_HOME";
    public static final String ARG_INT = "ARG_INT";
    /**
     * Read from the arguments in onCreateView; when no arguments are set it keeps the default 0.
     */
    public int mArg;
    private View mRootView;
    private MainActivity mActivity;

    private CustomGridView mGridView;
    private SysmanHomeGridAdapter mGridAdapter;
    private List<SysmanFragment.SysItem> mItemList;
    private ProgressBar mProgress;
    private SharedPreferences mPrefs;

    /**
     * Stores the integer in the arguments Bundle under ARG_INT rather than in a constructor, so
     * the value survives when the framework recreates the fragment through the no-argument
     * constructor.
     */
    public static SysmanHomeFragment newInstance(int intValue) {
        SysmanHomeFragment frag = new SysmanHomeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INT, intValue);
        frag.setArguments(args);
        return(frag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle b = getArguments();
        if(b != null)
            mArg = b.getInt(ARG_INT);
        mRootView = inflater.inflate(R.layout.fragment_sysman_home, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be a MainActivity; the rest of this class reaches its top
        // bar, bottom bar and fragment navigation through this field.
        mActivity = (MainActivity) getActivity();
        mActivity.setTitle(R.string.app_name);
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_menu);
        mActivity.hideBottomBar();
        // Same preferences file the grid adapter reads; the AT_theme value in it decides whether
        // the help icon is tinted.
        mPrefs = mActivity.getSharedPreferences("AT_V2_preferences", 0);
        // Without this the framework would not call onCreateOptionsMenu or onPrepareOptionsMenu
        // for this fragment.
        setHasOptionsMenu(true);
        // Runs last because initialize needs both mActivity and mRootView, which are set above and
        // in onCreateView.
        initialize();
    }

    public void initialize() {
        // The list is passed to the adapter by reference, and loadList and the handler change it
        // in place before notifying the adapter, so replacing this list alone would leave the grid
        // showing the old one.
        mItemList = new ArrayList<>();
        mGridAdapter = new SysmanHomeGridAdapter(mActivity, mItemList);
        mGridView = (CustomGridView) mRootView.findViewById(R.id.gridView);
        mGridView.setAdapter(mGridAdapter);
        mGridView.setChoiceMode(CustomGridView.CHOICE_MODE_MULTIPLE);
        mGridView.setOnItemClickListener(itemClickListener);
        mGridView.setOnItemLongClickListener(itemLongClickListener);
        mGridView.setOnScrollListener(scrollListener);
        mActivity.showTopBar(0).setTitle(rString(R.string.home));
        mProgress = (ProgressBar) mRootView.findViewById(R.id.progressBar);
        // Called after mProgress and mGridAdapter are set, since loadList and its handler use
        // both.
        loadList();
    }

    /**
     * Undoes the showTopBar call made in initialize(), unless the screen that took this one's
     * place shows the top bar.
     */
    public void onDestroy() {
        if (!mActivity.keepsTopBar())
            mActivity.hideTopBar();
        super.onDestroy();
    }

    /**
     * Both orientations rebuild the options menu, which runs onPrepareOptionsMenu and so applies
     * the icon tint again.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            mActivity.invalidateOptionsMenu();
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            mActivity.invalidateOptionsMenu();
    }

    public void setTitle(String title) {
        mActivity.setTitle(title);
    }


    //////////////////////////////////////////////OPT MENU
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_sysman_home, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);


        // The tint is applied on every prepare because loadList and the handler call
        // invalidateOptionsMenu, and the icon must be tinted again each time the menu is rebuilt.
        applyMenuItemTint(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_infohelp) {
            showInfoHelp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only theme 1 tints the help icon white. mutate gives this icon its own drawable state, so
     * the tint does not spread to other uses of the same resource. Any exception, for example a
     * missing item or icon, is swallowed and the icon keeps its color.
     */
    public void applyMenuItemTint(Menu menu) {
        if(mPrefs.getInt("AT_theme", 0) == 1) {
            try {
                menu.findItem(R.id.action_infohelp).getIcon().mutate().setTint(
                        Color.WHITE);
            } catch(Exception e) {}
        }
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int idx, long l) {
            itemClick(idx);
        }
    };

    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int idx, long l) {
            return itemLongClick(idx);
        }
    };

    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
            scrollStateChanged(i);
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        }
    };

    /**
     * Returning true consumes the long press, so the grid does not also treat it as a click.
     */
    private boolean itemLongClick(int index) {
        return true;
    }

    /**
     * The grid position is used directly as the CATEG argument, so the order in which loadList
     * posts items decides which category each cell opens. For example, the third cell (index 2) is
     * the one built from sm_cat_smem.
     */
    private void itemClick(int index) {
        Bundle args = new Bundle();
        args.putInt("CATEG", index);
        mActivity.setFragment("SYSMAN", 0, args, 3);
    }

    private void scrollStateChanged(int scrollState) {
    }

    private void loadList() {
        // Returns early when the fragment is detached, because the views and resource lookups
        // below need the activity.
        if(!isAdded())
            return;
        mProgress.setVisibility(View.VISIBLE);
        // Clearing first keeps a repeated call from showing the six categories twice.
        mItemList.clear();
        mActivity.invalidateOptionsMenu();
        // The handler is bound to the main looper in its constructor, so items built on the worker
        // thread are added to the list on the UI thread.
        final SysmanHomeFragment.LoadListHandler handler = new SysmanHomeFragment.LoadListHandler(this);
        new Thread() {
            @Override
            public void run() {
                // A new item is created for each message because the message holds a reference to
                // it until the handler adds it. Reusing one object would change items that are
                // already queued.
                SysmanFragment.SysItem si;
                si = new SysmanFragment.SysItem();
                si.image = rDrawable(R.drawable.ic_home_and);
                si.text  = rString(R.string.sm_cat_syst);
                // what 0 carries a single item to append.
                Message.obtain(handler, 0, si).sendToTarget();
                si = new SysmanFragment.SysItem();
                si.image = rDrawable(R.drawable.ic_home_bubble);
                si.text  = rString(R.string.sm_cat_sbld);
                Message.obtain(handler, 0, si).sendToTarget();
                si = new SysmanFragment.SysItem();
                si.image = rDrawable(R.drawable.ic_home_mem);
                si.text  = rString(R.string.sm_cat_smem);
                Message.obtain(handler, 0, si).sendToTarget();
                si = new SysmanFragment.SysItem();
                si.image = rDrawable(R.drawable.ic_home_graphic);
                si.text  = rString(R.string.sm_cat_grap);
                Message.obtain(handler, 0, si).sendToTarget();
                si = new SysmanFragment.SysItem();
                si.image = rDrawable(R.drawable.ic_home_gear);
                si.text  = rString(R.string.sm_cat_hard);
                Message.obtain(handler, 0, si).sendToTarget();
                si = new SysmanFragment.SysItem();
                si.image = rDrawable(R.drawable.ic_home_battery);
                si.text  = rString(R.string.sm_cat_batt);
                Message.obtain(handler, 0, si).sendToTarget();
                // what 1 is sent last, and a Handler delivers one thread's messages in the order
                // they were sent, so it runs after all six items are added. The handler does not
                // read its string.
                Message.obtain(handler, 1, rString(R.string.done)).sendToTarget();
            }
        }.start();
    }

    /**
     * Static nested class, so the handler reaches the fragment only through the field f and not
     * through an implicit outer reference.
     */
    private static class LoadListHandler extends Handler {
        private final SysmanHomeFragment f;

        LoadListHandler(SysmanHomeFragment f){
            super(Looper.getMainLooper());
            this.f = f;
        }

        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0) {
                // Messages that arrive after the fragment is detached are dropped, so the list and
                // views are not touched.
                if(!f.isAdded())
                    return;
                f.mItemList.add((SysmanFragment.SysItem) msg.obj);
                f.mGridAdapter.notifyDataSetChanged();
            }
            if(msg.what == 1) {
                if(!f.isAdded())
                    return;
                f.mProgress.setVisibility(View.GONE);
                f.mGridAdapter.notifyDataSetChanged();
                f.mActivity.invalidateOptionsMenu();
                f.setTitle(f.rString(R.string.sm_title_si));
            }
        }
    }

    public void showInfoHelp() {
        Intent i = new Intent(mActivity, scd.atools.InfoActivity.class);
        i.putExtra("INDEX", 3);
        startActivity(i);
    }

    /**
     * Returns null when the fragment is not attached. The worker thread in loadList calls this and
     * rDrawable, so an item built after detaching has null text or a null image.
     */
    private String rString(int resourceId) {
        if (isAdded())
            return mActivity.getResources().getString(resourceId);
        else
            return null;
    }

    private Drawable rDrawable(int resourceId) {
        if (isAdded())
            return ContextCompat.getDrawable(mActivity, resourceId);
        else
            return null;
    }

    /**
     * Converts density-independent pixels to pixels for the current display and truncates the
     * result; for example, 10 dip at density 2.0 gives 20.
     */
    public int dipToPix(int dip){
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                mActivity.getResources().getDisplayMetrics());
    }

    /**
     * Opens the system Settings screen and returns false instead of throwing when the start fails,
     * for example when no activity handles the intent.
     */
    public static boolean settingsApp(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            context.startActivity(intent);
            return true;
        } catch(Exception e) {return false;}
    }

    /**
     * Targets a named activity in the com.android.settings package. When it cannot be started, the
     * method shows a short message and returns false. NEW_TASK lets the call start from a context
     * that is not an activity.
     */
    public static boolean settingsExtended(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TestingSettings"));
            context.startActivity(intent);
            return true;
        } catch(Exception e) {
            LibUtil.showMessage(context, R.string.sm_no_sfeat, Toast.LENGTH_SHORT);
            return false;
        }
    }

    /**
     * Only shows a message titled sm_title and always returns false; it opens no screen.
     */
    public static boolean settingsAppOps(Context context){
             LibUtil.showMessage(context, R.string.sm_msg_aops, R.string.sm_title);
             return false;
    }

    /**
     * Starts CIQDetectorActivity with an explicit intent; unlike the helpers above, it neither
     * catches errors nor returns a result.
     */
    public static void CIQDetector(Context context) {
        Intent intent = new Intent(context, CIQDetectorActivity.class);
        context.startActivity(intent);
    }


}
