/*
 * Shows a scrollable list of facts about the device's default display in four cards: full screen
 * size, the usable content area with system bar heights, pixel density, and other properties such
 * as aspect ratio, refresh rate, HDR types and orientation. initialize() sets up the host
 * activity's chrome and the RecyclerView, builds a ScreenInfo, then calls loadList(). loadList()
 * clears the shared item list, attaches a fresh adapter and runs an AsyncTask. That task's
 * background step refreshes ScreenInfo and publishes one RecyclerItem per card, which the UI
 * thread appends to the list. A configuration change repeats loadList(), and items from an earlier
 * run are dropped by comparing adapters.
 */
package scd.atools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FragmentScreenInfo extends Fragment {
    private ActivityMain activityMain;
    private View mRootView;
    /**
     * Formats with at most two fraction digits and drops trailing zeros; the fixed US symbols keep
     * a dot as separator whatever the device locale, so 411.4285 prints as "411.43" and 360.0 as
     * "360".
     */
    private DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));

    /**
     * Holds the measured values that doInBackground reads right after calling updateInfo();
     * created in initialize().
     */
    private ScreenInfo si;
    private RecyclerView mRecyclerView;
    /**
     * The one list instance handed to every adapter loadList() creates; it is cleared, not
     * replaced, on each reload.
     */
    private List<RecyclerItem> mItemList;
    /**
     * The adapter currently attached; running tasks compare against it to tell whether they are
     * still current.
     */
    private RecyclerAdapterScreeninfo mRecyclerAdapter;

    public static FragmentScreenInfo newInstance() {
        FragmentScreenInfo fragment = new FragmentScreenInfo();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast means this fragment can only be hosted by ActivityMain; any other activity
        // throws ClassCastException here.
        activityMain = (ActivityMain) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false so the fragment manager, not the inflater, adds the
        // view to the container.
        mRootView = inflater.inflate(R.layout.fragment_list, container, false);

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here rather than in onCreateView because initialize() needs both mRootView and the
        // attached activityMain.
        initialize();

        // We do not have options menu
        setHasOptionsMenu(false);
    }

    /**
     * Must run after onCreateView, since every view lookup below goes through mRootView.
     */
    public void initialize() {
        activityMain.expandToolbar();
        activityMain.hideSearchbox();
        activityMain.collapseFabMenu();
        activityMain.hideFabMenu();
        activityMain.hideFabSingle();
        activityMain.hideBottomBar();

        activityMain.allowToolbarScroll(true);

        // Set page title
        String title = rString(R.string.at_si_title);
        setTitle(title);

        // Prepare recyclerlist
        mItemList = new ArrayList<>();

        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recyclerView);

        // Create new LinearLayoutManager and set orientation
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activityMain);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // Set the layout manager of recycler view
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // Add margins to RecyclerItems
        int pixelsBetween = dipToPix(4);
        // Spacing is given in dip and converted, so at density 2.0 items sit 8 px apart with 16 px
        // at the edges.
        int edgePadding = dipToPix(8);
        mRecyclerView.addItemDecoration(new RecyclerViewItemDecoration(pixelsBetween, edgePadding));

        // The scroller is bound to the list in both directions: it holds the RecyclerView, and the
        // RecyclerView reports its scrolls to the scroller's listener.
        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) mRootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

        // Set up swiperefreshlayout
        SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipeRefreshLayout);
        // Disabled because the list is only rebuilt from initialize() and on configuration
        // changes, not by pulling down.
        mSwipeRefreshLayout.setEnabled(false);

        // Prepare list
        si = new ScreenInfo(activityMain);

        // ScreenInfo's constructor already took one reading; loadList() takes a fresh one on a
        // background thread before any card is shown.
        loadList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Orientation and window size can change here, so the whole list is rebuilt from a new
        // reading rather than patched.
        super.onConfigurationChanged(newConfig);

        int newOrientation = newConfig.orientation;

        // Reload updated list
        loadList();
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
        // Call through to super class
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Call through to super class
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Each call starts a new task; earlier tasks keep running, but their items are discarded in
     * onProgressUpdate because the adapter they captured is no longer mRecyclerAdapter.
     */
    private void loadList() {
        // Clear old entries from list
        mItemList.clear();

        // Create new adapter
        mRecyclerAdapter = new RecyclerAdapterScreeninfo(mItemList);

        // Set on click listener
        mRecyclerAdapter.setOnItemClickListener(recyclerItemClickListener);

        // Set adapter to recyclerview
        mRecyclerView.setAdapter(mRecyclerAdapter);


        // Captured so each task remembers which adapter was current when it started.
        final RecyclerAdapterScreeninfo taskAdapter = mRecyclerAdapter;
        final AsyncTask<Void, RecyclerItem, String> at = new AsyncTask<Void, RecyclerItem, String>() {
            @Override
            protected void onPreExecute() {
                if (! isAdded()) return;
            }

            @Override
            protected String doInBackground(Void... unused) {
                // Runs off the UI thread; the values in si are overwritten here and read straight
                // after to build the labels.
                si.updateInfo();

                // One value per line, e.g. 1080 px, 1920 px, 360 dip, 640 dip for a 1080 x 1920
                // screen at density 3.0.
                String label1 = si.screenWidth_px + " px\n"
                              + si.screenHeight_px + " px\n"
                              + df.format(si.screenWidth_dip) + " dip\n"
                              + df.format(si.screenHeight_dip) + " dip";
                RecyclerItem item1 = new RecyclerItem(null,
                        rString(R.string.at_si_categ1), rString(R.string.at_si_label1), label1);
                // Publishing per card lets each card appear as soon as it is built instead of
                // after all four.
                publishProgress(item1);

                // Content height is the screen height minus the status bar only, so 1920 px with a
                // 72 px status bar shows 1848 px; the navigation bar height is listed on its own
                // line.
                String label2 = si.contentWidth_px + " px\n"
                              + si.contentHeight_px + " px\n"
                              + df.format(si.contentWidth_dip) + " dip\n"
                              + df.format(si.contentHeight_dip) + " dip\n"
                              + si.statusbarHeight_px + " px\n"
                              + si.navigationbarHeight_px + " px";
                RecyclerItem item2 = new RecyclerItem(null,
                        rString(R.string.at_si_categ2), rString(R.string.at_si_label2), label2);
                publishProgress(item2);

                String label3 = df.format(si.densityRealX_dpi) + " dpi\n"
                              + df.format(si.densityRealY_dpi) + " dpi\n"
                              + si.densityGroup_dpi + " dpi\n"
                              + si.densityClass + "\n";
                RecyclerItem item3 = new RecyclerItem(null,
                        rString(R.string.at_si_categ3), rString(R.string.at_si_label3), label3);
                publishProgress(item3);

                // The ratio is already reduced and ordered long side first, so a 1080 x 1920
                // screen reads "16 : 9".
                String label4 = si.aspectRatio.x + " : " + si.aspectRatio.y + "\n"
                              + df.format(si.refreshRate_fps) + " fps\n"
                              + si.hdrSupport + "\n"
                              + si.pixelFormat + "\n"
                              + si.displayName + "\n"
                              + si.displayId + "\n"
                              + si.defaultOrientation + "\n"
                              + si.currentOrientation;
                RecyclerItem item4 = new RecyclerItem(null,
                        rString(R.string.at_si_categ4), rString(R.string.at_si_label4), label4);
                publishProgress(item4);

                // This string also serves as the success marker that onPostExecute compares
                // against.
                return rString(R.string.done);
            }

            @Override
            protected void onProgressUpdate(RecyclerItem... recoveryItem) {
                // Updates arriving after the fragment is detached are dropped, not added to the
                // list. Updates from a task whose adapter has been replaced by a reload are dropped
                // too.
                if (! isAdded() || taskAdapter != mRecyclerAdapter) return;

                // publishProgress is called with one item at a time, so only the first element is
                // read.
                RecyclerItem item = recoveryItem[0];
                mItemList.add(item);

                // Inform adapter, that data has changed
                mRecyclerAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onPostExecute(String result) {
                if (! isAdded()) return;

                // Inform adapter, that data has changed
                mRecyclerAdapter.notifyDataSetChanged();

                // Any result other than the done string is shown to the user as a message under
                // the page title.
                if (! result.equals(rString(R.string.done))) {
                    Utils.showMessage(activityMain, result, rString(R.string.at_si_title));
                    return;
                }
            }
        };

        try {
            // Exceptions from starting the task are swallowed, in which case the list stays empty.
            at.execute();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clicks on cards are accepted but do nothing.
     */
    protected RecyclerAdapterScreeninfo.OnItemClickListener recyclerItemClickListener = new RecyclerAdapterScreeninfo.OnItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
        }
    };

    /**
     * Returns null once the fragment is no longer added, instead of reading resources through a
     * detached fragment.
     */
    private String rString(int id) {
        if (! isAdded()) return null;

        return activityMain.getResources().getString(id);
    }

    /**
     * applyDimension multiplies by the display density and the cast truncates, so 4 dip at density
     * 2.625 gives 10.5 and returns 10 px.
     */
    public int dipToPix(int dip) {
        DisplayMetrics r = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r);
    }

    /**
     * An inner class so it can reach the fragment's getResources() and activityMain; its public
     * fields are all refreshed together by updateInfo().
     */
    public class ScreenInfo {
        private Display display;
        private DisplayMetrics metrics;

        private WindowManager wm;

        public int screenWidth_px;
        public int screenHeight_px;
        public double screenWidth_dip;
        public double screenHeight_dip;

        public int contentWidth_px;
        public int contentHeight_px;
        public double contentWidth_dip;
        public double contentHeight_dip;

        public double densityRealX_dpi;
        public double densityRealY_dpi;
        public int densityGroup_dpi;
        public String densityClass;

        public Point aspectRatio;

        public int statusbarHeight_px;
        public int navigationbarHeight_px;

        public double refreshRate_fps;

        public String hdrSupport;
        public String pixelFormat;

        public String displayName;
        public String displayId;
        public String defaultOrientation;
        public String currentOrientation;

        public double physicalWidth_in;
        public double physicalHeight_in;
        public double diagonal_in;

        public ScreenInfo(Context context) {
            // Only the WindowManager is kept; the display and its metrics are fetched again on
            // every update.
            wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            updateInfo();
        }

        public void updateInfo() {
            metrics = new DisplayMetrics();
            display = wm.getDefaultDisplay();
            // getRealMetrics reports the full physical screen, including the areas covered by
            // system bars.
            display.getRealMetrics(metrics);

            densityRealX_dpi = metrics.xdpi;
            densityRealY_dpi = metrics.ydpi;
            densityGroup_dpi = metrics.densityDpi;
            densityClass = getDensityClass(densityGroup_dpi);

            screenWidth_px = metrics.widthPixels;
            screenHeight_px = metrics.heightPixels;
            // density is a float scale factor, so 1080 px at density 3.0 gives 360.0 dip.
            screenWidth_dip = (screenWidth_px / metrics.density);
            screenHeight_dip = (screenHeight_px / metrics.density);

            statusbarHeight_px = getStatusBarHeight();
            navigationbarHeight_px = getNavigationBarHeight();

            contentWidth_px = screenWidth_px;
            contentHeight_px = screenHeight_px - statusbarHeight_px;
            contentWidth_dip = (contentWidth_px / metrics.density);
            contentHeight_dip = (contentHeight_px / metrics.density);

            aspectRatio = getAspectRatio(screenWidth_px, screenHeight_px);

            refreshRate_fps = display.getRefreshRate();

            hdrSupport = getHdrTypes(display);
            pixelFormat = getPixelFormat(display);

            displayName = display.getName();
            // Display id 0 is shown as "Default", any other id as its number.
            displayId = (display.getDisplayId() == 0 ? "Default" : display.getDisplayId() + "");

            defaultOrientation = getDefaultOrientation(display);
            // Read from the activity's current configuration, so it follows the present window
            // orientation.
            currentOrientation = (activityMain.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                    "Landscape" : "Portrait");


            // Calculate screen size
            physicalWidth_in = metrics.widthPixels / (densityRealX_dpi > 0 ? densityRealX_dpi : densityGroup_dpi);
            // Like the width above, pixels are divided by the measured dpi, falling back to the
            // density bucket when the measured value is zero or less; e.g. 1080 and 1920 px at 400
            // dpi give 2.7 by 4.8 inches and a diagonal of about 5.51.
            physicalHeight_in = metrics.heightPixels / (densityRealY_dpi > 0 ? densityRealY_dpi : densityGroup_dpi);
            diagonal_in = Math.sqrt(Math.pow(physicalWidth_in, 2) + Math.pow(physicalHeight_in, 2));
        }

        private int getGCD(int a, int b) {
            // Euclid's algorithm by recursion: gcd(1080, 1920) becomes gcd(1920, 1080), gcd(1080,
            // 840), gcd(840, 240), gcd(240, 120), gcd(120, 0) and returns 120.
            return (b != 0 ? getGCD(b, a%b) : a);
        }

        private Point getAspectRatio(int a, int b) {
            int c = getGCD(a, b);

            // Both sides are divided by their gcd and the larger goes first, so 1080 x 1920 and
            // 1920 x 1080 both give 16 and 9.
            return (a > b ? new Point(a/c, b/c) : new Point(b/c, a/c));
        }

        private int getStatusBarHeight() {
            int result = 0;

            try {
                // Looks up the platform's own dimension by name; an id of 0 means it was not
                // found, which leaves the height at 0.
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    result = getResources().getDimensionPixelSize(resourceId);
                }
            }
            catch (Exception ignored) {
            }

            return result;
        }

        private int getNavigationBarHeight() {
            int result = 0;

            try {
                // Same name-based lookup as the status bar, giving 0 when the dimension is absent
                // or the lookup throws.
                int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    result = getResources().getDimensionPixelSize(resourceId);
                }
            }
            catch (Exception ignored) {
            }

            return result;
        }

        private String getDensityClass(int dpi) {
            String densityClass = "unknown";

            // Only exact bucket values map to a name, so a device at 420 or 560 dpi shows
            // "unknown".
            switch (dpi) {
                case 120:
                    densityClass = "ldpi";
                    break;

                case 160:
                    densityClass = "mdpi";
                    break;

                case 213:
                    densityClass = "tvdpi";
                    break;

                case 240:
                    densityClass = "hdpi";
                    break;

                case 320:
                    densityClass = "xhdpi";
                    break;

                case 480:
                    densityClass = "xxhdpi";
                    break;

                case 640:
                    densityClass = "xxxhdpi";
                    break;
            }

            return densityClass;
        }

        private String getHdrTypes(Display display) {
            String hdrTypes = "";

            // HDR capabilities are only queried from Android N on; older versions end with an
            // empty string and report "No".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int[] availableHdrTypes = display.getHdrCapabilities().getSupportedHdrTypes();

                if (availableHdrTypes != null && availableHdrTypes.length > 0) {
                    for (int type : availableHdrTypes) {
                        switch (type) {
                            case Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION:
                                // Each type is prefixed with a comma and space, which substring(2)
                                // strips from the front at the end; HDR10 plus HLG builds ",
                                // HDR10, HLG" and returns "HDR10, HLG". Types not listed here are
                                // skipped.
                                hdrTypes += ", HDR DV";
                                break;

                            case Display.HdrCapabilities.HDR_TYPE_HDR10:
                                hdrTypes += ", HDR10";
                                break;

                            case Display.HdrCapabilities.HDR_TYPE_HLG:
                                hdrTypes += ", HLG";
                                break;
                        }
                    }
                }
            }

            return (hdrTypes.isEmpty() ? "No" : hdrTypes.substring(2));
        }

        private String getPixelFormat(Display display) {
            String pixelFormat;

            // Only the listed PixelFormat constants get their own name; any other value falls to
            // the default branch.
            switch (display.getPixelFormat()) {
                case PixelFormat.UNKNOWN:
                    pixelFormat = "unknown";
                    break;

                case PixelFormat.RGBA_8888:
                    pixelFormat = "RGBA_8888";
                    break;

                case PixelFormat.RGBX_8888:
                    pixelFormat = "RGBX_8888";
                    break;

                case PixelFormat.RGB_888:
                    pixelFormat = "RGB_888";
                    break;

                case PixelFormat.RGB_565:
                    pixelFormat = "RGB_565";
                    break;

                case PixelFormat.RGBA_5551:
                    pixelFormat = "RGBA_5551";
                    break;

                case PixelFormat.RGBA_4444:
                    pixelFormat = "RGBA_4444";
                    break;

                default:
                    pixelFormat = "RGBA_8888";
                    break;
            }

            return pixelFormat;
        }

        private String getDefaultOrientation(Display display) {
            String orientation = "Portrait";

            try {
                Resources res = getResources();
                Configuration config = res.getConfiguration();
                int rotation = display.getRotation();

                // Rotation is measured from the device's natural orientation, so at 0 or 180 the
                // current orientation is the natural one and at 90 or 270 it is the opposite; a
                // tablet held upright at rotation 90 reports Portrait and is therefore named
                // Landscape by default.
                switch (rotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180: {
                        orientation = (config.orientation == Configuration.ORIENTATION_LANDSCAPE ? "Landscape" : "Portrait");
                        break;
                    }

                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270: {
                        orientation = (config.orientation == Configuration.ORIENTATION_LANDSCAPE ? "Portrait" : "Landscape");
                        break;
                    }
                }
            }
            catch (Exception ignored) {
            }

            // Portrait is returned if reading the rotation or configuration throws, or if the
            // rotation matches none of the four cases.
            return orientation;
        }
    }
}
