/*
 * Draws a horizontal percentage bar. It draws a rounded background, then a vertically graded fill
 * whose width is the given percentage of the inner width, then a label placed just after the end
 * of the fill and kept inside the bar, and finally a rounded outline. All geometry is recomputed
 * from the current view size on each onDraw; the setters store a value and call invalidate.
 */
package scd.atools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

@SuppressWarnings("unused")
public class ChartBarView extends View {

    private String mLabel;

    private Paint mPaint;
    private Paint mDecorPaint;
    private Paint mBackgPaint;
    private Paint mLabelPaint;

    private int[] mColors;
    private float[] mPositions;

    /**
     * Inset of the drawing area from the left and top edges; onDraw subtracts it on both sides.
     */
    private int mPaintX;
    private int mPaintY;
    private int mPaintWidth;
    private int mPaintHeight;

    /**
     * Used as a percentage of the inner width; for example, 50 fills half of it.
     */
    private int mPerc;

    public ChartBarView(Context context) {
        super(context);

        Initialize();
    }

    public ChartBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Initialize();
    }

    /**
     * mPerc is assigned before Initialize, which does not touch it, so the value survives.
     */
    public ChartBarView(Context context, int aPercentage) {
        super(context);

        mPerc = aPercentage;
        Initialize();
    }

    private void Initialize() {
        mLabel = "";

        // Three translucent blues placed at 1, 20 and 90 percent; onDraw applies them from the top
        // to the bottom of the inner area.
        mColors = new int[] { 0xB05FC1FF, 0xB03FA1E5, 0xB01F71C5 };
        mPositions = new float[] { 0.01f, 0.2f, 0.9f };

        mPaintX = 2;
        mPaintY = 2;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);

        mBackgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgPaint.setStyle(Paint.Style.FILL);
        mBackgPaint.setColor(0x20808080);

        mDecorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDecorPaint.setStyle(Paint.Style.STROKE);
        mDecorPaint.setStrokeWidth(1);
        mDecorPaint.setColor(0xFF737373);

        mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLabelPaint.setStyle(Paint.Style.FILL);
        mLabelPaint.setColor(0xFF0080D0);
    }

    /**
     * No invalidate is called here, so the reset appears only at the next redraw.
     */
    public void resetValues() {
        mPerc = 0;
        mBackgPaint.setColor(0x20808080);
    }

    public void setLabel(String aLabel) {
        this.mLabel = aLabel;
        invalidate();
    }

    public void setPercentage(int aPercentage) {
        this.mPerc = aPercentage;
        invalidate();
    }

    public void setBackColor(int aColor) {
        mBackgPaint.setColor(aColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For example, a view 200 px wide gives 200 - 4 - 1 = 195 px of inner width.
        mPaintWidth = getWidth() - (2 * mPaintX) - 1;
        mPaintHeight = getHeight() - (2 * mPaintY) - 1;

        // Background
        canvas.drawRoundRect(new RectF(mPaintX, mPaintY,
                mPaintX + mPaintWidth, mPaintY + mPaintHeight),
                5, 5, mBackgPaint);

        LinearGradient gradient = new LinearGradient(
                mPaintX, mPaintY, mPaintX, mPaintY + mPaintHeight,
                mColors, mPositions, Shader.TileMode.CLAMP);
        mPaint.setShader(gradient);

        // For example, 195 px at 40 percent gives 78 px of fill.
        float value = ((mPaintWidth / 100f) * mPerc);

        // Rectangle
        canvas.drawRoundRect(new RectF(mPaintX, mPaintY,
                mPaintX + Math.round(value), mPaintY + mPaintHeight),
                5, 5, mPaint);

        // Label
        Rect rect = new Rect();
        // Text height is two thirds of the inner height, so the label scales with the view.
        mLabelPaint.setTextSize((mPaintHeight / 3f) * 2);
        mLabelPaint.getTextBounds(mLabel, 0, mLabel.length(), rect);
        int x = mPaintX + Math.round(value) + 4;
        // Adding half the text bounds' height to the middle line centers the text vertically.
        int y = mPaintY + (mPaintHeight / 2) + (rect.height() / 2);
        // The label is moved left if it would pass the inner width. For example, with a width of
        // 195, a fill of 180 and a label 40 wide, x = 184 would end at 224, so it becomes 195 - 40
        // - 2 = 153.
        if ((x + rect.width()) > mPaintWidth) x = mPaintWidth - rect.width() - 2;
        canvas.drawText(mLabel, x, y, mLabelPaint);

        // Decoration
        canvas.drawRoundRect(new RectF(1, 1, getWidth() - 2, getHeight() - 2),
                6, 6, mDecorPaint);
    }
}
