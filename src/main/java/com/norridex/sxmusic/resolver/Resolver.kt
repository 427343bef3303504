package com.norridex.sxmusic.resolver

import kotlin.math.pow

/**
 * The client-side resolution chain. Given a per-request [ChainConfig] and [Keys], try the
 * providers in `cfg.order`, stopping at the first success; VIDEO-LEVEL failure
 * (unavailable/private/removed…) ends the chain immediately, every other failure falls through
 * to the next provider. Reaching `server` ends the local chain.
 */
class Resolver(
    private val http: Http = UrlHttp,
    val cache: StreamCache = StreamCache(),
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    data class Result(val entry: Entry?, val attempts: List<Attempt>)

    // Negative cache: a (videoId,quality) that every local provider failed for isn't re-walked
    // for NEGATIVE_TTL_MS. Cleared wholesale once it grows past 500 keys.
    private val failedAt = HashMap<String, Long>()

    @Synchronized
    fun markFailed(key: String) {
        /**
         * The check runs before the put, so the map holds at most 501 keys; clearing also drops
         * entries that are still fresh.
         */
        if (failedAt.size > 500) failedAt.clear()
        failedAt[key] = clock()
    }

    @Synchronized
    private fun recentlyFailed(key: String): Boolean = clock() - (failedAt[key] ?: 0L) < NEGATIVE_TTL_MS

    /** [Http] may also throw IOException: a timeout becomes TIMEOUT and any other I/O error
     *  NETWORK, as in [UrlHttp], so it is weighted, retried and recorded like the others. */
    private fun request(method: String, url: String, headers: Map<String, String>, body: String?, timeoutMs: Int) =
        try { http.request(method, url, headers, body, timeoutMs) }
        catch (err: java.net.SocketTimeoutException) { throw ResolveFailure(Failure.TIMEOUT) }
        catch (err: java.io.IOException) { throw ResolveFailure(Failure.NETWORK) }

    /** Direct YouTube innertube player call with retry + identity rotation. On failure throws
     *  the heaviest ResolveFailure across identities; a video-level failure is thrown at once.
     *  The shared deadline caps the total across all attempts. */

    fun direct(cfg: ChainConfig, videoId: String, quality: Int?): Entry {
        if (!validVideoId(videoId)) throw ResolveFailure(Failure.UNAVAILABLE)
        val start = clock()
        val deadlineMs = cfg.deadline("direct", 6000)
        var worst: ResolveFailure? = null
        for (ident in Identity.fromConfig(cfg.identities)) {
            var attempt = 0
            while (attempt < MAX_TRIES) {
                val remain = deadlineMs - (clock() - start)
                // A remaining budget under 300 ms is not spent on another request; the heaviest
                // failure so far is reported instead of a bare timeout.
                if (remain < 300) throw worst ?: ResolveFailure(Failure.TIMEOUT)
                try {
                    val body = org.json.JSONObject()
                        .put("context", ident.context())
                        .put("videoId", videoId)
                        .put("contentCheckOk", true)
                        .put("racyCheckOk", true)
                    val (status, data) = request(
                        "POST", PLAYER_URL,
                        mapOf(
                            "Content-Type" to "application/json",
                            "User-Agent" to ident.userAgent,
                            "X-YouTube-Client-Name" to ident.clientId.toString(),
                            "X-YouTube-Client-Version" to ident.version,
                            "Origin" to "https://www.youtube.com",
                        ),
                        body.toString(),
                        remain.toInt(),
                    )
                    // This throw is caught below, so HTTP failures go through the same weighting
                    // and retry logic.
                    if (status !in 200..299) throw ResolveFailure(Failure.fromHttp(status))
                    val (url, codec, expSec) =
                        try { interpret(org.json.JSONObject(data), quality) }
                        catch (err: org.json.JSONException) { throw ResolveFailure(Failure.ERROR) }
                    return Entry(url, "direct", codec, ident.key, mapOf("User-Agent" to ident.userAgent),
                        expiryFor(url, expSec, nowSec()))
                } catch (err: ResolveFailure) {
                    val labelled = ResolveFailure(err.failure, ident.key)
                    // Because of >=, a later identity with equal weight replaces the earlier one,
                    // so the label names the last identity that failed that badly.
                    if (worst == null || labelled.failure.weight >= worst.failure.weight) worst = labelled
                    if (labelled.failure.videoLevel) throw labelled
                    // A non-transient failure skips this identity's remaining retries, not the
                    // whole loop.
                    if (!labelled.failure.transient) break // this identity won't recover — next one
                    attempt++
                    if (attempt < MAX_TRIES) {
                        // Attempt 1 waits 250 ms and attempt 2 waits 750 ms; no wait follows the
                        // third try.
                        val backoff = BACKOFF_MS * 3.0.pow((attempt - 1).toDouble()).toLong()
                        // When the wait would cross the deadline, the next identity is tried
                        // without sleeping.
                        if (clock() - start + backoff >= deadlineMs) break
                        sleep(backoff)
                    }
                }
            }
        }
        // This is only reached with no identities or after every one was exhausted; an empty
        // identity list yields ERROR.
        throw worst ?: ResolveFailure(Failure.ERROR)
    }

    /** Reaper /stream: a HEAD request checks the stream and picks up its content type. Any
     *  failure is rethrown labelled with the key source (byok/account). */

    fun reaper(cfg: ChainConfig, keys: Keys, videoId: String, quality: Int?): Entry {
        val target = reaperTarget(cfg, keys)
            ?: throw ResolveFailure(Failure.NOT_INSTALLED, "no_key")
        val via = if (target.byok) "byok" else "account"
        if (!validVideoId(videoId)) throw ResolveFailure(Failure.UNAVAILABLE, via)
        // For example, null gives 192, 96 gives 128 and 500 gives 320.
        val q = (quality ?: 192).coerceIn(128, 320)
        val streamUrl = "${target.base}/stream/$videoId?quality=$q"
        val auth = mapOf("x-api-key" to target.key, "User-Agent" to "SxMusic-Android")
        // An empty content type falls back to audio/mp4.
        var codec = "audio/mp4"
        try {
            val (status, _, ct) = request(
                "HEAD", streamUrl, auth, null, cfg.deadline("reaper", 8000).toInt()
            )
            if (status !in 200..299) throw ResolveFailure(Failure.fromHttp(status), via)
            if (ct.isNotEmpty()) codec = ct
        } catch (err: ResolveFailure) { throw ResolveFailure(err.failure, via) }

        // Expires after 30 minutes, or 60 s before the key's own exp claim if that comes sooner.
        return Entry(streamUrl, "reaper", codec, via, auth, minOf(nowSec() + 1800, target.exp?.let { it - 60 } ?: Long.MAX_VALUE))
    }

    /** Plan + run the chain. Provider failures are recorded as attempts rather than thrown:
     *  success caches + returns; a video-level failure stops the chain. */

    fun resolve(cfg: ChainConfig, keys: Keys, videoId: String, quality: Int?): Result {
        val attempts = mutableListOf<Attempt>()
        // A disabled chain records no attempts and does not touch the negative cache.
        if (!cfg.enabled) return Result(null, attempts) // kill-switch → server legacy path
        val key = StreamCache.key(videoId, quality)
        // Negative cache: a recently-exhausted (videoId,quality) is NOT swept again.
        if (recentlyFailed(key)) return Result(null, attempts)
        for (provider in cfg.order) {
            // This break still reaches markFailed below, so stopping at "server" stamps the key as
            // failed.
            if (provider == "server") break // reached server → fall through to the renderer server call
            val t0 = clock()
            try {
                val entry = when (provider) {
                    "cache" -> cache.get(key) ?: throw ResolveFailure(Failure.CACHE_MISS)
                    "direct" -> direct(cfg, videoId, quality)
                    "reaper" -> reaper(cfg, keys, videoId, quality)
                    else -> continue // unknown provider — skip, never break the chain
                }
                // cache is a re-read — no need to re-put it
                if (provider != "cache") cache.put(key, entry)
                return Result(entry, attempts)
            } catch (err: ResolveFailure) {
                attempts.add(Attempt(provider, err.failure.wire, err.detail, clock() - t0))
                // A video-level failure also stamps the key, which keeps the same video from being
                // retried for 10 minutes.
                if (err.failure.videoLevel) break // no provider would fare better
            }
        }
        // Every LOCAL provider failed → renderer shifts to the server path. Mark the key so the
        // NEXT identical request doesn't re-walk the whole chain.
        markFailed(key)
        return Result(null, attempts)
    }

    /** Drop a URL (HTTP 403/expiry) from the cache and stamp the key in the negative cache. */

    fun invalidate(videoId: String, quality: Int?) {
        val k = StreamCache.key(videoId, quality)
        cache.invalidate(k)
        // After an invalidation, resolve returns no entry for this key until NEGATIVE_TTL_MS has
        // passed.
        markFailed(k)
    }

    companion object {
        const val NEGATIVE_TTL_MS = 600_000L // 10 min
        const val PLAYER_URL =
            "https://www.youtube.com/youtubei/v1/player?prettyPrint=false"
        const val BACKOFF_MS = 250L // exp 3^n: 250/750
        const val MAX_TRIES = 3
    }
}
