package com.norridex.sxmusic.resolver

/** A parsed `/music/stream/<id>` request: id, optional quality and the decoded query map. */
data class ServerStream(
    val id: String,
    val quality: Int?,
    val query: Map<String, String>,
)
