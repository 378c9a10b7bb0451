/*
 * Connects to a billing client once per process, loads one in-app product's details and the user's
 * in-app purchases into shared companion lists, and reports changes to a BillingCallback on the
 * main thread. init builds the client and starts the connection. When setup returns b() of 0, it
 * calls getPurchases and queryProductDetails; a disconnect retries after five seconds. Purchase
 * updates go through purchasesUpdatedListener to handlePurchase, which acknowledges new purchases
 * and then refreshes the list. billingClient, purchases and productList live in the companion and
 * are shared by every instance, but billingCallback belongs to each instance and must be set by
 * init before any result arrives.
 */
package com.garrorel.base.billing

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.a_2
import com.android.billingclient.api.c_2
import com.android.billingclient.api.d_2
import com.android.billingclient.api.e_2
import com.android.billingclient.api.f_2
import com.garrorel.animeradio.MyApp
import com.garrorel.animeradio.base.R
import com.garrorel.base.utils.LogHelper
import com.garrorel.billing.BillingCallback
import com.garrorel.billing.BillingSystem

import java.util.concurrent.atomic.AtomicBoolean

import t3.i_2
import t3.j_2

import w8.n_2

class GoogleBilling : BillingSystem {

    companion object {
        private const val TAG = "GoogleBilling"
        /**
         * Shared by all instances; isBillingReady tests whether it was assigned, so calls made
         * before init skip the client instead of throwing.
         */
        lateinit var billingClient: a_2
        /**
         * Cleared and refilled by each getPurchases query whose b() is 0; isPurchased reads only
         * this list.
         */
        var purchases = mutableListOf<Purchase>()
        /**
         * Filled only by queryProductDetails, so getProductPrice and purchase find nothing until
         * that query succeeds.
         */
        var productList = mutableListOf<e_2>()
        val isBillingReady get() = ::billingClient.isInitialized
    }

    lateinit var billingCallback: BillingCallback
    /**
     * Becomes true only after a query whose b() is 0; a failed query leaves it as it was, though
     * onPurchasesLoaded is still posted.
     */
    var purchasesLoaded = AtomicBoolean(false)

