/*
 * Hosts the Boost tab: a Scaffold with the shared bottom bar around one LazyColumn. The column
 * stacks a header with the balance, the form from BoostFormContent, and the user's boosts. Two
 * view model flows drive it: boostState for the form and list, and currentUser for the balance.
 * Both are collected with lifecycle awareness, so collection pauses while the screen is stopped.
 * Cancelling a boost goes from MyBoostCard's callback to vm.cancelBoost with that boost's id, and
 * the list changes only when boostState emits again.
 */
package com.valrarix.tikboost.ui.screens.boost

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valrarix.tikboost.data.model.Boost
import com.valrarix.tikboost.data.model.BoostStatus
import com.valrarix.tikboost.data.model.BoostType
import com.valrarix.tikboost.ui.Screen
import com.valrarix.tikboost.ui.components.CoinBadge
import com.valrarix.tikboost.ui.screens.home.AppBottomBar
import com.valrarix.tikboost.ui.theme.successGreen
import com.valrarix.tikboost.ui.theme.tikCyan
import com.valrarix.tikboost.ui.theme.tikPink
import com.valrarix.tikboost.viewmodel.TikBoostViewModel

/**
 * The create-boost form above the user's own boosts, newest first, each with its progress and a
 * Cancel action while it is ACTIVE.
 */
@Composable
fun BoostScreen(
    onNavigateHome: () -> Unit,
    onNavigateTasks: () -> Unit,
    onNavigateProfile: () -> Unit,
    vm: TikBoostViewModel = hiltViewModel()
) {
    val state by vm.boostState.collectAsStateWithLifecycle()
    val user  by vm.currentUser.collectAsStateWithLifecycle()

    // An error belongs to the form as it was submitted, so any edit to the form clears it.
    LaunchedEffect(
        state.boostType, state.targetUsername, state.targetVideoUrl,
        state.coinsPerAction, state.actionsTarget
    ) { vm.clearBoostError() }

    // The error-clearing effect above also runs on first composition, so opening this tab drops an
    // error left from an earlier submission. The bar's own Boost action is a no-op because this
    // tab is already shown.
    Scaffold(
        bottomBar = {
            AppBottomBar(
                current           = Screen.Boost.route,
                onNavigateHome    = onNavigateHome,
                onNavigateTasks   = onNavigateTasks,
                onNavigateBoost   = {},
                onNavigateProfile = onNavigateProfile
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(bottom = 24.dp)
        ) {
            // ── Header ──────────────────────────────────────
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, top = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Boost", fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineSmall)
                    // A null user, for example before it loads, shows 0 rather than hiding the
                    // badge.
                    CoinBadge(user?.coins ?: 0)
                }
            }

            // ── Form ────────────────────────────────────────
            item { BoostFormContent(state, vm, user) }

            // ── My Boosts ───────────────────────────────────
            item {
                Text(
                    "My Boosts",
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            // The header, form and title items are always present, so an empty list adds a single
            // placeholder text item instead of nothing.
            if (state.myBoosts.isEmpty()) {
                item {
                    Text(
                        "No boosts yet. Launch one above to grow your account.",
                        modifier = Modifier.padding(horizontal = 18.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            } else {
                // No key is given, so rows are identified by position. Each card's cancel lambda
                // captures its own boost.id.
                items(state.myBoosts) { boost -> MyBoostCard(boost) { vm.cancelBoost(boost.id) } }
            }
        }
    }
}

// ── Sub-components ─────────────────────────

/** Followers / Likes toggle: the selected type is filled pink, the other outlined. */
@Composable
fun BoostTypeButton(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // One shared content lambda, so both button styles show the same icon, spacing and label.
    val content: @Composable () -> Unit = {
        Icon(icon, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, fontWeight = FontWeight.SemiBold)
    }
    // Two different button types instead of one with changing colours. The caller's weight
    // modifier goes to whichever one is shown, so the pair keeps equal widths in either state.
    if (selected) {
        Button(
            onClick = onClick,
            modifier = modifier,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = tikPink, contentColor = Color.White)
        ) { content() }
    } else {
        OutlinedButton(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(12.dp)) { content() }
    }
}

/** One of the user's boosts; progress is actionsCompleted out of actionsTarget. */
@Composable
private fun MyBoostCard(boost: Boost, onCancel: () -> Unit) {
    val isFollowers = boost.type == BoostType.FOLLOWERS
    // The when has no else branch and is used as a value, so adding a status stops this from
    // compiling until it gets a colour.
    val statusColor = when (boost.status) {
        BoostStatus.ACTIVE    -> tikCyan
        BoostStatus.COMPLETED -> successGreen
        BoostStatus.CANCELLED -> MaterialTheme.colorScheme.error
        BoostStatus.PAUSED    -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (isFollowers) Icons.Outlined.People else Icons.Outlined.Favorite,
                    null,
                    tint = tikPink
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        if (isFollowers) "Followers boost" else "Likes boost",
                        fontWeight = FontWeight.Bold
                    )
                    // trimStart removes every leading @ before one is added, so "@@name" and
                    // "name" both show as "@name".
                    Text(
                        "@${boost.targetUsername.trimStart('@')}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Shows the raw constant name, such as ACTIVE, so renaming a constant changes the
                // text on screen.
                Text(boost.status.name, color = statusColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            }
            // A zero target would divide by zero, so it shows as empty progress.
            LinearProgressIndicator(
                progress = { if (boost.actionsTarget > 0) boost.actionsCompleted / boost.actionsTarget.toFloat() else 0f },
                modifier = Modifier.fillMaxWidth(),
                color = tikPink
            )
            // Printed as raw counts. For example, 30/50 sits next to a bar that is 60% full.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${boost.actionsCompleted}/${boost.actionsTarget}",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall
                )
                // Cancel appears only for ACTIVE, so PAUSED boosts get no cancel action on this
                // card.
                if (boost.status == BoostStatus.ACTIVE) {
                    TextButton(onClick = onCancel) { Text("Cancel", color = MaterialTheme.colorScheme.error) }
                }
            }
        }
    }
}
