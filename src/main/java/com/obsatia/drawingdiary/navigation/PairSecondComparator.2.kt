package com.obsatia.drawingdiary.navigation

import kotlin.comparisons.compareValues

/**
 * Elements must be Pairs with a Number second, compared as Long, so 2.9 ties 2.
 */
class PairSecondComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(((a as Pair<*, *>).second as Number).toLong(), ((b as Pair<*, *>).second as Number).toLong())

}
