// Stand-in for com.android.billingclient.api.BillingClientStateListener (Play Billing Library 3.x).
package com.android.billingclient.api

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}
