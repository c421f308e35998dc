// Stand-in for the Mobile Ads SDK rewarded ad. There is no ad network, so loadAd answers no fill
// (onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)) on the main thread.
// Test hook: RewardedAd.supplyAdForTest(reward) makes the next loadAd (of any instance) succeed:
// onRewardedAdLoaded on the main thread, then isLoaded() is true; show() then calls, synchronously,
// onRewardedAdOpened, onUserEarnedReward(reward), onRewardedAdClosed. Only a test grants a reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    private static RewardItem suppliedReward;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardItem reward;

    public RewardedAd(Context context, String adUnitId) {
    }

    public static void supplyAdForTest(RewardItem reward) {
        suppliedReward = reward;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        final RewardItem supplied = suppliedReward;
        suppliedReward = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                reward = supplied;
                if (supplied != null) {
                    callback.onRewardedAdLoaded();
                } else {
                    callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return reward != null;
    }

    /**
     * With no ad loaded, this still opens and grants a null reward. The Mobile Ads SDK calls
     * onRewardedAdFailedToShow instead.
     */
    public void show(Activity activity, RewardedAdCallback callback) {
        RewardItem earned = reward;
        reward = null;
        callback.onRewardedAdOpened();
        callback.onUserEarnedReward(earned);
        callback.onRewardedAdClosed();
    }
}
