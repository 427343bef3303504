/*
 * Tests Resolver's layer chain and its parsing helpers without a network. The fake http records
 * each request as its User-Agent and URL and replays the canned replies in order, repeating the
 * last. Both it and the fake sleep advance the shared fake clock, so costs and backoff count
 * against deadlines. Pure helpers are checked directly: config parsing, failure mapping, audio
 * format choice, expiry and the stream cache.
 */
package com.norridex.sxmusic.resolver

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The chain through Resolver, with a fake Http and clock. */
class ResolverTest {
  /**
   * Fake clock in milliseconds, moved only by request costs and sleeps.
   */
  private var now = 1_700_000_000_000L
  private val sleeps = mutableListOf<Long>()
  private val requests = mutableListOf<String>()
  private val ok = """{"streamingData":{"adaptiveFormats":[{"itag":140,"mimeType":"audio/mp4","url":"https://cdn/a?expire=4000000000"}]}}"""

  private fun resolver(vararg replies: Pair<Int, String>, costMs: Long = 0) = Resolver(
      http = { _, url, headers, _, _ ->
        requests.add("${headers["User-Agent"] ?: ""} $url")
        now += costMs
        val (code, body) = replies[minOf(requests.size, replies.size) - 1]
        Triple(code, body, "audio/mp4")
      },
      sleep = { sleeps.add(it); now += it },
      clock = { now },
  )

  private val id = "dQw4w9WgXcQ"
  private fun cfg(vararg order: String, identities: List<String> = listOf("ios", "tv")) =
      ChainConfig(enabled = true, order = order.toList(), identities = identities, reaperBase = "https://reaper.example")

  /**
   * Returns the ResolveFailure that the block throws. The throw after fail lets the function end
   * without a value.
   */
  private fun failure(block: () -> Unit): ResolveFailure {
    try { block() } catch (e: ResolveFailure) { return e }
    fail("no failure")
    throw AssertionError()
  }

  @Test
  fun chainRunsInOrderStopsAtServerAndRemembersFailures() {
    val r = resolver(500 to "")
    val result = r.resolve(cfg("cache", "reaper", "server", "direct"), Keys(), id, null)
    assertNull(result.entry)
    // server ends the chain, so direct never runs. reaper has no key, so it fails as not_installed
    // without a request.
    assertEquals(listOf("cache" to "cache_miss", "reaper" to "not_installed"), result.attempts.map { it.layer to it.reason })
    assertTrue(requests.isEmpty())
    // A second resolve of the same id makes no attempts, because the failures are remembered.
    assertTrue(r.resolve(cfg("cache", "reaper"), Keys(), id, null).attempts.isEmpty())
    // A default ChainConfig is disabled, so nothing runs.
    assertTrue(Resolver().resolve(ChainConfig(), Keys(), id, null).attempts.isEmpty())
  }

  @Test
  fun aVideoLevelFailureEndsTheChain() {
    val r = resolver(404 to "")
    val result = r.resolve(cfg("direct", "reaper", "server"), Keys(accountKey = "k"), id, null)
    // A 404 is a failure of the video itself, so the chain stops after direct's single request.
    assertEquals(listOf("direct" to "unavailable"), result.attempts.map { it.layer to it.reason })
    assertEquals(1, requests.size)
  }

