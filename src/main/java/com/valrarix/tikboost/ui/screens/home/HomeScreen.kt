/*
 * Builds the home tab: it collects the current user and the coin transactions from
 * TikBoostViewModel and stacks a greeting, balance, stats, shortcuts, a promo, a rewarded-ad card,
 * a how-it-works card and recent activity in one LazyColumn. The rewarded ad's state is three
 * remembered MutableStates owned by HomeScreen: the loaded ad, a loading flag and a ready flag.
 * They are passed by reference to loadRewardedAd, showRewardedAd and RewardedAdItemContent, so a
 * load callback's writes reach whatever composable reads them. A load starts when the screen
 * enters composition. Showing an ad drops it and starts the next load. Leaving the screen goes
 * only through the navigation lambdas.
 */
package com.valrarix.tikboost.ui.screens.home

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.valrarix.tikboost.data.model.CoinTransaction
import com.valrarix.tikboost.data.model.CoinTxType
import com.valrarix.tikboost.data.model.User
import com.valrarix.tikboost.ui.Screen
import com.valrarix.tikboost.ui.theme.successGreen
import com.valrarix.tikboost.ui.theme.tikCyan
import com.valrarix.tikboost.ui.theme.tikPink
import com.valrarix.tikboost.viewmodel.TikBoostViewModel

/**
 * Home destination. It holds the rewarded-ad state for its children and forwards the caller's tab
 * callbacks to the bottom bar and quick actions.
 */
