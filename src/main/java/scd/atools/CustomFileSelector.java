/*
 * Provides a grid-based file browser view that starts at a list of storage volumes and goes down
 * into directories, letting the user check files (and, in selection mode, directories) and read
 * back their content URIs. loadList and loadVolumeList reset the shared mItemList and start a
 * worker thread. The worker posts its results to a Handler on the main looper, which fills
 * mItemList and refreshes the SelectorGridAdapter that renders the same list; loadThumbs then runs
 * a second thread that swaps generic icons for image, video or app icons. Clicks go through
 * itemClick and itemLongClick, which toggle FileData.checked, keep mSelectedCount in step and
 * update the title and listeners. A generation counter lets stale listing replies be dropped, and
 * LibFile.stopLoading ends running loops early.
 */
package scd.atools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

//##########################################################################################

public class CustomFileSelector extends LinearLayout {

//##########################################################################################

private static final String AUTHORITY = "scd.atools.provider";

/**
 * Request code handed to LibFile.checkStoragePermissions by loadList when it checks access to the
 * current directory.
 */
public static final int RELOAD_REQUEST_CODE = 10101;

private Context mContext;

private int mTextColorSecondary;

/**
 * Storage root paths from LibFile, read once in initialize. back treats a directory found here as
 * a volume root. In setTitle, index 0 gives the primary title and any later index gives the SD
 * card title.
 */
private ArrayList<String> mStgDirs;

private FrameLayout mLayout;
private ProgressBar mProgress;

public GridView mGridView;
public SelectorGridAdapter mGridAdapter;
/**
 * The adapter holds this same list object, so every add or clear here is what the grid shows after
 * the next notifyDataSetChanged. The handlers and loadList change it on the main thread.
 */
public List<FileData> mItemList;

private OnDirChangedListener mDirChangedListener = null;
private OnSelectedChangedListener mSelectedChangedListener = null;
private OnItemClickedListener mItemClickedListener = null;
private OnLoadListCompletedListener mLoadListCompletedListener = null;

private View mDividerTop;
private View mDividerBtm;

/**
 * Top of the browsable tree: back returns false here instead of going higher, and setTitle shows
 * mBaseTitle for it.
 */
private String mBaseDir;
/**
 * Directory currently listed; null means the volume list is shown, or is shown by the next
 * loadList.
 */
private String mDir;
private String mTitle;
private String mBaseTitle;
/**
 * Optional regex tested against each file's lower-cased full path with matches(), so the whole
 * path must match; directories are kept regardless.
 */
private String mRegexFilter;

/**
 * Set by setSelectionMode. When true, directories can be checked by long press and a plain click
 * on a file goes to mItemClickedListener. When false, a click on a file toggles its check instead.
 */
private boolean mLongPressMode = false;
private boolean mFixOrientation = false;
private boolean mSortByNewest = false;
private boolean mSortInverted = false;

/**
 * Count of entries whose checked flag is set; reset to 0 whenever a new list loads and moved by
 * one on each toggle.
 */
private int mSelectedCount = 0;
/**
 * Bumped by each loadList and loadVolumeList. A file-listing reply carries the value it started
 * with and is ignored if that value no longer matches.
 */
private int mLoadGeneration = 0;

//##########################################################################################

public static class FileData {

//  properties

public String name;                     // file display name
public String path;                     // full path name
/**
 * Volume entries leave this null, which is how itemLongClick refuses to check them.
 */
public String type;                     // one of: d = directory, - = file
/**
 * Content URI built with FileProvider under AUTHORITY; getSelectedUris returns these.
 */
public Uri uri;
public Drawable thumbnail;

public long time;                       // file last modified time
/**
 * For files this is File.length(); for volume entries it is the total volume size.
 */
public long size;                       // file size or total size
public long free;                       // volume free space

public int frames;

/**
 * Second caption line: readable size for files, total and free space for volumes, unset for
 * directories.
 */
public String info;

/**
 * Shown as the highlighted background in the grid and counted in mSelectedCount.
 */
public boolean checked;
public boolean cached;
public boolean caching;

public int flags;
public int index;
public int position;

/**
 * True only for entries built by loadVolumeList; a click on one opens its path.
 */
public boolean volume;
public boolean primary;

public Object tag;

}

//##########################################################################################

public interface OnDirChangedListener {

    void onDirChanged(CustomFileSelector selector, String dir);

}

//##########################################################################################

public interface OnSelectedChangedListener {

    void onSelectedChanged(int selectedCount);

}

//##########################################################################################

public interface OnItemClickedListener {

    void onItemClicked(int position, FileData fileData);

}

//##########################################################################################

public interface OnLoadListCompletedListener {