  @Test
  fun directRetriesRotatesIdentitiesAndKeepsItsDeadline() {
    val entry = resolver(503 to "", 403 to "", 200 to ok).direct(cfg(), id, null)
    assertEquals(listOf(250L), sleeps)
    assertEquals("tv", entry.identity)
    assertEquals(listOf("com.google.ios.youtube", "com.google.ios.youtube", "Mozilla"), requests.map { it.substringBefore('/') })
    // The 503 is retried on ios after 250 ms, the 403 rotates to tv, and tv succeeds. expiresAt is
    // the URL's expire less 1200: 4000000000 becomes 3999998800.
    assertEquals("https://cdn/a?expire=4000000000" to 3_999_998_800L, entry.url to entry.expiresAt)

    requests.clear()
    val late = failure { resolver(503 to "", costMs = 5800).direct(cfg(), id, null) }
    assertEquals(Failure.UPSTREAM_5XX to "ios", late.failure to late.detail)
    // At 5800 ms per request, direct gives up after the first 503, with no retry and no second
    // identity.
    assertEquals(1, requests.size)

    // The heaviest failure across identities wins.
    val worst = failure { resolver(429 to "", 429 to "", 429 to "", 403 to "").direct(cfg(), id, null) }
    // RATE_LIMITED outranks the later FORBIDDEN, and its detail names ios.
    assertEquals(Failure.RATE_LIMITED to "ios", worst.failure to worst.detail)
    // An unknown identity fails as ERROR even though the reply would be 200.
    assertEquals(Failure.ERROR, failure { resolver(200 to ok).direct(cfg(identities = listOf("nope")), id, null) }.failure)
  }

  @Test
  fun anIoErrorIsATransientFailureOfItsLayer() {
    var timeouts = 1
    val r = Resolver(http = { method, _, _, _, _ ->
      if (method == "HEAD") throw java.io.IOException("connection reset")
      if (timeouts-- > 0) throw java.net.SocketTimeoutException()
      Triple(200, ok, "")
    }, sleep = { sleeps.add(it) }, clock = { now })
    // The one socket timeout on direct is retried after 250 ms, and ios then succeeds.
    assertEquals("ios" to listOf(250L), r.direct(cfg(), id, null).identity to sleeps)
    val keys = Keys(accountKey = "k")
    // reaper's HEAD throws an IOException, which is recorded as network; server ends the chain
    // without an attempt.
    assertEquals(listOf("reaper" to "network"), r.resolve(cfg("reaper", "server"), keys, id, null).attempts.map { it.layer to it.reason })
    // The remembered failure leaves the repeat with no attempts.
    assertTrue(r.resolve(cfg("reaper", "server"), keys, id, null).attempts.isEmpty())
  }

  @Test
  fun reaperTargetPrefersByokThenTheAccountKey() {
    val keys = Keys("https://byok.example", "byok-key", "account-key", 5000)
    assertEquals(ReaperTarget("https://byok.example", "byok-key", true), reaperTarget(cfg().copy(byokAllowed = true), keys))
    // With byok allowed, the byok base and key are used and flagged true. Otherwise the config's
    // base goes with the account key and the last Keys value.
    assertEquals(ReaperTarget("https://reaper.example", "account-key", false, 5000), reaperTarget(cfg(), keys))
    // A base containing a space gives no target.
    assertNull(reaperTarget(cfg().copy(reaperBase = "https://reaper .example"), keys))
    assertEquals(Failure.NOT_INSTALLED to "no_key", failure { resolver().reaper(cfg(), Keys(), id, null) }.let { it.failure to it.detail })
  }

