/*
 * Checks for a newer app version and hands any offer to a caller-supplied consumer, choosing the
 * path by API level. From Lollipop on, the Play in-app update API answers through
 * InAppOnSuccessListener, which starts, offers, resumes or replays an update. Below Lollipop,
 * Firebase Remote Config supplies the latest version code; when that fetch fails,
 * GooglePlayUpdateCheckerTask scrapes the store listing instead. A newer version on that path is
 * offered as a browser redirect. The callbacks store results in newerVersion and currentVersion,
 * which receivedForceUpdate reads afterwards. The in-app manager and listener are kept until
 * unregisterListener or completeUpdate releases them.
 */
package com.dalvatia.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallErrorCode;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.dalvatia.android.R;
import com.dalvatia.android.activity.BaseCompatActivity;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;

public class UpdateManager {
  public static final String LATEST_APP_VERSION_KEY = "LATEST_APP_VERSION_KEY";
  public static final String UPDATE_URL = "UPDATE_URL";

  private static final String TAG = UpdateManager.class.getSimpleName();

  /**
   * Created by each in-app check and nulled by completeUpdate. It stays null on the pre-Lollipop
   * path, so unregisterListener and completeUpdate do nothing there.
   */
  private AppUpdateManager appUpdateManager;
  private int updateType;

  private InstallStateUpdatedListener listener;
  /**
   * Latest version code reported by whichever check ran last. It is 0 until a check reports, and
   * it is set back to 0 when the store scrape fails.
   */
  private long newerVersion;
  private long currentVersion;
  /**
   * Kept in a field because offers arrive in callbacks after checkForUpdate has returned; a later
   * check replaces it.
   */
  private Consumer<UpdateResult> updateResultConsumer;

  /**
   * Offer passed to the consumer. Running processUpdate starts the update, either the Play flow or
   * a browser redirect, and forceUpdate tells the caller whether to treat it as mandatory.
   */
  public static class UpdateResult {
    private final Runnable processUpdate;
    private final boolean forceUpdate;
    private final long newerVersion;

    public UpdateResult(Runnable processUpdate, boolean forceUpdate, long newerVersion) {
      this.processUpdate = processUpdate;
      this.forceUpdate = forceUpdate;
      this.newerVersion = newerVersion;
    }

    public Runnable getProcessUpdate() {
      return processUpdate;
    }

    public boolean isForceUpdate() {
      return forceUpdate;
    }

    public long getNewerVersion() {
      return newerVersion;
    }
  }

