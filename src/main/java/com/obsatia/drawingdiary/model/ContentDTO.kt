/*
 * Holds a content record and a nested comment record as mutable data classes; every property has a
 * default, so both can be built without arguments.
 */
package com.obsatia.drawingdiary.model

/**
 * Each instance gets its own empty HashMaps, and the generated equals and hashCode compare all
 * properties, maps included.
 */
data class ContentDTO(
    var explain: String? = null,
    var imageUrl: String? = null,
    var imageUrls: MutableMap<String, Long> = HashMap(),
    var uid: String? = null,
    var timestamp: Long? = null,
    var timestampforsort: Long? = null,
    var favoriteCount: Int = 0,
    var favorites: MutableMap<String, Boolean> = HashMap(),
    var favoritesTime: MutableMap<String, Long?> = HashMap(),
    var denyCount: Int = 0,
    var denies: MutableMap<String, Boolean> = HashMap(),
    var intContinuedCount: Int = 0,
    var timestampfordeny: Long? = null,
    var hashTags: MutableMap<String, Long> = HashMap(),
    var isHidden: Boolean? = false,
    var isDownloadAble: Boolean? = false,
    var isEditable: Boolean? = false,
    var isWatermark: Boolean? = false,
    var randIdx: Int = 0,
    var intViews: Int = 0,
    var docId: String? = null
) {

    /**
     * Nested, not inner, so a Comment needs no ContentDTO instance.
     */
    data class Comment(
        var uid: String? = null,
        var comment: String? = null,
        var imageUrl: String? = null,
        var timestamp: Long? = null

    )
}
