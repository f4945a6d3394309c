/*
 * Receives content shared through ACTION_SEND or ACTION_SEND_MULTIPLE and lets the user pick a
 * folder in a CustomFileSelector to save it into. onCreate collects shared Uris into mUriList and
 * falls back to the intent's ClipData only when no Uri was found. It then wires up the selector,
 * the toolbar and a cancel/save button bar that is visible only while a directory is open. Saving
 * runs on a worker thread that copies each Uri, or writes ClipData text to a .txt file. The thread
 * posts progress and a summary to SaveToHandler on the main thread, which updates the dialog,
 * shows a toast and finishes the activity.
 */
package scd.atools;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.AppBarLayout;

import java.io.File;
import java.util.ArrayList;

public class SaveToActivity extends AppCompatActivity {
    /**
     * Evaluated once when the class loads; it is the selector's starting folder unless the intent
     * supplies STARTING_DIR.
     */
    public static final String HOME = LibFile.getExternalPrimaryStorageDir();
    private final ArrayList<Uri> mUriList = new ArrayList<>();
    private CustomFileSelector mSelector;
    private ButtonBar mBottomBar;
    private ClipData mClipData = null;
    /**
     * Reloads the selector only when the broadcast carries extra data and the request code equals
     * CustomFileSelector.RELOAD_REQUEST_CODE; all other codes are ignored.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msgDt = intent.getStringExtra("activity_perm_extra_data");
            if (msgDt != null) {
                switch (intent.getIntExtra("activity_perm_request_code", -1)) {
                    case CustomFileSelector.RELOAD_REQUEST_CODE: {
                        mSelector.loadList();
                    }
                }
            }
        }
    };

    /**
     * A null dir means no directory is open, so the save bar is hidden; saveTo writes into
     * getCurrentDir() and is only reachable while one is open.
     */
    private final CustomFileSelector.OnDirChangedListener dirChangedListener = new CustomFileSelector.OnDirChangedListener() {
        @Override
        public void onDirChanged(CustomFileSelector v, String dir) {
            if (dir != null) {
                mBottomBar.setVisibility(View.VISIBLE);
                setTitle(v.getTitle());
            } else {
                mBottomBar.setVisibility(View.GONE);
                setTitle(rString(R.string.st_title));
            }
        }
    };

    /**
     * Shows the empty-folder background when the open directory has no entries, and clears it
     * otherwise.
     */
    private final CustomFileSelector.OnLoadListCompletedListener loadListCompletedListener = new CustomFileSelector.OnLoadListCompletedListener() {
        @Override
        public void onLoadListCompleted(int nroList) {
            if (mSelector.getCurrentDirItemCount() == 0) {
                mSelector.setBackgroundResource(R.drawable.background_empty_folder);
            } else {
                mSelector.setBackground(null);
            }
        }
    };

    private final CustomFileSelector.OnSelectedChangedListener selectChangedListener = new CustomFileSelector.OnSelectedChangedListener() {
        @Override
        public void onSelectedChanged(int nroItems) {
            setTitle(mSelector.getTitle());
        }
    };

