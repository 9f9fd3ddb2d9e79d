/*
 * Kind of engagement a Boost requests; FOLLOWERS is the Boost default.
 */
package com.valrarix.tikboost.data.model

enum class BoostType { FOLLOWERS, LIKES }
