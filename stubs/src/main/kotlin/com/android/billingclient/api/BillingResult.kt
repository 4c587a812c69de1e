// Stand-in for com.android.billingclient.api.BillingResult (Play Billing Library 3.x).
package com.android.billingclient.api

class BillingResult internal constructor(val responseCode: Int, val debugMessage: String)
