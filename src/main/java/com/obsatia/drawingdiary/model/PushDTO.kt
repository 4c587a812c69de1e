/*
 * Models a push payload: a target in to, plus notification and data parts that each default to a
 * new empty object.
 */
package com.obsatia.drawingdiary.model

data class PushDTO(
    var to: String? = null,
    var notification: Notification? = Notification(),
    var data: Data? = Data()
) {
    data class Notification(var body: String? = null, var title: String? = null)
    /**
     * Carries the same body and title as Notification, plus kind and docId.
     */
    data class Data(var body: String? = null, var title: String? = null, var kind: Int? = null, var docId: String? = null)
}
