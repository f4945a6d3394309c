/*
 * Builds a horizontal row of three text views (minus, value, plus) whose clicks call step. step
 * moves a whole-number value within the {min, max, step} strings given to setValues. The value is
 * kept as a string, and setValue and setInitValue both redraw it. Its colour shows whether it
 * differs from the initial value. A registered listener hears each change made by a press, but not
 * changes made through setValue.
 */
package scd.atools;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A "-  value  +" stepper. In MODE_NUMBER the values array is {min, max, step} and the value is
 * a whole number. The value is drawn in the second colour while it differs from the initial value.
 */
public class ValuePicker extends LinearLayout {
    public static final int MODE_NUMBER = 1;

    private int mMode = MODE_NUMBER;
    private int[] mColors = {0xFF808080, 0xFF3F8FE5}; // unchanged, changed
    /**
     * Must hold min, max and step as number strings before any press, because step parses all
     * three.
     */
    private String[] mValues = new String[0];
    private String mInitValue;
    private String mValue;
    private OnValueChangedListener mListener;

    private TextView mMinus;
    private TextView mValueView;
    private TextView mPlus;

    public interface OnValueChangedListener {
        void valueChanged(ValuePicker picker, int val);
    }

    public ValuePicker(Context context) {
        super(context);
        initialize();
    }

    public ValuePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mMinus = newText("\u2212");
        mValueView = newText("");
        mPlus = newText("+");
        // A minimum width of 4 ems keeps the row from resizing for short values.
        mValueView.setMinEms(4);
        addView(mMinus);
        addView(mValueView);
        addView(mPlus);
        mMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step(-1);
            }
        });
        mPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step(1);
            }
        });
    }

    private TextView newText(String text) {
        TextView tv = new TextView(getContext());
        // All three views share 8 dp padding and 18 dp text.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        tv.setPadding(pad, pad, pad, pad);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        tv.setText(text);
        return tv;
    }

    /**
     * Moves one step down (-1) or up (+1), stopping at the ends, and tells the listener the new
     * number.
     */
    private void step(int dir) {
        long min = Long.parseLong(mValues[0]);
        long max = Long.parseLong(mValues[1]);
        long st = Long.parseLong(mValues[2]);
        long cur;
        try {
            // A value that is not a number restarts from min.
            cur = Long.parseLong(mValue);
        } catch (Exception e) {
            cur = min;
        }
        // The next value is clamped to [min, max], so with min 0 and step 256, minus at 100 gives
        // 0. A press that can't move returns without notifying anyone.
        long next = Math.max(min, Math.min(max, cur + dir * st));
        if (next == cur) return;
        setValue(String.valueOf(next));
        // The listener receives the value cast to int.
        if (mListener != null) mListener.valueChanged(this, (int) next);
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public int[] getColors() {
        return mColors;
    }

    public void setColors(int[] colors) {
        mColors = colors;
        updateView();
    }

    public String[] getValues() {
        return mValues;
    }

    public void setValues(String[] values) {
        mValues = values;
    }

    public String getInitValue() {
        return mInitValue;
    }

    public void setInitValue(String initValue) {
        mInitValue = initValue;
        updateView();
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
        updateView();
    }

    public boolean hasChanged() {
        // Compares strings, so the value counts as changed whenever its text differs from the
        // initial text; a null value never counts.
        return mValue != null && !mValue.equals(mInitValue);
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        mListener = listener;
    }

    private void updateView() {
        mValueView.setText(mValue);
        // Called after each change to the value, initial value or colours, so the text and its
        // colour stay current.
        mValueView.setTextColor(hasChanged() ? mColors[1] : mColors[0]);
    }
}
