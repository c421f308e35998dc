// Stand-in for the Tappx SDK interstitial. loadAd with a non-empty app id makes it ready on the main
// thread (and shows it at once if auto-show is on). show() acts as shown then closed by the user:
// it is no longer ready.
package com.tappx.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TappxInterstitial {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String appId;
    private boolean autoShow = true;
    private boolean ready;

    public TappxInterstitial(Context context, String appId) {
        this.appId = appId;
    }

    public void setAutoShowWhenReady(boolean autoShow) {
        this.autoShow = autoShow;
    }

    public void loadAd() {
        final boolean ok = appId != null && !appId.isEmpty();
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = ok;
                if (ready && autoShow) {
                    show();
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        // Displays nothing here; the Tappx SDK opens a full-screen ad.
        ready = false;
    }

    // Drops a load still pending.
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        ready = false;
    }
}
