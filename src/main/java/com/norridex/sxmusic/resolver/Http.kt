package com.norridex.sxmusic.resolver

import java.io.IOException

/** HTTP seam used by the resolver layers. */
fun interface Http {
    /**
     * Implementations may throw ResolveFailure or IOException, and callers must handle both.
     */
    @Throws(ResolveFailure::class, IOException::class)
    fun request(method: String, url: String, headers: Map<String, String>,
                body: String?, timeoutMs: Int): Triple<Int, String, String>
}
