/*
 * Collects facts about the device's default display and shows them as four cards in a scrolling
 * list. When the host activity is created, the fragment sets up the list, creates a DisplayInfo
 * reader bound to the window service, and starts a worker thread. That thread refreshes the
 * readings, formats them into DisplayItem cards and posts each card to LoadListHandler on the main
 * looper. The handler appends each card to mItemList, which the adapter reads directly, and
 * redraws the list; a final message marks the end of loading. initialize must run after mActivity
 * and mRootView are set, because every later step reads them.
 */
package scd.atools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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

import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DisplayInfoFragment extends Fragment
{
    public static final String FRAGMENT_TAG = "DISPLAY_INFO";
    public static final String ARG_INT = "ARG_INT";
    public int mArg;

    /**
     * Locale.US symbols keep the decimal separator a dot whatever the device locale; "#.##" prints
     * at most two decimals and drops trailing zeros, so 60.0 becomes "60" and 411.4285 becomes
     * "411.43".
     */
    private final DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
    private MainActivity mActivity;
    private View mRootView;
    private SharedPreferences mPrefs;
    /**
     * The same list object is handed to the adapter, so adding to it here and notifying is how
     * cards reach the screen; only the main thread adds to it, through LoadListHandler.
     */
    private List<DisplayItem> mItemList;
    private RecyclerView mRecyclerView;
    private DisplayInfoRecyclerAdapter mRecyclerAdapter;
    /**
     * Created once per initialize; the loader thread refreshes it before reading its fields.
     */
    private DisplayInfo si;

    /**
     * Stores the argument in the fragment's arguments bundle under ARG_INT, which the framework
     * restores when the fragment is recreated.
     */
    public static DisplayInfoFragment newInstance(int argument)
    {
        DisplayInfoFragment f = new DisplayInfoFragment();

        // Supply num input as an argument
        Bundle args = new Bundle();
        args.putInt(ARG_INT, argument);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_display_info, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The cast is needed for getSupportActionBar and hideBottomBar; mActivity is assigned
        // first because initialize, setTitle, rString and dipToPix all read it.
        mActivity = (MainActivity) getActivity();
        mActivity.setTitle(R.string.app_name);
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_menu);
        mActivity.hideBottomBar();
        // Read later by applyMenuItemTint, so it is set before setHasOptionsMenu asks for the
        // menu.
        mPrefs = mActivity.getSharedPreferences("AT_V2_preferences", 0);
        setHasOptionsMenu(true);
        // Runs after onCreateView, so mRootView already holds the inflated layout that initialize
        // searches for its views.
        initialize();
    }

    public void initialize()
    {
        setTitle(rString(R.string.si_title));
        mItemList = new ArrayList<>();
        mRecyclerView = mRootView.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        // Spacing is given in dip and converted by dipToPix; for example, 4 dip at density 2.625
        // is 10.5 and truncates to 10 px.
        mRecyclerView.addItemDecoration(new RecyclerViewItemDecoration(dipToPix(4), dipToPix(8)));
        final RecyclerViewFastScroller fastScroller = mRootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());
        final SwipeRefreshLayout swipeRefreshLayout = mRootView.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh is switched off, so the list is filled once per initialize.
        swipeRefreshLayout.setEnabled(false);
        // The constructor reads the display once here, and loadList's thread reads it again before
        // building the cards.
        si = new DisplayInfo(mActivity);
        loadList();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    public void setTitle(String title)
    {
        mActivity.setTitle(title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_display, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        applyMenuItemTint(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_infohelp)
        {
            showInfoHelp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only theme value 1 gets the white tint. mutate gives this icon its own drawable state, so
     * the tint does not carry over to other users of the same drawable. Any exception, such as a
     * missing item or a null icon, is swallowed, and the icon keeps its default tint.
     */
    public void applyMenuItemTint(Menu menu)
    {
        // Change menu icon tint color (action_infohelp) for the dark theme
        if (mPrefs.getInt("AT_theme", 0) == 1)
        {
            try  // For hiding exception if any
            {
                menu.findItem(R.id.action_infohelp).getIcon().mutate().setTint(Color.WHITE);
            } catch (Exception ignored)
            {
            }
        }
    }

    /**
     * A new adapter over the emptied list is attached before the thread starts, so cards appear
     * one by one as messages arrive. If the fragment is no longer attached, loading stops after
     * the list is cleared and stays empty.
     */
    private void loadList()
    {
        mItemList.clear();
        mRecyclerAdapter = new DisplayInfoRecyclerAdapter(mItemList);
        mRecyclerAdapter.setOnItemClickListener(recyclerItemClickListener);
        mRecyclerView.setAdapter(mRecyclerAdapter);
        if (!isAdded()) return;
        final LoadListHandler h = new LoadListHandler(this);
        new Thread()
        {
            @Override
            public void run()
            {
                DisplayItem di;
                // Runs on the worker thread, so all four cards below read values from this single
                // refresh.
                si.updateInfo();

                di = new DisplayItem();
                // rString returns null if the fragment detaches while this thread runs; the
                // adapter then hides that text view instead of failing.
                di.title = rString(R.string.si_categ1);
                di.labels = rString(R.string.si_label1);
                di.values = si.screenWidth_px + " px" + "\n" +
                        si.screenHeight_px + " px" + "\n" +
                        df.format(si.screenWidth_dip) + " dip" + "\n" +
                        df.format(si.screenHeight_dip) + " dip";
                // Message 0 carries one card. Messages from this thread to the same handler are
                // delivered in the order sent, so the cards always appear in the order built here.
                Message.obtain(h, 0, di).sendToTarget();

                di = new DisplayItem();
                di.title = rString(R.string.si_categ2);
                di.labels = rString(R.string.si_label2);
                di.values = si.contentWidth_px + " px" + "\n" +
                        si.contentHeight_px + " px" + "\n" +
                        df.format(si.contentWidth_dip) + " dip" + "\n" +
                        df.format(si.contentHeight_dip) + " dip" + "\n" +
                        si.statusbarHeight_px + " px" + "\n" +
                        si.navigationbarHeight_px + " px";
                Message.obtain(h, 0, di).sendToTarget();

                di = new DisplayItem();
                di.title = rString(R.string.si_categ3);
                di.labels = rString(R.string.si_label3);
                di.values = df.format(si.densityRealX_dpi) + " dpi" + "\n" +
                        df.format(si.densityRealY_dpi) + " dpi" + "\n" +
                        si.densityGroup_dpi + " dpi" + "\n" +
                        si.densityClass;
                Message.obtain(h, 0, di).sendToTarget();

                di = new DisplayItem();
                di.title = rString(R.string.si_categ4);
                di.labels = rString(R.string.si_label4);
                di.values = si.aspectRatio.x + " : " + si.aspectRatio.y + "\n" +
                        df.format(si.refreshRate_fps) + " fps" + "\n" +
                        si.hdrSupport + "\n" +
                        si.pixelFormat + "\n" +
                        si.displayName + "\n" +
                        si.displayId + "\n" +
                        si.defaultOrientation + "\n" +
                        si.currentOrientation;
                Message.obtain(h, 0, di).sendToTarget();

                // 1 marks the end of loading
                Message.obtain(h, 1, rString(R.string.done)).sendToTarget();
            }
        }.start();
    }

    /**
     * Given to every adapter built by loadList; its body is empty, so a tap on a card changes
     * nothing.
     */
    protected DisplayInfoRecyclerAdapter.OnItemClickListener recyclerItemClickListener = new DisplayInfoRecyclerAdapter.OnItemClickListener()
    {
        @Override
        public void onItemClick(View view, int position)
        {
        }
    };

    /**
     * An inner class, so its helpers can call the enclosing fragment's getResources. Its fields
     * are written by updateInfo and read by the loader thread once that call returns.
     */
    public class DisplayInfo
    {
        private WindowManager wm;
        private Display display;
        private DisplayMetrics metrics;
        private int screenWidth_px, screenHeight_px;
        private double screenWidth_dip, screenHeight_dip;
        private int contentWidth_px, contentHeight_px;
        private double contentWidth_dip, contentHeight_dip;
        private int statusbarHeight_px;
        private int navigationbarHeight_px;
        private double densityRealX_dpi;
        private double densityRealY_dpi;
        private int densityGroup_dpi;
        private String densityClass;
        private Point aspectRatio;
        private double refreshRate_fps;
        private String hdrSupport;
        private String pixelFormat;
        private String displayName;
        private String displayId;
        private String defaultOrientation;
        private String currentOrientation;
        private double physicalWidth_in, physicalHeight_in;
        private double diagonal_in;

        /**
         * The Context is used only to fetch the window service; the updateInfo call fills every
         * field right away.
         */
        public DisplayInfo(Context context)
        {
            wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            updateInfo();
        }

        public void updateInfo()
        {
            // A new DisplayMetrics is made on each refresh. getRealMetrics reports the full
            // display size, including system bar areas.
            metrics = new DisplayMetrics();
            display = wm.getDefaultDisplay();
            display.getRealMetrics(metrics);
            densityRealX_dpi = metrics.xdpi;
            densityRealY_dpi = metrics.ydpi;
            densityGroup_dpi = metrics.densityDpi;
            densityClass = getDensityClass(densityGroup_dpi);
            screenWidth_px = metrics.widthPixels;
            screenHeight_px = metrics.heightPixels;
            // density is a float scale, so the division is floating point: 1080 px at density
            // 2.625 gives 411.43 dip.
            screenWidth_dip = screenWidth_px / metrics.density;
            screenHeight_dip = screenHeight_px / metrics.density;
            statusbarHeight_px = getStatusBarHeight();
            navigationbarHeight_px = getNavigationBarHeight();
            contentWidth_px = screenWidth_px;
            // Only the status bar is taken off the height, while the width is kept; for example,
            // 2400 − 63 = 2337 px.
            contentHeight_px = screenHeight_px - statusbarHeight_px;
            contentWidth_dip = contentWidth_px / metrics.density;
            contentHeight_dip = contentHeight_px / metrics.density;
            aspectRatio = getAspectRatio(screenWidth_px, screenHeight_px);
            refreshRate_fps = display.getRefreshRate();
            hdrSupport = getHdrTypes(display);
            pixelFormat = getPixelFormat(display);
            displayName = display.getName();
            int id = display.getDisplayId();
            // Display 0 is shown as "Default" and any other ID as its number.
            displayId = id == 0 ? "Default" : "" + id;
            defaultOrientation = getDefaultOrientation(display);
            currentOrientation = getCurrentOrientation();
            // Inches are pixels divided by dots per inch, using densityGroup_dpi when the real dpi
            // is not positive. For example, 1080 / 400 = 2.7 in wide and 2400 / 400 = 6.0 in high,
            // so the diagonal is √(7.29 + 36) ≈ 6.58 in.
            double w = (metrics.widthPixels / (densityRealX_dpi > 0.0 ? densityRealX_dpi : densityGroup_dpi));
            double h = (metrics.heightPixels / (densityRealY_dpi > 0.0 ? densityRealY_dpi : densityGroup_dpi));
            physicalWidth_in = w;
            physicalHeight_in = h;
            diagonal_in = Math.sqrt(Math.pow(physicalWidth_in, 2.0) + Math.pow(physicalHeight_in, 2.0));
        }

        /**
         * Euclid's algorithm by recursion: (1080, 2400) → (2400, 1080) → (1080, 240) → (240, 120)
         * → (120, 0) → 120.
         */
        private int getGCD(int gcd1, int gcd2)
        {
            if (gcd2 == 0) return gcd1;
            return getGCD(gcd2, gcd1 % gcd2);
        }

        /**
         * Divides both sides by their GCD and puts the longer side first, so 1080×2400 and
         * 2400×1080 both give 20:9.
         */
        private Point getAspectRatio(int width, int height)
        {
            int gcd = getGCD(width, height);
            if (width > height)
            {
                return new Point(width / gcd, height / gcd);
            }
            return new Point(height / gcd, width / gcd);
        }

        /**
         * Looks up the platform's status_bar_height dimen by name. An ID of 0 means it is not
         * defined, so the result stays 0; any exception also leaves 0.
         */
        private int getStatusBarHeight()
        {
            int result = 0;
            try
            {
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0)
                {
                    result = getResources().getDimensionPixelSize(resourceId);
                }
            }
            catch (Exception e)
            {
                // Do nothing
            }
            return result;
        }

        /**
         * The same lookup as getStatusBarHeight, for navigation_bar_height, with the same fallback
         * to 0.
         */
        private int getNavigationBarHeight()
        {
            int result = 0;
            try
            {
                int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                if (resourceId > 0)
                {
                    result = getResources().getDimensionPixelSize(resourceId);
                }
            }
            catch (Exception e)
            {
                // Do nothing
            }
            return result;
        }

        /**
         * Only exact bucket values are matched, so an in-between density such as 420 returns
         * "unknown".
         */
        private String getDensityClass(int densityDPI)
        {
            switch (densityDPI)
            {
                case DisplayMetrics.DENSITY_LOW:
                    return "ldpi";
                case DisplayMetrics.DENSITY_MEDIUM:
                    return "mdpi";
                case DisplayMetrics.DENSITY_TV:
                    return "tvdpi";
                case DisplayMetrics.DENSITY_HIGH:
                    return "hdpi";
                case DisplayMetrics.DENSITY_XHIGH:
                    return "xhdpi";
                case DisplayMetrics.DENSITY_XXHIGH:
                    return "xxhdpi";
                case DisplayMetrics.DENSITY_XXXHIGH:
                    return "xxxhdpi";
                default:
                    return "unknown";
            }
        }

        /**
         * HDR capabilities are read only from API 24 (N); older systems, and displays that list no
         * known types, give "No". Each known type is added with a ", " prefix, and the first two
         * characters are cut at the end, so HDR10 plus HLG gives "HDR10, HLG". Unknown type codes
         * are skipped.
         */
        private String getHdrTypes(Display display)
        {
            String result = "";
            int sdk = android.os.Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.N)
            {
                int[] hdr = display.getHdrCapabilities().getSupportedHdrTypes();
                if (hdr != null && hdr.length > 0)
                {
                    for (int type : hdr)
                    {
                        switch (type)
                        {
                            case Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION:
                                result += ", HDR DV";
                                break;
                            case Display.HdrCapabilities.HDR_TYPE_HDR10:
                                result += ", HDR10";
                                break;
                            case Display.HdrCapabilities.HDR_TYPE_HLG:
                                result += ", HLG";
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            return result.isEmpty() ? "No" : result.substring(2);
        }

        // Any format not listed is reported as RGBA_8888
        private String getPixelFormat(Display display)
        {
            int pixelFormat = display.getPixelFormat();
            switch (pixelFormat)
            {
                case PixelFormat.UNKNOWN:
                    return "unknown";
                case PixelFormat.RGB_565:
                    return "RGB_565";
                case PixelFormat.RGB_888:
                    return "RGB_888";
                case PixelFormat.RGBX_8888:
                    return "RGBX_8888";
                case PixelFormat.RGBA_4444:
                    return "RGBA_4444";
                case PixelFormat.RGBA_5551:
                    return "RGBA_5551";
                default:
                    return "RGBA_8888";
            }
        }

        /**
         * Any value other than landscape, including undefined or an exception, reads as
         * "Portrait".
         */
        private String getCurrentOrientation()
        {
            String orientStr = "Portrait";
            try
            {
                int orientVal = getResources().getConfiguration().orientation;
                if (orientVal == Configuration.ORIENTATION_LANDSCAPE)
                {
                    orientStr = "Landscape";
                }
            }
            catch (Exception e)
            {
                // Do nothing
            }
            return orientStr;
        }

        /**
         * The natural orientation is inferred from the current configuration. For example,
         * ROTATION_90 while in landscape means the natural orientation is portrait. An unexpected
         * rotation or an exception gives "Portrait".
         */
        private String getDefaultOrientation(Display display)
        {
            try
            {
                Configuration config = getResources().getConfiguration();
                int rotation = display.getRotation();
                // Rotation 0 or 180: the natural orientation matches the current one
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                {
                    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                    {
                        return "Landscape";
                    }
                }
                // Rotation 90 or 270: the natural orientation is the opposite of the current one
                else if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                {
                    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                    {
                        return "Portrait";
                    }
                    return "Landscape";
                }
            }
            catch (Exception e)
            {
                // Do nothing
            }
            return "Portrait";
        }
    }

    /**
     * One card: a title, labels joined by newlines, and values joined by newlines in the same
     * order. A null field hides its text view in the adapter.
     */
    public static class DisplayItem
    {
        public String title;
        public String labels;
        public String values;
    }

    /**
     * Opens InfoActivity on top of the host with an "INDEX" extra; it is reached from the help
     * menu item.
     */
    public void showInfoHelp()
    {
        final Intent intent = new Intent(mActivity, InfoActivity.class);
        intent.putExtra("INDEX", 8);
        startActivity(intent);
    }

    /**
     * Returns null instead of throwing when the fragment is detached, which matters because the
     * loader thread can outlive the fragment's attachment.
     */
    private String rString(int tag_res_id)
    {
        if (!isAdded()) return null;
        return mActivity.getResources().getString(tag_res_id);
    }

    /**
     * A static class, so it reaches the fragment only through its own field. It is bound to the
     * main looper, so handleMessage runs on the UI thread whichever thread sends the message.
     */
    private static class LoadListHandler extends Handler
    {
        private final DisplayInfoFragment fragment;

        LoadListHandler(DisplayInfoFragment f)
        {
            super(Looper.getMainLooper());
            fragment = f;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // isAdded is checked again at delivery because the fragment can detach between the
            // send and the handling.
            if (msg.what == 0)
            {
                if (!fragment.isAdded()) return;
                DisplayItem obj = (DisplayItem) msg.obj;
                fragment.mItemList.add(obj);
                fragment.mRecyclerAdapter.notifyDataSetChanged();
            }
            // Message 1 ends loading and carries a string. The done text only redraws the list;
            // any other text is also shown in a dialog titled with the screen title.
            if (msg.what == 1)
            {
                if (!fragment.isAdded()) return;
                String errMsg = (String) msg.obj;
                fragment.mRecyclerAdapter.notifyDataSetChanged();
                if (!errMsg.equals(fragment.rString(R.string.done)))
                {
                    LibUtil.showMessage(fragment.mActivity, errMsg, fragment.rString(R.string.si_title));
                }
            }
        }
    }

    /**
     * Scales by the activity's current display metrics and truncates; for example, 8 dip at
     * density 2.625 gives 21 px.
     */
    public int dipToPix(int dip_i)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip_i, mActivity.getResources().getDisplayMetrics());
    }
}
