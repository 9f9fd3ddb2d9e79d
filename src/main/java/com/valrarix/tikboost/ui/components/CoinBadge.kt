/*
 * Draws a coin count as a rounded pill tinted with one shared colour, used wherever a balance is
 * shown. It is stateless: the caller passes the amount on every recomposition, and the badge only
 * formats and paints it.
 */
package com.valrarix.tikboost.ui.components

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * File-private, so the icon tint, the text colour and the 15%-alpha background all come from this
 * one value and stay matched.
 */
private val coinGold = Color(0xFFFFD54F)

// ── Coin Badge ────────────────────────────────────────────────────────────────
/**
 * Gold pill with a coin amount. [showIcon] false drops the coin icon, for places where a label
 * beside the badge already says what the number is.
 */
@Composable
fun CoinBadge(coins: Int, modifier: Modifier = Modifier, showIcon: Boolean = true) {
    Surface(modifier = modifier, shape = RoundedCornerShape(12.dp), color = coinGold.copy(alpha = 0.15f)) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (showIcon) {
                Icon(Icons.Default.MonetizationOn, null, Modifier.size(16.dp), tint = coinGold)
                Spacer(Modifier.width(4.dp))
            }
            // The amount is printed as plain Int text with no grouping or abbreviation, so 12500
            // shows as "12500" and a negative value keeps its minus sign.
            Text("$coins", color = coinGold, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
        }
    }
}
