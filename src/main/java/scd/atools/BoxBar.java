/*
 * Provides a fixed-height bar that shows one of three prebuilt layouts: a centered title, a back
 * button beside a scrollable path, or a search field with a close button. Each constructor works
 * out the height in pixels, then init builds all three layouts once, and setMode swaps which one
 * is attached as the bar's only child. setTitle and setPath update the hidden layouts too, so they
 * can be called in any mode. The two buttons use touch listeners that highlight on press and call
 * the registered callback only when the finger is lifted inside the button.
 */
package scd.atools;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

public class BoxBar extends LinearLayout
{
	public static final int TITLE_MODE = 0;
	public static final int NAV_MODE = 1;
	public static final int SEARCH_MODE = 2;
	
	/**
	 * Held because init, rColor and dipToPix need it during construction.
	 */
	private final Context mContext;
	private LinearLayout mTitleLayout, mSearchLayout, mSearchCloseButton, mNavBackButton, mNavLayout;
	private EditText mSearchEditText;
	private TextView mTitleTextView, mNavTextView;
	
	/**
	 * Height in pixels shared by every row and button, and used to size the icons.
	 */
	private int mHeight;
	private int mTextColor;
	private int mPressedColor;
	
	public BoxBar(Context context)
	{
		super(context);
		
		// Assigned before dipToPix, which reads the display density through mContext.
		mContext = context;
		
		mHeight = dipToPix(40);
		
		init();
	}

