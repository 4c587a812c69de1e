/*
 * Once the billing client connects, recomputes whether the user holds the no_ads_subs subscription
 * and saves the result under the isSubscribe key in the activity's shared preferences. The work
 * runs on a background coroutine. It writes to MainActivity.isSubscribe, which other code can read
 * while this runs.
 */
package com.obsatia.drawingdiary

import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BillingSetupListener(private val activity: MainActivity) : BillingClientStateListener {

    override fun onBillingServiceDisconnected() {}
    override fun onBillingSetupFinished(billingResult: BillingResult) {

        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            GlobalScope.launch(Dispatchers.Default) {
                // Reset first so the flag reflects only this query: with no purchases, or none
                // with the no_ads_subs SKU, it stays false, and a lapsed subscription clears it.
                activity.isSubscribe = false
                val purchases = activity.billingClient.queryPurchases(BillingClient.SkuType.SUBS)
                if (purchases != null && purchases.purchasesList != null) {
                    for (purchase in purchases.purchasesList) {

                        val products = purchase.sku
                        if ("no_ads_subs" == products) activity.isSubscribe = true
                    }
                }
                val sharedPreferences: SharedPreferences =
                    activity.getSharedPreferences(activity.PREFS_NAME, MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                editor.putBoolean("isSubscribe", activity.isSubscribe)
                // commit writes synchronously, which blocks only this background coroutine and not
                // the main thread.
                editor.commit()
            }
        }
    }
}
