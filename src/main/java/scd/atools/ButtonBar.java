/*
 * Builds a bar of touchable cells and sliders entirely in code, each one a vertical LinearLayout
 * that is added as a child view and also appended to mButtons, so its Integer tag equals its
 * position in that list. Touching a button cell paints its background while the finger is down;
 * releasing inside the cell reports the cell's index to OnItemClickListener. Slider progress
 * changes go to OnSliderChangeListener. The index-based accessors later dim, highlight or relabel
 * cells that already exist. Every constructor loads sizes and colors through init(), and
 * resetButtonBar clears the views and the list together so that indexes start again at zero.
 */
package scd.atools;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class ButtonBar extends LinearLayout {

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Init
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    private final Context mContext;

    /**
     * Every constructor keeps the context for building child views and runs init(), so the
     * dimensions and colors are ready before any add method is called.
     */
    public ButtonBar(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public ButtonBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    public ButtonBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Button Bar's Button Click Listener
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public interface OnItemClickListener {
        /**
         * pos is the tag of the touched cell, which is its index in mButtons; sliders share that
         * count, so indexes include any sliders added before the button.
         */
        void onItemClick(View v, int pos);
    }

    /**
     * The button touch listener calls this directly when a finger lifts inside a cell, so it must
     * be set before the user can tap a button.
     */
    public OnItemClickListener mItemClickListener;

    public void setOnItemClickListener(final OnItemClickListener aListener) {
        mItemClickListener = aListener;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Slider Value Change Listener
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public interface OnSliderChangeListener {
        /**
         * Unlike the item callback, v here is the SeekBar itself rather than its container, and
         * pos is the slider's progress in 0..100, not an index.
         */
        void onSliderChange(View v, int pos);
    }

    /**
     * This is called on every progress change of any slider, so it must be set before a slider can
     * move.
     */
    public OnSliderChangeListener mSliderChangeListener;

    public void setOnSliderChangeListener(final OnSliderChangeListener aListener) {
        mSliderChangeListener = aListener;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Resources
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    private int mHeight;
    /**
     * Minimum width of button cells; slider cells use mMinSliderWidth instead.
     */
    private int mMinButtonWidth;
    private int mMinSliderWidth;
    private int mTextColor;
    /**
     * Background color of a button cell while a finger is on it.
     */
    private int mPressedColor;
    /**
     * Used by setButtonHighlighted both as the icon color filter and as the label color.
     */
    private int mHighlightedColor;

    /**
     * Holds every cell container, buttons and sliders alike, in the order they were added. The
     * list index equals the tag set on the container, and the listeners report that tag.
     */
    private final ArrayList<LinearLayout> mButtons = new ArrayList<>();

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Global methods
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    private void init() {
        // getDimension already returns pixels for the current density; the int cast drops any
        // fraction.
        mHeight = (int) getResources().getDimension(R.dimen.bottom_bar_height);
        mMinButtonWidth = (int) getResources().getDimension(R.dimen.bottom_bar_min_button_width);
        mMinSliderWidth = (int) getResources().getDimension(R.dimen.bottom_bar_min_slider_width);

        mTextColor = rColor(R.color.color_text_primary_light);
        mPressedColor = rColor(R.color.color_accent_red);
        // A fixed opaque color that is not read from resources, so it does not follow the theme.
        mHighlightedColor = 0xFF00FF80;
    }

    /**
     * Both must be cleared together: new tags are taken from mButtons.size(), so clearing only the
     * views would leave the new cells numbered after the old ones.
     */
    public void resetButtonBar() {
        removeAllViews();
        mButtons.clear();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Methods for buttons management
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public void addButton(Drawable aIcon, String aText) {
        // 4 dp in pixels; for example, at density 2.0 this gives 8 px of padding on each side of
        // the cell.
        int padding = dipToPix(4);

        LinearLayout lButton = new LinearLayout(mContext);
        // Every button variant uses weight 0.5, so buttons share the spare space equally; sliders
        // use 0.33.
        lButton.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                mHeight,
                0.5f));
        lButton.setMinimumWidth(mMinButtonWidth);
        lButton.setOrientation(LinearLayout.VERTICAL);
        lButton.setGravity(Gravity.CENTER);
        lButton.setPadding(padding, padding, padding, padding);

        ImageView lIcon = new ImageView(mContext);
        // The icon is a square half the bar height, which leaves the lower half for the label.
        lIcon.setLayoutParams(new LayoutParams(
                mHeight / 2,
                mHeight / 2));
        lIcon.setImageDrawable(aIcon);

        TextView lTitle = new TextView(mContext);
        lTitle.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        lTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        lTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        lTitle.setTextColor(mTextColor);
        lTitle.setText(aText);

        lButton.addView(lIcon);
        lButton.addView(lTitle);
        lButton.setOnTouchListener(buttonTouchListener);
        // The tag is the index this cell is about to take in mButtons; the touch listener reads it
        // back on release.
        lButton.setTag(mButtons.size());

        mButtons.add(lButton);

        addView(lButton);
        invalidate();
    }

    /**
     * Icon-only variant: the icon is a full bar-height square, inset by twice the cell padding.
     */
    public void addButton(Drawable aIcon) {
        int padding = dipToPix(4);
        // For example, at density 2.0 padding is 8 px and spaces is 16 px, so a 96 px icon square
        // draws its image in the middle 64 px.
        int spaces = padding * 2;

        LinearLayout lButton = new LinearLayout(mContext);
        lButton.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                mHeight,
                0.5f));
        lButton.setMinimumWidth(mMinButtonWidth);
        lButton.setOrientation(LinearLayout.VERTICAL);
        lButton.setGravity(Gravity.CENTER);
        lButton.setPadding(padding, padding, padding, padding);

        ImageView lIcon = new ImageView(mContext);
        lIcon.setLayoutParams(new LayoutParams(
                mHeight,
                mHeight));
        lIcon.setPadding(spaces, spaces, spaces, spaces);
        lIcon.setImageDrawable(aIcon);

        lButton.addView(lIcon);
        lButton.setOnTouchListener(buttonTouchListener);
        lButton.setTag(mButtons.size());

        mButtons.add(lButton);

        addView(lButton);
        invalidate();
    }

    /**
     * Text-only variant: a larger 18 dp label, shown in upper case.
     */
    public void addButton(String aText) {
        int padding = dipToPix(4);

        LinearLayout lButton = new LinearLayout(mContext);
        lButton.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                mHeight,
                0.5f));
        lButton.setMinimumWidth(mMinButtonWidth);
        lButton.setOrientation(LinearLayout.VERTICAL);
        lButton.setGravity(Gravity.CENTER);
        lButton.setPadding(padding, padding, padding, padding);

        TextView lTitle = new TextView(mContext);
        lTitle.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        lTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        lTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        lTitle.setTextColor(mTextColor);
        // Upper-casing happens only here; changeButtonLabel later sets its text exactly as given.
        lTitle.setText(aText.toUpperCase());

        lButton.addView(lTitle);
        lButton.setOnTouchListener(buttonTouchListener);
        lButton.setTag(mButtons.size());

        mButtons.add(lButton);

        addView(lButton);
        invalidate();
    }

    /**
     * Returns true for every action, so the cell consumes the whole gesture and later MOVE and UP
     * events reach this listener.
     */
    private final View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, final MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundColor(mPressedColor);
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // getDrawingRect is in the view's own coordinates, the same space as
                // event.getX/getY. Sliding off the cell clears the pressed color, but sliding back
                // does not restore it.
                Rect itemRect = new Rect();
                v.getDrawingRect(itemRect);
                int motionX = (int) event.getX();
                int motionY = (int) event.getY();
                if (!itemRect.contains(motionX, motionY))
                    v.setBackgroundColor(Color.TRANSPARENT);
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Release always clears the pressed color, but the click fires only inside the
                // cell. For example, on a 100 by 60 px cell a release at (120, 30) is outside, so
                // no callback is made.
                v.setBackgroundColor(Color.TRANSPARENT);

                Rect itemRect = new Rect();
                v.getDrawingRect(itemRect);
                int motionX = (int) event.getX();
                int motionY = (int) event.getY();
                if (itemRect.contains(motionX, motionY)) {
                    // The tag was stored as an Integer and is unboxed back to the cell's index.
                    int idx = (int) v.getTag();
                    mItemClickListener.onItemClick(v, idx);
                }
                return true;
            }
            // Any other action, such as a cancel, just clears the pressed color.
            v.setBackgroundColor(Color.TRANSPARENT);
            return true;
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Methods for sliders management
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public void addSlider(int aValue) {
        // Slider cells pad only their bottom edge, so the SeekBar can span the full width.
        int pading = dipToPix(4);

        LinearLayout lButton = new LinearLayout(mContext);
        // Weight 0.33, so a slider claims less spare space than a button.
        lButton.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                mHeight,
                0.33f));
        lButton.setMinimumWidth(mMinSliderWidth);
        lButton.setOrientation(LinearLayout.VERTICAL);
        lButton.setGravity(Gravity.CENTER);
        lButton.setPadding(0, 0, 0, pading);

        SeekBar lSlider = new SeekBar(mContext);
        lSlider.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Every state maps to white, so the track background stays white whether the slider is
        // enabled, pressed or disabled; the empty set matches anything not caught earlier.
        int[][] lStateList = new int[][] {
                new int[] {android.R.attr.state_enabled},
                new int[] {android.R.attr.state_pressed},
                new int[] { -android.R.attr.state_enabled},
                new int[] {},
        };
        int[] lColors = new int[] {
                Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE,
        };
        lSlider.setProgressBackgroundTintList(new ColorStateList(lStateList, lColors));
        // The range is 0..100; ProgressBar clamps out-of-range values passed to setProgress.
        lSlider.setMax(100);
        // The change listener is attached only afterwards, so this initial value is not reported
        // to mSliderChangeListener.
        lSlider.setProgress(aValue);
        lSlider.setOnTouchListener(sliderTouchListener);
        lSlider.setOnSeekBarChangeListener(sliderChangeListener);

        lButton.addView(lSlider);
        // Sliders take an index from the same sequence as buttons, but they get no button touch
        // listener, so they never produce item clicks.
        lButton.setTag(mButtons.size());

        mButtons.add(lButton);

        addView(lButton);
        invalidate();
    }

    /**
     * On DOWN the parent chain is told not to intercept, so a scrolling ancestor cannot take over
     * the drag; UP allows interception again. The event is then passed to the SeekBar's own
     * handling, and true is returned so the gesture stays here.
     */
    private final View.OnTouchListener sliderTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, final MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                v.getParent().requestDisallowInterceptTouchEvent(true);
            if (event.getAction() == MotionEvent.ACTION_UP)
                v.getParent().requestDisallowInterceptTouchEvent(false);

            v.onTouchEvent(event);
            return true;
        }
    };

    /**
     * The fromUser flag is ignored, so programmatic changes after creation are reported the same
     * way as drags.
     */
    private final SeekBar.OnSeekBarChangeListener sliderChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mSliderChangeListener.onSliderChange(seekBar, progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Additional methods
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public int getButtonCount() {
        // The count includes sliders, not only buttons.
        return mButtons.size();
    }

    /**
     * Uses ArrayList.get, so an index outside 0..size-1 throws IndexOutOfBoundsException.
     */
    public LinearLayout getButton(int aIndex) {
        return mButtons.get(aIndex);
    }

    public void setButtonEnabled(int aIndex, boolean aValue) {
        LinearLayout lButton = getButton(aIndex);
        // Touch listeners are not invoked on a disabled view, so a disabled cell stops reporting
        // clicks.
        lButton.setEnabled(aValue);

        int cnt = lButton.getChildCount();
        for (int i = 0; i < cnt; i++) {
            View lChild = lButton.getChildAt(i);
            if (lChild instanceof ImageView) {
                // Disabled icons are drawn at alpha 96 of 255, about 38 percent.
                int alpha = (aValue) ? 255 : 96;
                ((ImageView) lChild).setImageAlpha(alpha);
                lButton.invalidate();
            }
            if (lChild instanceof TextView) {
                int color = mTextColor;
                // The label keeps its RGB but gets alpha 0x60, the same 96 as the icon; for
                // example, 0xFF202020 becomes 0x60202020. Re-enabling restores mTextColor, which
                // also drops any highlight color.
                if (!aValue) color = (color & 0x00FFFFFF) | 0x60000000;
                ((TextView) lChild).setTextColor(color);
                lButton.invalidate();
            }
        }
    }

    /**
     * The label color is replaced outright, so highlighting a disabled cell removes its dimmed
     * label, and un-highlighting returns it to the full mTextColor.
     */
    public void setButtonHighlighted(int aIndex, boolean aValue) {
        LinearLayout lButton = getButton(aIndex);

        int cnt = lButton.getChildCount();
        for (int i = 0; i < cnt; i++) {
            View lChild = lButton.getChildAt(i);
            if (lChild instanceof ImageView) {
                if (aValue)
                    ((ImageView) lChild).setColorFilter(mHighlightedColor);
                else
                    ((ImageView) lChild).clearColorFilter();
                lButton.invalidate();
            }
            if (lChild instanceof TextView) {
                int color = aValue ? mHighlightedColor : mTextColor;
                ((TextView) lChild).setTextColor(color);
                lButton.invalidate();
            }
        }
    }

    /**
     * Only the first ImageView is replaced; text-only and slider cells have none and are left
     * unchanged.
     */
    public void changeButtonIcon(int aIndex, Drawable aResource) {
        LinearLayout lButton = getButton(aIndex);

        int cnt = lButton.getChildCount();
        for (int i = 0; i < cnt; i++) {
            View lChild = lButton.getChildAt(i);
            if (lChild instanceof ImageView) {
                ((ImageView) lChild).setImageDrawable(aResource);
                lButton.invalidate();
                break;
            }
        }
    }

    /**
     * Only the first TextView is changed; a SeekBar is not a TextView, so slider cells are left
     * unchanged.
     */
    public void changeButtonLabel(int aIndex, String aText) {
        LinearLayout lButton = getButton(aIndex);

        int cnt = lButton.getChildCount();
        for (int i = 0; i < cnt; i++) {
            View lChild = lButton.getChildAt(i);
            if (lChild instanceof TextView) {
                ((TextView) lChild).setText(aText);
                lButton.invalidate();
                break;
            }
        }
    }

    private int rColor(int aRColor) {
        return ContextCompat.getColor(mContext, aRColor);
    }

    private int dipToPix(int aValue) {
        float density = mContext.getResources().getDisplayMetrics().density;
        // Truncates toward zero; for example, 4 dp at density 1.5 gives 6 px.
        return (int) (aValue * density);
    }

}
