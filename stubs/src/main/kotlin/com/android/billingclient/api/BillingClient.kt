// Stand-in for com.android.billingclient.api.BillingClient (Play Billing Library 3.x): connects and
// answers unpaid. No purchase exists unless a test adds one to [testPurchases]; nothing can be
// bought (launchBillingFlow answers ITEM_UNAVAILABLE and querySkuDetailsAsync finds nothing).
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import com.obsatia.stubs.MainThread

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    /** Reports OK on the main thread after the call returns. */
    fun startConnection(listener: BillingClientStateListener) {
        MainThread.post {
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, ""))
        }
    }

    /** The purchases a test has added (subscriptions only); none otherwise. */
    fun queryPurchases(skuType: String): Purchase.PurchasesResult {
        val purchases = if (skuType == SkuType.SUBS) synchronized(testPurchases) { testPurchases.map { Purchase(it) } } else emptyList()
        return Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK, ""), purchases)
    }

    /** Finds nothing: answers OK with an empty list on the main thread after the call returns. */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        MainThread.post { listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK, ""), ArrayList()) }
    }

    /** Nothing can be bought: answers ITEM_UNAVAILABLE, and tells the PurchasesUpdatedListener so. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val result = BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase.")
        MainThread.post { listener?.onPurchasesUpdated(result, null) }
        return result
    }

    companion object {
        /**
         * FOR TESTS ONLY: SKUs of subscriptions the (test) user holds, e.g. add "no_ads_subs".
         * Empty unless a test adds one; clear it between tests.
         */
        @JvmStatic
        val testPurchases: MutableList<String> = ArrayList()

        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun enablePendingPurchases(): Builder = this

        /**
         * Builds even when no listener was set or enablePendingPurchases was never called, whereas
         * the library's build() throws in those cases.
         */
        fun build(): BillingClient = BillingClient(listener)
    }
}
