// Stand-in for the Cloud Firestore backend (com.google.firebase:firebase-firestore): the in-memory
// document store behind FirebaseFirestore, its snapshot listeners, and the mapping of app objects
// to documents (Map<String, Any?> trees) and back, by property (field) name, through Gson.
package com.google.firebase.firestore

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.internal.LazilyParsedNumber
import com.obsatia.stubs.MainThread
import java.math.BigDecimal
import java.math.BigInteger
import java.util.Date

internal object FirestoreStore {
    private val lock = Any()
    /** Document path ("chat/abc/message/xyz") -> document data. */
    private val docs = LinkedHashMap<String, Map<String, Any?>>()
    private val registrations = ArrayList<SnapshotRegistration>()

    fun read(path: String): Map<String, Any?>? = synchronized(lock) { docs[path] }

    /** Documents directly in the collection at [collectionPath], as (path, data). */
    fun children(collectionPath: String): List<Pair<String, Map<String, Any?>>> = synchronized(lock) {
        docs.entries.filter { parentOf(it.key) == collectionPath }.map { it.key to it.value }
    }

    /** Writes (or with null deletes) one document, then tells the listeners that watch it. */
    fun write(path: String, data: Map<String, Any?>?) {
        writeAll(listOf(path to data))
    }

    fun writeAll(writes: List<Pair<String, Map<String, Any?>?>>) {
        val toNotify = LinkedHashSet<SnapshotRegistration>()
        synchronized(lock) {
            for ((path, data) in writes) {
                if (data == null) docs.remove(path) else docs[path] = data
                registrations.filterTo(toNotify) { it.watches(path) }
            }
        }
        for (registration in toNotify) registration.post()
    }

    fun register(registration: SnapshotRegistration) {
        synchronized(lock) { registrations.add(registration) }
        registration.post()
    }

    fun unregister(registration: SnapshotRegistration) {
        synchronized(lock) { registrations.remove(registration) }
    }

    fun clear() {
        synchronized(lock) {
            docs.clear()
            registrations.forEach { it.active = false }
            registrations.clear()
        }
    }

    fun parentOf(path: String): String = path.substringBeforeLast('/', "")

    private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    fun newId(): String = (1..20).map { ID_CHARS[kotlin.random.Random.nextInt(ID_CHARS.length)] }.joinToString("")
}

/** A snapshot listener: [watches] says which written paths concern it, [fire] delivers a new snapshot. */
internal class SnapshotRegistration(
    private val watchesPath: (String) -> Boolean,
    private val fire: () -> Unit
) : ListenerRegistration {
    @Volatile var active = true

    fun watches(path: String) = watchesPath(path)

    fun post() {
        MainThread.post { if (active) fire() }
    }

    override fun remove() {
        active = false
        FirestoreStore.unregister(this)
    }
}

/** Object <-> document values. Numbers are stored as Long (integral) or Double, as Firestore does. */
internal object FirestoreValues {
    /**
     * Gson works on declared fields, private ones included, and skips transient ones; the real
     * mapper uses public getters and fields.
     */
    private val gson = GsonBuilder().serializeNulls().create()

    /** A missing field, as opposed to a field holding null. */
    val MISSING = Any()

    fun toDocument(data: Any): Map<String, Any?> {
        @Suppress("UNCHECKED_CAST")
        return toValue(data) as? Map<String, Any?>
            ?: throw IllegalArgumentException("Invalid data. Data must be a Map or a custom object, but it was of type: ${data.javaClass.name}")
    }

    /**
     * Short, Byte, BigInteger, BigDecimal, Char and arrays are accepted here, though the real
     * mapper rejects them. A BigInteger keeps only its low 64 bits, so 2^64 + 5 is stored as 5. An
     * enum is stored by toString() rather than name().
     */
    fun toValue(o: Any?): Any? = when (o) {
        null -> null
        is String, is Boolean, is Date -> o
        is Int, is Long, is Short, is Byte, is BigInteger -> (o as Number).toLong()
        is Number -> o.toDouble()
        is Char, is Enum<*> -> o.toString()
        is Map<*, *> -> LinkedHashMap<String, Any?>().also { m -> o.forEach { (k, v) -> m[k.toString()] = toValue(v) } }
        is Iterable<*> -> o.mapTo(ArrayList()) { toValue(it) }
        is Array<*> -> o.mapTo(ArrayList()) { toValue(it) }
        is JsonElement -> fromJson(o)
        else -> fromJson(gson.toJsonTree(o))
    }

