/*
 * Draws a label chip that does not respond to taps, whose colour depends only on a boolean. The
 * caller chooses the wording and decides whether the task counts as a follow.
 */
package com.valrarix.tikboost.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valrarix.tikboost.ui.theme.tikCyan
import com.valrarix.tikboost.ui.theme.tikPink

// ── Task Type Chip ────────────────────────────────────────────────────────────
/** Small tinted label for a task's kind: pink for follow tasks, cyan for like tasks. */
@Composable
fun TaskTypeChip(label: String, isFollow: Boolean) {
    // Every non-follow task gets cyan; there is no third colour. The colour fills the chip at 15%
    // alpha and colours the text at full strength.
    val color = if (isFollow) tikPink else tikCyan
    Surface(shape = RoundedCornerShape(12.dp), color = color.copy(alpha = 0.15f)) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = color,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
