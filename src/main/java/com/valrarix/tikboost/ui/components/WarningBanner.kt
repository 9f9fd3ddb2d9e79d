/*
 * Shows one caution message across the full width. Its colours are fixed values rather than
 * Material theme colours, so it looks the same under any colour scheme.
 */
package com.valrarix.tikboost.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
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

// ── Warning Banner ────────────────────────────────────────────────────────────
/** Full-width amber notice with a warning icon, for something that blocks the next step. */
@Composable
fun WarningBanner(text: String) {
    // fillMaxWidth is applied here and no modifier parameter exists, so callers control only the
    // text and the banner always spans its parent.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape    = RoundedCornerShape(12.dp),
        color    = Color(0xFF3B2200)
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Warning, null, Modifier.size(20.dp), tint = Color(0xFFFF8C00))
            Spacer(Modifier.width(8.dp))
            // The text has no line limit, so a long message wraps and the banner grows taller
            // while the icon stays vertically centred.
            Text(
                text,
                color = Color(0xFFFF8C00),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
