// Stand-in for com.android.billingclient.api.SkuDetailsParams (Play Billing Library 3.x).
package com.android.billingclient.api

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String?) {

    class Builder internal constructor() {
        private var skus: List<String> = emptyList()
        private var type: String? = null

        fun setSkusList(skusList: List<String>): Builder = apply { skus = ArrayList(skusList) }
        fun setType(type: String): Builder = apply { this.type = type }
        fun build(): SkuDetailsParams = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
