package com.norridex.sxmusic.resolver

/**
 * In-memory resolved-stream cache with TTL expiry; past [max] entries the least recently used
 * ones are evicted.
 */
class StreamCache(private val max: Int = 256) {
    private val map = LinkedHashMap<String, Entry>(16, 0.75f, true) // access-order LRU

    @Synchronized fun get(key: String, now: Long = nowSec()): Entry? {
        val e = map[key] ?: return null
        if (e.expiresAt <= now) { map.remove(key); return null }
        return e
    }

    @Synchronized fun put(key: String, e: Entry) {
        map[key] = e
        while (map.size > max) map.remove(map.keys.first())
    }

    @Synchronized fun invalidate(key: String) { map.remove(key) }

    @Synchronized fun clearLayer(layer: String) {
        map.entries.removeAll { it.value.layer == layer }
    }

    companion object {
        /** Cache key: videoId plus a quality tier suffix (> 160 vs. the rest). */
        fun key(videoId: String, quality: Int?) = videoId + ":" + (if ((quality ?: 0) > 160) "" else "")
    }
}
