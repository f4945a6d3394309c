/*
 * Moves a ButtonBar vertically inside a CoordinatorLayout in response to two kinds of sibling: an
 * AppBarLayout and snackbars. For the app bar, the offset scales with how far the app bar has
 * moved relative to the toolbar height. For snackbars, the bar is lifted by the overlap of visible
 * snackbars. That move is animated when the change equals a whole snackbar height and applied
 * directly otherwise. mTranslationY remembers the last snackbar offset so that repeated callbacks
 * with the same value do nothing.
 */
package scd.atools;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

@SuppressWarnings("unused")
public class ButtonBarScrollingBehavior extends CoordinatorLayout.Behavior<ButtonBar> {

    /**
     * Set only by the two-argument constructor, which CoordinatorLayout uses when the behavior is
     * named in layout XML; the no-argument constructor leaves it 0.
     */
    private int toolbarHeight;

    public ButtonBarScrollingBehavior() {
        super();
    }

    public ButtonBarScrollingBehavior(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        toolbarHeight = LibUtil.getToolbarHeight(context);
    }

    @Override
    public boolean layoutDependsOn(final CoordinatorLayout parent,
                                   final ButtonBar child,
                                   final View dependency) {
        // Declaring these dependencies makes CoordinatorLayout call onDependentViewChanged
        // whenever one of them moves or resizes.
        return super.layoutDependsOn(parent, child, dependency)
                || dependency instanceof AppBarLayout
                || dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(final CoordinatorLayout parent,
                                          final ButtonBar child,
                                          final View dependency) {

        final boolean result = super.onDependentViewChanged(parent, child, dependency);

        if (dependency instanceof AppBarLayout)
            updateBarTranslationForToolbar(parent, child, dependency);

        if (dependency instanceof Snackbar.SnackbarLayout)
            updateBarTranslationForSnackbar(parent, child, dependency);

        return result;
    }

    private void updateBarTranslationForToolbar(final CoordinatorLayout parent,
                                                final ButtonBar child,
                                                final View dependency) {
        final float appBarY = dependency.getY();
        final Context context = parent.getContext();
        final Resources resources = context.getResources();
        final int buttonBarHeight = (int) resources.getDimension(R.dimen.bottom_bar_height);
        // For example, with the app bar at y -56, a toolbar height of 56 and a bar height of 48,
        // the result is -48 * (-56 / 56) = 48, so the bar slides down by its full height; at y 0
        // it returns to 0.
        final float translationY = -buttonBarHeight * (appBarY / toolbarHeight);
        child.setTranslationY(translationY);
    }

    /**
     * The last snackbar-driven translation applied to the bar, starting at 0.
     */
    private float mTranslationY;

    private void updateBarTranslationForSnackbar(final CoordinatorLayout parent,
                                                 final ButtonBar child,
                                                 final View dependency) {
        final float translationY = getBarTranslationYForSnackbar(parent, child);

        if (translationY != mTranslationY) {
            ViewCompat.animate(child).cancel();
            final float change = Math.abs(translationY - this.mTranslationY);
            // The comparison is exact: a full show or hide changes the offset by exactly the
            // snackbar height and is animated, while intermediate steps during a slide are set
            // directly. For example, a 144 px snackbar appearing moves the offset from 0 to -144.
            if (change == dependency.getHeight()) {
                ViewCompat.animate(child)
                        .translationY(translationY)
                        .setInterpolator(new FastOutSlowInInterpolator())
                        .setListener(null);
            } else {
                child.setTranslationY(translationY);
            }

            mTranslationY = translationY;
        }
    }

    /**
     * Returns the smallest value of translationY minus height among overlapping snackbars, so it
     * is never above 0 and is 0 when none overlap. For example, a 144 px snackbar at rest gives
     * -144; halfway out, at translation 72, it gives -72.
     */
    private static float getBarTranslationYForSnackbar(CoordinatorLayout parent,
                                                        ButtonBar child) {
        float minOffset = 0.F;
        final List<View> dependencies = parent.getDependencies(child);
        for (int i = 0, z = dependencies.size(); i < z; i++) {
            final View view = dependencies.get(i);
            if (view instanceof Snackbar.SnackbarLayout && parent
                    .doViewsOverlap(child, view)) {
                minOffset = Math.min(minOffset,
                        view.getTranslationY()
                                - view.getHeight());
            }
        }
        return minOffset;
    }

}
