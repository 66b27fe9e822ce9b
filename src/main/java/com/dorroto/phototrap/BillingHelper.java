/*
 * Wraps a Google Play Billing client for one app, keeping purchase state in default
 * SharedPreferences and telling the rest of the app about changes through local broadcasts
 * ("purchase", "nopurchase", "skuDetailsQueryed", "failed"). Each public operation opens its own
 * connection with startConnection and does its work only in the setup callback, so callers never
 * need to connect first. querySkuDetails caches product details and stores ids and prices in
 * preferences. launchPurchase only routes the SKU to an activity. Purchase results arrive in the
 * constructor's listener, while restorePurchases rebuilds the same flags from the store's current
 * purchases.
 */
package com.dorroto.phototrap;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import toast.MessageToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingHelper {

    /**
     * Used for preference access, local broadcasts, toasts and starting activities, so it must
     * outlive the asynchronous billing callbacks.
     */
    Context context;
    /**
     * Created once in the constructor. It is reconnected through startConnection at the start of
     * each query or launch.
     */
    public com.android.billingclient.api.BillingClient billingClient;
    /**
     * Keyed by SKU id. Both maps are replaced on every querySkuDetails call and filled later from
     * async callbacks, so they may still be empty right after the call returns.
     */
    Map<String, SkuDetails> inAppSkuDetails;
    Map<String, SkuDetails> subsSkuDetails;

    public static BillingHelper instance;

    /**
     * Builds the client with pending purchases enabled and attaches the listener that receives the
     * outcome of every purchase flow.
     */
    public BillingHelper(Context context) {
        this.context = context;
        billingClient = com.android.billingclient.api.BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                        // Response code 0 is BillingResponseCode.OK. Errors, user cancellation and
                        // a null list fall through and leave every preference unchanged.
                        if (billingResult.getResponseCode() == 0 && list != null) {

                            // An OK result with an empty list is treated as "no purchase" in the
                            // else branch below.
                            if (list.size()>0) {
                                // One listener is shared by all acknowledgements in this batch,
                                // and its result is ignored.
                                AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                        // The acknowledgement result is not used.
                                        billingResult.getResponseCode();
                                    }
                                };
                                for (Purchase purchase : list) {
                                    // State 1 is PurchaseState.PURCHASED. Any other state, such as
                                    // pending, only sets showManageSubs to true and writes no paid
                                    // flags.
                                    if (purchase.getPurchaseState() == 1) {

                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notpaid", false).apply();
                                        // Only the first SKU of a purchase is recorded. With
                                        // several purchased items, the last one in the list wins.
                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("purchasedProductId", purchase.getSkus().get(0)).apply();
                                        // The manage-subscriptions option is hidden for one-time
                                        // products. For example, "subs_monthly" stores true, while
                                        // a SKU like "lifetime" stores false.
                                        if (!purchase.getSkus().get(0).startsWith("subs"))
                                            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showManageSubs", false).apply();
                                        else
                                            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showManageSubs", true).apply();
                                        // Sent after the preference writes, so receivers that read
                                        // the flags see the new values; apply updates the
                                        // in-memory copy at once.
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("purchase"));

                                        // Play Billing expects purchases to be acknowledged.
                                        // Purchases that are already acknowledged are skipped, so
                                        // repeated updates do not acknowledge twice.
                                        if (!purchase.isAcknowledged()) {
                                            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                                        }
                                    } else
                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showManageSubs", true).apply();
                                }
                            }

                            else{
                                // The OK-with-empty-list case marks the user unpaid and shows the
                                // manage option before notifying receivers.
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notpaid", true).apply();
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showManageSubs", true).apply();

                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("nopurchase"));
                            }

                        }
                    }
                })
                .build();
    }

    /**
     * Runs two independent async queries, in-app first and then subscription, each for a single
     * SKU. Only the subscription callback broadcasts a result: "skuDetailsQueryed" on success, or
     * "failed". An in-app failure just shows a toast.
     */
    void querySkuDetails(String inAppSku,String subsSku) {
        inAppSkuDetails = new HashMap<>();
        subsSkuDetails = new HashMap<>();
        // The maps are reset before this check, so callers always see empty maps even when no
        // client exists.
        if (billingClient == null) return;

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    // The BillingClient is ready.

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    // Holds exactly one SKU per query. The same list and builder are refilled for
                    // the subscription query below.
                    List<String> skuList = new ArrayList<>();
                    skuList.add(inAppSku);
                    params.setSkusList(skuList).setType("inapp");


                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                            if (billingResult.getResponseCode() == 0) {
                                // Every returned detail is cached. The preference keys keep only
                                // the last one, which with a single requested SKU is that SKU's id
                                // and formatted price.
                                for(SkuDetails details : list){
                                    inAppSkuDetails.put(details.getSku(), details);
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("inappProductId", details.getSku()).apply();
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("inappprice", details.getPrice()).apply();
                                }
                            }
                            else{
                                // This path gives no broadcast, so receivers waiting for
                                // "skuDetailsQueryed" depend only on the subscription query.
                                MessageToast.makeText(context,"Can't connect to Google billing").show();
                            }
                        }
                    });

                    // Switches the shared list to the subscription SKU and the type to "subs" for
                    // the second request.
                    skuList.clear();
                    skuList.add(subsSku);
                    params.setSkusList(skuList).setType("subs");
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                            // An empty result counts as failure here. The in-app callback accepts
                            // it silently.
                            if (billingResult.getResponseCode() == 0 && list.size() > 0) {
                                for(SkuDetails details : list){
                                    subsSkuDetails.put(details.getSku(), details);
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("subsProductId", details.getSku()).apply();
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("subsprice", details.getPrice()).apply();
                                }
                                // Fired from the subscription callback alone. The in-app query
                                // completes on its own schedule, so in-app prices may not be
                                // stored yet when this arrives.
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("skuDetailsQueryed"));
                            }
                            else
                                 LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("failed"));

                        }
                    });
                } else
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("failed"));
            }

            // A dropped connection is ignored with no retry. The next call to any method
            // reconnects.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Does not open the billing flow itself. Once the connection is ready, it starts an activity
     * with action "launchPurchase" and the SKU in the "type" extra, choosing Console when the SKU
     * contains "console" (e.g. "subs_console_year") and MainActivity otherwise.
     */
    void launchPurchase(String sku) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    // The BillingClient is ready.

                    if(sku.contains("console")) {
                        Intent intent = new Intent(context, Console.class);
                        intent.setAction("launchPurchase");
                        intent.putExtra("type", sku);
                        // NEW_TASK lets the helper start an activity from a non-activity context.
                        // SINGLE_TOP hands the intent to an existing top instance through
                        // onNewIntent instead of stacking a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(intent);
                    }else{
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.setAction("launchPurchase");
                        intent.putExtra("type", sku);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(intent);
                    }
                } else {
                    // On setup failure nothing is broadcast, so the caller gets no signal beyond
                    // this log line.
                    Log.d("9999 billing", "purchase error: " + billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }


    /**
     * Rebuilds paid flags from the store: it queries subscriptions, then in-app purchases inside
     * that callback, merges both lists and sends either "purchase" or "nopurchase". A setup
     * failure sends "failed".
     */
    public void restorePurchases() {

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    // Query subscriptions first, then in-app purchases, and evaluate both together.
                    billingClient.queryPurchasesAsync("subs",
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> subsPurchases) {
                                    // Nested inside the subscription callback so that both lists
                                    // are available together when evaluated.
                                    billingClient.queryPurchasesAsync("inapp",
                                            new PurchasesResponseListener() {
                                                @Override
                                                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                                                    // In-app results are appended into the subscription
                                                    // list, so a single loop covers both kinds.
                                                    if (list != null)
                                                        for (Purchase purchase : list) {
                                                            subsPurchases.add(purchase);
                                                        }

                                                    // Set by any purchased item, in-app or subscription.
                                                    // A purchased SKU that does not start with "subs"
                                                    // still makes this true, but it writes no
                                                    // per-product keys.
                                                    boolean purchased = false;
                                                    for (Purchase purchase : subsPurchases) {
                                                        if (purchase.getPurchaseState() == 1) {
                                                            purchased = true;

                                                            // Subscriptions are split by the "console"
                                                            // substring. "subs_console_year" updates the Console
                                                            // keys, while "subs_year" updates the main keys.
                                                            if (purchase.getSkus().get(0).startsWith("subs")) {
                                                                if (purchase.getSkus().get(0).contains("console")) {
                                                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showManageSubsConsole", true).apply();
                                                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notpaidconsole", false).apply();
                                                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("purchasedProductIdConsole", purchase.getSkus().get(0)).apply();

                                                                } else {
                                                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showManageSubs", true).apply();
                                                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notpaid", false).apply();
                                                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("purchasedProductId", purchase.getSkus().get(0)).apply();
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // With nothing purchased, both the main and the
                                                    // Console flags are reset together. Flags already
                                                    // set to paid stay untouched when only some products
                                                    // are purchased.
                                                    if (!purchased) {
                                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notpaid", true).putBoolean("notpaidconsole", true).apply();
                                                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("nopurchase"));
                                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showManageSubs", true).putBoolean("showManageSubsConsole", true).apply();
                                                    } else {
                                                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("purchase"));
                                                    }
                                                }
                                            }
                                    );
                                }
                            }
                    );
                } else
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("failed"));
            }

            @Override
            public void onBillingServiceDisconnected() {
                // As with the other methods, a disconnect only logs, and the next call reconnects.
                System.out.println("9999 error: billingService disconnected");
            }
        });
    }
}
