package com.obsatia.drawingdiary.model

/**
 * One alarm in the "alarms" collection. kind: 0 favorite, 1 comment, 2 follow, 3 post, 4 report,
 * 5 message. Every property has a default, so the class gets a no-argument constructor.
 */
data class AlarmDTO(
    var destinationUid: String? = null,
    var uid: String? = null,
    var kind: Int = 0,
    var message: String? = null,
    var timestamp: Long? = null,
    var docId: String? = null
)
