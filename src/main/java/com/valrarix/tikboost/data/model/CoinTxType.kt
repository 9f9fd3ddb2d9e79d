/*
 * Reasons a user's coins change; EARNED_TASK is the CoinTransaction default.
 */
package com.valrarix.tikboost.data.model

enum class CoinTxType { EARNED_TASK, SPENT_BOOST, BONUS_SIGNUP, PURCHASE, REFUND }