@Composable
fun HomeScreen(
    onNavigateTasks: () -> Unit,
    onNavigateBoost: () -> Unit,
    onNavigateProfile: () -> Unit,
    vm: TikBoostViewModel = hiltViewModel()
) {
    val user         by vm.currentUser.collectAsStateWithLifecycle()
    val transactions by vm.transactions.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // These three states come from remember, so they last across recompositions only while
    // HomeScreen stays in composition; the ad callbacks and the ad card write and read these same
    // objects.
    val rewardedAd = remember { mutableStateOf<RewardedAd?>(null) }
    val isAdLoading = remember { mutableStateOf(false) }
    val isAdReady = remember { mutableStateOf(false) }
    // This id is passed to both the first load and to RewardedAdItemContent, so reloads after
    // showing use the same unit as the first load.
    val rewardedAdUnitId = "YOUR_REWARDED_AD_UNIT_ID"

    // Keyed on Unit, this effect starts one load each time HomeScreen enters composition. The
    // guard inside loadRewardedAd also stops a second load while one is pending or an ad is ready.
    LaunchedEffect(Unit) {
        loadRewardedAd(
            context = context,
            rewardedAdUnitId = rewardedAdUnitId,
            isAdLoading = isAdLoading,
            isAdReady = isAdReady,
            rewardedAd = rewardedAd
        )
    }

    // Home is the current tab, so its own bar entry gets an empty lambda and tapping it does
    // nothing.
    Scaffold(
        bottomBar = {
            AppBottomBar(
                current          = Screen.Home.route,
                onNavigateHome   = {},
                onNavigateTasks  = onNavigateTasks,
                onNavigateBoost  = onNavigateBoost,
                onNavigateProfile= onNavigateProfile
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(bottom = 24.dp)
        ) {
            // ── Header ──────────────────────────────────────
            item { GreetingHeader(user) }

            // ── Balance Card ─────────────────────────────────
            item { BalanceCard() }

            // ── Stats Row ────────────────────────────────────
            item { StatsRow() }

            // ── Quick Actions ─────────────────────────────────
            item { QuickActions(onNavigateTasks, onNavigateBoost) }

            // ── Promo Banner ──────────────────────────────────
            item { PromoBanner(user) }

            // The card receives the shared state objects, the view model and the unit id, so it
            // reads the same loading and ready flags that the load callbacks set.
            item {
                RewardedAdItemContent(
                    isAdLoading = isAdLoading,
                    isAdReady = isAdReady,
                    context = context,
                    rewardedAd = rewardedAd,
                    vm = vm,
                    rewardedAdUnitId = rewardedAdUnitId
                )
            }

            // ── Featured Section ─────────────────────────────
            item { FeaturedSection() }

            // ── Recent Transactions ───────────────────────────
            item {
                // Header row for the activity list; SpaceBetween has no effect with the single
                // title it holds.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "Recent Activity",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }

            // An empty list yields one placeholder item instead of zero rows, so the section never
            // renders blank.
            if (transactions.isEmpty()) {
                item { EmptyTransactions() }
            } else {
                // Rows are built by index from the list collected above; each row's icon comes
                // from the transaction type and its time text from timeAgo.
                items(transactions.size) { index ->
                    val tx = transactions[index]
                    // Any type not listed (REFUND) falls back to the Settings icon.
                    TransactionRow(
                        icon        = when(tx.type) {
                            CoinTxType.EARNED_TASK  -> Icons.Default.PlayArrow
                            CoinTxType.SPENT_BOOST  -> Icons.Default.Star
                            CoinTxType.PURCHASE     -> Icons.Default.ShoppingCart
                            CoinTxType.BONUS_SIGNUP -> Icons.Default.Person
                            else             -> Icons.Default.Settings
                        },
                        description = tx.description,
                        amount      = tx.amount,
                        time        = tx.timeAgo()
                    )
                }
            }
        }
    }
}

/**
 * Starts one asynchronous rewarded-ad load and reports the outcome only through the three states
 * passed in. It returns at once; the callback fills in rewardedAd and the flags later.
 */
internal fun loadRewardedAd(
    context: Context,
    rewardedAdUnitId: String,
    isAdLoading: MutableState<Boolean>,
    isAdReady: MutableState<Boolean>,
    rewardedAd: MutableState<RewardedAd?>
) {
    // A load is skipped while one is in flight or an ad is already waiting. For example, with
    // isAdReady true a second call does nothing, which is why showRewardedAd clears that flag
    // before calling here.
    if (isAdLoading.value || isAdReady.value) return
    isAdLoading.value = true
    val adRequest = AdRequest.Builder().build()
    RewardedAd.load(
        context,
        rewardedAdUnitId,
        adRequest,
        object : RewardedAdLoadCallback() {
            // The ad is stored before isAdReady turns true, so any reader that sees ready also
            // finds a non-null ad.
            override fun onAdLoaded(ad: RewardedAd) {
                rewardedAd.value = ad
                isAdReady.value = true
                isAdLoading.value = false
            }

            // Both callbacks clear isAdLoading. Nothing here retries after a failure; the card
            // stays not ready until the screen enters composition again or a shown ad triggers a
            // reload.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Dropping any earlier ad here makes showRewardedAd return early rather than show
                // an ad from an older load.
                rewardedAd.value = null
                isAdReady.value = false
                isAdLoading.value = false
            }
        }
    )
}

/**
 * Shows the loaded ad over the current Activity, grants a fixed reward through the view model when
 * the viewer earns it, then resets the ad state and requests the next ad.
 */
internal fun showRewardedAd(
    context: Context,
    rewardedAd: MutableState<RewardedAd?>,
    vm: TikBoostViewModel,
    isAdReady: MutableState<Boolean>,
    rewardedAdUnitId: String,
    isAdLoading: MutableState<Boolean>
) {
    // If the context is not itself an Activity, or no ad is loaded, the function returns before
    // showing anything and before the reload below.
    val activity = context as? Activity ?: return
    val ad = rewardedAd.value ?: return
    // The reward lambda runs when the viewer earns the reward, which can be after this function
    // has returned. It ignores the reward item it receives and always passes 12 to claimAdReward.
    ad.show(activity) { _ ->
        val rewardAmount = 12
        vm.claimAdReward(rewardAmount)
    }
    // A rewarded ad object is shown once, so it is dropped here, whether or not the viewer earns
    // the reward. isAdReady must be cleared before the reload below, because loadRewardedAd
    // returns early while it is still true.
    rewardedAd.value = null
    isAdReady.value = false
    // The reload reuses the same state objects, so the card moves to loading and then back to
    // ready once the next ad arrives.
    loadRewardedAd(
        context = context,
        rewardedAdUnitId = rewardedAdUnitId,
        isAdLoading = isAdLoading,
        isAdReady = isAdReady,
        rewardedAd = rewardedAd
    )
}

// ── Sections ─────────────────────────

/** Greeting with the user's display name; "there" until the user loads or if the name is blank. */
@Composable
private fun GreetingHeader(user: User?) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp)) {
        Text(
            "Welcome back",
            color = MaterialTheme.colorScheme.onSurface.copy(0.5f),
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            "Hi, ${user?.displayName?.takeIf { it.isNotBlank() } ?: "there"} 👋",
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.headlineSmall
        )
    }
}

