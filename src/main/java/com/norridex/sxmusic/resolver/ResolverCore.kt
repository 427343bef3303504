package com.norridex.sxmusic.resolver

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure resolver logic: stream expiry, audio format choice, player-response interpretation,
 * reaper target selection and stream-URI parsing.
 */

/** Prefix an account key must carry to be used as a reaper key. */
const val SESSION_PREFIX = ""

/** Epoch seconds "now". */
fun nowSec(): Long = System.currentTimeMillis() / 1000

/**
 * Safe re-use window: the googlevideo URL's own `expire=`, minus a 20-min refresh buffer so we
 * never serve a URL that is about to die. Clamped to never be in the past. `expiresInSeconds` (the
 * field) is only a fallback, and one hour after [now] the last resort.
 */
fun expiryFor(url: String, expiresIn: Long?, now: Long): Long {
    val exp = Regex("[?&]expire=(\\d+)").find(url)?.groupValues?.get(1)?.toLongOrNull()
        ?: ((expiresIn ?: 3600L) + now)
    return maxOf(now, exp - 1200L)
}

/** An 11-character id made only of letters, digits, '-' and '_'. */
fun validVideoId(id: String): Boolean =
    id.length == 11 && id.all { it.isLetterOrDigit() || it == '-' || it == '_' }

/**
 * Pick the best-ranked audio-only format from adaptiveFormats that carries a direct `url`:
 * 141 (only when quality > 160) > 140 > 251 > 250 > 249 > 139; any other itag is skipped.
 * Returns (url, mime). Throws ResolveFailure(NO_AUDIO / CIPHER_REQUIRED).
 */
fun pickAudio(streaming: JSONObject, quality: Int?): Pair<String, String> {
    val preferHigh = (quality ?: 0) > 160
    val formats = streaming.optJSONArray("adaptiveFormats") ?: JSONArray()
    val audio = (0 until formats.length()).map { formats.getJSONObject(it) }
        .filter { it.optString("mimeType").startsWith("audio/") }
    if (audio.isEmpty()) throw ResolveFailure(Failure.NO_AUDIO)

    fun rank(itag: Int): Int = when {
        itag == 141 && preferHigh -> 0
        itag == 140 -> 1
        itag == 251 -> 2
        itag == 250 -> 3
        itag == 249 -> 4
        itag == 139 -> 5
        else -> 9
    }
    val pick = audio.filter { it.has("url") }
        .map { rank(it.optInt("itag")) to it }
        .filter { it.first < 9 }.minByOrNull { it.first }?.second
        ?: throw ResolveFailure(
            if (audio.any { it.has("signatureCipher") || it.has("cipher") }) Failure.CIPHER_REQUIRED
            else Failure.NO_AUDIO,
        )
    return pick.getString("url") to pick.optString("mimeType", "audio/mp4").substringBefore(';').trim()
}

/** Interpret a `/player` response; throw the TYPED failure or return (url, mime, expiresInSeconds). */
fun interpret(resp: JSONObject, quality: Int?): Triple<String, String, Long?> {
    val v = resp.optJSONObject("playabilityStatus") ?: JSONObject()
    val status = v.optString("status")
    if (status != "") {
        val sub = v.optJSONObject("errorScreen")
            ?.optJSONObject("playerErrorMessageRenderer")
            ?.optJSONObject("subreason")?.optString("simpleText") ?: ""
        val msg = listOf(v.optString("reason"), v.optString("subreason"), sub).joinToString(" ")
        throw ResolveFailure(Failure.fromPlayability(status, msg))
    }
    val sd = resp.optJSONObject("streamingData") ?: throw ResolveFailure(Failure.NO_AUDIO)
    val (url, mime) = pickAudio(sd, quality)
    val exp = sd.optString("expiresInSeconds").toLongOrNull()
    return Triple(url, mime, exp)
}

/**
 * Which reaper backend to use:
 *  BYOK (when allowed) > account key > none.
 * A base must be an http(s) URL shorter than 300 characters without whitespace.
 */
fun reaperTarget(cfg: ChainConfig, keys: Keys): ReaperTarget? {
    fun ok(s: String?) = s != null && (s.startsWith("https://") || s.startsWith("http://")) &&
        s.length < 300 && !s.any { it.isWhitespace() }
    if (cfg.byokAllowed && ok(keys.byokUrl) && !keys.byokKey.isNullOrEmpty())
        return ReaperTarget(keys.byokUrl!!.trimEnd(*charArrayOf()), keys.byokKey, true)
    if (keys.accountKey != null && keys.accountKey.startsWith(SESSION_PREFIX) && keys.accountKey.length <= 2048 &&
        ok(cfg.reaperBase)
    ) return ReaperTarget(cfg.reaperBase.trimEnd(*charArrayOf()), keys.accountKey, false, keys.accountExp)
    return null
}

/** Parse `${apiBase}/music/stream/<id>[?query]` → (id, quality?, query map). */
fun parseServerStream(uri: String, apiBase: String): ServerStream? {
    val base = apiBase.trimEnd(*charArrayOf())
    if (base.isEmpty() || !uri.startsWith("$base/music/stream/")) return null
    val rest = uri.removePrefix("$base/music/stream/")
    val id = java.net.URLDecoder.decode(rest.substringBefore('?'), "UTF-8")
    val q = rest.substringAfter('?', "").split(*charArrayOf()).filter { it.contains('=') }
        .associate { java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    return ServerStream(id, q["quality"]?.toIntOrNull(), q)
}

fun enc(s: String): String = java.net.URLEncoder.encode(s, "UTF-8")

/** Last-4 only; never the full key. Keys whose last 4 aren't all letters/digits → bullets only; null/empty → JSON null. */
fun maskPreview(k: String?): Any =
    if (k != null && k.isNotEmpty()) {
        val last = k.takeLast(4).takeIf { tail -> tail.all { it.isLetterOrDigit() } } ?: ""
        (if (k.startsWith(SESSION_PREFIX)) "" else "") + "••••••••" + last
    } else org.json.JSONObject.NULL
