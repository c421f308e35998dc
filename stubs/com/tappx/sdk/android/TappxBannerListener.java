// Stand-in for the Tappx SDK banner listener.
package com.tappx.sdk.android;

public interface TappxBannerListener {
    void onBannerLoaded(TappxBanner banner);

    void onBannerLoadFailed(TappxBanner banner, TappxAdError error);

    void onBannerClicked(TappxBanner banner);

    void onBannerCollapsed(TappxBanner banner);

    void onBannerExpanded(TappxBanner banner);
}
