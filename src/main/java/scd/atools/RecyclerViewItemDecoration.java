/*
 * Sets the offsets RecyclerView leaves around each item of a vertical list. Every item gets the
 * edge padding on both sides, and only the first and last items get it above and below. Every
 * other item gets a single gap above it, so neighbours are never spaced twice.
 */
package scd.atools;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Offsets for a vertical list: edgePadding at the sides, above the first and below the last
 * item, pixelsBetween between items.
 */
public class RecyclerViewItemDecoration extends RecyclerView.ItemDecoration {
    private final int mPixelsBetween;
    private final int mEdgePadding;

    public RecyclerViewItemDecoration(int pixelsBetween, int edgePadding) {
        mPixelsBetween = pixelsBetween;
        mEdgePadding = edgePadding;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int pos = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        outRect.left = mEdgePadding;
        outRect.right = mEdgePadding;
        // With pixelsBetween 4 and edgePadding 8, item 0 gets 8 above and each later item gets 4,
        // which is the whole gap because bottoms stay 0.
        outRect.top = (pos == 0) ? mEdgePadding : mPixelsBetween;
        outRect.bottom = (pos == count - 1) ? mEdgePadding : 0;
    }
}
