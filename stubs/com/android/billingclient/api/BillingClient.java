// Stand-in for the Google Play Billing Library, which no registry here serves (see README.md). It answers
// every call from what the PlayStore stand-in holds, on the caller's thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    /**
     * Only some of the real response codes are declared; those present keep the real library's
     * values.
     */
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here, while the real client uses it to bind to the Play Store's
     * billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This does nothing here; the real build() throws IllegalArgumentException unless pending
         * purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    private BillingResult connection() {
        return ready ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }

    public void startConnection(BillingClientStateListener listener) {
        if (!PlayStore.reachable) {
            listener.onBillingServiceDisconnected();
            return;
        }
        ready = true;
        listener.onBillingSetupFinished(connection());
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (ready && !PlayStore.features.contains(feature)) {
            return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported: " + feature);
        }
        return connection();
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            for (ProductDetails details : PlayStore.catalogue) {
                if (details.getProductId().equals(product.productId) && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        listener.onProductDetailsResponse(connection(), ready ? found : null);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return connection();
        }
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        for (Purchase purchase : PlayStore.owned.values()) {
            if (details.getProductType().equals("inapp") && purchase.getProducts().contains(details.getProductId())) {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned."), null);
                return connection();
            }
        }
        if (PlayStore.outcome == PlayStore.Outcome.UNPAID) {
            purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null);
            return connection();
        }
        int state = PlayStore.outcome == PlayStore.Outcome.PAID ? Purchase.PurchaseState.PURCHASED : Purchase.PurchaseState.PENDING;
        Purchase purchase = new Purchase(details.getProductId(), details.getProductType(), state, PlayStore.newToken());
        PlayStore.owned.put(purchase.getPurchaseToken(), purchase);
        PlayStore.history.add(purchase);
        purchasesUpdatedListener.onPurchasesUpdated(connection(), Collections.singletonList(purchase));
        return connection();
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(connection(), ready ? ofType(PlayStore.owned.values(), params.productType) : null);
    }

    /**
     * Returns every purchase of the type, including repeats of one product; the real call gives
     * only the most recent purchase for each product.
     */
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : ofType(PlayStore.history, params.productType)) {
            records.add(new PurchaseHistoryRecord(purchase.getProducts(), purchase.getPurchaseToken()));
        }
        listener.onPurchaseHistoryResponse(connection(), ready ? records : null);
    }

    private static List<Purchase> ofType(Iterable<Purchase> purchases, String productType) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.productType.equals(productType)) {
                found.add(purchase);
            }
        }
        return found;
    }

    private BillingResult owning(String purchaseToken) {
        if (ready && !PlayStore.owned.containsKey(purchaseToken)) {
            return result(BillingResponseCode.ITEM_NOT_OWNED, "Nobody owns purchase " + purchaseToken);
        }
        return connection();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result = owning(params.purchaseToken);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            PlayStore.owned.get(params.purchaseToken).acknowledged = true;
        }
        listener.onAcknowledgePurchaseResponse(result);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result = owning(params.purchaseToken);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            PlayStore.owned.remove(params.purchaseToken);
        }
        listener.onConsumeResponse(result, params.purchaseToken);
    }

    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
        if (ready) {
            String token = PlayStore.statusUpdatedToken;
            if (token != null && PlayStore.owned.containsKey(token)
                    && params.categoriesToShow.contains(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)) {
                PlayStore.statusUpdatedToken = null;
                listener.onInAppMessageResponse(new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED, token));
            } else {
                listener.onInAppMessageResponse(new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED, null));
            }
        }
        return connection();
    }
}
