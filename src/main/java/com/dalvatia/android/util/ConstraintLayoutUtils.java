/*
 * Swaps a placeholder view for a banner ad view in the same ConstraintLayout slot. The placeholder
 * fades out, the ad view takes over its constraints, id and child index, and then fades in. The
 * callback runs once the swap finishes, or at once when the placeholder's parent is not a
 * ConstraintLayout.
 */
package com.dalvatia.android.util;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class ConstraintLayoutUtils {
    /**
     * Copies only these anchors plus the left and top margins. Other fields, such as
     * bottomToBottom, right and bottom margins, and bias, keep the target's own values. The copied
     * ids point at siblings, so both views must share a parent.
     */
    public void layoutAligner(ConstraintLayout.LayoutParams targetLayoutParams, ConstraintLayout.LayoutParams oldLayoutParams) {
        targetLayoutParams.leftToLeft = oldLayoutParams.leftToLeft;
        targetLayoutParams.topToTop = oldLayoutParams.topToTop;
        targetLayoutParams.rightToRight = oldLayoutParams.rightToRight;
        targetLayoutParams.leftMargin = oldLayoutParams.leftMargin;
        targetLayoutParams.topMargin = oldLayoutParams.topMargin;
        targetLayoutParams.bottomToTop = oldLayoutParams.bottomToTop;
        targetLayoutParams.topToBottom = oldLayoutParams.topToBottom;

        targetLayoutParams.startToStart = oldLayoutParams.startToStart;
        targetLayoutParams.endToEnd = oldLayoutParams.endToEnd;

        targetLayoutParams.startToEnd = oldLayoutParams.startToEnd;
        targetLayoutParams.endToStart = oldLayoutParams.endToStart;
    }

    /**
     * The callback runs exactly once on each path: at once when no swap is possible, or after the
     * fade-in ends.
     */
    public void loadBannerAdView(View oldAdView, final View adView, Runnable callBack) {
        if (oldAdView.getParent() instanceof ViewGroup) {
            final ViewGroup parent = (ViewGroup) oldAdView.getParent();
            // Views inside other layouts cannot reuse ConstraintLayout params, so no swap happens
            // and only the callback runs.
            if (!(parent instanceof ConstraintLayout)) {
                callBack.run();
                return;
            }

            // create adview layout
            final ConstraintLayout.LayoutParams adViewLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            // The index is captured while the placeholder is still attached, so the ad view takes
            // the same child position and drawing order.
            final int oldAdViewIdx = parent.indexOfChild(oldAdView);

            // align logo before removed to the adview currently added
            layoutAligner(adViewLayoutParams, (ConstraintLayout.LayoutParams) oldAdView.getLayoutParams());

            // apply layout param
            adView.setLayoutParams(adViewLayoutParams);
            // The ad view is hidden until the fade-in starts, so it never appears before the
            // placeholder is gone.
            adView.setVisibility(View.INVISIBLE);
            // Reusing the id keeps other views that are constrained to this id anchored after the
            // swap.
            adView.setId(oldAdView.getId());

            // execute a fadeout animation to the img view
            YoYo.with(Techniques.FadeOut)
                .onEnd(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        // Removal waits until the 500 ms fade-out has ended.
                        parent.removeView(oldAdView);
                        parent.addView(adView, oldAdViewIdx, adViewLayoutParams);

                        // execute a fadein animation to the ad view
                        YoYo.with(Techniques.FadeIn)
                            .onStart(new YoYo.AnimatorCallback() {
                                @Override
                                public void call(Animator animator) {
                                    adView.setVisibility(View.VISIBLE);
                                }
                            })
                            .onEnd(new YoYo.AnimatorCallback() {
                                @Override
                                public void call(Animator animator) {
                                    // The callback fires after about 1.5 s in total: 500 ms of
                                    // fade-out plus 1000 ms of fade-in.
                                    callBack.run();
                                }
                            })
                            .duration(1000)
                            .repeat(0)
                            .delay(0).playOn(adView);
                    }
                }).duration(500)
                .repeat(0)
                .delay(0).playOn(oldAdView);
        }
        else {
            // Reached when the placeholder has no ViewGroup parent, for example when it is
            // detached.
            callBack.run();
        }
    }
}
