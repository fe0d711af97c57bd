package com.evnedor.readercomponent.common

/**
 * A store of values by key.
 */
interface Cache<T> {
    /** The value stored under key, or null. */
    operator fun get(key: String): T?

    operator fun set(key: String, value: T)

    fun remove(key: String)
}

/**
 * Keeps every entry until it is removed.
 */
class PerpetualCache<T> : Cache<T> {
    /**
     * No bound and no locking: entries stay until removed, and calls from several threads need
     * outside synchronization, such as LRUCache gives.
     */
    private val entries = HashMap<String, T>()

    override fun get(key: String): T? = entries[key]

    override fun set(key: String, value: T) {
        entries[key] = value
    }

    override fun remove(key: String) {
        entries.remove(key)
    }
}

/**
 * Keeps at most maxSize entries in the given cache: storing one more removes the least recently
 * used entry (read or stored). Calls are synchronized, since readers and writers run on different
 * threads.
 */
class LRUCache<T>(private val cache: Cache<T>, private val maxSize: Int) : Cache<T> {
    /** Keys in access order, eldest first. */
    private val keys = object : LinkedHashMap<String, Unit>(16, 0.75f, true) {
        // LinkedHashMap calls this after each put. The evicted key is also removed from the
        // wrapped cache so both keep the same keys. With maxSize 2, storing a, b, c drops a from
        // both.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Unit>): Boolean {
            // size already counts the key just added. With maxSize 0 or less, every store evicts
            // the entry it just made, so nothing is kept.
            val evict = size > maxSize
            if (evict) cache.remove(eldest.key)
            return evict
        }
    }

    @Synchronized
    override fun get(key: String): T? {
        // In access order this read moves the key to the newest end, so reads count as use. The
        // result is ignored. An absent key changes nothing.
        keys[key]
        return cache[key]
    }

    @Synchronized
    override fun set(key: String, value: T) {
        cache[key] = value
        // Storing a key already present only moves it to the newest end and evicts nothing.
        keys[key] = Unit
    }

    @Synchronized
    override fun remove(key: String) {
        // Removed from both maps, so the key order never names a value the cache no longer holds.
        keys.remove(key)
        cache.remove(key)
    }
}
