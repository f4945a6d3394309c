/*
 * Draws a pie gauge: a filled oval inset two pixels from each edge, a red wedge for the current
 * percentage starting at twelve o'clock, and white outlines on top. setPercentage stores the value
 * and invalidates, and onDraw reads the view size on every pass so the oval follows layout
 * changes.
 */
package scd.atools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ChartPieView extends View {
    private int mBgColor = 0xFF50D050;
    private int mBgNullColor = 0xFF909090;
    private int mArcColor = 0xFFD05050;
    private int mStrokeColor = 0xFFFFFFFF;

    private int mWidth = 0;
    private int mHeight = 0;
    private int mGapLeft = 2;
    private int mGapRight = 2;
    private int mGapTop = 2;
    private int mGapBottom = 2;

    private int mArcStartDeg = -90;
    private int mPercentage = 0;
    /**
     * Left and top stay fixed at the gaps; right and bottom start from a zero size and are set
     * from the real size in onDraw.
     */
    private RectF mOval = new RectF(mGapLeft, mGapTop, mWidth - mGapRight, mHeight - mGapBottom);

    private Paint mBgPaint = new Paint();
    private Paint mLinePaint = new Paint();

    public ChartPieView(Context context) {
        super(context);
        initialize();
    }

    public ChartPieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        mBgPaint.setAntiAlias(true);
        mBgPaint.setStyle(Paint.Style.FILL);

        mLinePaint.setAntiAlias(true);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(2);
        mLinePaint.setColor(mStrokeColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mWidth = getWidth();
        mHeight = getHeight();

        // A negative percentage draws a gray disc with no wedge; zero draws a green disc with no
        // wedge.
        mBgPaint.setColor((mPercentage < 0) ? mBgNullColor : mBgColor);
        mOval.right = mWidth - mGapRight;
        mOval.bottom = mHeight - mGapBottom;

        canvas.drawOval(mOval, mBgPaint);

        if (mPercentage > 0) {
            // An int product divided by a float, so 25 gives 9000 / 100.0 = 90 degrees, sweeping
            // clockwise from -90 (top) to 0 (three o'clock).
            float mSweep = mPercentage * 360 / 100.0f;

            mBgPaint.setColor(mArcColor);
            canvas.drawArc(mOval, mArcStartDeg, mSweep, true, mBgPaint);
            canvas.drawArc(mOval, mArcStartDeg, mSweep, true, mLinePaint);
        }

        canvas.drawOval(mOval, mLinePaint);
    }

    public void setPercentage(int percentage) {
        mPercentage = percentage;
        invalidate();
    }
}
