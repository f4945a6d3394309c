/*
 * Draws a horizontal progress bar: a grey rounded background, a fill with a vertical gradient
 * whose width follows a percentage, a bold label placed just right of the fill, and a dark
 * outline. setPercentage and setLabel store the value and invalidate the view, so onDraw
 * recomputes everything from the current size on each pass.
 */
package scd.atools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

@SuppressWarnings("unused")
public class BarView extends View {
	private Paint mPaint;
	private Paint mDecorPaint;
	private Paint mLabelPaint;
	private Paint mBackgPaint;
	private int mPerc;
	private int mPaintX;
	private int mPaintY;
	private int mPaintWidth;
	private int mPaintHeight;
	private int[] mColors;
	private float[] mPositions;
	private String mLabel;

	public BarView(Context c) {
		super(c);
		Initialize();
	}

	public BarView(Context c, AttributeSet attr) {
		super(c, attr);
		Initialize();
	}

	@SuppressWarnings("SameParameterValue")
	public BarView(Context c, int percentage) {
		super(c);
		mPerc = percentage;
		Initialize();
	}

	@SuppressWarnings("SameParameterValue")
	private void Initialize() {
		// Empty rather than null, so onDraw can measure the label before setLabel is ever called.
		mLabel = "";
		mColors = new int[]{0xff40ffff, 0xff40ff40, 0xff008fff};
		mPositions = new float[]{0.01f, 0.2f, 0.90f};
		mPaintX = 2;
		mPaintY = 2;

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);

		mBackgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBackgPaint.setStyle(Paint.Style.FILL);
		mBackgPaint.setColor(0xffc0c0c0);

		mDecorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDecorPaint.setStyle(Paint.Style.STROKE);
		mDecorPaint.setStrokeWidth(1f);
		mDecorPaint.setColor(0xff303030);

		mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLabelPaint.setStyle(Paint.Style.STROKE);
		mLabelPaint.setTextSize(24f);
		mLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mLabelPaint.setColor(0xff0030b0);
	}

	public void setLabel(String label) {
		mLabel = label;
		invalidate();
	}

	public void setPercentage(int perc) {
		mPerc = perc;
		invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// The paint area is inset by 2 pixels on each side, minus 1 more: a width of 204 gives 204
		// - 4 - 1 = 199.
		mPaintWidth = getWidth() - (mPaintX * 2) - 1;
		mPaintHeight = getHeight() - (mPaintY * 2) - 1;

		RectF rf1 = new RectF(mPaintX, mPaintY, mPaintX + mPaintWidth, mPaintY + mPaintHeight);
		canvas.drawRoundRect(rf1, 5f, 5f, mBackgPaint);

		Shader s = new LinearGradient(mPaintX, mPaintY, mPaintX, mPaintY + mPaintHeight, mColors, mPositions, Shader.TileMode.CLAMP);
		mPaint.setShader(s);
		// The fill width scales with the percentage. With a paint width of 199 and 50 percent, x =
		// 99.5, which rounds to 100, so the fill ends at pixel 102.
		float x = mPaintWidth / 100f * mPerc;
		RectF rf2 = new RectF(mPaintX, mPaintY, mPaintX + Math.round(x), mPaintY + mPaintHeight);
		canvas.drawRoundRect(rf2, 5f, 5f, mPaint);

		Rect bounds = new Rect();
		mLabelPaint.getTextBounds(mLabel, 0, mLabel.length(), bounds);
		int lx = mPaintX + Math.round(x) + 4;
		// The baseline is the vertical middle plus half the text height, which roughly centres the
		// text on the bar.
		int ly = mPaintY + mPaintHeight / 2 + (bounds.height() / 2);
		// If the label would run past the right edge, it is pulled back to end 2 pixels short of
		// the paint width instead of following the fill.
		if (bounds.width() + lx > mPaintWidth) lx = mPaintWidth - bounds.width() - 2;
		canvas.drawText(mLabel, lx, ly, mLabelPaint);

		RectF rf3 = new RectF(1, 1, (getWidth() - (1 * 2)), (getHeight() - (1 * 2)));
		canvas.drawRoundRect(rf3, 6f, 6f, mDecorPaint);
	}
}
