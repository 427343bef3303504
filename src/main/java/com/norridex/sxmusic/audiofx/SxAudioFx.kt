package com.norridex.sxmusic.audiofx

import android.content.Context
import android.media.audiofx.Equalizer
import android.media.audiofx.PresetReverb
import android.util.Log
import com.norridex.sxmusic.SxPlaybackService

/**
 * Real Android audio effects (Equalizer + PresetReverb) attached to the playback
 * service's audio session. JS pushes the desired EQ / reverb state via
 * [SxAudioFxModule]; we clamp + map it through the pure [EqMath] functions and
 * apply it to the hardware effects.
 *
 * Pitch is a playback-speed factor, pushed to the service via the "pitch" extra.
 *
 * Effects are created lazily off the current audio session and released on
 * session change. Effect calls are wrapped so an ineffective / unavailable
 * AudioFX engine never crashes playback.
 */
object SxAudioFx {
  private const val TAG = "SxAudioFx"

  private var equalizer: Equalizer? = null
  private var presetReverb: PresetReverb? = null
  private var sessionId: Int = -1

  /**
   * The desired state is kept apart from the effects so it can be reapplied after a session change
   * recreates them. It is volatile because setPitch and pitchFactor run without the lock.
   */
  @Volatile private var eqEnabled = false
  @Volatile private var gains = IntArray(5)
  @Volatile private var reverb = 0
  @Volatile private var pitch = 0

  /** Store the desired EQ state and (re)apply to the hardware Equalizer. */
  @Synchronized
  fun setEq(enabled: Boolean, next: IntArray) {
    eqEnabled = enabled
    gains = EqMath.clampGains(next)
    refresh()
  }

  /** Store the desired reverb mix (0..100) and (re)apply. */
  @Synchronized
  fun setReverb(percent: Int) {
    reverb = percent.coerceIn(0, 100)
    refresh()
  }

  /** Pitch is pushed to the playback service as a rate/pitch factor. */
  fun setPitch(context: Context, semitones: Int) {
    // This is not synchronized; it only stores pitch and never touches the effect handles.
    pitch = semitones.coerceIn(-6, 6)
    SxPlaybackService.dispatch(context, "com.norridex.sxmusic.media.SET_PITCH") {
      putExtra("pitch", EqMath.pitchFactor(pitch))
    }
  }

  /** Current pitch as a playback-speed factor. */
  fun pitchFactor(): Float = EqMath.pitchFactor(pitch)

  @Synchronized
  fun refresh() {
    val sid = SxPlaybackService.audioSessionId()
    if (sid <= 0) return // no active audio session yet
    // Effects bound to the old session don't act on the new one, so they are released and then
    // recreated below on sid.
    if (sid != sessionId) {
      release()
      sessionId = sid
    }
    try {
      // A disabled or flat EQ is switched off rather than released, so the same instance is reused
      // when it comes back on.
      if (eqEnabled && !EqMath.isFlat(gains)) {
        val eq = equalizer ?: Equalizer(0, sid).also { equalizer = it }
        val bands = eq.numberOfBands.toInt()
        // getCenterFreq reports millihertz, which is the unit bandLevels expects.
        val freqs = IntArray(bands) { eq.getCenterFreq(it.toShort()) }
        val range = eq.bandLevelRange // [min, max] in millibels
        val levels = EqMath.bandLevels(gains, freqs, range[0].toInt(), range[1].toInt())
        for (i in 0 until bands) {
          eq.setBandLevel(i.toShort(), levels[i])
        }
        eq.setEnabled(true)
      } else {
        equalizer?.setEnabled(false)
      }
    } catch (e: Exception) {
      // Dropping the failed instance lets the next refresh try a fresh one. Reverb has its own
      // try, so an EQ failure still lets reverb apply.
      Log.w(TAG, "equalizer failed", e)
      equalizer?.release()
      equalizer = null
    }
    try {
      val preset = EqMath.reverbPreset(reverb)
      if (preset > 0) {
        val pr = presetReverb ?: PresetReverb(0, sid).also { presetReverb = it }
        pr.preset = preset
        pr.enabled = true
      } else {
        presetReverb?.setEnabled(false)
      }
    } catch (e: Exception) {
      Log.w(TAG, "reverb failed", e)
      presetReverb?.release()
      presetReverb = null
    }
  }

  @Synchronized
  fun release() {
    // Each release is guarded on its own, so one throwing still releases the other and both fields
    // are cleared.
    try { equalizer?.release() } catch (_: Exception) {}
    try { presetReverb?.release() } catch (_: Exception) {}
    equalizer = null
    presetReverb = null
    // With -1 stored, the next valid session id always counts as a change.
    sessionId = -1
  }
}
