/*
 * Bottom sheet whose single button asks Play Billing for the details of one subscription product
 * and, when they arrive, opens the purchase flow on MainActivity. The sheet is dismissed as soon
 * as the query starts, and the rest of the work happens in the query callback.
 */
package com.obsatia.drawingdiary.util

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R

// 광고 제거(no_ads_subs) 구독을 권하는 바텀시트. 구매 결과는 MainActivity의 billingClient가 처리한다.
class BSDSubscribe(private val mainActivity: MainActivity) : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_bsd_subscribe, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The query callback uses mainActivity, not this fragment, so it can still launch the flow
        // after dismiss has closed the sheet.
        view.findViewById<Button>(R.id.btn_bsd_subscribe).setOnClickListener {
            onLaunchSubscribe()
            dismiss()
        }
    }

    private fun onLaunchSubscribe() {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(listOf("no_ads_subs"))
            .setType(BillingClient.SkuType.SUBS)
            .build()
        // querySkuDetailsAsync needs MainActivity's billingClient to be connected already; its
        // callback runs later, on the billing library's schedule.
        mainActivity.billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !skuDetailsList.isNullOrEmpty()) {
                // The flow opens only for an OK response with at least one product; otherwise
                // nothing happens and the user sees no message. The first entry is the only
                // product asked for.
                val flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetailsList[0])
                    .build()
                // launchBillingFlow needs an Activity, hence mainActivity rather than this
                // fragment's context.
                mainActivity.billingClient.launchBillingFlow(mainActivity, flowParams)
            }
        }
    }
}
