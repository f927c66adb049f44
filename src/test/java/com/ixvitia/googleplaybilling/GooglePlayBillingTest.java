/*
 * Checks GooglePlayBilling end to end. Each test seeds the static PlayStore, makes the
 * engine-facing calls and compares the CPP lines that ShadowGooglePlayBilling recorded with the
 * expected lines, in order. buy makes a purchase and discards what it printed, and handle then
 * works on the purchase already owned.
 */
package com.ixvitia.googleplaybilling;

import static com.android.billingclient.api.PlayStore.Outcome.PAID;
import static com.android.billingclient.api.PlayStore.Outcome.PENDING;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.PlayStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGooglePlayBilling.class, instrumentedPackages = "com.ixvitia.googleplaybilling")
public class GooglePlayBillingTest {
    /**
     * This aliases the shadow's static list, so clearing it here also clears what the shadow
     * records.
     */
    private final List<String> calls = ShadowGooglePlayBilling.calls;
    private Activity activity;
    private GooglePlayBilling billing;

    @Before
    public void setUp() {
        // PlayStore is static and outlives each test; clearing it also restarts the token counter,
        // so the first purchase in every test is token-1.
        PlayStore.clear();
        PlayStore.addProduct("gem", "inapp");
        PlayStore.addProduct("vip", "subs");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        billing = new GooglePlayBilling(activity);
        // Drops whatever building the instance recorded, so the assertions see only the test's own
        // calls.
        calls.clear();
    }

    /**
     * Buys with the given outcome, then discards the flow's output so that only later calls are
     * asserted.
     */
    private void buy(String productId, String productType, PlayStore.Outcome outcome) {
        PlayStore.setOutcome(outcome);
        billing.LaunchBillingFlow(productId, productType, false, false, false, "");
        calls.clear();
    }

    /**
     * Passes true as the fourth argument; the tests show that such a call works on the gem already
     * owned rather than buying again, and that it reports an error when none is owned.
     */
    private void handle(boolean consume) {
        billing.LaunchBillingFlow("gem", "inapp", false, true, consume, "");
    }

    @Test
    public void connectsOnCreationUntilDestroyed() {
        assertTrue(billing.IsBillingReady());
        billing.OnDestroy();
        assertFalse(billing.IsBillingReady());
    }

    @Test
    public void retriesAnUnreachableStoreEverySecondFifteenTimesThenReconnectsOnTheNextCall() {
        PlayStore.setReachable(false);
        // The instance from setUp has already connected, so a fresh one is built against the
        // unreachable store.
        billing = new GooglePlayBilling(activity);
        // Going by the test's name, retries come once a second up to fifteen times; after 14
        // seconds the query only meets the disconnected service, and the next second of idling
        // brings the reconnect error, matching the expected order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        billing.QueryPurchases("inapp");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PlayStore.setReachable(true);
        // With the store reachable again, this call reconnects; it adds no line to the expected
        // list and only restores readiness.
        billing.QueryPurchases("inapp");
        assertEquals(asList("BillingError 6 -1 Billing service is not connected.",
                "BillingError 6 -1 Billing Service Disconnected, attempting to reconnect."), calls);
        assertTrue(billing.IsBillingReady());
    }

    @Test
    public void tellsWhetherAFeatureIsSupported() {
        PlayStore.addFeature("subscriptions");
        assertTrue(billing.IsFeatureSupported("subscriptions"));
        assertFalse(billing.IsFeatureSupported("inAppMessaging"));
    }

    @Test
    public void queriesProductDetailsOfTheAskedTypeOnly() {
        billing.QueryProductDetails(new String[]{"vip"}, "subs");
        billing.QueryProductDetails(new String[]{"gem", "vip"}, "inapp");
        // Matching is on both id and type, so asking for gem and vip as inapp returns only gem.
        assertEquals(asList("QueryProductDetails vip subs", "QueryProductDetails gem inapp"), calls);
    }

    @Test
    public void answersProductDetailsAlreadyFetchedFromTheCache() {
        billing.QueryProductDetails(new String[]{"gem"}, "inapp");
        billing.OnDestroy();
        // After OnDestroy, BillingClient answers with no list, so an identical second line shows
        // the details came from the instance's cache.
        billing.QueryProductDetails(new String[]{"gem"}, "inapp");
        assertEquals(asList("QueryProductDetails gem inapp", "QueryProductDetails gem inapp"), calls);
    }

