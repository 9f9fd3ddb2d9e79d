/*
 * Names the two actions a Task asks for; Task defaults to FOLLOW.
 */
package com.valrarix.tikboost.data.model

enum class TaskType {
    FOLLOW,
    LIKE
}
