/*
 * Linear layout manager whose smooth scrolls move at a fixed, slower speed. A single
 * LinearSmoothScroller is built in init and reused for every smoothScrollToPosition request. It
 * takes its direction from this manager and its speed from a per-pixel time scaled to screen
 * density.
 */
package com.dorletia.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class SlowLinearLayoutManager extends LinearLayoutManager {

    /**
     * Built once by init and shared by all scroll requests; each request overwrites its target.
     */
    LinearSmoothScroller smoothScroller;

    public SlowLinearLayoutManager(Context context) { super(context);
        init(context);
    }

    public SlowLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        init(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {

        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    public void init(Context context)
    {
        // The guard keeps a second init call from replacing the scroller.
        if(smoothScroller == null) {
            smoothScroller = new LinearSmoothScroller(context) {

                //This controls the direction in which smoothScroll looks
                //for your view
                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    return SlowLinearLayoutManager.this
                            .computeScrollVectorForPosition(targetPosition);
                }

                //This returns the milliseconds it takes to
                //scroll one pixel.
                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // 70 ms per 100 dp, so at a density of 2 (100 dp = 200 px) each pixel takes
                    // 0.35 ms and a 1000 px scroll takes about 350 ms.
                    return 70f / TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            100, displayMetrics);
                }

            };
        }
    }
}