    /**
     * Id 0 cancels by finishing and id 1 starts saving, matching the two buttons added in
     * onCreate, cancel first then save.
     */
    private final ButtonBar.OnItemClickListener itemClickedListener = new ButtonBar.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int id) {
            if (id == 0) {
                finish();
            }
            if (id == 1) {
                saveTo();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be chosen before super.onCreate and setContentView so the layout inflates
        // with it; a stored value of 1 or more selects dark.
        SharedPreferences sp = getSharedPreferences("AT_V2_preferences", 0);
        boolean isDark = sp.getInt("AT_theme", 0) >= 1;
        setTheme(isDark ? R.style.AppThemeDark : R.style.AppTheme);
        TextConfig.applyFontStyle(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saveto);

        // 啟用邊到邊布局
        handleEdgeToEdge();


        View coordinator = findViewById(R.id.coordinator);
        coordinator.setBackgroundResource(isDark ? R.drawable.background_dark : R.drawable.background);
        String action = getIntent().getAction();
        // Shared items are looked for in order: the intent data, a single Uri in EXTRA_STREAM,
        // then a list in EXTRA_STREAM. Each later step runs only while the list is still empty.
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            Uri uri0;
            uri0 = getIntent().getData();
            if (uri0 != null) {
                mUriList.add(uri0);
            }
            // The instanceof check stops a multi-item EXTRA_STREAM from being read as a single
            // Uri, leaving it to the list branch below.
            if (mUriList.isEmpty() && getIntent().hasExtra(Intent.EXTRA_STREAM) && getIntent().getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri) {
                uri0 = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                mUriList.add(uri0);
            }
            if (mUriList.isEmpty() && getIntent().hasExtra(Intent.EXTRA_STREAM)) {
                ArrayList<Parcelable> urisList = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (urisList != null && !urisList.isEmpty()) {
                    for (Parcelable parcelable : urisList) {
                        if (parcelable instanceof Uri) {
                            uri0 = (Uri) parcelable;
                            mUriList.add(uri0);
                        }
                    }
                }
            }
            // ClipData is kept only when no Uri was found, so saveTo processes exactly one of the
            // two sources.
            if (mUriList.isEmpty()) {
                mClipData = getIntent().getClipData();
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        initializeToolbar(toolbar);
        setToolbarHomeIndicator();
        expandToolbar();
        allowToolbarScroll(toolbar, false);
        setTitle(rString(R.string.st_title));

        // Only these three local actions reach mBroadcastReceiver; the registration is undone in
        // onDestroy.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("PERM_WRITE_STORAGE");
        iFilter.addAction("PERM_SAF_SELECTION");
        iFilter.addAction("PERM_MANAG_STORAGE");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, iFilter);

        mSelector = findViewById(R.id.fileSelector);
        mSelector.setDividers(false);
        mSelector.setOnDirChangedListener(dirChangedListener);
        mSelector.setSelectorTitle(rString(R.string.selector_title));
        // HOME is only a default; STARTING_DIR, BASE_DIR and REGEX_FILTER from the extras below
        // override or extend it.
        mSelector.setStartingDir(HOME);
        mSelector.setOnDirChangedListener(dirChangedListener);
        mSelector.setOnLoadListCompletedListener(loadListCompletedListener);
        mSelector.setOnSelectedChangedListener(selectChangedListener);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String baseDir = extras.getString("BASE_DIR",null);
            String startDir = extras.getString("STARTING_DIR",null);
            String filter = extras.getString("REGEX_FILTER",null);
            if (baseDir != null) {
                mSelector.setBaseDir(baseDir);
            }
            if (startDir != null) {
                mSelector.setStartingDir(startDir);
            }
            if (filter != null) {
                mSelector.setFileFilter(filter);
            }
        }

        mBottomBar = findViewById(R.id.buttonBar);
        mBottomBar.addButton(rDrawable(R.drawable.ic_outline_close_mod), rString(R.string.cancel));
        mBottomBar.addButton(rDrawable(R.drawable.ic_outline_save), rString(R.string.st_btb_save));
        mBottomBar.setOnItemClickListener(itemClickedListener);
        // Hidden until onDirChanged reports an open directory.
        mBottomBar.setVisibility(View.GONE);
        // Called last, after all listeners are attached, so the load's callbacks reach them.
        mSelector.loadList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering failures are ignored so they cannot interrupt teardown.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Lets the selector handle back first; only when its back() returns false does the activity's
     * default back run.
     */
    public void back() {
        if (mSelector == null || !mSelector.back()) {
            super.onBackPressed();
        }
    }

    /**
     * Goes through the support action bar, which exists only after initializeToolbar has called
     * setSupportActionBar; before that this throws.
     */
    @Override
    public void setTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
    }

    /**
     * 處理邊到邊布局的邏輯
     */
    private void handleEdgeToEdge() {
        // 啟用邊到邊模式
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Runs on every inset dispatch, so the app bar and padding follow rotation, cutouts and
        // the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.coordinator), (view, insets) -> {
            // Only navigation bar insets are read here; the status bar height comes from LibUtil
            // instead.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            Insets displayCutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());

            // 動態計算 statusBarHeight
            int statusBarHeight = LibUtil.getStatusBarHeight(this);

            // 計算總高度：Toolbar 高度 + 狀態列高度
            int totalHeight = LibUtil.getToolbarHeight(this) + statusBarHeight;
            
            // 設置 AppBarLayout 的高度
            View appBarLayout = findViewById(R.id.appBarLayout);
            // App bar height is toolbar height plus status bar height, e.g. 56 + 24 = 80 px, and
            // the toolbar's top margin pushes it below the status bar.
            CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT, totalHeight);
            appBarLayout.setLayoutParams(layoutParams);

            // 設置 Toolbar 的 topMargin
            View toolbarView = findViewById(R.id.toolbar);
            AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) toolbarView.getLayoutParams();
            toolbarLayoutParams.topMargin = statusBarHeight;
            toolbarView.setLayoutParams(toolbarLayoutParams);

            // 處理全屏模式
            View rootLayer = findViewById(R.id.root_layer);
            // A navigation bar on the left or right side means the coordinator is padded by that
            // bar plus the cutout, and the root layer is made transparent.
            if (systemBars.left > 0 || systemBars.right > 0) {
                view.setPadding(
                    systemBars.left + displayCutoutInsets.left,
                    0,
                    systemBars.right + displayCutoutInsets.right,
                    Math.max(systemBars.bottom, imeInsets.bottom)
                );
                rootLayer.setPadding(0, 0, 0, 0);
                rootLayer.setBackgroundColor(0x00000000);
            } else {
                // With no side navigation bar, the cutout padding moves to the root layer, whose
                // black background fills the cutout area.
                view.setPadding(
                    systemBars.left,
                    0,
                    systemBars.right,
                    Math.max(systemBars.bottom, imeInsets.bottom)
                );
                rootLayer.setPadding(displayCutoutInsets.left, 0, displayCutoutInsets.right, 0);
                rootLayer.setBackgroundColor(0xFF000000);
            }

            // Insets are returned unconsumed so child views still receive them.
            return insets;
        });
    }

    /**
     * Looks the toolbar up by id rather than using the argument, tints its title white and makes
     * it the support action bar.
     */
    public void initializeToolbar(Toolbar toolbar) {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitleTextColor(rColor(android.R.color.white));
        setSupportActionBar(mToolbar);
        setTitle(rString(R.string.app_name));
    }

    public void collapseToolbar() {
        AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
        appBarLayout.setExpanded(false, true);
    }

    public void expandToolbar() {
        AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
        appBarLayout.setExpanded(true, true);
    }

    /**
     * A flags value of 0 pins the toolbar; true lets it scroll away and reappear on any upward
     * scroll.
     */
    public void allowToolbarScroll(Toolbar toolbar, boolean yes) {
        AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        if (yes) {
            p.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        } else {
            p.setScrollFlags(0);
        }
    }

    public void setToolbarHomeIndicator() {
        Drawable d = rDrawable(R.drawable.ic_back_arrow_alpha);
        // Tints the back arrow white so it matches the title text.
        d.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(d);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home steps back one directory while one is open, and leaves the activity otherwise.
        if (item.getItemId() == android.R.id.home) {
            if (mSelector.getCurrentDir() != null) {
                mSelector.back();
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a non-cancelable progress dialog, then copies on a worker thread. The Stop button only
     * raises LibFile.stopCopy, which each loop checks before starting the next item; SaveToHandler
     * clears it again.
     */
    public void saveTo() {
        final CustomDialog dialog = new CustomDialog(SaveToActivity.this, 1);
        dialog.setIcon(R.drawable.ic_outline_save);
        dialog.setTitle(R.string.fm_dlg_cpy2);
        dialog.setMessage(rString(R.string.prepare));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.stop), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LibFile.stopCopy = true;
            }
        });
        dialog.setCancelable(false);
        dialog.show();
        final SaveToHandler handler = new SaveToHandler(SaveToActivity.this, dialog);
        // Copy the shared items on a worker thread, reporting progress to the dialog
        new Thread() {
            public void run() {
                String tit = "";
                String dirAuthority = mSelector.getAuthority();
                String dirCurrent = mSelector.getCurrentDir();
                int ok = 0;
                // t ends as the item count of whichever source ran, so a stopped run still reports
                // the full total.
                int t = 0;
                if (!mUriList.isEmpty()) {
                    int p = 0;
                    t = mUriList.size();
                    for (Uri uriContact : mUriList) {
                        if (LibFile.stopCopy) break;
                        tit = saveContentFromUri(SaveToActivity.this, uriContact, dirAuthority, dirCurrent);
                        // Each save method returns the saved file name, or an empty string on
                        // failure, so ok counts successes.
                        if (!tit.isEmpty()) ok++;
                        p++;
                        // Progress message: what 0, arg1 items processed, arg2 total, obj the last
                        // saved name.
                        Message.obtain(handler, 0, p, t, tit).sendToTarget();
                    }
                }
                if (mClipData != null) {
                    int p = 0;
                    t = mClipData.getItemCount();
                    for (int i = 0; i < t; i++) {
                        if (LibFile.stopCopy) break;
                        ClipData.Item item = mClipData.getItemAt(i);
                        // An item with a Uri is copied as a file; otherwise its text is saved into
                        // a .txt file.
                        Uri uriClip = item.getUri();
                        if (uriClip != null) {
                            tit = saveContentFromUri(SaveToActivity.this, uriClip, dirAuthority, dirCurrent);
                        } else {
                            tit = saveContentFromClipData(SaveToActivity.this, item, dirAuthority, dirCurrent);
                        }
                        if (!tit.isEmpty()) ok++;
                        p++;
                        Message.obtain(handler, 0, p, t, tit).sendToTarget();
                    }
                }
                // Summary, e.g. 3 of 5 saved gives "3/5" plus the partial text, 0 gives the none
                // text, all gives the done text.
                if (ok == 0) {
                    tit = rString(R.string.st_sav_none);
                } else {
                    if (ok == t) {
                        tit = rString(R.string.st_sav_done);
                    } else {
                        tit = ok + "/" + t + " " + rString(R.string.st_sav_part);
                    }
                }
                Message.obtain(handler, 1, tit).sendToTarget();
            }
        }.start();
    }

    /**
     * Builds the destination inside dirCurrent from the source's display name and turns it into a
     * content Uri with the selector's authority. Any exception or failed copy yields an empty
     * string.
     */
    public String saveContentFromUri(Context context, Uri data, String authority, String dirCurrent) {
        String fname = "";
        try {
            fname = getFileNameFromUri(data);
            if (fname == null || fname.isEmpty()) {
                return "";
            }
            File fileDst = new File(dirCurrent, fname);
            Uri uriDst = FileProvider.getUriForFile(context, authority, fileDst);
            if (!LibFile.safCopyFile(context, data, uriDst)) {
                fname = "";
            }
        } catch (Exception e) {
            fname = "";
        }
        return fname;
    }

    /**
     * Saves an item's text as a file named from the text itself, passed through LibFile.nameOnly
     * and reduced by File.getName to its last path segment, plus .txt. Empty text or any failure
     * returns an empty string.
     */
    public String saveContentFromClipData(Context context, ClipData.Item item, String authority, String dirCurrent) {
        String fname = "";
        try {
            String sClip = item.coerceToText(this).toString();
            if (sClip.isEmpty()) {
                return fname;
            }
            fname = new File(LibFile.nameOnly(sClip)).getName() + ".txt";
            File fileDst = new File(dirCurrent, fname);
            Uri uriDst = FileProvider.getUriForFile(context, authority, fileDst);
            if (!LibFile.safWriteTextToFile(context, sClip, uriDst)) {
                fname = "";
            }
        } catch (Exception e) {
            fname = "";
        }
        return fname;
    }

    /**
     * For content Uris it asks the resolver for DISPLAY_NAME; any other scheme, or a missing row,
     * falls back to the last path segment.
     */
    public String getFileNameFromUri(Uri uri) {
        String result = null;
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getLastPathSegment();
        }
        return baseName(result);
    }

    /**
     * Strips directory parts so a name cannot point outside the chosen folder, e.g.
     * "a/b/photo.jpg" becomes "photo.jpg". "." and ".." become empty, which callers treat as
     * failure.
     */
    private static String baseName(String name) {
        if (name == null) return null;
        String n = new File(name).getName();
        if (n.equals(".") || n.equals("..")) return "";
        return n;
    }

    private String rString(int resId) {
        return getResources().getString(resId);
    }

    private Drawable rDrawable(int resId) {
        return ContextCompat.getDrawable(this, resId);
    }

    private int rColor(int resId) {
        return ContextCompat.getColor(this, resId);
    }

    /**
     * Runs on the main looper so the worker thread's messages can safely touch the dialog and the
     * activity.
     */
    private static class SaveToHandler extends Handler {
        private final SaveToActivity activity;
        private final CustomDialog dialog;

        SaveToHandler(SaveToActivity activity, CustomDialog dialog) {
            super(Looper.getMainLooper());
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                dialog.setMessage((String) msg.obj);
                // Shows the count as "processed/total", e.g. "2/5".
                dialog.setSecondary(msg.arg1 + "/" + msg.arg2);
            }
            if (msg.what == 1) {
                dialog.dismiss();
                // Resets the shared stop flag so a later save is not aborted at its first item.
                LibFile.stopCopy = false;
                Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        }
    }
}
