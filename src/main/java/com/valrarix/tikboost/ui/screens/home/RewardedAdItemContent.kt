/*
 * Renders one card in a lazy list that lets the user load a rewarded video ad and then watch it.
 * The caller owns three state holders: a loading flag, a ready flag and the loaded ad. The card
 * reads the two flags to choose the button label and the button action. The button calls
 * loadRewardedAd when no ad is ready and showRewardedAd once one is, passing the same holders each
 * time. Because the card reads those values during composition, it recomposes whenever those calls
 * change them.
 */
package com.valrarix.tikboost.ui.screens.home

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircleFilled
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.ads.rewarded.RewardedAd
import com.valrarix.tikboost.ui.theme.successGreen
import com.valrarix.tikboost.ui.theme.tikCyan
import com.valrarix.tikboost.viewmodel.TikBoostViewModel

/**
 * The flags and the ad arrive as MutableState holders rather than plain values, so the load and
 * show calls can write them and the card will pick up the change.
 */
@Composable
internal fun LazyItemScope.RewardedAdItemContent(
    isAdLoading:     MutableState<Boolean>,
    isAdReady:       MutableState<Boolean>,
    context:         Context,
    rewardedAd:      MutableState<RewardedAd?>,
    vm:              TikBoostViewModel,
    rewardedAdUnitId: String,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 2.dp
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Default.PlayCircleFilled,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = tikCyan
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "Earn with Rewarded Ads",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold
                )
                // The weighted spacer takes the Row's leftover width, which pushes the "+12" badge
                // against the right edge whatever the title's length.
                Spacer(Modifier.weight(1f))
                // This "+12" is a literal, as is the 12 in the ready label below; neither is read
                // from the ad, the view model or any other state.
                Text(
                    "+12",
                    style = MaterialTheme.typography.titleSmall,
                    color = successGreen,
                    fontWeight = FontWeight.Bold
                )
            }
            Text(
                "Watch a short video ad and earn coins. Small rewards keep the economy healthy for everyone.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                lineHeight = 20.sp
            )
            // The loading flag is checked first, so it wins if both flags are true: loading=true
            // with ready=true shows "Loading ad...". With both flags false the label invites a
            // load.
            val buttonText = when {
                isAdLoading.value -> "Loading ad..."
                isAdReady.value   -> "Watch Rewarded Ad +12 Coins"
                else              -> "Load Rewarded Ad"
            }
            // The button is disabled while the loading flag is true, so repeated taps cannot start
            // a second load until that flag is cleared.
            Button(
                onClick = {
                    // Show the ad once loaded, otherwise start loading it
                    if (isAdReady.value) {
                        // The show path gets the view model, the unit id and both flags, not just
                        // the ad, so the call has what it needs to act on the reward and update
                        // the state.
                        showRewardedAd(
                            context = context,
                            rewardedAd = rewardedAd,
                            vm = vm,
                            isAdReady = isAdReady,
                            rewardedAdUnitId = rewardedAdUnitId,
                            isAdLoading = isAdLoading
                        )
                    } else {
                        // The load path takes no view model; it only needs the unit id and the
                        // holders to report loading and readiness and to store the ad.
                        loadRewardedAd(
                            context = context,
                            rewardedAdUnitId = rewardedAdUnitId,
                            isAdLoading = isAdLoading,
                            isAdReady = isAdReady,
                            rewardedAd = rewardedAd
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isAdLoading.value,
                colors = ButtonDefaults.buttonColors(containerColor = tikCyan),
                shape = RoundedCornerShape(12.dp)
            ) {
                RewardedAdButtonLabel(buttonText)
            }
            // This note is fixed text and stays the same in every state of the flags.
            Text(
                "Real AdMob rewarded ads enabled.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
            )
        }
    }
}

/** The ad button's label: bold white text on the cyan button. */
@Composable
private fun RewardedAdButtonLabel(text: String) {
    Text(text, color = Color.White, fontWeight = FontWeight.Bold)
}
