// Stand-in for Cloud Firestore (not served here): a small in-memory document store, one per
// process. Documents are field maps; writes apply at once and call snapshot listeners
// synchronously on the writing thread.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestore private constructor() {
    /**
     * Stored but never read here. Firestore applies these settings and throws
     * IllegalStateException if they are set after the instance has started.
     */
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    // "collection/id" -> fields. Stored maps are never changed in place.
    internal val docs = HashMap<String, Map<String, Any?>>()
    private val watchers = CopyOnWriteArrayList<Watcher<*>>()

    fun collection(path: String) = CollectionReference(this, path)

    fun batch() = WriteBatch(this)

    /**
     * Runs [function] and applies its writes while holding the store, so no other write lands
     * between its reads and its writes. An exception from [function] fails the task and writes
     * nothing.
     */
    fun <TResult> runTransaction(function: Transaction.Function<TResult>): Task<TResult> = synchronized(this) {
        val transaction = Transaction(this)
        // Runs once, synchronously, on the caller's thread. Firestore runs the function off the
        // main thread and retries it when the documents it read change.
        val result = try { function.apply(transaction) } catch (e: Exception) { return Tasks.forException(e) }
        val written = transaction.batch.commit()
        if (written.isSuccessful) Tasks.forResult(result) else Tasks.forException(written.exception!!)
    }

    internal class Write(val path: String, val data: Map<String, Any?>, val update: Boolean)

    /** Applies all writes or none; an update of a missing document fails with NOT_FOUND. */
    internal fun commit(writes: List<Write>): Task<Void?> {
        synchronized(this) {
            val result = LinkedHashMap<String, Map<String, Any?>>()
            for (w in writes) {
                val old = result[w.path] ?: docs[w.path]
                if (w.update && old == null) {
                    return Tasks.forException(FirebaseFirestoreException(
                        "NOT_FOUND: No document to update: ${w.path}", FirebaseFirestoreException.Code.NOT_FOUND))
                }
                result[w.path] = Mapper.merge(if (w.update) old else null, w.data)
            }
            docs.putAll(result)
        }
        watchers.forEach { it.refresh() }
        return Tasks.forResult(null)
    }

    internal fun <T> watch(read: () -> T, listener: EventListener<T>): ListenerRegistration =
        Watcher(read, listener).also { watchers += it; it.refresh() }

    /** Calls its listener with the current value when it differs from the last one it saw. */
    private inner class Watcher<T>(val read: () -> T, val listener: EventListener<T>) : ListenerRegistration {
        private var last: Any? = this
        @Volatile private var active = true

        fun refresh() {
            val now = read()
            synchronized(this) { if (!active || now == last) return; last = now }
            // The error argument is always null here; Firestore can pass an error such as
            // PERMISSION_DENIED to a listener.
            listener.onEvent(now, null)
        }

        override fun remove() {
            active = false
            watchers -= this
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { NOT_FOUND }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

interface LocalCacheSettings

class MemoryCacheSettings private constructor() : LocalCacheSettings {
    class Builder {
        fun build() = MemoryCacheSettings()
    }
}

class FirebaseFirestoreSettings private constructor(val cacheSettings: LocalCacheSettings?) {
    class Builder {
        private var cache: LocalCacheSettings? = null
        fun setLocalCacheSettings(settings: LocalCacheSettings) = apply { cache = settings }
        fun build() = FirebaseFirestoreSettings(cache)
    }
}

fun firestoreSettings(init: FirebaseFirestoreSettings.Builder.() -> Unit): FirebaseFirestoreSettings =
    FirebaseFirestoreSettings.Builder().apply(init).build()

fun memoryCacheSettings(init: MemoryCacheSettings.Builder.() -> Unit): MemoryCacheSettings =
    MemoryCacheSettings.Builder().apply(init).build()
