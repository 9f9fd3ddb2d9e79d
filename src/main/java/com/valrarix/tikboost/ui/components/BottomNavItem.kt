package com.valrarix.tikboost.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

// ── Bottom Nav Item ───────────────────────────────────────────────────────────
data class BottomNavItem(val label: String, val icon: ImageVector, val route: String)
