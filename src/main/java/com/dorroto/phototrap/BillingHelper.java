package com.dorroto.phototrap;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.g_2;
import com.android.billingclient.api.l_2;
import com.android.billingclient.api.m_2;
import com.android.billingclient.api.n_2;
import com.android.billingclient.api.o_2;

import localbroadcast.LocalBroadcast;
import toast.MessageToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingHelper {

    Context context;
    public com.android.billingclient.api.c_2 billingClient;
    Map<String, SkuDetails> inAppSkuDetails;
    Map<String, SkuDetails> subsSkuDetails;

    public static BillingHelper instance;

    public BillingHelper(Context context) {
        this.context = context;
        billingClient = com.android.billingclient.api.c_2.e(context)
                .b()
                .d(new m_2() {
                    @Override
                    public void a(g_2 billingResult, List<Purchase> list) {
                        if (billingResult.b() == 0 && list != null) {

                            if (list.size()>0) {
                                b_2 listener = new b_2() {
                                    @Override
                                    public void a(g_2 billingResult) {
                                        // The acknowledgement result is not used.
                                        billingResult.b();
                                    }
                                };
                                for (Purchase purchase : list) {
                                    if (purchase.c() == 1) {

                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notpaid", false).apply();
                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("purchasedProductId", purchase.b().get(0)).apply();
                                        if (!purchase.b().get(0).startsWith("subs"))
                                            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showManageSubs", false).apply();
                                        else
                                            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showManageSubs", true).apply();
                                        LocalBroadcast.getInstance(context).sendBroadcast(new Intent("purchase"));

                                        if (!purchase.g()) {
                                            a_2 acknowledgePurchaseParams = a_2.b()
                                                    .b(purchase.d())
                                                    .a();
                                            billingClient.a(acknowledgePurchaseParams, listener);
                                        }
                                    } else
                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showManageSubs", true).apply();
                                }
                            }

                            else{
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notpaid", true).apply();
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showManageSubs", true).apply();

                                LocalBroadcast.getInstance(context).sendBroadcast(new Intent("nopurchase"));
                            }

                        }
                    }
                })
                .a();
    }

    void querySkuDetails(String inAppSku,String subsSku) {
        inAppSkuDetails = new HashMap<>();
        subsSkuDetails = new HashMap<>();
        if (billingClient == null) return;

        billingClient.i(new e_2() {
            @Override
            public void a(g_2 billingResult) {
                if (billingResult.b() == 0) {
                    // The BillingClient is ready.

                    n_2.a_2 params = n_2.c();
                    List<String> skuList = new ArrayList<>();
                    skuList.add(inAppSku);
                    params.b(skuList).c("inapp");


                    billingClient.h(params.a(), new o_2() {
                        @Override
                        public void a(g_2 billingResult, List<SkuDetails> list) {
                            if (billingResult.b() == 0) {
                                for(SkuDetails details : list){
                                    inAppSkuDetails.put(details.h(), details);
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("inappProductId", details.h()).apply();
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("inappprice", details.e()).apply();
                                }
                            }
                            else{
                                MessageToast.makeText(context,"Can't connect to Google billing").show();
                            }
                        }
                    });

                    skuList.clear();
                    skuList.add(subsSku);
                    params.b(skuList).c("subs");
                    billingClient.h(params.a(), new o_2() {
                        @Override
                        public void a(g_2 billingResult, List<SkuDetails> list) {
                            if (billingResult.b() == 0 && list.size() > 0) {
                                for(SkuDetails details : list){
                                    subsSkuDetails.put(details.h(), details);
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("subsProductId", details.h()).apply();
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("subsprice", details.e()).apply();
                                }
                                LocalBroadcast.getInstance(context).sendBroadcast(new Intent("skuDetailsQueryed"));
                            }
                            else
                                 LocalBroadcast.getInstance(context).sendBroadcast(new Intent("failed"));

                        }
                    });
                } else
                    LocalBroadcast.getInstance(context).sendBroadcast(new Intent("failed"));
            }

            @Override
            public void b() {
            }
        });
    }

    void launchPurchase(String sku) {
        billingClient.i(new e_2() {
            @Override
            public void a(g_2 billingResult) {
                if (billingResult.b() == 0) {
                    // The BillingClient is ready.

                    if(sku.contains("console")) {
                        Intent intent = new Intent(context, Console.class);
                        intent.setAction("launchPurchase");
                        intent.putExtra("type", sku);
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
                    Log.d("9999 billing", "purchase error: " + billingResult.a());
                }
            }

            @Override
            public void b() {
            }
        });
    }


    public void restorePurchases() {

        billingClient.i(new e_2() {
            @Override
            public void a(g_2 billingResult) {
                if (billingResult.b() == 0) {
                    // Query subscriptions first, then in-app purchases, and evaluate both together.
                    billingClient.g("subs",
                            new l_2() {
                                @Override
                                public void a(g_2 billingResult, List<Purchase> subsPurchases) {
                                    billingClient.g("inapp",
                                            new l_2() {
                                                @Override
                                                public void a(g_2 billingResult, List<Purchase> list) {

                                                    if (list != null)
                                                        for (Purchase purchase : list) {
                                                            subsPurchases.add(purchase);
                                                        }

                                                    boolean purchased = false;
                                                    for (Purchase purchase : subsPurchases) {
                                                        if (purchase.c() == 1) {
                                                            purchased = true;

                                                            if (purchase.b().get(0).startsWith("subs")) {
                                                                if (purchase.b().get(0).contains("console")) {
                                                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showManageSubsConsole", true).apply();
                                                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notpaidconsole", false).apply();
                                                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("purchasedProductIdConsole", purchase.b().get(0)).apply();

                                                                } else {
                                                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showManageSubs", true).apply();
                                                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notpaid", false).apply();
                                                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("purchasedProductId", purchase.b().get(0)).apply();
                                                                }
                                                            }
                                                        }
                                                    }
                                                    if (!purchased) {
                                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notpaid", true).putBoolean("notpaidconsole", true).apply();
                                                        LocalBroadcast.getInstance(context).sendBroadcast(new Intent("nopurchase"));
                                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showManageSubs", true).putBoolean("showManageSubsConsole", true).apply();
                                                    } else {
                                                        LocalBroadcast.getInstance(context).sendBroadcast(new Intent("purchase"));
                                                    }
                                                }
                                            }
                                    );
                                }
                            }
                    );
                } else
                    LocalBroadcast.getInstance(context).sendBroadcast(new Intent("failed"));
            }

            @Override
            public void b() {
                System.out.println("9999 error: billingService disconnected");
            }
        });
    }
}
