/*
 * Renders the earn-coins screen from the view model's tasksState: a spinner while loading, a
 * prompt when there are no tasks, or a list with one card per boost group, plus a coin popup and a
 * dialog for the active task. The screen keeps no state of its own; TasksScreen reads everything
 * from TikBoostViewModel and sends every action back to it. Tapping Open on a card passes the
 * group's first task to openTask. Whenever tasksState.activeTask is set, TaskActionDialog shows,
 * and its buttons call confirmTask, markReturnedFromTikTok and skipTask. Each time the screen
 * resumes, respawnDueTasks runs before clearNavFlags.
 */
package com.valrarix.tikboost.ui.screens.tasks

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.KeyboardReturn
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.valrarix.tikboost.data.model.Task
import com.valrarix.tikboost.data.model.TaskType
import com.valrarix.tikboost.ui.Screen
import com.valrarix.tikboost.ui.components.CoinBadge
import com.valrarix.tikboost.ui.components.CoinEarnedPopup
import com.valrarix.tikboost.ui.components.GradientButton
import com.valrarix.tikboost.ui.components.TaskTypeChip
import com.valrarix.tikboost.ui.screens.home.AppBottomBar
import com.valrarix.tikboost.ui.theme.tikCyan
import com.valrarix.tikboost.ui.theme.tikPink
import com.valrarix.tikboost.viewmodel.TikBoostViewModel

// ─── Tasks Screen ─────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TasksScreen(
    onNavigateHome: () -> Unit,
    onNavigateBoost: () -> Unit,
    onNavigateProfile: () -> Unit,
    vm: TikBoostViewModel = hiltViewModel()
) {
    // Both flows are collected only while the lifecycle is at least STARTED, so the screen stops
    // reading state in the background and picks up the latest value when it comes back.
    val tasksState  by vm.tasksState.collectAsStateWithLifecycle()
    // Nullable; while it is null the top bar shows no coin badge.
    val user        by vm.currentUser.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Respawn due tasks as soon as the screen is visible
    LaunchedEffect(lifecycleOwner) {
        // repeatOnLifecycle runs the block each time the lifecycle reaches RESUMED and cancels it
        // when the lifecycle drops below that, so coming back to the app, for example from TikTok,
        // triggers these calls again, not only on first composition. The LaunchedEffect key
        // restarts this loop if the owner changes.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Runs before clearNavFlags on every resume, in this fixed order.
            vm.respawnDueTasks()
            vm.clearNavFlags()
        }
    }

    // The bottom bar marks this route as current and gets a no-op for the Tasks tab, so tapping
    // that tab here does nothing.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The weight makes the title fill the row and pushes the coin badge to the
                        // end.
                        Text("Earn Coins", fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.weight(1f))
                        user?.let {
                            CoinBadge(it.coins)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(MaterialTheme.colorScheme.background)
            )
        },
        bottomBar = {
            AppBottomBar(
                current = Screen.Tasks.route,
                onNavigateHome = onNavigateHome,
                onNavigateTasks = {},
                onNavigateBoost = onNavigateBoost,
                onNavigateProfile = onNavigateProfile
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Branches are tried in order, so isLoading wins even when tasks is non-empty, and the
            // empty prompt only appears once loading has finished.
            when {
                tasksState.isLoading -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }

                // When there is nothing to earn, the prompt offers boosting the user's own account
                // through onNavigateBoost instead.
                tasksState.tasks.isEmpty() -> {
                    Column(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            Icons.Outlined.EmojiEmotions,
                            contentDescription = null,
                            modifier = Modifier.size(64.dp),
                            tint = tikCyan
                        )
                        Spacer(Modifier.height(12.dp))
                        Text("All caught up!", fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge)
                        Text("No tasks available right now.\nCheck back soon or boost your own account!",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                            style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(20.dp))
                        GradientButton("Boost My Account", onNavigateBoost, modifier = Modifier.fillMaxWidth())
                    }
                }

                else -> {
                    // Group by boostId — one card per boost
                    val grouped = tasksState.tasks
                        .groupBy { it.boostId.ifBlank { "${it.targetUsername}_${it.type.name}" } }
                        .values.toList()
                        .sortedByDescending { group -> group.size }
                    // Tasks that share a non-blank boostId form one group. A task with a blank
                    // boostId falls back to its username and type, e.g. boostId "" with
                    // targetUsername "sample" and FOLLOW gives the key "sample_FOLLOW". Groups are
                    // ordered largest first, so a boost with 3 tasks is listed before one with 1.
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The header counts groups, not tasks: 3 tasks in one boost plus 1 in
                        // another reads "2 boosts available".
                        item {
                            Text(
                                "${grouped.size} boosts available",
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
                            )
                        }
                        // Each item's key is the group's boostId when that is non-blank, otherwise
                        // the first task's id, so Compose keeps each card's identity as the list
                        // changes. groupBy only makes non-empty groups, so group.first() below
                        // always has an element.
                        items(
                            grouped,
                            key = { group ->
                                group.firstOrNull()?.boostId?.takeIf { it.isNotBlank() }
                                    ?: group.firstOrNull()?.id ?: ""
                            }
                        ) { group ->
                            TaskCard(
                                task = group.first(),
                                availableCount = group.size,
                                onOpen = { vm.openTask(group.first()) }
                            )
                        }
                        // Trailing space lets the last card scroll above the area where the coin
                        // popup appears, 100dp from the bottom.
                        item { Spacer(Modifier.height(100.dp)) }
                    }
                }
            }

            // Coins earned popup
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 100.dp)
            ) {
                // Declared after the list inside the same Box, so it draws on top of it. The 0
                // fallback is only used while visible is false.
                CoinEarnedPopup(
                    coins = tasksState.justEarned ?: 0,
                    visible = tasksState.justEarned != null
                )
            }
        }

        // Dialog for the task currently in progress
        tasksState.activeTask?.let { activeTask ->
            TaskActionDialog(
                task              = activeTask,
                timerSeconds      = tasksState.timerSeconds,
                canConfirm        = tasksState.canConfirm,
                hasReturnedFromTikTok = tasksState.hasReturnedFromTikTok,
                isClaiming        = tasksState.isClaiming,
                error             = tasksState.error,
                onConfirm         = { vm.confirmTask() },
                onMarkReturned    = { vm.markReturnedFromTikTok() },
                onSkip            = { vm.skipTask() }
            )
        }
    }
}

