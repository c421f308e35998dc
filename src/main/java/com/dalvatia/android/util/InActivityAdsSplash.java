/*
 * Covers the main layout with a white overlay showing the logo and app name, then removes it with
 * an exit animation and runs a follow-up runnable. Removal is triggered either by a timer set when
 * the overlay is created, or when every registered ad group has reported. Callers register slots
 * with addForKey, and fadeoutOverlayView(group, idx, success) records each slot's outcome. When
 * all groups are done, that method calls the no-argument fadeoutOverlayView.
 * createOverlayViewWithAnim must run first, because it sets the parent layout and the runnable.
 * The first fade-out request wins, so the runnable runs at most once per instance.
 */
package com.dalvatia.android.util;

import android.animation.Animator;
import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.ViewCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.dalvatia.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class InActivityAdsSplash {
    private ViewGroup overlay;
    private ConstraintLayout parentLayout;
    /**
     * Milliseconds after creation before the timer forces the fade-out.
     */
    private final Integer overlayDelayMs;
    private AtomicBoolean overlayAnimatorIsRunning = new AtomicBoolean(false);
    /**
     * Set by the first fadeoutOverlayView call and never cleared, so later calls from the timer or
     * from the groups do nothing.
     */
    private AtomicBoolean alreadyRunning = new AtomicBoolean(false);
    private Runnable afterFadeoutRunner;
    /**
     * Ad groups by name. An empty map means the group path never triggers the fade-out, and only
     * the timer or a direct call does.
     */
    private Map<String, GroupOperation> groupOperationMap = new HashMap<>();

    public InActivityAdsSplash(Integer overlayDelayMs) {
        this.overlayDelayMs = overlayDelayMs;
    }

    public void createOverlayViewWithAnim(Activity activity, Runnable afterFadeoutRunner) {
        parentLayout = activity.findViewById(R.id.activity_main_layout);
        this.afterFadeoutRunner = afterFadeoutRunner;

        // Create a new ConstraintLayout instance
        overlay = new ConstraintLayout(activity);
        // Set layout parameters (MATCH_CONSTRAINT for both width and height, sized by the constraints below)
        overlay.setPadding(0, 0, 0, 0);
        // MATCH_CONSTRAINT is 0. The real size comes from the four parent connections applied
        // below.
        overlay.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT));
        overlay.setId(R.id.overlay_view);
        overlay.setBackgroundResource(R.color.colorWhite);

        LayoutInflater inflater = activity.getLayoutInflater();
        // With a null parent, the root layout params from the XML are dropped. The logo gets
        // explicit params below, and the text gets default ones from addView.
        TextView appNameTv = (TextView) inflater.inflate(R.layout.logo_appname_textview, null);
        ImageView logoImg = (ImageView) inflater.inflate(R.layout.logo_imageview, null);

        // getDimension returns pixels, which the cast truncates.
        ConstraintLayout.LayoutParams logoImgLayoutParams = new ConstraintLayout.LayoutParams(
                (int) activity.getResources().getDimension(R.dimen.logo_width_dp),
                (int) activity.getResources().getDimension(R.dimen.logo_height_dp)
        );
        logoImg.setLayoutParams(logoImgLayoutParams);

        // Added at index 0, then brought to the front with a raised translation Z, so the overlay
        // is drawn above the existing children.
        parentLayout.addView(overlay, 0);
        overlay.addView(logoImg);
        overlay.addView(appNameTv);

        ConstraintSet set = new ConstraintSet();
        // Cloning the parent first keeps the constraints of the other children when applyTo
        // rewrites the layout.
        set.clone(parentLayout);
        set.connect(overlay.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
        set.connect(overlay.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
        set.connect(overlay.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
        set.connect(overlay.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
        set.applyTo(parentLayout);

        overlay.bringToFront();
        overlay.invalidate();
        ViewCompat.setTranslationZ(overlay, 10f);

        // Align TextView to the overlay using ConstraintSet
        ConstraintSet overlayTextSet = new ConstraintSet();
        overlayTextSet.clone((ConstraintLayout) overlay);
        // Pinning all four sides centres the app name in the overlay.
        overlayTextSet.connect(appNameTv.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
        overlayTextSet.connect(appNameTv.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
        overlayTextSet.connect(appNameTv.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
        overlayTextSet.connect(appNameTv.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
        overlayTextSet.applyTo((ConstraintLayout) overlay);

        // Align img to the overlay using ConstraintSet
        ConstraintSet overlayLogoImgSet = new ConstraintSet();
        overlayLogoImgSet.clone((ConstraintLayout) overlay);
        overlayLogoImgSet.connect(logoImg.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
        overlayLogoImgSet.connect(logoImg.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
        // The logo is centred horizontally and sits directly above the app name.
        overlayLogoImgSet.connect(logoImg.getId(), ConstraintSet.BOTTOM, appNameTv.getId(), ConstraintSet.TOP, 0);
        overlayLogoImgSet.applyTo((ConstraintLayout) overlay);

        // The 4 s fade-in of the app name is independent of the removal timer. A shorter
        // overlayDelayMs can end the splash before the fade-in completes.
        YoYo.with(Techniques.FadeIn)
                .duration(4000)
                .repeat(0)
                .delay(0).playOn(appNameTv);
        // Schedule a delayed task to remove the overlay after the delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fadeoutOverlayView();
            }
        }, overlayDelayMs);
    }

    public void fadeoutOverlayView() {
        if (alreadyRunning.compareAndSet(false, true)) {
            // With no overlay, for example when it was never created, the runnable still runs,
            // without an animation.
            if (overlay == null) {
                if (afterFadeoutRunner != null) {
                    afterFadeoutRunner.run();
                }
                return;
            }
            // Guards against starting a second exit animation.
            if (overlayAnimatorIsRunning.compareAndSet(false, true)) {
                YoYo.with(Techniques.TakingOff)
                        .onEnd(new YoYo.AnimatorCallback() {
                            @Override
                            public void call(Animator animator) {
                                // The overlay is removed and cleared before the runnable runs, so
                                // the runnable sees the splash as gone.
                                parentLayout.removeView(overlay);
                                overlayAnimatorIsRunning.set(false);
                                overlay = null;
                                afterFadeoutRunner.run();
                            }
                        }).duration(1000)
                        .repeat(0)
                        .delay(0).playOn(overlay);
            }
        }
    }

    /**
     * Each slot holds 0 (pending), 1 (failed) or 2 (succeeded). isDone is set once and never
     * reset.
     */
    private static class GroupOperation {
        private final boolean hasPriority;
        private List<Integer> items = new ArrayList<>();
        private boolean isDone = false;

        public GroupOperation(boolean hasPriority) {
            this.hasPriority = hasPriority;
        }

        public boolean isHasPriority() {
            return hasPriority;
        }

        public List<Integer> getItems() {
            return items;
        }

        public boolean isDone() {
            return isDone;
        }

        private void addItem() {
            // New slots start as pending (0).
            items.add(0);
        }
    }

    /**
     * Each call adds one slot to the group, the first call creating it, so slot 0 belongs to the
     * first call.
     */
    public synchronized void addForKey(String group, Boolean priority) {
        GroupOperation groupOperation = groupOperationMap.get(group);
        if (groupOperation == null) {
            groupOperation = new GroupOperation(priority);
            groupOperationMap.put(group, groupOperation);
        }
        groupOperation.addItem();
    }

    /**
     * An unknown group or an out-of-range index reads as 0, the same as a pending slot.
     */
    public int getStatusFor(String group, int idx) {
        GroupOperation groupOperation = groupOperationMap.get(group);
        if (groupOperation != null && groupOperation.items.size() > idx) {
            return groupOperation.items.get(idx);
        }
        return 0;
    }

    public synchronized void fadeoutOverlayView(String group, int idx, boolean success) {
        GroupOperation groupOperation = groupOperationMap.get(group);
        if (groupOperation != null && groupOperation.items.size() > idx) {
            // Unknown groups and out-of-range indexes are ignored, so a report must match a slot
            // created earlier by addForKey.
            groupOperation.items.set(idx, success ? 2 : 1);

            // in true priority we just need 1 true for group to be found to call fadeoutoverlay
            if (groupOperation.hasPriority) {
                // Slots are scanned in order. A success seen before any pending slot marks the
                // group done, and a pending slot stops the scan. Examples: [1,2,0] is done; [0,2]
                // waits for slot 0; [1,1] stays not done.
                for (Integer status : groupOperation.items) {
                    if (status == 2) {
                        groupOperation.isDone = true;
                        break;
                    } else if (status == 0) {
                        break;
                    }
                }
            } else {
                // A group without priority is done after its first report, whether it succeeded or
                // failed.
                groupOperation.isDone = true;
            }

            if (groupOperation.isDone) {
                // Groups that have not reported count as not done, so every registered group must
                // finish before the overlay goes.
                for (Map.Entry<String, GroupOperation> entry : groupOperationMap.entrySet()) {
                    if (!entry.getValue().isDone()) {
                        return;
                    }
                }
                fadeoutOverlayView();
            }
        }
    }


}
