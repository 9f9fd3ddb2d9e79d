/*
 * Renders the boost creation form purely from BoostUiState. Every control reads its value from
 * state and reports edits through a vm update call, with no local state. The parent supplies the
 * current user so the form can compare the balance with state.totalCost, which is only displayed
 * here, not calculated. Submitting calls vm.submitBoost, and the outcome comes back through
 * state.isLoading, error and success.
 */
package com.valrarix.tikboost.ui.screens.boost

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valrarix.tikboost.data.model.BoostType
import com.valrarix.tikboost.data.model.User
import com.valrarix.tikboost.ui.components.GradientButton
import com.valrarix.tikboost.ui.components.WarningBanner
import com.valrarix.tikboost.ui.theme.successGreen
import com.valrarix.tikboost.ui.theme.tikCyan
import com.valrarix.tikboost.ui.theme.tikPink
import com.valrarix.tikboost.viewmodel.BoostUiState
import com.valrarix.tikboost.viewmodel.TikBoostViewModel

/**
 * Takes the view model itself instead of callbacks. Because every edit goes straight to view model
 * state, nothing is lost when this LazyColumn item scrolls out and is disposed.
 */
@Composable
internal fun BoostFormContent(state: BoostUiState, vm: TikBoostViewModel, user: User?) {
    // The 18dp padding matches the horizontal inset of BoostScreen's header and list title.
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(
            "Create New Boost",
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.titleLarge
        )

        // Selection comes from state.boostType, so exactly one of the two buttons shows as
        // selected. Tapping the selected one calls updateBoostType again with the same value.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Both buttons use weight 1f, so they split the row width evenly.
            BoostTypeButton(
                Icons.Outlined.People,
                "Followers",
                state.boostType == BoostType.FOLLOWERS,
                Modifier.weight(1f),
                { vm.updateBoostType(BoostType.FOLLOWERS) }
            )
            BoostTypeButton(
                Icons.Outlined.Favorite,
                "Likes",
                state.boostType == BoostType.LIKES,
                Modifier.weight(1f),
                { vm.updateBoostType(BoostType.LIKES) }
            )
        }

        // The "@" is only a leading decoration and is not part of the stored username.
        OutlinedTextField(
            value = state.targetUsername,
            onValueChange = { vm.updateTargetUsername(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Target username") },
            placeholder = { Text("username") },
            leadingIcon = { Text("@") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )

        // The video URL field is hidden for follower boosts, but its text stays in state and
        // returns when Likes is picked again.
        AnimatedVisibility(visible = state.boostType == BoostType.LIKES) {
            OutlinedTextField(
                value = state.targetVideoUrl,
                onValueChange = { vm.updateTargetVideoUrl(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Video URL") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
        }

        // The label shows the stored Int, so it only ever shows whole coins, from 5 to 25 when set
        // by the slider.
        Text(
            "Coins per action: ${state.coinsPerAction}",
            style = MaterialTheme.typography.bodyMedium
        )
        // Slider positions are 1 coin apart because 19 steps split the 5..25 range into 20
        // intervals, giving 21 stops (5, 6, ..., 25). toInt() stores the snapped value as a whole
        // count.
        Slider(
            value = state.coinsPerAction.toFloat(),
            onValueChange = { vm.updateCoinsPerAction(it.toInt()) },
            valueRange = 5f..25f,
            steps = 19,
            colors = SliderDefaults.colors(thumbColor = tikPink, activeTrackColor = tikPink)
        )

        // After a drag, the label reads one of the 21 reachable counts, such as 5 or 10, never 6.
        Text(
            "Number of actions: ${state.actionsTarget}",
            style = MaterialTheme.typography.bodyMedium
        )
        // With 19 steps over 1..100 the stops are 4.95 apart (99 / 20), so toInt() truncates them
        // to 1, 5, 10, 15, ... 100. The count is not reachable in steps of 1.
        Slider(
            value = state.actionsTarget.toFloat(),
            onValueChange = { vm.updateActionsTarget(it.toInt()) },
            valueRange = 1f..100f,
            steps = 19,
            colors = SliderDefaults.colors(thumbColor = tikCyan, activeTrackColor = tikCyan)
        )

        Surface(
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            // SpaceBetween puts the label at the start and the amount at the end of the full-width
            // row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("Total cost", style = MaterialTheme.typography.bodyMedium)
                // The warning and the launch check below compare against this same
                // state.totalCost, so the figure shown is the figure this screen enforces.
                Text("${state.totalCost} coins", fontWeight = FontWeight.Bold)
            }
        }

        // A null user counts as 0 coins, so the warning appears whenever the total cost is above
        // zero. The same fallback keeps the launch button disabled.
        if ((user?.coins ?: 0) < state.totalCost) {
            // Shows the shortfall. For example, a total cost of 100 with 30 coins reads "70 more
            // coins".
            WarningBanner("You need ${state.totalCost - (user?.coins ?: 0)} more coins. Complete tasks first!")
        }

        // Error and success messages render independently, so both show if the state holds both.
        state.error?.let {
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.error.copy(alpha = 0.1f)
            ) {
                Text(
                    it,
                    modifier = Modifier.padding(10.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // Both messages come from the view model. BoostScreen's effect calls only clearBoostError
        // when a field changes, so this screen has no step that clears the success text.
        state.success?.let {
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = successGreen.copy(alpha = 0.1f)
            ) {
                Text(
                    it,
                    modifier = Modifier.padding(10.dp),
                    color = successGreen,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // Launch needs: not already submitting, enough coins, and a target username
        GradientButton(
            if (state.isLoading) "Creating..." else "Launch Boost",
            { vm.submitBoost() },
            Modifier.fillMaxWidth(),
            !state.isLoading && (user?.coins ?: 0) >= state.totalCost && state.targetUsername.isNotBlank()
        )
    }
}
