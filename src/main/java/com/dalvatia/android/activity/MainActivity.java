/*
 * Runs the main screen of a VPN client. A connect button starts or stops DalvaTiaService through
 * startService intents that carry a numeric CMD extra, and an inner BroadcastReceiver turns the
 * service's status broadcasts back into button text, progress and the status label. onCreate
 * builds the shared helpers and registers credential providers with one CredentialProviderManager.
 * It then either finishes, sends the user to a first-run activity, or runs the init steps that
 * load banner and interstitial ads, query Play subscriptions and set up remote config. A splash
 * overlay waits on keyed ad and purchase lookups, and its callback moves a loaded banner into the
 * logo area. The connected flag, read under a mutex on clicks, decides whether a click stops or
 * starts the tunnel.
 */
package com.dalvatia.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;

import com.android.billingclient.api.SkuDetails;
import com.crashlytics.android.Crashlytics;
import com.dd.processbutton.iml.ActionProcessButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.dalvatia.android.R;
import com.dalvatia.android.service.DalvaTiaService;
import com.dalvatia.android.util.ActivityUtils;
import com.dalvatia.android.util.ConstraintLayoutUtils;
import com.dalvatia.android.util.InActivityAdsSplash;
import com.dalvatia.android.util.InterstitialAdListener;
import com.dalvatia.android.util.MainActivityBottomHolderManager;
import com.dalvatia.android.util.MyTappxBannerListener;
import com.dalvatia.android.util.ResourceUtils;
import com.dalvatia.android.util.SharedPreferencesCreator;
import com.dalvatia.android.util.SharedPreferencesCreatorImpl;
import com.dalvatia.android.util.SnackBarInstallStateUpdatedListener;
import com.dalvatia.android.util.UpdateManager;
import com.dalvatia.android.util.credential.AdmobCredentialProvider;
import com.dalvatia.android.util.credential.AdmobRewardAdsManager;
import com.dalvatia.android.util.credential.CredentialProvider;
import com.dalvatia.android.util.credential.CredentialProviderManager;
import com.dalvatia.android.util.credential.CredentialProviderManagerImpl;
import com.dalvatia.android.util.credential.DefaultCredentialProviderImpl;
import com.dalvatia.android.util.credential.GooglePlaySubscriptionManager;
import com.dalvatia.android.util.credential.GooglePlaySubscriptionManagerImpl;
import com.dalvatia.android.util.credential.PurchaseResult;
import com.dalvatia.android.util.credential.RewardedAdsResult;
import com.dalvatia.android.util.credential.UserPassCredentialProvider;
import com.tappx.sdk.android.TappxBanner;
import com.tappx.sdk.android.TappxInterstitial;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements InterstitialAdsLoader so that the InterstitialAdListener built in loadInterstitialAd,
 * which receives this activity, has a hook for requesting an interstitial ad.
 */
