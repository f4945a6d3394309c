/*
 * Draws a floating gauge that refreshes itself, showing either per-core CPU activity or available
 * memory as chosen by setType. Each onDraw reads fresh figures from /proc and sysfs through
 * read_cpu_load or read_ram_free, paints them, and posts runDraw so the view invalidates again one
 * second later. Reading and drawing therefore both run on the main thread once per frame. Below
 * API 26, core load comes from /proc/stat tick deltas kept between frames. From API 26 it is
 * estimated from the current frequency against min and max frequencies fetched on first use
 * through the LibFile shell opened in initialize.
 */
package scd.atools.floating;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import scd.atools.LibFile;
import scd.atools.R;

public class MonitorView extends AppCompatImageView {
    private Context mContext;
    private int width, height;
    /**
     * A value of -1 means no monitor is chosen, so onDraw paints only the base image until setType
     * passes 1 or 2.
     */
    private int type = -1;
    public static final int TYPE_MONITOR_CPU = 1;
    public static final int TYPE_MONITOR_RAM = 2;
    /**
     * Seconds between redraws; onDraw multiplies it by 1000 for postDelayed.
     */
    private final int fps_rate = 1;
    private final Paint solidPaint = new Paint();
    private final Paint strokePaint = new Paint();
    /**
     * Set during field initialization by counting consecutive cpuN directories, so cpu0..cpu7
     * gives 8. f_Min and f_Max take their sizes from it, so it must stay declared before them.
     */
    private int c_Num = getNumberOfCpus();
    /**
     * The per-core arrays are indexed by core number and fixed at 16 entries whatever c_Num is.
     */
    private int[] cpuOnline = new int[16];
    private int[] cpuLoad = new int[16];
    /**
     * Tick counts from the previous frame; the next reading's load is computed against them.
     */
    private int[] cpuTotalTicks = new int[16];
    private int[] cpuIdleTicks = new int[16];
    private int[] cpuFreq = new int[16];
    private int f_Min[] = new int[c_Num];
    private int f_Max[] = new int[c_Num];
    /**
     * Fallback frequencies in kHz, taken from scaling_available_frequencies and cached; 0 means
     * not found yet.
     */
    private int a_Min = 0;
    private int a_Max = 0;
    private int ramLoad = -1;
    private int ramTotal = -1;
    private int ramFree = -1;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * run only invalidates; the resulting onDraw reposts it, which keeps the refresh loop going.
     */
    private final Runnable runDraw = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    public MonitorView(Context context) {
        super(context);
        initialize(context);
    }

    public MonitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public void initialize(Context context) {
        mContext = context;
        solidPaint.setAntiAlias(true);
        solidPaint.setStyle(Paint.Style.FILL);
        // Style 2 is Typeface.ITALIC.
        solidPaint.setTypeface(Typeface.create("", 2));
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setTypeface(Typeface.create("", 2));
        WindowManager window = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        // These display dimensions are provisional; onDraw overwrites them with the view's own
        // size.
        width = display.getWidth();
        height = display.getHeight();

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = context.getSharedPreferences("AT_V2" + "_preferences", 0);
        boolean root = settings.getBoolean("AT_root", false);
        // The frequency helpers run shExec later, so the shell must be opened here before the
        // first API 26+ read.
        LibFile.shOpen(root);
    }

    public int dipToPix(int dip) {
        // The result is truncated, so 3 dip at density 2.75 gives 8 px rather than 8.25.
        return (int) (dip * getResources().getDisplayMetrics().density);
    }

    /**
     * points alternates x and y, so its length must be even and at least 2; close joins the last
     * point back to the first.
     */
    public Path buildPath(float[] points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
        path.close();
        return path;
    }

    /**
     * Writes into cpuOnline without clearing it, so callers reset the array first, as
     * read_cpu_load does.
     */
    private void markOnline(String text) {
        for (String range : text.split(",")) {
            String[] ends = range.split("-");
            int start = Integer.parseInt(ends[0]);
            int end = ends.length > 1 ? Integer.parseInt(ends[1]) : start;
            for (int i = start; i <= end; i++) cpuOnline[i] = 1;
        }
    }

    private int getNumberOfCpus() {
        int i;
        for (i = 0; new File("/sys/devices/system/cpu/cpu" + i).exists(); i++) {
        }
        return i;
    }

