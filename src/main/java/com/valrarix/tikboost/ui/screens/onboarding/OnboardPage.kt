/*
 * Bundles an icon with the title and description of one onboarding page.
 */
package com.valrarix.tikboost.ui.screens.onboarding

import androidx.compose.ui.graphics.vector.ImageVector

data class OnboardPage(val icon: ImageVector,
                       val title: String, val description: String)
