/*
 * Searches for files named in a REQUEST extra, lists each match as it arrives, and returns the
 * tapped match's folder and name to the caller. onCreate applies theme and font and sets up the
 * edge-to-edge toolbar and list. It then opens a shell, as root if the preference says so, picks a
 * file mode and starts either a shell search or a storage-framework search. Results come back on
 * the main thread through searchFileHandler: message 0 adds a match, 1 shows the folder being
 * scanned, and 2 or more ends the search with a count. The shared LibFile.stopSearch flag ends the
 * search and also shows or hides the stop menu item.
 */
package scd.atools;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

public class FilesSearchActivity extends AppCompatActivity {

    /**
     * Shared with the adapter; the handler appends to it and then notifies.
     */
    private List<FileItem> mItemList;
    private FilesRecyclerAdapter mRecyclerAdapter;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgress;
    private SharedPreferences mPrefs;
    /**
     * 10 selects the shell search, and any other value selects the storage-framework search.
     */
    private int mFileMode;
    /**
     * True from searchFile until the end message, and checked before returning a result.
     */
    private boolean mIsSearching = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Theme is set before super.onCreate so the layout inflates with it; a stored theme of 1
        // or more picks dark.
        mPrefs = getSharedPreferences("AT_V2_preferences", 0);
        boolean mTheme = mPrefs.getInt("AT_theme", 0) >= 1;
        setTheme(mTheme ? R.style.AppThemeDark : R.style.AppTheme);
        TextConfig.applyFontStyle(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files_search);
        // Runs after setContentView because its listener looks up views in the layout.
        handleEdgeToEdge();

        // get bg drawable
        int resId = (mTheme) ? R.drawable.background_dark : R.drawable.background;
        findViewById(R.id.coordinator).setBackgroundResource(resId);

        // init toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        initializeToolbar(toolbar);
        setToolbarHomeIndicator();
        expandToolbar();
        allowToolbarScroll(toolbar, false);
        // Replaces the app-name title that initializeToolbar set.
        setTitle(rString(R.string.fm_dlg_fsrc));

