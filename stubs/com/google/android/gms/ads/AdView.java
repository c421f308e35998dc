// Stand-in for the Mobile Ads SDK banner view. loadAd with a size and unit id set shows a blue box
// reading "Ad" sized to the ad size in dp and calls onAdLoaded on the main thread; otherwise
// onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adSize != null && adUnitId != null && !adUnitId.isEmpty()) {
            float density = getResources().getDisplayMetrics().density;
            setWidth(Math.round(adSize.width * density));
            setHeight(Math.round(adSize.height * density));
            setGravity(Gravity.CENTER);
            setBackgroundColor(Color.rgb(30, 136, 229));
            setTextColor(Color.WHITE);
            setText("Ad");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adListener.onAdLoaded();
                }
            });
        } else {
            // Without a size or unit id, the Mobile Ads SDK throws IllegalStateException. This
            // stub reports ERROR_CODE_INVALID_REQUEST instead.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
            });
        }
    }

    // Drops callbacks still pending.
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }

    // Nothing refreshes here, so there is nothing to pause or resume.
    public void pause() {
    }

    public void resume() {
    }
}
