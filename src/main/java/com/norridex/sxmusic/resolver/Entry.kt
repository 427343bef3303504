package com.norridex.sxmusic.resolver

/** One resolved, playable entry (streaming URL + mime [+ required headers]). */
data class Entry(
    val url: String, val layer: String, val mime: String,
    val identity: String?, val headers: Map<String, String>, val expiresAt: Long,
) { override fun toString() = "Entry(layer=$layer, mime=$mime, identity=$identity)" }
