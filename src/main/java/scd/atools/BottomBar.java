/*
 * Builds a bar of equal-width buttons in code and reports taps on them by index. Each addButton
 * variant adds a vertical LinearLayout holding an icon, a label or both, tags it with its position
 * in mButtons and attaches the shared touch listener. That listener highlights the pressed button
 * and, when the finger lifts inside it, calls the OnItemClickListener with the tag. Disabling a
 * button or changing its icon or label looks it up by the same index. resetBottomBar empties both
 * the views and the list, so numbering restarts at 0.
 */
package scd.atools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class BottomBar extends LinearLayout {
	private Context mContext;
	private int mPressedColor;
	private int mTextColor;
	private int mSize;
	/**
	 * Set this before the user can tap, because the touch listener calls it directly on every
	 * completed tap.
	 */
	public OnItemClickListener mItemClickListener;
	private ArrayList<LinearLayout> mButtons = new ArrayList<>();

	public BottomBar(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public BottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public BottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		init();
	}

	public BottomBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mContext = context;
		init();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mItemClickListener = listener;
	}

	private void init() {
		// The bar height in pixels also sizes the icons. The text and pressed colours are resolved
		// once here and reused for every button.
		mSize = (int) getResources().getDimension(R.dimen.bottom_bar_height);
		mTextColor = rColor(R.color.color_text_primary_light);
		mPressedColor = rColor(R.color.color_accent_red);
	}

	public void resetBottomBar() {
		removeAllViews();
		mButtons.clear();
	}

	public void addButton(Drawable icon, String label) {
		int padding = dipToPix(4);

		LinearLayout button = new LinearLayout(mContext);
		// Every button gets the same weight, so the bar's width is shared equally among however
		// many buttons are added.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mSize, 0.5f);
		button.setLayoutParams(params);
		button.setOrientation(LinearLayout.VERTICAL);
		button.setGravity(Gravity.CENTER);
		button.setPadding(padding, padding, padding, padding);

		ImageView iv = new ImageView(mContext);
		// Here the icon takes half the bar height so the label fits below it; icon-only buttons
		// use the full height.
		LayoutParams ivParams = new LayoutParams(mSize / 2, mSize / 2);
		iv.setLayoutParams(ivParams);
		iv.setImageDrawable(icon);

		TextView tv = new TextView(mContext);
		LayoutParams tvParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(tvParams);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		tv.setTextColor(mTextColor);
		tv.setText(label);

		button.addView(iv);
		button.addView(tv);
		button.setOnTouchListener(buttonTouchListener);
		// The tag is the index this button will have in mButtons, and the touch listener reads it
		// back as the click position. It stays correct because buttons are only appended or all
		// cleared together.
		button.setTag(mButtons.size());
		mButtons.add(button);
		addView(button);
		invalidate();
	}

	public void addButton(Drawable icon) {
		int padding = dipToPix(4);

		LinearLayout button = new LinearLayout(mContext);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mSize, 0.5f);
		button.setLayoutParams(params);
		button.setOrientation(LinearLayout.VERTICAL);
		button.setGravity(Gravity.CENTER);
		button.setPadding(padding, padding, padding, padding);

		ImageView iv = new ImageView(mContext);
		LayoutParams ivParams = new LayoutParams(mSize, mSize);
		iv.setLayoutParams(ivParams);
		iv.setImageDrawable(icon);

		button.addView(iv);
		button.setOnTouchListener(buttonTouchListener);
		button.setTag(mButtons.size());

		mButtons.add(button);
		addView(button);
		invalidate();
	}

	public void addButton(String label) {
		int padding = dipToPix(4);

		LinearLayout button = new LinearLayout(mContext);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mSize, 0.5f);
		button.setLayoutParams(params);
		button.setOrientation(LinearLayout.VERTICAL);
		button.setGravity(Gravity.CENTER);
		button.setPadding(padding, padding, padding, padding);

		TextView tv = new TextView(mContext);
		LayoutParams tvParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(tvParams);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		tv.setTextColor(mTextColor);
		// Text-only buttons show the label upper-cased in the default locale at 18 dp, larger than
		// the 12 dp used under icons.
		tv.setText(label.toUpperCase());

		button.addView(tv);
		button.setOnTouchListener(buttonTouchListener);
		button.setTag(mButtons.size());
		mButtons.add(button);
		addView(button);
		invalidate();
	}

	private LinearLayout getButton(int buttonIndex) {
		LinearLayout button;
		// Throws IndexOutOfBoundsException for an index not yet added, so callers must use
		// positions that follow the order of the addButton calls.
		button = mButtons.get(buttonIndex);
		return button;
	}

	public void setButtonDisabled(int buttonIndex) {
		LinearLayout button = getButton(buttonIndex);

		// A disabled view does not pass touches to its OnTouchListener, so this also stops click
		// reports; the loop below only changes the looks.
		button.setEnabled(false);
		View view;
		int childCount = button.getChildCount();
		for (int index = 0; index < childCount; index++) {
			// Graying out keeps each child's colour but lowers its opacity. The icon gets alpha 96
			// of 255, and the text keeps its RGB with alpha 0x60, also 96, so both fade alike.
			view = button.getChildAt(index);
			// Correct icon color to grey
			if (view instanceof ImageView) {
				// setImageAlpha exists from API 16; older versions fade the whole ImageView by the
				// same fraction, 96/255.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					((ImageView) view).setImageAlpha(96);
				} else {
					view.setAlpha(96 / 255f);
				}
				button.invalidate();
			}
			// Correct text color to grey
			if (view instanceof TextView) {
				((TextView) view).setTextColor((mTextColor & 0x00ffffff) | 0x60000000);
				button.invalidate();
			}
		}
	}

	public void changeButtonIcon(int buttonIndex, Drawable drawable) {
		View view;
		LinearLayout button = getButton(buttonIndex);
		int childCount = button.getChildCount();
		for (int index = 0; index < childCount; index++) {
			view = button.getChildAt(index);
			// Change icon
			if (view instanceof ImageView) {
				((ImageView) view).setImageDrawable(drawable);
				button.invalidate();
				// Only the first ImageView is changed; a label-only button has none and is left as
				// it is.
				break;
			}
		}
	}

	public void changeButtonLabel(int buttonIndex, String label) {
		View view;
		LinearLayout button = getButton(buttonIndex);
		int childCount = button.getChildCount();
		for (int index = 0; index < childCount; index++) {
			view = button.getChildAt(index);

			// Change text
			if (view instanceof TextView) {
				((TextView) view).setText(label);
				button.invalidate();
				// Only the first TextView is changed, so an icon-only button is left unchanged.
				break;
			}
		}
	}

	public interface OnItemClickListener {
		void onItemClick(View view, @SuppressWarnings("UnusedParameters") int position);
	}

	private View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// A press paints the accent colour. Moving off the button clears it, but the gesture
			// is still tracked.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundColor(mPressedColor);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				Rect r = new Rect();
				v.getDrawingRect(r);
				if (!r.contains((int) event.getX(), (int) event.getY())) {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundColor(Color.TRANSPARENT);
				Rect r = new Rect();
				v.getDrawingRect(r);
				// A click counts only if the finger lifts inside the button's own bounds; lifting
				// outside just clears the highlight.
				if (r.contains((int) event.getX(), (int) event.getY())) {
					int position = (int) v.getTag();
					mItemClickListener.onItemClick(v, position);
				}
			} else {
				// Any other action, such as a cancelled gesture, clears the highlight without a
				// click.
				v.setBackgroundColor(Color.TRANSPARENT);
			}
			// Returning true consumes the gesture, so the later move and up events reach this
			// listener.
			return true;
		}
	};

	private int rColor(int resId) {
		return ContextCompat.getColor(mContext, resId);
	}

	private int dipToPix(int value) {
		float scale = mContext.getResources().getDisplayMetrics().density;
		// The result is truncated: 4 dp at density 2.625 gives 10.5, stored as 10 pixels.
		return (int) (value * scale);
	}
}
