/*
 * Returns the given time moved back seven calendar days in the default time zone; the Date passed
 * in is left unchanged.
 */
package com.obsatia.drawingdiary.util

import java.util.Calendar
import java.util.Date

class DateUtil {
    // 주어진 시각의 일주일(7일) 전 시각
    fun getDateBeforeOneWeek(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.add(Calendar.DATE, -7)
        return calendar.time
    }
}
