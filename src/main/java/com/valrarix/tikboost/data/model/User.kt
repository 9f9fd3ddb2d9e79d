/*
 * Maps a user document in Firestore: uid comes from the document's ID, and a new user starts with
 * 100 coins and no linked accounts.
 */
package com.valrarix.tikboost.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.ServerTimestamp

/**
 * The server fills createdAt when it is written as null.
 */
data class User(
    @DocumentId
    val uid: String = "",
    val email: String = "",
    val displayName: String = "",
    val photoUrl: String = "",
    val coins: Int = 100,
    val tikTokAccounts: List<TikTokAccount> = emptyList(),
    val tasksCompleted: Int = 0,
    val boostsCreated: Int = 0,
    @ServerTimestamp
    val createdAt: Timestamp? = null
)
