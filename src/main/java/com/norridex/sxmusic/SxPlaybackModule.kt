/*
 * Exposes playback to JavaScript as the SxPlayback native module. Each transport call becomes an
 * action intent sent to SxPlaybackService through dispatch, and reads come back from the snapshot
 * the service last published. The module also owns a BassBoost and a Visualizer tied to the
 * service's current audio session. The setters only record what JS wants in the pending fields,
 * and the effects are rebuilt from those fields whenever the service reports a new session through
 * the static instance. Visualizer waveforms are reduced to a few bar levels and sent to JS as
 * SxVisualizerLevels events.
 */
package com.norridex.sxmusic

import android.media.audiofx.BassBoost
import android.media.audiofx.Visualizer
import android.os.Bundle
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.norridex.sxmusic.audiofx.SxAudioFx

class SxPlaybackModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
  override fun getName() = "SxPlayback"

  companion object {
    /**
     * Set in initialize and cleared in invalidate, so a session change that arrives while no React
     * host is live reaches only SxAudioFx.
     */
    @Volatile private var instance: SxPlaybackModule? = null

    fun notifySessionChanged() {
      instance?.refreshAudioEffects()
      SxAudioFx.refresh()
    }
  }

  private var visualizer: Visualizer? = null
  private var bassBoost: BassBoost? = null
  /**
   * Both effects share this one session id, the session they were built on; it is -1 while neither
   * effect is attached.
   */
  private var attachedSessionId: Int = -1
  /**
   * The pendingBass and visualizer fields record what JS last asked for, so a refresh can rebuild
   * the same effects on a new session.
   */
  private var pendingBassEnabled = false
  private var pendingBassStrength = 0
  private var visualizerWanted = false
  private var visualizerBarCount = 24
  private var lastEmitMs = 0L

  override fun initialize() {
    super.initialize()
    instance = this
    SxPlaybackEmitter.attach(reactContext)
  }

  override fun invalidate() {
    instance = null
    // Passing true also forgets the request, so a later session change does not bring the
    // visualizer back.
    stopVisualizerInternal(true)
    releaseBass()
    SxPlaybackEmitter.detach()
    super.invalidate()
  }

  /**
   * Missing fields fall back to a default title, an empty artist and a duration clamped to 0 or
   * more; the artwork extra is sent only when present.
   */
  @ReactMethod fun updateTray(payload: ReadableMap) {
    SxPlaybackService.dispatch(reactContext, "com.norridex.sxmusic.media.UPDATE_METADATA") {
      putExtra("title", payload.string("title", "SxMusic"))
      putExtra("artist", payload.string("artist", ""))
      payload.optionalString("artworkUrl")?.let { putExtra("artworkUrl", it) }
      putExtra("durationMs", payload.number("durationMs", 0.0).toLong().coerceAtLeast(0))
    }
  }

  /**
   * Times go out in seconds, so 90500 ms becomes 90.5, and absent strings are left out of the map
   * rather than sent as null.
   */
  @ReactMethod fun getPlaybackSnapshot(promise: Promise) {
    val snapshot = SxPlaybackService.snapshot()
    promise.resolve(
        Arguments.createMap().apply {
          putBoolean("playing", snapshot.playing)
          putBoolean("hasPlayer", snapshot.hasPlayer)
          putDouble("position", snapshot.positionMs / 1000.0)
          putDouble("duration", snapshot.durationMs / 1000.0)
          putInt("queueIndex", snapshot.queueIndex)
          putInt("queueSize", snapshot.queueSize)
          snapshot.mediaId?.let { putString("mediaId", it) }
          snapshot.title?.let { putString("title", it) }
          snapshot.artist?.let { putString("artist", it) }
          snapshot.artworkUrl?.let { putString("artworkUrl", it) }
        })
  }

  /**
   * Sent as a foreground start because playback begins here, and the service then has to call
   * startForeground; resumePlayback does the same, while the other commands use a plain start.
   */
  @ReactMethod fun playUri(uri: String) {
    SxPlaybackService.dispatch(reactContext, "com.norridex.sxmusic.media.PLAY_URI", true) {
      putExtra("uri", uri)
    }
  }

  @ReactMethod fun pausePlayback() {
    SxPlaybackService.dispatch(reactContext, "com.norridex.sxmusic.media.PAUSE")
  }

  @ReactMethod fun resumePlayback() {
    SxPlaybackService.dispatch(reactContext, "com.norridex.sxmusic.media.PLAY", true)
  }

  @ReactMethod fun stopPlayback() {
    SxPlaybackService.dispatch(reactContext, "com.norridex.sxmusic.media.STOP")
  }

  /**
   * 12.5 s becomes 12500 ms; a negative time seeks to 0.
   */
  @ReactMethod fun seekTo(seconds: Double) {
    SxPlaybackService.dispatch(reactContext, "com.norridex.sxmusic.media.SEEK") {
      putExtra("positionMs", (seconds * 1000).toLong().coerceAtLeast(0))
    }
  }

  /**
   * Clamped to 0..1, so 1.4 plays at full volume.
   */
  @ReactMethod fun setVolume(volume: Double) {
    SxPlaybackService.dispatch(reactContext, "com.norridex.sxmusic.media.SET_VOLUME") {
      putExtra("volume", volume.toFloat().coerceIn(0f, 1f))
    }
  }

  @ReactMethod fun setTrayDismissible(allow: Boolean) {}

  @ReactMethod fun setTraySuppressed(suppressed: Boolean) {}

  @ReactMethod fun hideTray() {}

  @ReactMethod fun nextPlayback() {
    SxPlaybackService.dispatch(reactContext, "com.norridex.sxmusic.media.NEXT")
  }

  @ReactMethod fun previousPlayback() {
    SxPlaybackService.dispatch(reactContext, "com.norridex.sxmusic.media.PREVIOUS")
  }

  @ReactMethod fun setRepeatMode(mode: String) {
    SxPlaybackService.dispatch(reactContext, "com.norridex.sxmusic.media.SET_REPEAT") {
      putExtra("repeatMode", mode)
    }
  }

  /**
   * Entries that are not maps or have no uri are dropped, so every bundle the service receives has
   * a uri. Missing options, or a null options map, fall back to the defaults shown, such as
   * streamQuality 192.
   */
  @ReactMethod fun setQueue(queue: ReadableArray, startIndex: Int, options: ReadableMap?) {
    val tracks = ArrayList<Bundle>()
    for (index in 0 until queue.size()) {
      val track = queue.getMap(index) ?: continue
      val uri = track.optionalString("uri") ?: continue
      tracks.add(
          Bundle().apply {
            putString("uri", uri)
            putString("id", track.optionalString("id"))
            putString("title", track.string("title", "SxMusic"))
            putString("artist", track.string("artist", ""))
            putString("artworkUrl", track.optionalString("artworkUrl"))
            putLong("durationMs", track.number("durationMs", 0.0).toLong().coerceAtLeast(0))
            putString("album", track.optionalString("album"))
            putString("spotifyId", track.optionalString("spotifyId"))
            putString("youtubeId", track.optionalString("youtubeId"))
          })
    }
    SxPlaybackService.dispatch(reactContext, "com.norridex.sxmusic.media.SET_QUEUE") {
      putParcelableArrayListExtra("queue", tracks)
      putExtra("queueIndex", startIndex)
      putExtra("preservePosition", options?.bool("preservePosition", false) ?: false)
      putExtra("smartMix", options?.bool("smartMix", false) ?: false)
      options?.optionalString("mixEndpoint")?.let { putExtra("mixEndpoint", it) }
      options?.optionalString("streamBase")?.let { putExtra("streamBase", it) }
      options?.optionalString("streamSource")?.let { putExtra("streamSource", it) }
      options?.optionalString("authToken")?.let { putExtra("authToken", it) }
      putExtra("isPlus", options?.bool("isPlus", false) ?: false)
      options?.optionalString("timezone")?.let { putExtra("timezone", it) }
      putExtra("timezoneOffset", options?.number("timezoneOffset", 0.0)?.toInt() ?: 0)
      putExtra("streamQuality", options?.number("streamQuality", 192.0)?.toInt() ?: 192)
      options?.optionalString("repeatMode")?.let { putExtra("repeatMode", it) }
    }
  }

  /**
   * A track without a uri is ignored entirely, metadata included; otherwise the metadata intent is
   * sent ahead of the play intent.
   */
  @ReactMethod fun setTrack(track: ReadableMap) {
    val uri = track.optionalString("uri") ?: return
    updateTray(track)
    playUri(uri)
  }

  @ReactMethod fun isWarmReady(promise: Promise) {
    promise.resolve(false)
  }

  @ReactMethod fun warmUri(uri: String, seekSeconds: Double) {}
  @ReactMethod fun clearWarm() {}
  @ReactMethod fun crossfadeTakeover(seekSeconds: Double, fadeMs: Double) {}

  /**
   * A strength of 0 or less turns the boost off whatever enabled says; otherwise the strength is
   * clamped, so 900 becomes 850.
   */
  @ReactMethod fun setBassBoost(enabled: Boolean, strength: Int) {
    pendingBassEnabled = enabled && strength > 0
    pendingBassStrength = if (pendingBassEnabled) strength.coerceIn(0, 850) else 0
    applyBassBoost()
  }

  /**
   * Bar counts are clamped to 12..32, so 40 gives 32. The visualizer attaches now if the service
   * has a session, or on the next session change.
   */
  @ReactMethod fun startVisualizer(barCount: Int) {
    visualizerWanted = true
    visualizerBarCount = barCount.coerceIn(12, 32)
    attachVisualizer()
  }

  @ReactMethod fun stopVisualizer() {
    visualizerWanted = false
    stopVisualizerInternal(false)
  }

  @ReactMethod fun refreshAudioSession() {
    refreshAudioEffects()
  }

  private fun refreshAudioEffects() {
    // The bass boost moves attachedSessionId on first, so a visualizer on another session goes now.
    if (visualizerWanted && attachedSessionId != currentAudioSessionId()) stopVisualizerInternal(false)
    if (pendingBassEnabled) applyBassBoost()
    if (visualizerWanted) attachVisualizer()
  }

  private fun currentAudioSessionId(): Int = SxPlaybackService.audioSessionId()

  /**
   * Releases the boost when it is off or when there is no session (id 0 or less). Otherwise it
   * keeps the existing boost on the same session or rebuilds it on the new one, sets the strength
   * where the device supports it, and enables it. Any exception releases the boost but keeps the
   * pending values for the next refresh.
   */
  private fun applyBassBoost() {
    try {
      if (!pendingBassEnabled || pendingBassStrength <= 0) {
        releaseBass()
        return
      }
      val sessionId = currentAudioSessionId()
      if (sessionId <= 0) {
        releaseBass()
        return
      }
      if (bassBoost == null || attachedSessionId != sessionId) {
        releaseBass()
        bassBoost = BassBoost(1, sessionId)
        attachedSessionId = sessionId
      }
      val effect = bassBoost ?: return
      if (effect.strengthSupported) effect.setStrength(pendingBassStrength.toShort())
      effect.enabled = true
    } catch (error: Exception) {
      Log.w("SxPlayback", "BassBoost failed", error)
      releaseBass()
    }
  }

  /**
   * Returns early when a visualizer already runs on the current session; otherwise it replaces the
   * visualizer. The capture size aims for 512 within the device's allowed range, and the capture
   * rate is capped at 12,000 mHz, which is 12 Hz. Only waveform capture is requested.
   */
  private fun attachVisualizer() {
    if (!visualizerWanted) return
    try {
      val sessionId = currentAudioSessionId()
      if (sessionId <= 0) return
      if (visualizer != null && attachedSessionId == sessionId) return
      stopVisualizerInternal(false)
      val bars = visualizerBarCount
      visualizer = Visualizer(sessionId).apply {
        val range = Visualizer.getCaptureSizeRange()
        captureSize = 512.coerceIn(range[0], range[1])
        setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
          override fun onWaveFormDataCapture(capture: Visualizer?, waveform: ByteArray?, rate: Int) {
            // Captures that arrive within 75 ms of the last sent levels are dropped.
            if (waveform == null || System.currentTimeMillis() - lastEmitMs < 75) return
            lastEmitMs = System.currentTimeMillis()
            emitLevels(downsampleWaveform(waveform, bars))
          }
          override fun onFftDataCapture(capture: Visualizer?, fft: ByteArray?, rate: Int) {}
        }, Visualizer.getMaxCaptureRate().coerceAtMost(12_000), true, false)
        enabled = true
      }
      attachedSessionId = sessionId
    } catch (error: Exception) {
      Log.w("SxPlayback", "Visualizer failed", error)
      stopVisualizerInternal(false)
    }
  }

  /**
   * Sends nothing when React has no live instance, and it swallows emit failures so the capture
   * callback keeps running.
   */
  private fun emitLevels(levels: FloatArray) {
    if (!reactContext.hasActiveReactInstance()) return
    try {
      val array = Arguments.createArray()
      levels.forEach { array.pushDouble(it.toDouble()) }
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("SxVisualizerLevels", Arguments.createMap().apply { putArray("levels", array) })
    } catch (e: Exception) {}
  }

  /**
   * Splits the unsigned 8-bit waveform, where silence sits at 128, into equal buckets and averages
   * each byte's distance from 128, scaled to 0..1 with a floor of 0.05. With 512 bytes and 24
   * bars, each bucket holds 21 bytes and the bars cover the first 504 bytes. A bucket that is all
   * 128 gives 0, which is shown as 0.05. When there are more bars than bytes, the bucket size is 1
   * and bars past the end get 0.05.
   */
  private fun downsampleWaveform(waveform: ByteArray, bars: Int): FloatArray {
    val output = FloatArray(bars)
    val bucket = (waveform.size / bars).coerceAtLeast(1)
    for (index in 0 until bars) {
      val start = index * bucket
      val end = minOf(waveform.size, start + bucket)
      var sum = 0.0
      for (offset in start until end) sum += kotlin.math.abs((waveform[offset].toInt() and 0xFF) - 128).toDouble()
      output[index] = if (end > start) ((sum / (end - start)) / 128.0).toFloat().coerceIn(0.05f, 1f) else 0.05f
    }
    return output
  }

  /**
   * Drops the visualizer reference even when disabling or releasing it throws; attachedSessionId
   * is left unchanged.
   */
  private fun stopVisualizerInternal(clearWanted: Boolean) {
    if (clearWanted) visualizerWanted = false
    try {
      visualizer?.enabled = false
      visualizer?.release()
    } catch (e: Exception) {}
    visualizer = null
  }

  private fun releaseBass() {
    try {
      bassBoost?.enabled = false
      bassBoost?.release()
    } catch (e: Exception) {}
    bassBoost = null
    // The id is kept while a visualizer still uses it, so attachVisualizer's same-session check
    // stays valid.
    if (visualizer == null) attachedSessionId = -1
  }

  /**
   * These helpers treat a missing key and a null value alike and return the fallback, or null.
   */
  private fun ReadableMap.string(key: String, fallback: String): String =
      if (hasKey(key) && !isNull(key)) getString(key) ?: fallback else fallback

  private fun ReadableMap.optionalString(key: String): String? =
      if (hasKey(key) && !isNull(key)) getString(key) else null

  private fun ReadableMap.number(key: String, fallback: Double): Double =
      if (hasKey(key) && !isNull(key)) getDouble(key) else fallback

  private fun ReadableMap.bool(key: String, fallback: Boolean): Boolean =
      if (hasKey(key) && !isNull(key)) getBoolean(key) else fallback

  /**
   * The JS-side NativeEventEmitter calls these two methods; the module keeps no listener count.
   */
  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Int) {}
}