    @Test
    public void reportsNoProductsFound() {
        billing.QueryProductDetails(new String[]{"vip"}, "inapp");
        // vip exists only as subs, so the inapp query finds nothing; 4 is ITEM_UNAVAILABLE in
        // BillingClient's codes.
        assertEquals(asList("BillingError 1 4 No products found."), calls);
    }

    @Test
    public void launchesAPaidPurchaseFlow() {
        PlayStore.setOutcome(PAID);
        billing.LaunchBillingFlow("gem", "inapp", false, false, false, "");
        assertEquals(asList("LaunchBillingFlow [gem] token-1 state 1 unacknowledged false"), calls);
    }

    @Test
    public void reportsAnUnpaidPurchaseFlow() {
        billing.LaunchBillingFlow("gem", "inapp", false, false, false, "");
        // After setUp the outcome is unpaid, so the flow is cancelled and 1 matches USER_CANCELED.
        assertEquals(asList("BillingError 2 1 User canceled the purchase."), calls);
    }

    @Test
    public void acknowledgesThePurchaseItHandles() {
        buy("gem", "inapp", PAID);
        handle(false);
        billing.QueryPurchases("inapp");
        assertEquals(asList("LaunchBillingFlow [gem] token-1 state 1 acknowledged false",
                "QueryPurchases [gem] token-1 state 1 acknowledged"), calls);
    }

    @Test
    public void acknowledgesAndConsumesThePurchaseItHandlesWhenAskedTo() {
        buy("gem", "inapp", PAID);
        handle(true);
        billing.QueryPurchases("inapp");
        // Consuming removes the purchase from the owned map, so the later query lists no purchase.
        assertEquals(asList("LaunchBillingFlow [gem] token-1 state 1 acknowledged false", "QueryPurchases"), calls);
    }

    @Test
    public void handlesAnAlreadyAcknowledgedPurchaseAndResetsItByConsume() {
        buy("gem", "inapp", PAID);
        handle(false);
        calls.clear();
        // The second handle finds the purchase already acknowledged; the third is asked to
        // consume, so it reports the reset and consumes the purchase.
        handle(false);
        handle(true);
        billing.QueryPurchases("inapp");
        assertEquals(asList("LaunchBillingFlow [gem] token-1 state 1 acknowledged true",
                "LaunchBillingFlow [gem] token-1 state 1 acknowledged true",
                "BillingError 2 0 Purchase Acknowledge reset by consume", "QueryPurchases"), calls);
    }

    @Test
    public void handlesAPendingPurchaseWithoutAcknowledgingIt() {
        buy("gem", "inapp", PENDING);
        handle(false);
        assertEquals(asList("LaunchBillingFlow [gem] token-1 state 2 unacknowledged false"), calls);
    }

    @Test
    public void reportsAPurchaseToHandleThatNobodyOwns() {
        handle(false);
        assertEquals(asList("BillingError 2 -1 ProductId dont find in queryPurchaseList"), calls);
    }

    @Test
    public void checksForEachOwnedPurchaseOfTheType() {
        buy("gem", "inapp", PAID);
        // vip gets token-2 and is a subscription, so checking inapp purchases reports only gem.
        buy("vip", "subs", PAID);
        billing.CheckForPurchases("inapp");
        assertEquals(asList("CheckForPurchases [gem] token-1 state 1 unacknowledged"), calls);
    }

    @Test
    public void queriesOwnedPurchases() {
        buy("gem", "inapp", PAID);
        billing.QueryPurchases("inapp");
        assertEquals(asList("QueryPurchases [gem] token-1 state 1 unacknowledged"), calls);
    }

    @Test
    public void queriesThePurchaseHistory() {
        buy("gem", "inapp", PAID);
        // Consuming empties the owned map but not the history, so the record survives.
        handle(true);
        calls.clear();
        billing.QueryPurchaseHistory("inapp");
        assertEquals(asList("QueryPurchaseHistory [gem] token-1"), calls);
    }

    @Test
    public void acknowledgesASubscriptionWhoseStatusWasUpdatedBeforeShowingInAppMessages() {
        buy("vip", "subs", PAID);
        // Marks token-1 as status-updated; the store reports this once through a transactional
        // in-app message.
        PlayStore.setSubscriptionStatusUpdated("token-1");
        billing.ShowInAppMessages();
        billing.QueryPurchases("subs");
        assertEquals(asList("ShowInAppMessages", "QueryPurchases [vip] token-1 state 1 acknowledged"), calls);
    }

    @Test
    public void showsNoInAppMessagesWithoutAStatusUpdate() {
        billing.ShowInAppMessages();
        assertEquals(emptyList(), calls);
    }
}
