package com.norridex.sxmusic.resolver

/** One layer outcome in a resolution's fallback trace. */
data class Attempt(val layer: String, val reason: String, val detail: String?, val ms: Long)