    void onLoadListCompleted(int itemsFound);

}

//##########################################################################################

private class SelectorGridAdapter extends BaseAdapter {

//  grid item adapter

private final Context mContext;
private final List<FileData> mList;

/**
 * Highlight colour drawn behind checked items.
 */
private final int cBgColor;

/**
 * Base sizes in pixels derived from dp: with density 2.0, dim is 72 and pad is 8.
 */
private final int dim = dip(36);
private final int pad = dip(4);

//##########################################################################################

public View.OnClickListener onClickListener = new View.OnClickListener() {

  @Override
  public void onClick(View view) {

      int position = (int) view.getTag();

      FileData fileData = mList.get(position);

      ImageView imageView = view.findViewById(R.id.imageView);
      TextView textView = view.findViewById(R.id.textView);

  }
};

//##########################################################################################

public SelectorGridAdapter(Context context, List<FileData> items) {

    mContext = context;
    cBgColor = mContext.getResources().getColor(R.color.color_selected_light);

    mList = items;

}

//##########################################################################################

@Override

public int getCount() {

    // A null list counts as empty.
    return mList != null ? mList.size() : 0;

}

//##########################################################################################

@Override

public Object getItem(int position) {

    return mList != null ? mList.get(position) : null;

}

//##########################################################################################

@Override

public long getItemId(int position) {

    // Ids are just row positions, so they name a different entry after a reload.
    return position;

}

//##########################################################################################

@Override

public View getView(int position, View view, ViewGroup parent) {

    // A fresh item view is built on every call without reusing the passed view, so each refresh
    // reflects the current FileData fields such as checked and thumbnail.
    FileData fileData = mList.get(position);

//  create layout

    LinearLayout layout = new LinearLayout(mContext);

    if (fileData.volume) {

        // Volume rows are twice as tall as file rows: at density 1, 216 px against 108 px.
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dim * 6));
        layout.setPadding(0, pad * 6, 0, 0);

    } else {

        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dim * 3));
        layout.setPadding(0, pad, 0, 0);

    }

    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER_HORIZONTAL);
    // The position tag lets a click handler map the view back to its mList entry.
    layout.setTag(position);

    if(fileData.checked) {

        layout.setBackgroundColor(cBgColor);

    } else {

        layout.setBackgroundColor(0);

    }

//  create image holder

    CardView cardView = new CardView(mContext);

    cardView.setCardBackgroundColor(0);
    cardView.setRadius(pad);
    cardView.setCardElevation(0);

    if (fileData.volume) {

        // Icon box for volumes: 36*9/5 = 64 px at density 1, against 36*4/3 = 48 px for files.
        layout.addView(cardView, dim * 9 / 5, dim * 9 / 5);

    } else {

        layout.addView(cardView, dim * 4 / 3, dim * 4 / 3);

}

