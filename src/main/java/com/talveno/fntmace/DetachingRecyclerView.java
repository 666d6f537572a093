/*
 * A RecyclerView that, once it leaves its window, drops its adapter and recycles its item views so
 * a later attach starts empty; the three constructors only pass their arguments on to
 * RecyclerView.
 */
package com.talveno.fntmace;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Detaches adapter when the view is detached from window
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
        // The second argument true removes the current item views and recycles them, instead of
        // keeping them for a new adapter.
        swapAdapter(null, true);
    }
}
