/*
 * Immutable task-list state that starts loading, with one optional active task and its timer,
 * return, confirm and claim flags, plus the amount just earned.
 */
package com.valrarix.tikboost.viewmodel

import com.valrarix.tikboost.data.model.Task

data class TasksUiState(
    val tasks: List<Task> = emptyList(),
    val isLoading: Boolean = true,
    val activeTask: Task? = null,
    val timerSeconds: Int = 0,
    val canConfirm: Boolean = false,
    val justEarned: Int? = null,
    val hasReturnedFromTikTok: Boolean = false,
    val error: String? = null,
    val isClaiming: Boolean = false
)
