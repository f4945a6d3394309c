/*
 * Runs floating overlay windows of three types: CPU monitor, RAM monitor and a log viewer. Callers
 * open, close, hide or look up a window by id through the static helpers, which delegate to
 * StandOutWindow and its window cache. When a window is created, getParams restores its saved
 * position and size from FL_preferences, and onClose writes them back under the same per-type
 * keys. createAndAttachView chooses the content view by type. onShow, onHide, onClose and
 * onReceiveData forward lifecycle events and data only to log-viewer windows. A screen on/off
 * receiver is registered for the service's lifetime.
 */
package scd.atools.floating;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import java.io.File;

import scd.atools.R;

public class FloatingWindow extends StandOutWindow {

    /**
     * Registered in onCreate for screen on and off broadcasts; its handler takes no action.
     */
    public static class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    /**
     * Window type codes, passed as the type argument to show and checked by every per-type branch
     * below; their names also prefix the per-type preference keys.
     */
    public static int
            MONITORCPU = 1,
            MONITORRAM = 2,
            LOGCATLCFL = 3;

    /**
     * Shows the window first, then sends it the bundle with the given request code; the data
     * reaches onReceiveData, which forwards it only for log-viewer windows.
     */
    public static void open(Context c, int id, int type, Bundle args, int requestCode) {
        StandOutWindow.show(c, FloatingWindow.class, id, type);
        // A null bundle is replaced with an empty one, so sendData always gets a non-null Bundle.
        if (args == null) args = new Bundle();
        StandOutWindow.sendData(c, FloatingWindow.class, id, type, args, FloatingWindow.class, requestCode);
    }

    public static void close(Context context, int id) {
        StandOutWindow.close(context, FloatingWindow.class, id);
    }

    public static void hide(Context context, int id) {
        StandOutWindow.hide(context, FloatingWindow.class, id);
    }

    @SuppressWarnings("SameParameterValue")
    public static void setVisibility(int id, int visibility) {
        // Null when no window with this id is cached for this class, in which case the call does
        // nothing.
        StandOutUIWindow t = sWindowCache.getCache(id, FloatingWindow.class);
        if (t != null) t.setVisibility(visibility);
    }

    public static boolean exists(int id) {
        return sWindowCache.isCached(id, FloatingWindow.class);
    }

