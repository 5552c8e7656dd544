/*
 * Paints a drawable over the system-window inset margins around this FrameLayout's children. The
 * drawable is read from layout attributes at construction. fitSystemWindows stores the insets and
 * turns drawing on, and draw then paints four edge strips after the children. Nothing is painted
 * until insets arrive, or at all if no drawable was set.
 */
package com.dalroren.radio.al.alam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area above UI chrome (status and
 * navigation bars, overlay action bars).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect tempRect = new Rect();
    private ScrimInsetsFrameLayout.InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Takes the scrim from index 0 of the ScrimInsetsFrameLayout styleable, leaving it null when
     * unset. Drawing starts disabled because there are no insets to paint yet.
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
            // The scroll offset is added so the strips stay on the visible edges; restoreToCount
            // undoes the shift. Example, 1080x1920 with top 63 and bottom 126: top strip 0,0 to
            // 1080,63, bottom 0,1794 to 1080,1920, and the sides span y 63 to 1794, so corners are
            // painted once.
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
        // Copies the insets and returns true, which marks them consumed under the legacy contract
        // so children do not pad for them too. Drawing is enabled only if a scrim exists, then a
        // redraw is queued for the next frame.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callback lets the scrim invalidate this view; it is cleared on detach so the
        // drawable stops pointing at a detached view.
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

    public void setOnInsetsCallback(ScrimInsetsFrameLayout.InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    /**
     * Callback registered through {@link #setOnInsetsCallback(InsetsCallback)}.
     */
    public static interface InsetsCallback {
    }

}
