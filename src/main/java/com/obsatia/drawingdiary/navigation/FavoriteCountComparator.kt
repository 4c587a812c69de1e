/*
 * Sorts ContentDTO items by favoriteCount, highest first, by swapping the compareValues arguments.
 */
package com.obsatia.drawingdiary.navigation

import com.obsatia.drawingdiary.model.ContentDTO

class FavoriteCountComparator : Comparator<ContentDTO> {
    override fun compare(o1: ContentDTO?, o2: ContentDTO?): Int {
        return compareValues(o2!!.favoriteCount, o1!!.favoriteCount)
    }
}
