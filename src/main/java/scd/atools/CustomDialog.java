/*
 * Builds an AlertDialog whose body is a 280dp-wide scroll view holding a vertical stack: subtitle,
 * message, input field, secondary text, progress bar and an item container. initialize creates
 * every part hidden and then shows the progress bar or input field according to the mode. The text
 * setters reveal their view the first time they are called. setItems fills the container with
 * touchable rows that report the row index to the stored listener and dismiss the dialog. The
 * rounded background is chosen from the theme and glass flags in the app's shared preferences, and
 * makeAlertDialogRounded applies the same choice to any AlertDialog.
 */
package scd.atools;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class CustomDialog extends AlertDialog
{
	/**
	 * Mode values are read only by the switch in initialize; any other value matches no case, so
	 * every optional view stays hidden and no soft input mode is set.
	 */
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_PROGRESS = 1;
	public static final int MODE_INPUT = 2;
	
	private final int mMode;
	private final Context mContext;
	private LinearLayout mLayout, mContainer;
	private TextView mSubtitleView, mMessageView, mSecondaryView;
	private EditText mEditTextView;
	private ProgressBar mProgress;
	private LinearLayout[] mItems;
	private int mTextColorSecondary;
	/**
	 * Only the boolean constructors can turn rounding off; the themed constructor keeps the
	 * default of true.
	 */
	private boolean mDialogRounded = true;
	private boolean mTextCentered = false;
	public DialogInterface.OnClickListener mListenerItem;
	
	/**
	 * Every constructor assigns mMode and the flags before calling initialize, because initialize
	 * reads them to build the views.
	 */
	public CustomDialog(Context context, int mode)
	{
		super(context);
		mContext = context;
		mMode = mode;
		initialize();
	}
	
	public CustomDialog(Context context, int mode, int theme)
	{
		super(context, theme);
		mContext = context;
		mMode = mode;
		initialize();
	}
	
	public CustomDialog(Context context, int mode, boolean rounded)
	{
		super(context);
		mContext = context;
		mMode = mode;
		mDialogRounded = rounded;
		initialize();
	}
	
	public CustomDialog(Context context, int mode, boolean rounded, boolean centered)
	{
		super(context);
		mContext = context;
		mMode = mode;
		mDialogRounded = rounded;
		mTextCentered = centered;
		initialize();
	}
	
	public void initialize()
	{
		// Falls back to color 0 (fully transparent) when the theme lacks textColorSecondary; the
		// TypedArray must be recycled after use.
		TypedArray ta = mContext.getTheme().obtainStyledAttributes(new int[]{ android.R.attr.textColorSecondary });
		mTextColorSecondary = ta.getColor(0, 0);
		ta.recycle();
		
		// Rounded corner
		if (mDialogRounded)
		{
			SharedPreferences settings = mContext.getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);
			// Dark is chosen only when AT_theme is exactly 1; a missing key gives the light,
			// non-glass background.
			boolean isDark = (settings.getInt("AT_theme", 0) == 1);
			final boolean glass = settings.getBoolean("AT_glass", false);
			int backgroundResId;
			if (isDark)
			{
				if (glass) backgroundResId = R.drawable.dialog_rect_round_glass_dark;
				else backgroundResId = R.drawable.dialog_rect_round_dark; 
			} 
			else
			{
				if (glass) backgroundResId = R.drawable.dialog_rect_round_glass;
				else backgroundResId = R.drawable.dialog_rect_round; 
			}
			this.getWindow().setBackgroundDrawableResource(backgroundResId);
		}
		
		// Common layout parameters, multiples of a scaled 4dp unit
		final int i4dip = dip(4);
		// i10dip is computed on its own, while the other sizes are multiples of a truncated 4dp.
		// At density 2.625, dip(4) is 10, so i12dip is 30 and i280dip is 700, but dip(10) is 26.
		final int i10dip = dip(10);
		final int i12dip = i4dip * 3;
		final int i20dip = i4dip * 5;
		final int i24dip = i4dip * 6;
		final int i280dip = i4dip * 70;
		
		// Initialize controls
		// Subtitle
		mSubtitleView = new TextView(mContext);
		LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		mSubtitleView.setLayoutParams(lp);
		mSubtitleView.setGravity(Gravity.CENTER);
		mSubtitleView.setPadding(0, i20dip, 0, 0);
		setTextAppearance(mSubtitleView, android.R.style.TextAppearance_Large);
		mSubtitleView.setVisibility(View.GONE);
		// Message text view
		mMessageView = new TextView(mContext);
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = i24dip;
		lp.rightMargin = i24dip;
		lp.topMargin = i20dip;
		lp.bottomMargin = i12dip;
		lp.gravity = Gravity.CENTER;
		mMessageView.setLayoutParams(lp);
		if (mTextCentered) mMessageView.setGravity(Gravity.CENTER);
		mMessageView.setPadding(i4dip, i10dip, i4dip, i10dip);
		setTextAppearance(mMessageView, android.R.style.TextAppearance_Medium);
		mMessageView.setVisibility(View.GONE);
		// Edit text view
		mEditTextView = new EditText(mContext);
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = i24dip;
		lp.rightMargin = i24dip;
		lp.topMargin = 0;
		lp.bottomMargin = i12dip;
		mEditTextView.setLayoutParams(lp);
		mEditTextView.setPadding(i4dip, mEditTextView.getPaddingTop(), i4dip, mEditTextView.getPaddingBottom());
		mEditTextView.setGravity(Gravity.CENTER);
		mEditTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		setTextAppearance(mEditTextView, android.R.style.TextAppearance_Medium);
		mEditTextView.setBackgroundResource(R.drawable.dialog_edit_text);
		mEditTextView.setVisibility(View.GONE);
		// Secondary view
		mSecondaryView = new TextView(mContext);
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		mSecondaryView.setLayoutParams(lp);
		mSecondaryView.setGravity(Gravity.BOTTOM);
		mSecondaryView.setPadding(i24dip, 0, 0, 0);
		mSecondaryView.setTextColor(mTextColorSecondary);
		setTextAppearance(mSecondaryView, android.R.style.TextAppearance_Small);
		mSecondaryView.setVisibility(View.GONE);
		// Progress bar
		mProgress = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		lp.leftMargin = i24dip;
		lp.rightMargin = i24dip;
		lp.bottomMargin = i12dip;
		mProgress.setLayoutParams(lp);
		mProgress.setIndeterminate(true);
		mProgress.setVisibility(View.GONE);
		// Items container
		mContainer = new LinearLayout(mContext);
		mContainer.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mContainer.setOrientation(LinearLayout.VERTICAL);
		mContainer.setBaselineAligned(false);
		mContainer.setVisibility(View.GONE);
		// Create layout
		mLayout = new LinearLayout(mContext);
		mLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.setBaselineAligned(false);
		mLayout.addView(mSubtitleView);
		mLayout.addView(mMessageView);
		mLayout.addView(mEditTextView);
		mLayout.addView(mSecondaryView);
		mLayout.addView(mProgress);
		mLayout.addView(mContainer);
		// Set layout
		final ScrollView view = new ScrollView(mContext);
		// Zero height with weight 0.1 lets a LinearLayout parent size the scroll view from its
		// remaining space, and the width is fixed at 70 times the 4dp unit.
		lp = new LinearLayout.LayoutParams(i280dip, 0, 0.1f);
		lp.topMargin = i10dip;
		view.setLayoutParams(lp);
		view.setPadding(1, 0, 1, 0);
		view.addView(mLayout);
		this.setView(view);
		// Update mode
		switch (mMode)
		{
		case MODE_DEFAULT:
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			break;
			
		case MODE_PROGRESS:
			mProgress.setVisibility(View.VISIBLE);
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			break;
			
		case MODE_INPUT:
			mEditTextView.setVisibility(View.VISIBLE);
			// Focus on the field together with SOFT_INPUT_STATE_VISIBLE makes the keyboard appear
			// when the dialog opens; the other modes ask for it hidden.
			mEditTextView.requestFocus();
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			break;
		}
	}
	
	/**
	 * Scales dp to pixels and truncates toward zero, so at density 2.625 a value of 10 gives 26
	 * pixels, not 26.25.
	 */
	public int dip(int value)
	{
		final float scale = mContext.getResources().getDisplayMetrics().density;
		return (int)(value * scale);
	}
	
	public void setTextAppearance(TextView text, int resid)
	{
		// The single-argument overload exists from API 23; because the test is greater than 23,
		// API 23 itself still uses the older Context overload.
		if (Build.VERSION.SDK_INT > 23) text.setTextAppearance(resid);
		else text.setTextAppearance(mContext, resid);
	}
	
	public void setKeepScreenOn(boolean keepScreenOn)
	{
		// Sets the keep-screen-on flag on the root layout, so it takes effect only while that
		// layout is attached and visible.
		mLayout.setKeepScreenOn(keepScreenOn);
	}
	
	public TextView getMessageTextView()
	{
		return mMessageView;
	}
	
	/**
	 * Views are created in initialize, so after construction the null checks always pass.
	 * Visibility only goes from GONE to VISIBLE: setting empty text later leaves an empty view on
	 * screen.
	 */
	public void setSubtitle(CharSequence text)
	{
		if (mSubtitleView != null)
		{
			if (mSubtitleView.getVisibility() == View.GONE) mSubtitleView.setVisibility(View.VISIBLE);
			mSubtitleView.setText(text);
		}
	}
	
	/**
	 * Overrides the AlertDialog message so text goes into the custom message view rather than the
	 * built-in one.
	 */
	@Override
	public void setMessage(CharSequence text)
	{
		if (mMessageView != null)
		{
			if (mMessageView.getVisibility() == View.GONE) mMessageView.setVisibility(View.VISIBLE);
			mMessageView.setText(text);
		}
	}
	
	public void setSecondary(CharSequence text)
	{
		if (mSecondaryView != null)
		{
			if (mSecondaryView.getVisibility() == View.GONE) mSecondaryView.setVisibility(View.VISIBLE);
			mSecondaryView.setText(text);
		}
	}
	
	/**
	 * Returns an empty string instead of null whenever the field is missing, so callers can use
	 * the result directly.
	 */
	public String getEditText()
	{
		if (mEditTextView == null) {
			return "";
		} else {
			return mEditTextView.getText().toString();
		}
	}
	
	public void setEditText(CharSequence text)
	{
		if (mEditTextView != null) {
			mEditTextView.setText(text);
		}
	}
	
	public void setEditTextHint(CharSequence text)
	{
		if (mEditTextView != null) {
			mEditTextView.setHint(text);
		}
	}
	
	/**
	 * Rows are appended to the container without removing its existing children, so they follow
	 * any earlier rows or views added with addView. Each row is tagged with its index for the
	 * touch listener, and dividers are placed only between rows: three items give three rows and
	 * two dividers.
	 */
	public void setItems(String[] items, String[] secondaryItems, DialogInterface.OnClickListener listener)
	{
		mItems = new LinearLayout[items.length];
		mListenerItem = listener;
		// Common layout parameters
		final int i1dip = dip(1);
		final int i24dip = dip(24);
		final int i10dip = dip(10);
		// Update container
		mContainer.setVisibility(View.VISIBLE);
		mContainer.setPadding(i24dip, i10dip, i24dip, i10dip);
		// Items
		TextView primary, secondary;
		View divider;
		for (int i = 0; i < items.length; i++)
		{
			mItems[i] = new LinearLayout(mContext);
			mItems[i].setOrientation(LinearLayout.VERTICAL);
			if (mTextCentered) mItems[i].setGravity(Gravity.CENTER);
			mItems[i].setPadding(0, i10dip, 0, i10dip);
			mItems[i].setTag(i);
			
			primary = new TextView(mContext);
			primary.setBackgroundColor(0);
			primary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			primary.setText(items[i]);
			mItems[i].addView(primary, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			// A secondary line is added only when secondaryItems is non-null, long enough and
			// non-null at this index. With a shorter array, the later rows get just the primary
			// text.
			if (secondaryItems != null && secondaryItems.length > i && secondaryItems[i] != null)
			{
				secondary = new TextView(mContext);
				secondary.setBackgroundColor(0);
				secondary.setTextColor(mTextColorSecondary);
				secondary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				secondary.setText(secondaryItems[i]);
				mItems[i].addView(secondary, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
			
			// All rows share one listener, which reads the row index back from the tag.
			mItems[i].setOnTouchListener(itemListener);
			mContainer.addView(mItems[i], LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			if (i < items.length - 1)
			{
				divider = new View(mContext);
				divider.setBackgroundColor(0xb0b0b0b0);
				mContainer.addView(divider, LayoutParams.MATCH_PARENT, i1dip);
			}
		}
	}
	
	/**
	 * Views added this way share the container and padding used by setItems and take the full
	 * width.
	 */
	public void addView(View view)
	{
		// Common layout parameters
		final int i24dip = dip(24);
		final int i10dip = dip(10);
		// Update container
		mContainer.setVisibility(View.VISIBLE);
		mContainer.setPadding(i24dip, i10dip, i24dip, i10dip);
		// Add view
		mContainer.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Handles a press by hand: ACTION_DOWN highlights the row, and a move outside its bounds only
	 * clears the highlight, without restoring it on return. ACTION_UP clears the highlight and, if
	 * the finger is still inside the row, calls mListenerItem with the tagged index and dismisses
	 * the dialog. Returning true for every event keeps the whole gesture on this row.
	 */
	private final View.OnTouchListener itemListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				v.setBackgroundColor(0x50b0b0b0);
				return true;
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				Rect touchRect = new Rect();
				// The drawing rect is in the view's own coordinates, the same space as event.getX
				// and getY, so the containment test compares like with like.
				v.getDrawingRect(touchRect);
				if (!touchRect.contains((int)event.getX(), (int)event.getY())) {
					v.setBackgroundColor(0);
				}
				return true;
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				v.setBackgroundColor(0);
				Rect touchRect = new Rect();
				v.getDrawingRect(touchRect);
				if (touchRect.contains((int)event.getX(), (int)event.getY()))
				{
					mListenerItem.onClick(CustomDialog.this, (Integer)v.getTag());
					dismiss();
				}
				return true;
			}
			// Any other action, such as cancel, only clears the highlight.
			v.setBackgroundColor(0);
			return true;
		}
	};
	
	/**
	 * Repeats the preference-based background choice from initialize for dialogs not built by this
	 * class. The dialog's window must already exist for the background to be applied.
	 */
	public static void makeAlertDialogRounded(AlertDialog dialog)
	{
		SharedPreferences settings = dialog.getContext().getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);
		boolean isDark = (settings.getInt("AT_theme", 0) == 1);
		final boolean glass = settings.getBoolean("AT_glass", false);
		int backgroundResId;
		if (isDark)
		{
			if (glass) backgroundResId = R.drawable.dialog_rect_round_glass_dark;
			else backgroundResId = R.drawable.dialog_rect_round_dark; 
		} 
		else
		{
			if (glass) backgroundResId = R.drawable.dialog_rect_round_glass;
			else backgroundResId = R.drawable.dialog_rect_round; 
		}
		dialog.getWindow().setBackgroundDrawableResource(backgroundResId);
	}
}
