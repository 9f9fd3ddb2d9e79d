/*
 * Provides the shared primary button: a clickable Material Surface whose transparent container
 * lets the gradient Box inside paint the visible face. The enabled flag controls both tap handling
 * and the dimming.
 */
package com.valrarix.tikboost.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valrarix.tikboost.ui.theme.tikCyan
import com.valrarix.tikboost.ui.theme.tikPink

// ── Gradient Button ───────────────────────────────────────────────────────────
/**
 * Main call-to-action: white label on a pink-to-cyan gradient. When disabled it is drawn at 40%
 * alpha and ignores taps.
 */
@Composable
fun GradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // height and alpha are applied after the caller's modifier, so callers can set the width but
    // the height stays 52dp. The alpha dims the label along with the background.
    Surface(
        onClick  = onClick,
        modifier = modifier.height(52.dp).alpha(if (enabled) 1f else 0.4f),
        enabled  = enabled,
        shape    = RoundedCornerShape(14.dp),
        color    = Color.Transparent
    ) {
        // background comes before padding in the chain, so the gradient also fills the 20dp
        // horizontal padding around the label.
        Box(
            modifier = Modifier
                .background(Brush.horizontalGradient(listOf(tikPink, tikCyan)))
                .padding(horizontal = 20.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
        }
    }
}