//  create image view

    ImageView thumbView = new ImageView(mContext);

    thumbView.setBackgroundColor(0);
    thumbView.setImageDrawable(fileData.thumbnail);

    cardView.addView(thumbView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

//  create text view

    TextView textView = new TextView(mContext);

    textView.setBackgroundColor(0);
    textView.setGravity(Gravity.CENTER_HORIZONTAL);
    textView.setVerticalScrollBarEnabled(false);

    if (fileData.volume) {

        textView.setPadding(pad, pad, pad, 0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

    } else {

        // Side padding is 19/20 of pad with integer division: with pad 8 this gives 7 px.
        textView.setPadding(pad *19/20, 0, pad *19/20, 0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

    }

    textView.setMaxLines(2);
    textView.setText(fileData.name);

    layout.addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

//  create info view

    TextView infoView = new TextView(mContext);

    infoView.setBackgroundColor(0);
    infoView.setGravity(Gravity.CENTER_HORIZONTAL);
    infoView.setVerticalScrollBarEnabled(false);
    infoView.setMaxLines(1);
    infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    infoView.setTextColor(0xff2f81d5);
    infoView.setText(fileData.info);

    infoView.setPadding(pad, 0, pad, 0);
    layout.addView(infoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    return layout;

}

//##########################################################################################

}

//##########################################################################################

public CustomFileSelector(Context context, boolean stretched) {

    super(context);

    initialize(context, stretched);

}

//##########################################################################################

public CustomFileSelector(Context context, AttributeSet attrs, int defStyleAttr) {

    super(context, attrs, defStyleAttr);

    initialize(context, false);

}

//##########################################################################################

public CustomFileSelector(Context context, AttributeSet attrs) {

    super(context, attrs);

    initialize(context, false);

}

//##########################################################################################

public void initialize(Context context, boolean stretched) {

    mContext = context;

    mStgDirs = LibFile.getExternalStorageDirectories(context);

    TypedValue typedValue = new TypedValue();
    mContext.getTheme().resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);

    mTextColorSecondary = typedValue.data;

    mItemList = new ArrayList<>();
    // The adapter receives the very list the selector fills, so the two never need to be
    // synchronised by copying.
    mGridAdapter = new SelectorGridAdapter(mContext, mItemList);

//  create grid view

    mGridView = new GridView(mContext);

    FrameLayout.LayoutParams gridLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mGridView.setLayoutParams(gridLayoutParams);

    int pad = dip(4);
        mGridView.setPadding(pad, pad, pad, 0);

    mGridView.setAdapter(mGridAdapter);

    mGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
    // Three columns for files; loadVolumeList switches to two and loadList switches back to three.
    mGridView.setNumColumns(3);

    mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

    mGridView.setOnItemClickListener(itemClickListener);
    mGridView.setOnItemLongClickListener(itemLongClickListener);

//  create progress view

    mProgress = new ProgressBar(mContext);

    FrameLayout.LayoutParams progressLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    progressLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        mProgress.setLayoutParams(progressLayoutParams);
        mProgress.setIndeterminate(true);

    mProgress.setVisibility(View.GONE);

//  create top divider

    int dd = dip(1);

    mDividerTop = new View(mContext);

    FrameLayout.LayoutParams justTopLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dd);
        justTopLayoutParams.gravity = Gravity.TOP;
        justTopLayoutParams.topMargin = pad;

    mDividerTop.setLayoutParams(justTopLayoutParams);
    mDividerTop.setBackgroundColor(0x20808080);

//  create bottom divider

    mDividerBtm = new View(mContext);

    FrameLayout.LayoutParams justBtmLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dd);
        justBtmLayoutParams.gravity = Gravity.BOTTOM;

    mDividerBtm.setLayoutParams(justBtmLayoutParams);
        mDividerBtm.setBackgroundColor(0x20808080);

    mLayout = new FrameLayout(mContext);

    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    mLayout.setLayoutParams(layoutParams);

    // A stretched selector asks for at least 800 dp in both directions; setStretched changes the
    // same minimums later.
    if(stretched) {

        int w = dip(800);

        mLayout.setMinimumWidth(w);
        mLayout.setMinimumHeight(w);

    }

    // FrameLayout stacks children in add order, so the progress spinner and both dividers are
    // drawn over the grid.
    mLayout.addView(mGridView);
    mLayout.addView(mProgress);

    mLayout.addView(mDividerTop);
    mLayout.addView(mDividerBtm);

    addView(mLayout);

}

//##########################################################################################

// skip to previous level in file tree

public boolean back() {

    // With the volume list showing there is no level above. stopLoading halts any running worker
    // loop, and false tells the caller the selector did not move.
    if (mDir == null) {

        LibFile.stopLoading = true;

        return false;

    }

    if (mDir.equals(mBaseDir)) {

        LibFile.stopLoading = true;

        return false;

    }

    // From a storage root, the level above is the volume list rather than the parent directory on
    // disk.
    if (mStgDirs.contains(mDir)) {

        loadVolumeList();

        return true;

    }

    // Stops the current listing or thumbnail loop; loadList clears the flag again before starting
    // the parent's listing.
    LibFile.stopLoading = true;

    // mDir becomes the result of LibFile.pathOnly passed through LibFile.remSlash, and that
    // directory is then listed.
    mDir = LibFile.remSlash(LibFile.pathOnly(mDir));
    loadList();

    return true;

}

//##########################################################################################

private int dip(int i) {

    // Converts dp to pixels, truncating: dip(4) at density 2.625 gives 10.5, stored as 10.
    float scale = mContext.getResources().getDisplayMetrics().density;
    return (int) (i * scale);

}

//##########################################################################################

public void setOnDirChangedListener(OnDirChangedListener onDirChangedListener) {

    mDirChangedListener = onDirChangedListener;

}

//##########################################################################################

public void setOnSelectedChangedListener(OnSelectedChangedListener onSelectedChangedListener) {

    mSelectedChangedListener = onSelectedChangedListener;

}

//##########################################################################################

public void setOnItemClickedListener(OnItemClickedListener onItemClickedListener) {

    mItemClickedListener = onItemClickedListener;

}

//##########################################################################################

public void setOnLoadListCompletedListener(OnLoadListCompletedListener onLoadListCompletedListener) {

    mLoadListCompletedListener = onLoadListCompletedListener;

}

//##########################################################################################

