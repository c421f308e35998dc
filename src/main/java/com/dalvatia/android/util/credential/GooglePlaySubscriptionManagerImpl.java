/*
 * Credential provider backed by a Google Play Billing subscription. The constructor builds a
 * BillingClient with this object as the purchase listener. Each public operation first connects if
 * the client is not ready, and wraps its real work in a Consumer<Boolean> that receives whether
 * billing setup succeeded. queryPurchases sets or clears the stored providing flag from owned
 * subscriptions. purchase fetches the product's SkuDetails and launches the billing flow, whose
 * outcome arrives later in onPurchasesUpdated. That method stores the purchase details,
 * acknowledges the purchase if needed, and reports a PurchaseResult through vipStateCallback.
 * Username and password are built from the stored product id, token and order id.
 */
package com.dalvatia.android.util.credential;

import android.app.Activity;
import android.content.Context;

import androidx.core.util.Consumer;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dalvatia.android.R;
import com.dalvatia.android.util.SharedPreferencesCreator;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class GooglePlaySubscriptionManagerImpl extends AbstractCredentialProvider implements GooglePlaySubscriptionManager, PurchasesUpdatedListener {
    /**
     * Used as the SKU id in the product query, so it must match the subscription id configured for
     * the app.
     */
    public static final String MONTHLY_SUBSCRIPTION = "Monthly Subscription";
    private final BillingClient billingClient;
    private final SharedPreferencesCreator sharedPreferencesCreator;
    /**
     * In the manager's ascending order this comes after user/pass (0) and before AdMob (2).
     */
    public static final int ID = 1;
    private static final String USERNAME_PREFIX = "GOOGLE_PLAY|";
    /**
     * Receives a PurchaseResult for each outcome handled by onPurchasesUpdated, including the
     * asynchronous acknowledgement result.
     */
    private final Consumer<PurchaseResult> vipStateCallback;

    public GooglePlaySubscriptionManagerImpl(CredentialProviderManager credentialProviderManager,
                                             Context context,
                                             SharedPreferencesCreator sharedPreferencesCreator,
                                             Consumer<PurchaseResult> vipStateCallback) {
        super(credentialProviderManager);

        // Registering this object as listener routes every purchase update to onPurchasesUpdated.
        // The library requires enablePendingPurchases before the client can be built.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();

        this.sharedPreferencesCreator = sharedPreferencesCreator;
        this.vipStateCallback = vipStateCallback;
    }

    @Override
    public String getUsername() {
        // Example: "GOOGLE_PLAY|" + product id + "|" + token. Before any purchase is stored, both
        // parts are empty and the result is "GOOGLE_PLAY||".
        return USERNAME_PREFIX
                + sharedPreferencesCreator.getString(R.string.google_play_purchased_product_id, "") + "|"
                + sharedPreferencesCreator.getString(R.string.google_play_purchase_token, "");
    }

    @Override
    public String getPassword() {
        // Returns an empty string until storePurchaseDetails has saved an order id.
        return sharedPreferencesCreator.getString(R.string.google_play_order_id, "");
    }

    @Override
    public void provide() {
        // Only ever sets the flag to true; it is cleared by queryPurchases when no purchase is
        // found, or by a failed acknowledgement.
        sharedPreferencesCreator.createBoolean(R.string.google_play_credential_providing, true);
    }

    @Override
    public boolean isProviding() {
        return sharedPreferencesCreator.getBoolean(R.string.google_play_credential_providing, false);
    }

    @Override
    public boolean isVip() {
        return true;
    }

    @Override
    public String getOrCreateUserId() {
        // This provider has no per-user id and returns null, so callers must handle null.
        return null;
    }

    @Override
    public int getId() {
        return ID;
    }

    @Override
    public void checkReset() {

    }

    /**
     * Each startConnection call gets its own instance, so the disconnect count starts at zero for
     * every operation.
     */
    public class MyBillingClientStateListener implements BillingClientStateListener {
        private final AtomicInteger failedCount = new AtomicInteger(0);
        private final Consumer<Boolean> resultConsumer;

        public MyBillingClientStateListener(Consumer<Boolean> resultConsumer) {
            this.resultConsumer = resultConsumer;
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            // Any response code other than OK, including a feature error, is passed on as false.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                resultConsumer.accept(true);
                return;
            }
            resultConsumer.accept(false);
        }

        @Override
        public void onBillingServiceDisconnected() {
            // The value is the count after this disconnect. The 1st, 2nd and 3rd disconnects each
            // retry, and the 4th reports false.
            int oldVal = failedCount.incrementAndGet();
            if (oldVal <= 3) {
                // Passing this same listener keeps the count across retries, so the retries stop
                // after three.
                billingClient.startConnection(this);
            } else {
                resultConsumer.accept(false);
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Anything other than OK with at least one purchase, such as a cancel, an error, or a null
        // or empty list, ends in the final else branch.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null
                && purchases.size() > 0) {

            // Only the first purchase in the update is examined.
            Purchase purchase = purchases.get(0);

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Details are saved before acknowledgement and stay stored even if the
                // acknowledgement fails.
                storePurchaseDetails(purchase);

                if (purchase.isAcknowledged()) {
                    // An already acknowledged purchase is granted at once and reported as (true,
                    // true).
                    provide();

                    vipStateCallback.accept(new PurchaseResult(true, true));
                } else {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    // Acknowledgement runs asynchronously; the providing flag is set only when it
                    // returns OK.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // Handle the success of the acknowledge operation.
                                provide();

                                vipStateCallback.accept(new PurchaseResult(true, true));
                            } else {
                                // Clears the flag explicitly, so a flag left over from an earlier
                                // purchase stops granting access.
                                sharedPreferencesCreator.createBoolean(R.string.google_play_credential_providing, false);

                                vipStateCallback.accept(new PurchaseResult(false, false));
                            }
                        }
                    });
                }
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                // A pending purchase is reported as (true, false) and leaves the providing flag
                // unchanged.
                vipStateCallback.accept(new PurchaseResult(true, false));
            } else {
                vipStateCallback.accept(new PurchaseResult(false, false));
            }
        } else {
            vipStateCallback.accept(new PurchaseResult(false, false));
        }
    }

    private void storePurchaseDetails(Purchase purchase) {
        // These keys are read back by getUsername and getPassword.
        sharedPreferencesCreator.createString(R.string.google_play_purchased_product_id, purchase.getSku());
        sharedPreferencesCreator.createString(R.string.google_play_purchase_token, purchase.getPurchaseToken());
        sharedPreferencesCreator.createString(R.string.google_play_order_id, purchase.getOrderId());
    }

    @Override
    public void queryPurchases(Consumer<Boolean> resultConsumer) {
        // If the client is not ready, the query runs inside the connection callback with the setup
        // result. Otherwise it runs immediately with true.
        if (!billingClient.isReady()) {
            billingClient.startConnection(new MyBillingClientStateListener(doPurchasesQuery(resultConsumer)));
        } else {
            doPurchasesQuery(resultConsumer).accept(true);
        }
    }

    @Override
    public void queryProduct(Consumer<SkuDetails> resultConsumer) {
        if (!billingClient.isReady()) {
            billingClient.startConnection(new MyBillingClientStateListener(doProductQuery(resultConsumer)));
        } else {
            doProductQuery(resultConsumer).accept(true);
        }
    }

    @Override
    public void purchase(Activity activity, Consumer<Boolean> resultConsumer) {
        if (!billingClient.isReady()) {
            billingClient.startConnection(new MyBillingClientStateListener(doPurchase(activity, resultConsumer)));
        } else {
            doPurchase(activity, resultConsumer).accept(true);
        }
    }

    /**
     * Builds the continuation that runs once billing setup finishes. Subscription support is
     * checked now, when the continuation is created.
     */
    private Consumer<Boolean> doPurchase(Activity activity, Consumer<Boolean> resultConsumer) {
        Consumer<Boolean> ret = null;

        // If subscriptions are unsupported, the returned continuation ignores the setup result and
        // always reports false.
        if (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK) {
            ret = doProductQuery(new Consumer<SkuDetails>() {
                @Override
                public void accept(SkuDetails skuDetails) {
                    boolean finalResult = false;
                    // skuDetails is null when setup failed or the query found no product, and then
                    // false is reported.
                    if (skuDetails != null) {
                        BillingFlowParams billingFlowParams = BillingFlowParams
                                .newBuilder()
                                .setSkuDetails(skuDetails).build();

                        BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);

                        // OK only means the billing flow was launched; the purchase itself is
                        // reported later through onPurchasesUpdated and vipStateCallback.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            finalResult = true;
                        }
                    }

                    resultConsumer.accept(finalResult);
                }
            });
        } else {
            ret = new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) {
                    resultConsumer.accept(false);
                }
            };
        }

        return ret;
    }

    private Consumer<Boolean> doProductQuery(Consumer<SkuDetails> resultConsumer) {
        return new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) {
                // If setup failed, the consumer receives null without any query being made.
                if (aBoolean) {
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    // Queries exactly one product id, MONTHLY_SUBSCRIPTION, as a subscription
                    // type.
                    params.setSkusList(Collections.singletonList(
                                MONTHLY_SUBSCRIPTION))
                            .setType(BillingClient.SkuType.SUBS);

                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {
                                    SkuDetails skuDetails = null;
                                    // Takes the first result; on a non-OK response or an empty or
                                    // null list the consumer receives null.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                            && skuDetailsList != null
                                            && skuDetailsList.size() > 0) {
                                        skuDetails = skuDetailsList.get(0);
                                        resultConsumer.accept(skuDetails);
                                    } else {
                                        resultConsumer.accept(skuDetails);
                                    }
                                }
                            });
                } else {
                    SkuDetails skuDetails = null;
                    resultConsumer.accept(skuDetails);
                }
            }
        };
    }

    private Consumer<Boolean> doPurchasesQuery(Consumer<Boolean> resultConsumer) {
        Consumer<Boolean> ret = new Consumer<Boolean>() {
            @Override
            public void accept(Boolean arg) {
                boolean qResult = arg;

                if (qResult) {
                    // This call returns its result directly rather than through a listener.
                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    List<Purchase> purchases = purchasesResult.getPurchasesList();

                    Purchase purchased = null;
                    if (purchases != null) {
                        for (Purchase purchase : purchases) {
                            // Takes the first purchase in the PURCHASED state; pending purchases
                            // are skipped.
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                purchased = purchase;
                                break;
                            }
                        }
                    }

                    if (purchased != null) {
                        provide();
                        storePurchaseDetails(purchased);
                    } else {
                        // With no purchased subscription the flag is cleared, so a lapsed
                        // subscription stops providing.
                        sharedPreferencesCreator.createBoolean(R.string.google_play_credential_providing, false);
                    }

                    // true means the query ran, not that a subscription was found; callers read
                    // isProviding for that.
                    resultConsumer.accept(true);
                } else {
                    resultConsumer.accept(false);
                }
            }
        };

        return ret;
    }
}
