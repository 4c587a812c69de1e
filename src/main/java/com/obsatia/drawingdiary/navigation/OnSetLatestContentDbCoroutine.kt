package com.obsatia.drawingdiary.navigation

import com.obsatia.drawingdiary.model.ContentDTO
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class OnSetLatestContentDbCoroutine(
    val adapter: DrawingListFragment.DetailRecyclerViewAdapter,
    val contentDTO: ContentDTO
) {
    /**
     * join makes invoke suspend until SetLatestContentDBJob has finished, not just started.
     */
    suspend operator fun invoke() {
        val job = GlobalScope.launch {
            SetLatestContentDBJob(adapter, contentDTO).run()
        }
        job.join()
    }
}