    private BroadcastReceiver mReceiver = null;

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();	//Register screen on/off listener always
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registers at most once per service instance; onDestroy unregisters only when a receiver
        // was stored here.
        if (mReceiver == null) {
            mReceiver = new ScreenReceiver();
            registerReceiver(mReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReceiver != null)
            unregisterReceiver(mReceiver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Update the display size of every open window
        DisplayMetrics metrics = new DisplayMetrics();
        // Reads the new pixel size of the default display and writes it into every cached window
        // of this class through edit() and commit().
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        for (int id : sWindowCache.getCacheIds(FloatingWindow.class)) {
            sWindowCache.getCache(id, FloatingWindow.class).edit()
                    .setDisplaySize(metrics.widthPixels,metrics.heightPixels)
                    .commit();
        }
    }

    /**
     * Scales by screen density and truncates toward zero; for example, 36 dp at density 2.75 gives
     * 99 px.
     */
    public int dipToPix(int dpValue) {
        float density = getResources().getDisplayMetrics().density;
        return (int)(dpValue * density);
    }

    public String rString(int sID) {
        return getResources().getString(sID);
    }

    public Drawable rDrawable(int dID) {
        return ContextCompat.getDrawable(this, dID);
    }


    @Override
    public Animation getShowAnimation(int id) {
        // Uses the slide-in animation only when isExistingId reports the id; otherwise the base
        // class chooses.
        if (isExistingId(id)) {
            return AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        } else {
            return super.getShowAnimation(id);
        }
    }


    @Override
    public Animation getHideAnimation(int id) {
        return AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
    }

    /**
     * Returns the layout for a new window: a saved per-type position and size if one exists,
     * otherwise defaults worked out from the screen, shifted by 20 px when other windows are
     * already open.
     */
    @Override
    public StandOutWindow.StandOutLayoutParams getParams(int id, StandOutUIWindow window) {
        int x = 0;
        int y = 0;

        SharedPreferences fpref = getSharedPreferences("FL_preferences", Context.MODE_PRIVATE);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int w;
        int h;
        // w is the shorter screen side and h is always the height; a 1080x2400 portrait screen
        // gives w=1080, h=2400, and a 2400x1080 landscape screen gives w=1080, h=1080.
        if (metrics.heightPixels < metrics.widthPixels) {
            w = metrics.heightPixels;
        } else {
            w = metrics.widthPixels;
        }
        h = metrics.heightPixels;

        if (window.type == MONITORCPU) {
            int maxW = w;
            int defW = maxW / 2;
            // The default CPU window height is a 36 dp header plus 24 dp per CPU; at density 2
            // with 8 CPUs that is 72 + 384 = 456 px. The default width is half the shorter side.
            int defH = dipToPix(36) + dipToPix(24) * getNumberOfCpus();

            x = fpref.getInt("MONITORCPU_WX", 0);
            y = fpref.getInt("MONITORCPU_WY", 0);
            w = fpref.getInt("MONITORCPU_WW", defW);
            h = fpref.getInt("MONITORCPU_WH", defH);
        }
        if (window.type == MONITORRAM) {
            int maxW = w;
            int maxH = h;
            int defW;
            // The RAM default width is a quarter of the larger of w and h, and its height is a
            // quarter of h unless that width exceeds h. For example, w=1080 and h=2400 give
            // defW=600 and defH=600.
            if (maxW > maxH) {
                defW = maxW / 4;
            } else {
                defW = maxH / 4;
            }
            int defH;
            if (defW > maxH) {
                defH = defW / 4;
            } else {
                defH = maxH / 4;
            }

            x = fpref.getInt("MONITORRAM_WX", x);
            y = fpref.getInt("MONITORRAM_WY", y);
            w = fpref.getInt("MONITORRAM_WW", defW);
            h = fpref.getInt("MONITORRAM_WH", defH);
        }
        if (window.type == LOGCATLCFL) {
            int maxW = w;
            int maxH = h;
            // Integer division happens before multiplying, so a width of 1085 gives 108*7=756 and
            // a height of 2400 gives 240*5=1200.
            int defW = maxW /10*7;
            int defH = maxH /10*5;

            x = fpref.getInt("LOGCATLCFL_WX", x);
            y = fpref.getInt("LOGCATLCFL_WY", y);
            w = fpref.getInt("LOGCATLCFL_WW", defW);
            h = fpref.getInt("LOGCATLCFL_WH", defH);
        }


        // When windows of this class are already cached, the position moves 20 px right and down
        // and is stored under the generic keys WX and WY, not the per-type keys read above.
        if (sWindowCache.getCacheSize(FloatingWindow.class) > 0) {
            x += 20;
            y += 20;
            fpref.edit().putInt("WX", x).commit();
            fpref.edit().putInt("WY", y).commit();
        }
        return new StandOutWindow.StandOutLayoutParams(id, w, h,
                x, y, dipToPix(50), dipToPix(20));
    }

    /**
     * Counts the consecutive cpuN entries starting from cpu0 and stops at the first missing
     * number; it returns 0 when cpu0 is absent, and the default CPU height is then only the 36 dp
     * header.
     */
    private int getNumberOfCpus(){
        int cpusn = 0;
        while (new File("/sys/devices/system/cpu/cpu"+cpusn).exists())
            cpusn++;
        return cpusn;
    }

    @Override
    public View createAndAttachView(int id, int type, FrameLayout frame) {
        // The last argument, 1 or 2, selects the monitor mode and matches the MONITORCPU and
        // MONITORRAM codes. An unknown type gets no view and returns null.
        if (type == MONITORCPU) {
            return new MonitorViewer(this, frame, id, 1);
        }
        if (type == MONITORRAM) {
            return new MonitorViewer(this, frame, id, 2);
        }

        if (type == LOGCATLCFL) {
            return new LcMan(this, frame, id);
        }
        return null;
    }

    @Override
    public boolean onShow(int id, int type, StandOutUIWindow window) {
        // The cast relies on createAndAttachView having built an LcMan for this type. Showing
        // gives the viewer its window and resumes list refreshing, which onHide pauses.
        if (type == LOGCATLCFL) {
            ((LcMan) window.attachedView).assignUIWindow(window);
            ((LcMan) window.attachedView).stopListRefresh = false;
            }
        return false;
    }

    @Override
    public boolean onHide(int id, int type, StandOutUIWindow window) {
        if (type == LOGCATLCFL) {
            ((LcMan) window.attachedView).stopListRefresh = true;
        }
        return false;
    }

    @Override
    public boolean onBringToFront(int id, StandOutUIWindow window) {
        return true;
    }

    @Override
    public boolean onTouchBody(int id, StandOutUIWindow window, View view, MotionEvent event) {
        return false;
    }

    @Override
    protected boolean onDoubleTapBody(int id, StandOutUIWindow window) {
        return false;
    }

    @Override
    protected boolean onLongPressBody(int id, StandOutUIWindow window) {
        return false;
    }
    /**
     * Saves position and size under the same per-type keys that getParams reads, so the next
     * window of that type reopens where this one closed. Each value is committed synchronously in
     * its own edit.
     */
    @Override
    public boolean onClose(int id, int type, StandOutUIWindow window) {
        // save positions to settings
        SharedPreferences fpref = getSharedPreferences("FL_preferences", Context.MODE_PRIVATE);
        StandOutWindow.StandOutLayoutParams params = window.getLayoutParams();
        if (type == MONITORCPU) {
            fpref.edit().putInt("MONITORCPU_WX", params.x).commit();
            fpref.edit().putInt("MONITORCPU_WY", params.y).commit();
            fpref.edit().putInt("MONITORCPU_WW", params.width).commit();
            fpref.edit().putInt("MONITORCPU_WH", params.height).commit();
        }
        if (type == MONITORRAM) {
            fpref.edit().putInt("MONITORRAM_WX", params.x).commit();
            fpref.edit().putInt("MONITORRAM_WY", params.y).commit();
            fpref.edit().putInt("MONITORRAM_WW", params.width).commit();
            fpref.edit().putInt("MONITORRAM_WH", params.height).commit();
        }
        if (type == LOGCATLCFL) {
            fpref.edit().putInt("LOGCATLCFL_WX", params.x).commit();
            fpref.edit().putInt("LOGCATLCFL_WY", params.y).commit();
            fpref.edit().putInt("LOGCATLCFL_WW", params.width).commit();
            fpref.edit().putInt("LOGCATLCFL_WH", params.height).commit();
            ((LcMan) window.attachedView).stopAll();
        }
        return false;
    }

    @Override
    public void onMove(int id, StandOutUIWindow window, View view, MotionEvent event) { }

    @Override
    public void onResize(int id, StandOutUIWindow window, View view, MotionEvent event) { }

    @Override
    public void onReceiveData(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
        // Data sent to an id that no longer has a window is dropped.
        final StandOutUIWindow window = getWindow(id);
        if (window == null)
            return;
        if (getType(id) == LOGCATLCFL) {
            ((LcMan) window.attachedView).onReceiveData(fromId, requestCode, data);
        }
    }

    @Override
    public String getAppName() {
        return rString(R.string.floating_title);
    }

    @Override
    public int getAppIcon() { return R.mipmap.ic_notification; }

    @Override
    protected String getWindowName(int id, int type) {
        if (type == MONITORCPU)
            return rString(R.string.floating_monitor_cpu_short);
        if (type == MONITORRAM)
            return rString(R.string.floating_monitor_ram_short);
        if (type == LOGCATLCFL)
            return rString(R.string.floating_lc_title_short);
        // Unknown types fall back to the application title.
        return getAppName();
    }

    @Override
    protected int getWindowIcon(int id, int type) {
        return getAppIcon();
    }

    @Override
    public String getPersistentNotificationTitle(int id) {
        return rString(R.string.app_name);
    }

    @Override
    public String getPersistentNotificationMessage(int id) {
        return rString(R.string.floating_click_persistent_quit_all);
    }

    @Override
    public Intent getPersistentNotificationIntent(int id) {
        // Tapping the persistent notification uses the close-all intent for this class.
        return StandOutWindow.getCloseAllIntent(this, FloatingWindow.class);
    }

    @Override
    public int getHiddenIcon(int id) {
        return R.drawable.standout_hide;
    }

    @Override
    public String getHiddenNotificationTitle(int id) {
        int type = getType(id);
        if (type == MONITORCPU) return rString(R.string.floating_monitor_cpu);
        if (type == MONITORRAM) return rString(R.string.floating_monitor_ram);
        if (type == LOGCATLCFL) return rString(R.string.floating_lc_title);
        // Only unknown types get the generic name with the minimized suffix; the three known types
        // return their full titles.
        return getWindowName(id, getType(id)) + " " + rString(R.string.floating_minimized);
    }

    @Override
    public String getHiddenNotificationMessage(int id) {
        return rString(R.string.floating_click_hidden);
    }

    @Override
    public Intent getHiddenNotificationIntent(int id) {
        // The intent reshows the hidden window with its original id and type.
        return StandOutWindow.getShowIntent(this, FloatingWindow.class, id, getType(id));
    }

    @Override
    public int getFlags(int id, int type) {
        int flags =
                StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE |
                StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE |
                StandOutFlags.FLAG_DROP_DOWN_DEFAULTS_DISABLE  |
                StandOutFlags.FLAG_WINDOW_BRING_TO_FRONT_ON_TAP |
                StandOutFlags.FLAG_BODY_MOVE_ENABLE |
                StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE |
                StandOutFlags.FLAG_WINDOW_HIDE_ENABLE |
                StandOutFlags.FLAG_DECORATION_SYSTEM;
        // Reads an app-wide setting from a different preference file; it defaults to true, so the
        // persistent notification is suppressed only when the setting is explicitly false.
        SharedPreferences sptrash = getSharedPreferences("AT_V2_preferences", MODE_PRIVATE);
        if (!sptrash.getBoolean("SHOW_PERSISTENT_NOTIFICATION",true))
            flags |= StandOutFlags.FLAG_NOTIFICATION_PERSISTENT_NONE;
        return flags;
    }

}
