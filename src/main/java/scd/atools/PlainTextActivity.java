/*
 * Opens one text file in an editor screen, lets the user edit, search and save it, and reports
 * through the activity result whether the file was written or created. onCreate resolves the
 * target to either a filesystem path or a content URI, picks an access mode for paths, then calls
 * open(). open() reads the file on a worker thread and hands the text and a status code to
 * OpenHandler on the main thread. The flags mTextChanged, mCanSave and mFileChanged are shared by
 * loading, the menu, back(), confirm() and save(). When a save needs storage access permission, a
 * local broadcast later runs save() again.
 */
package scd.atools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.AppBarLayout;

import java.io.File;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class PlainTextActivity extends AppCompatActivity {
    private SharedPreferences mPrefs;

    private ProgressBar mProgress;
    private EditText mBox, mEtSearchbox;
    private LinearLayout mSearchbox;
    private View mSearchboxNext, mSearchboxClear;

    /**
     * Text size in the unit EditText.setTextSize(float) uses (sp). It starts from the stored
     * preference, defaulting to 14, and each zoom action changes it by one and stores it again.
     */
    private int mDpTextSize;
    /**
     * 10 when LibFile finds no storage root for the path, 20 for paths under an Android/data
     * folder on Android R and later, otherwise the second entry LibFile.getFileAccessMode returns.
     * Only the value 20 is tested here: it sends reads and writes through DocumentFile, and every
     * other value uses the File and shell route.
     */
    private int mFileMode;
    /**
     * After onCreate at most one of mFilePath and mFileUri is non-null. A path comes from the PATH
     * extra or a file: URI, and a URI is kept only when it is not a file: URI.
     */
    private String mFilePath;
    /**
     * Last query run by search(). showSearchbox() puts it back into the search field.
     */
    private String mSearchTarget;
    private Uri mFileUri;
    private boolean mTextWrap, mTextMono;

    /**
     * mIgnoreCase is never changed here, so every search lowercases both texts. mCanSave is
     * cleared by the loader when reading fails or the text looks binary. It greys out the save
     * menu item and lets back() finish without asking.
     */
    private boolean mIgnoreCase = true, mCanSave = true;
    /**
     * mFileChanged picks RESULT_OK over RESULT_CANCELED when the activity finishes. mTextChanged
     * is set by the text watcher added after loading, or at once for a new file, and is cleared by
     * a successful save. mNewFile comes from the NEWFILE extra.
     */
    private boolean mFileChanged = false, mTextChanged = false, mNewFile = false;
    /**
     * Files longer than this many bytes are not loaded, and the loader reports status code 2.
     */
    private static final int MAXFILESIZE_BYTES = 250000;
    private static final String PT_OPT_TXTSIZE = "PT_txtsize";
    private static final String PT_OPT_WORDWRP = "PT_wordwrp";
    private static final String PT_OPT_MONOSPC = "PT_monospc";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        String fPath = null;
        String fName = null;
        int themeId;
        mPrefs = getSharedPreferences("AT_V2_preferences", 0);

        // Any stored theme value of 1 or more selects the dark theme. applyMenuItemTint tests only
        // for exactly 1.
        themeId = mPrefs.getInt("AT_theme", 0) >= 1 ? 1 : 0;

        boolean glassTheme = mPrefs.getBoolean("AT_glass", false);
        // The theme and font style are applied before super.onCreate and setContentView so the
        // inflated views pick them up.
        setTheme(themeId != 0 ? R.style.AppThemeDark : R.style.AppTheme);
        TextConfig.applyFontStyle(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plaintext);
        handleEdgeToEdge();

        findViewById(R.id.coordinator).setBackgroundResource(
                themeId != 0 ? R.drawable.background_dark : R.drawable.background);

        // Generic title, used only when no file name can be found below.
        fName = rString(R.string.pt_title);
        // The file is looked up in this order: the PATH extra, the intent data URI, a single
        // EXTRA_STREAM URI, then the first URI in an EXTRA_STREAM list.
        fPath = getIntent().getStringExtra("PATH");
        if (fPath == null) {
            mFileUri = getIntent().getData();
            if (mFileUri == null) {
                // The extra is read as a plain Object and kept only if it really is a Uri.
                Object stream = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                if (stream instanceof Uri)
                    mFileUri = (Uri) stream;
            }
            if (mFileUri == null) {
                ArrayList<Parcelable> uriList =
                        getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                // When a list of streams is shared, only its first entry is opened.
                Object listUri = uriList == null || uriList.isEmpty() ? null : uriList.get(0);
                if (listUri instanceof Uri)
                    mFileUri = (Uri) listUri;
            }
            if (mFileUri != null) {
                String encodedPath = mFileUri.getEncodedPath();
                if (encodedPath != null) {
                    fPath = Uri.decode(encodedPath);
                    // When the decoded path contains a colon, LibFile.findFilePathFromUri is asked
                    // for a path instead. Any exception keeps the decoded value.
                    if (fPath.contains(":"))
                        try {
                            fPath = LibFile.findFilePathFromUri(this, mFileUri);
                        } catch (Exception ignored) {
                        }
                    fName = LibFile.nameOnly(fPath);
                }
                // The test is on the start of the whole URI string. A file: URI is handled as a
                // plain path and the URI is dropped. Any other URI keeps the URI and drops the
                // path, so open() and save() go through the content resolver.
                if (mFileUri.toString().startsWith("file")) {
                    mFileUri = null;
                } else {
                    fPath = null;
                    // For a content URI, a non-empty display name from DocumentFile replaces the
                    // name taken from the path.
                    DocumentFile df = DocumentFile.fromSingleUri(this, mFileUri);
                    if (df != null) {
                        String dfName = df.getName();
                        if (dfName != null && !dfName.isEmpty())
                            fName = dfName;
                    }
                }
            }
        }
        // Example: on Android R or later, a path that starts with the primary external storage dir
        // plus "/Android/data/" gets mode 20. Before R the same path gets its mode from
        // getFileAccessMode.
        if (fPath != null) {
            String rootDirPath = LibFile.getStorageRootDir(this, fPath);
            if (rootDirPath == null)
                mFileMode = 10;
            else
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                    mFileMode = LibFile.getFileAccessMode(rootDirPath)[1];
                else
                if (fPath.startsWith(LibFile.getExternalPrimaryStorageDir() + "/Android/data/"))
                    mFileMode = 20;
                else
                if (fPath.startsWith(LibFile.getExternalSecondaryStorageDir(this) + "/Android/data/"))
                    mFileMode = 20;
                else
                    mFileMode = LibFile.getFileAccessMode(rootDirPath)[1];
            mFilePath = fPath;
            // The title is the last path segment of the resolved path.
            fName = LibFile.nameOnly(mFilePath);
        }
        if (getIntent().hasExtra("NEWFILE"))
            mNewFile = getIntent().getBooleanExtra("NEWFILE", false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // initializeToolbar installs the support action bar. It must run before
        // setToolbarHomeIndicator and setTitle, because both call getSupportActionBar().
        initializeToolbar(toolbar);
        setToolbarHomeIndicator();
        expandToolbar();
        // Passing false pins the toolbar, so it does not scroll away with the editor.
        allowToolbarScroll(toolbar, false);
        if (glassTheme)
            toolbar.setPopupTheme(themeId != 0 ? R.style.PopupMenuTransparencyDark : R.style.PopupMenuTransparency);
        setTitle(fName);
        initializeSearchbox();

        mProgress = findViewById(R.id.progressBar);
        mDpTextSize = mPrefs.getInt(PT_OPT_TXTSIZE, 14);
        mTextWrap = mPrefs.getBoolean(PT_OPT_WORDWRP, true);
        mTextMono = mPrefs.getBoolean(PT_OPT_MONOSPC, false);

        mBox = findViewById(R.id.box);
        // The int is widened to the float overload, which reads the value as sp.
        mBox.setTextSize(mDpTextSize);
        // Horizontal scrolling is the opposite of word wrap: wrapping on means no horizontal
        // scrolling.
        mBox.setHorizontallyScrolling(!mTextWrap);
        mBox.setFocusable(true);
        mBox.setFocusableInTouchMode(true);
        mBox.requestFocus();
        if (mTextMono)
            mBox.setTypeface(Typeface.MONOSPACE);
        // On Android O and later, autofill is kept away from the editor and its contents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mBox.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        // The editor gets focus, but the keyboard stays hidden until the user taps it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The shell session is opened, as root if that preference is set, before open() and save()
        // run shell reads and writes.
        LibFile.shOpen(mPrefs.getBoolean("AT_root", false));
        open();

        // Both actions go to one receiver, and the receiver does not check which action arrived.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PERM_WRITE_STORAGE");
        intentFilter.addAction("PERM_SAF_SELECTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, intentFilter);
    }

    /**
     * Reruns save() once a permission request made by save() reports back. Only broadcasts that
     * carry activity_perm_extra_data and the matching request code have any effect.
     */
    private final BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String permExtraData = intent.getStringExtra("activity_perm_extra_data");

            if (permExtraData != null) {
                int requestCode = intent.getIntExtra("activity_perm_request_code", -1);
                // Same request code as the SAF permission request in save()
                if (requestCode == Global.AT_PT_SAVE_REQUEST)
                    save();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration at the end of onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
        // Keyboard cleanup runs only when finishing, not on a configuration restart. Errors are
        // ignored because the window may already be gone.
        if (isFinishing())
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mBox.getWindowToken(), 0);
            } catch (Exception ignored) {
            }
    }

    @Override
    public void onBackPressed() {
        back();
    }

    private void back() {
        // Asks to save only when there are edits and the file can be saved. Otherwise it finishes
        // at once, with the result code showing whether the file was ever written or created.
        if (mTextChanged && mCanSave)
            confirm();
        else {
            setResult(mFileChanged ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Routed through the support action bar, so it is valid only after initializeToolbar has
        // called setSupportActionBar.
        getSupportActionBar().setTitle(title);
    }

    private void handleEdgeToEdge() {
        // With the decor no longer fitting system windows, the app draws behind the bars. The
        // listener below recomputes the layout each time insets are dispatched.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.coordinator), (v, windowInsets) -> {
            Insets insetsSystem = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            Insets insetsDisplay = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
            Insets insetsKeyboard = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            int sbHeight = LibUtil.getStatusBarHeight(this);
            // Toolbar height plus a 46 dp search row, converted by LibUtil.dipToPix, while the
            // search box is shown.
            int expToolbarHeight = LibUtil.getToolbarHeight(this) +
                    (isSearchboxVisible() ? LibUtil.dipToPix(this, 46) : 0);
            // Example: a 60 px status bar and a 150 px toolbar give a 210 px app bar, plus the
            // converted 46 dp when the search box is visible.
            int expAppBarHeight = sbHeight + expToolbarHeight;

            findViewById(R.id.appBarLayout).setLayoutParams(new CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, expAppBarHeight));

            View toolbarView = findViewById(R.id.toolbar);
            AppBarLayout.LayoutParams ablp = (AppBarLayout.LayoutParams) toolbarView.getLayoutParams();
            // The top margin pushes the toolbar below the status bar that the app now draws
            // behind.
            ablp.topMargin = sbHeight;
            toolbarView.setLayoutParams(ablp);

            View rootLayer = findViewById(R.id.root_layer);
            // With a navigation bar on a side, the coordinator is padded by that bar plus any
            // cutout on both sides. The bottom padding is the larger of the navigation bar and
            // keyboard insets, so the editor stays above the keyboard.
            if (insetsSystem.left > 0 || insetsSystem.right > 0) {
                v.setPadding(insetsSystem.left + insetsDisplay.left,
                        0,
                        insetsSystem.right + insetsDisplay.right,
                        Math.max(insetsSystem.bottom, insetsKeyboard.bottom));
                rootLayer.setPadding(0, 0, 0, 0);
                rootLayer.setBackgroundColor(Color.TRANSPARENT);
            } else {
                v.setPadding(insetsSystem.left, 0, insetsSystem.right, Math.max(insetsSystem.bottom, insetsKeyboard.bottom));
                // Otherwise the cutout is padded on the root layer, and its black background fills
                // the area beside the cutout.
                rootLayer.setPadding(insetsDisplay.left, 0, insetsDisplay.right, 0);
                rootLayer.setBackgroundColor(Color.BLACK);
            }
            // The insets are returned unchanged, so child views still receive them.
            return windowInsets;
        });
    }

    public void initializeToolbar(Toolbar toolbar) {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        // White title text, then the toolbar becomes the support action bar that
        // getSupportActionBar() returns elsewhere.
        mToolbar.setTitleTextColor(rColor(android.R.color.white));
        setSupportActionBar(mToolbar);
        setTitle(getString(R.string.app_name));
    }

    public void collapseToolbar() {
        AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
        appBarLayout.setExpanded(false, true);
    }

    public void expandToolbar() {
        AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
        appBarLayout.setExpanded(true, true);
    }

    public void allowToolbarScroll(@NonNull Toolbar mToolbar, boolean enabled) {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mToolbar.getLayoutParams();
        // Enabled gives the toolbar scroll and enter-always flags. Disabled removes scrolling, as
        // onCreate requests.
        if (enabled)
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        else
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL);
    }

    public void setToolbarHomeIndicator() {
        Drawable arrowDrawable = rDrawable(R.drawable.ic_back_arrow_alpha);
        // SRC_ATOP with white recolors the arrow's opaque pixels white and keeps its alpha.
        arrowDrawable.setColorFilter(android.graphics.Color.parseColor("#FFFFFF"),
                PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(arrowDrawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The next and clear buttons share one touch listener, which tells them apart by identity.
     */
    public void initializeSearchbox() {
        mSearchbox = findViewById(R.id.searchbox);
        mEtSearchbox = mSearchbox.findViewById(R.id.searchbox_textbox);
        mEtSearchbox.setOnFocusChangeListener(searchbox_OnFocusListener);
        mSearchboxNext = mSearchbox.findViewById(R.id.searchbox_next);
        mSearchboxNext.setOnTouchListener(searchbox_OnTouchListener);
        mSearchboxClear = mSearchbox.findViewById(R.id.searchbox_clear);
        mSearchboxClear.setOnTouchListener(searchbox_OnTouchListener);
    }

    public boolean isSearchboxVisible() {
        return findViewById(R.id.searchbox).getVisibility() == View.VISIBLE;
    }

    /**
     * Makes the search row visible and refreshes the menu so the search action hides. It also
     * makes the app bar taller by the same 46 dp that handleEdgeToEdge adds.
     */
    public void showSearchbox() {
        mSearchbox.setVisibility(View.VISIBLE);
        invalidateOptionsMenu();
        // 200 ms later, on the main looper, a synthetic down and up touch at (0,0) is sent to the
        // search field, and the previous query is restored with the cursor at its end.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                EditText et = getSearchboxEditText();
                MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
                et.dispatchTouchEvent(motionEvent);
                motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
                et.dispatchTouchEvent(motionEvent);
                if (mSearchTarget != null) {
                    et.setText(mSearchTarget);
                    et.setSelection(mSearchTarget.length());
                }
            }
        }, 200);
        mSearchbox.setBackgroundColor(Color.TRANSPARENT);
        int expAppBarHeight = LibUtil.getStatusBarHeight(this) +
                LibUtil.getToolbarHeight(this) + LibUtil.dipToPix(this, 46);
        findViewById(R.id.appBarLayout).setLayoutParams(new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, expAppBarHeight));
    }

    /**
     * Reverses showSearchbox: hides the row and its keyboard, refreshes the menu and shrinks the
     * app bar back to status bar plus toolbar.
     */
    public void hideSearchbox() {
        mSearchbox.setVisibility(View.GONE);
        invalidateOptionsMenu();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEtSearchbox.getWindowToken(), 0);
        int expAppBarHeight = LibUtil.getStatusBarHeight(this) + LibUtil.getToolbarHeight(this);
        findViewById(R.id.appBarLayout).setLayoutParams(new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, expAppBarHeight));
    }

    /**
     * These getters look the views up by id on each call rather than returning the stored fields.
     */
    public EditText getSearchboxEditText() {
        return mSearchbox.findViewById(R.id.searchbox_textbox);
    }

    public ImageView getSearchboxNextButton() {
        return mSearchbox.findViewById(R.id.searchbox_next);
    }

    public ImageView getSearchboxClearButton() {
        return mSearchbox.findViewById(R.id.searchbox_clear);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_plaintext, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        // onPrepareOptionsMenu runs again after each invalidateOptionsMenu, which is how the
        // search box state and the loader's mCanSave reach the menu.
        menu.findItem(R.id.action_search).setVisible(!isSearchboxVisible());
        if (!mCanSave) {
            item = menu.findItem(R.id.action_save);
            item.setEnabled(false);
            // A grey foreground span on the title makes the disabled save item look disabled as
            // well.
            SpannableString ss = new SpannableString(item.getTitle());
            ss.setSpan(new ForegroundColorSpan(Color.GRAY), 0, ss.length(), 0);
            item.setTitle(ss);
        }
        applyMenuItemTint(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.action_search) {
            showSearchbox();
            return true;
        }
        // Each toggle applies to the editor at once and is stored, so the next file opens with the
        // same setting.
        if (id == R.id.action_wordwrap) {
            mTextWrap = !mTextWrap;
            mBox.setHorizontallyScrolling(!mTextWrap);
            mPrefs.edit().putBoolean(PT_OPT_WORDWRP, mTextWrap).apply();
            return true;
        }
        if (id == R.id.action_monospace) {
            mTextMono = !mTextMono;
            // Turning monospace off goes back to the typeface TextConfig gives for the user's font
            // style.
            mBox.setTypeface(mTextMono ? Typeface.MONOSPACE : TextConfig.getStyleTypeface(this));
            mPrefs.edit().putBoolean(PT_OPT_MONOSPC, mTextMono).apply();
            return true;
        }
        if (id == R.id.action_zoomin) {
            // Zoom changes the size by 1 sp per tap. The pre-increment stores the new value before
            // it is applied and saved.
            mBox.setTextSize(++mDpTextSize);
            mPrefs.edit().putInt(PT_OPT_TXTSIZE, mDpTextSize).apply();
            return true;
        }
        if (id == R.id.action_zoomout) {
            mBox.setTextSize(--mDpTextSize);
            mPrefs.edit().putInt(PT_OPT_TXTSIZE, mDpTextSize).apply();
            return true;
        }
        if (id == R.id.action_save) {
            save();
            return true;
        }
        if (id == R.id.action_exit) {
            back();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * While the search field has focus, its icon and hint are removed. They return on focus loss
     * only if the field is empty.
     */
    private final View.OnFocusChangeListener searchbox_OnFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                mEtSearchbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                mEtSearchbox.setHint("");
            } else {
                if (mEtSearchbox.length() == 0) {
                    mEtSearchbox.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_search_hint, 0, 0, 0);
                    mEtSearchbox.setHint(R.string.searchbox_hint);
                }
            }
        }
    };

    /**
     * Does the button press handling itself: down shows a pressed background, and moving outside
     * the view clears it. Up inside the view runs the action: next searches, clear empties and
     * hides the search box. Every path returns true, so the event is consumed.
     */
    private final View.OnTouchListener searchbox_OnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (v.equals(mSearchboxNext))
                    v.setBackgroundResource(R.drawable.ic_menu_moreoverflow_background_ontouch);
                if (v.equals(mSearchboxClear))
                    v.setBackgroundResource(R.drawable.ic_menu_moreoverflow_background_ontouch);
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                Rect rect = new Rect();
                v.getDrawingRect(rect);
                if (!rect.contains((int) event.getX(), (int) event.getY())) {
                    if (v.equals(mSearchboxNext))
                        v.setBackgroundColor(Color.TRANSPARENT);
                    if (v.equals(mSearchboxClear))
                        v.setBackgroundColor(Color.TRANSPARENT);
                }
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                Rect rect = new Rect();
                v.getDrawingRect(rect);
                if (rect.contains((int) event.getX(), (int) event.getY())) {
                    if (v.equals(mSearchboxNext)) {
                        v.setBackgroundColor(Color.TRANSPARENT);
                        search(true);
                    }
                    if (v.equals(mSearchboxClear)) {
                        v.setBackgroundColor(Color.TRANSPARENT);
                        mEtSearchbox.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_search_hint, 0, 0, 0);
                        mEtSearchbox.setText("");
                        mEtSearchbox.clearFocus();
                        hideSearchbox();
                    }
                }
                return true;
            }
            // Any other action, such as a cancel, just clears the pressed background.
            if (v.equals(mSearchboxNext))
                v.setBackgroundColor(Color.TRANSPARENT);
            if (v.equals(mSearchboxClear))
                v.setBackgroundColor(Color.TRANSPARENT);
            return true;
        }
    };

    public void applyMenuItemTint(@NonNull Menu menu) {
        // Tints only when AT_theme is exactly 1. mutate() keeps the tint from reaching other users
        // of the same drawable. An exception stops the remaining icons from being tinted.
        if (mPrefs.getInt("AT_theme", 0) == 1)
            try {
                menu.findItem(R.id.action_wordwrap).getIcon().mutate().setTint(Color.WHITE);
                menu.findItem(R.id.action_monospace).getIcon().mutate().setTint(Color.WHITE);
                menu.findItem(R.id.action_zoomin).getIcon().mutate().setTint(Color.WHITE);
                menu.findItem(R.id.action_zoomout).getIcon().mutate().setTint(Color.WHITE);
                menu.findItem(R.id.action_save).getIcon().mutate().setTint(Color.WHITE);
                menu.findItem(R.id.action_exit).getIcon().mutate().setTint(Color.WHITE);
            } catch (Exception ignored) {
            }
    }

    // Treats the text as binary when its first 512 chars hold 5 or more control chars
    private boolean testBin(String s) {

        int cc = 0;
        boolean result = false;
        char[] msb = new char[512];

        // Whitespace control characters such as tab and newline are skipped before counting, so
        // ordinary line breaks never count. Example: five NUL chars in a row return true at the
        // fifth, and "a\tb\n" returns false.
        for (int i = 0; i < msb.length && i < s.length(); i++) {
            msb[i] = s.charAt(i);
            if (Character.isWhitespace(msb[i]))
                continue;
            if (Character.isISOControl(msb[i]))
                cc++;
            if (cc >= 5) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Delivers loader results on the main thread. Message what 0 carries the text, and what 1
     * carries the status code. The weak reference means a pending message does not keep a
     * destroyed activity alive, and a message for one is dropped.
     */
    private static final class OpenHandler extends Handler {

        private final WeakReference<PlainTextActivity> activityRef;

        OpenHandler(@NonNull PlainTextActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            PlainTextActivity activity;
            if (msg.what == 0) {
                if ((activity = activityRef.get()) == null) return;
                String mText = (String) msg.obj;
                final PlainTextActivity textActivity = activity;
                // The text is set before the watcher is added, so loading does not count as an
                // edit. Only later changes set mTextChanged.
                activity.mBox.setText(mText);
                activity.mBox.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        textActivity.mTextChanged = true;
                    }
                });
            }
            if (msg.what == 1) {
                if ((activity = activityRef.get()) != null) {
                    // Hiding the progress bar and refreshing the menu here lets the save item
                    // reflect the mCanSave value the loader set.
                    activity.mProgress.setVisibility(View.GONE);
                    activity.invalidateOptionsMenu();
                    // 0 is success, 1 is a failed open or read, and 2 is a file over
                    // MAXFILESIZE_BYTES. Each failure shows its own long toast.
                    int result = (int) msg.obj;
                    switch (result) {
                        case 0:
                            break;
                        case 1:
                            Toast.makeText(activity.getApplicationContext(),
                                    activity.rString(R.string.pt_err_open), Toast.LENGTH_LONG).show();
                            break;
                        case 2:
                            Toast.makeText(activity.getApplicationContext(),
                                    activity.rString(R.string.pt_err_size), Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }
        }
    }

    private void open() {
        // A new file starts out marked as changed, so leaving prompts to save even if nothing is
        // typed.
        if (mNewFile) {
            mTextChanged = true;
            mBox.setText("");
        }

        mProgress.setVisibility(View.VISIBLE);
        final OpenHandler mHandler = new OpenHandler(this);

        Thread mThread = new Thread() {
            @Override
            public void run() {
                String result = "";
                int errCode = 0;

                // Source order: a content URI is read through DocumentFile, a mode-20 path through
                // a DocumentFile found for that path, and any other path through File checks and a
                // shell read. With neither a path nor a URI, the status is 1.
                if (mFilePath != null || mFileUri != null)
                    if (mFileUri != null) {
                        DocumentFile df = DocumentFile.fromSingleUri(PlainTextActivity.this, mFileUri);
                        if (df == null)
                            errCode = 1;
                        else {
                            if (df.length() > MAXFILESIZE_BYTES)
                                errCode = 2;
                            else {
                                result = LibFile.safReadTextFromFile(PlainTextActivity.this, mFileUri);
                                if (result == null)
                                    errCode = 1;
                            }
                        }
                    } else {
                        if (mFileMode == 20) {
                            DocumentFile df = LibFile.getDocumentFile(PlainTextActivity.this, mFilePath, false);
                            if (df == null)
                                errCode = 1;
                            else {
                                if (df.length() > MAXFILESIZE_BYTES)
                                    errCode = 2;
                                else {
                                    result = LibFile.safReadTextFromFile(PlainTextActivity.this, df.getUri());
                                    if (result == null)
                                        errCode = 1;
                                }
                            }
                        } else {
                            File mFile = new File(mFilePath);
                            // A missing file is created empty, and loading then succeeds with
                            // empty text. A failed create gives code 1.
                            if (!mFile.exists())
                                try {
                                    mFile.createNewFile();
                                } catch (Exception e) {
                                    errCode = 1;
                                }
                            else
                            if (mFile.length() > MAXFILESIZE_BYTES)
                                errCode = 2;
                            else {
                                String text = LibFile.shReadFromFile(mFilePath);
                                if (text.equals(LibFile.ERR))
                                    errCode = 1;
                                else
                                    result = text;
                            }
                        }
                    }
                else
                    errCode = 1;

                // mCanSave is computed on the worker thread before the messages are posted. Any
                // error or binary-looking text makes the file read-only here.
                mCanSave = errCode == 0 && !testBin(result);

                // Both messages go to the same handler in this order, so the text is in the box
                // before the status message hides the progress bar.
                Message.obtain(mHandler, 0, result).sendToTarget();
                Message.obtain(mHandler, 1, errCode).sendToTarget();
            }
        };
        mThread.start();
    }

    private boolean save() {

        // Returns true only when the bytes were written. getBytes() without an argument encodes
        // the text with the platform default charset.
        if (mFilePath == null && mFileUri == null)
            return false;

        String mFileText = mBox.getText().toString();
        boolean result = false;

        if (mFileUri != null) {
            if (mNewFile)
                mFileChanged = DocumentFile.fromSingleUri(this, mFileUri) != null;
            try (OutputStream os = getContentResolver().openOutputStream(mFileUri)) {
                os.write(mFileText.getBytes());
                os.flush();
                os.close();
                result = true;
            } catch (Exception ignored) {
            }
        } else {
            if (mFileMode != 20) {
                String mDir = LibFile.pathOnly(mFilePath);
                // The parent directory is remounted read-write around the shell write and restored
                // afterwards, whether or not the write worked.
                LibFile.shRemountDirFS(mDir, "rw");
                if (mNewFile) {
                    // Escape chars that keep their meaning inside double quotes in the shell
                    String quotedPath = mFilePath.replace("\\", "\\\\").replace("\"", "\\\"")
                            .replace("$", "\\$").replace("`", "\\`");
                    // For a new file, mFileChanged records whether this shell command returned
                    // anything other than LibFile.ERR.
                    mFileChanged = !LibFile.shExec(LibFile.bb + "cat \"\" > \"" +
                            quotedPath + "\"").equals(LibFile.ERR);
                }
                result = LibFile.shWriteToFile(mFilePath, mFileText, false);
                LibFile.shRestoreDirFS();
            } else {
                // Without SAF permission for the path, permission is requested and false is
                // returned. The broadcast receiver calls save() again when the request reports
                // back, and the confirm dialog stays open in the meantime.
                if (!ActivityPerm.checkSAFPermission(this, mFilePath)) {
                    ActivityPerm.requestSAFPermission(this, Global.AT_PT_SAVE_REQUEST,
                            mFilePath);
                    return false;
                }
                DocumentFile df;
                Uri treeUri = LibFile.findTreeUriFromFilePath(this, mFilePath);
                // A new file is looked up through the tree URI and its storage root. An existing
                // one is found in the tree by its path.
                if (mNewFile) {
                    df = LibFile.getDocumentFile(this, treeUri, LibFile.getStorageRootDir(
                            this, mFilePath), mFilePath, false);
                    mFileChanged = df != null;
                } else {
                    df = LibFile.findDocumentFile(this, treeUri, mFilePath);
                }
                try (OutputStream os = getContentResolver().openOutputStream(df.getUri())) {
                    os.write(mFileText.getBytes());
                    os.flush();
                    os.close();
                    result = true;
                } catch (Exception ignored) {
                }
            }
        }

        // Success clears the edit flag, so back() no longer prompts. Failure leaves both flags as
        // they were.
        if (result) {
            mFileChanged = true;
            mTextChanged = false;
        } else
            Toast.makeText(this, rString(R.string.pt_err_save), Toast.LENGTH_LONG).show();

        return result;
    }

    /**
     * Yes saves and finishes only if save() returns true. No finishes and drops the edits. Cancel,
     * or dismissing the dialog, leaves the editor open.
     */
    private void confirm() {
        CustomDialog mDialog = new CustomDialog(this, 0);
        mDialog.setIcon(R.drawable.ic_outline_save);
        mDialog.setTitle(rString(R.string.pt_opt_save));
        mDialog.setMessage(rString(R.string.pt_msg_save));
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (save()) {
                            setResult(mFileChanged ? RESULT_OK : RESULT_CANCELED);
                            finish();
                        }
                    }
                });
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(mFileChanged ? RESULT_OK : RESULT_CANCELED);
                        finish();
                    }
                });
        mDialog.setButton(DialogInterface.BUTTON_NEUTRAL, rString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });
        mDialog.show();
    }

    /**
     * Starts one past the current selection start, so repeated next taps move forward, and wraps
     * to the beginning when nothing later matches. Example: in "abcabc" with query "bc" and the
     * cursor at 0, it selects 1..3, then 4..6, then wraps back to 1..3. An empty query just
     * collapses the selection to its start.
     */
    private void search(boolean clearSoftKeyboard) {

        mSearchTarget = mEtSearchbox.getText().toString();
        if (mSearchTarget.length() <= 0) {
            int cursor = mBox.getSelectionStart();
            mBox.setSelection(cursor, cursor);
            return;
        }

        String textSource = mBox.getText().toString();
        String textTarget = mSearchTarget;

        if (mIgnoreCase) {
            textSource = textSource.toLowerCase(Locale.getDefault());
            textTarget = textTarget.toLowerCase(Locale.getDefault());
        }

        int start = textSource.indexOf(textTarget, mBox.getSelectionStart() + 1);
        if (start < 0)
            start = textSource.indexOf(textTarget);
        if (start >= 0)
            mBox.setSelection(start, start + textTarget.length());

        if (clearSoftKeyboard) {
            // Focus returns to the editor so the found selection is visible, and the search
            // field's keyboard is hidden.
            mBox.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEtSearchbox.getWindowToken(), 0);
        }
    }

    private String rString(int id) {
        return getResources().getString(id);
    }

    private Drawable rDrawable(int id) {
        return ContextCompat.getDrawable(this, id);
    }

    private int rColor(int id) {
        return ContextCompat.getColor(this, id);
    }

    /**
     * Multiplies by the display density and truncates toward zero. Example: 46 dp at density 2.75
     * is 126.5, giving 126 px.
     */
    private int dipToPix(int dip) {
        return (int) (dip * getApplicationContext()
                .getResources().getDisplayMetrics().density);
    }
}