private void itemClick(View view, int position) {

    // An empty list or an invalid position of -1 leaves nothing to act on.
    if(mItemList.size() <= 0) {return;}
    if(position == -1) {return;}

    // While any entry is checked, a tap only toggles selection, so navigation is blocked until the
    // selection is cleared.
    if(mSelectedCount > 0) {

        itemLongClick(view, position);

        return;

    }

    FileData fileData = mItemList.get(position);

    if(fileData.volume) {

        mDir = fileData.path;
        loadList();

        return;

    }

    if(fileData.type.equals("d")) {

        // A subdirectory path is built by appending the separator and the name, so directory a
        // with entry b becomes a/b.
        mDir = mDir + File.separator + fileData.name;
        loadList();

        return;

    }

    // Plain files either go to the item-click listener in selection mode or toggle their check.
    if (mLongPressMode) {

        mItemClickedListener.onItemClicked(position, fileData);

    } else itemLongClick(view, position);

}

//##########################################################################################

private void itemLongClick(View view, int position) {

    FileData fileData = mItemList.get(position);

    // Volume entries have no type and can never be checked.
    if (fileData.type == null) {return;}

    // Outside selection mode, only files can be checked.
    if (!mLongPressMode && fileData.type.equals("d")) {return;}

    fileData.checked = !fileData.checked;

    if (fileData.checked) {

        mSelectedCount++;

    } else mSelectedCount--;

    // The title shows the selected count while it is above zero.
    setTitle();

    if(mSelectedChangedListener != null) {

        mSelectedChangedListener.onSelectedChanged(mSelectedCount);

    }

    // Redraws every row so the highlight of the toggled entry changes.
    mGridAdapter.notifyDataSetChanged();

}

//##########################################################################################

private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

  @Override

  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

      itemClick(view, position);

  }

};

//##########################################################################################

private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

  @Override

  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

      itemLongClick(view, position);

      // Returning true marks the long click as consumed.
      return true;

  }

};

//##########################################################################################

private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

@Override public void onScrollStateChanged(AbsListView view, int scrollState) {}

@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

};

//##########################################################################################

public void setFileFilter(String regexPattern) {

    mRegexFilter = regexPattern;

}

//##########################################################################################

public void setSelectionMode(boolean selectDir) {

    mLongPressMode = selectDir;

}

//##########################################################################################

public void setSortByNewest(boolean sortNew) {

    mSortByNewest = sortNew;

}

//##########################################################################################

public void setSortInverted(boolean sortDown) {

    mSortInverted = sortDown;

}

//##########################################################################################

public void setStretched(boolean streched) {

    // Uses 800 dp minimums when stretched; 0 lets the layout shrink to its content.
    if(streched) {

        int w = dip(800);

        mLayout.setMinimumWidth(w);
        mLayout.setMinimumHeight(w);

    } else {

        mLayout.setMinimumWidth(0);
        mLayout.setMinimumHeight(0);

    }

}

//##########################################################################################

public void setDividers(boolean visible) {

    if(visible) {

        mDividerTop.setVisibility(View.VISIBLE);
        mDividerBtm.setVisibility(View.VISIBLE);

    } else {

        mDividerTop.setVisibility(View.GONE);
        mDividerBtm.setVisibility(View.GONE);

    }

}

//##########################################################################################

public void setSelectorTitle(String title) {

    mBaseTitle = title;

}

//##########################################################################################

private void setTitle() {

    // Checks run in priority order: no directory, active selection, base directory, storage roots,
    // then the last path name.
    if (mDir == null) {

        mTitle = mBaseTitle;
        return;

    }

//  displays currently selected count

    if (mSelectedCount > 0) {

        mTitle = mContext.getString(R.string.selector_selected) + " " + mSelectedCount;
        return;

    }

//  or currently displayed directory

    if (mDir.equals(mBaseDir)) {

        mTitle = mBaseTitle;
        return;

    }

    // indexOf gives -1 for any directory that is not a storage root, which falls through to the
    // directory name.
    int volNum = mStgDirs.indexOf(mDir);

    if(volNum > 0) {

        mTitle = mContext.getString(R.string.selector_sdcard);
        return;

    }

    if(volNum == 0) {

        mTitle = mContext.getString(R.string.selector_primary);
        return;

    }

    mTitle = LibFile.nameOnly(mDir);

}

//##########################################################################################

public String getTitle() {

    return mTitle;

}

//##########################################################################################

public String getAuthority() {

    return AUTHORITY;

}

//##########################################################################################

public void setBaseDir(String baseDir) {

    mBaseDir = baseDir;

}

//##########################################################################################

public void setStartingDir(String dir) {

    mDir = dir;

}

//##########################################################################################

