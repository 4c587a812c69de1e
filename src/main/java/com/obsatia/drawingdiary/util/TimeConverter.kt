/*
 * Formats epoch milliseconds as Korean month, day and 24-hour time, using the default time zone.
 */
package com.obsatia.drawingdiary.util

import java.text.SimpleDateFormat
import java.util.Date

class TimeConverter {
   fun convertLongToTime(time: Long): String {
       val date = Date(time)
       val format = SimpleDateFormat("MM월 dd일 HH:mm")
       return format.format(date)
   }
}
