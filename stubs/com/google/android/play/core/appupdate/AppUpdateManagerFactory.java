// Stand-in for Play Core's AppUpdateManagerFactory. It also holds the stand-in store (per process).
// Test/start hooks:
//   AppUpdateManagerFactory.setAvailableVersionCodeForTest(long code) - the store offers this version
//       code (an update is available when it is above the installed app's); 0 offers none. Also
//       clears any download state.
//   AppUpdateManagerFactory.finishDownloadForTest() - after a FLEXIBLE flow was started (and the host
//       answered the update activity with RESULT_OK), finishes its download: the registered listeners
//       get InstallStatus.DOWNLOADED on the main thread and later AppUpdateInfo reports DOWNLOADED.
//   AppUpdateManagerFactory.acceptImmediateFlowForTest() - the user accepted the IMMEDIATE flow last
//       started: until the store is set again, AppUpdateInfo reports
//       DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS, which allows only IMMEDIATE.
package com.google.android.play.core.appupdate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallErrorCode;
import com.google.android.play.core.install.model.InstallStatus;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManagerFactory {
    static long availableVersionCode;
    static int installStatus = InstallStatus.UNKNOWN;
    // Package of the app whose FLEXIBLE flow was started and not yet downloaded; null when none.
    static String flexibleFlowPackage;
    static boolean immediateFlowStarted;
    static boolean immediateUpdateInProgress;
    static final List<InstallStateUpdatedListener> listeners = new ArrayList<>();

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(context);
    }

    public static void setAvailableVersionCodeForTest(long versionCode) {
        availableVersionCode = versionCode;
        installStatus = InstallStatus.UNKNOWN;
        flexibleFlowPackage = null;
        immediateFlowStarted = false;
        immediateUpdateInProgress = false;
    }

    public static void acceptImmediateFlowForTest() {
        immediateUpdateInProgress = immediateFlowStarted;
    }

    public static void finishDownloadForTest() {
        if (flexibleFlowPackage == null) {
            return;
        }
        final String packageName = flexibleFlowPackage;
        flexibleFlowPackage = null;
        installStatus = InstallStatus.DOWNLOADED;
        // Byte counts are fixed at 0. Play Core reports real download progress.
        final InstallState state = new InstallState() {
            @Override
            public long bytesDownloaded() {
                return 0;
            }

            @Override
            public long totalBytesToDownload() {
                return 0;
            }

            @Override
            public int installStatus() {
                return InstallStatus.DOWNLOADED;
            }

            @Override
            public int installErrorCode() {
                return InstallErrorCode.NO_ERROR;
            }

            @Override
            public String packageName() {
                return packageName;
            }
        };
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (InstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
                    listener.onStateUpdate(state);
                }
            }
        });
    }
}
