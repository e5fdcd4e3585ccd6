/*
 * Stand-in for TapTargetSequence of the TapTargetView library (com.getkeepsafe.taptargetview).
 * The registry serves only AndroidX builds of that library, whose Listener.onSequenceStep takes two
 * arguments; the app overrides the one-argument form. Only the members the app calls are here.
 *
 * Shows its targets one after another. A target click moves on; a cancel (a tap outside the outer
 * circle, or inside it when considerOuterCircleCanceled is set) moves on when continueOnCancel is
 * set and otherwise ends the sequence with onSequenceCanceled.
 */
package com.getkeepsafe.taptargetview;

import android.app.Activity;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

public class TapTargetSequence {
    private final Activity activity;
    private final Queue<TapTarget> targets = new LinkedList<>();
    private boolean active;
    private Listener listener;
    private boolean considerOuterCircleCanceled;
    private boolean continueOnCancel;

    public interface Listener {
        void onSequenceFinish();

        void onSequenceStep(TapTarget lastTarget);

        void onSequenceCanceled(TapTarget lastTarget);
    }

    public TapTargetSequence(Activity activity) {
        if (activity == null) throw new IllegalArgumentException("Activity is null");
        this.activity = activity;
    }

    public TapTargetSequence targets(TapTarget... targets) {
        Collections.addAll(this.targets, targets);
        return this;
    }

    public TapTargetSequence listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public TapTargetSequence considerOuterCircleCanceled(boolean status) {
        considerOuterCircleCanceled = status;
        return this;
    }

    public TapTargetSequence continueOnCancel(boolean status) {
        continueOnCancel = status;
        return this;
    }

    public void start() {
        if (targets.isEmpty() || active) return;
        active = true;
        showNext();
    }

    private void showNext() {
        TapTarget next = targets.poll();
        if (next == null) {
            active = false;
            if (listener != null) listener.onSequenceFinish();
        } else {
            TapTargetView.showFor(activity, next, tapTargetListener);
        }
    }

    private final TapTargetView.Listener tapTargetListener = new TapTargetView.Listener() {
        @Override
        public void onTargetClick(TapTargetView view) {
            super.onTargetClick(view);
            if (listener != null) listener.onSequenceStep(view.target);
            showNext();
        }

        @Override
        public void onOuterCircleClick(TapTargetView view) {
            if (considerOuterCircleCanceled) onTargetCancel(view);
        }

        @Override
        void onTargetCancel(TapTargetView view) {
            super.onTargetCancel(view);
            if (continueOnCancel) {
                if (listener != null) listener.onSequenceStep(view.target);
                showNext();
            } else {
                active = false;
                if (listener != null) listener.onSequenceCanceled(view.target);
            }
        }
    };
}
