/*
 * Lists the navigation destinations, each a singleton object carrying the route string used to
 * navigate to it.
 */
package com.valrarix.tikboost.ui

// ── Navigation Screens ────────────────────────────────────────────────────────
sealed class Screen(val route: String) {
    object Onboarding : Screen("onboarding")
    object Auth       : Screen("auth")
    object Home       : Screen("home")
    object Tasks      : Screen("tasks")
    object Boost      : Screen("boost")
    object Profile    : Screen("profile")
}
