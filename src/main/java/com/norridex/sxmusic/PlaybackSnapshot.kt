/*
 * An immutable value holding playback state, track metadata and queue position.
 */
package com.norridex.sxmusic

/**
 * The defaults describe idle playback: no player, queueIndex -1 and an empty queue.
 */
data class PlaybackSnapshot(
  val playing: Boolean = false,
  val hasPlayer: Boolean = false,
  val positionMs: Long = 0,
  val durationMs: Long = 0,
  val buffering: Boolean = false,
  val error: String? = null,
  val mediaId: String? = null,
  val queueIndex: Int = -1,
  val queueSize: Int = 0,
  val title: String? = null,
  val artist: String? = null,
  val artworkUrl: String? = null,
)
