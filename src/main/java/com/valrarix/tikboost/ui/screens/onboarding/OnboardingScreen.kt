package com.valrarix.tikboost.ui.screens.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Celebration
import androidx.compose.material.icons.outlined.MonetizationOn
import androidx.compose.material.icons.outlined.RocketLaunch
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.valrarix.tikboost.ui.components.GradientButton
import com.valrarix.tikboost.ui.theme.tikPink
import kotlinx.coroutines.launch

private val pages = listOf(
    OnboardPage(
        Icons.Outlined.MonetizationOn,
        "Earn Coins",
        "Follow and like other creators' TikTok accounts and earn coins for every task you complete."
    ),
    OnboardPage(
        Icons.Outlined.RocketLaunch,
        "Boost Your Account",
        "Spend your coins on boosts that send real followers and likes to your own TikTok account."
    ),
    OnboardPage(
        Icons.Outlined.Celebration,
        "Ready to Grow",
        "Create an account or continue as a guest to start earning and boosting."
    )
)

/**
 * Swipeable intro pages with dots. "Next" moves one page on; "Skip" and, on the last page,
 * "Get Started" call [onFinished].
 */
@Composable
fun OnboardingScreen(onFinished: () -> Unit) {
    val pagerState = rememberPagerState(pageCount = { pages.size })
    val scope = rememberCoroutineScope()
    val isLast = pagerState.currentPage == pages.lastIndex

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // ── Skip ──────────────────────────────────────
        Box(Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.CenterEnd) {
            if (!isLast) TextButton(onClick = onFinished) { Text("Skip") }
        }

        // ── Pages ─────────────────────────────────────
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { index ->
            PageContent(pages[index])
        }

        // ── Dots ──────────────────────────────────────
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            pages.indices.forEach { i ->
                val selected = i == pagerState.currentPage
                Box(
                    Modifier
                        .size(if (selected) 10.dp else 8.dp)
                        .background(
                            if (selected) tikPink else MaterialTheme.colorScheme.outlineVariant,
                            CircleShape
                        )
                )
            }
        }
        Spacer(Modifier.height(24.dp))

        // ── Next / Get Started ────────────────────────
        GradientButton(
            if (isLast) "Get Started" else "Next",
            {
                if (isLast) onFinished()
                else scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
            },
            Modifier.fillMaxWidth()
        )
    }
}

@Composable
private fun PageContent(page: OnboardPage) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = tikPink.copy(alpha = 0.12f)
        ) {
            Icon(page.icon, null, Modifier.padding(28.dp).size(72.dp), tint = tikPink)
        }
        Spacer(Modifier.height(32.dp))
        Text(
            page.title,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(12.dp))
        Text(
            page.description,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 320.dp)
        )
    }
}