public String getCurrentDir() {

    return mDir;

}

//##########################################################################################

public Uri getCurrentDirUri() {

    // Needs a current directory: with mDir null, new File(null) throws NullPointerException.
    // FileProvider throws IllegalArgumentException for a path outside its configured roots.
    return FileProvider.getUriForFile(mContext, AUTHORITY, new File(mDir));

}

//##########################################################################################

public int getCurrentDirItemCount() {

    return mItemList.size();

}

//##########################################################################################

public ArrayList<Uri> getSelectedUris() {

    ArrayList<Uri> selectedUris = new ArrayList<>();

    // Follows grid order; volume entries are never checked, so only file or directory URIs appear.
    for(FileData fileData : mItemList) {

        if(fileData.checked) {

            selectedUris.add(fileData.uri);

        }

    }

    return selectedUris;

}

//##########################################################################################

public ArrayList<FileData> getSelectedItems() {

    ArrayList<FileData> selectedItems = new ArrayList<>();

    for(FileData fileData : mItemList) {

        if(fileData.checked) {

            selectedItems.add(fileData);

        }

    }

    return selectedItems;

}

//##########################################################################################

public void clearList() {

    // mDir becomes null so the next loadList shows the volume list.
    mItemList.clear();
    mGridAdapter.notifyDataSetChanged();

    mDir = null;

}

//##########################################################################################

// load the volume list or the file list of current directory

public void loadList() {

    // A null directory means the volume list is the level to show.
    if(mDir == null) {

        loadVolumeList();
        return;

    }

    // When the permission check fails, nothing is cleared or listed.
    if(!LibFile.checkStoragePermissions(mContext, mDir, RELOAD_REQUEST_CODE)) {return;}

//  verify that directory still exists

    File file = new File(mDir);

    // A directory that has vanished sends the user back to the volume list instead of an empty
    // listing.
    if(!file.exists()) {

        mDir = null;

        loadVolumeList();

        return;

    }

    // Reset so the worker below runs its loop; back sets it again to end loops early.
    LibFile.stopLoading = false;
    // Captured by the worker and returned in Message.arg1. A load at generation 3 overtaken by one
    // at 4 sends a reply with arg1 3, which the handler drops.
    final int generation = ++mLoadGeneration;
    mSelectedCount = 0;
    // The list is emptied on the main thread before the worker starts, and the grid is told at
    // once so stale rows disappear.
    mItemList.clear();

    setTitle();

    mGridView.setNumColumns(3);
    mGridAdapter.notifyDataSetChanged();

    // The spinner stays visible until the handler receives message 1 or 2.
    mProgress.setVisibility(View.VISIBLE);

    if(mDirChangedListener != null) {

        mDirChangedListener.onDirChanged(CustomFileSelector.this, mDir);

    }

    if(mSelectedChangedListener != null) {

        mSelectedChangedListener.onSelectedChanged(mSelectedCount);

    }

//  create global directory thumbnail icon

    Drawable dirDr = ContextCompat.getDrawable(mContext, R.drawable.ic_list_folder);

//  create global file thumbnail icon

    Drawable fileDr = ContextCompat.getDrawable(mContext, R.drawable.ic_list_file);

//##########################################################################################

//  run lister on separate thread

    final LoadFileListHandler handler = new LoadFileListHandler(this);

    // The worker keeps the directory it was started for, as navigation changes mDir meanwhile.
    final String dir = mDir;

    // Only listing and sorting happen off the main thread; LoadFileListHandler fills mItemList on
    // the main looper.
    new Thread() {

@Override

public void run() {

//  get file list for current directory

    File[] files = new File(dir).listFiles();

//  leave if directory can't be listed

    if (files == null) {

        // Message 2 only hides the spinner and leaves the list empty; listFiles returns null when
        // the path is not a readable directory.
        Message.obtain(handler, 2, generation, 0).sendToTarget();

        return;

    }

//  build virtual item list

    FileData[] fileList = new FileData[files.length];

    // Stops early once stopLoading is set; unfilled slots stay null and are removed below.
    for (int filePos = 0; !LibFile.stopLoading && (filePos < files.length); filePos++) {

        try {

            FileData fileData = new FileData();

            fileData.name = files[filePos].getName();
            fileData.size = files[filePos].length();
            fileData.time = files[filePos].lastModified();
            fileData.path = dir + File.separator + fileData.name;
            // getUriForFile throws for paths outside the provider's roots; the catch then skips
            // only that entry and leaves its slot null.
            fileData.uri = FileProvider.getUriForFile(mContext, getAuthority(), new File(fileData.path));

            if (files[filePos].isDirectory()) {

                fileData.type = "d";
                // All directories share one folder Drawable, and every file starts with one shared
                // file Drawable until loadThumbs replaces its own.
                fileData.thumbnail = dirDr;

//      no more information for directories

            } else {

                fileData.type = "-";
                fileData.thumbnail = fileDr;
                fileData.info = LibFile.readableSize(fileData.size);

            }

            fileList[filePos] = fileData;

        } catch (Exception ignore) {

        }

    }

//  drop entries that were not built

    List<FileData> builtList = new ArrayList<>(Arrays.asList(fileList));
    // removeAll with a singleton null removes every null slot, so [a, null, b] becomes [a, b].
    builtList.removeAll(Collections.singleton(null));
    fileList = builtList.toArray(new FileData[0]);

//  sort virtual list by last modified time descending

    if(mSortByNewest) {

        Arrays.sort(fileList, new Comparator<FileData>() {

@Override

public int compare(final FileData fa, final FileData fb) {

    // Newest first: comparing fb before fa puts larger modification times first.
    return Long.compare(fb.time, fa.time);

}

});

//  sort virtual list by name descending

    } else if(mSortInverted) {

        Arrays.sort(fileList, new Comparator<FileData>() {

@Override

public int compare(final FileData fa, final FileData fb) {

    // Names from Z to A, ignoring case.
    return fb.name.compareToIgnoreCase(fa.name);

}

});

//  sort virtual list by name ascending (the default)

    } else  {

        Arrays.sort(fileList, new Comparator<FileData>() {

@Override

public int compare(final FileData fa, final FileData fb) {

    // Names from A to Z ignoring case, so "apple" sorts before "Banana".
    return fa.name.compareToIgnoreCase(fb.name);

}

});

    }

//  sort virtual list by type (directories first)

    Arrays.sort(fileList, new Comparator<FileData>() {

@Override

public int compare(final FileData fa, final FileData fb) {

    // The reversed comparison puts "d" before "-", so directories come first. Arrays.sort on
    // objects is stable, so the name or time order from the earlier sort is kept inside each
    // group.
    return fb.type.compareToIgnoreCase(fa.type);

}

});

//  return the virtual item list

    Message.obtain(handler, 1, generation, 0, fileList).sendToTarget();

}

}.start();

}

