/*
 * Lifecycle states a Boost can be in; ACTIVE is the Boost default.
 */
package com.valrarix.tikboost.data.model

enum class BoostStatus { ACTIVE, PAUSED, COMPLETED, CANCELLED }