// ─── Task Card ────────────────────────────────────────────────────────────────

@Composable
private fun TaskCard(task: Task, availableCount: Int = 1, onOpen: () -> Unit) {
    // Every type other than FOLLOW gets the like styling: cyan colors, a thumbs-up icon and the
    // "Like Video" label.
    val isFollow = task.type == TaskType.FOLLOW
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 2.dp
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Task type icon
            Surface(
                modifier = Modifier.size(52.dp),
                shape = RoundedCornerShape(50),
                color = if (isFollow) tikPink.copy(alpha = 0.15f) else tikCyan.copy(alpha = 0.15f)
            ) {
                // RoundedCornerShape(50) above is a percentage, which makes the 52dp surface a
                // circle. This Box centers the 26dp icon inside it.
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = if (isFollow) Icons.Outlined.PersonAdd else Icons.Outlined.ThumbUp,
                        contentDescription = null,
                        tint = if (isFollow) tikPink else tikCyan,
                        modifier = Modifier.size(26.dp)
                    )
                }
            }

            Spacer(Modifier.width(12.dp))

            // The weight gives the name column the remaining width, which keeps the coin badge and
            // button at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(task.targetUsername, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TaskTypeChip(if (isFollow) "Follow" else "Like Video", isFollow)
                    // The count appears only for groups of two or more. For example,
                    // availableCount 3 shows "• 3 left", while a single task shows only the chip.
                    if (availableCount > 1) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "• $availableCount left",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
                        )
                    }
                }
            }

            Spacer(Modifier.width(10.dp))

            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Shows the reward of the task passed in, which is the group's first task.
                CoinBadge(task.coinsReward)
                Spacer(Modifier.height(6.dp))
                // The fixed 32dp height and zero vertical padding keep the button compact. Tapping
                // it only calls onOpen.
                Button(
                    onClick = onOpen,
                    modifier = Modifier.height(32.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = tikPink),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
                ) {
                    Text("Open", style = MaterialTheme.typography.labelSmall, color = Color.White)
                }
            }
        }
    }
}

// ─── Task Action Dialog ────────────────────────────────────────────────────────