        // init list view
        mItemList = new ArrayList<>();
        mRecyclerAdapter = new FilesRecyclerAdapter(mItemList);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mRecyclerAdapter);
        // Only a click listener is set, so long presses and icon taps on rows do nothing here.
        mRecyclerAdapter.setOnItemClickListener(recyclerItemClickListener);

        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) findViewById(R.id.recyclerFastScroller);

        fastScroller.setRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

        // init progress
        mProgress = (ProgressBar) findViewById(R.id.progressBar);

        // get shell as root
        LibFile.shOpen(mPrefs.getBoolean("AT_root", false));

        // get request
        Intent intent = getIntent();
        String request = intent.getStringExtra("REQUEST");
        // Split on every colon, so the folder and search text must contain none. Example:
        // "/sdcard:foo:CY" searches /sdcard for "foo", case-sensitive (2) and including
        // subfolders.
        String[] parts = request.split(":"); // cDir : cFind : Crit
        String cDir = parts[0];
        String cFind = parts[1];
        String crit = parts[2];
        boolean ccas = false;
        // crit must have at least two characters: 'C' first means case-sensitive and 'Y' second
        // means subfolders.
        if (crit.charAt(0) == 'C') ccas = true;
        boolean csub = false;
        if (crit.charAt(1) == 'Y') csub = true;

        // init file mode
        String rootDir = LibFile.getStorageRootDir(this, cDir);
        // With no storage root found, the shell search is used.
        if (rootDir == null) { // native
            mFileMode = 10;
        } else if (Build.VERSION.SDK_INT < 30) { // saf
            // Below API 30, the mode is element 1 of getFileAccessMode for the root.
            mFileMode = LibFile.getFileAccessMode(rootDir)[1];
        } else
        if (cDir.startsWith(LibFile.getExternalPrimaryStorageDir() + "/Android/data/")) { // saf & native
            // From API 30, paths under Android/data on primary or secondary storage get mode 20.
            mFileMode = 20;
        } else
        if (cDir.startsWith(LibFile.getExternalSecondaryStorageDir(this) + "/Android/data/")) { // saf & native
            mFileMode = 20;
        } else { // saf
            mFileMode = LibFile.getFileAccessMode(rootDir)[1];
        }

        // search file
        searchFile(cDir, cFind, ccas ? 2 : 1, csub, false);

    }

    @Override
    public void onDestroy() {
        // Flags any running search to stop once the screen goes away.
        LibFile.stopSearch = true;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Either orientation rebuilds the menu, so onPrepareOptionsMenu sets the stop item again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            invalidateOptionsMenu();
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            invalidateOptionsMenu();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Needs setSupportActionBar to have run first, which initializeToolbar does.
        getSupportActionBar().setTitle(title);
    }

    /**
     * Draws behind the system bars. The app bar height becomes status bar plus toolbar height, the
     * toolbar is pushed below the status bar, and bottom padding is the larger of the navigation
     * bar and keyboard insets.
     */
    private void handleEdgeToEdge() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.coordinator), (view, windowInsets) -> {
            Insets navbarSize = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            Insets displaySize = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
            Insets imeSize = windowInsets.getInsets(WindowInsetsCompat.Type.ime());

            int statusHeight = LibUtil.getStatusBarHeight(this);
            int toolbarHeight = statusHeight + LibUtil.getToolbarHeight(this);

            // define toolbar height (and update)
            findViewById(R.id.appBarLayout).setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbarHeight));

            // adjust toolbar content
            View tb = findViewById(R.id.toolbar);
            AppBarLayout.LayoutParams tbParams = (AppBarLayout.LayoutParams) tb.getLayoutParams();
            tbParams.topMargin = statusHeight;
            tb.setLayoutParams(tbParams);

            // prevent overlapping full-screen elements
            View rootLayer = findViewById(R.id.root_layer);


            // navigation bar position top/bottom = portrait
            if (navbarSize.left <= 0 && navbarSize.right <= 0) {
                // With the navigation bar at top or bottom, side cutout insets pad the root layer
                // on a black backing. Otherwise both navigation bar and cutout insets pad the
                // coordinator.
                view.setPadding(navbarSize.left, 0, navbarSize.right, Math.max(navbarSize.bottom, imeSize.bottom));
                rootLayer.setPadding(displaySize.left, 0, displaySize.right, 0);
                rootLayer.setBackgroundColor(0xFF000000);
            }
            // navigation bar position left/right = landscape
            else {
                view.setPadding(navbarSize.left + displaySize.left, 0, navbarSize.right + displaySize.right, Math.max(navbarSize.bottom, imeSize.bottom));
                rootLayer.setPadding(0, 0, 0, 0);
                rootLayer.setBackgroundColor(Color.TRANSPARENT);
            }
            // Insets are returned unconsumed so child views still receive them.
            return windowInsets;
        });
    }

    /**
     * Gives the toolbar a white title and makes it the support action bar, with the app name as
     * the starting title.
     */
    public void initializeToolbar(Toolbar actionbar) {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitleTextColor(rColor(android.R.color.white));
        setSupportActionBar(mToolbar);
        setTitle(getString(R.string.app_name));
    }

    public void collapseToolbar() {
        AppBarLayout mAppBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        mAppBarLayout.setExpanded(false, true);
    }

    public void expandToolbar() {
        AppBarLayout mAppBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        mAppBarLayout.setExpanded(true, true);
    }

    public void allowToolbarScroll(Toolbar toolbar, boolean allowScroll) {
        AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // Flags of 0 pin the toolbar; onCreate passes false.
        if (allowScroll) lp.setScrollFlags(
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        else lp.setScrollFlags(0);
    }

    @SuppressWarnings("deprecation")
    public void setToolbarHomeIndicator() {
        Drawable mIndicator = rDrawable(R.drawable.ic_back_arrow_alpha);
        // Tints the back arrow white before it is set as the up indicator.
        mIndicator.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(mIndicator);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_files_search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null && menu.size() > 0) {
            // Item 0 is the stop action, shown while stopSearch is false.
            menu.getItem(0).setVisible(!LibFile.stopSearch); // action_stop
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.action_stop) {
            stopSearch();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks the search running, shows progress and passes a main-thread handler to the search;
     * mode 10 uses the shell search and any other mode the storage-framework search.
     */
    private void searchFile(String cDir, String cFind, int caseSense, boolean subDirs, boolean regex) {

        mIsSearching = true;
        mProgress.setVisibility(View.VISIBLE);
        Handler mHandler = new searchFileHandler(this);
        if (mFileMode == 10) { // native
            LibFile.shSearchFile(this, cDir, cFind, caseSense, subDirs, regex, mHandler);
        } else { // saf
            LibFile.safSearchFile(this, cDir, cFind, caseSense, subDirs, regex, mHandler);
        }
    }

    /**
     * Static, holding the activity through a field; runs on the main looper so it may touch views.
     */
    private static class searchFileHandler extends Handler {

        private final PackageManager pm;
        private final FilesSearchActivity a;

        searchFileHandler(FilesSearchActivity activity) {
            super(Looper.getMainLooper());
            a = activity;
            pm = activity.getPackageManager();
        }

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 0) { // match (path)
                FileItem newItem = new FileItem();
                newItem.path = (String) msg.obj;
                newItem.name = LibFile.nameOnly(newItem.path);
                // The file type check uses the shell or the storage framework to match the file
                // mode.
                newItem.type = ((a.mFileMode == 10) ? LibFile.fGetFileType(newItem.path) : LibFile.safGetFileType(a, newItem.path));
                if ("d".equals(newItem.type)) newItem.image = a.rDrawable(R.drawable.ic_list_folder);
                else if (LibFile.getMimeType(newItem.path, "").equals("application/zip")) newItem.image = a.rDrawable(R.drawable.ic_list_zip);
                else newItem.image = a.findIcon(pm, newItem);
                // Parent folder in perm plus isArc makes the adapter show the folder as the second
                // line, and the click listener uses it as the folder to return.
                newItem.perm = LibFile.pathOnly(newItem.path);
                newItem.isArc = true;
                a.mItemList.add(newItem);
                a.mRecyclerAdapter.notifyDataSetChanged();
                // Keeps the newest match in view.
                a.mRecyclerView.scrollToPosition(a.mRecyclerAdapter.getItemCount() - 1);
            }

            if (msg.what == 1) { // sub dir
                a.setTitle(a.rString(R.string.fm_src_path) + " " + msg.obj);
            }

            if (msg.what >= 2) { // end
                a.mProgress.setVisibility(View.GONE);
                String res = (String) msg.obj;
                // obj holds the match count as text; "0" empties the list.
                if (res.equals("0")) {
                    a.mItemList.clear();
                    a.mRecyclerAdapter.notifyDataSetChanged();
                }
                a.setTitle(res + " " + a.rString(R.string.fm_src_mtch));
                // Sets the stop flag and rebuilds the menu, hiding the stop item. Clearing
                // mIsSearching then releases any waiting item click.
                a.stopSearch();
                a.mIsSearching = false;
            }

        }

    }

    /**
     * Uses the icon of the first activity that can view the file's content URI and MIME type. If
     * none exists or no URI can be built, it falls back to a generic file icon. A URI is built and
     * stored on the item only when it has none.
     */
    private Drawable findIcon(PackageManager pm, FileItem newItem) {
        if (newItem.uri == null) { // saf
            try {
                newItem.uri = CustomFileProvider.getUriForPath(this, newItem.path);
            } catch (Exception e) {
                return rDrawable(R.drawable.ic_list_file);
            }
        }
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        testIntent.setDataAndType(newItem.uri, LibFile.safGetMimeType(this, newItem.uri, ""));
        List<ResolveInfo> list = pm.queryIntentActivities(testIntent, 0);
        if(list.size() > 0) {
            return list.get(0).loadIcon(pm);
        }
        return rDrawable(R.drawable.ic_list_file);
    }

    /**
     * Rebuilds the menu so the stop item hides once the flag is set.
     */
    private void stopSearch() {
        LibFile.stopSearch = true;
        invalidateOptionsMenu();
    }

    private void stopSearchAndFilemanOpenDir(String cDir, String cFileName) {
        LibFile.stopSearch = true;
        // While a search is running, polls every 10 ms on the main thread until the end message
        // clears mIsSearching, then returns the result.
        if (!mIsSearching) {
            filemanOpenDir(cDir, cFileName);
        } else {
            // wait until the running search has ended
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mIsSearching) {
                        handler.postDelayed(this, 10);
                    } else {
                        filemanOpenDir(cDir, cFileName);
                    }

                }
            });
        }
    }

    /**
     * Returns CDIR and CFILENAME with RESULT_OK and closes the screen without a transition
     * animation.
     */
    private void filemanOpenDir(String cDir, String cFileName) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("CDIR", cDir);
        returnIntent.putExtra("CFILENAME", cFileName);
        setResult(Activity.RESULT_OK, returnIntent);
        overridePendingTransition(0, 0);
        finish();
    }

    private String rString(int res) {
        return getResources().getString(res);
    }

    private Drawable rDrawable(int res) {
        return ContextCompat.getDrawable(this, res);
    }

    private int rColor(int res) {
        return ContextCompat.getColor(this, res);
    }

    private final FilesRecyclerAdapter.OnItemClickListener recyclerItemClickListener = new FilesRecyclerAdapter.OnItemClickListener() {

        @Override
        public void onItemClick(View view, int position) {

            FileItem newItem = (FileItem) mRecyclerAdapter.getItem(position);
            // perm holds the match's parent folder, set when the match arrived.
            String cDir = newItem.perm;
            String cFileName = newItem.name;

            // quit & show found dir
            stopSearchAndFilemanOpenDir(cDir, cFileName);
        }
    };

}