/**
 * The signed-in user's coin balance; 0 until the user loads. hiltViewModel() here returns the
 * screen's own view model, since both are scoped to the same back stack entry.
 */
@Composable
private fun BalanceCard(vm: TikBoostViewModel = hiltViewModel()) {
    val user by vm.currentUser.collectAsStateWithLifecycle()
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        shape    = RoundedCornerShape(16.dp)
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(Brush.horizontalGradient(listOf(tikPink, tikCyan)))
                .padding(20.dp)
        ) {
            Text("Your balance", color = Color.White.copy(0.8f), style = MaterialTheme.typography.labelLarge)
            Row(verticalAlignment = Alignment.Bottom) {
                // The amount is drawn larger than the "coins" label; the label's 6 dp bottom
                // padding lifts it within the bottom-aligned row.
                Text("${user?.coins ?: 0}", color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.width(6.dp))
                Text("coins", color = Color.White.copy(0.8f), modifier = Modifier.padding(bottom = 6.dp))
            }
        }
    }
}

/** The signed-in user's coins, tasks completed and boosts created, each 0 until the user loads. */
@Composable
private fun StatsRow(vm: TikBoostViewModel = hiltViewModel()) {
    val user by vm.currentUser.collectAsStateWithLifecycle()
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Each of the three tiles has weight 1f, so they split the row width equally after the two
        // 10 dp gaps.
        StatMini(Modifier.weight(1f), Icons.Default.MonetizationOn, "${user?.coins ?: 0}", "Coins")
        StatMini(Modifier.weight(1f), Icons.Default.CheckCircle, "${user?.tasksCompleted ?: 0}", "Tasks done")
        StatMini(Modifier.weight(1f), Icons.Default.RocketLaunch, "${user?.boostsCreated ?: 0}", "Boosts")
    }
}

/** Two shortcuts: "Earn Coins" opens Tasks and "Boost" opens Boost. */
@Composable
private fun QuickActions(onNavigateTasks: () -> Unit, onNavigateBoost: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        QuickActionCard(
            Modifier.weight(1f), Icons.Default.PlayArrow, "Earn Coins", "Follow & like",
            Brush.linearGradient(listOf(tikPink, tikPink.copy(alpha = 0.6f))), onNavigateTasks
        )
        QuickActionCard(
            Modifier.weight(1f), Icons.Default.RocketLaunch, "Boost", "Grow your account",
            Brush.linearGradient(listOf(tikCyan, tikCyan.copy(alpha = 0.6f))), onNavigateBoost
        )
    }
}

