/*
 * Connects the Play Billing client to native code. Public methods check the connection, start
 * asynchronous billing requests and report each result through the static native CPP* callbacks.
 * The first argument to CPPBillingError names the operation: 1 product details, 2 purchase flow, 3
 * purchase check, 4 history, 5 in-app messages, 6 purchase query. The constructor builds the
 * client and starts connecting. While the status is DISCONNECTED, each public request restarts the
 * connection and reports an error instead of running. Successful purchase queries refill a shared
 * product-id map, which LaunchBillingFlow reads in its handle-only mode, and product details are
 * cached by id across calls.
 */
package com.ixvitia.googleplaybilling;

import android.app.Activity;
import android.os.Handler;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePlayBilling {

    /**
     * Implemented natively. errorCode is a BillingResponseCode when a billing result exists, or -1
     * for conditions detected in this class, such as a lost connection or an unknown product id.
     */
    public static native void CPPBillingError  (int errorType, int errorCode, String debugMessage);
    public static native void CPPQueryProductDetails(ProductDetails[] detailsArray);
    public static native void CPPQueryPurchases(Purchase[] purchasesArray);
    /**
     * Receives every purchase update, plus purchases handled by LaunchBillingFlow. autoConsume is
     * true only for an already acknowledged purchase, or a pending one that reports itself
     * acknowledged.
     */
    public static native void CPPLaunchBillingFlow(Purchase purchase, boolean autoConsume);
    public static native void CPPCheckForPurchases(Purchase purchase);
    public static native void CPPShowInAppMessages();
    public static native void CPPQueryPurchaseHistory(PurchaseHistoryRecord[] purchaseHistoryRecords);

    private final Activity mGameActivity;
    /**
     * Product details keyed by product id. Entries are only added when absent, never replaced or
     * removed, so the first details fetched for an id stay in use.
     */
    private final HashMap<String, ProductDetails> mProductDetailsCache = new HashMap<>();
    /**
     * Tokens of purchases this class has acknowledged, consumed or reported as handled.
     */
    private final List<String> mPurchaseTokens = new ArrayList<>();
    private final BillingClient mBillingClient;

    /**
     * With the one-second delay in ConnectBillingClient, this allows about fifteen seconds of
     * reconnect attempts after a disconnect.
     */
    private final int MAX_RETRIES = 15;
    /**
     * Counts reconnect attempts. It is reset only when the limit is reached.
     */
    private int mRetryCount = 0;

    /**
     * Set by LaunchBillingFlow and copied by handlePurchase when it starts, to choose between
     * acknowledging only and also consuming.
     */
    private boolean consuming = false;
    /**
     * Holds the onlyHandlePurchase flag from the latest LaunchBillingFlow call.
     */
    private boolean onlyHandle = false;

    /**
     * Last purchase delivered by the update listener. A handle-only LaunchBillingFlow prefers it
     * over the map, and handlePurchase resets it to null.
     */
    private Purchase mUpdatedPurchase = null;
    /**
     * First product id to purchase. Each successful purchase query clears and refills it, so it
     * holds only the product type queried last. For example, querying INAPP and then SUBS leaves
     * only subscription purchases here.
     */
    private Map<String, Purchase> mPurchasesByProductId = new HashMap<>();

    /**
     * Public methods refuse to run only in DISCONNECTED, so requests made while CONNECTING still
     * reach the client.
     */
    private ConnectionStatus mStatus = ConnectionStatus.DISCONNECTED;

    /**
     * Builds the client with the update listener and starts connecting at once, so the object is
     * usable only after setup finishes asynchronously.
     */
    public GooglePlayBilling(Activity gameActivity) {
        mGameActivity = gameActivity;

        // Purchase handler
        PurchaseHandler purchaseHandler = new PurchaseHandler() {
            @Override
            public void onPurchaseFailed(BillingResult billingResult) {
                // Update failures use error type 2, the same as LaunchBillingFlow, because they
                // finish a purchase flow.
                CPPBillingError(2, billingResult.getResponseCode(), billingResult.getDebugMessage());
            }

            @Override
            public void onPurchaseHandled(Purchase purchase, boolean autoConsume) {
                CPPLaunchBillingFlow(purchase, autoConsume);
            }

            @Override
            public void onPurchaseHandled(Purchase purchase) {
                CPPLaunchBillingFlow(purchase, false);
            }
        };

        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // Each successful purchase goes to native code with autoConsume false. The last
                // one is kept so that a later handle-only LaunchBillingFlow can acknowledge or
                // consume it.
                if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        mUpdatedPurchase = purchase;
                        CPPLaunchBillingFlow(mUpdatedPurchase, false);
                    }
                } else {
                    // Failure produces one error per purchase in the list, or a single error when
                    // the list is null or empty. For example, a failed result with a null list
                    // gives exactly one CPPBillingError(2, code, message).
                    if (purchases != null && purchases.size() > 0){
                        for (Purchase purchase : purchases) {
                            purchaseHandler.onPurchaseFailed(billingResult);
                        }
                    }else {
                        purchaseHandler.onPurchaseFailed(billingResult);
                    }
                }
            }
        };
        // enablePendingPurchases lets PENDING purchases reach the listener and the PENDING branch
        // of handlePurchase.
        mBillingClient = BillingClient.newBuilder(gameActivity) .setListener(purchasesUpdatedListener) .enablePendingPurchases() .build();
        // Status is CONNECTING until onBillingSetupFinished reports OK.
        ConnectBillingClient();
    }

    /**
     * featureType is one of the client's feature-type strings. Any response other than OK,
     * including errors, counts as unsupported.
     */
    public boolean IsFeatureSupported(String  featureType){
       return  BillingResponseCode.OK == mBillingClient.isFeatureSupported(featureType).getResponseCode();
    }

    public void ShowInAppMessages(){
        // Starts a reconnect and reports error type 5 with code -1 instead of waiting. The caller
        // must try again after the connection is back.
        if(mStatus == ConnectionStatus.DISCONNECTED){
            ConnectBillingClient();
            CPPBillingError(5, -1, "Billing Service Disconnected, attempting to reconnect.");
            return;
        }

        InAppMessageParams inAppMessageParams = InAppMessageParams .newBuilder()
                .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                .build();
        // Only transactional messages are requested. Any response other than
        // SUBSCRIPTION_STATUS_UPDATED ends without any native callback.
        mBillingClient.showInAppMessages(mGameActivity, inAppMessageParams,new InAppMessageResponseListener() {

            @Override
            public void onInAppMessageResponse(InAppMessageResult inAppMessageResult) {
                if (inAppMessageResult.getResponseCode() == InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED){
                    // Acknowledge the purchase whose subscription status was updated
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(inAppMessageResult.getPurchaseToken())
                            .build();
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                                // Each token is recorded once, even if the same subscription
                                // update is acknowledged repeatedly.
                                if (!mPurchaseTokens.contains(inAppMessageResult.getPurchaseToken())) {
                                    mPurchaseTokens.add(inAppMessageResult.getPurchaseToken());
                                }
                                // Native code is told only after the acknowledgement succeeds.
                                CPPShowInAppMessages();
                            } else {
                                CPPBillingError(5, billingResult.getResponseCode(), billingResult.getDebugMessage());
                            }
                        }
                    });
                }

            }
        });
    }

    /**
     * Reports with error type 4. The whole history arrives as one array, or an error is sent
     * instead.
     */
    public void QueryPurchaseHistory(String productType) {
        if(mStatus == ConnectionStatus.DISCONNECTED){
            ConnectBillingClient();
            CPPBillingError(4, -1, "Billing Service Disconnected, attempting to reconnect.");
            return;
        }

        PurchaseHistoryResponseListener purchaseHistoryResponseListener = new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords) {
                // A null list counts as a failure even when the response code is OK.
                if(billingResult.getResponseCode() == BillingResponseCode.OK && purchaseHistoryRecords != null){
                    CPPQueryPurchaseHistory(purchaseHistoryRecords.toArray(new PurchaseHistoryRecord[purchaseHistoryRecords.size()]));
                }else {
                    CPPBillingError(4, billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            }
        };
        QueryPurchaseHistoryParams queryPurchaseHistoryParams =
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(productType)
                        .build();

        mBillingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, purchaseHistoryResponseListener);

    }

    /**
     * Chooses an action from the purchase state and acknowledged flag. Every branch ends in a
     * handler callback or CPPBillingError, and most of them run asynchronously.
     */
    private void handlePurchase(Purchase purchase, PurchaseHandler purchaseHandler, String productType) {
        // The copy keeps the consume choice fixed for the callbacks below, even if a later
        // LaunchBillingFlow changes the consuming field first.
        final boolean consume = consuming;

        // An unacknowledged purchase is acknowledged first. Purchases of productType are then
        // queried again to get the updated Purchase object before it is reported or consumed.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        // This re-query refills the shared map, replacing whatever an earlier
                        // QueryPurchases or CheckForPurchases stored.
                        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType) .build(), new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                if (billingResult.getResponseCode() == BillingResponseCode.OK && list != null) {
                                    mPurchasesByProductId.clear();
                                    for (Purchase purchase : list) {
                                        List<String> products = purchase.getProducts();
                                        if (!products.isEmpty()) {
                                            mPurchasesByProductId.put(products.get(0), purchase);
                                        }
                                    }
                                    // The fresh purchase is matched by the first product id of the
                                    // original purchase, the same key used to fill the map.
                                    String productId = purchase.getProducts().get(0);

                                    Purchase ownedPurchase =  mPurchasesByProductId.get(productId);

                                    // Without consume, native code receives the acknowledged
                                    // purchase with autoConsume false.
                                    if(!consume){
                                        mPurchaseTokens.add(ownedPurchase.getPurchaseToken());
                                        purchaseHandler.onPurchaseHandled(ownedPurchase,false);
                                    }else {
                                        // With consume, the token is recorded and the purchase
                                        // reported only after consumeAsync succeeds. A failed
                                        // consume goes to onPurchaseFailed instead.
                                        ConsumeParams consumeParams =  ConsumeParams.newBuilder()
                                                .setPurchaseToken(ownedPurchase.getPurchaseToken())
                                                .build();
                                        mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                            @Override
                                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                                                    mPurchaseTokens.add(ownedPurchase.getPurchaseToken());
                                                    purchaseHandler.onPurchaseHandled(ownedPurchase,false);
                                                } else {
                                                    purchaseHandler.onPurchaseFailed(billingResult);
                                                }

                                            }
                                        });

                                    }

                                } else {
                                    purchaseHandler.onPurchaseFailed(billingResult);
                                }

                            }
                        });


                    } else {
                        purchaseHandler.onPurchaseFailed(billingResult);
                    }
                }
            });

        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // A pending purchase is reported unchanged, with its acknowledged flag passed as
            // autoConsume.
            purchaseHandler.onPurchaseHandled(purchase,purchase.isAcknowledged());
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged()) {
            // An acknowledged purchase is reported first with autoConsume true. If consume was
            // requested, consumption follows, and its success arrives as a CPPBillingError with
            // code OK, while its failure sends nothing.
            mPurchaseTokens.add(purchase.getPurchaseToken());
            purchaseHandler.onPurchaseHandled(purchase,true);

            if(consume){
                ConsumeParams consumeParams =  ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            CPPBillingError(2, BillingResponseCode.OK, "Purchase Acknowledge reset by consume");
                        }

                    }
                });
            }

        } else {
            // Any other state is reported with code -1.
            CPPBillingError(2, -1, "HZHZ");
        }


        // This runs synchronously, before any of the callbacks above, so the next handle-only call
        // falls back to the map unless a new update arrives.
        mUpdatedPurchase = null;
    }

    /**
     * Reports with error type 1. Found details come back as one array in the order of
     * productItems.
     */
    public void QueryProductDetails(String[] productItems, String productType) {
        if(mStatus == ConnectionStatus.DISCONNECTED){
            ConnectBillingClient();
            CPPBillingError(1, -1, "Billing Service Disconnected, attempting to reconnect.");
            return;
        }

        ProductDetailsHandler productDetailsHandler = new ProductDetailsHandler() {
            @Override
            public void onFailed(BillingResult billingResult) {
                CPPBillingError(1, billingResult.getResponseCode(), billingResult.getDebugMessage());
            }

            @Override
            public void onRetrieved(ProductDetails[] productDetails) {
                CPPQueryProductDetails(productDetails);
            }
        };

        FetchProductDetails(productItems, productType, productDetailsHandler);
    }



    /**
     * Requests only ids missing from the cache. For items {a, b} with a cached, only b is
     * requested, and CacheProductDetails then returns both.
     */
    private void FetchProductDetails(String[] productItems, String productType, ProductDetailsHandler productDetailsHandler) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String item : productItems) {
            if (!mProductDetailsCache.containsKey(item)) {
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(item).setProductType(productType).build());
            }
        }

        // When every id is cached, the handler is called synchronously with no network request.
        if (productList.isEmpty()) {
            productDetailsHandler.onRetrieved(CacheProductDetails(productItems, productType, new ArrayList<>()));
            return;
        }

        QueryProductDetailsParams productDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        mBillingClient.queryProductDetailsAsync(productDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK && productDetailsList != null) {
                    // The response is merged into the cache, and the result is rebuilt from the
                    // cache in request order.
                    ProductDetails[] productDetails = CacheProductDetails(productItems, productType, productDetailsList);

                    // An empty result after filtering is turned into a synthetic ITEM_UNAVAILABLE
                    // failure.
                    if (productDetails.length > 0) {
                        productDetailsHandler.onRetrieved(productDetails);
                    } else {
                        productDetailsHandler.onFailed(BillingResult.newBuilder().setResponseCode(BillingResponseCode.ITEM_UNAVAILABLE).setDebugMessage("No products found.").build());
                    }
                } else {
                    productDetailsHandler.onFailed(billingResult);
                }
            }
        });
    }

    /**
     * Adds new details without overwriting cached ones. It then collects, in the order of items,
     * each cached entry whose type equals productType, dropping missing ids. For items {a, b} with
     * a cached as inapp and b as subs, a query for inapp returns [a].
     */
    private ProductDetails[] CacheProductDetails(String[] items, String productType, List<ProductDetails> detailsList) {
        for (ProductDetails details : detailsList) {
            String detailsProductID = details.getProductId();
            if (!mProductDetailsCache.containsKey(detailsProductID)) {
                mProductDetailsCache.put(detailsProductID, details);
            }
        }

        List<ProductDetails> cachedProductDetails = new ArrayList<>();
        for (String item : items) {
            if (mProductDetailsCache.containsKey(item) && mProductDetailsCache.get(item).getProductType().equals(productType)) {
                cachedProductDetails.add(mProductDetailsCache.get(item));
            }
        }

        return cachedProductDetails.toArray(new ProductDetails[cachedProductDetails.size()]);
    }


    /**
     * Reports with error type 3. Each owned purchase is sent separately through
     * CPPCheckForPurchases.
     */
    public void CheckForPurchases(String productType) {
        if(mStatus == ConnectionStatus.DISCONNECTED){
            ConnectBillingClient();
            CPPBillingError(3, -1, "Billing Service Disconnected, attempting to reconnect.");
            return;
        }

        // Only the one-argument onPurchaseHandled is used here, so purchases go to
        // CPPCheckForPurchases rather than CPPLaunchBillingFlow.
        PurchaseHandler purchaseHandler = new PurchaseHandler() {
            @Override
            public void onPurchaseFailed(BillingResult billingResult) {
                CPPBillingError(3, billingResult.getResponseCode(), billingResult.getDebugMessage());
            }

            @Override
            public void onPurchaseHandled(Purchase purchase, boolean autoConsume) {
                CPPLaunchBillingFlow(purchase, autoConsume);
            }

            @Override
            public void onPurchaseHandled(Purchase purchase) {
                CPPCheckForPurchases(purchase);
            }
        };

        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                // Refills the shared map and reports purchases one by one. An empty list produces
                // no callback at all.
                if (billingResult.getResponseCode() == BillingResponseCode.OK && list != null) {
                    mPurchasesByProductId.clear();
                    for (Purchase purchase : list) {
                        List<String> products = purchase.getProducts();
                        if (!products.isEmpty()) {
                            mPurchasesByProductId.put(products.get(0), purchase);
                        }

                        purchaseHandler.onPurchaseHandled(purchase);
                    }
                } else {
                    // On failure, each pending purchase produces its own BILLING_UNAVAILABLE
                    // error, and other purchases repeat the service's result.
                    if (list != null && list.size() > 0){
                        for (Purchase purchase : list) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                purchaseHandler.onPurchaseFailed(BillingResult.newBuilder().setResponseCode(BillingResponseCode.BILLING_UNAVAILABLE).setDebugMessage("Purchase is still being processed.").build());
                            } else {
                                purchaseHandler.onPurchaseFailed(billingResult);
                            }
                        }
                    }else {
                        purchaseHandler.onPurchaseFailed(billingResult);
                    }
                }
            }
        };

        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(productType).build(), purchasesResponseListener);
    }


    /**
     * Reports with error type 6. The whole list goes to native code as one array, which may be
     * empty.
     */
    public void QueryPurchases(String productType) {
        if(mStatus == ConnectionStatus.DISCONNECTED){
            ConnectBillingClient();
            CPPBillingError(6, -1, "Billing Service Disconnected, attempting to reconnect.");
            return;
        }

        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK && list != null) {
                    mPurchasesByProductId.clear();
                    for (Purchase purchase : list) {
                        List<String> products = purchase.getProducts();
                        if (!products.isEmpty()) {
                            mPurchasesByProductId.put(products.get(0), purchase);
                        }
                    }
                    // The map is refilled before native code is called, so a handle-only
                    // LaunchBillingFlow issued from that callback can find these purchases.
                    CPPQueryPurchases(list.toArray(new Purchase[list.size()]));
                } else {
                    CPPBillingError(6, billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            }
        };

        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(productType).build(), purchasesResponseListener);
    }

    /**
     * Asks the client directly rather than reading mStatus, so the two can disagree during
     * reconnects.
     */
    public boolean IsBillingReady() {
        return mBillingClient.isReady();
    }

    /**
     * Either acknowledges or consumes an existing purchase (onlyHandlePurchase), or fetches
     * product details and opens the Play purchase screen. Errors use type 2.
     */
    public void LaunchBillingFlow(String productID, String productType, boolean isOfferPersonalised, boolean onlyHandlePurchase, boolean consume, String offerToken) {
        if(mStatus == ConnectionStatus.DISCONNECTED){
            ConnectBillingClient();
            CPPBillingError(2, -1, "Billing Service Disconnected, attempting to reconnect.");
            return;
        }

        // Stored in fields because handlePurchase reads the consume choice from consuming instead
        // of taking a parameter.
        consuming = consume;
        onlyHandle = onlyHandlePurchase;

        PurchaseHandler purchaseHandler = new PurchaseHandler() {
            @Override
            public void onPurchaseFailed(BillingResult billingResult) {
                CPPBillingError(2, billingResult.getResponseCode(), billingResult.getDebugMessage());
            }


            @Override
            public void onPurchaseHandled(Purchase purchase, boolean autoConsume) {
                CPPLaunchBillingFlow(purchase, autoConsume);
            }

            @Override
            public void onPurchaseHandled(Purchase purchase) {
                CPPLaunchBillingFlow(purchase, false);
            }
        };

        // Handle-only mode needs either a purchase delivered by the update listener or a recent
        // purchase query of this product type that filled the map.
        if (onlyHandlePurchase) {
            Purchase purchase = mUpdatedPurchase;
            if(mUpdatedPurchase == null){
                purchase =  mPurchasesByProductId.get(productID) ;
            }

            if (purchase != null) {
                handlePurchase(purchase, purchaseHandler,productType);
            } else {
                CPPBillingError(2, -1 , "ProductId dont find in queryPurchaseList" );
            }
        } else {
            // Purchase mode reuses cached product details when it can. The outcome of the purchase
            // arrives later through the update listener, not here.
            ProductDetailsHandler productDetailsHandler = new ProductDetailsHandler() {
                @Override
                public void onFailed(BillingResult billingResult) {
                    CPPBillingError(2, billingResult.getResponseCode(), billingResult.getDebugMessage());
                }

                @Override
                public void onRetrieved(ProductDetails[] productDetails) {
                    // Only one id was requested, so the first entry is that product.
                    ProductDetails details = productDetails[0];

                    // The single product is paired with offerToken, which selects the offer to
                    // buy, and the personalised-price flag is passed through.
                    BillingFlowParams billingParams = BillingFlowParams.newBuilder().
                            setProductDetailsParamsList(new ArrayList<>(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(details)
                                    .setOfferToken(offerToken)
                                    .build()))).
                            setIsOfferPersonalized(isOfferPersonalised).
                            build();

                    // The result only tells whether the purchase screen could be shown.
                    BillingResult billingResult = mBillingClient.launchBillingFlow(mGameActivity, billingParams);

                    if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                        CPPBillingError(2, billingResult.getResponseCode(), billingResult.getDebugMessage());
                    }

                }
            };
            FetchProductDetails(new String[]{productID}, productType, productDetailsHandler);

        }

    }

    /**
     * Sets CONNECTING, then asks the client to connect. On each disconnect it schedules another
     * attempt.
     */
    private void ConnectBillingClient() {
        mStatus = ConnectionStatus.CONNECTING;
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Each disconnect posts a retry one second later on a Handler for the calling
                // thread's looper. After fifteen retries the status becomes DISCONNECTED and the
                // counter resets, so the next public call starts a new series.
                if (mRetryCount < MAX_RETRIES) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ConnectBillingClient();
                        }
                    }, 1000);
                    mRetryCount++;
                } else {
                    mStatus = ConnectionStatus.DISCONNECTED;
                    mRetryCount = 0;
                }
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup sets CONNECTED. Other setup results leave CONNECTING, so public
                // methods still send requests.
                if (billingResult.getResponseCode() ==  BillingResponseCode.OK) {
                    mStatus = ConnectionStatus.CONNECTED;
                }
            }
        });
    }

    /**
     * Ends the client connection without changing mStatus.
     */
    public void OnDestroy() {
        mBillingClient.endConnection();
    }



}
