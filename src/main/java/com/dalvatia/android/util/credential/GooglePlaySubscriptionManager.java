/*
 * Google Play subscription operations: check owned subscriptions, start a purchase, and fetch the
 * product's details, each reporting its result asynchronously through a consumer.
 */
package com.dalvatia.android.util.credential;

import android.app.Activity;

import androidx.core.util.Consumer;

import com.android.billingclient.api.SkuDetails;

public interface GooglePlaySubscriptionManager {
    void queryPurchases(Consumer<Boolean> resultConsumer);
    void purchase(Activity activity, Consumer<Boolean> resultConsumer);

    void queryProduct(Consumer<SkuDetails> resultConsumer);
}
