/*
 * Reloads an interstitial through a caller-supplied loader each time the ad is closed, and logs
 * load failures. The listener keeps both the loader and the ad it reloads.
 */
package com.dalvatia.android.util;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdListener extends AdListener {
    private final static String TAG = InterstitialAdListener.class.getSimpleName();
    private InterstitialAdsLoader interstitialAdsLoader;
    private InterstitialAd interstitialAd;

    public InterstitialAdListener(InterstitialAdsLoader interstitialAdsLoader, InterstitialAd interstitialAd) {
        this.interstitialAdsLoader = interstitialAdsLoader;
        this.interstitialAd = interstitialAd;
    }

    /**
     * Closing the ad is what triggers the next load, so the next interstitial is fetched as soon
     * as the current one is dismissed.
     */
    @Override
    public void onAdClosed() {
        // load new ads for interstitial
        this.interstitialAdsLoader.loadInterstitialAds(interstitialAd);
    }

    @Override
    public void onAdLoaded() {
        // nothing to do
    }

    @Override
    public void onAdFailedToLoad(int i) {
        // The integer is the SDK's load error code, written to the log as it is.
        Log.e(TAG, "ad failed to show " + i);
    }

    /**
     * Callback used to fetch a fresh ad into the same InterstitialAd instance.
     */
    public interface InterstitialAdsLoader {
        void loadInterstitialAds(InterstitialAd interstitialAd);
    }
}
