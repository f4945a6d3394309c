/*
 * Draws a floating action button's icon in code: a plus sign, or a TransitionDrawable that layers
 * a column of three dots or three stacked bars over that plus. init reads the style and icon color
 * from styled attributes before the parent's init runs, so both fields are already set during that
 * setup. getIconDrawable builds a new drawable from the current fields each time it is called.
 * setIconColor stores a new color and calls updateBackground, while setIcon is refused because the
 * icon comes only from getIconDrawable.
 */
package com.getbase.floatingactionbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.graphics.drawable.shapes.Shape;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;

public class FloatingActionsMenuButton extends FloatingActionButton {
    /**
     * Style 0 draws the plain plus, 1 the dots-to-plus transition and 2 the bars-to-plus
     * transition; any other value makes getIconDrawable return null.
     */
    public int mIconStyle = 0;
    public int mIconColor;

    public FloatingActionsMenuButton(Context context) {
        this(context,  null);
    }

    /**
     * The style is assigned only after the delegated constructor returns, so anything that
     * constructor did with mIconStyle saw its earlier value.
     */
    public FloatingActionsMenuButton(Context context, int iconStyle) {
        this(context,  null);
        mIconStyle = iconStyle;
    }

    public FloatingActionsMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionsMenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    void init(Context context, AttributeSet attributeSet) {
        // Use customized attributes
        TypedArray attr = context.obtainStyledAttributes(attributeSet,
                R.styleable.FloatingActionsMenuButton, 0, 0);

        // When an attribute is absent, the style falls back to 0 (plain plus) and the color falls
        // back to white.
        mIconStyle = attr.getInt(R.styleable.FloatingActionsMenuButton_fab_menuIconStyle, 0);
        mIconColor = attr.getColor(R.styleable.FloatingActionsMenuButton_fab_menuIconColor, getColor(android.R.color.white));
        attr.recycle();

        // Runs after both fields are read and the TypedArray is recycled, so the parent's setup
        // sees the configured style and color.
        super.init(context, attributeSet);
    }

    public int getMenuIconColor() {
        return mIconColor;
    }

    public void setIconColorResId(@ColorRes int iconColor) {
        setIconColor(getColor(iconColor));
    }

    public void setIconColor(int color) {
        // Setting the same color again skips updateBackground.
        if (mIconColor != color) {
            mIconColor = color;
            updateBackground();
        }
    }

    @Override
    public void setIcon(@DrawableRes int icon) {
        // Always throws, whatever resource id is passed.
        throw new UnsupportedOperationException("Use FloatingActionButton if you want to use custom icon");
    }

    @Override
    Drawable getIconDrawable() {
        // Example: iconSize 24, plusSize 14 and stroke 2 give plusOffset 5, so each bar spans 5 to
        // 19 along its length and 11 to 13 across.
        final float iconSize = getDimension(R.dimen.fab_icon_size);
        final float iconHalfSize = iconSize / 2f;

        final float plusSize = getDimension(R.dimen.fab_plus_icon_size);
        final float plusStroke = getDimension(R.dimen.fab_plus_icon_stroke);
        final float plusHalfStroke = plusStroke / 2f;
        final float plusOffset = (iconSize - plusSize) / 2f;

        Shape shape = new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                canvas.drawRect(plusOffset, iconHalfSize - plusHalfStroke, iconSize - plusOffset, iconHalfSize + plusHalfStroke, paint);
                canvas.drawRect(iconHalfSize - plusHalfStroke, plusOffset, iconHalfSize + plusHalfStroke, iconSize - plusOffset, paint);
            }
        };

        Drawable drawable = new ShapeDrawable(shape);
        final Paint paint = ((ShapeDrawable) drawable).getPaint();
        paint.setColor(mIconColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        // Only a nonzero style wraps or replaces the plus, so style 0 returns the plain
        // ShapeDrawable.
        if (mIconStyle != 0) {
            if (mIconStyle == 1) {
                Shape shapeDots = new Shape() {
                    @Override
                    public void draw(Canvas canvas, Paint paint) {
                        // With half stroke 1 and half size 12, each dot has radius 2.2, and the
                        // outer centers sit 1 + 12/2.2, about 6.45, above and below the middle.
                        canvas.drawCircle(iconHalfSize, iconHalfSize - plusHalfStroke - (iconHalfSize / 2.2f), (plusHalfStroke * 2.2f), paint);
                        canvas.drawCircle(iconHalfSize, iconHalfSize, (plusHalfStroke * 2.2f), paint);
                        canvas.drawCircle(iconHalfSize, iconHalfSize + plusHalfStroke + (iconHalfSize / 2.2f), (plusHalfStroke * 2.2f), paint);
                    }
                };

                ShapeDrawable drawableDots = new ShapeDrawable(shapeDots);
                final Paint paintDots = ((ShapeDrawable) drawableDots).getPaint();
                paintDots.setColor(mIconColor);
                paintDots.setStyle(Paint.Style.FILL);
                paintDots.setAntiAlias(true);
                // TransitionDrawable first shows the dots layer and crossfades to the plus when
                // startTransition is called.
                drawable = new TransitionDrawable(new Drawable[]{drawableDots, drawable});
            } else if (mIconStyle == 2) {
                Shape shapeHamburger = new Shape() {
                    @Override
                    public void draw(Canvas canvas, Paint paint) {
                        // With half size 12 and half stroke 1, the top bar spans 6.2 to 8.2 and
                        // the bottom bar spans 15.8 to 17.8, each 4.8 from the middle bar.
                        canvas.drawRect(plusOffset, iconHalfSize - plusHalfStroke - (iconHalfSize / 2.5f), iconSize - plusOffset, iconHalfSize + plusHalfStroke - (iconHalfSize / 2.5f), paint);
                        canvas.drawRect(plusOffset, iconHalfSize - plusHalfStroke, iconSize - plusOffset, iconHalfSize + plusHalfStroke, paint);
                        canvas.drawRect(plusOffset, iconHalfSize - plusHalfStroke + (iconHalfSize / 2.5f), iconSize - plusOffset, iconHalfSize + plusHalfStroke + (iconHalfSize / 2.5f), paint);
                    }
                };

                ShapeDrawable drawableHamburger = new ShapeDrawable(shapeHamburger);
                final Paint paintHamburger = ((ShapeDrawable) drawableHamburger).getPaint();
                paintHamburger.setColor(mIconColor);
                paintHamburger.setStyle(Paint.Style.FILL);
                paintHamburger.setAntiAlias(true);
                drawable = new TransitionDrawable(new Drawable[]{drawableHamburger, drawable});
            } else {
                // Unrecognised nonzero styles give no icon at all.
                drawable = null;
            }
        }


        return drawable;
    }
}
