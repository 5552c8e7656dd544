/*
 * A RecyclerView that also swaps its adapter out for null whenever it leaves the window; the three
 * constructors only forward to the platform ones.
 */
package com.dalroren.radio.al.alam;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * This RecyclerView detaches its adapter when it is detached from its window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views, and the adapter must be set
        // again if this view is later reattached.
        swapAdapter(null, true);
    }
}
