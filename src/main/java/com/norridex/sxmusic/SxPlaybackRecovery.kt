package com.norridex.sxmusic

import androidx.media3.common.PlaybackException

object SxPlaybackRecovery {
  const val MAX_ITEM_RETRIES = 1
  const val RETRY_DELAY_MS = 1500L
  const val MEDIA_LOAD_RETRIES = 6

  enum class Action { RETRY_ITEM, SKIP_TO_NEXT, REPORT }

  /** Player error codes that are worth retrying in place. */
  fun isTransient(errorCode: Int): Boolean = when (errorCode) {
    PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW,
    PlaybackException.ERROR_CODE_TIMEOUT,
    PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
    PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED,
    PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED -> true
    else -> false
  }

  /**
   * Finds the index of [currentId] in [ids]. Duplicates resolve to the
   * occurrence nearest [requestedIndex]; returns -1 when [currentId] is blank
   * or not in the list.
   */
  fun preservedIndex(ids: List<String>, currentId: String?, requestedIndex: Int): Int {
    if (currentId.isNullOrBlank()) return -1
    var best = -1
    for (index in ids.indices) {
      if (ids[index] == currentId &&
          (best < 0 || kotlin.math.abs(index - requestedIndex) < kotlin.math.abs(best - requestedIndex))) {
        best = index
      }
    }
    return best
  }

  /**
   * Decision for a player error: transient errors are retried in place up to
   * [MAX_ITEM_RETRIES] times per item; without a live React host the player
   * skips to the next item if there is one; everything else is reported.
   */
  fun decide(errorCode: Int, itemRetries: Int, hasNext: Boolean, reactAlive: Boolean): Action {
    // With MAX_ITEM_RETRIES = 1 a transient error is retried once, and a second failure on the
    // same item falls through.
    if (isTransient(errorCode) && itemRetries < MAX_ITEM_RETRIES) return Action.RETRY_ITEM
    if (!reactAlive && hasNext) return Action.SKIP_TO_NEXT
    return Action.REPORT
  }
}
