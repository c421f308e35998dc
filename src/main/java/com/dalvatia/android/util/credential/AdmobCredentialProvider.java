/*
 * Grants a time-limited credential for watching a rewarded AdMob ad. The constructor loads an ad
 * whose server-side verification user id is this provider's username. showAd displays the loaded
 * ad, and when the reward is earned provide stores the current time. isProviding stays true while
 * a timestamp is stored, and checkReset clears it once REWARD_DURATION has passed. Username and
 * password both derive from one random UUID that is persisted on first use. A separate stored
 * display time lets canDisplayAnother and markDisplayed throttle how often an ad is offered.
 */
package com.dalvatia.android.util.credential;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.core.util.Consumer;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.dalvatia.android.R;
import com.dalvatia.android.util.SharedPreferencesCreator;

import java.util.Date;
import java.util.UUID;

public class AdmobCredentialProvider extends AbstractCredentialProvider implements AdmobRewardAdsManager {
    /**
     * The manager iterates providers in ascending id order, so 2 puts this provider after
     * user/pass (0) and Google Play (1) and before the default provider (3).
     */
    public static final int ID = 2;

    private static final String USERNAME_PREFIX = "ADMOB_REWARDED|";
    private final SharedPreferencesCreator sharedPreferencesCreator;
    /**
     * With 1 ms, canDisplayAnother becomes true at any later millisecond after markDisplayed.
     */
    private static final long DISPLAY_DURATION = 1; // 1 millisecond
    /**
     * 4 * 60 * 60 * 1000 = 14,400,000, which fits in int arithmetic before it is widened to long.
     */
    public static final long REWARD_DURATION = 4 * 60 * 60 * 1000; // 4 hours in milliseconds
    private RewardedAd rewardedAd;
    /**
     * Set only by the load-failure callback and reset before each load, so showAd starts a new
     * load only after a failed one.
     */
    private boolean adLoadedFailed = false;

    public AdmobCredentialProvider(CredentialProviderManager credentialProviderManager,
                                   SharedPreferencesCreator sharedPreferencesCreator,
                                   Context context) {
        super(credentialProviderManager);
        this.sharedPreferencesCreator = sharedPreferencesCreator;
        initAndLoad(context);
    }

    private void initAndLoad(Context context) {
        rewardedAd = new RewardedAd(context, context.getResources().getString(R.string.admob_test_rewarded_unit_id));
        // getUsername calls getOrCreateUserId, so the first construction creates and persists the
        // UUID here.
        rewardedAd.setServerSideVerificationOptions(
                new ServerSideVerificationOptions.Builder().setUserId(getUsername()).build()
        );
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                Log.d("DALVATIA", "Ad loaded");
                // Ad successfully loaded.
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                Log.d("DALVATIA", "The rewarded ad failed loading " + errorCode);
                // Ad failed to load.
                adLoadedFailed = true;
            }
        };
        // Cleared before loading, so a failure from an earlier load does not make showAd start
        // another load while this one is pending.
        adLoadedFailed = false;
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
    }

    @Override
    public String getUsername() {
        // For example "ADMOB_REWARDED|" followed by the stored UUID; the prefix tells this
        // username apart from the other providers' usernames.
        return USERNAME_PREFIX + getOrCreateUserId();
    }

    @Override
    public String getPassword() {
        // The password is the bare UUID, without the prefix used in the username.
        return getOrCreateUserId();
    }

    @Override
    public void provide() {
        // store the time the reward was granted; checkReset expires it after REWARD_DURATION
        sharedPreferencesCreator.createLong(R.string.admob_credential_providing, new Date().getTime());
    }

    @Override
    public boolean isProviding() {
        long aTime = sharedPreferencesCreator.getLong(R.string.admob_credential_providing, -1);
        // -1 is the "not providing" sentinel. It is the default before any reward, and checkReset
        // writes it back once the reward expires.
        return aTime > -1;
    }

    @Override
    public boolean isVip() {
        return true;
    }

    @Override
    public String getOrCreateUserId() {
        // The first call generates a UUID and stores it, and later calls return that same value,
        // so the username and password stay stable across runs.
        String ret = sharedPreferencesCreator.getString(R.string.admob_credential_user_id, null);
        if (ret == null) {
            ret = UUID.randomUUID().toString();
            sharedPreferencesCreator.createString(R.string.admob_credential_user_id, ret);
        }

        return ret;
    }

    @Override
    public int getId() {
        return ID;
    }

    @Override
    public void checkReset() {
        // check reset
        long at = sharedPreferencesCreator.getLong(R.string.admob_credential_providing, -1);
        if (at > -1) {
            // Example: a reward stored at time 1,000,000 expires once the clock reaches 15,400,000
            // or later.
            boolean expired = (at + REWARD_DURATION) <= new Date().getTime();
            if (expired) {
                // The key is overwritten with -1 rather than removed; isProviding treats both
                // cases the same way.
                sharedPreferencesCreator.createLong(R.string.admob_credential_providing, -1);
            }
        }
    }

    @Override
    public void showAd(Activity activity, Consumer<RewardedAdsResult> rewardedAdsResultConsumer) {
        // If no ad is loaded, the else branch reports failure immediately instead of waiting for a
        // load.
        if (rewardedAd.isLoaded()) {
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                // A new callback is created for each show, so this flag tracks only the current
                // ad.
                private boolean earned;

                @Override
                public void onRewardedAdOpened() {
                    // Ad opened.

                }

                @Override
                public void onRewardedAdClosed() {
                    // Ad closed; closed before the reward was earned, it has failed.
                    initAndLoad(activity);
                    // If the reward was already reported through onUserEarnedReward, closing the
                    // ad sends no second result.
                    if (!earned) {
                        rewardedAdsResultConsumer.accept(new RewardedAdsResult(false, 0));
                    }
                }

                @Override
                public void onUserEarnedReward(RewardItem reward) {
                    // User earned reward.
                    earned = true;
                    // provide runs before the consumer is told, so the consumer already sees
                    // isProviding as true.
                    provide();
                    rewardedAdsResultConsumer.accept(new RewardedAdsResult(true, reward.getAmount()));
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    // Ad failed to display.
                    rewardedAdsResultConsumer.accept(new RewardedAdsResult(false, 0));
                }
            };
            rewardedAd.show(activity, adCallback);
        } else {
            Log.d("DALVATIA", "The rewarded ad wasn't loaded yet.");
            // The failure is reported first. A reload starts only if the last load failed;
            // otherwise a pending load is left to finish.
            rewardedAdsResultConsumer.accept(new RewardedAdsResult(false, 0));
            if (adLoadedFailed) {
                initAndLoad(activity);
            }
        }
    }

    @Override
    public boolean canDisplayAnother() {
        boolean ok = false;
        // This uses a different preference key from the reward time, so throttling never affects
        // isProviding.
        long aTime = sharedPreferencesCreator.getLong(R.string.admob_display_providing, -1);
        if (aTime == -1) {
            ok = true;
        } else {
            long currentTime = new Date().getTime();
            // Example: markDisplayed at 1000 means another ad is allowed from time 1001 onward.
            ok = ((aTime + DISPLAY_DURATION) <= currentTime);
        }

        return ok;
    }

    @Override
    public void markDisplayed() {
        // Only records when an ad was shown; callers decide when to call this together with
        // canDisplayAnother.
        sharedPreferencesCreator.createLong(R.string.admob_display_providing, new Date().getTime());
    }
}
