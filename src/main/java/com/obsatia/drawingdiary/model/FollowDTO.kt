/*
 * Holds follower, following and blocking maps keyed by string, each beside a count field that is
 * stored separately rather than derived from its map.
 */
package com.obsatia.drawingdiary.model

data class FollowDTO(
    var followerCount: Int = 0,
    var followers: MutableMap<String, Boolean> = HashMap(),
    var followingCount: Int = 0,
    var followings: MutableMap<String, Boolean> = HashMap(),
    var blockingCount: Int = 0,
    var blockings: MutableMap<String, Boolean> = HashMap(),
)
