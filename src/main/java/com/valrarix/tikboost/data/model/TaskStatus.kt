/*
 * Lists the states of Task.status, which defaults to PENDING.
 */
package com.valrarix.tikboost.data.model

enum class TaskStatus {
    PENDING,
    IN_PROGRESS,
    COMPLETED,
    SKIPPED,
    EXPIRED
}
