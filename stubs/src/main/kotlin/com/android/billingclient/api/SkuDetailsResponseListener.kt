// Stand-in for com.android.billingclient.api.SkuDetailsResponseListener (Play Billing Library 3.x).
package com.android.billingclient.api

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}