    private void read_cpu_load() {
        // A fresh array each call means a core that went offline since the last frame reads 0 and
        // is drawn as offline.
        cpuOnline = new int[16];
        int startCpu = -1;
        int endCpu = 0;
        // Room for the aggregate line plus up to 16 per-core lines.
        String[] cpuLines = new String[17];

        if (Build.VERSION.SDK_INT < 26) {
            String[] online = null;

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 1024);
                // Reads the first c_Num + 1 lines: the aggregate "cpu" line, then per-core lines,
                // which are matched by prefix below rather than by position.
                for (int i = 0; i <= c_Num; i++) {
                    cpuLines[i] = reader.readLine();
                }
                reader.close();

                reader = new BufferedReader(new InputStreamReader(new FileInputStream("/sys/devices/system/cpu/online")), 128);
                String text = reader.readLine();
                reader.close();

                // Every comma-separated entry is marked. "0-7" gives 0..7, "0-3,5" gives 0..3 and
                // 5, and "4" gives just core 4. Core indices of 16 or more throw, and the catch
                // stops the marking.
                online = text.split("[,-]");
                markOnline(text);

            } catch (Exception ignored) {
            }

            for (int i = 0; i < c_Num; i++) {
                try {
                    if (cpuOnline[i] == 0) continue;

                    String line;
                    // With one core, or an online list that is a single number such as "0", the
                    // aggregate first line stands in for the core.
                    if (c_Num == 1 || online.length == 1) {
                        line = cpuLines[0];
                    } else {
                        line = null;
                        for (String l : cpuLines) {
                            // The trailing space keeps "cpu1" from matching the "cpu10" line.
                            if (l != null && l.startsWith("cpu" + i + " ")) line = l;
                        }
                    }

                    // The aggregate line starts "cpu" followed by two spaces; collapsing them
                    // makes parts[1] the first counter on every line. Fields 1-3 are user, nice
                    // and system, 4 is idle, and 5-7 are iowait, irq and softirq, which are all
                    // counted as busy.
                    String[] parts = line.replace("  ", " ").split(" ");

                    long totalTicks = Long.parseLong(parts[1]) + Long.parseLong(parts[2]) + Long.parseLong(parts[3]) + Long.parseLong(parts[5]) + Long.parseLong(parts[6]) + Long.parseLong(parts[7]);
                    long idleTicks = Long.parseLong(parts[4]);

                    // For example, previous busy 1000 and idle 9000, now busy 1050 and idle 9150,
                    // gives 50*100/200 = 25. On the first frame the stored counts are 0, so the
                    // figure covers the time since boot.
                    cpuLoad[i] = (int) ((totalTicks - cpuTotalTicks[i]) * 100f / ((totalTicks + idleTicks) - (cpuTotalTicks[i] + cpuIdleTicks[i])));

                    cpuTotalTicks[i] = (int) totalTicks;
                    cpuIdleTicks[i] = (int) idleTicks;

                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq")), 128);
                    String text = reader.readLine();
                    reader.close();

                    // sysfs reports kHz, so 1804800 becomes 1804 MHz.
                    cpuFreq[i] = (int) (Long.parseLong(text) / 1000L);

                } catch (Exception ignored) {
                }
            }
        } else {
            // f_Max[0] == 0 marks the limits as not loaded, so they are fetched again on every
            // frame while the first core's max stays 0.
            if (f_Max[0] == 0) {
                f_Min = getPerCpuMinFrequency();
                f_Max = getPerCpuMaxFrequency();
            }

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/sys/devices/system/cpu/online")), 128);
                String text = reader.readLine();
                reader.close();

                markOnline(text);

            } catch (Exception ignored) {
            }

            for (int i = 0; i < c_Num; i++) {
                try {
                    if (cpuOnline[i] == 0) continue;

                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq")), 128);
                    String text = reader.readLine();
                    reader.close();

                    cpuFreq[i] = (int) (Long.parseLong(text) / 1000L);
                    // Load is estimated from the current frequency within the min/max range
                    cpuLoad[i] = ((cpuFreq[i] - (f_Min[i] / 1000)) * 100) / ((f_Max[i] / 1000) - (f_Min[i] / 1000));
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Collects every distinct entry of scaling_available_frequencies across cores, read through
     * the shell and stopping at the first missing core directory, then sorts the entries
     * numerically. A core whose read gives LibFile.ERR adds nothing. An empty array means none
     * were found.
     */
    private String[] getScalingAvailableFrequencies() {
        ArrayList<String> freqList = new ArrayList<>();

        for (int i = 0; i >= 0; i++) {
            String path = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_available_frequencies";
            if (!(new File(path).exists())) break;

            String[] parts = LibFile.shExec(LibFile.bb + "cat " + path).split(" ");
            if (parts[0].equals(LibFile.ERR)) continue;

            for (String f : parts) {
                if (!freqList.contains(f)) freqList.add(f);
            }
        }

        if (freqList.size() == 0) return new String[0];

        String[] freqs = freqList.toArray(new String[0]);
        // The numeric comparison puts "300000" before "1200000", which plain string order would
        // reverse.
        Arrays.sort(freqs, new Comparator<String>() {
            @Override
            public int compare(String l, String r) {
                return Integer.valueOf(l).compareTo(Integer.valueOf(r));
            }
        });
        return freqs;
    }

    /**
     * Reads cpuinfo_min_freq in kHz for each core through the shell. A core whose read fails gets
     * a_Min, the lowest available frequency across all cores, which is computed on the first
     * failure and then reused. a_Min stays 0 if no list exists.
     */
    private int[] getPerCpuMinFrequency() {
        int[] minFreq = new int[c_Num];
        for (int i = 0; i < c_Num; i++) {
            String freq = LibFile.shExec(LibFile.bb + "cat /sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_min_freq");

            if (freq.equals(LibFile.ERR)) {
                if (a_Min == 0) {
                    String[] freqs = getScalingAvailableFrequencies();
                    if (freqs.length > 0) {
                        a_Min = Integer.parseInt(freqs[0]);
                    }
                }
                minFreq[i] = a_Min;
            } else {
                minFreq[i] = Integer.parseInt(freq);
            }
        }
        return minFreq;
    }

    private int[] getPerCpuMaxFrequency() {
        int[] maxFreq = new int[c_Num];
        for (int i = 0; i < c_Num; i++) {
            String freq = LibFile.shExec(LibFile.bb + "cat /sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");

            if (freq.equals(LibFile.ERR)) {
                if (a_Max == 0) {
                    String[] freqs = getScalingAvailableFrequencies();
                    if (freqs.length > 0) {
                        // After the numeric sort the last entry is the highest frequency.
                        a_Max = Integer.parseInt(freqs[freqs.length - 1]);
                    }
                }
                maxFreq[i] = a_Max;
            } else {
                maxFreq[i] = Integer.parseInt(freq);
            }
        }
        return maxFreq;
    }

    private void drawCpuMonitor(Canvas canvas, final int width, final int height) {
        int space = dipToPix(3);
        // Rows and gaps fill the height as c_Num*channel_h + (c_Num+1)*space. For example, height
        // 200, space 6 and 4 cores gives (200-24-6)/4 = 42.
        int channel_h = (height - (space * c_Num) - space) / c_Num;

        Rect bound = new Rect();
        // The text size is 15/16 of the row height, so labels fit inside the row.
        solidPaint.setTextSize(channel_h - channel_h / 16f);
        solidPaint.getTextBounds("CX", 0, 2, bound);

        int padding = dipToPix(4);
        // The label column is as wide as "CX" at this size plus padding on both sides.
        int leftPanelWidth = bound.width() + padding * 2;
        int cpuLoadPanelWidth = width - leftPanelWidth - padding;

        read_cpu_load();
        int open, close;
        int y = space;

        for (int i = 0; i < c_Num; i++) {
            String text_r;
            // Offline cores show 0 whatever stale values remain in the arrays.
            open = cpuOnline[i] == 0 ? 0 : cpuLoad[i];
            close = cpuOnline[i] == 0 ? 0 : cpuFreq[i];

            solidPaint.setColor(0x80000000);
            RectF rect = new RectF(leftPanelWidth, y, leftPanelWidth + cpuLoadPanelWidth, y + channel_h);
            canvas.drawRoundRect(rect, 5, 5, solidPaint);

            solidPaint.setColor(0xFFF0F0F0);
            canvas.drawText("C" + i, padding, y + channel_h / 2f + bound.height() / 2f, solidPaint);

            // Any core whose frequency is 0, including an online core whose frequency read failed,
            // is labelled offline.
            if (close > 0) text_r = open + "%  " + close + "MHz";
            else text_r = "offline";

            Rect rectB = new Rect();
            solidPaint.getTextBounds(text_r, 0, text_r.length(), rectB);

            if (close <= 0) {
                canvas.drawText(text_r, leftPanelWidth + padding, y + channel_h / 2f + rectB.height() / 2f, solidPaint);
            } else {
                // The bar width is proportional to load, so a 400 px panel at 25 % gives 100 px.
                float px = (cpuLoadPanelWidth / 100f) * open;
                solidPaint.setColor(0xFF0090B0);
                rect = new RectF(leftPanelWidth, y, leftPanelWidth + Math.round(px), y + channel_h);
                canvas.drawRoundRect(rect, 5, 5, solidPaint);

                solidPaint.setColor(0xFFF0F0F0);
                canvas.drawText(text_r, leftPanelWidth + cpuLoadPanelWidth / 2f - rectB.width() / 2f, y + channel_h / 2f + rectB.height() / 2f, solidPaint);
            }
            y += space + channel_h;
        }
    }

    private void read_ram_free() {
        // MemTotal is parsed only once; if parsing fails, ramTotal stays -1 and the read is
        // retried on the next frame.
        if (ramTotal == -1) {
            try {
                char[] buffer = new char[1024];
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/meminfo")), 1024);
                // A single read of up to 1024 chars is enough because MemTotal is the first line
                // of /proc/meminfo.
                reader.read(buffer);
                reader.close();

                String text = new String(buffer);
                text = text.toLowerCase(Locale.getDefault());

                // Trace: "memtotal:  3809324 kb" is cut before the space ahead of "kb", giving
                // "memtotal:  3809324", and the text after the last space is "3809324".
                text = text.substring(text.indexOf("memtotal"));
                text = text.substring(0, text.indexOf("kb") - 1);
                text = text.substring(text.lastIndexOf(" ") + 1);
                ramTotal = Integer.parseInt(text);
            } catch (Exception ignored) {
            }
        }

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(mi);

        // availMem is in bytes; dividing by 1024 gives kB, the same unit as MemTotal.
        ramFree = (int) (mi.availMem / 1024L);
        // The value is the percentage of memory available, so 1000000 kB of 4000000 gives 25.
        ramLoad = (int) (((float) ramFree / (float) ramTotal) * 100f);
    }

    private void drawRamMonitor(Canvas canvas, final int width, final int height) {
        int centerX = width / 2;
        int centerY = height / 2;
        // The gauge fits the shorter half-dimension, and the meter sits 8 px inside the rim.
        int radius = Math.min(centerX, centerY);
        int meterRadius = radius - 8;

        read_ram_free();

        solidPaint.setTextSize(radius / 3f);
        solidPaint.setColor(0xD0006080);
        strokePaint.setStrokeWidth(3);
        strokePaint.setColor(0xB0F0F0F0);
        // Both circles are inset 4 px so the 3 px outline stays inside the view.
        canvas.drawCircle(centerX, centerY, radius - 4, solidPaint);
        canvas.drawCircle(centerX, centerY, radius - 4, strokePaint);

        // Three fills apply: 40 and above, 15 to 39, and below 15.
        if (ramLoad >= 40) solidPaint.setColor(0x8000FF50);
        else if (ramLoad >= 15) solidPaint.setColor(0x80FFB000);
        else solidPaint.setColor(-R.anim.abc_fade_in);

        // The arc starts at -180°, the left side, and sweeps clockwise 1.8° per percent, so 100
        // reaches the right side over the top.
        canvas.drawArc(new RectF(centerX - meterRadius, centerY - meterRadius, centerX + meterRadius, centerY + meterRadius), -180, 1.8f * ramLoad, true, solidPaint);

        solidPaint.setColor(0xD0FFFFFF);
        String text = (ramFree / 1024) + "MB";

        Rect bound = new Rect();
        solidPaint.getTextBounds(text, 0, text.length(), bound);
        // The text sits below the centre by its own height plus a fifth of the radius.
        canvas.drawText(text, centerX - (bound.width() / 2f), (centerY + bound.height()) + radius / 5f, solidPaint);

        canvas.drawCircle(centerX, centerY, 6, solidPaint);

        solidPaint.setColor(0xB000B0F0);
        // Ticks every 30°. Negating cos and sin puts 0° at the left and 90° at the top, because
        // canvas y grows downward.
        int[] marks = new int[]{0, 30, 60, 90, 120, 150, 180};
        for (int deg : marks) {
            double rad = Math.toRadians(deg);
            int xb = (int) (-Math.cos(rad) * (radius - 16));
            int yb = (int) (-Math.sin(Math.toRadians(deg)) * (radius - 16));
            canvas.drawCircle(centerX + xb, centerY + yb, 4, solidPaint);
        }

        strokePaint.setStrokeWidth(2);
        strokePaint.setColor(0xD0FFFFFF);
        // The needle uses the same mapping as the arc, so ramLoad 50 gives 90° and points straight
        // up to (centerX, centerY - meterRadius).
        int xf = centerX + (int) (-Math.cos(Math.toRadians((float) ramLoad * 1.8)) * meterRadius);
        int yf = centerY + (int) (-Math.sin(Math.toRadians((float) ramLoad * 1.8)) * meterRadius);
        canvas.drawLine(centerX, centerY, xf, yf, strokePaint);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The view's real size replaces the display size stored in initialize.
        this.width = getWidth();
        this.height = getHeight();
        if (type == TYPE_MONITOR_CPU) drawCpuMonitor(canvas, width, height);
        if (type == TYPE_MONITOR_RAM) drawRamMonitor(canvas, width, height);
        super.onDraw(canvas);
        // Removing any pending post first keeps a single one-second redraw queued, even when
        // setType also triggers onDraw.
        mHandler.removeCallbacks(runDraw);
        mHandler.postDelayed(runDraw, fps_rate * 1000);
    }

    public int getType() {
        return type;
    }

    /**
     * 1 selects the CPU monitor and 2 the RAM monitor; any other value draws nothing.
     */
    public void setType(int type) {
        this.type = type;
        invalidate();
    }
}
