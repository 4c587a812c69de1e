// Stand-in for com.android.billingclient.api.BillingFlowParams (Play Billing Library 3.x).
package com.android.billingclient.api

class BillingFlowParams private constructor(val skuDetails: SkuDetails?) {

    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails): Builder = apply { this.skuDetails = skuDetails }
        /**
         * Unlike the Play Billing Library, whose build() throws when no SkuDetails is set, this
         * stub builds params with a null skuDetails.
         */
        fun build(): BillingFlowParams = BillingFlowParams(skuDetails)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
