/*
 * Shows live Android logcat output in a floating window panel, with pause, recording to a file,
 * text filtering and a settings menu. The constructor inflates the layout and reads saved
 * preferences, then launchLogcat builds the lists and adapter and calls startLogcat. startLogcat
 * runs a background thread that reads logcat, through a root shell if `id` reports uid=0 and
 * otherwise as a plain logcat process, and posts each line to LcManHandler on the main thread. The
 * handler appends every line to logBuffer, and matching lines to itemList and the open record
 * file. The bar buttons open PanelSlide views whose actions change the filter, priority, text size
 * and visible range.
 */
package scd.atools.floating;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import scd.atools.R;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;

/**
 * Inflates R.layout.lcman into itself and adds itself to the given base layout; assignUIWindow
 * must be called before the title methods do anything, since they all go through mWindow.
 */
public class LcMan extends LinearLayout {
	/**
	 * Keys into the private "LC_preferences" store, which keeps background, theme, priority level,
	 * text size, filter text and filter case flag.
	 */
	private static final String LC_BACKGROUND = "LC_background";
	private static final String LC_THEME = "LC_theme";
	private static final String LC_LOGLEVEL = "LC_level";
	private static final String LC_TEXTSIZE = "LC_textsize";
	private static final String LC_LOGFILTER = "LC_filter";
	private static final String LC_LOGFLTR_CS = "LC_fltr_cs";
	private static final String LC_PREFS = "LC_preferences";
    public StandOutUIWindow mWindow;
	private final Context mContext;
	/**
	 * Background skin read from LC_background (default 9) and passed to every list item created;
	 * value 9 also recolours the top and bottom lines in launchLogcat.
	 */
	private int skin = 0;
	private final SharedPreferences mPrefs;
	/**
	 * Process currently producing logcat text, either the su shell or a plain logcat; stopLogcat
	 * destroys it to end its output.
	 */
	private Process pLogcat = null;
	/**
	 * Generation counter: each startLogcat increments it and its thread keeps the value, looping
	 * only while they match, so a restart makes any older reader thread exit even though
	 * stopLogcat is reset to false.
	 */
	private volatile int logcatGen = 0;
	/**
	 * Only stopRecLogcat starts true (not recording); stopLogcat and pauseLogcat start false.
	 */
	private boolean stopLogcat, pauseLogcat, stopRecLogcat = true;

	/**
	 * Index 0 to 5 into the priority letters V, D, I, W, E, F used in the logcat filter spec.
	 */
	private int logcatPriorityLevel = 0;
	private String logSubFilter = "";
	private boolean logSubFilterCS = true;

	private FileWriter fwLogcat = null;

	/**
	 * logBuffer receives every line read, shown or not; itemList holds only the lines currently
	 * displayed and is the list the adapter shows.
	 */
	private List<LcMan_ListItem> itemList, logBuffer;
	private LcMan_ListAdapter adapter;
	private ListView listview;
	private int logCount = 0;
	/**
	 * Index into logBuffer before which filtering skips entries; set by "clear log list", reset to
	 * 0 by "restore log list".
	 */
	private int clearPoint = 0;
	private PanelSlide mPanelSlide;
	public int mWindowId;
	/**
	 * When true the handler still appends new lines but skips notifyDataSetChanged, so the list
	 * view is not refreshed.
	 */
	public boolean stopListRefresh = false;
	public ProgressLine progressLine;

    private ImageView barBtn0;
    private ImageView barBtn1;
    private ImageView barBtn2;
    private ImageView barBtn3;

