/*
 * Callback contract that purchase paths use to report a failed billing result or a handled
 * purchase.
 */
package com.ixvitia.googleplaybilling;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

public interface PurchaseHandler {
    void onPurchaseFailed(BillingResult billingResult);
    void onPurchaseHandled(Purchase purchase);
    void onPurchaseHandled(Purchase purchase, boolean autoConsume);
}
