/*
 * Firestore record of one change to a user's coins, linking to the task or boost that caused it.
 */
package com.valrarix.tikboost.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.ServerTimestamp

data class CoinTransaction(
    @DocumentId
    val id: String = "",
    val uid: String = "",
    val type: CoinTxType = CoinTxType.EARNED_TASK,
    val amount: Int = 0,
    val description: String = "",
    val relatedTaskId: String = "",
    val relatedBoostId: String = "",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
)
