// Stand-in for Cloud Firestore references, queries, batches and transactions (not served here), working on
// the in-memory store in FirebaseFirestore.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val order: List<Pair<String, Direction>> = emptyList(),
    private val max: Long = Long.MAX_VALUE,
) {
    enum class Direction { ASCENDING, DESCENDING }

    /**
     * Matching uses plain equals on encoded values, so a Long 1 does not match a stored Double
     * 1.0, unlike Firestore, which treats equal numbers as equal.
     */
    fun whereEqualTo(field: String, value: Any?): Query =
        Query(db, path, filters + (field to Mapper.encode(value)), order, max)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(db, path, filters, order + (field to direction), max)

    fun limit(limit: Long): Query = Query(db, path, filters, order, limit)

    /**
     * The task is already complete when it is returned, unlike Firestore, whose get() completes
     * later from the server or cache.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        db.watch(::snapshot, listener)

    private fun snapshot(): QuerySnapshot {
        val prefix = "$path/"
        val found = synchronized(db) {
            db.docs.filter { (key, data) ->
                key.startsWith(prefix) && '/' !in key.substring(prefix.length) &&
                    filters.all { (f, v) -> f in data && data[f] == v } && order.all { it.first in data }
            }
        }
        // Document-id order first; orderBy fields then sort stably on top of it.
        val sorted = found.entries.sortedBy { it.key }.sortedWith { a, b ->
            order.firstNotNullOfOrNull { (f, d) ->
                Mapper.compare(a.value[f], b.value[f]).let { if (d == Direction.DESCENDING) -it else it }.takeIf { it != 0 }
            } ?: 0
        }
        return QuerySnapshot(sorted.take(max.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            .map { DocumentSnapshot(it.key.substring(prefix.length), it.value) })
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(): DocumentReference = document(UUID.randomUUID().toString().replace("-", "").take(20))

    fun document(documentPath: String): DocumentReference = DocumentReference(db, "$path/$documentPath")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun set(data: Any): Task<Void?> = WriteBatch(db).set(this, data).commit()

    fun update(field: String, value: Any?): Task<Void?> = update(mapOf(field to value))

    fun update(data: Map<String, Any?>): Task<Void?> = WriteBatch(db).update(this, data).commit()

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.watch(::snapshot, listener)

    internal fun snapshot() = DocumentSnapshot(id, synchronized(db) { db.docs[path] })
}

/** Collects writes and applies them together on commit(). */
class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = mutableListOf<FirebaseFirestore.Write>()

    fun set(documentRef: DocumentReference, data: Any): WriteBatch =
        apply { writes += FirebaseFirestore.Write(documentRef.path, Mapper.encodeMap(data), false) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch =
        apply { writes += FirebaseFirestore.Write(documentRef.path, Mapper.encodeMap(data), true) }

    fun commit(): Task<Void?> = db.commit(writes.toList())
}

/** Reads for FirebaseFirestore.runTransaction, and writes that it applies together. */
class Transaction internal constructor(db: FirebaseFirestore) {
    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    internal val batch = WriteBatch(db)

    /**
     * Reads the stored document at once and records nothing. A conflicting write never makes the
     * transaction retry, and a read after a write is not rejected, unlike Firestore, which does
     * both.
     */
    fun get(documentRef: DocumentReference): DocumentSnapshot = documentRef.snapshot()

    fun set(documentRef: DocumentReference, data: Any): Transaction = apply { batch.set(documentRef, data) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): Transaction =
        apply { batch.update(documentRef, data) }
}

class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null

    fun <T> toObject(valueType: Class<T>): T? = data?.let { Mapper.toObject(it, id, valueType) }

    override fun equals(other: Any?) = other is DocumentSnapshot && other.id == id && other.data == data
    override fun hashCode() = id.hashCode()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    override fun equals(other: Any?) = other is QuerySnapshot && other.documents == documents
    override fun hashCode() = documents.hashCode()
}
