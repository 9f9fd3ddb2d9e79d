/*
 * Drives TikBoostViewModel over a real TikBoostRepository and the shared Firebase instances. It
 * uses idle to run main-looper work and advance Robolectric's clock, so coroutines, delays and
 * countdowns progress on demand. Each test starts with Vera signed in. othersTasks has Vera create
 * tasks and then signs in Walt to take them, and Firestore is read directly for the checks.
 */
package com.valrarix.tikboost.viewmodel

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.valrarix.tikboost.data.model.Boost
import com.valrarix.tikboost.data.model.Task
import com.valrarix.tikboost.data.model.TaskStatus
import com.valrarix.tikboost.data.model.User
import com.valrarix.tikboost.data.repository.TikBoostRepository
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TikBoostViewModelTest {
    private val db = FirebaseFirestore.getInstance()
    private val repo = TikBoostRepository(FirebaseAuth.getInstance(), db)
    private val screen = CoroutineScope(Dispatchers.Main)
    private lateinit var vm: TikBoostViewModel

    /**
     * Runs due main-looper work and moves the clock forward by the given seconds; with zero it
     * only runs what is already due.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private fun register(name: String) = runBlocking {
        repo.signOut()
        // Registering signs the new user in, so register switches whom the repository acts for.
        repo.registerWithEmail("$name${System.nanoTime()}@example.com", "secret1", name).getOrThrow()
    }
    private fun me() = runBlocking { db.collection("users").document(repo.currentUid).get().await().toObject(User::class.java)!! }
    /** [n] tasks of a boost by the signed-in user, with "Walt" signed in after it to take them. */
    private fun othersTasks(n: Int): List<Task> {
        val boostId = runBlocking {
            // Charges 5 × n coins to the current user; for n = 2, Vera drops from 100 to 90.
            repo.createBoost(Boost(targetUsername = "vera", coinsPerAction = 5, actionsTarget = n, totalCoinsSpent = 5 * n)).getOrThrow()
        }
        register("Walt")
        return runBlocking { db.collection("tasks").whereEqualTo("boostId", boostId).get().await() }
            .documents.map { it.toObject(Task::class.java)!! }
    }
    private fun task(id: String) = runBlocking { db.collection("tasks").document(id).get().await().toObject(Task::class.java)!! }

    @Before
    fun start() {
        register("Vera")
        vm = TikBoostViewModel(repo)
        // The screens collect the user; submitBoost and addTikTokAccount read it.
        screen.launch { vm.currentUser.collect {} }
        idle()
    }

    /**
     * Cancelling the scope's job ends the currentUser collector, so it does not carry into the
     * next test.
     */
    @After fun stop() { screen.coroutineContext[kotlinx.coroutines.Job]?.cancel() }

    @Test
    fun `a task can be confirmed only after its countdown and the return from TikTok`() {
        // The 3-second timer is set only on this copy handed to the view model; the stored task is
        // unchanged.
        val task = othersTasks(1).single().copy(timerSeconds = 3)
        vm.openTask(task)
        idle()
        assertEquals(3, vm.tasksState.value.timerSeconds)
        assertFalse(vm.tasksState.value.canConfirm)
        idle(3)
        assertTrue(vm.tasksState.value.canConfirm)

        // Confirming fails even though canConfirm is true: an error is set, Walt keeps 100 coins
        // and the task stays active.
        vm.confirmTask()
        idle()
        assertTrue(vm.tasksState.value.error != null)
        assertEquals(100, me().coins)
        assertEquals(task.id, vm.tasksState.value.activeTask?.id)
    }

    @Test
    fun `a task another user claimed first does not open`() {
        val task = othersTasks(1).single()
        // Walt claims the task first; Xena, registered next, then tries to open it.
        runBlocking { repo.claimTask(task.id).getOrThrow() }
        val walt = repo.currentUid
        register("Xena")
        vm.openTask(task)
        idle()
        assertNull(vm.tasksState.value.activeTask)
        assertEquals(walt, task(task.id).assignedToUid)
    }

    @Test
    fun `boost settings are clamped and a boost beyond the balance is refused`() {
        // 40 is clamped down to 25 and 0 up to 1.
        vm.updateCoinsPerAction(40)
        vm.updateActionsTarget(0)
        assertEquals(25, vm.boostState.value.coinsPerAction)
        assertEquals(1, vm.boostState.value.actionsTarget)

        vm.updateTargetUsername("vera")
        // 25 coins × 5 actions = 125, above Vera's 100, so the boost is refused and nothing is
        // charged.
        vm.updateActionsTarget(5)
        vm.submitBoost()
        idle()
        assertEquals("Not enough coins (need 125)", vm.boostState.value.error)
        assertEquals(100, me().coins)
    }

    @Test
    fun `the first account added is primary and handles keep one at sign`() {
        // Repeated leading @ signs collapse to one, and an empty label falls back to the handle.
        vm.addTikTokAccount("@@bob", "")
        idle()
        vm.addTikTokAccount("alice", "Main")
        idle()
        val accounts = me().tikTokAccounts
        assertEquals(listOf("@bob" to "@bob", "@alice" to "Main"), accounts.map { it.username to it.displayLabel })
        assertEquals(listOf(true, false), accounts.map { it.isPrimary })
    }

    @Test
    fun `respawning releases abandoned claims but keeps the open task`() {
        val (open, abandoned) = othersTasks(2)
        // Walt claims one task through the repository and opens the other through the view model,
        // which claims that one as well.
        runBlocking { repo.claimTask(abandoned.id).getOrThrow() }
        vm.openTask(open)
        idle()
        assertEquals(TaskStatus.IN_PROGRESS, task(abandoned.id).status)

        vm.respawnDueTasks()
        idle()
        assertEquals(TaskStatus.PENDING, task(abandoned.id).status)
        assertEquals("", task(abandoned.id).assignedToUid)
        assertEquals(TaskStatus.IN_PROGRESS, task(open.id).status)
        assertNull(vm.tasksState.value.error)
    }
}