    /**
     * On b() of 0 with a non-null list, each purchase goes to handlePurchase; on 7 the whole
     * purchase list is queried again; any other code is only logged.
     */
    private val purchasesUpdatedListener = i_2 { billingResult, purchases ->
        LogHelper.d(TAG, "onPurchasesUpdated", billingResult.b(), billingResult.a())
        if (billingResult.b() == 0 && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else if (billingResult.b() == 7) {
            getPurchases()
        }
    }

    /**
     * Only purchases with e() of 1 that are not yet acknowledged are sent; any other purchase
     * passes through with no effect.
     */
    private fun handlePurchase(purchase: Purchase) {
        LogHelper.i(TAG, "handlePurchase")
        // Purchased (state 1) and not acknowledged yet
        if (purchase.e() == 1 && !purchase.i()) {
            val acknowledgePurchaseParams = t3.a_2.b()
                .b(purchase.f())
            // The toast, callback and refresh are posted to handler, so they run on the main
            // looper whichever thread delivers this result; a non-zero b() drops the purchase
            // silently.
            val ackPurchaseResult = billingResult@{ billingResult: d_2 ->
                LogHelper.d(TAG, "onAcknowledgePurchaseResponse", billingResult.b(), billingResult.a())
                if (billingResult.b() == 0) {
                    LogHelper.i(TAG, purchase, " - purchased")
                    handler.post {
                        Toast.makeText(MyApp.getContext(), R.string.thank_you, Toast.LENGTH_LONG).show()
                        // Only the first entry of d() is passed on, so a purchase with several
                        // entries reports just one of them.
                        val sku = purchase.d().first()
                        billingCallback.onPurchased(sku)
                        getPurchases()
                    }
                }
            }

            billingClient.a(acknowledgePurchaseParams.a(), ackPurchaseResult)
        }
    }

    /**
     * Main-looper handler used for every callback post and for the reconnect delay.
     */
    var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Queries only while productList is empty, so a reconnect does not fetch again; a failed query
     * leaves the list empty and the next successful setup retries.
     */
    private fun queryProductDetails() {
        LogHelper.d(TAG, "querySkuDetails")
        if (productList.size == 0) {
            val product = f_2.b_2.a()
                .b(billingCallback.getSku(0, this))
                .c("inapp")
                .a()
            val params = f_2
                .a()
                .b(n_2.H(product))
                .a()
            // On b() of 0 the list is replaced and onProductsLoaded is posted; otherwise the list
            // is unchanged and the callback hears nothing.
            billingClient.g(params) { billingResult, productDetails ->
                LogHelper.d(TAG, "GooglePlay onProductDetailsResponse", billingResult.b(), billingResult.a())
                if (billingResult.b() == 0) {
                    productList.clear()
                    productList.addAll(productDetails)
                    for (details in productDetails) {
                        LogHelper.d(TAG, "GooglePlay Details", details.b(), details.a(), details.c()?.a())
                    }
                    handler.post { billingCallback.onProductsLoaded() }
                }
            }
        }
    }

    /**
     * Any other c() state skips the connect call, so a repeated call does not open a second
     * connection.
     */
    private fun startConnection() {
        LogHelper.i(TAG, "startConnection")
        // Connect only when the client is closed (3) or disconnected (0)
        if (billingClient.c() == 3 ||
                billingClient.c() == 0) {
            billingClient.l(object : t3.d_2 {
                override fun onBillingServiceDisconnected() {
                    LogHelper.d(TAG, "onBillingServiceDisconnected")
                    // Example: a disconnect at t=0 schedules a new attempt at about t=5 s, and
                    // each later disconnect schedules another.
                    handler.postDelayed({ startConnection() }, 5000)
                }

                override fun onBillingSetupFinished(billingResult: d_2) {
                    LogHelper.d(TAG, "onBillingSetupFinished", billingResult.b(), billingResult.a())
                    if (billingResult.b() == 0) {
                        getPurchases()
                        queryProductDetails()
                    }
                }
            })
        }
    }

    /**
     * Linear search by d(); returns null while the details are unloaded or when no entry matches.
     */
    override fun getProductPrice(sku: String): String? {
        LogHelper.i(TAG, "getProductPrice", sku)
        for (details in productList) {
            if (details.d() == sku) {
                return details.c()?.a()
            }
        }
        return null
    }

    /**
     * Answers from the last successful getPurchases without querying; a match needs one SKU equal
     * to sku and e() of 1 or 2.
     */
    override fun isPurchased(sku: String): Boolean {
        for (purchase in purchases) {
            for (purchasedSku in purchase.d()) {
                if (purchasedSku == sku &&
                        (purchase.e() == 1 ||
                                purchase.e() == 2)) {
                    LogHelper.i(TAG, "isPurchased GooglePlay", sku, true)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Only the first call in the process creates and connects the client; later calls, even on
     * other instances, only replace this instance's callback.
     */
    override fun init(billingCallback: BillingCallback) {
        this.billingCallback = billingCallback
        if (!isBillingReady) {
            LogHelper.i(TAG, "Create new BillingClient")
            billingClient = a_2.f(MyApp.getContext())
                .c(purchasesUpdatedListener)
                .b()
                .a()
            startConnection()
        }
    }

    override fun onNewIntent(intent: Intent?) {
    }

    /**
     * Does nothing until isBillingReady and d() both hold.
     */
    override fun resume() {
        getPurchases()
    }

    /**
     * Starts a flow for each productList entry whose d() equals sku; an unknown or not-yet-loaded
     * SKU does nothing.
     */
    override fun purchase(activity: Activity, sku: String) {
        for (details in productList) {
            if (details.d() == sku) {
                purchase(activity, details)
            }
        }
    }

    private fun purchase(activity: Activity, productDetails: e_2) {
        val productDetailsParamsList = listOf(
            c_2.b_2.a()
                .b(productDetails)
                .a()
        )

        val purchaseParams = c_2.a()
            .b(productDetailsParamsList)
            .a()

        // A non-zero b() is only logged; the flow's outcome arrives later through
        // purchasesUpdatedListener.
        val billingResult= billingClient.e(activity, purchaseParams)
        if (billingResult.b() != 0) {
            LogHelper.d(TAG, "Launch billing flow result", billingResult.b())
        }
    }

    /**
     * Skipped when the client is missing or d() is false; then no loaded callback fires at all.
     */
    override fun getPurchases() {
        if (isBillingReady && billingClient.d()) {
            val queryPurchasesParams = j_2.a()
                .b("inapp")
                .a()

            val onQueryPurchasesResponse = { billingResult: d_2, list: MutableList<Purchase> ->
                LogHelper.d(TAG, "onQueryPurchasesResponse", billingResult.b(), billingResult.a())
                if (billingResult.b() == 0) {
                    // Clearing first makes the list mirror exactly what this query returned.
                    purchases.clear()
                    for (purchase in list) {
                        LogHelper.d(TAG, "Purchase GooglePlay", purchase.a(), purchase.e())
                        purchases.add(purchase)
                        if (purchase.e() == 1 ||
                                purchase.e() == 2) {
                            // One onPurchasesStatusUpdated post per purchase whose e() is 1 or 2,
                            // carrying its first SKU.
                            handler.post {
                                val sku = purchase.d().first()
                                billingCallback.onPurchasesStatusUpdated(sku)
                            }
                        }
                    }
                    purchasesLoaded.set(true)
                } else {
                    LogHelper.d(TAG, "queryPurchases failed", billingResult.a())
                }
                handler.post { billingCallback.onPurchasesLoaded() }
            }

            billingClient.j(queryPurchasesParams, onQueryPurchasesResponse)

        }
    }

    override fun isPurchasesLoaded(): Boolean {
        return purchasesLoaded.get()
    }
}
