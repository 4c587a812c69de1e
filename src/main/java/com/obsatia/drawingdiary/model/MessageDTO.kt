/*
 * Holds a conversation record with its creator, block state and a users map to Long values; the
 * nested Comment holds one entry's uid, text, image URL and time.
 */
package com.obsatia.drawingdiary.model

data class MessageDTO(
    var creatorUid: String? = null,
    var isBlocked: Boolean = false,
    var blockedByWhom: String? = null,
    var users: MutableMap<String, Long> = HashMap(),
    var timestamp: Long? = null,
    var docId: String? = null
) {
    data class Comment(var uid: String? = null, var comment: String? = null, var imageUrl: String? = null, var timestamp: Long? = null)
}
