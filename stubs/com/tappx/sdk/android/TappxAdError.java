// Stand-in for the Tappx SDK load error; callers only read name().
package com.tappx.sdk.android;

public enum TappxAdError {
    DEVELOPER_ERROR
}
