/*
 * A RecyclerView that, once removed from its window, swaps its adapter for null and recycles its
 * current item views, so a detached list holds no adapter.
 */
package com.elnobex.ac.dc;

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
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Runs after the base detach work; passing true removes and recycles the existing item
		// views instead of keeping them for the next adapter.
		swapAdapter(null, true);
	}
}
