/*
 * Builds the navigation host and turns each screen's callbacks into route changes, so no screen
 * holds the controller itself. Two helper lambdas share the NavHostController. One clears the
 * entire back stack for sign-in and sign-out. The other keeps the bottom bar tabs one level above
 * Home. The caller picks startDestination, which has to be one of the routes registered below or
 * NavHost cannot resolve it. Onboarding removes itself from the stack when it hands over to Auth.
 */
package com.valrarix.tikboost.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.valrarix.tikboost.ui.screens.auth.AuthScreen
import com.valrarix.tikboost.ui.screens.boost.BoostScreen
import com.valrarix.tikboost.ui.screens.home.HomeScreen
import com.valrarix.tikboost.ui.screens.onboarding.OnboardingScreen
import com.valrarix.tikboost.ui.screens.profile.ProfileScreen
import com.valrarix.tikboost.ui.screens.tasks.TasksScreen

// ── Navigation Graph ──────────────────────────────────────────────────────────
/**
 * Onboarding → Auth → Home, then the four bottom bar tabs. Signing in and signing out replace the
 * whole back stack, so Back never returns to the other side of the sign-in.
 */
@Composable
fun TikBoostNavGraph(navController: NavHostController, startDestination: String) {
    // Pops everything including the graph's own entry, so [route] is left alone on the stack.
    val navigateFresh: (String) -> Unit = { route ->
        navController.navigate(route) { popUpTo(navController.graph.id) { inclusive = true } }
    }
    // Tabs sit directly above Home with at most one copy each, so Back from a tab returns to Home.
    val navigateTab: (String) -> Unit = { route ->
        navController.navigate(route) {
            // popUpTo without inclusive keeps Home itself, so the stack is at most Home plus one
            // tab. For example, Home → Tasks → Boost leaves Home, Boost.
            popUpTo(Screen.Home.route)
            // Reuses the top entry when the route is already on top, so tapping the current tab,
            // or Home after the pop, does not stack a duplicate.
            launchSingleTop = true
        }
    }

    NavHost(navController = navController, startDestination = startDestination) {
        composable(Screen.Onboarding.route) {
            OnboardingScreen(onFinished = {
                navController.navigate(Screen.Auth.route) {
                    // The inclusive pop removes Onboarding, so Back from Auth leaves the app
                    // instead of replaying onboarding.
                    popUpTo(Screen.Onboarding.route) { inclusive = true }
                }
            })
        }
        composable(Screen.Auth.route) {
            AuthScreen(onSignedIn = { navigateFresh(Screen.Home.route) })
        }
        composable(Screen.Home.route) {
            HomeScreen(
                onNavigateTasks   = { navigateTab(Screen.Tasks.route) },
                onNavigateBoost   = { navigateTab(Screen.Boost.route) },
                onNavigateProfile = { navigateTab(Screen.Profile.route) }
            )
        }
        composable(Screen.Tasks.route) {
            TasksScreen(
                onNavigateHome    = { navigateTab(Screen.Home.route) },
                onNavigateBoost   = { navigateTab(Screen.Boost.route) },
                onNavigateProfile = { navigateTab(Screen.Profile.route) }
            )
        }
        composable(Screen.Boost.route) {
            BoostScreen(
                onNavigateHome    = { navigateTab(Screen.Home.route) },
                onNavigateTasks   = { navigateTab(Screen.Tasks.route) },
                onNavigateProfile = { navigateTab(Screen.Profile.route) }
            )
        }
        // Profile is the only tab that also leads out of the signed-in area. onSignedOut goes
        // through navigateFresh, so Home and every tab are dropped from the stack.
        composable(Screen.Profile.route) {
            ProfileScreen(
                onNavigateHome  = { navigateTab(Screen.Home.route) },
                onNavigateTasks = { navigateTab(Screen.Tasks.route) },
                onNavigateBoost = { navigateTab(Screen.Boost.route) },
                onSignedOut     = { navigateFresh(Screen.Auth.route) }
            )
        }
    }
}