	public BoxBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mContext = context;
		
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{ android.R.attr.layout_height });

		// getLayoutDimension returns -1 for match_parent and -2 for wrap_content, so any negative
		// value falls back to 40dp; an explicit size such as 48dp arrives already in pixels.
		mHeight = a.getLayoutDimension(0, dipToPix(40));
		if (mHeight < 0)
			mHeight = dipToPix(40);
		a.recycle();
		
		init();
	}

	public BoxBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mContext = context;
		
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{ android.R.attr.layout_height });

		mHeight = a.getLayoutDimension(0, dipToPix(40));
		if (mHeight < 0)
			mHeight = dipToPix(40);
		a.recycle();
		
		init();
	}

	public BoxBar(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
		mContext = context;
		
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{ android.R.attr.layout_height });

		mHeight = a.getLayoutDimension(0, dipToPix(40));
		if (mHeight < 0)
			mHeight = dipToPix(40);
		a.recycle();
		
		init();
	}

	
	/**
	 * Builds all three layouts up front so setMode only has to swap views and each keeps its text
	 * between switches.
	 */
	private void init()
	{
		mTextColor = rColor(R.color.color_text_primary_light);
		mPressedColor = rColor(R.color.color_accent_red);

		// Truncated, so multiples of it can differ from dipToPix: at density 2.75, uDip is 2 and
		// 12 * uDip is 24 px, while dipToPix(12) is 33 px.
		int uDip = dipToPix(1);

		{
			// initialize title box-bar
			mTitleLayout =new LinearLayout(mContext);
			mTitleLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, mHeight));
			mTitleLayout.setOrientation(HORIZONTAL);
			mTitleLayout.setGravity(Gravity.CENTER);

			mTitleTextView = new TextView(mContext);
			// Its width is taken from the weight, so the title fills the bar and its text stays
			// centered.
			mTitleTextView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeight, 0.5f));
			mTitleTextView.setGravity(Gravity.CENTER);
			mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			mTitleTextView.setTextColor(mTextColor);

			mTitleLayout.addView(mTitleTextView);
		}


		{ // initialize navigation box-bar
			mNavLayout = new LinearLayout(mContext);
			mNavLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, mHeight));
			mNavLayout.setOrientation(HORIZONTAL);
			mNavLayout.setGravity(Gravity.CENTER_VERTICAL);
			mNavLayout.setPadding(0, 0, 12 * uDip, 0);

			mNavBackButton = new LinearLayout(mContext);
			// Wider than it is tall by 12dp, which gives a larger touch area around the icon,
			// whose size is mHeight minus 8dp.
			mNavBackButton.setLayoutParams(new LayoutParams(mHeight + 12 * uDip, mHeight));
			mNavBackButton.setOrientation(HORIZONTAL);
			mNavBackButton.setGravity(Gravity.CENTER);

			ImageView ib = new ImageView(mContext);
			ib.setLayoutParams(new LayoutParams(mHeight - 8 * uDip, mHeight - 8 * uDip));
			ib.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_back_button_white));

			mNavBackButton.addView(ib);
			mNavBackButton.setOnTouchListener(navBackButtonTouchListener);


			mNavTextView = new TextView(mContext);
			mNavTextView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeight));
			mNavTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
			// A single line that is not cut short by width, since the scroll view around it lets
			// long paths scroll sideways instead.
			mNavTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			mNavTextView.setSingleLine(true);
			mNavTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			mNavTextView.setTextColor(mTextColor);

			HorizontalScrollView hsw = new HorizontalScrollView(mContext);
			hsw.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeight, 0.5f));
			hsw.addView(mNavTextView);

			mNavLayout.addView(mNavBackButton);
			mNavLayout.addView(hsw);
		}


		{ // initialize search box-bar
			mSearchLayout = new LinearLayout(mContext);
			mSearchLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, mHeight));
			mSearchLayout.setOrientation(HORIZONTAL);
			mSearchLayout.setGravity(Gravity.CENTER_VERTICAL);
			mSearchLayout.setPadding(18 * uDip, 0, 12 * uDip, 0);

			// Lets the container take focus itself, so focus can sit on the bar without landing in
			// the search field.
			mSearchLayout.setFocusable(true);
			mSearchLayout.setFocusableInTouchMode(true);

			// Adding or removing children in the search row is animated.
			mSearchLayout.setLayoutTransition(new LayoutTransition());

			mSearchCloseButton = new LinearLayout(mContext);
			mSearchCloseButton.setLayoutParams(new LayoutParams(mHeight + 12 * uDip, mHeight));
			mSearchCloseButton.setOrientation(LinearLayout.HORIZONTAL);
			mSearchCloseButton.setGravity(Gravity.CENTER);

			ImageView iv = new ImageView(mContext);
			iv.setLayoutParams(new LayoutParams(mHeight - 2 * uDip, mHeight - 2 * uDip));
			iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_search_close));
			mSearchCloseButton.addView(iv);
			mSearchCloseButton.setOnTouchListener(searchCloseButtonTouchListener);

			// The theme wrapper applies the search box style to this field only.
			mSearchEditText = new EditText(new ContextThemeWrapper(mContext, R.style.SearchboxColorStyle));
			// Weight 1.0 lets the field take all the width the close button leaves free.
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, mHeight, 1.0f);
			lp.setMarginEnd(8 * uDip);
			mSearchEditText.setLayoutParams(lp);
			mSearchEditText.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
			mSearchEditText.setLines(1);
			mSearchEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			mSearchEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			mSearchEditText.setTextColor(mTextColor);

			mSearchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_hint, 0, 0, 0);
			mSearchEditText.setHintTextColor(rColor(R.color.color_hint));
			mSearchEditText.setHint(R.string.searchbox_hint);

			mSearchLayout.addView(mSearchEditText);
			mSearchLayout.addView(mSearchCloseButton);
		}
	}


	/**
	 * Clears the bar and then attaches one layout; a value other than the three constants leaves
	 * the bar empty.
	 */
	public void setMode(int mode)
	{
		removeAllViews();
		if (mode == TITLE_MODE)
			addView(mTitleLayout);
		if (mode == NAV_MODE)
			addView(mNavLayout);
		if (mode == SEARCH_MODE)
			addView(mSearchLayout);
		invalidate();
	}

	public void setTitle(String title)
	{
		mTitleTextView.setText(title);
		invalidate();
	}

	/**
	 * Scrolling to the right edge keeps the end of a long path visible. This relies on the text
	 * view's parent being the HorizontalScrollView built in init.
	 */
	public void setPath(String path)
	{
		mNavTextView.setText(path);
		HorizontalScrollView hs = (HorizontalScrollView)mNavTextView.getParent();
		hs.fullScroll(View.FOCUS_RIGHT);
		invalidate();
	}


	public EditText getSearchEditText()
	{
		return mSearchEditText;
	}

	public LinearLayout getSearchCloseButton()
	{
		return mSearchCloseButton;
	}

	private int rColor(int colorId)
	{
		return ContextCompat.getColor(mContext, colorId);
	}

	/**
	 * Converts dp to pixels using the screen density and truncates the result, e.g. 40dp at
	 * density 2.75 gives 110 px.
	 */
	private int dipToPix(int dip)
	{
		return (int)(dip * mContext.getResources().getDisplayMetrics().density);
	}


	/**
	 * A press sets the highlight, moving outside the button clears it, and lifting clears it and
	 * calls the callback only if the finger is still inside. The touch point and getDrawingRect
	 * both use the button's own coordinates. Every event is consumed, so the button receives the
	 * whole gesture.
	 */
	private final View.OnTouchListener navBackButtonTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent ev)
		{
			if (ev.getAction() == MotionEvent.ACTION_DOWN)
			{
				v.setBackgroundColor(mPressedColor);
				return true;
			}
			else if (ev.getAction() == MotionEvent.ACTION_MOVE)
			{
				Rect ir = new Rect();
				v.getDrawingRect(ir);
				if (!ir.contains((int)ev.getX(), (int)ev.getY()))
					v.setBackgroundColor(0);
				return true;
			}
			else if (ev.getAction() == MotionEvent.ACTION_UP)
			{
				v.setBackgroundColor(0);
				Rect ir = new Rect();
				v.getDrawingRect(ir);
				if (mNavBackButtonClickListener != null)
					if (ir.contains((int)ev.getX(), (int)ev.getY()))
					{
						mNavBackButtonClickListener.onItemClick(v);
					}
				return true;
			}

			// Any other action, such as a cancel, clears the highlight without calling the
			// callback.
			v.setBackgroundColor(0);
			return true;
		}
	};
	/**
	 * Same press, move and release handling as the back button, with the search-close callback.
	 */
	private final View.OnTouchListener searchCloseButtonTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent ev)
		{
			if (ev.getAction() == MotionEvent.ACTION_DOWN)
			{
				v.setBackgroundColor(mPressedColor);
				return true;
			}
			else if (ev.getAction() == MotionEvent.ACTION_MOVE)
			{
				Rect ir = new Rect();
				v.getDrawingRect(ir);
				if (!ir.contains((int)ev.getX(), (int)ev.getY()))
					v.setBackgroundColor(0);
				return true;
			}
			else if (ev.getAction() == MotionEvent.ACTION_UP)
			{
				v.setBackgroundColor(0);
				Rect ir = new Rect();
				v.getDrawingRect(ir);
				if (mSearchCloseButtonClickListener != null)
					if (ir.contains((int)ev.getX(), (int)ev.getY()))
					{
						mSearchCloseButtonClickListener.onItemClick(v);
					}
				return true;
			}

			v.setBackgroundColor(0);
			return true;
		}
	};

	
	//-------------------------------------------------------------------------------------------------------------------------------------------
	public void setNavBackButtonClickListener(OnNavBackButtonClickListener l)
	{
		mNavBackButtonClickListener = l;
	}

	public void setSearchCloseButtonClickListener(OnSearchCloseButtonClickListener l)
	{
		mSearchCloseButtonClickListener = l;
	}

	/**
	 * Public, and may be null; the touch listeners check for null before calling them.
	 */
	public OnNavBackButtonClickListener mNavBackButtonClickListener;
	public OnSearchCloseButtonClickListener mSearchCloseButtonClickListener;

	/**
	 * The callback receives the pressed button layout, not the whole bar.
	 */
	public interface OnNavBackButtonClickListener
	{
		public void onItemClick(View itemView);
	}
	public interface OnSearchCloseButtonClickListener
	{
		public void onItemClick(View itemView);
	}
}
