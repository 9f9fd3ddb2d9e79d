package com.valrarix.tikboost.data.repository

import com.valrarix.tikboost.data.model.Task

// Newest tasks first; a missing createdAt counts as 0.
class TaskCreatedAtComparator : Comparator<Task> {
    /**
     * Swapped arguments put larger seconds first; tasks with equal seconds compare as equal.
     */
    override fun compare(a: Task, b: Task) = compareValues(b.createdAt?.seconds ?: 0L, a.createdAt?.seconds ?: 0L)
}