@Composable
private fun TaskActionDialog(
    task: Task,
    timerSeconds: Int,
    canConfirm: Boolean,
    hasReturnedFromTikTok: Boolean,
    isClaiming: Boolean,
    error: String?,
    onConfirm: () -> Unit,
    onMarkReturned: () -> Unit,
    onSkip: () -> Unit
) {
    // Read during composition so the click handler below can pass it to openInTikTok.
    val context   = LocalContext.current
    // Uses the same FOLLOW test as TaskCard, so the dialog's icon, colors and wording match the
    // card it was opened from.
    val isFollow  = task.type == TaskType.FOLLOW

    // A back press or a tap outside the dialog calls onSkip, the same handler as the Skip button
    // at the bottom.
    Dialog(onDismissRequest = onSkip) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Task header
                Icon(
                    imageVector = if (isFollow) Icons.Outlined.PersonAdd else Icons.Outlined.ThumbUp,
                    contentDescription = null,
                    tint = if (isFollow) tikPink else tikCyan,
                    modifier = Modifier.size(40.dp)
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    if (isFollow) "Follow" else "Like Video",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                // Here the username carries an @ prefix; the card shows it without one.
                Text(
                    "@${task.targetUsername}",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall
                )

                Spacer(Modifier.height(16.dp))

                // Instructions
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The steps depend only on the task type and the username. The follow variant
                    // names the account, and the like variant does not.
                    Text(
                        text = if (isFollow)
                            "1. Tap 'Open in TikTok'\n" +
                            "2. Follow @${task.targetUsername}\n" +
                            "3. Come back here — your reward updates automatically."
                        else
                            "1. Tap 'Open in TikTok'\n" +
                            "2. Like this video\n" +
                            "3. Come back here — your reward updates automatically.",
                        modifier = Modifier.padding(14.dp),
                        style = MaterialTheme.typography.bodySmall,
                        lineHeight = 20.sp
                    )
                }

                // The next button passes the task, its type flag and the context to openInTikTok.
                Spacer(Modifier.height(20.dp))

                // Open in TikTok button
                Button(
                    onClick = { openInTikTok(task, isFollow, context) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isFollow) tikPink else tikCyan
                    )
                ) {
                    Icon(Icons.Outlined.OpenInNew, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Open in TikTok", fontWeight = FontWeight.Bold)
                }

                Spacer(Modifier.height(12.dp))

                // Manual "I'm back" button — visible until the return has been registered
                if (!hasReturnedFromTikTok) {
                    // Calls onMarkReturned. Once hasReturnedFromTikTok becomes true, the button
                    // and its spacer both disappear on recomposition.
                    OutlinedButton(
                        onClick = onMarkReturned,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Icon(Icons.Outlined.KeyboardReturn, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("I'm back from TikTok")
                    }
                    Spacer(Modifier.height(8.dp))
                }

                // Why the last claim was refused, e.g. before the return from TikTok
                if (error != null) {
                    // Shown just above the claim button, whose label then reads "Try Again".
                    Text(
                        error,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                }

                // Claim coins button — enabled once the task can be confirmed
                Button(
                    onClick = onConfirm,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canConfirm && !isClaiming,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (canConfirm) MaterialTheme.colorScheme.primary
                                         else MaterialTheme.colorScheme.surfaceVariant,
                        contentColor   = if (canConfirm) MaterialTheme.colorScheme.onPrimary
                                         else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                    )
                ) {
                    // The claim button is enabled only when canConfirm is true and no claim is
                    // running. While isClaiming is true, a small spinner replaces the coin icon
                    // and the label.
                    if (isClaiming) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        // Picks the same color as the button content in each state, so the coin's
                        // inner ring matches the label text.
                        val canvasColor = if (canConfirm) MaterialTheme.colorScheme.onPrimary
                                          else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                        // Draws the coin icon: a gold disc, then a second disc drawn SrcAtop at
                        // half alpha so it tints only the pixels the first disc covered, then an
                        // inner ring. On the 20dp canvas, the disc radius is 10dp and the ring
                        // radius is 5dp.
                        Canvas(modifier = Modifier.size(20.dp)) {
                            val goldPrimary = Color(0xFFFFD54F)
                            val goldShadow  = Color(0xFFFFB300)
                            drawCircle(color = goldPrimary, radius = size.minDimension / 2, style = Fill)
                            drawCircle(
                                color = goldShadow,
                                radius = size.minDimension / 2,
                                style = Fill,
                                blendMode = BlendMode.SrcAtop,
                                alpha = 0.5f
                            )
                            // The stroke width converts 1dp to pixels for the current density, so
                            // the ring looks equally thin on every screen.
                            drawCircle(
                                color = canvasColor,
                                radius = size.minDimension / 4,
                                style = Stroke(width = 1.dp.toPx())
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        // The label follows a priority. An error shows "Try Again" whatever
                        // canConfirm is. Otherwise a false canConfirm shows the countdown, e.g.
                        // timerSeconds 7 reads "Verifying… 7s". Only then does the reward appear,
                        // e.g. "Claim 5 Tikcoins" for coinsReward 5.
                        Text(
                            when {
                                error != null -> "Try Again"
                                !canConfirm   -> "Verifying… ${timerSeconds}s"
                                else          -> "Claim ${task.coinsReward} Tikcoins"
                            },
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                Spacer(Modifier.height(8.dp))
                // Same handler as dismissing the dialog, so skipping by button, back press or
                // outside tap all end the same way.
                TextButton(onClick = onSkip) {
                    Text("Skip this task", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
                }
            }
        }
    }
}
