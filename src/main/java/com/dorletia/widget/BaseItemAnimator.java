/*
 * animateAdd and animateRemove let the subclass prepare each holder, then queue it.
 * runPendingAnimations empties both queues and passes each holder to the subclass's animate
 * methods, which track running holders in the two protected lists. isRunning checks all four
 * lists, and in this class the finished signal comes only from dispatchFinishedWhenDone. So a
 * subclass must drop a holder from its list and call that method when its animation ends, or
 * RecyclerView never hears that the animations finished.
 */
package com.dorletia.widget;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;

import java.util.ArrayList;

/**
 * Queues adds and removes and runs them, removes first, through the subclass's animations. Moves
 * end at once.
 */
public abstract class BaseItemAnimator extends SimpleItemAnimator {

    private ArrayList<RecyclerView.ViewHolder> mPendingAdditions = new ArrayList<>();
    private ArrayList<RecyclerView.ViewHolder> mPendingRemovals = new ArrayList<>();

    /**
     * Holders whose animation runs; the subclass adds and removes them.
     */
    protected ArrayList<RecyclerView.ViewHolder> mAddAnimations = new ArrayList<>();
    protected ArrayList<RecyclerView.ViewHolder> mRemoveAnimations = new ArrayList<>();

    public BaseItemAnimator(RecyclerView recyclerView) {
    }

    protected abstract void animateAddImpl(RecyclerView.ViewHolder holder);

    protected abstract void animateRemoveImpl(RecyclerView.ViewHolder holder);

    protected abstract void prepareAnimateAdd(RecyclerView.ViewHolder holder);

    protected abstract void prepareAnimateRemove(RecyclerView.ViewHolder holder);

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        prepareAnimateAdd(holder);
        mPendingAdditions.add(holder);
        // Returning true tells RecyclerView to call runPendingAnimations later, which is when the
        // queued holder is animated.
        return true;
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        prepareAnimateRemove(holder);
        mPendingRemovals.add(holder);
        return true;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        // The move is reported finished at once and false is returned, so RecyclerView schedules
        // no later run for it and the item simply appears at its new place.
        dispatchMoveFinished(holder);
        return false;
    }

    @Override
    public void runPendingAnimations() {
        // The queues are copied and cleared before any subclass code runs. A holder queued during
        // these loops therefore waits for the next run instead of changing a list being iterated.
        ArrayList<RecyclerView.ViewHolder> removals = new ArrayList<>(mPendingRemovals);
        ArrayList<RecyclerView.ViewHolder> additions = new ArrayList<>(mPendingAdditions);
        mPendingRemovals.clear();
        mPendingAdditions.clear();
        for (RecyclerView.ViewHolder holder : removals) {
            animateRemoveImpl(holder);
        }
        for (RecyclerView.ViewHolder holder : additions) {
            animateAddImpl(holder);
        }
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        // Only holders still queued are ended here. A holder already handed to the subclass stays
        // in its animation list until the subclass removes it.
        if (mPendingRemovals.remove(holder)) {
            dispatchRemoveFinished(holder);
        }
        if (mPendingAdditions.remove(holder)) {
            dispatchAddFinished(holder);
        }
        dispatchFinishedWhenDone();
    }

    @Override
    public void endAnimations() {
        // Copies are iterated because endAnimation removes each holder from the queue being
        // walked.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(mPendingRemovals)) {
            endAnimation(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(mPendingAdditions)) {
            endAnimation(holder);
        }
    }

    @Override
    public boolean isRunning() {
        return !mPendingAdditions.isEmpty() || !mPendingRemovals.isEmpty()
                || !mAddAnimations.isEmpty() || !mRemoveAnimations.isEmpty();
    }

    /**
     * Reports that all animations ended once nothing runs or waits.
     */
    protected void dispatchFinishedWhenDone() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }
}
