// Stand-in for Play Core's AppUpdateInfo: what the stand-in store says about this app. The store
// has no package bytes, so both byte counts are 0.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {
    private final int updateAvailability;
    private final long availableVersionCode;
    private final int installStatus;

    AppUpdateInfo(int updateAvailability, long availableVersionCode, int installStatus) {
        this.updateAvailability = updateAvailability;
        this.availableVersionCode = availableVersionCode;
        this.installStatus = installStatus;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public long availableVersionCode() {
        return availableVersionCode;
    }

    // Both update types are allowed whenever an update is available; an immediate update in
    // progress can only be resumed as immediate.
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return updateAvailability == UpdateAvailability.UPDATE_AVAILABLE
                || updateAvailability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                && appUpdateType == AppUpdateType.IMMEDIATE;
    }

    public int installStatus() {
        return installStatus;
    }

    public long totalBytesToDownload() {
        return 0;
    }

    public long bytesDownloaded() {
        return 0;
    }
}
