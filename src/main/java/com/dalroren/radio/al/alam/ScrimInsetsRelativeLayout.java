/*
 * Paints a drawable over the system-window inset margins around this RelativeLayout's children.
 * The drawable comes from attributes at construction, fitSystemWindows records the insets and
 * switches drawing on, and draw paints four strips along the edges after the children. No drawable
 * or no insets means nothing is painted.
 */
package com.dalroren.radio.al.alam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area above UI chrome (status and
 * navigation bars, overlay action bars).
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect tempRect = new Rect();
    private ScrimInsetsRelativeLayout.InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Uses index 0 of the ScrimInsetsFrameLayout styleable as the scrim, which stays null when the
     * attribute is missing. Drawing is disabled until fitSystemWindows runs.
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
            // The canvas is moved by the scroll offset so the strips track the visible edges, then
            // restored. Example: width 1080, height 1920, insets top 63, bottom 126, left and
            // right 0 give top 0,0 to 1080,63, bottom 0,1794 to 1080,1920, and zero-width side
            // strips spanning y 63 to 1794.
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
        // Stores a copy of the insets and returns true, consuming them so children do not apply
        // them again. Drawing is enabled only when there is a scrim to paint, and a redraw is
        // queued.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // With the callback set, the drawable can invalidate this view; it is removed on detach.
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

    public void setOnInsetsCallback(ScrimInsetsRelativeLayout.InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    /**
     * Callback registered through {@link #setOnInsetsCallback(InsetsCallback)}.
     */
    public static interface InsetsCallback {
    }

}
