// Stand-in for com.android.billingclient.api.Purchase (Play Billing Library 3.x): one held purchase.
package com.android.billingclient.api

class Purchase internal constructor(val sku: String) {

    class PurchasesResult internal constructor(val billingResult: BillingResult, val purchasesList: List<Purchase>)
}
