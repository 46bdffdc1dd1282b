/*
 * RecyclerView that clears its adapter each time it is detached from its window. Passing true to
 * swapAdapter also removes and recycles the views it currently shows. The three constructors only
 * forward to RecyclerView.
 */
package com.brilaRia.aghani.hazina.music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drop the reference to the adapter once the view leaves the window
        swapAdapter(null, true);
    }
}
