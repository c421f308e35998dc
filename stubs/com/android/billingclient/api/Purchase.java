// Stand-in for Play Billing's Purchase, read from its JSON: "productId", "purchaseToken", "orderId",
// "acknowledged" (boolean) and "purchaseState" (a PurchaseState value; missing = UNSPECIFIED_STATE).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    public static class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    private final JSONObject json;
    // Set by the store when the purchase is acknowledged.
    boolean acknowledged;

    /**
     * The signature is ignored here. Play Billing keeps it for getSignature().
     */
    public Purchase(String json, String signature) throws JSONException {
        this.json = new JSONObject(json);
        this.acknowledged = this.json.optBoolean("acknowledged");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }
}
