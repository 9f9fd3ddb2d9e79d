/*
 * Immutable state for the boost form: the user's boosts, status messages, and the chosen type,
 * target, rate and count.
 */
package com.valrarix.tikboost.viewmodel

import com.valrarix.tikboost.data.model.Boost
import com.valrarix.tikboost.data.model.BoostType

data class BoostUiState(
    val myBoosts: List<Boost> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val success: String? = null,
    val boostType: BoostType = BoostType.FOLLOWERS,
    val targetUsername: String = "",
    val targetVideoUrl: String = "",
    val coinsPerAction: Int = 8,
    val actionsTarget: Int = 5
) {
    /**
     * Recomputed on each read and never stored; the defaults give 8 × 5 = 40.
     */
    val totalCost: Int get() = coinsPerAction * actionsTarget
}
