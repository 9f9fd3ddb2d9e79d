/*
 * Runs a coin economy on Firebase Authentication and Firestore: users spend coins to create
 * boosts, and each boost spawns task documents that other users claim and complete for coins.
 * Every sign-in path ends in ensureUserDocument, which creates a 100-coin profile on first login.
 * Coins leave the creator's balance when a boost is created and go out again through
 * confirmTaskCompleted. cancelBoost refunds whatever is still pending. Each balance change is
 * followed by a best-effort CoinTransaction log entry written outside the atomic step, and the
 * observe functions turn snapshot listeners into Flows that reattach when the signed-in user
 * changes.
 */
package com.valrarix.tikboost.data.repository

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.valrarix.tikboost.data.model.Boost
import com.valrarix.tikboost.data.model.BoostStatus
import com.valrarix.tikboost.data.model.BoostType
import com.valrarix.tikboost.data.model.CoinTransaction
import com.valrarix.tikboost.data.model.CoinTxType
import com.valrarix.tikboost.data.model.Task
import com.valrarix.tikboost.data.model.TaskStatus
import com.valrarix.tikboost.data.model.TaskType
import com.valrarix.tikboost.data.model.TikTokAccount
import com.valrarix.tikboost.data.model.User
import java.util.Calendar
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

@Singleton
class TikBoostRepository @Inject constructor(
    private val auth: FirebaseAuth,
    private val db: FirebaseFirestore
) {
    /**
     * Empty when nobody is signed in; respawnDueTasks, awardAdBonus and the observe flows check
     * for that before using it.
     */
    val currentUid: String get() = auth.currentUser?.uid ?: ""
    val isLoggedIn: Boolean get() = auth.currentUser != null

    /**
     * Each access builds a fresh reference to one of the four collections this repository reads
     * and writes.
     */
    private val usersCol: CollectionReference get() = db.collection("users")
    private val tasksCol: CollectionReference get() = db.collection("tasks")
    private val boostsCol: CollectionReference get() = db.collection("boosts")
    private val txCol: CollectionReference get() = db.collection("coinTransactions")

    // ── AUTH ──────────────────────────────────────────────────────────────────

  suspend fun signInAnonymously(): Result<String> = runCatching {
    // A new anonymous profile gets no email and a display name of "User_" plus the first six
    // characters of the uid, so uid "abc123xyz" gives "User_abc123".
    auth.signInAnonymously().await().user!!.uid.also { uid ->
        ensureUserDocument(uid, "", "User_${uid.take(6)}")
    }
}
    suspend fun signInWithEmail(email: String, password: String): Result<String> = runCatching {
        // The blank name makes ensureUserDocument fall back to "User" if this login creates the
        // profile.
        auth.signInWithEmailAndPassword(email, password).await().user!!.uid.also { uid ->
            ensureUserDocument(uid, email, "")
        }
    }

    suspend fun signInWithGoogle(idToken: String): Result<String> = runCatching {
        // Only the ID token is used; the access token argument is null.
        val credential = GoogleAuthProvider.getCredential(idToken, null)
     val user = auth.signInWithCredential(credential).await().user!!
       // The photo URL is passed so that an existing profile without a photo gets this one filled
       // in.
       ensureUserDocument(
  user.uid,
  user.email ?: "",
  user.displayName ?: "User",
  user.photoUrl?.toString() ?: ""
)
user.uid
    }

    suspend fun registerWithEmail(email: String, password: String, name: String): Result<String> = runCatching {
        val uid = auth.createUserWithEmailAndPassword(email, password).await().user!!.uid
        // Creates the profile with the chosen name, or "User" if the name is blank.
        ensureUserDocument(
    uid,
    email,
    name,
    ""
)
uid
    }

    /**
     * Auth listeners fire on sign-out, so the task, boost and transaction flows reattach with an
     * empty uid.
     */
    fun signOut() { auth.signOut() }

    fun observeAuthState(): Flow<FirebaseUser?> = callbackFlow {
        // Each auth change is pushed as the current user, or null when signed out.
        val listener = FirebaseAuth.AuthStateListener { fauth -> trySend(fauth.currentUser) }
        auth.addAuthStateListener(listener)
        // The listener stays registered until the collector cancels the flow.
        awaitClose { auth.removeAuthStateListener(listener) }
    }

    private suspend fun ensureUserDocument(uid: String, email: String, name: String, photoUrl: String = "") {
    val ref = usersCol.document(uid)
    try {
        val snap = ref.get().await()

        // An existing profile is never recreated, so repeat logins neither reset coins nor grant
        // the welcome bonus again.
        if (snap.exists()) {
            if (photoUrl.isNotBlank()) {
                val existing = snap.toObject(User::class.java)
                // A photo is only filled in when the stored one is blank, so an existing picture
                // is kept.
                if (existing != null && existing.photoUrl.isBlank()) {
                    ref.update("photoUrl", photoUrl).await()
                }
            }
            return
        }

        // The 100 starting coins match the 100-coin BONUS_SIGNUP entry logged below.
        val user = User(
            uid = uid,
            email = email,
            displayName = name.ifBlank { "User" },
            photoUrl = photoUrl,
            coins = 100
        )

        ref.set(user).await()
        // recordTransaction swallows its own failures, so a missing log entry never fails sign-in.
        recordTransaction(
            CoinTransaction(
                uid = uid,
                type = CoinTxType.BONUS_SIGNUP,
                amount = 100,
                description = "Welcome bonus!"
            )
        )
    } catch (e: Exception) {
        println("ensureUserDocument error: ${e.message}")
        // Rethrown after printing so the caller's runCatching returns a failure.
        throw e
    }
}

    // ── USER ──────────────────────────────────────────────────────────────────

    fun observeCurrentUser(): Flow<User?> = callbackFlow {
        // The uid is read once, so unlike the task and boost flows this one does not follow a
        // later sign-in; when signed out it closes without emitting.
        val uid = currentUid
        if (uid.isEmpty()) { close(); return@callbackFlow }
        // The error argument is ignored; a null snapshot sends null.
        val listener = usersCol.document(uid).addSnapshotListener { snap, _ ->
            trySend(snap?.toObject(User::class.java))
        }
        awaitClose { listener.remove() }
    }

    suspend fun addTikTokAccount(account: TikTokAccount): Result<Unit> = runCatching {
        // arrayUnion skips an element equal to one already stored, so adding the same account
        // twice leaves one entry.
        usersCol.document(currentUid).update("tikTokAccounts", FieldValue.arrayUnion(account)).await()
    }

    suspend fun removeTikTokAccount(username: String): Result<Unit> = runCatching {
        val user = usersCol.document(currentUid).get().await().toObject(User::class.java)
        if (user != null) {
            // Drops every stored account with that username; if the profile cannot be read,
            // nothing is written.
            val updated = user.tikTokAccounts.filter { it.username != username }
            usersCol.document(currentUid).update("tikTokAccounts", updated).await()
        }
    }

    // ── TASKS ─────────────────────────────────────────────────────────────────

    fun observeAvailableTasks(): Flow<List<Task>> = callbackFlow {
        // Holds the live listener so that a reattach removes the old one first.
        var reg: ListenerRegistration? = null
        fun attach(uid: String) {
            reg?.remove()
      // The server returns at most 100 PENDING tasks; the client drops the user's own tasks, sorts
      // newest first and keeps 50. If 70 of the 100 are the user's own, only 30 are emitted.
      reg = tasksCol
    .whereEqualTo("status", "PENDING")
    .limit(100)
    .addSnapshotListener { snap, error ->
        if (error != null) { trySend(emptyList()); return@addSnapshotListener }
        trySend(
            snap?.documents
                ?.mapNotNull { it.toObject(Task::class.java) }
                ?.filter { it.createdByUid != uid }
                ?.sortedByDescending { it.createdAt?.toDate()?.time ?: 0L }
                    ?.take(50)
                    ?: emptyList()
            )
                    }
        }
        attach(currentUid)
        // Each sign-in or sign-out reattaches the listener, so the own-task filter uses the new
        // uid.
        val authListener = FirebaseAuth.AuthStateListener { a -> attach(a.currentUser?.uid ?: "") }
        auth.addAuthStateListener(authListener)
        awaitClose { auth.removeAuthStateListener(authListener); reg?.remove() }
    }

    suspend fun claimTask(taskId: String): Result<Unit> = runCatching {
        val ref = tasksCol.document(taskId)
        // Checked and claimed in one transaction, so of two users claiming at once only one gets it.
        db.runTransaction { transaction ->
            if (transaction.get(ref).toObject(Task::class.java)?.status != TaskStatus.PENDING)
                throw Exception("This task is no longer available")
            // Status is stored as the enum name string, the form the PENDING queries match on.
            transaction.update(ref, mapOf(
                "status" to "IN_PROGRESS",
                "assignedToUid" to currentUid
            ))
        }.await()
    }

    suspend fun confirmTaskCompleted(task: Task): Result<Unit> = runCatching {
        // The batch commits all of its updates together: the task is completed, the current user
        // is credited with its reward and, if linked, the boost's counter goes up by one.
        val batch = db.batch()
        batch.update(tasksCol.document(task.id), mapOf(
            "status" to "COMPLETED",
            "confirmTimestamp" to FieldValue.serverTimestamp()
        ))
        // Atomic Firestore coin credit
        batch.update(usersCol.document(currentUid), mapOf(
            "coins" to FieldValue.increment(task.coinsReward.toLong()),
            "tasksCompleted" to FieldValue.increment(1L)
        ))
        // A task with a blank boostId updates no boost.
        if (task.boostId.isNotBlank()) {
            batch.update(boostsCol.document(task.boostId), mapOf(
                "actionsCompleted" to FieldValue.increment(1L)
            ))
        }
        batch.commit().await()
        // Logged only after the batch has committed; if the commit throws, no entry is written.
        recordTransaction(CoinTransaction(
            uid = currentUid,
            type = CoinTxType.EARNED_TASK,
            amount = task.coinsReward,
            description = "Completed ${task.type.name.lowercase()} task",
            relatedTaskId = task.id,
            relatedBoostId = task.boostId
        ))
        // Runs as a separate read after the commit, so it sees the incremented actionsCompleted.
        if (task.boostId.isNotBlank()) checkAndCompleteBoostIfDone(task.boostId)
    }

    suspend fun skipTask(taskId: String): Result<Unit> = runCatching {
        // Returns the task to the pool with no assignee, whatever state it was in.
        tasksCol.document(taskId).update(mapOf(
            "status" to TaskStatus.PENDING.name,
            "assignedToUid" to ""
        )).await()
    }

    /**
     * Puts this user's abandoned claims back in the pool, as skipTask does for one: every task
     * IN_PROGRESS and assigned to the current uid except keepTaskId.
     */
    suspend fun respawnDueTasks(keepTaskId: String?): Result<Unit> = runCatching {
        val uid = currentUid
        // When signed out, nothing is queried and the result is a success.
        if (uid.isBlank()) return@runCatching
        tasksCol.whereEqualTo("status", TaskStatus.IN_PROGRESS.name)
            .whereEqualTo("assignedToUid", uid)
            .get().await()
            .documents.filter { it.id != keepTaskId }
            .forEach { skipTask(it.id).getOrThrow() }
    }

    // ── BOOSTS ────────────────────────────────────────────────────────────────

    fun observeMyBoosts(): Flow<List<Boost>> = callbackFlow {
        var reg: ListenerRegistration? = null
        fun attach(uid: String) {
            reg?.remove()
            // When signed out, an empty list is emitted and no listener is left attached.
            if (uid.isBlank()) { trySend(emptyList()); return }
            // At most 50 boosts are fetched, then sorted newest first on the client.
            reg = boostsCol.whereEqualTo("ownerUid", uid).limit(50)
                .addSnapshotListener { snap, error ->
                    if (error != null) { trySend(emptyList()); return@addSnapshotListener }
                    trySend(
    snap?.documents
        ?.mapNotNull { it.toObject(Boost::class.java) }
        ?.sortedByDescending { it.createdAt?.toDate()?.time ?: 0L }
        ?: emptyList()
)
                }
        }
        attach(currentUid)
        val authListener = FirebaseAuth.AuthStateListener { a -> attach(a.currentUser?.uid ?: "") }
        auth.addAuthStateListener(authListener)
        awaitClose { auth.removeAuthStateListener(authListener); reg?.remove() }
    }

    suspend fun createBoost(boost: Boost): Result<String> = runCatching {
        // The balance is checked and charged in one transaction, so two boosts created at once
        // can't both spend the same coins.
        val boostId = db.runTransaction { transaction ->
        val user = transaction.get(usersCol.document(currentUid)).toObject(User::class.java)
            ?: throw Exception("User not found")
        // The charge is boost.totalCoinsSpent as the caller set it. With 80 coins and a cost of
        // 100, this throws "Not enough coins. You have 80 coins." and nothing is written.
        if (user.coins < boost.totalCoinsSpent)
            throw Exception("Not enough coins. You have ${user.coins} coins.")

        // document() without a path generates the id locally, so the boost and its tasks can
        // reference it before anything is written.
        val boostRef = boostsCol.document()
        // The expiry is 24 hours from the device clock and is shared by the boost and all of its
        // tasks.
        val expires = Calendar.getInstance().apply { add(Calendar.HOUR, 24) }.time
        val newBoost = boost.copy(
    id = boostRef.id,
    ownerUid = currentUid,
    expiresAt = Timestamp(expires)
)

        transaction.set(boostRef, newBoost)
        transaction.update(usersCol.document(currentUid), mapOf(
            "coins" to FieldValue.increment(-boost.totalCoinsSpent.toLong()),
            "boostsCreated" to FieldValue.increment(1L)
        ))
        // Create individual tasks
        for (i in 0 until boost.actionsTarget) {
    // One task is created per action in actionsTarget. A target of 20 means 20 task writes, plus
    // the boost and the balance update, all in this transaction.
    val taskRef = tasksCol.document()

    val task = Task(
        id = taskRef.id,
        boostId = boostRef.id,
        type = if (boost.type == BoostType.FOLLOWERS) {
            TaskType.FOLLOW
        } else {
            TaskType.LIKE
        },
        targetUsername = boost.targetUsername,
        targetVideoUrl = boost.targetVideoUrl,
        coinsReward = boost.coinsPerAction,
        createdByUid = currentUid,
        status = TaskStatus.PENDING,
        expiresAt = Timestamp(expires)
    )

    transaction.set(taskRef, task)
}
        // The lambda's last value is the transaction result, which becomes boostId after await.
        boostRef.id
        }.await()
        recordTransaction(CoinTransaction(
            uid = currentUid,
            type = CoinTxType.SPENT_BOOST,
            amount = -boost.totalCoinsSpent,
            description = "Created ${boost.type.name.lowercase()} boost",
            relatedBoostId = boostId
        ))
        boostId
    }

    suspend fun cancelBoost(boostId: String): Result<Unit> = runCatching {
        // The query runs before the transaction, because transaction reads here take document
        // references only. Each result is checked again inside the transaction.
        val pending = tasksCol.whereEqualTo("boostId", boostId)
            .whereEqualTo("status", TaskStatus.PENDING.name).get().await().documents
        // The boost's tasks still pending are withdrawn and refunded to its owner with the cancel,
        // in one transaction; a task already claimed can still be completed.
        val boostRef = boostsCol.document(boostId)
        val (ownerUid, refund) = db.runTransaction { transaction ->
            val b = transaction.get(boostRef).toObject(Boost::class.java) ?: throw Exception("Boost not found")
            // All reads come before the first update, as Firestore transactions require. A task
            // claimed since the query fails the PENDING check and is neither expired nor refunded.
            val open = pending.map { tasksCol.document(it.id) }
                .filter { transaction.get(it).toObject(Task::class.java)?.status == TaskStatus.PENDING }
            // With coinsPerAction 5 and 8 tasks still open, the refund is 40.
            val refund = b.coinsPerAction * open.size
            transaction.update(boostRef, mapOf("status" to "CANCELLED"))
            open.forEach { transaction.update(it, mapOf("status" to TaskStatus.EXPIRED.name)) }
            // The refund goes to the boost's owner, not necessarily the caller. With no open tasks
            // it increments by zero.
            transaction.update(usersCol.document(b.ownerUid), mapOf("coins" to FieldValue.increment(refund.toLong())))
            b.ownerUid to refund
        }.await()
        // A zero refund is not logged.
        if (refund > 0) recordTransaction(CoinTransaction(
            uid = ownerUid,
            type = CoinTxType.REFUND,
            amount = refund,
            description = "Refund for cancelled boost",
            relatedBoostId = boostId
        ))
    }

    /**
     * Errors are swallowed. A boost is marked COMPLETED only while ACTIVE with actionsCompleted at
     * or above actionsTarget, for example 10 of 10.
     */
    suspend fun checkAndCompleteBoostIfDone(boostId: String) {
        runCatching {
            // This return leaves the whole function, because runCatching's lambda is inlined.
            val b = boostsCol.document(boostId).get().await().toObject(Boost::class.java) ?: return
            if (b.status == BoostStatus.ACTIVE && b.actionsCompleted >= b.actionsTarget)
                boostsCol.document(boostId).update("status", "COMPLETED").await()
        }
    }

    // ── TRANSACTIONS ──────────────────────────────────────────────────────────

    private suspend fun recordTransaction(tx: CoinTransaction) {
        // Write failures are dropped, so balance changes never depend on the log.
        runCatching { txCol.document().set(tx).await() }
    }

fun observeMyTransactions(): Flow<List<CoinTransaction>> = callbackFlow {
    var reg: ListenerRegistration? = null

    fun attach(uid: String) {
        reg?.remove()

        if (uid.isBlank()) {
            trySend(emptyList())
            return
        }

        // At most the 30 newest entries for this uid, ordered by the server. Listener errors are
        // ignored, and a null snapshot sends an empty list.
        reg = txCol
            .whereEqualTo("uid", uid)
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(30)
            .addSnapshotListener { snap, _ ->
                trySend(
                    snap?.documents
                        ?.mapNotNull { it.toObject(CoinTransaction::class.java) }
                        ?: emptyList()
                )
            }
    }

    attach(currentUid)

    val authListener = FirebaseAuth.AuthStateListener { a ->
        attach(a.currentUser?.uid ?: "")
    }

    auth.addAuthStateListener(authListener)

    awaitClose {
        auth.removeAuthStateListener(authListener)
        reg?.remove()
    }
}

    /**
     * Adds amount coins directly to the signed-in user's balance, 12 by default, then logs it as
     * "Rewarded ad bonus". When signed out, it fails with "Not logged in".
     */
    suspend fun awardAdBonus(amount: Int = 12): Result<Unit> = runCatching {
    val uid = currentUid
    if (uid.isBlank()) throw Exception("Not logged in")

    usersCol.document(uid)
        .update("coins", FieldValue.increment(amount.toLong()))
        .await()

    recordTransaction(
        CoinTransaction(
            uid = uid,
            type = CoinTxType.BONUS_SIGNUP,
            amount = amount,
            description = "Rewarded ad bonus"
        )
    )
}

}
