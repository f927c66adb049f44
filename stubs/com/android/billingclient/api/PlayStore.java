// Stand-in for the Play Store behind the Google Play Billing Library stand-in (see README.md): what it
// holds is all that BillingClient answers from. A caller fills the catalogue and the supported features;
// a purchase flow ends unpaid unless a test's own call sets another outcome.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlayStore {
    public enum Outcome { UNPAID, PAID, PENDING }

    static final List<ProductDetails> catalogue = new ArrayList<>();
    static final Set<String> features = new HashSet<>();
    static final Map<String, Purchase> owned = new LinkedHashMap<>();
    static final List<Purchase> history = new ArrayList<>();
    static boolean reachable = true;
    static Outcome outcome = Outcome.UNPAID;
    static String statusUpdatedToken;
    private static int lastToken;

    private PlayStore() {
    }

    public static void addProduct(String productId, String productType) {
        catalogue.add(new ProductDetails(productId, productType));
    }

    public static void addFeature(String feature) {
        features.add(feature);
    }

    public static void setReachable(boolean isReachable) {
        reachable = isReachable;
    }

    public static void setOutcome(Outcome purchaseOutcome) {
        outcome = purchaseOutcome;
    }

    public static void setSubscriptionStatusUpdated(String purchaseToken) {
        statusUpdatedToken = purchaseToken;
    }

    public static void clear() {
        catalogue.clear();
        features.clear();
        owned.clear();
        history.clear();
        reachable = true;
        outcome = Outcome.UNPAID;
        statusUpdatedToken = null;
        lastToken = 0;
    }

    static String newToken() {
        return "token-" + ++lastToken;
    }
}