  /**
   * Returns at once, and every outcome arrives later through callbacks. appUpdateCode becomes the
   * request code of the Play flow, and listener may be null. Below Lollipop with a null
   * firebaseRemoteConfig, no check happens.
   */
  public void checkForUpdate(final BaseCompatActivity activity,
                                    int appUpdateCode,
                                    final FirebaseRemoteConfig firebaseRemoteConfig,
                                    InstallStateUpdatedListener listener,
                                    Consumer<UpdateResult> updateResultConsumer) {

    this.updateResultConsumer = updateResultConsumer;
    final String googlePlayUrl = activity.getResources().getString(R.string.googleplay_share_url);
    final String googlePlayEnRequestUrl = googlePlayUrl + "&hl=en";
    currentVersion = getAppVersion(activity);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Log.d(TAG, String.format("in-app Build.VERSION.SDK_INT=%d", Build.VERSION.SDK_INT));
      appUpdateManager = AppUpdateManagerFactory.create(activity);
      Task<AppUpdateInfo> task = appUpdateManager.getAppUpdateInfo();
      // Stored so InAppOnSuccessListener can replay a finished download to it and
      // unregisterListener can remove it later.
      this.listener = listener;
      if (listener != null) {
        appUpdateManager.registerListener(listener);
      }
      task.addOnFailureListener(new OnFailureListener() {
        @Override
        public void onFailure(Exception exc) {
          Log.e(TAG, "in-app update request failed", exc);
        }
      });
      task.addOnSuccessListener(new InAppOnSuccessListener(activity, appUpdateCode));

    } else if (firebaseRemoteConfig != null) {
      Log.d(TAG, String.format("out-app Build.VERSION.SDK_INT=%d", Build.VERSION.SDK_INT));
      // The argument is the minimum fetch interval in seconds, so cached values are reused only if
      // they were fetched within the last second.
      firebaseRemoteConfig.fetch(1).addOnCompleteListener(new OnCompleteListener<Void>() {
        @Override
        public void onComplete(@NonNull com.google.android.gms.tasks.Task<Void> task) {
          if (task.isSuccessful()) {
            // The fetched values are read only once activate() has put them in force.
            firebaseRemoteConfig.activate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
              @Override
              public void onComplete(@NonNull com.google.android.gms.tasks.Task<Boolean> activateTask) {
                Log.d(TAG, String.format("out-app firebase task is ok, new version=%d, app-version=%d",
                  firebaseRemoteConfig.getLong(LATEST_APP_VERSION_KEY),
                  getAppVersion(activity)));
                newerVersion = firebaseRemoteConfig.getLong(LATEST_APP_VERSION_KEY);
                // A missing key reads as 0 and yields no offer. With currentVersion 41, a remote
                // value of 42 sends a forced browser offer and 43 sends an optional one.
                if (newerVersion > currentVersion) {
                  showUpdateDialog(redirectToUpdate(activity, firebaseRemoteConfig.getString(UPDATE_URL)), newerVersion % 2 == 0);
                }
              }
            });
          } else {
            Log.e(TAG, "out-app firebase task failed");
            Crashlytics.log("out-app firebase task failed");
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                new GooglePlayUpdateCheckerTask(new Consumer<Long>() {
                  @Override
                  public void accept(Long aLong) {
                    // The task delivers 0 when the scrape fails, so the comparison below fails and
                    // only the log lines run.
                    newerVersion = aLong;
                    if (newerVersion > currentVersion) {
                      Log.d(TAG, String.format("out-app google play task pass, new version=%d, app-version=%d",
                        newerVersion,
                        currentVersion));
                      showUpdateDialog(redirectToUpdate(activity, googlePlayUrl), newerVersion % 2 == 0);
                    } else {
                      Log.d(TAG, String.format("out-app google play task did not pass, new version=%d, app-version=%d",
                        newerVersion,
                        currentVersion));
                      Crashlytics.log(String.format(Locale.US, "out-app google play task did not pass, new version=%d, app-version=%d",
                        newerVersion,
                        currentVersion));
                    }
                  }
                }).execute(googlePlayEnRequestUrl);
              }
            });
          }
        }
      });
    }
  }

  /**
   * Wraps the Play flow in a Runnable so it can run at once or be handed to the consumer for
   * later. updateType is read when the Runnable runs, so its value at that moment decides the flow
   * type.
   */
  private Runnable startUpdateFlow(final AppUpdateInfo appUpdateInfo,
                                   final AppUpdateManager appUpdateManager,
                                   final BaseCompatActivity activity,
                                   final int appUpdateCode) {
    return new Runnable() {
      @Override
      public void run() {
        try {
          appUpdateManager.startUpdateFlowForResult(
            appUpdateInfo,
            updateType,
            activity,
            appUpdateCode);
        } catch (IntentSender.SendIntentException exc) {
          Crashlytics.logException(exc);
          Log.e("DALVATIA", "", exc);
        }
      }
    };
  }

  /**
   * FLAG_ACTIVITY_NEW_TASK lets the redirect start from a non-activity Context. A URL that no
   * installed app can open makes run throw ActivityNotFoundException.
   */
  private Runnable redirectToUpdate(final Context context, final String updateUrl) {
    return new Runnable() {
      @Override
      public void run() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(browserIntent);
      }
    };
  }

  /**
   * Reads the installed version code: the long form from Android P on, and the int field before
   * that. A failed package lookup leaves 0, which makes any positive remote version look newer.
   */
  @SuppressWarnings("deprecation")
  private long getAppVersion(Context context) {
    long result = 0;
    PackageInfo pInfo;
    try {
      pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        result = pInfo.getLongVersionCode();
      } else {
        result = pInfo.versionCode;
      }
    } catch (PackageManager.NameNotFoundException exc) {
      Crashlytics.logException(exc);
      Log.e("DALVATIA", "", exc);
    }
    return result;
  }

  /**
   * Shows nothing itself: it packs the runnable and the current newerVersion into an UpdateResult
   * for the consumer. The offer is dropped when no consumer was given.
   */
  private void showUpdateDialog(Runnable processUpdate, boolean forceUpdate) {
    if (updateResultConsumer != null) {
      updateResultConsumer.accept(new UpdateResult(processUpdate, forceUpdate, newerVersion));
    }
  }

  public void unregisterListener() {
    if (appUpdateManager != null && listener != null) {
      appUpdateManager.unregisterListener(listener);
      listener = null;
    }
  }

  /**
   * Called from the snackbar action once a download is done. Unregistering first stops further
   * state updates from reaching the listener, and nulling the manager makes a second call do
   * nothing.
   */
  void completeUpdate() {
    if (appUpdateManager != null) {
      unregisterListener();
      appUpdateManager.completeUpdate();
      appUpdateManager = null;
    }
  }

  // An even version code marks a mandatory update.
  public boolean receivedForceUpdate() {
    // With currentVersion 41, newerVersion 42 gives true and 43 gives false. After a failed scrape
    // newerVersion is 0, so the result is false.
    return newerVersion > currentVersion && newerVersion % 2 == 0;
  }

  private class InAppOnSuccessListener implements OnSuccessListener<AppUpdateInfo> {
    final BaseCompatActivity activity;
    final int appUpdateCode;

    public InAppOnSuccessListener(BaseCompatActivity activity, int appUpdateCode) {
      this.activity = activity;
      this.appUpdateCode = appUpdateCode;
    }

    @Override
    public void onSuccess(AppUpdateInfo appUpdateInfo) {
      // A download that has already finished is replayed to the caller's listener as a constructed
      // DOWNLOADED state, so the snackbar prompt appears again; with no listener nothing happens.
      if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
        Log.d(TAG, "in-app downloaded");
        if (listener != null) {
          listener.onStateUpdate(
            new DownloadedInstallState(
              appUpdateInfo.totalBytesToDownload(),
              appUpdateInfo.bytesDownloaded()));
        }
      } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
        newerVersion = appUpdateInfo.availableVersionCode();
        Log.d(TAG, "in-app update available. new_version=" + newerVersion + ", appVersion=" + currentVersion);
        if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
          Log.d(TAG, "in-app immediate available");
          // availableVersionCode 42 starts the flow at once. 43 is offered to the consumer as
          // optional and runs only if the caller runs it.
          if (newerVersion % 2 == 0) {
            // Only this branch and the resume below set updateType; otherwise it stays at its
            // default of 0.
            updateType = AppUpdateType.IMMEDIATE;
            startUpdateFlow(appUpdateInfo, appUpdateManager, activity, appUpdateCode).run();
          } else {
            showUpdateDialog(
              startUpdateFlow(appUpdateInfo, appUpdateManager, activity, appUpdateCode),
              false);
          }
        } else {
          // No offer is made when immediate updates are not allowed; the case is only logged and
          // reported to Crashlytics.
          Log.e(TAG, String.format("in-app immediate was not available. new-version=%d, app-version=%d",
            newerVersion,
            getAppVersion(activity)));
          Crashlytics.log(String.format(Locale.US, "in-app immediate was not available. new-version=%d, app-version=%d",
            newerVersion,
            getAppVersion(activity)));
        }
      } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
        Log.d(TAG, "in-app resume");
        // Only an immediate update is reported in progress; a fresh manager resumes it as one.
        updateType = AppUpdateType.IMMEDIATE;
        startUpdateFlow(appUpdateInfo, appUpdateManager, activity, appUpdateCode).run();
      } else {
        Log.e(TAG, String.format("in-app update was not available. availability-value=%d, app-version=%d",
          appUpdateInfo.updateAvailability(),
          getAppVersion(activity)));
      }
    }
  }

  /**
   * InstallState that reports DOWNLOADED with no error code, carrying the byte counts read from
   * AppUpdateInfo; packageName is null.
   */
  private static class DownloadedInstallState extends InstallState {
    private final long totalBytesToDownload;
    private final long bytesDownloaded;

    public DownloadedInstallState(long totalBytesToDownload, long bytesDownloaded) {
      this.totalBytesToDownload = totalBytesToDownload;
      this.bytesDownloaded = bytesDownloaded;
    }

    @Override
    public long bytesDownloaded() {
      return bytesDownloaded;
    }

    @Override
    public long totalBytesToDownload() {
      return totalBytesToDownload;
    }

    @Override
    public int installStatus() {
      return InstallStatus.DOWNLOADED;
    }

    @Override
    public int installErrorCode() {
      return InstallErrorCode.NO_ERROR;
    }

    @Nullable
    @Override
    public String packageName() {
      return null;
    }
  }

  // The version number shown in the store listing is XOR-masked with this value.
  private static final long googlePlayVersionXor = 10055L;

  /**
   * Fetches the store page on a background thread. It passes a version code, or 0 on any failure,
   * to the consumer on the main thread in onPostExecute.
   */
  private static class GooglePlayUpdateCheckerTask extends AsyncTask<String, Integer, Long> {

    private Consumer<Long> versionConsumer;

    GooglePlayUpdateCheckerTask(Consumer<Long> versionConsumer) {
      this.versionConsumer = versionConsumer;
    }

    @Override
    protected Long doInBackground(String... urls) {
      Long newVersion = 0L;
      try {
        // Waits up to 10 seconds and takes the own text of the first jsslot span in the
        // description block. If none matches, first() returns null and the next call throws, which
        // the catch turns into 0.
        String latestVersion = Jsoup.connect(urls[0])
          .timeout(10000)
          .userAgent("Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:66.0) Gecko/20100101 Firefox/66.0")
          .referrer("http://www.google.com")
          .get()
          .select("div[itemprop=description] span[jsslot]").first().ownText();
        if (latestVersion != null) {
          // Takes the digits between "Change log " and the next period, so "Change log 123. Fixes"
          // yields "123". That number is XORed with googlePlayVersionXor before use, and a digit
          // run too long for a long makes parseLong throw into the catch.
          Pattern pattern = Pattern.compile("Change log ([0-9]+)\\.");
          Matcher matcher = pattern.matcher(latestVersion);
          String matchedVersion = matcher.find() ? matcher.group(1) : null;
          Log.d(TAG, "out-app google play version=" + matchedVersion);
          if (matchedVersion != null && !matchedVersion.equals("")) {
            newVersion = Long.parseLong(matchedVersion) ^ googlePlayVersionXor;
          }
        }
      } catch (Throwable t) {
        Log.e(TAG, "getting version from " + urls[0] + " failed", t);
        Crashlytics.logException(t);
      }
      return newVersion;
    }

    @Override
    protected void onPostExecute(Long aLong) {
      versionConsumer.accept(aLong);
    }
  }
}
