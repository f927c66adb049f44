/*
 * Replaces GooglePlayBilling's CPP natives under Robolectric with static methods, each of which
 * turns a result into one text line in the shared calls list so that tests compare plain strings.
 * Product lists print through toString, as [gem]. An empty array leaves only the call's name, as
 * in QueryPurchases after a consume.
 */
package com.ixvitia.googleplaybilling;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

// Plays the game engine's native library: each CPP* call is kept, with what it carries, as a line in calls.
@Implements(GooglePlayBilling.class)
public class ShadowGooglePlayBilling {
    /**
     * This list is static and never cleared here, so each test or report must clear it or it will
     * see earlier lines.
     */
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static void CPPBillingError(int errorType, int errorCode, String debugMessage) {
        calls.add("BillingError " + errorType + " " + errorCode + " " + debugMessage);
    }

    @Implementation
    protected static void CPPQueryProductDetails(ProductDetails[] detailsArray) {
        // Each detail adds its id and type, for example QueryProductDetails gem inapp.
        StringBuilder call = new StringBuilder("QueryProductDetails");
        for (ProductDetails details : detailsArray) {
            call.append(" ").append(details.getProductId()).append(" ").append(details.getProductType());
        }
        calls.add(call.toString());
    }

    @Implementation
    protected static void CPPQueryPurchases(Purchase[] purchasesArray) {
        StringBuilder call = new StringBuilder("QueryPurchases");
        for (Purchase purchase : purchasesArray) {
            call.append(" ").append(describe(purchase));
        }
        calls.add(call.toString());
    }

    @Implementation
    protected static void CPPLaunchBillingFlow(Purchase purchase, boolean autoConsume) {
        // The flag follows the purchase, for example LaunchBillingFlow [gem] token-1 state 1
        // acknowledged false.
        calls.add("LaunchBillingFlow " + describe(purchase) + " " + autoConsume);
    }

    @Implementation
    protected static void CPPCheckForPurchases(Purchase purchase) {
        calls.add("CheckForPurchases " + describe(purchase));
    }

    @Implementation
    protected static void CPPShowInAppMessages() {
        calls.add("ShowInAppMessages");
    }

    @Implementation
    protected static void CPPQueryPurchaseHistory(PurchaseHistoryRecord[] purchaseHistoryRecords) {
        StringBuilder call = new StringBuilder("QueryPurchaseHistory");
        for (PurchaseHistoryRecord record : purchaseHistoryRecords) {
            // Records carry no state or acknowledgement, so only the products and the token are
            // printed, for example [gem] token-1.
            call.append(" ").append(record.getProducts()).append(" ").append(record.getPurchaseToken());
        }
        calls.add(call.toString());
    }

    // The products, token, state (1 purchased, 2 pending) and acknowledgement of a purchase.
    private static String describe(Purchase purchase) {
        return purchase.getProducts() + " " + purchase.getPurchaseToken() + " state " + purchase.getPurchaseState()
                + (purchase.isAcknowledged() ? " acknowledged" : " unacknowledged");
    }
}
