/*
 * Outcome of showing a rewarded ad: whether the reward was earned, and its amount, which is 0 on
 * failure.
 */
package com.dalvatia.android.util.credential;

public class RewardedAdsResult {
    private final boolean statusOk;
    private final int amount;
    public RewardedAdsResult(boolean statusOk, int amount) {
        this.statusOk = statusOk;
        this.amount = amount;
    }

    public boolean isStatusOk() {
        return statusOk;
    }

    public int getAmount() {
        return amount;
    }
}
