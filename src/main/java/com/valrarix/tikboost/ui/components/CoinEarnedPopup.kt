/*
 * Shows a short reward notice that animates in and out from a visibility flag the caller holds.
 * The component remembers the last amount seen while visible and draws that instead of the live
 * argument, so its text does not depend on when the caller resets its own state. It has no timer;
 * hiding it is entirely the caller's job.
 */
package com.valrarix.tikboost.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valrarix.tikboost.ui.theme.successGreen

// ── Coin Earned Popup ─────────────────────────────────────────────────────────
/**
 * Green "+N coins" pill that slides up while [visible]; the caller decides how long it stays.
 * The last shown amount is kept, so the exit animation does not flash "+0" once the caller
 * clears it.
 */
@Composable
fun CoinEarnedPopup(coins: Int, visible: Boolean) {
    // Starts from the first coins value. remember keeps it across recompositions, but not if the
    // popup leaves composition.
    var shown by remember { mutableIntStateOf(coins) }
    // Updated only while visible, so during the exit animation shown keeps the earlier amount. For
    // example, a caller that sets coins to 0 and visible to false together still sees "+15" slide
    // away. The write only changes state when coins differs, so it does not loop recomposition.
    if (visible) shown = coins
    // The slide lambdas return the full height, so the pill enters from one of its own heights
    // below and leaves the same way.
    AnimatedVisibility(
        visible = visible,
        enter   = fadeIn() + slideInVertically { it },
        exit    = fadeOut() + slideOutVertically { it }
    ) {
        Surface(shape = RoundedCornerShape(16.dp), color = successGreen, shadowElevation = 8.dp) {
            Row(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.MonetizationOn, null, Modifier.size(22.dp), tint = Color.White)
                Spacer(Modifier.width(8.dp))
                Text("+$shown", color = Color.White, fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.width(4.dp))
                Text("coins", color = Color.White, style = MaterialTheme.typography.titleSmall)
            }
        }
    }
}
