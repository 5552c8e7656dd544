/*
 * Paints a drawable over the system-window inset margins around this LinearLayout's children. The
 * drawable is read from attributes at construction, and fitSystemWindows stores the insets and
 * enables drawing. Then draw paints four edge strips on top of the children. Without insets or a
 * drawable nothing is painted.
 */
package com.dalroren.radio.al.alam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area above UI chrome (status and
 * navigation bars, overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect tempRect = new Rect();
    private ScrimInsetsLinearLayout.InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Reads the ScrimInsetsFrameLayout styleable, not a LinearLayout-specific one, taking index 0
     * as the scrim (null if unset). Drawing is off until insets are known.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray styledAttributes = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (styledAttributes == null) {
            return;
        }
        scrim = styledAttributes.getDrawable(0);
        styledAttributes.recycle();

        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            // Shifting by the scroll offset keeps the strips on the visible edges, and the saved
            // state is restored afterwards. With width 1080, height 1920, top 63 and bottom 126,
            // the bottom strip runs from y 1794 to 1920. The side strips cover only y 63 to 1794,
            // so they do not overlap the top and bottom strips.
            int saveCount = canvas.save();
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, insets.top);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy of the insets is kept, and returning true consumes them under the legacy
        // fitSystemWindows contract. Drawing turns on only when a scrim exists, and a redraw is
        // posted for the next animation frame.
        this.insets = new Rect(insets);

        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering this view as callback lets the drawable request redraws; unregistering on
        // detach drops that reference.
        if (scrim != null) {
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(ScrimInsetsLinearLayout.InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    /**
     * Callback registered through {@link #setOnInsetsCallback(InsetsCallback)}.
     */
    public static interface InsetsCallback {
    }

}