/** Promo that asks users with no linked TikTok account to add one, and otherwise to boost. */
@Composable
private fun PromoBanner(user: User?) {
    // The "== true" comparison treats a null user or a null account list the same as an empty
    // list, so the banner then asks the user to link an account.
    val hasAccount = user?.tikTokAccounts?.isNotEmpty() == true
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        shape    = RoundedCornerShape(16.dp),
        color    = tikPink.copy(alpha = 0.12f)
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Star, null, Modifier.size(28.dp), tint = tikPink)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    if (hasAccount) "Grow faster" else "Link your TikTok",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                Text(
                    if (hasAccount) "Spend your coins on a boost to get followers and likes."
                    else "Add your TikTok account in Profile to start boosting.",
                    color = MaterialTheme.colorScheme.onSurface.copy(0.7f),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/** Static "How it works" card: earn coins, spend them on a boost, get engagement back. */
@Composable
private fun FeaturedSection() {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        shape    = RoundedCornerShape(16.dp),
        color    = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("How it works", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // Step numbers come from the list index plus one, so the three lines read 1., 2. and
            // 3.
            listOf(
                "Follow accounts and like videos to earn coins.",
                "Spend coins to boost your own account or video.",
                "Other members follow and like you back."
            ).forEachIndexed { i, step ->
                Text(
                    "${i + 1}. $step",
                    color = MaterialTheme.colorScheme.onSurface.copy(0.75f),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/** Placeholder shown instead of transaction rows while there are none. */
@Composable
private fun EmptyTransactions() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Default.History, null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.onSurface.copy(0.3f))
        Spacer(Modifier.height(8.dp))
        Text("No activity yet", fontWeight = FontWeight.SemiBold)
        Text(
            "Complete tasks to earn your first coins.",
            color = MaterialTheme.colorScheme.onSurface.copy(0.5f),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Age of the transaction: "just now" under a minute or before the server has stamped createdAt,
 * then whole minutes, hours or days ("5m ago", "3h ago", "2d ago").
 */
private fun CoinTransaction.timeAgo(): String {
    // A null createdAt, or one that fails to convert, returns early with "just now" instead of
    // computing an age.
    val created = createdAt?.toDate()?.time ?: return "just now"
    // Integer division floors the age. For example, 150 minutes gives "2h ago" and 3,000 minutes
    // gives "2d ago". A createdAt in the future gives a negative value, which the first branch
    // reports as "just now".
    val minutes = (System.currentTimeMillis() - created) / 60_000
    return when {
        minutes < 1       -> "just now"
        minutes < 60      -> "${minutes}m ago"
        minutes < 24 * 60 -> "${minutes / 60}h ago"
        else              -> "${minutes / (24 * 60)}d ago"
    }
}

// ── Sub-components ─────────────────────────

@Composable
private fun QuickActionCard(
    modifier: Modifier,
    icon: ImageVector,
    label: String,
    subtitle: String,
    gradient: Brush,
    onClick: () -> Unit
) {
    // Gradient tile for the shortcuts. The Surface carries the click, so the whole card is the tap
    // target, and its shape clips the gradient to rounded corners.
    Surface(
        onClick  = onClick,
        modifier = modifier,
        shape    = RoundedCornerShape(16.dp),
        color    = MaterialTheme.colorScheme.surface
    ) {
        // The gradient is painted before the padding, so it covers the full tile behind the 16 dp
        // inset.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(gradient)
                .padding(16.dp)
        ) {
            Column {
                Icon(icon, null, Modifier.size(28.dp), tint = Color.White)
                Spacer(Modifier.height(12.dp))
                Text(label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(
                    subtitle,
                    color = Color.White.copy(0.7f),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Small stat tile showing an icon, a value and a caption, centered in a column. It takes its width
 * from the caller's modifier, which is weight 1f in StatsRow.
 */
@Composable
internal fun StatMini(modifier: Modifier, icon: ImageVector, value: String, label: String) {
    Surface(
        modifier = modifier,
        shape    = RoundedCornerShape(12.dp),
        color    = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(icon, null, Modifier.size(22.dp), tint = tikPink)
            Text(value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(
                label,
                color = MaterialTheme.colorScheme.onSurface.copy(0.5f),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * One activity row. The signed amount is colored by its direction: positive amounts are green and
 * show a plus sign.
 */
@Composable
private fun TransactionRow(icon: ImageVector, description: String, amount: Int, time: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.size(26.dp), tint = tikPink)
        Spacer(Modifier.width(12.dp))
        // This column takes the width left after the icon, which pushes the amount text to the
        // row's end.
        Column(Modifier.weight(1f)) {
            Text(description, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            Text(time, color = MaterialTheme.colorScheme.onSurface.copy(0.4f), style = MaterialTheme.typography.bodySmall)
        }
        // Only positive amounts get a "+" and the green color. For example, 12 shows "+12" in
        // green, -50 shows "-50" in pink, and 0 shows "0" in pink.
        Text(
            (if (amount > 0) "+" else "") + amount,
            color      = if (amount > 0) successGreen else tikPink,
            fontSize   = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
