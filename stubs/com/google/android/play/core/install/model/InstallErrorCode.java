// Stand-in for Play Core's InstallErrorCode.
package com.google.android.play.core.install.model;

public class InstallErrorCode {
    public static final int NO_ERROR = 0;
}
