/*
 * Holds one task document in Firestore, in which a user earns coinsReward for following or liking
 * a target. Every property has a default, so Firestore can build the class with no arguments when
 * it reads a document.
 */
package com.valrarix.tikboost.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.ServerTimestamp

/**
 * The id comes from the document's ID, not from a stored field, and the server sets createdAt when
 * it is written as null.
 */
data class Task(
    @DocumentId
    val id: String = "",
    val type: TaskType = TaskType.FOLLOW,
    val boostId: String = "",
    val targetUsername: String = "",
    val targetVideoUrl: String = "",
    val targetAvatarUrl: String = "",
    val coinsReward: Int = 10,
    val createdByUid: String = "",
    val assignedToUid: String = "",
    val status: TaskStatus = TaskStatus.PENDING,
    val confirmTimestamp: Timestamp? = null,
    val timerSeconds: Int = 15,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    val expiresAt: Timestamp? = null
)
