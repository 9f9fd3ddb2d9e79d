/*
 * Describes one linked account held in User.tikTokAccounts; its defaults let Firestore build it
 * without arguments.
 */
package com.valrarix.tikboost.data.model

import com.google.firebase.Timestamp

data class TikTokAccount(
    val username: String = "",
    val displayLabel: String = "",
    val avatarUrl: String = "",
    val isPrimary: Boolean = false,
    val addedAt: Timestamp? = null
)
