package com.norridex.sxmusic.audiofx

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

/** React Native bridge for the real Android audio effects. */
class SxAudioFxModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  override fun getName(): String = "SxAudioFx"

  /** Enable/disable the hardware Equalizer with the 5-band dB gains. */
  @ReactMethod
  fun setEq(enabled: Boolean, gains: ReadableArray) {
    // JS numbers arrive as doubles and toInt truncates toward zero (2.7 → 2, −2.7 → −2). Any
    // length is passed on, and clampGains pads or trims it to 5.
    val ints = IntArray(gains.size()) { gains.getDouble(it).toInt() }
    SxAudioFx.setEq(enabled, ints)
  }

  /** Apply reverb mix as a 0..100 percent. */
  @ReactMethod
  fun setReverb(percent: Double) {
    // Truncates (99.9 → 99); NaN becomes 0, and out-of-range values are clamped to 0..100
    // downstream.
    SxAudioFx.setReverb(percent.toInt())
  }

  /** Apply pitch as semitones (−6..+6) → playback-speed factor. */
  @ReactMethod
  fun setPitch(semitones: Double) {
    // Truncates toward zero (1.9 → 1) before the ±6 clamp.
    SxAudioFx.setPitch(ctx, semitones.toInt())
  }

  /** Native preset table ({ name: dB gains[5] }). */
  @ReactMethod
  fun presets(promise: Promise) {
    val out = Arguments.createMap()
    // PRESETS is a linked map, so presets are written in declaration order.
    for ((name, gains) in EqMath.PRESETS) {
      val a = Arguments.createArray()
      for (g in gains) a.pushInt(g)
      out.putArray(name, a)
    }
    promise.resolve(out)
  }
}
