package com.valrarix.tikboost

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.valrarix.tikboost.data.model.Boost
import com.valrarix.tikboost.data.model.BoostType
import com.valrarix.tikboost.data.repository.TikBoostRepository
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager

/**
 * The app's user jobs, each driven from the launcher start as a user would. A tall screen keeps
 * every list item composed, so nothing needs scrolling into view.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h3000dp")
class AppFlowsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val auth get() = FirebaseAuth.getInstance()
    private val db get() = FirebaseFirestore.getInstance()
    private val repo get() = TikBoostRepository(auth, db)
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Before fun signedOut() = auth.signOut()

    // ── Arranging ─────────────────────────────────────────────────────────────

    private fun unique(prefix: String) = prefix + System.nanoTime()

    /** Registers [name] (100 coins) through the app's repository and leaves them signed in. */
    private fun register(name: String): String {
        val email = unique(name.lowercase()) + "@example.com"
        runBlocking { repo.registerWithEmail(email, PASSWORD, name).getOrThrow() }
        return email
    }

    /** No PENDING task is left in the shared store. */
    private fun expirePendingTasks() {
        val tasks = db.collection("tasks")
        tasks.whereEqualTo("status", "PENDING").get().result.documents
            .forEach { tasks.document(it.id).update("status", "EXPIRED") }
    }

    /** "Amy" boosts a new target with 3 follow tasks at 8 coins; then "Bea" (100 coins) is signed in. */
    private fun tasksFromAnotherUser(): String {
        expirePendingTasks()
        register("Amy")
        val target = unique("amy")
        runBlocking {
            repo.createBoost(
                Boost(type = BoostType.FOLLOWERS, targetUsername = target, totalCoinsSpent = 24,
                    coinsPerAction = 8, actionsTarget = 3)
            ).getOrThrow()
        }
        auth.signOut()
        register("Bea")
        return target
    }

    private fun launch(): ActivityScenario<MainActivity> {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return ActivityScenario.launch<MainActivity>(intent).also { compose.waitForIdle() }
    }

    // ── Acting and looking ────────────────────────────────────────────────────

    private fun click(text: String) { compose.onNodeWithText(text).performClick(); compose.waitForIdle() }
    private fun type(field: String, value: String) = compose.onNodeWithText(field).performTextInput(value)
    private fun tab(label: String) {
        compose.onNode(hasText(label) and isSelectable()).performClick(); compose.waitForIdle()
    }
    private fun shows(text: String) = compose.onAllNodesWithText(text).onFirst().assertExists()
    private fun gone(text: String) = compose.onAllNodesWithText(text).assertCountEquals(0)
    private fun count(text: String, n: Int) = compose.onAllNodesWithText(text).assertCountEquals(n)
    private fun idle(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); compose.waitForIdle()
    }

    /** Back either closes the app or at least does not bring back the screen showing [text]. */
    private fun backDoesNotReturnTo(scenario: ActivityScenario<MainActivity>, text: String) {
        var finishing = false
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); finishing = it.isFinishing }
        if (!finishing) { compose.waitForIdle(); gone(text) }
    }

    // ── Jobs ──────────────────────────────────────────────────────────────────

    @Test
    fun onboardingThenRegisterLandsOnHomeWithBonus_rewardedAdAddsCoins_backLeavesApp() {
        launch().use { scenario ->
            shows("Earn Coins")
            click("Next"); shows("Boost Your Account")
            click("Next"); shows("Ready to Grow")
            click("Get Started"); shows("Continue as Guest")

            click("Register")
            type("Name", "Ana"); type("Email", unique("ana") + "@example.com"); type("Password", "abc123")
            click("Create Account")
            shows("Hi, Ana 👋"); shows("100"); shows("Welcome bonus!"); shows("+100")

            click("Watch Rewarded Ad +12 Coins")
            shows("112"); gone("100"); shows("Rewarded ad bonus")
            count("+12", 2) // the ad card's badge and the new activity row

            // Closing an ad early earns nothing, and the next ad is loaded in its place.
            RewardedAd.watchesToEnd = false
            click("Watch Rewarded Ad +12 Coins")
            RewardedAd.watchesToEnd = true
            shows("112")
            click("Watch Rewarded Ad +12 Coins")
            shows("124")

            backDoesNotReturnTo(scenario, "Continue as Guest")
        }
    }

    @Test
    fun signOutShowsAuth_wrongPasswordStays_rightPasswordLandsOnHome_backAfterSignOutLeaves() {
        val email = register("Ben")
        launch().use { scenario ->
            shows("Hi, Ben 👋")
            tab("Profile"); click("Sign Out")
            shows("Continue as Guest"); assertNull(auth.currentUser)

            type("Email", email); type("Password", "wrong1"); click("Sign In")
            shows("The password is wrong."); shows("Continue as Guest"); assertNull(auth.currentUser)

            compose.onNodeWithText("Password").performTextClearance()
            type("Password", PASSWORD); click("Sign In")
            shows("Hi, Ben 👋"); shows("Recent Activity")

            tab("Profile"); click("Sign Out"); shows("Continue as Guest")
            backDoesNotReturnTo(scenario, "Sign Out")
        }
    }

    @Test
    fun guestLandsOnHomeAsUserWithUidPrefix() {
        launch().use {
            click("Skip"); click("Continue as Guest")
            shows("Hi, User_${auth.currentUser!!.uid.take(6)} 👋"); shows("Recent Activity")
        }
    }

    @Test
    fun googleSignInLandsOnHomeWithTheDeviceAccount() {
        ShadowServiceManager.setServiceAvailability("credential", false)
        shadowOf(AccountManager.get(context)).addAccount(Account("ana@gmail.com", "com.google"))
        launch().use {
            click("Skip"); click("Continue with Google")
            shows("Recent Activity"); shows("Hi, ana 👋")
            assertEquals("ana@gmail.com", auth.currentUser?.email)
        }
    }

    @Test
    fun boostSpendsCoinsIsListedAndCancellable_overspendIsBlocked() {
        register("Cal")
        val target = unique("alice")
        launch().use {
            tab("Boost"); shows("100")
            type("Target username", target)
            shows("Coins per action: 8"); shows("Number of actions: 5"); shows("40 coins")

            click("Launch Boost")
            shows("Boost created!"); shows("60")
            shows("Followers boost"); shows("@$target"); shows("ACTIVE"); shows("0/5")

            click("Likes"); shows("Video URL")
            click("Cancel"); shows("CANCELLED"); gone("ACTIVE"); shows("100") // the 5 pending tasks refunded

            // 8 coins × 100 actions = 800 against a balance of 100. Touch drags do not reach the
            // Material 3 slider under Robolectric here, so its accessibility action moves it.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1]
                .performSemanticsAction(SemanticsActions.SetProgress) { it(100f) }
            compose.waitForIdle()
            shows("Number of actions: 100"); shows("800 coins")
            shows("You need 700 more coins. Complete tasks first!")
            compose.onNodeWithText("Launch Boost").assertIsNotEnabled()
        }
    }

    @Test
    fun taskOfAnotherUserIsOpenedClaimedSkippedAndRespawnsAfterTheAppCloses() {
        val target = tasksFromAnotherUser()
        launch().use { scenario ->
            tab("Tasks")
            count(target, 1); shows("• 3 left")

            click("Open")
            shows("@$target"); shows("Verifying… 15s")
            click("Open in TikTok")
            scenario.onActivity {
                assertEquals(Uri.parse("https://www.tiktok.com/@$target"), shadowOf(it).nextStartedActivity.data)
            }
            click("I'm back from TikTok")
            idle(16)
            click("Claim 8 Tikcoins")
            shows("+8"); shows("108"); shows("• 2 left")

            click("Open"); click("Skip this task")
            gone("Skip this task"); shows("• 2 left")

            click("Open"); shows("Skip this task"); gone("• 2 left") // left open while the app closes
        }
        launch().use {
            tab("Tasks")
            count(target, 1); shows("• 2 left")
        }
    }

    @Test
    fun claimBeforeComingBackFromTikTokCreditsNothingAndSaysWhy() {
        tasksFromAnotherUser()
        launch().use {
            tab("Tasks"); click("Open")
            idle(16)
            click("Claim 8 Tikcoins")
            gone("+8"); shows("100")
            shows("Debes confirmar que regresaste de TikTok")
        }
    }

    @Test
    fun noPendingTasksShowsAllCaughtUpWhoseButtonOpensBoost() {
        expirePendingTasks()
        register("Dan")
        launch().use {
            tab("Tasks")
            shows("All caught up!")
            click("Boost My Account")
            shows("Create New Boost")
        }
    }

    @Test
    fun profileAddsPrimaryAndSecondAccountsAndRemovesOne() {
        register("Eve")
        val alice = unique("alice")
        val bob = unique("bob")
        launch().use {
            tab("Profile")
            type("TikTok username", alice); type("Label", "Main"); click("Add Account")
            shows("@$alice"); shows("Main"); count("Primary", 1)

            type("TikTok username", "@@$bob"); click("Add Account")
            count("@$bob", 2) // handle and default label
            count("Primary", 1) // still only the first account

            compose.onNodeWithContentDescription("Remove @$alice").performClick()
            compose.waitForIdle()
            gone("@$alice"); gone("Main"); count("@$bob", 2)
        }
    }

    private companion object {
        const val PASSWORD = "secret1"
    }
}
