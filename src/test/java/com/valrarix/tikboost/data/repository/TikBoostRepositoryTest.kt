/*
 * Exercises TikBoostRepository against the shared FirebaseAuth and FirebaseFirestore instances,
 * checking results by reading user and boost documents straight from Firestore. Data lives on
 * across tests, so emails get a unique suffix, tasks are filtered by boost id and every test
 * begins signed out.
 */
package com.valrarix.tikboost.data.repository

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.valrarix.tikboost.data.model.Boost
import com.valrarix.tikboost.data.model.BoostStatus
import com.valrarix.tikboost.data.model.BoostType
import com.valrarix.tikboost.data.model.CoinTxType
import com.valrarix.tikboost.data.model.Task
import com.valrarix.tikboost.data.model.TaskStatus
import com.valrarix.tikboost.data.model.User
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TikBoostRepositoryTest {
    private val db = FirebaseFirestore.getInstance()
    private val repo = TikBoostRepository(FirebaseAuth.getInstance(), db)

    /**
     * The nanoTime suffix gives each registration a new address, so it cannot clash with an
     * account left by an earlier test.
     */
    private fun email(name: String) = "$name${System.nanoTime()}@example.com"
    /**
     * Reads the signed-in user's stored document without going through the repository; the !!
     * fails the test when the document is missing.
     */
    private suspend fun me() = db.collection("users").document(repo.currentUid).get().await().toObject(User::class.java)!!
    private suspend fun boost(id: String) = db.collection("boosts").document(id).get().await().toObject(Boost::class.java)!!

    @Before fun signOut() = repo.signOut()

    @Test
    fun `a boost's five tasks are done by another user until the boost completes`() = runBlocking {
        val ownerEmail = email("owner")
        repo.registerWithEmail(ownerEmail, "secret1", "Owner").getOrThrow()
        // A new account starts at 100 coins with a single welcome transaction.
        assertEquals(100, me().coins)
        assertEquals(listOf("Welcome bonus!"), repo.observeMyTransactions().first().map { it.description })

        // Five actions at 8 coins cost 40, taking the owner from 100 to 60.
        val boostId = repo.createBoost(
            Boost(type = BoostType.FOLLOWERS, targetUsername = "owner", coinsPerAction = 8, actionsTarget = 5, totalCoinsSpent = 40)
        ).getOrThrow()
        assertEquals(60, me().coins)
        assertEquals(BoostStatus.ACTIVE, boost(boostId).status)
        // The newest transaction comes first, so the spend now sits above the welcome bonus.
        assertEquals(CoinTxType.SPENT_BOOST, repo.observeMyTransactions().first().first().type)

        repo.signOut()
        repo.registerWithEmail(email("worker"), "secret2", "Worker").getOrThrow()
        val tasks = repo.observeAvailableTasks().first().filter { it.boostId == boostId }
        assertEquals(5, tasks.size)
        assertTrue(tasks.all { it.status == TaskStatus.PENDING && it.coinsReward == 8 })
        // Each task is claimed before it is confirmed; the worker ends at 100 + 5 × 8 = 140.
        tasks.forEach {
            repo.claimTask(it.id).getOrThrow()
            repo.confirmTaskCompleted(it).getOrThrow()
        }
        assertEquals(140, me().coins)
        assertEquals(5, me().tasksCompleted)
        assertEquals(5, boost(boostId).actionsCompleted)
        assertEquals(BoostStatus.COMPLETED, boost(boostId).status)

        repo.signOut()
        // A wrong password fails with a non-blank message and leaves no one signed in, which
        // currentUid reports as an empty string.
        assertTrue(repo.signInWithEmail(ownerEmail, "wrong1").exceptionOrNull()?.message!!.isNotBlank())
        assertEquals("", repo.currentUid)
    }

    @Test
    fun `cancelling a boost withdraws and refunds its pending tasks but not a claimed one`() = runBlocking {
        val ownerEmail = email("owner")
        repo.registerWithEmail(ownerEmail, "secret1", "Owner").getOrThrow()
        val boostId = repo.createBoost(Boost(targetUsername = "owner", coinsPerAction = 8, actionsTarget = 5, totalCoinsSpent = 40)).getOrThrow()
        repo.signOut()
        repo.registerWithEmail(email("worker"), "secret2", "Worker").getOrThrow()
        // One of the five tasks is claimed, leaving four pending.
        val claimed = repo.observeAvailableTasks().first().first { it.boostId == boostId }
        repo.claimTask(claimed.id).getOrThrow()
        repo.signOut()

        repo.signInWithEmail(ownerEmail, "secret1").getOrThrow()
        repo.cancelBoost(boostId).getOrThrow()
        assertEquals(BoostStatus.CANCELLED, boost(boostId).status)
        // Only the four pending tasks are refunded: 60 + 4 × 8 = 92. The claimed task's 8 coins
        // stay spent, and that task stays IN_PROGRESS.
        assertEquals(60 + 4 * 8, me().coins)
        assertEquals(CoinTxType.REFUND to 32, repo.observeMyTransactions().first().first().let { it.type to it.amount })
        assertTrue(repo.observeAvailableTasks().first().none { it.boostId == boostId })
        assertEquals(TaskStatus.IN_PROGRESS, db.collection("tasks").document(claimed.id).get().await().toObject(Task::class.java)!!.status)
    }

    @Test
    fun `a boost costing more than the balance is refused and takes nothing`() = runBlocking {
        repo.registerWithEmail(email("poor"), "secret1", "Poor").getOrThrow()
        // 20 actions at 10 coins cost 200, twice the 100-coin starting balance.
        val result = repo.createBoost(Boost(targetUsername = "poor", actionsTarget = 20, coinsPerAction = 10, totalCoinsSpent = 200))
        assertEquals("Not enough coins. You have 100 coins.", result.exceptionOrNull()?.message)
        assertEquals(100, me().coins)
        // A refused boost neither debits coins nor counts toward boostsCreated.
        assertEquals(0, me().boostsCreated)
    }

    @Test
    fun `comparators put the newest first and a missing time last`() {
        // Timestamp takes seconds and nanoseconds, so new at 200 s is later than old at 100 s.
        val old = Timestamp(100, 0)
        val new = Timestamp(200, 0)
        // The item with no time starts first among the boosts and in the middle among the tasks,
        // so both comparators have to move it to the end.
        val boosts = listOf(Boost(id = "none"), Boost(id = "old", createdAt = old), Boost(id = "new", createdAt = new))
        assertEquals(listOf("new", "old", "none"), boosts.sortedWith(BoostCreatedAtComparator()).map { it.id })
        val tasks = listOf(Task(id = "old", createdAt = old), Task(id = "none"), Task(id = "new", createdAt = new))
        assertEquals(listOf("new", "old", "none"), tasks.sortedWith(TaskCreatedAtComparator()).map { it.id })
    }
}
