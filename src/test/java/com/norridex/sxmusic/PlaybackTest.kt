/*
 * Drives SxPlaybackModule and SxAudioFxModule through the Js harness and checks the effects on the
 * service's snapshot, the media3 player, the emitter's events and the audio effects. Module
 * commands return before the player reacts, so each check waits with js.until until the state
 * arrives. Private fields of the service, the module and SxAudioFx are read by reflection through
 * field(). The effects test installs ShadowCaptureVisualizer so that a Visualizer can be built.
 */
package com.norridex.sxmusic

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.PresetReverb
import android.media.audiofx.Visualizer
import android.content.Intent
import android.media.session.MediaSession
import android.view.KeyEvent
import com.norridex.sxmusic.audiofx.EqMath
import com.norridex.sxmusic.audiofx.SxAudioFx
import com.norridex.sxmusic.audiofx.SxAudioFxModule
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVisualizer

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
  /**
   * JUnit builds a new instance for each test, so each test gets its own harness and module.
   */
  private val js = Js()
  private val playback = js.module<SxPlaybackModule>()

  /**
   * Reads the service state through the module's promise. Its value is the JavaOnlyMap that the
   * module resolved.
   */
  private fun snapshot() = js.call { playback.getPlaybackSnapshot(it) }.value as JavaOnlyMap

  @Test
  fun queueAndTransportReachThePlayer() {
    playback.setQueue(JavaOnlyArray.of(js.track("a"), js.track("b")), 0, null)
    // setQueue returns before playback starts, so the state is polled rather than read once.
    js.until { snapshot().getBoolean("playing") }
    assertEquals("a", snapshot().getString("mediaId"))
    assertEquals("Title a", snapshot().getString("title"))
    assertEquals(2, snapshot().getInt("queueSize"))
    playback.nextPlayback()
    js.until { snapshot().getInt("queueIndex") == 1 && snapshot().getBoolean("playing") }
    assertEquals("b", snapshot().getString("mediaId"))
    // Waits for playback to pass 0.2 s, so the preservePosition step below has a nonzero position
    // to keep.
    js.until { snapshot().getDouble("position") > 0.2 }

    // With preservePosition the playing item stays, at its position, in the new queue.
    playback.setQueue(JavaOnlyArray.of(js.track("c"), js.track("b")), 0, JavaOnlyMap.of("preservePosition", true))
    // b sits at index 1 in the new queue. With preservePosition the queue index moves there
    // instead of to the start index 0, and the position check shows b was not restarted.
    js.until { snapshot().getInt("queueIndex") == 1 }
    assertEquals("b", snapshot().getString("mediaId"))
    assertTrue(snapshot().getDouble("position") > 0.2)

    playback.seekTo(2.5)
    playback.setVolume(0.25)
    playback.setRepeatMode("one")
    js.module<SxAudioFxModule>().setPitch(12.0)
    // Waits for the volume to land on the player, then reads the seek, repeat mode and speed
    // straight from the player.
    js.until { js.player!!.volume == 0.25f }
    val player = js.player!!
    assertTrue(player.currentPosition >= 2500)
    assertEquals(Player.REPEAT_MODE_ONE, player.repeatMode)
    // A speed of 1.4142 is 2^(6/12). eqMathRules shows that pitchFactor(12) equals pitchFactor(6),
    // which is why a pitch of 12 gives this speed.
    assertEquals(1.4142f, player.playbackParameters.speed, 0.001f)

    playback.stopPlayback()
    js.until { shadowOf(js.service.get()).isStoppedBySelf }
    // After the stop, the static snapshot equals a default PlaybackSnapshot.
    assertEquals(PlaybackSnapshot(), SxPlaybackService.snapshot())
  }

  @Test
  fun updateTraySetsTheCurrentItemsMetadata() {
    playback.setTrack(js.track("a"))
    js.until { snapshot().getBoolean("playing") }
    assertEquals("Title a", snapshot().getString("title"))
    // The snapshot then shows the tray's title and artist for the playing item, in place of the
    // track's own.
    playback.updateTray(JavaOnlyMap.of("title", "New title", "artist", "New artist"))
    js.until { snapshot().getString("title") == "New title" }
    assertEquals("New artist", snapshot().getString("artist"))
  }

  @Test
  fun aCommandWithoutAPlayerLeavesNoServiceRunning() {
    // No queue has been set, so no player exists. The service started for this command must stop
    // itself and leave the foreground.
    playback.resumePlayback()
    js.until { shadowOf(js.service.get()).isStoppedBySelf }
    assertTrue(shadowOf(js.service.get()).isForegroundStopped)
    assertEquals(null, js.player)
  }

  @Test
  fun aPauseMediaKeyPausesThePlayer() {
    playback.setQueue(JavaOnlyArray.of(js.track("a")), 0, null)
    js.until { snapshot().getBoolean("playing") }
    // The framework hands a media key to the session's callback, which checks the offered actions.
    val handler = field(field(js.service.get(), "session")!!, "mCallback")!!
    (field(handler, "mCallback") as MediaSession.Callback).onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON)
        .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)))
    // The pause key clears playWhenReady, so the session must offer the pause action for the
    // callback to act on it.
    js.until { !js.player!!.playWhenReady }
  }

  @Test
  fun eventsWaitForTheBridgeAndAReplayNeverFinishes() {
    // With the emitter detached, the action and status emitted below are held back rather than
    // sent.
    SxPlaybackEmitter.detach()
    js.idle()
    js.events.clear()
    SxPlaybackEmitter.emitAction("next")
    SxPlaybackEmitter.emitStatus(JavaOnlyMap.of("playing", false, "didJustFinish", true))
    js.idle()
    assertTrue(js.events.isEmpty())
    SxPlaybackEmitter.attach(js.ctx)
    js.idle()
    // On attach, the held events arrive in order. The replayed status has didJustFinish set to
    // false, so a replay never reports a finished track.
    assertEquals(listOf("SxPlaybackAction" to JavaOnlyMap.of("action", "next"),
        "sxPlaybackStatus" to JavaOnlyMap.of("playing", false, "didJustFinish", false)), js.events)
  }

  @Test
  fun playerErrorsAreReportedOrSkippedAsDecided() {
    // The file has a wav name but no wav data, so preparing the first item fails.
    val broken = js.wav("broken").also { java.io.File(java.net.URI(it)).writeText("not a wav") }
    playback.setQueue(JavaOnlyArray.of(js.track("x", broken), js.track("g")), 0, null)
    // While js.alive holds, the failure is reported as an event and the queue stays on item 0.
    js.until { js.events.any { (it.second as JavaOnlyMap).hasKey("error") } }
    assertEquals(0, snapshot().getInt("queueIndex"))
    // With js.alive false, the same broken queue ends with g playing, so the failure is skipped
    // instead of reported.
    js.alive = false
    playback.setQueue(JavaOnlyArray.of(js.track("x", broken), js.track("g")), 0, null)
    js.until { snapshot().getBoolean("playing") }
    assertEquals("g", snapshot().getString("mediaId"))
  }

  @Test
  fun aTransientErrorIsRetriedInPlace() {
    val wav = java.io.File(java.net.URI(js.wav("flaky"))).readBytes()
    var requests = 0
    // Port 0 lets the system pick a free local port.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { ex ->
      // Every load of the first preparation fails; the item's retry is served.
      val ok = ++requests > SxPlaybackRecovery.MEDIA_LOAD_RETRIES + 1
      // A length of -1 sends the 500 with no body. The 200 declares the exact file size.
      ex.sendResponseHeaders(if (ok) 200 else 500, if (ok) wav.size.toLong() else -1)
      if (ok) ex.responseBody.write(wav)
      ex.close()
    }
    server.start()
    try {
      playback.setQueue(JavaOnlyArray.of(js.track("f", "http://127.0.0.1:${server.address.port}/f.wav")), 0, null)
      // Retries take time, so this wait is longer than the default. No error event may appear on
      // the way to playing.
      js.until(30_000) { snapshot().getBoolean("playing") }
      assertFalse(js.events.any { (it.second as JavaOnlyMap).hasKey("error") })
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun taskRemovalKeepsPlayingOnlyWhilePlaying() {
    playback.setQueue(JavaOnlyArray.of(js.track("a")), 0, null)
    js.until { snapshot().getBoolean("playing") }
    // While playing, removing the task leaves the service running. After the pause, the same call
    // makes it stop itself.
    js.service.get().onTaskRemoved(null)
    assertFalse(shadowOf(js.service.get()).isStoppedBySelf)
    playback.pausePlayback()
    js.until { !snapshot().getBoolean("playing") }
    js.service.get().onTaskRemoved(null)
    assertTrue(shadowOf(js.service.get()).isStoppedBySelf)
  }

  /**
   * getDeclaredField looks only at the object's own class, not at its superclasses.
   */
  private fun field(owner: Any, name: String): Any? =
      owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

  @Test
  @Config(shadows = [ShadowCaptureVisualizer::class])
  fun effectsFollowThePlayersAudioSession() {
    playback.setQueue(JavaOnlyArray.of(js.track("a")), 0, null)
    js.until { snapshot().getBoolean("playing") }
    playback.setBassBoost(true, 500)
    playback.startVisualizer(24)
    val fx = js.module<SxAudioFxModule>()
    fx.setEq(true, JavaOnlyArray.of(6.0, 0.0, 0.0, 0.0, 0.0))
    fx.setReverb(50.0)
    // The player's audio session changes as a device's would; every effect follows it.
    var previous: Any? = null
    // Each pass sets a new audio session id on the player. Bass boost, equalizer, reverb and a
    // fresh visualizer must all follow the new session.
    for (session in listOf(4242, 4343)) {
      js.player!!.audioSessionId = session
      js.until { SxPlaybackService.audioSessionId() == session }
      assertEquals(session, field(playback, "attachedSessionId"))
      assertTrue(field(playback, "bassBoost") is BassBoost)
      assertEquals(session, field(SxAudioFx, "sessionId"))
      assertTrue(field(SxAudioFx, "equalizer") is Equalizer && field(SxAudioFx, "presetReverb") is PresetReverb)
      val visualizer = field(playback, "visualizer") as Visualizer
      assertTrue(visualizer !== previous)
      previous = visualizer
      shadowOf(visualizer).setSource(object : ShadowVisualizer.VisualizerSource {
        // Every waveform byte is 255, which is 127 above the 128 midpoint of Visualizer's unsigned
        // 8-bit waveform. That is why the first level is expected to be 127/128.
        override fun getWaveForm(waveform: ByteArray) = 0.also { waveform.fill(255.toByte()) }
      })
      js.events.clear()
      Thread.sleep(80)
      shadowOf(visualizer).triggerDataCapture()
      js.idle()
      // Exactly one levels event comes from the capture, with the 24 levels that startVisualizer
      // asked for.
      val levels = (js.events.single { it.first == "SxVisualizerLevels" }.second as JavaOnlyMap).getArray("levels")!!
      assertEquals(24, levels.size())
      assertEquals(127 / 128.0, levels.getDouble(0), 1e-6)
    }
    val presets = js.call { fx.presets(it) }.value as JavaOnlyMap
    assertEquals(EqMath.PRESETS.keys, presets.toHashMap().keys)
    // The bass preset's five gains are 6, 4, 0, -1 and 0, as whole numbers.
    assertEquals(listOf(6, 4, 0, -1, 0), presets.getArray("bass")!!.toArrayList().map { (it as Number).toInt() })
  }

  @Test
  fun eqMathRules() {
    val gains = intArrayOf(0, 4, 8, 0, 20)
    // 500 Hz falls between the bands set to 4 and 8 and reads 6, while 20 Hz reads the first
    // band's 0. The last band's 20 comes back as 12, so gains are held within 12.
    assertEquals(6.0, EqMath.gainAt(gains, 500.0), 1e-9)
    assertEquals(0.0, EqMath.gainAt(gains, 20.0), 1e-9)
    assertEquals(12.0, EqMath.gainAt(gains, 20000.0), 1e-9)
    // Levels are in millibels, 100 per dB, and clamped to -300..1000. The gains at 30 Hz, 1 kHz
    // and 14 kHz are -12, 6 and 12 dB. They give -1200 (raised to -300), 600, and 1200 (cut to
    // 1000).
    assertEquals(listOf<Short>(-300, 600, 1000),
        EqMath.bandLevels(intArrayOf(-12, 0, 6, 0, 12), intArrayOf(30_000, 1_000_000, 14_000_000), -300, 1000).toList())
    // Reverb amounts map to presets 0 to 5, clamped at both ends: up to 0 gives 0, 24 gives 1, 25
    // gives 2, 84 gives 4, and 85 or more gives 5.
    assertEquals(listOf<Short>(0, 0, 1, 2, 4, 5, 5), listOf(-5, 0, 24, 25, 84, 85, 200).map { EqMath.reverbPreset(it) })
    assertEquals(1f, EqMath.pitchFactor(0))
    assertEquals(EqMath.pitchFactor(6), EqMath.pitchFactor(12))
    // Minus six semitones gives 2^(-6/12), about 0.7071, while 12 gives the same factor as 6.
    assertEquals(0.7071f, EqMath.pitchFactor(-6), 1e-4f)
  }
}
