/*
 * A FrameLayout that acts as a drag strip beside a RecyclerView. Vertical drags on it are turned
 * into a scroll progress, and then into an adapter position that the attached RecyclerView jumps
 * to. The RecyclerView must be supplied through setRecyclerView before any touch arrives, because
 * scrolling, progress and the Y mapping all read it. Every touch event is also passed, as its raw
 * action code, to an optional OnFastScrollListener. show() and hide() control visibility by
 * posting messages to a main-looper handler that writes the view's alpha.
 */
package scd.atools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewFastScroller extends FrameLayout {
    private final boolean showIndicator = false;
    private final int barColor = 0x20000000;
    private final int indicatorColor = 0x80808080;
    private final int indicatorHeight = 32;
    /**
     * Created lazily by getOnScrollListener and only handed back to callers; this class never adds
     * it to a RecyclerView itself.
     */
    protected RecyclerView.OnScrollListener mOnScrollListener;
    private RecyclerView mRecyclerView;
    private View mBar = null;
    private View mIndicator = null;
    private OnFastScrollListener mOnFastScrollListener;
    private FadeHandler mHandler;
    /**
     * Alpha value that FadeHandler writes to the view: show() sets it to 1 and hide() sets it to 0
     * before posting.
     */
    private int mAlphaRate;

    public RecyclerViewFastScroller(Context context) {
        this(context, null, 0);
        mHandler = new FadeHandler(this);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mHandler = new FadeHandler(this);
    }

    /**
     * The shorter constructors chain here, so every instance gets the touch listener that drives
     * scrolling.
     */
    public RecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnTouchListener(new FastScrollerTouchListener(this));
        mHandler = new FadeHandler(this);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    public void setOnFastScrollListener(OnFastScrollListener onFastScrollListener) {
        mOnFastScrollListener = onFastScrollListener;
    }

    /**
     * Maps progress linearly onto the adapter's item count, e.g. 0.5 with 50 items scrolls to
     * position 25.
     */
    public void scrollTo(float progress) {
        int posto = getPositionFromScrollProgress(progress);
        mRecyclerView.scrollToPosition(posto);
    }

    /**
     * Requires an attached RecyclerView with an adapter set, otherwise this throws a
     * NullPointerException.
     */
    private int getPositionFromScrollProgress(float progress) {
        return (int) (progress * mRecyclerView.getAdapter().getItemCount());
    }

    /*
     * returns the OnScrollListener for the recyclerview,
     * creating it on first use
     */
    public RecyclerView.OnScrollListener getOnScrollListener() {
        if (mOnScrollListener == null) {
            mOnScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                }

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }
            };
        }
        return mOnScrollListener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Derives progress from the last fully visible item, assuming all rows share the first child's
     * height. E.g. rows 100 px, list 1000 px: itemsShowing is 10; with 50 items scrollDistance is
     * 40 and pos is 9. If last is 29, the result is (29-9)/40 = 0.5; at the top last is 9 (0), at
     * the bottom 49 (1).
     */
    public float calculateScrollProgress(RecyclerView recyclerView) {
        // The cast throws ClassCastException unless the RecyclerView uses a LinearLayoutManager.
        LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        int last = llm.findLastCompletelyVisibleItemPosition();
        View view = recyclerView.getChildAt(0);
        // Returns 0 for an empty list or an unmeasured child, which also prevents the division by
        // zero below.
        if (view == null) return 0f;
        int viewHeight = recyclerView.getChildViewHolder(view).itemView.getHeight();
        if (viewHeight == 0) return 0f;
        int scroolHeight = recyclerView.getHeight();
        int itemsShowing = scroolHeight / viewHeight;
        int itemTotal = recyclerView.getAdapter().getItemCount();
        int scrollDistance = itemTotal - itemsShowing;
        // When every item fits on screen there is nothing to scroll, so progress stays at 0.
        if (scrollDistance <= 0) return 0f;
        int pos = itemTotal - scrollDistance - 1;
        float scrollBarHeight = last - pos;
        return scrollBarHeight / scrollDistance;
    }

    public float getMinScrollY() {
        return mRecyclerView.getY();
    }

    public float getMaxScrollY() {
        return mRecyclerView.getY() + mRecyclerView.getHeight();
    }

    /*
     * returns a float value between 0.0 and 1.0 based on the touch position
     */
    public float calculateScrollProgress(MotionEvent ev) {
        float minY = getMinScrollY();
        float maxY = getMaxScrollY();
        float y = ev.getY();
        // Clamps above and below the RecyclerView's bounds, otherwise divides by the bottom edge,
        // e.g. minY 100, maxY 1100, y 550 gives 0.5.
        if (y <= minY) return 0f;
        if (y >= maxY) return 1f;
        return (y / maxY);
    }

    /**
     * Scales progress against the bottom edge and clamps into [minY, maxY], e.g. minY 100, maxY
     * 1100: progress 0.05 gives 55, raised to 100.
     */
    public float getYPositionFromScrollProgress(float progress) {
        float minY = getMinScrollY();
        float maxY = getMaxScrollY();
        float scrollViewY = progress * maxY;
        float fMax = Math.min(scrollViewY, maxY);
        float minY2;
        minY2 = Math.max(minY, fMax);
        return minY2;
    }

    public void moveIndicatorToPosition(float progress) {
        if (mIndicator == null) return;
        float y = getYPositionFromScrollProgress(progress);
        mIndicator.setY(y);
    }

    public void show() {
        mAlphaRate = 1;
        fade(1, 0);
    }

    public void hide() {
        mAlphaRate = 0;
        fade(0, 1000);
    }

    /**
     * A what of 1 fades in and 0 fades out; the message is scheduled at an absolute uptime, so the
     * delay counts from now.
     */
    public void fade(int what, long delay) {
        mHandler.sendEmptyMessageAtTime(what, SystemClock.uptimeMillis() + delay);
    }

    public interface OnFastScrollListener {
        void onFastScroll(int state);
    }

    class FastScrollerTouchListener implements OnTouchListener {
        private final RecyclerViewFastScroller mFastScroller;
        private float oldX;
        private float oldY;

        public FastScrollerTouchListener(RecyclerViewFastScroller fastScroller) {
            mFastScroller = fastScroller;
        }

        /**
         * Always returns true, consuming the whole gesture so this view keeps receiving MOVE
         * events after DOWN.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                oldX = event.getX();
                oldY = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float deltaX = oldX - event.getX();
                float deltaY = oldY - event.getY();
                // Deltas are measured from the ACTION_DOWN point, not the previous MOVE, and only
                // mostly vertical drags scroll the list.
                if (Math.abs(deltaY) > Math.abs(deltaX)) {
                    float progress = mFastScroller.calculateScrollProgress(event);
                    //Scroll to index
                    mFastScroller.scrollTo(progress);
                }
            }
            // Reports the raw action code for every event, including DOWN and UP, not only the
            // events that scrolled.
            if (mOnFastScrollListener != null) {
                mOnFastScrollListener.onFastScroll(event.getAction());
            }
            return true;
        }
    }

    private static class FadeHandler extends Handler {
        private final RecyclerViewFastScroller scroller;

        FadeHandler(RecyclerViewFastScroller scroller) {
            // Bound to the main looper, so setAlpha runs on the UI thread even when fade is called
            // from another thread.
            super(Looper.getMainLooper());
            this.scroller = scroller;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            scroller.setAlpha(scroller.mAlphaRate);
            if (msg.what == 1) {
                // The compound assignment truncates to int, so from show() the first message
                // already reaches 1 and stops here.
                scroller.mAlphaRate += (1 - scroller.mAlphaRate) * 0.2;
                if (scroller.mAlphaRate > 0.9) {
                    scroller.mAlphaRate = 1;
                    return;
                }
            }
            if (msg.what == 0) {
                scroller.mAlphaRate -= scroller.mAlphaRate * 0.2;
                if (scroller.mAlphaRate < 0.1) {
                    scroller.mAlphaRate = 0;
                    return;
                }
            }
            // Drops any pending message of the same kind before re-posting in 10 ms, so only one
            // fade chain runs per direction.
            scroller.mHandler.removeMessages(msg.what);
            scroller.fade(msg.what, 10);
        }
    }
}
