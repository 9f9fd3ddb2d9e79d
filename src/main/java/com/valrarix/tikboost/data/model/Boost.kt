/*
 * Firestore document model for a paid request for follows or likes on a target account or video,
 * tracking its coin cost and progress.
 */
package com.valrarix.tikboost.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.ServerTimestamp

data class Boost(
    @DocumentId
    val id: String = "",
    val ownerUid: String = "",
    val ownerUsername: String = "",
    // Followers | Likes
    val type: BoostType = BoostType.FOLLOWERS,
    val targetUsername: String = "",
    val targetVideoUrl: String = "",
    val totalCoinsSpent: Int = 0,
    val coinsPerAction: Int = 10,
    val actionsTarget: Int = 5,
    val actionsCompleted: Int = 0,
    val status: BoostStatus = BoostStatus.ACTIVE,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    val expiresAt: Timestamp? = null,
)
