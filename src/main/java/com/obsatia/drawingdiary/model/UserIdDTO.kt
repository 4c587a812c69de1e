/*
 * Holds one user's record in mutable fields, each with a default, so an instance can be built with
 * no arguments.
 */
package com.obsatia.drawingdiary.model

/**
 * boolAlarm starts true and boolAlarmTypes starts empty, while every other field stays null until
 * it is assigned.
 */
data class UserIdDTO(
    var userId: String? = null,
    var uid: String? = null,
    var boolAlarm: Boolean = true,
    var boolAlarmTypes: MutableMap<String, Boolean> = hashMapOf(),
    var introduce: String? = null,
    var versionCode: Long? = null,
    var intPoint: Int? = null,
    var timestampforaccess: Long? = null
    )
