/*
 * Passes Tappx banner load results to two runnables, one for a successful load and one for a
 * failure. Click, collapse and expand events are ignored.
 */
package com.dalvatia.android.util;

import android.util.Log;

import com.tappx.sdk.android.TappxAdError;
import com.tappx.sdk.android.TappxBanner;
import com.tappx.sdk.android.TappxBannerListener;

public class MyTappxBannerListener implements TappxBannerListener {
    private final Runnable runAfterLoaded;
    private final Runnable runAfterFailed;

    /**
     * Both runnables are called without a null check, so both must be supplied.
     */
    public MyTappxBannerListener(Runnable runAfterLoaded, Runnable runAfterFailed) {
        this.runAfterLoaded = runAfterLoaded;
        this.runAfterFailed = runAfterFailed;
    }

    @Override
    public void onBannerLoaded(TappxBanner tappxBanner) {
        this.runAfterLoaded.run();
    }

    @Override
    public void onBannerLoadFailed(TappxBanner tappxBanner, TappxAdError tappxAdError) {
        // Logs the error's enum name before running the failure runnable.
        Log.e("DALVATIA", "Tappx ad failed to load, errcode="+tappxAdError.name());
        this.runAfterFailed.run();
    }

    @Override
    public void onBannerClicked(TappxBanner tappxBanner) {

    }

    @Override
    public void onBannerCollapsed(TappxBanner tappxBanner) {

    }

    @Override
    public void onBannerExpanded(TappxBanner tappxBanner) {

    }
}
