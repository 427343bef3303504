package com.norridex.sxmusic.audiofx

import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Pure, framework-free 5-band equalizer math. The 5 user bands (bass / low-mid /
 * mid / high-mid / treble, in dB) are log-frequency-interpolated across the
 * Android Equalizer's actual band centre frequencies, so the audible EQ curve is
 * bands-count independent. The AudioEffect wrapper in [SxAudioFx] just applies
 * what these functions compute.
 */
object EqMath {
  /** Centre frequencies (Hz) of the 5 user-facing bands, low → high. */
  val FREQUENCIES_HZ = intArrayOf(60, 250, 1000, 4000, 12000)

  /** EQ preset name → 5-band gains (dB). */
  val PRESETS: Map<String, IntArray> =
    linkedMapOf(
      "flat" to intArrayOf(0, 0, 0, 0, 0),
      "bass" to intArrayOf(6, 4, 0, -1, 0),
      "vocal" to intArrayOf(-2, -1, 3, 4, 1),
      "treble" to intArrayOf(-1, 0, 0, 3, 6),
      "electronic" to intArrayOf(5, 3, -1, 2, 4),
      "rock" to intArrayOf(4, 2, -1, 2, 4),
      "acoustic" to intArrayOf(2, 1, 1, 2, 2),
      "night" to intArrayOf(2, 1, 0, -2, -4),
    )

  /** Clamp 5 gains into ±12 dB; missing entries are treated as 0. */
  fun clampGains(gains: IntArray): IntArray =
    IntArray(FREQUENCIES_HZ.size) { i -> (gains.getOrNull(i) ?: 0).coerceIn(-12, 12) }

  /**
   * Interpolate the 5-band curve to an arbitrary frequency (Hz) in log-f space.
   * Outside the band range the curve clamps to the edge gains. Returns dB.
   */
  fun gainAt(gains: IntArray, hz: Double): Double {
    // Clamping first pads short input with 0 and drops extra entries, so g[i] and g[i + 1] below
    // always exist.
    val g = clampGains(gains)
    val f = FREQUENCIES_HZ
    if (hz <= f.first()) return g.first().toDouble()
    if (hz >= f.last()) return g.last().toDouble()
    for (i in 0 until f.size - 1) {
      if (hz <= f[i + 1]) {
        val lo = ln(f[i].toDouble())
        val hi = ln(f[i + 1].toDouble())
        // t runs from 0 at the lower band to 1 at the upper one; 500 Hz gives
        // ln(500/250)/ln(1000/250) = 0.5, the midpoint of the 250 Hz and 1 kHz gains.
        val t = (ln(hz) - lo) / (hi - lo)
        return g[i] + t * (g[i + 1] - g[i]).toDouble()
      }
    }
    // Reached only for NaN hz, which fails every comparison above, so NaN maps to 0 dB.
    return 0.0
  }

  /**
   * Map the 5 bands onto the Equalizer's own band set, given each band's centre
   * frequency (millihertz, as returned by `getCenterFreq`) and the hardware gain
   * range (millibels). Returns one clamped mB level per Equalizer band.
   */
  fun bandLevels(gains: IntArray, centersMilliHz: IntArray, minMb: Int, maxMb: Int): ShortArray =
    ShortArray(centersMilliHz.size) { i ->
      val db = gainAt(gains, centersMilliHz[i] / 1000.0)
      (db * 100).roundToInt().coerceIn(minMb, maxMb).toShort()
    }

  /** Map a pitch in semitones (−6..+6) to a playback-speed factor (affects pitch). */
  fun pitchFactor(semitones: Int): Float {
    val s = semitones.coerceIn(-6, 6)
    // Equal-tempered ratio: +6 gives 2^0.5 ≈ 1.414, −6 ≈ 0.707, 0 gives exactly 1.0.
    return 2.0.pow(s / 12.0).toFloat()
  }

  /** True when every band is 0 dB (EQ has no audible effect — callers can bypass). */
  fun isFlat(gains: IntArray): Boolean = clampGains(gains).all { it == 0 }

  /** Map a 0..100 reverb mix to an Android PresetReverb preset id (0 = bypass). */
  fun reverbPreset(percent: Int): Short =
    when {
      // Boundaries: 24 maps to 1, 25 to 2, and 85 or more to 5; negative input bypasses like 0.
      percent <= 0 -> 0 // PRESET_NONE
      percent < 25 -> 1 // PRESET_SMALLROOM
      percent < 45 -> 2 // PRESET_MEDIUMROOM
      percent < 65 -> 3 // PRESET_LARGEROOM
      percent < 85 -> 4 // PRESET_MEDIUMHALL
      else -> 5 // PRESET_LARGEHALL
    }
}
