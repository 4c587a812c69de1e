/*
 * Orders Pair values by their numeric second element, compared as Long; any other input throws
 * ClassCastException.
 */
package com.obsatia.drawingdiary.navigation

import java.util.Comparator
import kotlin.comparisons.compareValues

class PairSecondComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues(((o1 as Pair<*, *>).second as Number).toLong(), ((o2 as Pair<*, *>).second as Number).toLong())
    }
}