//##########################################################################################

private static class LoadFileListHandler extends Handler {

    private final CustomFileSelector selector;

    LoadFileListHandler(CustomFileSelector itemSelector) {

        // Bound to the main looper so handleMessage can touch views and mItemList on the UI
        // thread.
        super(Looper.getMainLooper());
        this.selector = itemSelector;

    }

@Override

public void handleMessage(Message msg) {

    // Results of a listing that a newer load has replaced are ignored.
    if (msg.arg1 != selector.mLoadGeneration) {return;}

    if (msg.what == 1) {

        // A what of 1 carries the sorted array in obj.
        FileData[] fileData = (FileData[]) msg.obj;

        if (selector.mRegexFilter != null) {

            for (FileData file : fileData) {

                // Directories always pass so browsing can go on. A file passes only if its whole
                // lower-cased path matches: the pattern .*\.pdf keeps /a/B.PDF because it is
                // tested as /a/b.pdf.
                if (file.type.equals("d") || file.path.toLowerCase().matches(selector.mRegexFilter)) {

                    selector.mItemList.add(file);

                }

            }

        } else selector.mItemList.addAll(Arrays.asList(fileData));

        selector.mGridAdapter.notifyDataSetChanged();

        selector.mProgress.setVisibility(View.GONE);

        if(selector.mLoadListCompletedListener != null) {

            // Reports the count after filtering.
            selector.mLoadListCompletedListener.onLoadListCompleted(selector.mItemList.size());

        }

        // Thumbnails are fetched only once the final list is in place, since the thumbnail thread
        // walks mItemList by position.
        if (!selector.mItemList.isEmpty()) {

            selector.loadThumbs();

        }

    }

    if (msg.what == 2) {

        selector.mProgress.setVisibility(View.GONE);

    }

}

}

//##########################################################################################