    private fun fromJson(e: JsonElement): Any? = when {
        e.isJsonNull -> null
        e.isJsonArray -> e.asJsonArray.mapTo(ArrayList()) { fromJson(it) }
        e.isJsonObject -> LinkedHashMap<String, Any?>().also { m -> e.asJsonObject.entrySet().forEach { (k, v) -> m[k] = fromJson(v) } }
        else -> {
            val p = e.asJsonPrimitive
            when {
                p.isBoolean -> p.asBoolean
                p.isString -> p.asString
                else -> when (val n = p.asNumber) {
                    is Double, is Float, is BigDecimal -> n.toDouble()
                    is LazilyParsedNumber -> n.toString().let { s -> if (s.any { it == '.' || it == 'e' || it == 'E' }) s.toDouble() else s.toLong() }
                    else -> n.toLong()
                }
            }
        }
    }

    /**
     * A Date passes through Gson's default date text, which has no milliseconds, so toObject
     * returns it cut to the whole second.
     */
    private fun toJson(v: Any?): JsonElement = when (v) {
        null -> JsonNull.INSTANCE
        is String -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject().also { o -> v.forEach { (k, x) -> o.add(k.toString(), toJson(x)) } }
        is List<*> -> JsonArray().also { a -> v.forEach { a.add(toJson(it)) } }
        else -> gson.toJsonTree(v)
    }

    fun <T> toObject(data: Map<String, Any?>, valueType: Class<T>): T = gson.fromJson(toJson(data), valueType)

    /** The value at a dotted field path ("hashTags.#tag", "users.<uid>"), or [MISSING]. */
    fun lookup(data: Map<String, Any?>, fieldPath: String): Any? {
        var current: Any? = data
        for (segment in fieldPath.split('.')) {
            val map = current as? Map<*, *> ?: return MISSING
            if (!map.containsKey(segment)) return MISSING
            current = map[segment]
        }
        return current
    }

    private fun typeRank(v: Any?): Int = when (v) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is Date -> 3
        is String -> 4
        is List<*> -> 8
        is Map<*, *> -> 9
        else -> 5
    }

    fun sameType(a: Any?, b: Any?) = typeRank(a) == typeRank(b)

    /** Firestore's value order: by type first, numbers numerically whatever their Java type. */
    fun compare(a: Any?, b: Any?): Int {
        val ra = typeRank(a)
        val rb = typeRank(b)
        if (ra != rb) return ra.compareTo(rb)
        // Strings are compared by UTF-16 code units here, whereas Firestore orders them by UTF-8
        // bytes. NaN also sorts after every number here (Double.compareTo), but before them in
        // Firestore.
        return when (a) {
            is Boolean -> a.compareTo(b as Boolean)
            is Number -> {
                val bn = b as Number
                if ((a is Long || a is Int) && (bn is Long || bn is Int)) a.toLong().compareTo(bn.toLong())
                else a.toDouble().compareTo(bn.toDouble())
            }
            is Date -> a.compareTo(b as Date)
            is String -> a.compareTo(b as String)
            is List<*> -> {
                val bl = b as List<*>
                for (i in 0 until minOf(a.size, bl.size)) {
                    val c = compare(a[i], bl[i])
                    if (c != 0) return c
                }
                a.size.compareTo(bl.size)
            }
            is Map<*, *> -> {
                val bm = b as Map<*, *>
                val ak = a.keys.map { it.toString() }.sorted()
                val bk = bm.keys.map { it.toString() }.sorted()
                for (i in 0 until minOf(ak.size, bk.size)) {
                    var c = ak[i].compareTo(bk[i])
                    if (c == 0) c = compare(a[ak[i]], bm[bk[i]])
                    if (c != 0) return c
                }
                ak.size.compareTo(bk.size)
            }
            else -> 0
        }
    }
}
