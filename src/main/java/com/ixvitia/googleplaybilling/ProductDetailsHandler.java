/*
 * Reports a product details lookup either as a BillingResult through onFailed or as a
 * ProductDetails array through onRetrieved.
 */
package com.ixvitia.googleplaybilling;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

public interface ProductDetailsHandler {
    void onFailed(BillingResult billingResult);
    void onRetrieved(ProductDetails[] productDetails);
}
