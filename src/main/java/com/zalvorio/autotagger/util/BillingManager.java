/*
 * Connects to Google Play Billing for one in-app product and records whether the account has
 * purchase history for it. The constructor builds the BillingClient with itself as the
 * purchase-update listener and starts the connection. Once setup reports OK, it calls
 * isUserRegisteredOnGooglePlay, which starts four asynchronous queries: SKU details, purchase
 * history, product details and current purchases. Only the purchase-history callback changes
 * state, by writing the static isReg flag that the method returns. The other callbacks only show
 * toasts, and a caller sees a new result only on a later call, after the callbacks have run.
 */
package com.zalvorio.autotagger.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class BillingManager implements PurchasesUpdatedListener {

    private static final int Result = -1;
    private final View viewActivity = null;
    Activity activity;
    Context context;
    BillingClient billingClient;
    public static boolean IsPurchased;
    private final boolean isDebug = false;
    private static final String TAG = "BillingManager";
    /**
     * Static, so every instance shares it; only the purchase-history callback writes it, and
     * isUserRegisteredOnGooglePlay reads it.
     */
    static boolean isReg ;
    private static boolean isPurchased;
    boolean isRegisteredByqueryPurchases = false;

    /**
     * The Activity serves as the builder's context and as the context for every toast; the
     * connection starts here, so creating the manager starts the first purchase check.
     */
    public BillingManager(Activity activity ) {
        this.activity = activity;
        this.context = context;
        // setListener(this) routes purchase changes from the billing library to
        // onPurchasesUpdated; building the client does not connect it.
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        if(billingClient.isReady()){Toast.makeText(activity, "Billing client is ready", Toast.LENGTH_SHORT).show();}
        else { Toast.makeText(activity, "Billing client is not ready", Toast.LENGTH_SHORT).show();}


        // startConnection is asynchronous; the listener below runs later, after this constructor
        // has returned.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any other response code ends setup without running a purchase query for this
                // instance.
                if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK){

                    Timber.d("ztagger5: The onBillingSetupFinished is ready. You can query purchases here.");
                    Toast.makeText(activity, "The onBillingSetupFinished is ready.", Toast.LENGTH_SHORT).show();
                    isUserRegisteredOnGooglePlay();
                }

            }
            @Override
            public void onBillingServiceDisconnected() {
                // Only logs; the client stays disconnected until something calls startConnection
                // again.
                Timber.d("ztagger5: The onBillingServiceDisconnected is ready. You can query purchases here.");

            }
        });
    }


    /**
     * Each query reports through its own listener, and the result code is checked only in the SKU
     * and product-details listeners; only the history listener affects the returned flag.
     */
    public boolean isUserRegisteredOnGooglePlay() {

List<String> skuList=new ArrayList<>();
// The single product id queried here; the product-details query below repeats the same id.
skuList.add("zortam_autotagger") ;
        SkuDetailsParams.Builder params= SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // An OK code with a null or empty list shows nothing; otherwise only
                            // the first SKU is read, and its id is shown.
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetailsList.get(0))
                                        .build();
                                Toast.makeText(activity, skuDetailsList.get(0).getSku(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // For non-OK codes, the library's debug message is shown to the user.
                            Toast.makeText(activity, " Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                        }


                    }
                });

        // The response code is not read here; the outcome depends only on whether the list is null
        // and how many records it holds.
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP
                , new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                        Timber.d("ztagger5: onPurchaseHistoryResponse started...");
                        if (list != null) {

                         // isReg is set to true, and a toast is shown, once for each record; an
                         // empty list skips the loop and leaves isReg as it was, e.g. a previous
                         // true stays true.
                         for(PurchaseHistoryRecord item: list){
                           Timber.d("ztagger5: Purchased Ok %s - %s", item.getSkus(), item.getPurchaseTime());

                        Toast.makeText(activity, "onPurchaseHistoryResponse Purchased Ok", Toast.LENGTH_SHORT).show();

                        isReg = true;

                    }

                         } else {

                            // This branch is reached only when list is null, so this check always
                            // passes and isReg becomes false.
                            if(list==null){
                                Timber.d("ztagger5: onPurchaseHistoryResponse NOT GOOD");
                                Toast.makeText(activity, "onPurchaseHistoryResponse Purchased NOT Ok", Toast.LENGTH_SHORT).show();

                                isReg = false;
                            }
                        }
                    }
                });


    // Queries the same id through the ProductDetails API; the returned details are not stored.
    QueryProductDetailsParams queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                    .setProductList(
                            ImmutableList.of(
                                    QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId("zortam_autotagger")
                                            .setProductType(BillingClient.ProductType.INAPP)
                                            .build()))
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        // check billingResult
                        // process returned productDetailsList
                        if(billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK){
                        // Only an OK code gives feedback; the productDetailsList itself is not
                        // read.
                        Toast.makeText(activity, "process returned productDetailsList", Toast.LENGTH_SHORT).show();}
                    }
                }
        );


        // Asks for the purchases the account currently holds for in-app products.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                new PurchasesResponseListener() {
                     @Override
                     public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                          // Shows the same toast whatever the result code or list, which are not
                          // read.
                          Toast.makeText(activity, "onQueryPurchasesResponse", Toast.LENGTH_SHORT).show();
                     }
                 }
         );


        // The queries above are asynchronous; this returns the state set by earlier callbacks.
        return isReg  ;

    }





    /**
     * Returns the static isPurchased field autoboxed to a Boolean; it is separate from isReg.
     */
    public Boolean isAppPurchased() {
        return isPurchased;

    }





    /**
     * The library calls this because the client was built with setListener(this); neither the
     * result nor the purchases are read.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Toast.makeText(activity, "onPurchasesUpdated", Toast.LENGTH_SHORT).show();
    }


}
