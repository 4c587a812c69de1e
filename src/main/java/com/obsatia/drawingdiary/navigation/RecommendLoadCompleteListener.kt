package com.obsatia.drawingdiary.navigation

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/**
 * Stateless object, so one instance can serve every load call.
 */
object RecommendLoadCompleteListener : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        // 성공여부를 조회만 하고 결과는 사용하지 않는다
        task!!.isSuccessful()
    }
}
