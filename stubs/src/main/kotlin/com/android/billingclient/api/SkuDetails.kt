// Stand-in for com.android.billingclient.api.SkuDetails (Play Billing Library 3.x). The stand-in
// never finds any, so no instance is ever made.
package com.android.billingclient.api

class SkuDetails internal constructor(val sku: String)
