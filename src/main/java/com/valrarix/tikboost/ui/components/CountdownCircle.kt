/*
 * Draws a circular timer from two plain integers. The caller owns the ticking and recomposes with
 * a smaller remaining value; this composable keeps no state.
 */
package com.valrarix.tikboost.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valrarix.tikboost.ui.theme.tikPink

// ── Countdown Circle ──────────────────────────────────────────────────────────
/**
 * Ring that empties clockwise from the top as [remaining] falls towards 0 out of [total], with
 * the seconds left in the middle. A non-positive total draws an empty ring.
 */
@Composable
fun CountdownCircle(remaining: Int, total: Int) {
    // The ratio is clamped. For example, 12 remaining of 30 gives 0.4 and a 144° arc, while 40 of
    // 30 caps at a full ring.
    val progress = if (total > 0) (remaining.toFloat() / total).coerceIn(0f, 1f) else 0f
    val track = MaterialTheme.colorScheme.surfaceVariant
    Box(Modifier.size(56.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize().padding(3.dp)) {
            val stroke = Stroke(width = 5.dp.toPx(), cap = StrokeCap.Round)
            // The full track is drawn first and the pink arc second, so the arc lies on top of the
            // track.
            drawArc(track, startAngle = 0f, sweepAngle = 360f, useCenter = false, style = stroke)
            drawArc(tikPink, startAngle = -90f, sweepAngle = 360f * progress, useCenter = false, style = stroke)
        }
        // A negative remaining shows as "0s". The label is not capped at total, so 40 of 30 still
        // reads "40s".
        Text("${remaining.coerceAtLeast(0)}s", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
    }
}