    /**
     * Runs on the main looper so that list, adapter and file writes happen on the UI thread while
     * the reader thread only posts messages.
     */
    static private class LcManHandler extends Handler{
        private final LcMan l;
        LcManHandler(LcMan lcman) {
            super(Looper.getMainLooper());
            l = lcman;
        }
        @Override
		public void handleMessage(Message msg) {
            // What 2 is a line that did not pass the filter or arrived while paused: kept in
            // logBuffer only so later filtering or restore can show it.
            if (msg.what == 2){
                String text = (String)msg.obj; // log message, buffered only
                l.logBuffer.add(new LcMan_ListItem(text, null, l.skin));
            }
            // What 0 is a shown line: buffered, displayed, and written to the record file when
            // recording; any exception, including from the file write, is swallowed.
            if (msg.what == 0){
                try{
                    String text = (String)msg.obj; // log message, buffered and shown
                    l.logBuffer.add(new LcMan_ListItem(text, null, l.skin));
                    l.itemList.add(new LcMan_ListItem(text, null, l.skin));
                    if (!l.stopListRefresh)	l.adapter.notifyDataSetChanged();
                    // Each recorded line is followed by a blank line in the file.
                    if (!l.stopRecLogcat && l.fwLogcat != null) l.fwLogcat.write(text + "\n\n");
                } catch (Exception ignored){
                }
            }
            // What 1 scrolls the list to its last row.
            if (msg.what == 1){
                l.listview.setSelection(l.listview.getCount() - 1);
            }
        }
    }