  @Test
  fun rulesTheChainRestsOn() {
    val parsed = ChainConfig.parse(JSONObject("""{"resolver":{"mode":"client_chain","order":["server","reaper","x","reaper"],
        "timeouts_ms":{"direct":90000}},"flags":{"client_direct":true,"byok":true}}"""))
    // The unknown x and the second reaper are dropped, and server is put after reaper.
    assertEquals(listOf("reaper", "server"), parsed.order)
    assertTrue(parsed.enabled && parsed.byokAllowed)
    // The configured 90000 for direct is held to 60000, and a 500 fallback for reaper is raised to
    // 1000.
    assertEquals(60_000L to 1_000L, parsed.deadline("direct", 0) to parsed.deadline("reaper", 500))
    assertEquals(false, ChainConfig.parse(JSONObject("""{"flags":{"client_direct":true}}""")).enabled)

    // The reason text can override the status: a bot check or a removal under LOGIN_REQUIRED, and
    // a country reason under UNPLAYABLE. An unknown status gives ERROR.
    assertEquals(listOf(Failure.BOT_CHECK, Failure.AGE_RESTRICTED, Failure.GEO_BLOCKED, Failure.UNAVAILABLE,
        Failure.LOGIN_REQUIRED, Failure.UNAVAILABLE, Failure.ERROR),
        listOf("LOGIN_REQUIRED" to "Sign in to confirm you're not a bot", "AGE_CHECK_REQUIRED" to "", "UNPLAYABLE" to "Not in your country",
            "LOGIN_REQUIRED" to "This video has been removed", "LOGIN_REQUIRED" to "", "UNPLAYABLE" to "", "OTHER" to "")
            .map { Failure.fromPlayability(it.first, it.second) })
    // 401 maps to FORBIDDEN and 410 to UNAVAILABLE. A 302 is not treated as success and maps to
    // ERROR.
    assertEquals(listOf(Failure.FORBIDDEN, Failure.UNAVAILABLE, Failure.RATE_LIMITED, Failure.UPSTREAM_5XX, Failure.ERROR),
        listOf(401, 410, 429, 503, 302).map { Failure.fromHttp(it) })

    fun fmt(itag: Int, url: Boolean = true) = JSONObject().put("itag", itag).put("mimeType", "audio/mp4; codecs=\"x\"")
        .apply { if (url) put("url", "u$itag") else put("signatureCipher", "s") }
    fun formats(vararg f: JSONObject) = JSONObject().put("adaptiveFormats", org.json.JSONArray(f.toList()))
    val all = formats(fmt(251), fmt(141), fmt(140), fmt(18))
    // A target of 160 picks itag 140, and the mime loses its codecs part. A target of 256 picks
    // 141, and null prefers 251 over 141.
    assertEquals("u140" to "audio/mp4", pickAudio(all, 160))
    assertEquals("u141", pickAudio(all, 256).first)
    assertEquals("u251", pickAudio(formats(fmt(141), fmt(251)), null).first)
    // A format offering only signatureCipher fails as CIPHER_REQUIRED; no formats at all fails as
    // NO_AUDIO.
    assertEquals(Failure.CIPHER_REQUIRED, failure { pickAudio(formats(fmt(140, url = false)), null) }.failure)
    assertEquals(Failure.NO_AUDIO, failure { pickAudio(formats(), null) }.failure)

    assertEquals(Failure.GEO_BLOCKED, failure {
      interpret(JSONObject("""{"playabilityStatus":{"status":"UNPLAYABLE","reason":"Not made available in your country"}}"""), null)
    }.failure)
    assertEquals(Failure.NO_AUDIO, failure { interpret(JSONObject("{}"), null) }.failure)
    // expiresInSeconds arrives as the string "300" and comes back as 300L.
    assertEquals(Triple("u140", "audio/mp4", 300L), interpret(JSONObject().put("streamingData", all.put("expiresInSeconds", "300")), 160))

    // The URL's expire less 1200: 10000 gives 8800.
    assertEquals(8800L, expiryFor("https://x?a=1&expire=10000", 60, 0))
    // With no expire, the value is now plus the lifetime less 1200: 1000 + 3600 - 1200 = 3400.
    assertEquals(3400L, expiryFor("https://x", 3600, 1000))
    // 5000 + 60 - 1200 would fall below now, so the result is held at 5000.
    assertEquals(5000L, expiryFor("https://x", 60, 5000))

    val cache = StreamCache(max = 2)
    fun entry(exp: Long) = Entry("u", "direct", "audio/mp4", null, emptyMap(), exp)
    cache.put("a", entry(100))
    cache.put("b", entry(100))
    cache.get("a", 50)
    cache.put("c", entry(100))
    // Reading a made it the most recent entry, so adding c with max 2 evicted b.
    assertEquals(listOf(true, false, true), listOf("a", "b", "c").map { cache.get(it, 50) != null })
    // At a time equal to its expiry, an entry is treated as gone.
    assertNull(cache.get("a", 100))
  }
}
