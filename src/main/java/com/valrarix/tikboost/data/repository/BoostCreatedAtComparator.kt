package com.valrarix.tikboost.data.repository

import com.valrarix.tikboost.data.model.Boost

// Newest boosts first; a missing createdAt counts as 0.
class BoostCreatedAtComparator : Comparator<Boost> {
    /**
     * Swapped arguments put larger seconds first; boosts with equal seconds compare as equal.
     */
    override fun compare(a: Boost, b: Boost) = compareValues(b.createdAt?.seconds ?: 0L, a.createdAt?.seconds ?: 0L)
}
