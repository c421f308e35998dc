// Stand-in for the Tappx SDK banner view. loadAd with a non-empty app id and a size set shows an
// orange box reading "Ad" sized to the ad size in dp and calls onBannerLoaded on the main thread;
// otherwise onBannerLoadFailed(DEVELOPER_ERROR).
package com.tappx.sdk.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class TappxBanner extends TextView {
    public enum AdSize {
        SMART_BANNER(320, 50);

        final int width;
        final int height;

        AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String appId;
    private AdSize adSize;
    private TappxBannerListener listener;

    public TappxBanner(Context context, String appId) {
        super(context);
        this.appId = appId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setListener(TappxBannerListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        // Succeeds whenever an app id and size are set, showing a placeholder box; the Tappx SDK
        // requests an ad over the network.
        if (adSize != null && appId != null && !appId.isEmpty()) {
            float density = getResources().getDisplayMetrics().density;
            setWidth(Math.round(adSize.width * density));
            setHeight(Math.round(adSize.height * density));
            setGravity(Gravity.CENTER);
            setBackgroundColor(Color.rgb(251, 140, 0));
            setTextColor(Color.BLACK);
            setText("Ad");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onBannerLoaded(TappxBanner.this);
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onBannerLoadFailed(TappxBanner.this, TappxAdError.DEVELOPER_ERROR);
                }
            });
        }
    }

    // Drops callbacks still pending.
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
