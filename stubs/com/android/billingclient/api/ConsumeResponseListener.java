// Stand-in for the Google Play Billing Library, which no registry here serves (see README.md).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
