/*
 * Runs one GooglePlayBilling instance through the engine's calls in a fixed order against a
 * PlayStore seeded with one in-app and one subscription product. No assertions are made, so the
 * printed lines are read by eye. Each step is followed by report, which empties the shared list so
 * every group of lines belongs to the call just made.
 */
package com.ixvitia.googleplaybilling;

import android.app.Activity;

import com.android.billingclient.api.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Plays the game engine's part: creates GooglePlayBilling on its Activity, makes the engine's calls and
// prints each result that comes back through the CPP* natives. Run: mvn -q test -Dtest=EngineExample
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGooglePlayBilling.class, instrumentedPackages = "com.ixvitia.googleplaybilling")
public class EngineExample {
    @Test
    public void playTheEngine() {
        // The catalogue must hold the products before they are queried; PlayStore.clear is not
        // called, so this relies on the store's starting state.
        PlayStore.addProduct("gems_100", "inapp");
        PlayStore.addProduct("vip_monthly", "subs");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GooglePlayBilling billing = new GooglePlayBilling(activity);

        // Both ids are asked as inapp, and BillingClient matches on both id and type, so only
        // gems_100 should come back.
        billing.QueryProductDetails(new String[]{"gems_100", "vip_monthly"}, "inapp");
        report("QueryProductDetails({gems_100, vip_monthly}, inapp)");
        billing.QueryProductDetails(new String[]{"vip_monthly"}, "subs");
        report("QueryProductDetails({vip_monthly}, subs)");
        report("IsFeatureSupported(subscriptions) = " + billing.IsFeatureSupported("subscriptions"));
        // PlayStore starts with the unpaid outcome and nothing here changes it, so this flow
        // should report the user cancelling.
        billing.LaunchBillingFlow("gems_100", "inapp", false, false, true, "");
        report("LaunchBillingFlow(gems_100, inapp)");
        billing.LaunchBillingFlow("vip_monthly", "subs", false, true, false, "");
        report("LaunchBillingFlow(vip_monthly, subs, onlyHandlePurchase)");
        billing.CheckForPurchases("inapp");
        report("CheckForPurchases(inapp)");
        billing.QueryPurchases("inapp");
        report("QueryPurchases(inapp)");
        billing.QueryPurchaseHistory("inapp");
        report("QueryPurchaseHistory(inapp)");
        billing.ShowInAppMessages();
        report("ShowInAppMessages()");
        report("IsBillingReady() = " + billing.IsBillingReady());
        billing.OnDestroy();
        report("OnDestroy(), then IsBillingReady() = " + billing.IsBillingReady());
    }

    /**
     * Clearing after printing keeps each group of results under the call that produced them.
     */
    private static void report(String call) {
        System.out.println(call);
        for (String result : ShadowGooglePlayBilling.calls) {
            System.out.println("    -> CPP" + result);
        }
        ShadowGooglePlayBilling.calls.clear();
    }
}
