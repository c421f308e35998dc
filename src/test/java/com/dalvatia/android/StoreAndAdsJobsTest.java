/*
 * Drives the whole app under Robolectric through AppHost to check the store and ads jobs: splash
 * and banner, the Play Billing subscription, rewarded ads, in-app updates, share and rate, and the
 * interstitial. Tests launch the activity, tap views by id name or visible text, then read the
 * shown texts, SharedPreferences and the intents collected in host.outside. The library classes
 * expose static ForTest hooks that set what the store, rewarded ad and update manager give back.
 * These hooks outlive a single test, so tearDown puts each of them back.
 */
package com.dalvatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dalvatia.android.activity.MainActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * AppHost.ShadowVpnBuilder is installed for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowVpnBuilder.class)
public class StoreAndAdsJobsTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        // Consent is given before any test launches the activity, so each test starts from an app
        // that already has it.
        host.giveConsent();
    }

    @After
    public void tearDown() {
        host.close();
        // The store, rewarded ad and available version code live in static test hooks, so they are
        // reset here; otherwise the next test would see this one's purchase, ad or update. Version
        // code 0 is not newer than the installed one, so no update is offered.
        BillingClient.clearStoreForTest();
        RewardedAd.supplyAdForTest(null);
        AppUpdateManagerFactory.setAvailableVersionCodeForTest(0);
    }

    /**
     * Resolves a string resource through the app under test, so assertions follow the app's own
     * texts instead of literals.
     */
    private String s(int id) {
        return host.app.getString(id);
    }

    private boolean shows(int id) {
        return host.texts().contains(s(id));
    }

    /** The splash covers the screen until all groups report, then the AdMob banner takes the logo's place. */
    @Test
    public void splashFadesAndBannerReplacesLogo() {
        // With the Choreographer paused the splash cannot move on, so the overlay is still on
        // screen right after launch.
        ShadowChoreographer.setPaused(true);
        long start = SystemClock.uptimeMillis();
        Activity activity = host.launch();
        assertTrue(activity.findViewById(R.id.overlay_view).isShown());
        ShadowChoreographer.setPaused(false);
        host.advance(Duration.ofSeconds(3));
        assertNull(activity.findViewById(R.id.overlay_view));
        // The logo's id now resolves to an AdView, so the banner has taken over its place in the
        // layout.
        assertTrue(activity.findViewById(R.id.dalvatia_logo) instanceof AdView);
        assertTrue(SystemClock.uptimeMillis() - start < 15000);
    }

    /** Landscape: the banner takes vip_layout's place, and the status updates after it still find the VIP views. */
    @Test
    @Config(qualifiers = "land")
    public void landscapeBannerTakesVipLayoutsPlace() {
        Activity activity = host.launch();
        host.advance(Duration.ofSeconds(3));
        // In landscape it is vip_layout's id that resolves to the AdView.
        assertTrue(activity.findViewById(R.id.vip_layout) instanceof AdView);
        host.tap("connect_btn");
        // The connect and stop texts land in views looked up again by id after the swap, so a
        // banner taking the wrong place would show up here.
        assertEquals(s(R.string.connected), ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
        assertEquals(s(R.string.stop), ((TextView) activity.findViewById(R.id.connect_btn)).getText().toString());
    }

    /** Billing flow dialog, a test-made purchase provides through provider 1, start-up query restores or clears it. */
    @Test
    public void googlePlaySubscription() throws Exception {
        Activity activity = host.launch();
        host.tap("google_play");
        assertTrue(shows(R.string.google_play_result));
        assertTrue(shows(R.string.google_play_result_ok));
        ((MainActivity) activity).updateTextValueById(R.id.status_text, "");
        host.tap("OK");
        assertEquals(s(R.string.not_started), ((TextView) activity.findViewById(R.id.status_text)).getText().toString());

        // The purchase is built from JSON, with a product id, token and order id that the checks
        // below expect to find in preferences.
        Purchase purchase = new Purchase("{\"productId\":\"Monthly Subscription\",\"purchaseToken\":\"tok\","
                + "\"orderId\":\"ord\",\"purchaseState\":1}", "sig");
        // The stub hook delivers the purchase as if the store had made it; settle lets the app
        // handle it.
        BillingClient.purchaseForTest(purchase);
        host.settle();
        SharedPreferences prefs = host.prefs();
        assertEquals("Monthly Subscription", prefs.getString(s(R.string.google_play_purchased_product_id), null));
        assertEquals("tok", prefs.getString(s(R.string.google_play_purchase_token), null));
        assertEquals("ord", prefs.getString(s(R.string.google_play_order_id), null));
        assertTrue(purchase.isAcknowledged());
        assertTrue(prefs.getBoolean(s(R.string.google_play_credential_providing), false));
        // Vip state holds the id of the chosen provider, here 1 for the Play subscription.
        assertEquals(1, prefs.getInt(s(R.string.credential_provider_manager_vip_state), -1));

        // The providing flag is cleared by hand, and the next launch's start-up query finds the
        // purchase still in the stub store and sets the flag again.
        prefs.edit().putBoolean(s(R.string.google_play_credential_providing), false).commit();
        host.launch();
        assertTrue(prefs.getBoolean(s(R.string.google_play_credential_providing), false));
        BillingClient.clearStoreForTest();
        host.launch();
        // With the store emptied, the same query clears the flag; the default of true means a
        // missing key would also fail.
        assertFalse(prefs.getBoolean(s(R.string.google_play_credential_providing), true));
    }

    /** No ad gives the failed dialog and a reload; the reloaded ad's reward gives 4 h through provider 2. */
    @Test
    public void rewardedAd() {
        host.launch();
        // The ad is supplied before the first tap, yet that tap still shows the failed dialog;
        // only the reload that follows picks it up.
        RewardedAd.supplyAdForTest(new RewardItem() {
            public int getAmount() {
                return 1;
            }

            public String getType() {
                return "vip";
            }
        });
        host.tap("google_admob");
        assertTrue(shows(R.string.rewarded_ads_result_failed));
        host.tap("OK");
        host.tap("google_admob");
        assertTrue(shows(R.string.rewarded_ads_result));
        assertTrue(shows(R.string.rewarded_ads_result_ok));
        long at = host.prefs().getLong(s(R.string.admob_credential_providing), -1);
        // The preference holds the reward's time in milliseconds, and it is expected to be within
        // a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - at) < 60000);
        host.tap("OK");
        // After OK the rewarded provider, id 2, is the chosen one.
        assertEquals(2, host.prefs().getInt(s(R.string.credential_provider_manager_vip_state), -1));
    }

    /**
     * Pops the most recent outside intent and checks that it starts the update flow. Each call
     * consumes one intent, and the call throws if nothing was sent.
     */
    private Intent updateFlow() {
        Intent intent = host.outside.remove(host.outside.size() - 1);
        assertEquals(AppUpdateManager.ACTION_UPDATE, intent.getAction());
        return intent;
    }

    /** Odd code offers the optional update; skip is remembered, Get update runs the flexible flow, its download gives the install snackbar. */
    @Test
    public void optionalUpdate() {
        // Version code 3 is odd, so the update is optional.
        AppUpdateManagerFactory.setAvailableVersionCodeForTest(3);
        host.launch();
        assertTrue(shows(R.string.snackbar_update_exists));
        host.tap("Cancel");
        // Skipping stores a flag under the preference key followed by the offered version code,
        // here 3.
        assertTrue(host.prefs().getBoolean(s(R.string.preference_key_non_mandatory_version_ignored) + "3", false));

        Activity activity = host.launch();
        // On relaunch the skipped version gets no snackbar, only the version link.
        assertFalse(shows(R.string.snackbar_update_exists));
        assertTrue(activity.findViewById(R.id.version_available_link).isShown());
        host.tap("version_available_link");
        Intent intent = updateFlow();
        assertEquals(AppUpdateType.FLEXIBLE, intent.getIntExtra(AppUpdateManager.EXTRA_TYPE, -1));
        // Accepting the flexible flow, followed by the stub's finished download, leads to the
        // install snackbar.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        AppUpdateManagerFactory.finishDownloadForTest();
        host.settle();
        assertTrue(shows(R.string.snackbar_update_complete));
        host.tap(s(R.string.snackbar_update_restart));
        activity = host.launch();
        // After the restart tap and a relaunch, the version link is hidden.
        assertFalse(activity.findViewById(R.id.version_available_link).isShown());
    }

    /** Even code starts the immediate flow at once; cancelling it gives Try again / Exit; reopened during it, it resumes as immediate. */
    @Test
    public void mandatoryUpdate() {
        // Version code 4 is even, so the immediate flow starts at launch with no tap.
        AppUpdateManagerFactory.setAvailableVersionCodeForTest(4);
        Activity activity = host.launch();
        Intent intent = updateFlow();
        assertEquals(AppUpdateType.IMMEDIATE, intent.getIntExtra(AppUpdateManager.EXTRA_TYPE, -1));
        // Cancelling the immediate flow gives the mandatory dialog. Try again starts a new flow,
        // and Exit leaves no activity in front.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        host.settle();
        assertTrue(shows(R.string.mandatory_update_received));
        host.tap(s(R.string.try_update_again));
        intent = updateFlow();
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        host.settle();
        host.tap(s(R.string.update_exit_app));
        assertNull(host.front());

        host.launch();
        updateFlow();
        // The stub marks the immediate flow as accepted and under way, so the next launch resumes
        // it as IMMEDIATE.
        AppUpdateManagerFactory.acceptImmediateFlowForTest();
        host.launch();
        assertEquals(AppUpdateType.IMMEDIATE, updateFlow().getIntExtra(AppUpdateManager.EXTRA_TYPE, -1));
    }

    /** Share sends the store link through a chooser; rate opens the store page. */
    @Test
    public void shareAndRate() {
        host.launch();
        host.tap("share");
        // Indexes 0 and 1 hold only if launch itself sends nothing outside. The chooser wraps the
        // SEND intent that carries the store link.
        Intent chooser = host.outside.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(s(R.string.googleplay_share_url), send.getStringExtra(Intent.EXTRA_TEXT));
        host.tap("rate");
        Intent view = host.outside.get(1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(s(R.string.googleplay_share_url), view.getDataString());
    }

    /** The interstitial is loaded at start and a closed one loads again. */
    @Test
    public void interstitialReloadsAfterClose() throws Exception {
        Activity activity = host.launch();
        // The interstitial has no accessor, so the test reads the private field by reflection.
        Field field = MainActivity.class.getDeclaredField("mInterstitialAd");
        field.setAccessible(true);
        InterstitialAd ad = (InterstitialAd) field.get(activity);
        assertNotNull(ad);
        assertTrue(ad.isLoaded());
        ad.show();
        // Showing the ad unloads it, and after settle a new one is loaded.
        assertFalse(ad.isLoaded());
        host.settle();
        assertTrue(ad.isLoaded());
    }
}
