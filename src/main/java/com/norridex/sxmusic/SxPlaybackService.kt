package com.norridex.sxmusic

// Playback states 1 and 4 are idle and ended.
fun shouldKeepPlayingAfterTaskRemoved(playWhenReady: Boolean, playbackState: Int): Boolean =
    playWhenReady && playbackState != 1 && playbackState != 4
