/*
 * Renders the body of the dialog for one follow or like task: it shows the target and reward,
 * opens the target in TikTok, and gates the claim button. All flow state comes from the caller
 * through parameters, and user actions go back only through onMarkReturned, onConfirm and onSkip.
 * Claiming needs canConfirm first and hasReturnedFromTikTok second, with no claim already in
 * flight. The hint text and the button label test these conditions in the same order, so both show
 * the first unmet step. openInTikTok builds the URL and tries the known app packages before
 * falling back to any handler for the link.
 */
package com.valrarix.tikboost.ui.screens.tasks

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.valrarix.tikboost.data.model.Task
import com.valrarix.tikboost.ui.components.CountdownCircle
import com.valrarix.tikboost.ui.components.CoinBadge
import com.valrarix.tikboost.ui.components.GradientButton
import com.valrarix.tikboost.ui.theme.successGreen
import com.valrarix.tikboost.ui.theme.tikPink

/**
 * Stateless: this composable never changes canConfirm, hasReturnedFromTikTok, isClaiming or error
 * itself, so the caller must recompose it with new values after each callback.
 */
@Composable
private fun TaskActionDialogContent(
    isFollow: Boolean,
    task: Task,
    hasReturnedFromTikTok: Boolean,
    canConfirm: Boolean,
    onMarkReturned: () -> Unit,
    error: String?,
    isClaiming: Boolean,
    onConfirm: () -> Unit,
    onSkip: () -> Unit,
    context: Context,
    timerSeconds: Int
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = if (isFollow) "Follow this account" else "Like this video",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.ExtraBold
        )

        Spacer(Modifier.height(8.dp))

        Text(
            text = task.targetUsername,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold,
            color = tikPink
        )

        Spacer(Modifier.height(20.dp))

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text("Reward:", style = MaterialTheme.typography.bodyMedium)
            CoinBadge(task.coinsReward, Modifier, false)
        }

        Spacer(Modifier.height(20.dp))

        GradientButton(
            text = if (isFollow) "Open in TikTok ↗" else "Open Video in TikTok ↗",
            onClick = { openInTikTok(task, isFollow, context) },
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(Modifier.height(16.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // remaining is the caller's live countdown while total is the task's full duration, so
            // the circle shows, for example, 12 of 30 seconds left.
            CountdownCircle(remaining = timerSeconds, total = task.timerSeconds)
            Column(horizontalAlignment = Alignment.Start) {
                Text(
                    text = when {
                        // canConfirm is checked first, so when both flags are false the user is
                        // told to open TikTok rather than to return.
                        !canConfirm -> "Open TikTok, complete the action, then come back."
                        !hasReturnedFromTikTok -> "Return from TikTok to confirm."
                        else -> "Ready! Confirm to receive your coins."
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f)
                )
            }
        }

        // Appears only when canConfirm is true but no return has been recorded. The claim button
        // stays disabled until the caller answers onMarkReturned by passing hasReturnedFromTikTok
        // as true.
        if (!hasReturnedFromTikTok && canConfirm) {
            Spacer(Modifier.height(8.dp))
            TextButton(
                onClick = onMarkReturned,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("I already returned from TikTok")
            }
        }

        // Any non-null error is shown, whatever the other flags are.
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = error,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
        }

        Spacer(Modifier.height(12.dp))

        // This warning appears for follow tasks only, and like tasks skip straight to the claim
        // button.
        if (isFollow) {
            Surface(
                color = Color(0xFF3B2200),
                shape = RoundedCornerShape(8.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    text = "⚠️ You must follow this account BEFORE adding it.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFFFF8C00),
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(12.dp)
                )
            }
            Spacer(Modifier.height(12.dp))
        }

        // Excluding isClaiming keeps a second tap from calling onConfirm again while the first
        // claim is still running.
        Button(
            onClick = onConfirm,
            enabled = canConfirm && hasReturnedFromTikTok && !isClaiming,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = successGreen,
                disabledContainerColor = MaterialTheme.colorScheme.outline
            )
        ) {
            // The label takes the same three flags as the enabled check, so a disabled button
            // always names the condition it is waiting on.
            TaskClaimButtonLabel(
                isClaiming = isClaiming,
                canConfirm = canConfirm,
                hasReturnedFromTikTok = hasReturnedFromTikTok
            )
        }

        // Skip stays enabled in every state, including while a claim is in flight.
        TextButton(onClick = onSkip) {
            Text("Skip")
        }
    }
}

/**
 * Claim button label: a spinner while the claim is in flight, otherwise what is still needed
 * before coins can be claimed.
 */
@Composable
private fun TaskClaimButtonLabel(isClaiming: Boolean, canConfirm: Boolean, hasReturnedFromTikTok: Boolean) {
    if (isClaiming) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text(
            text = when {
                !canConfirm -> "Wait for the timer"
                !hasReturnedFromTikTok -> "Come back from TikTok first"
                else -> "Claim coins"
            },
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Launches only a view intent and returns nothing. Every launch failure is swallowed, so callers
 * get no signal that nothing opened.
 */
internal fun openInTikTok(task: Task, isFollow: Boolean, context: Context) {
    // trimStart removes every leading '@', so "@@user" becomes "user". The profile URL then adds
    // exactly one back.
    val cleanUsername = task.targetUsername.trimStart('@')
    // Follow tasks always open the profile and ignore targetVideoUrl. Like tasks use the video URL
    // when it is non-blank and otherwise fall back to the site's home page.
    val tiktokUrl = when {
        isFollow -> "https://www.tiktok.com/@$cleanUsername"
        task.targetVideoUrl.isNotBlank() -> task.targetVideoUrl
        else -> "https://www.tiktok.com"
    }

    // One intent is reused for every attempt, with only its target package changed on each pass.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(tiktokUrl))
    val tiktokPackages = listOf(
        "com.zhiliaoapp.musically",
        "com.ss.android.ugc.aweme",
        "com.ss.android.ugc.trill"
    )

    var launched = false
    // Packages are tried in list order, and the first startActivity that does not throw ends the
    // loop. When a package is not installed, the call throws and the next package is tried.
    for (pkg in tiktokPackages) {
        intent.setPackage(pkg)
        try {
            context.startActivity(intent)
            launched = true
            break
        } catch (_: Exception) {
            continue
        }
    }

    if (!launched) {
        // Clearing the package lets the system pick any app that handles the URL, such as a
        // browser. If none exists, the exception is dropped so the dialog does not crash.
        intent.setPackage(null)
        try {
            context.startActivity(intent)
        } catch (_: Exception) {
            // No browser available
        }
    }
}