private void loadThumbs() {

//  runs on a separate thread

    final LoadThumbsHandler handler = new LoadThumbsHandler(this);

    new Thread() {

@Override

public void run() {

    PackageManager packageManager = mContext.getPackageManager();

    // Walks mItemList by index from the worker thread and ends early when stopLoading is set; an
    // exception on one entry skips only that entry.
    for (int position = 0; !LibFile.stopLoading && (position < mItemList.size()); position++) {

        try {

        FileData fileData = mItemList.get(position);

//  skip directories

        if (fileData.type.equals("d")) {continue;}

//  find known file type based on file extension

        int extPos = fileData.path.lastIndexOf('.');

        // The dot is searched in the full path; no dot at all, or one only at index 0, skips the
        // entry.
        if(extPos <= 0) {continue;}

        // The extension keeps its dot: /d/Photo.JPG gives .jpg, which the contains test below
        // finds in the image list.
        String fileExt = fileData.path.substring(extPos).toLowerCase(Locale.getDefault());

        if(".png.gif.jpg.jpeg.bmp.webp".contains(fileExt)) {

            // On failure these loaders return the current thumbnail, so the generic icon stays.
            fileData.thumbnail = loadThumbnail(fileData, true);

        } else if(".mp4.mpg.mpeg.3gp.mov".contains(fileExt)) {

            fileData.thumbnail = loadVidThumbnail(fileData, true);

        } else {

//  find and display app icon for all other file types

            fileData.thumbnail = findIcon(packageManager, fileData);

        }

//  update the grid

        Message.obtain(handler, 0).sendToTarget();

        } catch (Exception ignore) {

        }

    }

//  update again, final

        Message.obtain(handler, 1).sendToTarget();

}

}.start();

}

//##########################################################################################

private static class LoadThumbsHandler extends Handler {

    private final CustomFileSelector selector;

//##########################################################################################

    LoadThumbsHandler(CustomFileSelector itemSelector) {

        super(Looper.getMainLooper());
        this.selector = itemSelector;

    }

//##########################################################################################

@Override public void handleMessage(Message msg) {

    // Each what-0 message redraws the grid, so thumbnails appear as they arrive.
    if (msg.what == 0) {

        selector.mGridAdapter.notifyDataSetChanged();

    }

}

//##########################################################################################

}

//##########################################################################################

private Drawable loadThumbnail(FileData fileData, boolean mini) {

//  full path name

    Bitmap bitmap = LibFile.getThumbnail(mContext, fileData.path, 128,  true, mFixOrientation);

    // LibFile.getThumbnail is asked for 128 px using the orientation setting; a null result keeps
    // the existing icon.
    if(bitmap == null) {return fileData.thumbnail;}

    return new BitmapDrawable(getResources(), bitmap);

}

//##########################################################################################

private Drawable loadVidThumbnail(FileData fileData, boolean mini) {

    // mini selects the smaller MICRO_KIND thumbnail; loadThumbs always passes true.
    int size = mini ? MediaStore.Video.Thumbnails.MICRO_KIND : MediaStore.Video.Thumbnails.MINI_KIND;

    Bitmap thumb = ThumbnailUtils.createVideoThumbnail(fileData.path, size);

    if(thumb == null) {return fileData.thumbnail;}

    Drawable dr = new BitmapDrawable(getResources(), thumb);
    Drawable pr = getResources().getDrawable(R.drawable.img_overlay_small);

    // LayerDrawable draws later layers on top, so the overlay image sits over the video frame.
    return new LayerDrawable(new Drawable[] {dr, pr});

}

//##########################################################################################

private Drawable findIcon(PackageManager packageManager, FileData fileData) {

//  find and display app icon for file

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    // Takes the text after the last dot. A name without a dot has lastIndexOf -1, so the whole
    // name is looked up: README gives README.
    String ext = fileData.name.substring(fileData.name.lastIndexOf(".") + 1);
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

    // Without a known MIME type, the intent is resolved from the URI alone.
    if ((type == null) || type.isEmpty()) {

        intent.setData(fileData.uri);

    } else intent.setDataAndType(fileData.uri, type);

    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);

    // The first resolved activity's icon is used; with none, the generic thumbnail stays.
    if (activities.size() > 0) {

        ResolveInfo resolveInfo = activities.get(0);
        return resolveInfo.loadIcon(packageManager);

    } else {

        return fileData.thumbnail;

    }

}

//##########################################################################################

private boolean queryActivity(FileData fileData) {

//  open the file with a matching viewer if one exists

    Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

    String ext = fileData.name.substring(fileData.name.lastIndexOf(".") + 1);
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

    if ((type == null) || type.isEmpty()) {

        intent.setData(fileData.uri);

    } else intent.setDataAndType(fileData.uri, type);

    PackageManager packageManager = mContext.getPackageManager();

    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);

    // The activity is started only when at least one match exists, which avoids
    // ActivityNotFoundException.
    boolean isIntentSafe = activities.size() > 0;

    if(isIntentSafe) {

        mContext.startActivity(intent);

    }

    return isIntentSafe;

}

//##########################################################################################

