/*
 * Operations for rewarded ads: show an ad and report its outcome to a consumer, plus a stored
 * display throttle.
 */
package com.dalvatia.android.util.credential;

import android.app.Activity;

import androidx.core.util.Consumer;

public interface AdmobRewardAdsManager {
    void showAd(Activity activity, Consumer<RewardedAdsResult> rewardedAdsResultConsumer);
    boolean canDisplayAnother();
    void markDisplayed();
}
