/*
 * Runs SxResolverModule's resolve and invalidate against a local HTTP server through the Js
 * harness. The server logs each request and answers 200, with no body, only for one stream id. The
 * config selects the client chain with cache first, then reaper pointed at that server. The test
 * checks the first resolve, a cached repeat, an unavailable id, an invalidated stream and a URL
 * outside the API base.
 */
package com.norridex.sxmusic.resolver

import com.facebook.react.bridge.JavaOnlyMap
import com.norridex.sxmusic.Js
import com.norridex.sxmusic.Result
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResolverModuleTest {
  @Test
  fun moduleResolvesThroughTheChainCachesAndInvalidates() {
    val js = Js()
    val resolver = js.module<SxResolverModule>()
    val requests = mutableListOf<String>()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { ex ->
      requests.add("${ex.requestMethod} ${ex.requestURI}")
      ex.responseHeaders.add("Content-Type", "audio/webm")
      // The -1 length sends no body; only the stream's status and Content-Type matter to the HEAD.
      ex.sendResponseHeaders(if (ex.requestURI.path.endsWith("dQw4w9WgXcQ")) 200 else 404, -1)
      ex.close()
    }
    server.start()
    val base = "http://127.0.0.1:${server.address.port}"
    // Without mode client_chain the chain stays off even with client_direct, as ResolverTest
    // shows.
    val config = """{"resolver":{"mode":"client_chain","order":["cache","reaper"],"reaper_base":"$base"},
        "flags":{"client_direct":true}}"""
    val keys = JavaOnlyMap.of("accountKey", "account-key")
    fun resolve(id: String): JavaOnlyMap? {
      val r = js.call { resolver.resolve("https://api.example/music/stream/$id?quality=256", "https://api.example", config, keys, it) }
      // js.call may return before the resolve settles, so this waits up to 2000 × 5 ms, that is 10
      // s.
      repeat(2000) { if (!r.settled) Thread.sleep(5) }
      return r.value as JavaOnlyMap?
    }
    try {
      val first = resolve("dQw4w9WgXcQ")!!
      // The reaper layer keeps the query string and sends the account key as x-api-key with the
      // app's User-Agent. expiresAt is copied from the result because it depends on the clock.
      assertEquals(JavaOnlyMap.of("url", "$base/stream/dQw4w9WgXcQ?quality=256", "mime", "audio/webm", "layer", "reaper",
          "identity", "account", "headers", JavaOnlyMap.of("x-api-key", "account-key", "User-Agent", "SxMusic-Android"),
          "expiresAt", first.getMap("entry")!!.getDouble("expiresAt")), first.getMap("entry"))
      assertEquals("cache_miss", first.getArray("attempts")!!.getMap(0)!!.getString("reason"))
      assertEquals(first.getMap("entry"), resolve("dQw4w9WgXcQ")!!.getMap("entry"))
      // The repeat came from the cache: the server saw only the first HEAD.
      assertEquals(listOf("HEAD /stream/dQw4w9WgXcQ?quality=256"), requests)

      val missing = resolve("aaaaaaaaaaa")!!
      assertNull(missing.getMap("entry"))
      // Attempt 0 is the cache miss. Attempt 1 records the 404 as unavailable, with the identity
      // as its detail.
      assertEquals(JavaOnlyMap.of("layer", "reaper", "reason", "unavailable", "detail", "account",
          "ms", missing.getArray("attempts")!!.getMap(1)!!.getDouble("ms")), missing.getArray("attempts")!!.getMap(1))

      // An invalidated stream skips the chain until the negative cache lapses.
      resolver.invalidate("https://api.example/music/stream/dQw4w9WgXcQ?quality=256", "https://api.example")
      // The chain is skipped entirely: there is no entry, the attempts list is empty, and no
      // request is made.
      assertEquals(JavaOnlyMap.of("entry", null, "attempts", com.facebook.react.bridge.JavaOnlyArray()), resolve("dQw4w9WgXcQ"))
      // A URL outside the API base resolves to null instead of a result map.
      assertNull(js.call { resolver.resolve("https://other.example/a.mp3", "https://api.example", config, keys, it) }.value)
    } finally {
      server.stop(0)
    }
  }
}