private ArrayList<Integer> getCheckedItemPositions() {

    // Collects indexes into mItemList in ascending order.
    int pos = 0;
    ArrayList<Integer> checkedPositions = new ArrayList<>();

    for(FileData item : mItemList) {

        if (item.checked) {

            checkedPositions.add(pos);

        }

        pos++;

    }

    return checkedPositions;

}

//##########################################################################################

public void selectAll() {

    if (mItemList.size() == 0) {return;}
    // Nothing in the volume list is selectable, which is detected by its first entry.
    if (mItemList.get(0).volume) {return;}

    // Recounted from zero so entries already checked are not counted twice.
    mSelectedCount = 0;

    for (FileData fileData : mItemList) {

        // Outside selection mode directories stay unchecked, matching itemLongClick.
        if (!mLongPressMode && fileData.type.equals("d")) {continue;}

        fileData.checked = true;
        mSelectedCount++;

    }

    setTitle();

    if(mSelectedChangedListener != null) {

        mSelectedChangedListener.onSelectedChanged(mSelectedCount);

    }

    mGridAdapter.notifyDataSetChanged();

}

//##########################################################################################

public void deselectAll() {

    if (mItemList.size() == 0) {return;}
    if (mItemList.get(0).volume) {return;}

    mSelectedCount = 0;

    for (FileData fileData : mItemList) {

        fileData.checked = false;

    }

    setTitle();

    if(mSelectedChangedListener != null) {

        mSelectedChangedListener.onSelectedChanged(mSelectedCount);

    }

    mGridAdapter.notifyDataSetChanged();

}

//##########################################################################################

private void loadVolumeList() {

//  virtual volume list

    mDir = null;
    // Bumping the generation makes any file listing still running drop its result when it arrives.
    mLoadGeneration++;

    mSelectedCount = 0;

    setTitle();

    mProgress.setVisibility(View.VISIBLE);

    mItemList.clear();

    // Two columns for the taller volume tiles.
    mGridView.setNumColumns(2);

    if(mDirChangedListener != null) {

        // Listeners receive null as the directory for the volume list.
        mDirChangedListener.onDirChanged(CustomFileSelector.this, mDir);

    }

    final LoadVolumeListHandler handler = new LoadVolumeListHandler(this);

    new Thread() {

@Override
public void run() {

    for (VolumeItem volume : LibUtil.getVolumeInfo(mContext, false)) {

        // USB volumes are left out of the list.
        if (volume.isUsb) {continue;}

        FileData fileData = new FileData();

        fileData.volume = true;
        fileData.primary = volume.isPrimary;
        fileData.path = volume.path;

        fileData.name = volume.name;

        fileData.size = volume.totalSize;
        fileData.free = volume.freeSpace;

        // Info reads as the readable total, " / ", the readable free space, then " free"; a size
        // of zero or less gives "n/a".
        fileData.info = (fileData.size > 0)
                ?      LibFile.readableSize(fileData.size) + " / " + LibFile.readableSize(fileData.free) + " free"
                :      (volume.isUsb) ? mContext.getString(R.string.selector_usb)
                :      "n/a";

        // The first match wins: id "Root", then primary, then USB, and the removable icon
        // otherwise.
        fileData.thumbnail
                = "Root".equals(volume.id) ? mContext.getDrawable(R.drawable.ic_home_root)
                : volume.isPrimary ? mContext.getDrawable(R.drawable.ic_home_primary)
                : volume.isUsb ? mContext.getDrawable(R.drawable.ic_home_usb)
                : mContext.getDrawable(R.drawable.ic_home_removable);

        // Each volume is posted as soon as it is built, so tiles appear one at a time.
        Message.obtain(handler, 0, fileData).sendToTarget();

    }

    // Message 1 ends the load: the spinner is hidden and the count is reported.
    Message.obtain(handler, 1, "done").sendToTarget();

}
}.start();

}

//##########################################################################################

private static class LoadVolumeListHandler extends Handler {

private final CustomFileSelector selector;

LoadVolumeListHandler(CustomFileSelector itemSelector) {

    super(Looper.getMainLooper());
    this.selector = itemSelector;

}

@Override
public void handleMessage(Message msg) {

    // Runs on the main looper and appends one volume tile per message.
    if(msg.what == 0) {

        FileData file = (FileData) msg.obj;

        selector.mItemList.add(file);

        selector.mGridAdapter.notifyDataSetChanged();

    }

    if(msg.what == 1) {

        selector.mProgress.setVisibility(View.GONE);

        selector.mGridAdapter.notifyDataSetChanged();

        if(selector.mLoadListCompletedListener != null) {

            selector.mLoadListCompletedListener.onLoadListCompleted(selector.mItemList.size());

        }

    }

}

}

//##########################################################################################

}
