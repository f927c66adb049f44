// Stand-in for the Google Play Billing Library, which no registry here serves (see README.md).
package com.android.billingclient.api;

public interface InAppMessageResponseListener {
    void onInAppMessageResponse(InAppMessageResult inAppMessageResult);
}