	/**
	 * Inflation must come before any findViewById, and the prefs must be loaded before
	 * launchLogcat because it reads skin and the priority level.
	 */
	public LcMan(Context context, FrameLayout baseLayout, int windowId) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.lcman, this, true);
		baseLayout.addView(this);
		mContext = context;
		mWindowId = windowId;
		mPrefs = context.getSharedPreferences(LC_PREFS, Context.MODE_PRIVATE);
		// Default skin is 9 when nothing has been saved.
		skin = mPrefs.getInt(LC_BACKGROUND, 9);
		progressLine = findViewById(R.id.line_progress);
        logSubFilter = mPrefs.getString(LC_LOGFILTER, logSubFilter);
        logSubFilterCS = mPrefs.getBoolean(LC_LOGFLTR_CS, logSubFilterCS);
        launchLogcat();
	}

    /**
     * Builds fresh buffers and a new adapter bound to itemList, wires the bar, then starts
     * reading.
     */
    public void launchLogcat(){
        if (skin == 9){
            findViewById(R.id.line_top).setBackgroundColor(0xff6eb4f0);
            findViewById(R.id.line_bottom).setBackgroundColor(0xff6eb4f0);
            findViewById(R.id.layout_bar).setBackgroundColor(Color.TRANSPARENT);
        }
        logcatPriorityLevel = mPrefs.getInt(LC_LOGLEVEL, logcatPriorityLevel);
        // Both lists are new objects each call; the adapter starts on itemList but is later
        // switched by adapter.setList whenever a filter rebuilds itemList.
        logBuffer = new ArrayList<>();
        itemList = new ArrayList<>();
        adapter = new LcMan_ListAdapter(mContext, itemList, 1);
        listview = findViewById(R.id.lcman_list);
        listview.setItemsCanFocus(false);
        listview.setFastScrollEnabled(true);
        listview.setAdapter(adapter);
        // Must run before startLogcat, which sets barBtn0's image and would fail on a null button.
        initializeBar();
        mPanelSlide = findViewById(R.id.panelSlide);
        startLogcat();
    }

	/**
	 * Applies the saved theme: picks the window frame and focus drawables and writes the shared
	 * static FloatingTheme colours used by other floating views.
	 */
	public void assignUIWindow(StandOutUIWindow window) {
	    this.mWindow = window;
        int themeId = mPrefs.getInt(LC_THEME, 0);
        switch (themeId){
            case 0:{
                window.frameResId = R.drawable.standout_border;
                window.focusResId = R.drawable.standout_border_focused;
                FloatingTheme.textColor = rColor(R.color.color_text_primary_light);
                FloatingTheme.textColorSecondary = rColor(R.color.color_text_secondary_light);
                FloatingTheme.textColorUI = rColor(R.color.color_text_primary_light);
                FloatingTheme.bgColor = rColor(R.color.color_background_secondary_light);
                FloatingTheme.bgColorUI = 0xe64f4f4f;
                break;}
            case 1:{
                window.frameResId = R.drawable.standout_border_dark;
                window.focusResId = R.drawable.standout_border_dark_focused;
                FloatingTheme.textColor = rColor(R.color.color_text_primary_light);
                FloatingTheme.textColorSecondary = rColor(R.color.color_text_secondary_light);
                FloatingTheme.textColorUI = rColor(R.color.color_text_primary_light);
                FloatingTheme.bgColor = rColor(R.color.color_background_primary_dark);
                FloatingTheme.bgColorUI = 0xc8000000;
                break;}
            case 2:{
                window.frameResId = R.drawable.standout_border_daop;
                window.focusResId = R.drawable.standout_border_daop_focused;
                FloatingTheme.textColor = rColor(R.color.color_text_primary_light);
                FloatingTheme.textColorSecondary = rColor(R.color.color_text_secondary_light);
                FloatingTheme.textColorUI = rColor(R.color.color_text_primary_light);
                FloatingTheme.bgColor = rColor(R.color.color_background_primary_dark);
                FloatingTheme.bgColorUI = rColor(R.color.color_background_primary_dark);
                break;}
            case 3:{
                window.frameResId = R.drawable.standout_border_op;
                window.focusResId = R.drawable.standout_border_op_focused;
                FloatingTheme.textColor = rColor(R.color.color_text_primary_dark);
                FloatingTheme.textColorSecondary = rColor(R.color.color_text_secondary_dark);
                FloatingTheme.textColorUI = rColor(R.color.color_text_secondary_dark);
                FloatingTheme.bgColor = rColor(R.color.color_background_secondary_light);
                FloatingTheme.bgColorUI = rColor(R.color.color_background_secondary_light);
                break;}
            // Theme ids above 3 get the same drawables and colours as theme 0.
            default:{
                window.frameResId = R.drawable.standout_border;
                window.focusResId = R.drawable.standout_border_focused;
                FloatingTheme.textColor = rColor(R.color.color_text_primary_light);
                FloatingTheme.textColorSecondary = rColor(R.color.color_text_secondary_light);
                FloatingTheme.textColorUI = rColor(R.color.color_text_primary_light);
                FloatingTheme.bgColor = rColor(R.color.color_background_secondary_light);
                FloatingTheme.bgColorUI = 0xe64f4f4f;
                break;}
        }
        // Themes 4 and above force the focus indicator off and themes 0 to 3 force it on, so the
        // flag always follows the theme after this call.
        boolean noHintBlink = StandOutUtils.isSet(window.flags, StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE);
        if (themeId >= 4 && !noHintBlink) {window.flags = window.flags | StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE;}
        if (themeId <= 3 && noHintBlink) {window.flags = window.flags & ~StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE;}
        // With the indicator disabled the plain frame is used, otherwise the focused frame; for
        // example theme 1 uses standout_border_dark_focused and theme 5 uses standout_border.
        int fRand = (StandOutUtils.isSet(window.flags, StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE)) ? window.frameResId : window.focusResId;
        View view = window.findViewById(R.id.content);
        view.setBackgroundResource(fRand);
        setTitleColor(FloatingTheme.textColorUI);
	}

	/**
	 * Returns null until a window has been assigned.
	 */
	public String getTitle() {
		if(mWindow != null) {
			TextView view = mWindow.findViewById(R.id.title);
			return view.getText().toString();
		}
		return null;
	}

	public void setTitle(String format) {
		if(mWindow != null) {
			TextView view = mWindow.findViewById(R.id.title);
			view.setText(format);
		}
	}

	private void setTitleColor(int col) {
		if(mWindow != null) {
			TextView view = mWindow.findViewById(R.id.title);
			view.setTextColor(col);
		}
	}

	public void initializeBar(){
        barBtn0 = findViewById(R.id.bar_btn0);
        barBtn0.setImageResource(R.drawable.ic_btn_pause);
        barBtn0.setOnTouchListener(btn_OnTouchListener);
        barBtn1 = findViewById(R.id.bar_btn1);
        barBtn1.setImageResource(R.drawable.ic_btn_record);
        barBtn1.setOnTouchListener(btn_OnTouchListener);
        barBtn2 = findViewById(R.id.bar_btn2);
        barBtn2.setImageResource(R.drawable.ic_btn_search);
        barBtn2.setOnTouchListener(btn_OnTouchListener);
        barBtn3 = findViewById(R.id.bar_btn3);
        barBtn3.setImageResource(R.drawable.ic_btn_settings);
        barBtn3.setOnTouchListener(btn_OnTouchListener);
	}

	private int barBtnId = -1;

    /**
     * Shared touch handler for all four bar buttons: highlights on press, drops the highlight when
     * the finger leaves, and acts only if released inside the button.
     */
    @SuppressLint("ClickableViewAccessibility")
    private final OnTouchListener btn_OnTouchListener = new OnTouchListener() {
		@Override
        @SuppressLint({"ClickableViewAccessibility", "UseCompatLoadingForDrawables"})
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundColor(0xFF00A0D0);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
				Rect rect = new Rect();
				v.getDrawingRect(rect);
				if(!rect.contains((int)event.getX(), (int)event.getY())) {
					v.setBackgroundColor(0);
				}
				v.invalidate();
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundColor(0);
				Rect rect = new Rect();
				v.getDrawingRect(rect);
				if(rect.contains((int)event.getX(), (int)event.getY())) {
					int idx = v.getId();
                    // Buttons 0 and 1 act on every tap; a second tap in a row on button 2 or 3
                    // closes the panel instead. For example, search then search sets barBtnId to
                    // btn2, then resets it to -1 and clears the panel.
                    if(idx != barBtnId || idx == barBtn0.getId() || idx == barBtn1.getId()){
                        barBtnId = idx;
                        if(idx == barBtn0.getId()) actionLogcatToggle(); // btn0
                        if(idx == barBtn1.getId()) actionLogcatToggleRec(); // btn1
                        if(idx == barBtn2.getId()) actionLogcatFilter(); // btn2
                        if(idx == barBtn3.getId()) actionMenuSettings(); // btn3
                    } else {
                        barBtnId = -1;
                        actionClear();
                    }
				}
                v.invalidate();
                return true;
			} else {
                v.setBackgroundColor(0);
				v.invalidate();
				return true;
			}
		}
	};

    /**
     * Resetting barBtnId means the next tap on any button opens its panel again.
     */
    private void actionClear(){
        barBtnId = -1;
        mPanelSlide.clear(false);
    }

    private void actionLogcatToggle(){
        if(!pauseLogcat) pauseLogcat();
        else resumeLogcat();
    }

    /**
     * Recording state is judged by whether a writer is open, not by stopRecLogcat.
     */
    private void actionLogcatToggleRec(){
        if(fwLogcat != null) stopRecLogcat();
        else startRecLogcat();
    }

    private void actionLogcatFilter(){
        // The tag marks that the watcher is already attached, so reopening the filter panel does
        // not add a second listener that would refilter twice per keystroke.
        if (mPanelSlide.getTextboxView().getTag()==null){
            mPanelSlide.getTextboxView().addTextChangedListener(textWatcher);
            mPanelSlide.getTextboxView().setTag("textWatcher");
        }
        String ok = rString(R.string.ok);
        mPanelSlide.clear(true);
        mPanelSlide.setTextbox(logSubFilter);
        mPanelSlide.setLabel(R.string.floating_lc_filter);
        mPanelSlide.setButton(BUTTON_POSITIVE, ok, new View.OnClickListener() {
            @Override
            public void onClick(View view){actionClear();}});
        mPanelSlide.show();
    }
    
    private void actionMenuSettings(){
        String[] menu = {"priority level", "text size", "clear log list", "restore log list"};
        int[] menuIco = {R.drawable.ic_btn_check, R.drawable.ic_btn_tsize, R.drawable.ic_btn_clear, R.drawable.ic_btn_back};
        mPanelSlide.clear(true);
        // Each item view's tag is its index in menu, which the switch below maps to an action.
        mPanelSlide.setItemList(menu, menuIco, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = (int) view.getTag();
                switch (id){
                    case 0: actionLogcatLevel(); break;
                    case 1: actionLogcatTextSize(); break;
                    case 2: actionLogcatClear(); break;
                    case 3: actionLogcatRestore(); break;
                }
            }});
        mPanelSlide.show();
    }

    /**
     * Shows the six priorities with the current one checked; picking one saves its index and, if a
     * process is running, restarts reading with the new priority.
     */
    private void actionLogcatLevel(){
        String[] verbos = new String []{"Verbose (show all)", "Debug", "Info (default)", "Warnings", "Errors", "Fatals (highest priority)"};
        int current = logcatPriorityLevel;
        String cancel = rString(R.string.cancel);
        mPanelSlide.clear(true);
        mPanelSlide.setLabel(R.string.floating_lc_level);
        mPanelSlide.setCheckList(verbos, current, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionClear();
                logcatPriorityLevel = (int) view.getTag();
                mPrefs.edit().putInt(LC_LOGLEVEL, logcatPriorityLevel).commit();
                // reloadLogcat goes through stopAll, so both lists are emptied and only lines read
                // after the restart appear.
                if (pLogcat != null) reloadLogcat();
            }});
        mPanelSlide.setButton(BUTTON_NEGATIVE, cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {actionClear();}});
        mPanelSlide.show();
    }

    private void actionLogcatTextSize() {
        String[] sizes = {"Tiny", "Small", "Medium", "Large"};
        int tsize = mPrefs.getInt(LC_TEXTSIZE, 14);
        // Maps a stored size back to a row: 10 or less is Tiny, 12 Small, 14 Medium, anything
        // larger Large; a stored 13 checks Medium.
        int current = (tsize<=10) ? 0 : (tsize<=12) ? 1 : (tsize<=14) ? 2 : 3;
        String cancel = rString(R.string.cancel);
        mPanelSlide.clear(true);
        mPanelSlide.setLabel(R.string.floating_lc_textsize);
        mPanelSlide.setCheckList(sizes, current, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionClear();
                int tSize = (int) view.getTag();
                // Row index to size in steps of 2: Tiny 10, Small 12, Medium 14, Large 16.
                tSize= 10 + 2*tSize;
                mPrefs.edit().putInt(LC_TEXTSIZE, tSize).commit();
                adapter.notifyDataSetChanged();
            }});
        mPanelSlide.setButton(BUTTON_NEGATIVE, cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {actionClear();}});
        mPanelSlide.show();
    }
    
    private void actionLogcatClear() {
        final String[] menu = {rString(R.string.floating_lc_clear_message)};
        String cancel = rString(R.string.cancel);
        String confirm = rString(R.string.confirm);
        mPanelSlide.clear(true);
        mPanelSlide.setLabel(R.string.floating_lc_clear_list);
        // A single message row; its click does nothing, only the buttons act.
        mPanelSlide.setItemList(menu, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }});
        mPanelSlide.setButton(BUTTON_NEGATIVE, cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {actionClear();}});
        mPanelSlide.setButton(BUTTON_POSITIVE, confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionClear();
                // Later filtering keeps entries from this index on; with 50 buffered lines
                // clearPoint is 50. With an empty buffer it becomes 0, so nothing is skipped.
                clearPoint = logBuffer.size();
                // The list is cleared in place, so the adapter keeps the same object, while
                // logBuffer is kept so restore can rebuild from it.
                itemList.clear();
                adapter.notifyDataSetChanged();
            }});
        mPanelSlide.show();
    }

    /**
     * Confirming resets clearPoint to 0 and rebuilds the shown list from the whole buffer with the
     * saved filter and case flag.
     */
    private void actionLogcatRestore() {
        final String[] menu = {rString(R.string.floating_lc_restore_message)};
        String cancel = rString(R.string.cancel);
        String confirm = rString(R.string.confirm);
        mPanelSlide.clear(true);
        mPanelSlide.setLabel(R.string.floating_lc_restore_list);
        mPanelSlide.setItemList(menu, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }});
        mPanelSlide.setButton(BUTTON_NEGATIVE, cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {actionClear();}});
        mPanelSlide.setButton(BUTTON_POSITIVE, confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionClear();
                clearPoint = 0;
                logSubFilter = mPrefs.getString(LC_LOGFILTER, "");
                logSubFilterCS = mPrefs.getBoolean(LC_LOGFLTR_CS, logSubFilterCS);
                itemList = listFilter(logBuffer, logSubFilter, logSubFilterCS, clearPoint);
                adapter.setList(itemList);
                adapter.notifyDataSetChanged();
            }});
        mPanelSlide.show();
    }

    /**
     * Every text change in the filter box refilters the whole buffer at once.
     */
    private final TextWatcher textWatcher = new TextWatcher(){
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after){}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            filterLogcat(s);
        }
        @Override
        public void afterTextChanged(Editable s) {}
    };

	/**
	 * Trims and saves the filter text, then rebuilds itemList from logBuffer starting at
	 * clearPoint; the case flag is only read from prefs here, never written.
	 */
	public void filterLogcat(CharSequence s) {
        logSubFilter = s.toString().trim();
		logSubFilterCS = mPrefs.getBoolean(LC_LOGFLTR_CS, logSubFilterCS);
        mPrefs.edit().putString(LC_LOGFILTER, logSubFilter).commit();
		// itemList becomes a new list, so the handler's later appends go to the list the adapter
		// now shows.
		itemList = listFilter(logBuffer, logSubFilter, logSubFilterCS, clearPoint);
		adapter.setList(itemList);
		adapter.notifyDataSetChanged();
	}

    /**
     * Returns a new list of items from index startPoint on whose text contains subFilter; a null
     * filter returns the input list itself. An empty filter keeps every item from startPoint,
     * since every string contains "".
     */
    public List<LcMan_ListItem> listFilter(List<LcMan_ListItem> list, String subFilter, boolean caseSensitive, int startPoint) {
		if (subFilter == null) return list;
		List<LcMan_ListItem> newList = new ArrayList<>();
		// Without case sensitivity both the filter and each item text are lowercased with the
		// default locale.
		if (!caseSensitive) subFilter = subFilter.toLowerCase(Locale.getDefault());
		int n = 0;
		for (LcMan_ListItem lcman_listItem : list) {
			try {
				// n counts items already passed, so with 5 items and startPoint 3 only the items
				// at indices 3 and 4 are tested.
				if(n>=startPoint){
					String ss = lcman_listItem.getText();
					if (!caseSensitive) ss = ss.toLowerCase(Locale.getDefault());
                    if (ss.contains(subFilter)) newList.add(lcman_listItem);
				}
				n++;
			} catch (Exception ignored) {}
		}
		return newList;
	}

	/**
	 * Starts a new reader thread; any previous one exits once it sees logcatGen change.
	 */
	public void startLogcat() {
		final LcManHandler handler = new LcManHandler(this);
		stopLogcat = false; pauseLogcat = false;
		final int gen = ++logcatGen;
        barBtn0.setImageResource(R.drawable.ic_btn_pause);
		Thread td = new Thread() {
			public void run() {
				OutputStream os = null;
				BufferedReader reader = null;
				Process p = null;
				boolean logcatOK = false;
				try {
					// Tries a root shell first and asks it for `id`, so that logcat runs as root
					// only when root is actually granted.
					p = pLogcat = Runtime.getRuntime().exec(new String[]{"su"});
					os = p.getOutputStream();
					reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
					os.write("id\n".getBytes());
					os.flush();
					int n = 0;
					// Polls every 100 ms while n counts up by 100, so it waits up to about 30
					// seconds for the shell to answer.
					while (!reader.ready() && n <= 30000) {Thread.sleep(100); n = n + 100;}
					if (reader.ready()) {
						String line = reader.readLine();
						if (line != null && line.contains("uid=0")) {
							// The priority index picks the minimum level letter; level 2 sends
							// "logcat *:I".
							os.write(("logcat *:" + "VDIWEF".charAt(logcatPriorityLevel) + "\n").getBytes());
							os.flush();
							logcatOK = true;
						}
					}
				} catch (Exception ignored) { }
				// Without a confirmed root shell the su process is told to exit, closed and
				// destroyed, and pLogcat is cleared only if it still points at this process.
				if (!logcatOK) {
					try {
						os.write("exit\n".getBytes());
						os.flush();
					} catch (Exception ignored) {}
					try {
						os.close();
						reader.close();
					} catch (Exception ignored) {}
					try {
						p.destroy();
					} catch (Exception ignored) {}
					if (pLogcat == p) pLogcat = null;
				}
				// Falls back to a plain logcat process, but only if no newer startLogcat has begun
				// meanwhile.
				if (!logcatOK && gen == logcatGen) {
					try {
						pLogcat = Runtime.getRuntime().exec(new String[]{"logcat", "*:" + "VDIWEF".charAt(logcatPriorityLevel)});
						reader = new BufferedReader(new InputStreamReader(pLogcat.getInputStream()));
					} catch (Exception ignored) {}
				}
				try {
					// Exits when stopped or superseded; a read that throws, for example when the
					// process is destroyed, also ends the thread.
					while (!stopLogcat && gen == logcatGen) {
						int recs = 0;
						String logSubFilterC;
						// The lowercase filter is recomputed each poll round, so filter edits take
						// effect on the next round.
						if (logSubFilterCS) logSubFilterC = logSubFilter; else logSubFilterC = logSubFilter.toLowerCase();
						if (reader.ready()) {
							while (!stopLogcat && gen == logcatGen && reader.ready()) {
								String line = reader.readLine();
								// A line is shown if the filter is empty or matches, and logcat is
								// not paused; all other lines, including every line while paused,
								// are still sent as buffer-only.
								if (((logSubFilter.length()==0)||(logSubFilterCS?line.contains(logSubFilter):line.toLowerCase().contains(logSubFilterC)))&&!pauseLogcat) {
									Message.obtain(handler, 0, line).sendToTarget();
									logCount++;
									// During long bursts the list scrolls every 101 shown lines:
									// recs resets to 0 and is incremented to 1, so the first
									// scroll follows the 102nd line.
									if (recs>100){Message.obtain(handler, 1).sendToTarget(); recs = 0;}
									recs++;
								} else {Message.obtain(handler, 2, line).sendToTarget();}
							}
						}
						Thread.sleep(100);
						// After each 100 ms pause one scroll is posted, only if this round showed
						// at least one line.
						if (recs>0) Message.obtain(handler, 1).sendToTarget(); // scroll list only when new recs
					}
				} catch(Exception ignored) {}
			}
		};
		td.start();
	}

	/**
	 * Ends recording and reading, then empties both the full buffer and the shown list.
	 */
	public void stopAll() {
		stopRecLogcat();
		stopLogcat();
		logBuffer.clear();
		itemList.clear();
	}

    /**
     * startLogcat bumps logcatGen, so the old thread exits even though stopLogcat goes back to
     * false.
     */
    private void reloadLogcat() {
		stopAll();
		startLogcat();
	}

    /**
     * While paused, lines are still read and buffered but not shown or recorded.
     */
    public void pauseLogcat() {
		pauseLogcat = true;
        barBtn0.setImageResource(R.drawable.ic_btn_play);
	}

    public void resumeLogcat() {
		pauseLogcat = false;
        barBtn0.setImageResource(R.drawable.ic_btn_pause);
    }

    /**
     * Destroying the process ends its output; the reader thread also checks the stop flag.
     */
    public void stopLogcat() {
		stopLogcat = true;
        barBtn0.setImageResource(R.drawable.ic_btn_play);
        if (pLogcat != null) {
			pLogcat.destroy();
			pLogcat = null;
		}
	}

	/**
	 * Opens a new text file in a "LogcatX" folder at the external storage root, named Log_ plus
	 * local date and time, and writes a header line.
	 */
	private void startRecLogcat() {
		boolean recReady = true;
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		String dirPath = path + "LogcatX" + "/";
		File file = new File(dirPath);
		if (!file.exists()) recReady = file.mkdirs();
		if (recReady) {
			Calendar clndr = new GregorianCalendar();
			String recFileName = clndr.get(Calendar.YEAR) + "";
			// Each field is zero padded to two digits: month index 2 becomes "-03" and hour 7
			// becomes "_07".
			recFileName += ((clndr.get(Calendar.MONTH) + 1 <= 9) ? "-0" : "-") + (clndr.get(Calendar.MONTH) + 1);
			recFileName += ((clndr.get(Calendar.DAY_OF_MONTH) <= 9) ? "-0" : "-") + clndr.get(Calendar.DAY_OF_MONTH);
			recFileName += ((clndr.get(Calendar.HOUR_OF_DAY) <= 9) ? "_0" : "_") + clndr.get(Calendar.HOUR_OF_DAY);
			recFileName += ((clndr.get(Calendar.MINUTE) <= 9) ? "-0" : "-") + clndr.get(Calendar.MINUTE);
			recFileName += ((clndr.get(Calendar.SECOND) <= 9) ? "-0" : "-") + clndr.get(Calendar.SECOND);
            recFileName = "Log_" + recFileName + ".txt";
			try {
				// FileWriter creates the file, replacing any file with the same name.
				fwLogcat = new FileWriter(dirPath + recFileName);
				String header = "---- " + DateFormat.getDateTimeInstance().format(new Date()) + " ----\n\n";
				fwLogcat.write(header);
				recReady = true;
			} catch (Exception ignored) {
				recReady = false;
			}
		}
		// On failure recording stays off and the plain record icon remains; on success the red
		// icon shows it is active.
		if (!recReady) {stopRecLogcat = true; barBtn1.setImageResource(R.drawable.ic_btn_record);}
		else {stopRecLogcat = false; barBtn1.setImageResource(R.drawable.ic_btn_record_red);}
	}

    /**
     * Writes a footer with the current date and time, closes the file and nulls the writer so the
     * record toggle sees recording as off.
     */
    private void stopRecLogcat() {
		stopRecLogcat = true;
        barBtn1.setImageResource(R.drawable.ic_btn_record);
        if (fwLogcat != null) {
			try {
				String footer = "---- " + DateFormat.getDateTimeInstance().format(new Date()) + " ----\n";
				fwLogcat.write(footer);
			} catch (Exception ignored) {}
			try {
				fwLogcat.close();
			} catch (Exception ignored) {}
			fwLogcat = null;
		}
	}

	/**
	 * Looks up a string resource through this view's resources.
	 */
	public String rString(int id) {return getResources().getString(id);}

    private int rColor(int id) {
		return ContextCompat.getColor(mContext, id);
    }

	/**
	 * Has an empty body, so any data passed here is ignored.
	 */
	public void onReceiveData(int dataType, int resultCode, Bundle resultData) {}

    /**
     * Loads a drawable through ContextCompat using the stored context.
     */
    public Drawable rDrawable(int id){
        Drawable drawable;
        drawable = ContextCompat.getDrawable(mContext, id);
        return drawable;
    }

}
