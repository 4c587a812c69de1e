/*
 * Pairs a push token string with a uid; both stay null until set.
 */
package com.obsatia.drawingdiary.model

data class TokenDTO(
    var pushtoken: String? = null,
    var uid: String? = null
)
