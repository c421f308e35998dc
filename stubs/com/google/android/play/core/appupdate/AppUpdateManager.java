// Stand-in for Play Core's AppUpdateManager, answering from the stand-in store kept in
// AppUpdateManagerFactory.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    // The intent of the store's update screen, with extras EXTRA_TYPE and EXTRA_VERSION_CODE.
    public static final String ACTION_UPDATE = "com.google.android.play.core.UPDATE";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_VERSION_CODE = "versionCode";

    private final Context context;

    AppUpdateManager(Context context) {
        this.context = context;
    }

    /**
     * Answers from the static store rather than Play, so a store version 5 over installed version
     * 4 gives UPDATE_AVAILABLE.
     */
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        long installed = 0;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            // an unknown package counts as version 0
        }
        int availability = AppUpdateManagerFactory.immediateUpdateInProgress
                ? UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                : AppUpdateManagerFactory.availableVersionCode > installed
                ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
        final AppUpdateInfo info = new AppUpdateInfo(availability,
                AppUpdateManagerFactory.availableVersionCode, AppUpdateManagerFactory.installStatus);
        final Task<AppUpdateInfo> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                task.setResult(info);
            }
        });
        return task;
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        AppUpdateManagerFactory.listeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        AppUpdateManagerFactory.listeners.remove(listener);
    }

    // Opens the store's update screen for a result; the host answers it with RESULT_OK or RESULT_CANCELED.
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (!appUpdateInfo.isUpdateTypeAllowed(appUpdateType)) {
            return false;
        }
        Intent intent = new Intent(ACTION_UPDATE)
                .putExtra(EXTRA_TYPE, appUpdateType)
                .putExtra(EXTRA_VERSION_CODE, appUpdateInfo.availableVersionCode());
        // Play Core launches Play's update screen through an IntentSender; this starts a plain
        // activity for ACTION_UPDATE.
        activity.startActivityForResult(intent, requestCode);
        AppUpdateManagerFactory.flexibleFlowPackage =
                appUpdateType == AppUpdateType.FLEXIBLE ? activity.getPackageName() : null;
        AppUpdateManagerFactory.immediateFlowStarted = appUpdateType == AppUpdateType.IMMEDIATE;
        return true;
    }

    // Installs a downloaded update: the store then has no newer version.
    public void completeUpdate() {
        // Play Core's completeUpdate returns a Task and restarts the app; here only the store's
        // state changes, and only after a download.
        if (AppUpdateManagerFactory.installStatus == InstallStatus.DOWNLOADED) {
            AppUpdateManagerFactory.availableVersionCode = 0;
            AppUpdateManagerFactory.installStatus = InstallStatus.INSTALLED;
        }
    }
}