public class MainActivity extends BaseCompatActivity implements View.OnClickListener, InterstitialAdListener.InterstitialAdsLoader {
    static {
        // Runs once when the class loads, before any instance inflates a layout, so vector
        // drawables referenced from resources resolve through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }


    /**
     * Keys under which InActivityAdsSplash tracks pending lookups. Each key is registered with
     * addForKey before its load starts and is reported through fadeoutOverlayView when the load
     * ends.
     */
    public static final String BANNER_ADS_SPLASH_KEY = "bannerAds";

    public static final String GOOGLE_PLAY_PURCHASES_SPLASH_KEY = "google_play_purchases";
    public static final String GOOGLE_PLAY_PRODUCTS_SPLASH_KEY = "google_play_products";
    /**
     * Passed to the InActivityAdsSplash constructor; 15000 ms is 15 seconds.
     */
    private static final Integer OVERLAY_DELAY_MS = 15000;

    /**
     * Request codes that let onActivityResult tell the VPN consent screen apart from the in-app
     * update flow.
     */
    private static final Integer REQUEST_CODE_VPN_PERMISSION = 1;
    private static final Integer REQUEST_CODE_UPDATE = 2;

    /**
     * Set in initVpnAndUpdate from a file built out of a raw resource, and passed after the -t
     * flag in prepareParams.
     */
    private String certificatePath;

    /**
     * onClick holds this lock while it reads connected and changes the button, so two quick clicks
     * cannot both act on the same state.
     */
    private final Object mutex = new Object();
    /**
     * Written by the receiver on each status broadcast and read by onClick. When true, a click
     * sends the stop command (CMD 1); when false, a click starts the consent and start path.
     */
    private AtomicBoolean connected;
    /**
     * A new instance is created and registered in every onStart and unregistered in onStop.
     */
    private UiBroadcastReceiver receiver;


    private InterstitialAd mInterstitialAd;
    private TappxInterstitial tappxInterstitial;

    private AdView mAdView;
    private TappxBanner tappxBanner;
    private InActivityAdsSplash inActivityAdsSplash;
    /**
     * Set to true only when onCreate takes the normal path. The init methods and
     * getVpnStatusPrepare check it, so they do nothing after a finish or a redirect.
     */
    private AtomicBoolean activityCompleted;

    private ActivityUtils activityUtils;
    private ConstraintLayoutUtils constraintLayoutUtils;
    private UpdateManager updateManager;

    private SharedPreferencesCreator sharedPreferencesCreator;
    private CredentialProviderManager credentialProviderManager;
    private ActionProcessButton btnProcess;

    /**
     * Used with compareAndSet in runLogoAnimator so that only one banner move runs at a time.
     * setLogoAnimatorRunningFalse clears it when a move ends.
     */
    private AtomicBoolean logoAnimatorIsRunning = new AtomicBoolean(false);
    private FirebaseRemoteConfig firebaseRemoteConfig;
    /**
     * Lets the receiver tell a lost local network apart from a service-side reconnect or
     * connection trouble.
     */
    private ConnectivityManager connectivityManager;

    /**
     * Reads the int CMD extra, whose name is the service class name plus a suffix. Value 4 carries
     * a status string, 5 an authentication result and 6 an index or recreate request. Any other
     * value is ignored.
     */
    public class UiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extraBaseName = DalvaTiaService.class.getName();
            // Defaults to 0 when the extra is absent, and 0 matches none of the handled commands.
            int cmd = intent.getIntExtra(extraBaseName + ".CMD", 0);
            Log.d("DALVATIA", "CMD");
            if (cmd == 4) {

                Log.d("DALVATIA", "CMD");
                // The ".7" extra must be exactly "1" to ask changeVpnStatus to update the
                // credential provider. A missing or different value means false.
                boolean updateCredentialProvider = "1".equals(intent.getStringExtra(extraBaseName + ".7" + ".CMD"));
                String result = intent.getStringExtra(extraBaseName + ".4" + ".CMD");
                if (result == null) return;

                ActionProcessButton btn = findViewById(R.id.connect_btn);
                // The wait status is not copied to the label, so the last real status stays
                // visible while the button shows wait.
                if (!getResources().getString(R.string.wait).equals(result)) {
                    updateTextValueById(R.id.status_text, result);
                }

                // Each branch compares against localized resource strings, so the service must
                // send text from the same resources. Progress 1 gives the button its in-progress
                // look and 100 its complete look.
                if (result.equals(getResources().getString(R.string.connecting))) {
                    // Connecting already counts as connected, so a click during this phase sends
                    // the stop command and the button reads cancel.
                    MainActivity.this.connected.set(true);
                    btn.setEnabled(true);
                    btn.setText(R.string.cancel);
                    btn.setProgress(1);
                } else if (result.equals(getResources().getString(R.string.connected)) || result.equals(getResources().getString(R.string.already_running))) {
                    MainActivity.this.connected.set(true);
                    btn.setEnabled(true);
                    btn.setText(R.string.stop);
                    btn.setProgress(100);
                    // This is the only status that passes true to changeVpnStatus. Disconnected,
                    // reconnecting, trouble and auth failure all pass false.
                    activityUtils.changeVpnStatus(MainActivity.this, updateCredentialProvider, credentialProviderManager, true);

                } else if (result.equals(getResources().getString(R.string.disconnected)) || result.equals(getResources().getString(R.string.not_started))) {
                    MainActivity.this.connected.set(false);
                    btn.setEnabled(true);
                    btn.setText(R.string.connect);
                    btn.setProgress(100);
                    activityUtils.changeVpnStatus(MainActivity.this, updateCredentialProvider, credentialProviderManager, false);
                } else if (result.equals(getResources().getString(R.string.reconnecting))) {
                    MainActivity.this.connected.set(true);
                    btn.setProgress(1);
                    btn.setText(R.string.cancel);
                    btn.setEnabled(true);
                    // If there is no active network, or it is not connected, the label shows the
                    // lost-connection text instead of the reconnecting text.
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if(networkInfo == null || !networkInfo.isConnected()){
                        updateTextValueById(R.id.status_text, getResources().getString(R.string.internet_connection_lost));
                    }
                    activityUtils.changeVpnStatus(MainActivity.this, updateCredentialProvider, credentialProviderManager, false);
                } else if (result.equals(getResources().getString(R.string.trouble_connecting))) {
                    // Trouble connecting leaves connected and the button text and enabled state
                    // unchanged. It only restarts the spinner and may replace the label.
                    btn.setProgress(1);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if(networkInfo == null || !networkInfo.isConnected()){
                        updateTextValueById(R.id.status_text, getResources().getString(R.string.internet_connection_lost));
                    }
                    activityUtils.changeVpnStatus(MainActivity.this, updateCredentialProvider, credentialProviderManager, false);
                } else if (result.equals(getResources().getString(R.string.wait))) {
                    // The button stays disabled until a later broadcast with another status
                    // enables it again.
                    btn.setText(R.string.wait);
                    btn.setEnabled(false);
                    btn.setProgress(1);
                }
            }

            // This is a separate if rather than an else-if after the cmd 4 block. Since cmd holds
            // one value, at most one block still runs.
            if (cmd == 5) {
                String result = intent.getStringExtra(extraBaseName + ".5" + ".CMD");
                if (getResources().getString(R.string.failed_authentication).equals(result)) {
                    boolean updateCredentialProvider = "1".equals(intent.getStringExtra(extraBaseName + ".7" + ".CMD"));
                    ActionProcessButton btn = findViewById(R.id.connect_btn);
                    updateTextValueById(R.id.status_text, getResources().getString(R.string.failed_authentication));
                    // A VIP user whose keep-alive preference is true (the default when unset) is
                    // reconnected at once. checkReset runs first, then a fresh start intent is
                    // built, which calls chooseBestProvider again. Everyone else is shown as
                    // disconnected.
                    if (credentialProviderManager.getCurrentVipState() && sharedPreferencesCreator.getBoolean(R.string.preference_key_keep_alive, true)) {
                        credentialProviderManager.checkReset();
                        startService(getVpnStartRequestServiceIntent());
                        MainActivity.this.connected.set(true);
                        btn.setProgress(1);
                        btn.setText(R.string.cancel);
                        btn.setEnabled(true);
                    } else {
                        MainActivity.this.connected.set(false);
                        btn.setEnabled(true);
                        btn.setText(R.string.connect);
                        btn.setProgress(100);
                    }
                    activityUtils.changeVpnStatus(MainActivity.this, updateCredentialProvider, credentialProviderManager, false);
                }
            } else if (cmd == 6) {
                String result = intent.getStringExtra(extraBaseName + ".6" + ".CMD");
                if ("SET_INDEX".equals(result)) {
                    String value = intent.getStringExtra(extraBaseName + ".0" + ".CMD");
                    if (value != null) {
                        // Integer.parseInt throws NumberFormatException on a non-numeric value.
                        // The stored index is sent back as the IDX extra in the next start intent.
                        getSharedPreferences().edit().putInt(getResources().getString(R.string.preference_key_dr_index), Integer.parseInt(value)).apply();
                    }
                } else if ("RECREATE".equals(result)) {
                    // Restarts only when the keep-alive preference is true, with true as the
                    // default when it is unset.
                    if (getSharedPreferences().getBoolean(getResources().getString(R.string.preference_key_keep_alive), true)) {
                        startService(getVpnStartRequestServiceIntent());
                    }
                }
            }
        }
    }

    /**
     * The click listeners are set before the branch below, so they exist even on the finish and
     * redirect paths. The flags, the manager and the providers are all created before any init
     * step that looks them up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        View navigationMenuBtn = findViewById(R.id.toolbarBtn);
        navigationMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu(view);
            }
        });

        View googlePlayBtn = findViewById(R.id.google_play);
        googlePlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestGooglePlay(view);
            }
        });

        googlePlayBtn = findViewById(R.id.vip_action_google_play);
        googlePlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestGooglePlay(view);
            }
        });

        View admobBtn = findViewById(R.id.google_admob);
        admobBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestAdmob(view);

            }
        });

        admobBtn = findViewById(R.id.vip_action_rewarded_ads);
        admobBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestAdmob(view);
            }
        });

        activityCompleted = new AtomicBoolean(false);
        connected = new AtomicBoolean(false);

        // This value is appended to the acceptance preference key, so a new privacy policy version
        // has no stored acceptance and sends the user to the first-run screen again.
        String buildRelease = getString(R.string.privacy_policy_version);

        sharedPreferencesCreator = new SharedPreferencesCreatorImpl(this);
        constraintLayoutUtils = new ConstraintLayoutUtils();

        activityUtils = new ActivityUtils();
        credentialProviderManager = new CredentialProviderManagerImpl(sharedPreferencesCreator);

        // The overlay is created before any ad or purchase load starts, so the addForKey and
        // fadeoutOverlayView calls that follow always find it. runLogoAnimator is its callback for
        // placing a banner.
        inActivityAdsSplash = new InActivityAdsSplash(OVERLAY_DELAY_MS);
        inActivityAdsSplash.createOverlayViewWithAnim(this, runLogoAnimator());

        // Providers register themselves with the manager
        new UserPassCredentialProvider(credentialProviderManager, sharedPreferencesCreator);
        // Provider ids are used later: the provider under GooglePlaySubscriptionManagerImpl.ID is
        // cast to GooglePlaySubscriptionManager and the one under AdmobCredentialProvider.ID to
        // AdmobRewardAdsManager, so these constructors must register under those ids.
        new GooglePlaySubscriptionManagerImpl(credentialProviderManager, this, sharedPreferencesCreator, new Consumer<PurchaseResult>() {
            @Override
            public void accept(PurchaseResult purchaseResult) {
                // A completed purchase asks the service for its status, so the screen can refresh
                // through the receiver.
                if (purchaseResult.isCompleted()) {
                    startService(getVpnStatusRequestServiceIntent());
                }
            }
        });
        new AdmobCredentialProvider(credentialProviderManager, sharedPreferencesCreator, this);
        new DefaultCredentialProviderImpl(credentialProviderManager);

        // When checkDebuggable reports true, the event is logged and the app closes. None of the
        // init steps run.
        if (checkDebuggable(getApplicationContext())) {
            Log.e("DALVATIA", "failed env");
            Crashlytics.log("failed env");
            MainActivity.this.finishApp();
        } else if (!getSharedPreferences().getBoolean(getResources().getString(R.string.preference_key_privacy_policy_accepted) + buildRelease, false)) {
            // Redirects until the policy for this version is accepted. activityCompleted stays
            // false, so the lifecycle methods that check it skip their work.
            Intent intent = new Intent(this, AppFirstTimeActivity.class);
            MainActivity.this.startActivity(intent);
            MainActivity.this.finish();
        } else {
            // initUiComponents runs first so btnProcess exists before anything enables or disables
            // it. initVpnAndUpdate creates updateManager and the certificate path, which later
            // steps and onResume use.
            activityCompleted.set(true);
            initUiComponents();
            initVpnAndUpdate();
            initAdvertisement();
            initVipState();
            initFirebaseRemoteConfig();
        }

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_menu) {
            Intent intent = new Intent(this, NavigationActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates no menu, so this activity adds no items to the action bar.
        return true;
    }



    @Override
    protected void onStart() {
        // The filter action is the service class name, which the service's broadcasts must use.
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        super.onStart();
        receiver = new UiBroadcastReceiver();
        IntentFilter filter = new IntentFilter(DalvaTiaService.class.getName());
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        // Unregisters the receiver that onStart registered, so no status updates reach the views
        // while the activity is stopped.
        super.onStop();
        unregisterReceiver(receiver);
        if(this.updateManager != null) {
            this.updateManager.unregisterListener();
        }
    }

    @Override
    protected void onDestroy() {
        // Each ad object may be null: a failed banner load sets its field to null, and the init
        // path may never have run.
        super.onDestroy();
        if(this.mAdView != null) {
            mAdView.destroy();
        }

        if(this.tappxBanner != null) {
            this.tappxBanner.destroy();
        }

        if(this.tappxInterstitial != null) {
            tappxInterstitial.destroy();
        }
    }


    @Override
    protected void onPause() {
        // Pauses the AdMob banner while the activity is not in the foreground; onResume resumes
        // it.
        super.onPause();
        if(this.mAdView != null) {
            mAdView.pause();
        }
    }


    @Override
    protected void onResume() {
        // Each return to the foreground checks for updates and asks the service for its status, so
        // the button matches the current tunnel state.
        super.onResume();
        checkForUpdate();
        getVpnStatusPrepare();
        if(this.mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * The button is disabled and spinning before the request goes out, and only a later status
     * broadcast enables it again. VpnService.prepare returns null when consent was already given.
     * In that case onActivityResult is called directly with RESULT_OK, so both cases share the
     * start path.
     */
    @Override
    public void onClick(final View v) {
        synchronized (mutex) {
            btnProcess.setEnabled(false);
            btnProcess.setProgress(1);
            if (this.connected.get()) {
                btnProcess.setText(R.string.wait);
                String extraBaseName = DalvaTiaService.class.getName();
                startService(new Intent(MainActivity.this, DalvaTiaService.class).putExtra(extraBaseName + ".CMD", 1));
            } else {
                Intent prepareIntent = VpnService.prepare(MainActivity.this);
                if (prepareIntent != null) {
                    startActivityForResult(prepareIntent, REQUEST_CODE_VPN_PERMISSION);
                } else {
                    onActivityResult(REQUEST_CODE_VPN_PERMISSION, RESULT_OK, null);
                }
            }
        }
    }

    @Override
    public void shareApp(View v){
        // Delegates unchanged to the base class.
        super.shareApp(v);
    }

    @Override
    public void rateOnClick(View view){
        super.rateOnClick(view);
    }

    /**
     * VPN consent with RESULT_OK starts the tunnel; any other consent result does nothing. For the
     * update flow, RESULT_OK is not handled. A cancel brings up the blocking dialog only when a
     * forced update was received, and any other failure code runs the update check again.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_VPN_PERMISSION){
            if (resultCode == RESULT_OK) {
                startService(getVpnStartRequestServiceIntent());
            }
        } else if(requestCode == REQUEST_CODE_UPDATE) {
            if (resultCode != RESULT_OK) {
                Log.d("DALVATIA", "update result was not ok");
                if (resultCode == RESULT_CANCELED) {
                    Log.d("DALVATIA", "update canceled");
                    if(updateManager.receivedForceUpdate()) {
                        alertForceUpdateDialog();
                    }
                } else {
                    checkForUpdate();
                }
            }
        }
    }

    /**
     * The cast requires that the id belongs to a TextView, such as R.id.status_text.
     */
    public void updateTextValueById(final int id, final String value) {
        ((TextView) findViewById(id)).setText(value);
    }

    /**
     * Both splash keys are registered as false before their queries start, so the overlay also
     * waits for the subscription lookups. The Play provider is fetched by id for each query.
     */
    private void initVipState() {

        inActivityAdsSplash.addForKey(GOOGLE_PLAY_PURCHASES_SPLASH_KEY, Boolean.FALSE);

        ((GooglePlaySubscriptionManager) this.credentialProviderManager.getById(GooglePlaySubscriptionManagerImpl.ID))
                .queryPurchases(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isVipPurchaseActive) {
                        // Reports entry 0 of the purchases key, with the purchase state as the
                        // result.
                        inActivityAdsSplash.fadeoutOverlayView(GOOGLE_PLAY_PURCHASES_SPLASH_KEY, 0, isVipPurchaseActive);
                        // Asks for status only while the app is in the foreground.
                        if(isVipPurchaseActive && activityUtils.isAppInForeground()) {
                            startService(getVpnStatusRequestServiceIntent());
                        }
                    }
                });

        inActivityAdsSplash.addForKey(GOOGLE_PLAY_PRODUCTS_SPLASH_KEY, Boolean.FALSE);

        ((GooglePlaySubscriptionManager) this.credentialProviderManager.getById(GooglePlaySubscriptionManagerImpl.ID))
                .queryProduct(new Consumer<SkuDetails>() {
                    @Override
                    public void accept(SkuDetails skuDetails) {
                        // A null SkuDetails is reported as a failed product lookup.
                        inActivityAdsSplash.fadeoutOverlayView(GOOGLE_PLAY_PRODUCTS_SPLASH_KEY, 0, skuDetails != null);
                    }
                });
    }

    /**
     * runOnUiThread runs the action at once when called on the main thread, and otherwise posts it
     * to the main thread.
     */
    private void enableViewById(final int id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(id).setEnabled(true);
            }
        });
    }

    /**
     * Builds a medium-rectangle AdMob banner that reports to entry 0 of the banner key. On failure
     * the view is destroyed and the field set to null, so onDestroy and runLogoAnimator see no
     * AdMob banner.
     */
    private void loadAdmobBannerAds() {
        mAdView = new AdView(MainActivity.this);
        mAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        mAdView.setAdUnitId(getResources().getString(R.string.admob_final_banner_unitid));
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                mAdView.destroy();
                mAdView = null;
                Log.e("DALVATIA", "ad failed to load, errcode=" + errorCode);
                inActivityAdsSplash.fadeoutOverlayView(BANNER_ADS_SPLASH_KEY, 0, false);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d("DALVATIA", "ad show status:" + mAdView.isShown());
                inActivityAdsSplash.fadeoutOverlayView(BANNER_ADS_SPLASH_KEY, 0, true);
            }
        });

        // The key is registered before loadAd starts, so a listener callback always finds it.
        inActivityAdsSplash.addForKey(BANNER_ADS_SPLASH_KEY, true);
        mAdView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Same pattern as the AdMob banner, but for Tappx, reporting to entry 1 of the same banner
     * key.
     */
    private void loadTappxBannerAd() {
        tappxBanner = new TappxBanner(this, getResources().getString(R.string.tappx_final_appid));
        tappxBanner.setAdSize(TappxBanner.AdSize.SMART_BANNER);
        tappxBanner.setListener(new MyTappxBannerListener(new Runnable() {
            @Override
            public void run() {
                inActivityAdsSplash.fadeoutOverlayView(BANNER_ADS_SPLASH_KEY, 1, true);
            }
        }, new Runnable() {
            @Override
            public void run() {
                tappxBanner.destroy();
                tappxBanner = null;
                inActivityAdsSplash.fadeoutOverlayView(BANNER_ADS_SPLASH_KEY, 1, false);
            }
        }));

        inActivityAdsSplash.addForKey(BANNER_ADS_SPLASH_KEY, true);
        tappxBanner.loadAd();
    }



    /**
     * Builds a fresh AdRequest for each load of the given interstitial.
     */
    @Override
    public void loadInterstitialAds(InterstitialAd interstitialAd) {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }



    /**
     * Shows nothing to VIP users or when the manager is null. AdMob is tried first, and Tappx only
     * when the AdMob ad is missing or not loaded.
     */
    private void showInterstitialAds() {
        if (this.credentialProviderManager != null && !this.credentialProviderManager.getCurrentVipState()) {
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else if (tappxInterstitial != null && tappxInterstitial.isReady()) {
                tappxInterstitial.show();
            }

        }
    }


    /**
     * Does nothing unless onCreate took the normal path. Any exception from SDK setup or loading
     * goes to Crashlytics, and the rest of the screen keeps working. An exception inside
     * loadBannerAds means the interstitial load is skipped.
     */
    private void initAdvertisement() {
        if (activityCompleted.get()) {
            try {

                // Obtain the FirebaseAnalytics instance.
                FirebaseAnalytics.getInstance(this);

                // The Mobile Ads SDK is initialized with the app id before any banner or
                // interstitial request below.
                MobileAds.initialize(this, getResources().getString(R.string.admob_final_appid));
                //Init ads here
                loadBannerAds();
                loadInterstitialAd();

            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }


    /**
     * Loads an AdMob and a Tappx interstitial side by side, so showInterstitialAds can fall back
     * from one to the other.
     */
    private void loadInterstitialAd() {

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.admob_final_interstitial_unitid));

        InterstitialAdListener adListener = new InterstitialAdListener(MainActivity.this, mInterstitialAd);

        mInterstitialAd.setAdListener(adListener);
        loadInterstitialAds(mInterstitialAd);
        tappxInterstitial = new TappxInterstitial(this,getResources().getString(R.string.tappx_final_appid));
        //setAutoShowWhenReady is to false
        tappxInterstitial.setAutoShowWhenReady(false);
        tappxInterstitial.loadAd();



    }

    /**
     * Banner networks are switched on or off by boolean resources. When both are on, both load,
     * and runLogoAnimator prefers the AdMob entry.
     */
    private void loadBannerAds() {

        boolean isAdmobAdsEnabled = getResources().getBoolean(R.bool.admob_enabled);
        boolean isTappxAdsEnabled = getResources().getBoolean(R.bool.tappx_enabled);

            // With no ad network enabled, nothing would ever report to the banner key, so the
            // overlay is faded after 2000 ms through the no-argument overload.
            if(!isAdmobAdsEnabled && !isTappxAdsEnabled) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        inActivityAdsSplash.fadeoutOverlayView();
                    }
                }, 2000);
            } else {

                if (isAdmobAdsEnabled) {
                    loadAdmobBannerAds();
                }

                if (isTappxAdsEnabled) {
                    loadTappxBannerAd();

                }
            }
    }



    /**
     * Runs only while the app is in the foreground, after the normal init path, and once the
     * button exists. The button stays disabled with the wait text until the status broadcast
     * arrives.
     */
    private void getVpnStatusPrepare() {
        if(activityUtils.isAppInForeground()) {
            if (activityCompleted.get() && btnProcess != null) {
                btnProcess.setEnabled(false);
                btnProcess.setText(R.string.wait);
                startService(getVpnStatusRequestServiceIntent());
            } else {
                Log.d("DALVATIA", "activityCompleted is false");
            }
        }
    }



    private void checkForUpdate() {
        // updateManager is null on the redirect and finish paths, so no check runs there.
        // REQUEST_CODE_UPDATE sends the update flow's result to onActivityResult.
        if(updateManager != null) {
            this.updateManager.checkForUpdate(this, REQUEST_CODE_UPDATE, this.firebaseRemoteConfig,
                    new SnackBarInstallStateUpdatedListener(
                            updateManager,
                            this,
                            R.id.activity_main_layout,
                            R.color.colorAccent,
                            R.string.snackbar_update_complete,
                            R.string.snackbar_update_restart
                    ),
                    new Consumer<UpdateManager.UpdateResult>() {
                        @Override
                        public void accept(final UpdateManager.UpdateResult updateResult) {

                            boolean checkPreference;
                            final DialogInterface.OnClickListener updateListener;
                            // For a forced update, the negative button exits the app, and the
                            // ignore preference is never read, so the dialog always appears.
                            if(updateResult.isForceUpdate()) {
                                updateListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishApp();
                                    }
                                };
                                checkPreference = false;
                            } else {
                                final SharedPreferences sharedPref = getSharedPreferences();
                                // The ignore flag is stored per version. If the newer version is
                                // 42, ignoring stores true under the prefix plus 42, so a later
                                // version 43 finds no flag and shows the dialog again.
                                final String key = getResources().getString(R.string.preference_key_non_mandatory_version_ignored) + updateResult.getNewerVersion();
                                checkPreference = sharedPref.getBoolean(key, false);
                                updateListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        sharedPref.edit().putBoolean(key, true).apply();
                                    }
                                };
                            }
                            // An update that has not been ignored gets a non-cancelable dialog. An
                            // ignored optional update is offered only through the bottom holder.
                            if(!checkPreference) {
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle(R.string.snackbar_update_complete)
                                        .setMessage(updateResult.isForceUpdate() ? R.string.dialog_mandatory_update_exists : R.string.snackbar_update_exists)
                                        .setPositiveButton(R.string.snackbar_update_get_update, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                updateResult.getProcessUpdate().run();
                                            }
                                        })
                                        .setNegativeButton(updateResult.isForceUpdate() ? R.string.update_exit_app : R.string.snackbar_update_cancel_update, updateListener)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setCancelable(false)
                                        .show();
                            } else {
                                new MainActivityBottomHolderManager(MainActivity.this)
                                    .showUpgrade(updateResult.getProcessUpdate());
                            }

                        }
                    }
            );
        } else {
            Log.d("DALVATIA", "updateManager is null");
        }
    }

    private void initFirebaseRemoteConfig() {
        // Runs only after the normal init path. The minimum fetch interval is 3600 seconds, which
        // is one hour. The defaults apply until fetched values are activated: a latest version of
        // 0 and the Play share link as the update URL.
        if(activityCompleted.get()) {
            this.firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600)
                    .build();
            this.firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            Map<String, Object> remoteConfigDefaultParams = new HashMap<>();
            remoteConfigDefaultParams.put(UpdateManager.LATEST_APP_VERSION_KEY, 0);
            remoteConfigDefaultParams.put(UpdateManager.UPDATE_URL, getResources().getString(R.string.googleplay_share_url));
            this.firebaseRemoteConfig.setDefaults(remoteConfigDefaultParams);
        }
    }

    /**
     * Passed as the completion callback to loadBannerAdView, so the guard is released only after a
     * banner move ends.
     */
    private final Runnable setLogoAnimatorRunningFalse = new Runnable() {
        @Override
        public void run() {
            logoAnimatorIsRunning.set(false);
        }
    };

    /**
     * The target view is vip_layout in landscape and the logo otherwise. A view that is already an
     * AdMob or Tappx banner is skipped. Entry 0 of the banner key is checked for status 2 first,
     * then entry 1. If neither matches, the guard is released at once.
     */
    private Runnable runLogoAnimator() {
        return new Runnable() {
            @Override
            public void run() {
                View view = (MainActivity.this.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) ?
                        findViewById(R.id.vip_layout) : findViewById(R.id.dalvatia_logo);
                if(isNotAlreadyLoadedAd(view)) {
                    if(logoAnimatorIsRunning.compareAndSet(false, true)) {
                        if(inActivityAdsSplash.getStatusFor(BANNER_ADS_SPLASH_KEY, 0) == 2) {
                            constraintLayoutUtils.loadBannerAdView(view, mAdView, setLogoAnimatorRunningFalse);
                        } else if(inActivityAdsSplash.getStatusFor(BANNER_ADS_SPLASH_KEY, 1) == 2) {
                            constraintLayoutUtils.loadBannerAdView(view, tappxBanner, setLogoAnimatorRunningFalse);
                        } else {
                            logoAnimatorIsRunning.set(false);
                        }
                    }
                }
            }

            private boolean isNotAlreadyLoadedAd(View view) {
                return !(view instanceof AdView) && !(view instanceof TappxBanner);
            }
        };
    }

    /**
     * The menu button is disabled and then re-enabled through enableViewById; called on the main
     * thread, that runs at once. Clicks on the connect button go to this activity's onClick, and
     * the button uses endless progress mode.
     */
    private void initUiComponents() {
        try{
            Toolbar toolbar = findViewById(R.id.main_toolbar);
            toolbar.setTitle("");
            setSupportActionBar(toolbar);

            View navigationMenuBtn = findViewById(R.id.toolbarBtn);
            navigationMenuBtn.setEnabled(false);
            btnProcess = findViewById(R.id.connect_btn);
            btnProcess.setOnClickListener(this);
            btnProcess.setMode(ActionProcessButton.Mode.ENDLESS);
            enableViewById(R.id.toolbarBtn);
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e("DALVATIA", "", e);
        }
    }


    /**
     * updateManager is assigned before the certificate is loaded, so it exists even if that load
     * throws. ResourceUtils returns a File for the raw CA chain, and its absolute path is kept for
     * prepareParams.
     */
    private void initVpnAndUpdate() {
        try {
            this.updateManager = new UpdateManager();
            this.certificatePath = ResourceUtils.loadResource(
                    this,
                    R.raw.ca_chain_cert,
                    "ca_chain_cert.pem").getAbsolutePath();

            this.connectivityManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e("DALVATIA", "", e);
        }
    }

    /**
     * Offered when a forced update was cancelled. The dialog cannot be dismissed: one button runs
     * the update check again and the other closes the app.
     */
    private void alertForceUpdateDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.snackbar_update_complete)
                .setMessage(R.string.mandatory_update_received)
                .setPositiveButton(R.string.try_update_again, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        checkForUpdate();
                    }
                })
                .setNegativeButton(R.string.update_exit_app, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finishApp();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
    }

    /**
     * chooseBestProvider picks the credentials sent to the service. CMD 0 is the start command.
     * IDX is the index last stored by a SET_INDEX broadcast, or 0 if none was stored.
     */
    private Intent getVpnStartRequestServiceIntent() {
        String extraBaseName = DalvaTiaService.class.getName();
        CredentialProvider credentialProvider = this.credentialProviderManager.chooseBestProvider();
        return new Intent(MainActivity.this, DalvaTiaService.class)
                .putExtra(extraBaseName + ".PARAMS", prepareParams())
                .putExtra(extraBaseName + ".USERNAME", credentialProvider.getUsername())
                .putExtra(extraBaseName + ".PASSWORD", credentialProvider.getPassword())
                .putExtra(extraBaseName + ".IDX", getSharedPreferences().getInt(getResources().getString(R.string.preference_key_dr_index), 0))
                .putExtra(extraBaseName + ".CMD", 0);
    }

    /**
     * CMD 2 asks the service to broadcast its current state, which the receiver then applies to
     * the button and label.
     */
    private Intent getVpnStatusRequestServiceIntent() {
        String extraBaseName = DalvaTiaService.class.getName();
        this.credentialProviderManager.chooseBestProvider();
        return new Intent(MainActivity.this, DalvaTiaService.class)
                .putExtra(extraBaseName + ".CMD", 2);
    }

    /**
     * When the retry preference is true, which is the default, "-1" follows the -r flag; otherwise
     * "0" does. The certificate path from initVpnAndUpdate follows -t.
     */
    private String[] prepareParams() {
        String retry = getSharedPreferences().getBoolean(getResources().getString(R.string.preference_key_retry), true)  ? "-1" : "0";

        return new String[] {
                "penvpn-client",
                "-i", "mytun0",
                "-u",
                "-U",
                "-t", this.certificatePath,
                "-d", "5",
                "-n",
                "-r", retry
        };
    }

    /**
     * Every preference read and write in this activity goes through the instance returned by
     * sharedPreferencesCreator.
     */
    private SharedPreferences getSharedPreferences() {
        return this.sharedPreferencesCreator.getSharedPreferences();
    }

    /**
     * Opens NavigationActivity, the same screen the action_menu item opens.
     */
    private void showMenu(View v){
        Intent intent = new Intent(this, NavigationActivity.class);
        startActivity(intent);

    }

    /**
     * The rewarded-ads provider is looked up by its registered id. A successful reward shows a
     * result dialog whose action asks the service for status. A failure shows a dialog whose
     * action does nothing.
     */
    private void requestAdmob(View v) {
        AdmobRewardAdsManager rewardAdsManager = this.credentialProviderManager.getById(AdmobCredentialProvider.ID);
        rewardAdsManager.showAd(this, new Consumer<RewardedAdsResult>() {
            @Override
            public void accept(RewardedAdsResult result) {
                if(result.isStatusOk()) {
                    new ResultAlertFragment(
                            R.string.rewarded_ads_result_ok, R.string.rewarded_ads_result,
                            new Runnable(){
                                @Override
                                public void run() {
                                    startService(getVpnStatusRequestServiceIntent());
                                }
                            }
                    ).show(getSupportFragmentManager(), "admob_ok_result");
                } else {
                    new ResultAlertFragment(
                            R.string.rewarded_ads_result_failed, R.string.rewarded_ads_result,
                            new Runnable() {
                                @Override
                                public void run() {

                                }
                            }
                    ).show(getSupportFragmentManager(), "admob_failed_result");
                }
            }
        });
    }

    /**
     * Same flow as requestAdmob, using the Play subscription provider. An active purchase after
     * the flow shows a dialog that asks the service for status.
     */
    private void requestGooglePlay(View v) {
        GooglePlaySubscriptionManager googlePlaySubscriptionManager = this.credentialProviderManager.getById(GooglePlaySubscriptionManagerImpl.ID);
        googlePlaySubscriptionManager.purchase(this, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean isVipPurchaseActive) {
                if(isVipPurchaseActive) {
                    new ResultAlertFragment(
                            R.string.google_play_result_ok, R.string.google_play_result,
                            new Runnable(){
                                @Override
                                public void run() {
                                    startService(getVpnStatusRequestServiceIntent());
                                }
                            }
                    ).show(getSupportFragmentManager(), "google_play_purchase_ok_result");
                } else {
                    new ResultAlertFragment(
                            R.string.google_play_result_failed, R.string.google_play_result,
                            new Runnable(){
                                @Override
                                public void run() {

                                }
                            }
                    ).show(getSupportFragmentManager(), "google_play_purchase_failed_result");
                }
            }
        });
    }
}
