/*
 * Pairs an id and a label with an icon for one navigation entry.
 */
package com.valrarix.tikboost.ui.screens.home

import androidx.compose.ui.graphics.vector.ImageVector

data class NavItem(val id: String, val label: String, val icon: ImageVector)
