package com.valrarix.tikboost.ui.theme

import androidx.compose.ui.graphics.Color

// ── Brand Colours ─────────────────────────────────────────────────────────────
/** Brand pink: primary actions, follow tasks and accents. */
val tikPink = Color(0xFFFE2C55)

/** Brand cyan: secondary actions and like tasks; deep enough to carry white text. */
val tikCyan = Color(0xFF00B8CC)

/** Earned amounts and the claim action. */
val successGreen = Color(0xFF2ECC71)
