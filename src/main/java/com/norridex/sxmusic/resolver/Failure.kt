/*
 * Maps raw failure signals onto a fixed set of kinds: either a playability status with its reason
 * text, or an HTTP code. Each kind carries a wire string, a transient flag, a video-level flag and
 * a weight. fromPlayability tests the lowercased reason text by substring in a fixed priority and
 * falls back to the status alone.
 */
package com.norridex.sxmusic.resolver

/** Closed failure taxonomy. */
enum class Failure(
    val wire: String, val transient: Boolean = false,
    val videoLevel: Boolean = false, val weight: Int = 1,
) {
    BOT_CHECK("bot_check", weight = 9),
    LOGIN_REQUIRED("login_required", weight = 8),
    /**
     * GEO_BLOCKED and UNAVAILABLE are the only video-level kinds, and they share the top weight of
     * 10.
     */
    GEO_BLOCKED("geo_blocked", videoLevel = true, weight = 10),
    AGE_RESTRICTED("age_restricted", weight = 8),
    UNAVAILABLE("unavailable", videoLevel = true, weight = 10),
    CIPHER_REQUIRED("cipher_required", weight = 6),
    NO_AUDIO("no_audio", weight = 5),
    RATE_LIMITED("rate_limited", transient = true, weight = 7),
    TIMEOUT("timeout", transient = true, weight = 4),
    NETWORK("network", transient = true, weight = 3),
    UPSTREAM_5XX("upstream_5xx", transient = true, weight = 4),
    FORBIDDEN("forbidden", weight = 6),
    NOT_INSTALLED("not_installed", weight = 0),
    DISABLED("disabled", weight = 0),
    CACHE_MISS("cache_miss", weight = 0),
    ERROR("error", weight = 2);

    companion object {
        /** Classify a playability status and its reason text. */
        fun fromPlayability(status: String, text: String): Failure {
            val r = text.lowercase()
            // The first match wins, so "Sign in to confirm you're not a bot" yields BOT_CHECK
            // rather than LOGIN_REQUIRED.
            return when {
                "not a bot" in r || "confirm you're" in r || "confirm you’re" in r -> BOT_CHECK
                status in setOf("AGE_CHECK_REQUIRED", "AGE_VERIFICATION_REQUIRED") ||
                    ("age" in r && ("confirm your age" in r || "age-restricted" in r ||
                    "inappropriate" in r)) -> AGE_RESTRICTED
                "country" in r || "not available in your" in r || "region" in r -> GEO_BLOCKED
                "private video" in r || "removed" in r || "terminated" in r -> UNAVAILABLE
                // The LOGIN_REQUIRED status is reached only when no earlier text rule matched.
                status == "LOGIN_REQUIRED" || "sign in" in r -> LOGIN_REQUIRED
                else -> {
                    // Status alone is clearly video-level; otherwise generic.
                    when (status) {
                        "UNPLAYABLE", "ERROR", "LIVE_STREAM_OFFLINE" -> UNAVAILABLE
                        else -> ERROR
                    }
                }
            }
        }

        /**
         * For example, 404 gives UNAVAILABLE, 503 gives UPSTREAM_5XX, and 302 or 400 fall through
         * to ERROR.
         */
        fun fromHttp(code: Int): Failure = when (code) {
            401, 403 -> FORBIDDEN
            404, 410 -> UNAVAILABLE
            429 -> RATE_LIMITED
            in 500..599 -> UPSTREAM_5XX
            else -> ERROR
        }
    }
}
