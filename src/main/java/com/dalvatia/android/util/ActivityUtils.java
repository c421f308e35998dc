/*
 * Plays gauge animations on the speed gauge one at a time, and shows or hides the VIP,
 * subscription and rewarded-ad views of the main screen to match the VPN state and the current
 * credential provider. changeVpnStatus is the entry point. It queues the matching gauge transition
 * through gaugeAnimator, then toggles views through enableVipUi, disableVipUi,
 * enableGooglePlaySubsBuy and checkEnableRewardedAds. The animation queue and currentResId are
 * shared between gaugeAnimator calls and the end-of-animation callbacks those calls register. The
 * two lifecycle checks read the process-wide lifecycle state and do not touch any view.
 */
package com.dalvatia.android.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.dalvatia.android.R;
import com.dalvatia.android.util.credential.AdmobCredentialProvider;
import com.dalvatia.android.util.credential.AdmobRewardAdsManager;
import com.dalvatia.android.util.credential.CredentialProvider;
import com.dalvatia.android.util.credential.CredentialProviderManager;
import com.dalvatia.android.util.credential.GooglePlaySubscriptionManagerImpl;

import java.util.AbstractMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class ActivityUtils {
    /**
     * Pending (drawable resource id, drawable) pairs. Each gaugeAnimator call adds one. An entry
     * leaves the queue either when the gauge is idle during that call, or from an end callback
     * when the running animation finishes.
     */
    private Queue<Map.Entry<Integer, AnimatedVectorDrawableCompat>> animationQueue = new LinkedList<>();
    /**
     * Resource id of the animation last put on the gauge, or -1 before any has played. It is used
     * to skip an entry equal to what is already shown and to drop an opening "to start"
     * transition.
     */
    private int currentResId = -1;

    public boolean isAppInForeground() {
        // Both STARTED and RESUMED count as foreground.
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    public boolean isAppInBackGround() {
        // Only the exact CREATED state returns true, so a started app and an INITIALIZED or
        // DESTROYED lifecycle all return false.
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.CREATED;
    }

    /**
     * Every call enqueues first. If the gauge is running an animated vector, playback is deferred
     * to that animation's end. Otherwise only the head of the queue is taken and started now.
     */
    public synchronized void gaugeAnimator(Activity activity, int resId) {
        ImageView gauge = activity.findViewById(R.id.speed_gauge);
        // The drawable is built on every call, even when its entry is later skipped or discarded.
        AnimatedVectorDrawableCompat avd = AnimatedVectorDrawableCompat.create(activity, resId);
        animationQueue.add(new AbstractMap.SimpleEntry<>(resId, avd));

        Drawable currentDrawable = gauge.getDrawable();
        if (currentDrawable instanceof AnimatedVectorDrawableCompat) {
            AnimatedVectorDrawableCompat currentVectorDrawableCompat = (AnimatedVectorDrawableCompat) currentDrawable;

            // If the current drawable is animating, register a callback to schedule the next animation
            if (currentVectorDrawableCompat.isRunning()) {
                // One callback is registered per call made while the animation runs. When the
                // animation ends, each callback polls at most one entry and then removes itself.
                currentVectorDrawableCompat.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(Drawable drawable) {
                        super.onAnimationEnd(drawable);
                        if (!animationQueue.isEmpty()) {
                            Map.Entry<Integer, AnimatedVectorDrawableCompat> polledEntry = animationQueue.poll();
                            // An entry with the same id as the shown animation is consumed without
                            // being restarted.
                            if (currentResId != polledEntry.getKey()) {
                                gauge.setImageDrawable(polledEntry.getValue());
                                currentResId = polledEntry.getKey();
                                polledEntry.getValue().start();
                            }
                            // Unregister the callback after execution
                            currentVectorDrawableCompat.unregisterAnimationCallback(this);
                        }
                    }
                });
                // Returning leaves the new entry queued so that the end callback can pick it up.
                return;
            }
        }

        // May be the first animation start or there is not run or running animation.
        // If the current drawable is not animating, execute the next animation immediately
        if (!animationQueue.isEmpty()) {
            // only process the head
            Map.Entry<Integer, AnimatedVectorDrawableCompat> polledEntry = animationQueue.poll();
            // For example, two calls in a row with start_to_vip: the second entry matches
            // currentResId and is dropped.
            if (currentResId != polledEntry.getKey()) {
                // on start, if the startToNormal or startToVip is the first animation run, discard it
                if (currentResId == -1 &&
                        (polledEntry.getKey() == R.drawable.gauge_animated_vector_normal_to_start || polledEntry.getKey() == R.drawable.gauge_animated_vector_vip_to_start)) {
                    // The entry has already been polled, so it is discarded and currentResId stays
                    // -1. For example, opening the app with the VPN off and no status change
                    // queues normal_to_start, which is thrown away here.
                    return;
                }
                // The drawable is set before it is started, so the ImageView shows the same
                // instance that animates, and the end callbacks can find it running.
                gauge.setImageDrawable(polledEntry.getValue());
                currentResId = polledEntry.getKey();
                polledEntry.getValue().start();
            }
        }
    }

    /**
     * Shows the stars and the status text, and hides both purchase rows with GONE. Callers that
     * still want a purchase row shown must re-enable it after this call.
     */
    public void enableVipUi(Activity mainActivity, int promptResId) {
        mainActivity.findViewById(R.id.star1).setVisibility(View.VISIBLE);
        mainActivity.findViewById(R.id.star2).setVisibility(View.VISIBLE);
        TextView vipStatus = mainActivity.findViewById(R.id.vip_status);
        vipStatus.setVisibility(View.VISIBLE);
        vipStatus.setText(promptResId);
        mainActivity.findViewById(R.id.google_play).setVisibility(View.GONE);
        mainActivity.findViewById(R.id.vip_action_google_play).setVisibility(View.GONE);
        mainActivity.findViewById(R.id.google_admob).setVisibility(View.GONE);
        mainActivity.findViewById(R.id.vip_action_rewarded_ads).setVisibility(View.GONE);
    }

    /**
     * Uses INVISIBLE, so the hidden views keep their layout space. Re-showing the subscription buy
     * row here means a non-VIP user sees it. The rewarded-ads row stays hidden unless
     * checkEnableRewardedAds shows it later.
     */
    public void disableVipUi(Activity mainActivity) {
        mainActivity.findViewById(R.id.star1).setVisibility(View.INVISIBLE);
        mainActivity.findViewById(R.id.star2).setVisibility(View.INVISIBLE);
        mainActivity.findViewById(R.id.vip_status).setVisibility(View.INVISIBLE);
        enableGooglePlaySubsBuy(mainActivity);
        mainActivity.findViewById(R.id.google_admob).setVisibility(View.INVISIBLE);
        mainActivity.findViewById(R.id.vip_action_rewarded_ads).setVisibility(View.INVISIBLE);
    }

    /**
     * The provider registered under AdmobCredentialProvider.ID is fetched as the rewarded-ads
     * manager; providers are ranked by their ids.
     */
    public void changeVpnStatus(Activity mainActivity, boolean vpnStatus, CredentialProviderManager credentialProviderManager, boolean statusChanged) {
        // Looked up once before the branch; every checkEnableRewardedAds call below shares this
        // manager.
        AdmobRewardAdsManager admobRewardAdsManager = credentialProviderManager.getById(AdmobCredentialProvider.ID);
        if (vpnStatus) {
            // VPN on: a state change plays start_to_vip, otherwise vip_to_start.
            gaugeAnimator(mainActivity, statusChanged ? R.drawable.gauge_animated_vector_start_to_vip : R.drawable.gauge_animated_vector_vip_to_start);

            if (credentialProviderManager.getCurrentVipState()) {
                enableVipUi(mainActivity, R.string.high_speed_vip_access);
            }

            // Reached only when not VIP. The subscription buy row is shown only for a current
            // provider whose id is above the Play subscription provider's id.
            if (!credentialProviderManager.getCurrentVipState() && credentialProviderManager.getCurrent().getId() > GooglePlaySubscriptionManagerImpl.ID) {
                enableGooglePlaySubsBuy(mainActivity);
            }

            // Rewarded ads stay offered for the AdMob provider even when VIP, and for providers
            // above it only when not VIP.
            if (credentialProviderManager.getCurrent().getId() == AdmobCredentialProvider.ID || (!credentialProviderManager.getCurrentVipState() && credentialProviderManager.getCurrent().getId() > AdmobCredentialProvider.ID)) {
                // Showing depends on the manager's allowance; nothing is hidden when it refuses.
                checkEnableRewardedAds(mainActivity, admobRewardAdsManager);
            }
        } else {
            // VPN off: a state change plays start_to_normal, otherwise normal_to_start, which
            // gaugeAnimator drops if it is the first animation.
            gaugeAnimator(mainActivity, statusChanged ? R.drawable.gauge_animated_vector_start_to_normal : R.drawable.gauge_animated_vector_normal_to_start);

            // A VIP grant from another provider keeps the VIP look while the VPN is off. Right
            // after a change, the prompt asks for a restart instead of announcing access.
            CredentialProvider ifHasOtherVipProvider = credentialProviderManager.getIfHasOtherVipProvider();
            if (ifHasOtherVipProvider != null) {
                enableVipUi(mainActivity, statusChanged ? R.string.alert_vip_needs_restart : R.string.high_speed_vip_access);

                // Same rules as the VPN-on branch, applied to the other VIP provider's id instead
                // of the current provider's.
                if (!credentialProviderManager.getCurrentVipState() && ifHasOtherVipProvider.getId() > GooglePlaySubscriptionManagerImpl.ID) {
                    enableGooglePlaySubsBuy(mainActivity);
                }

                if (ifHasOtherVipProvider.getId() == AdmobCredentialProvider.ID || (!credentialProviderManager.getCurrentVipState() && ifHasOtherVipProvider.getId() > AdmobCredentialProvider.ID)) {
                    checkEnableRewardedAds(mainActivity, admobRewardAdsManager);
                }
            } else {
                // No VIP anywhere: the views are reset to non-VIP, and rewarded ads are offered
                // whatever the provider, subject to the manager's allowance.
                disableVipUi(mainActivity);
                checkEnableRewardedAds(mainActivity, admobRewardAdsManager);
            }
        }
    }

    /**
     * Makes visible exactly the two views that enableVipUi hides with GONE and disableVipUi
     * re-shows.
     */
    private void enableGooglePlaySubsBuy(Activity mainActivity) {
        mainActivity.findViewById(R.id.google_play).setVisibility(View.VISIBLE);
        mainActivity.findViewById(R.id.vip_action_google_play).setVisibility(View.VISIBLE);
    }

    /**
     * Every time the row is shown, markDisplayed is recorded, so repeated status changes use up
     * the manager's allowance. When canDisplayAnother is false, the views keep their current
     * visibility.
     */
    private void checkEnableRewardedAds(Activity mainActivity, AdmobRewardAdsManager admobRewardAdsManager) {
        if (admobRewardAdsManager.canDisplayAnother()) {
            mainActivity.findViewById(R.id.google_admob).setVisibility(View.VISIBLE);
            mainActivity.findViewById(R.id.vip_action_rewarded_ads).setVisibility(View.VISIBLE);
            admobRewardAdsManager.markDisplayed();
        }
    }
}
