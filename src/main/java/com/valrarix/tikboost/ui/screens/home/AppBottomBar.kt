package com.valrarix.tikboost.ui.screens.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.valrarix.tikboost.ui.Screen
import com.valrarix.tikboost.ui.components.BottomNavItem
import com.valrarix.tikboost.ui.theme.tikPink

private val bottomNavItems = listOf(
    BottomNavItem("Home",    Icons.Default.Home,         Screen.Home.route),
    BottomNavItem("Tasks",   Icons.Default.TaskAlt,      Screen.Tasks.route),
    BottomNavItem("Boost",   Icons.Default.RocketLaunch, Screen.Boost.route),
    BottomNavItem("Profile", Icons.Default.Person,       Screen.Profile.route)
)

// ── Bottom Bar ────────────────────────────────────────────────────────────────
/**
 * Bottom navigation of the main screens. The item whose route equals [current] is highlighted;
 * a tap calls that item's callback, so each screen passes a no-op for its own route.
 */
@Composable
fun AppBottomBar(
    current: String,
    onNavigateHome: () -> Unit,
    onNavigateTasks: () -> Unit,
    onNavigateBoost: () -> Unit,
    onNavigateProfile: () -> Unit
) {
    NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
        bottomNavItems.forEach { item ->
            NavigationBarItem(
                selected = item.route == current,
                onClick  = when (item.route) {
                    Screen.Home.route  -> onNavigateHome
                    Screen.Tasks.route -> onNavigateTasks
                    Screen.Boost.route -> onNavigateBoost
                    else               -> onNavigateProfile
                },
                icon     = { Icon(item.icon, contentDescription = null) },
                label    = { Text(item.label) },
                colors   = NavigationBarItemDefaults.colors(
                    selectedIconColor = tikPink,
                    selectedTextColor = tikPink,
                    indicatorColor    = tikPink.copy(alpha = 0.15f)
                )
            )
        }
    }
}
