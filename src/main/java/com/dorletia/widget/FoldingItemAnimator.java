/*
 * Plays RecyclerView add and remove animations by stepping the fold factor of each item's
 * folding_layout view through eleven values posted to the main thread. prepareAnimateAdd and
 * prepareAnimateRemove set the starting fold (vertical, anchored at the item's middle).
 * animateAddImpl and animateRemoveImpl then post the steps, and on the last step they clear the
 * holder from the base class's pending lists and report completion. Items without that view finish
 * at once. Change animations are declined, and endAnimation flattens the item before handing over
 * to the base class.
 */
package com.dorletia.widget;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.dorletia.R;
import com.zalravio.folding.BaseFoldingLayout;
import com.zalravio.folding.FoldingLayout;

/**
 * Item animator that folds items in and out on add and remove events,
 * using the {@link FoldingLayout} found in each item view.
 */
public class FoldingItemAnimator extends BaseItemAnimator {

    /**
     * Total time in milliseconds for one fold, spread over eleven posted steps by integer
     * division, so 121 gives 11 ms between steps and a last step at 110 ms.
     */
    private int foldingDuration;
    FoldingLayout foldingLayout;

    public FoldingItemAnimator(RecyclerView recyclerView) {
        super(recyclerView);
        // The base add and remove durations are kept short; the fold itself is timed by
        // foldingDuration.
        setAddDuration(50);
        setRemoveDuration(50);
        setFoldingDuration(121);
    }

    public int getFoldingDuration() {
        return foldingDuration;
    }

    public void setFoldingDuration(int foldingDuration) {
        this.foldingDuration = foldingDuration;
    }

    @Override
    protected void animateRemoveImpl(final RecyclerView.ViewHolder holder) {
        // Registered before the view lookup so that both branches can remove it again.
        mRemoveAnimations.add(holder);

        final FoldingLayout foldingLayout = (FoldingLayout) holder.itemView
                .findViewById(R.id.folding_layout);

        if (foldingLayout != null) {
            // Eleven steps raise the fold factor from 0 to 1 in tenths; with the default 121 ms
            // the delays run 0, 11, ..., 110 ms.
            for(int i = 0 ; i <= 10; i ++) {
                // Held as a float so that finalI / 10 is float division; an int would give 0 for
                // every step below 10.
                final float finalI = i;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        foldingLayout.setFoldFactor(finalI / 10);
                        // Only the final step ends the removal, and unfolds the view again for
                        // its next use. Below 11 ms every step has a zero delay and runs in
                        // posting order.
                        if (finalI == 10) {
                            foldingLayout.setFoldFactor(0);
                            mRemoveAnimations.remove(holder);
                            dispatchRemoveFinished(holder);
                            dispatchFinishedWhenDone();
                        }
                    }
                }, getFoldingDuration() / 11 * i);
            }
        } else {
            // Without a folding view the removal completes at once, through the same three calls
            // as the last fold step.
            mRemoveAnimations.remove(holder);
            dispatchRemoveFinished(holder);
            dispatchFinishedWhenDone();
        }
    }

    @Override
    protected void prepareAnimateAdd(RecyclerView.ViewHolder holder) {
        FoldingLayout foldingLayout = (FoldingLayout) holder.itemView
                .findViewById(R.id.folding_layout);

        if (foldingLayout != null) {
            // A vertical fold anchored at 0.5 collapses the item toward its middle, and factor 1
            // starts it fully folded so that the add can open it.
            foldingLayout.setOrientation(BaseFoldingLayout.Orientation.VERTICAL);
            foldingLayout.setAnchorFactor(0.5f);
            foldingLayout.setFoldFactor(1);
        }
    }

    @Override
    protected void prepareAnimateRemove(RecyclerView.ViewHolder holder) {
        FoldingLayout foldingLayout = (FoldingLayout) holder.itemView
                .findViewById(R.id.folding_layout);

        if (foldingLayout != null) {
            foldingLayout.setOrientation(BaseFoldingLayout.Orientation.VERTICAL);
            foldingLayout.setAnchorFactor(0.5f);
            // Factor 0 starts the removal flat, ready to fold shut.
            foldingLayout.setFoldFactor(0);
        }
    }

    @Override
    protected void animateAddImpl(final RecyclerView.ViewHolder holder) {
        final FoldingLayout foldingLayout = (FoldingLayout) holder.itemView
                .findViewById(R.id.folding_layout);

        if (foldingLayout != null) {
            // Registered only when a fold will run, since the else branch finishes the add at
            // once.
            mAddAnimations.add(holder);
            for(int i = 0 ; i <= 10; i ++) {
                // Counts down, so the posted steps take the factor from 1.0 at delay 0 to 0.0 at
                // the last delay, unfolding the item.
                final float finalI = 10 - i;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        foldingLayout.setFoldFactor(finalI / 10);
                        // The flat step is the last one posted, and it ends the add.
                        if (finalI == 0) {
                            dispatchAddFinished(holder);
                            mAddAnimations.remove(holder);
                            dispatchFinishedWhenDone();
                        }
                    }
                }, getFoldingDuration() / 11 * i);
            }
        } else {
            dispatchAddFinished(holder);
            mAddAnimations.remove(holder);
            dispatchFinishedWhenDone();
        }

    }

    /**
     * An add or remove that is ended early leaves its item flat, as it is when reused.
     */
    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        FoldingLayout foldingLayout = (FoldingLayout) holder.itemView
                .findViewById(R.id.folding_layout);

        if (foldingLayout != null) {
            foldingLayout.setFoldFactor(0);
        }
        super.endAnimation(holder);
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromLeft, int fromTop, int toLeft, int toTop) {
        return false;
    }
}
