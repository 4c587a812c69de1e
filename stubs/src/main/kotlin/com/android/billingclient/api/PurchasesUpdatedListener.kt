// Stand-in for com.android.billingclient.api.PurchasesUpdatedListener (Play Billing Library 3.x).
package com.android.billingclient.api

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}
