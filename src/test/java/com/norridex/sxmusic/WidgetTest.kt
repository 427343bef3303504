/*
 * Checks that the home-screen widget follows playback and drives it. A widget is created through
 * Robolectric's AppWidgetManager shadow and its views are read back after each change. The test
 * plays a track, clicks the toggle, lets a queue run to its end and then stops, checking the
 * title, artist and toggle label each time. The toggle click must go to the service as a pause
 * intent, and the pause must reach both the player and the bridge's events.
 */
package com.norridex.sxmusic

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
  @Test
  fun widgetShowsTheTrackAndItsButtonsDriveTheService() {
    val js = Js()
    val widgets = shadowOf(AppWidgetManager.getInstance(js.app))
    val id = widgets.createWidget(SxWidgetProvider::class.java, R.layout.sx_widget)
    // Fetches the widget's current views on every call, so the text reflects the latest update.
    fun text(view: Int) = widgets.getViewFor(id).findViewById<TextView>(view)!!.text.toString()
    // With nothing playing, the title shows the app name.
    assertEquals("SxMusic", text(R.id.sx_widget_title))

    js.module<SxPlaybackModule>().setQueue(JavaOnlyArray.of(js.track("a")), 0, null)
    js.until { text(R.id.sx_widget_title) == "Title a" }
    assertEquals("Artist a", text(R.id.sx_widget_artist))
    assertEquals("Pause", text(R.id.sx_widget_toggle))

    widgets.getViewFor(id).findViewById<View>(R.id.sx_widget_toggle)!!.performClick()
    // The click starts the service with the PAUSE action; peekNextStartedService reads it without
    // removing it.
    assertEquals("com.norridex.sxmusic.media.PAUSE", shadowOf(js.app).peekNextStartedService().action)
    js.until { text(R.id.sx_widget_toggle) == "Play" }
    assertTrue(!js.player!!.playWhenReady)
    js.idle()
    // The widget's pause is also passed to the bridge as an SxPlaybackAction.
    assertTrue(js.events.contains("SxPlaybackAction" to JavaOnlyMap.of("action", "pause")))

    // Once the queue has ended, and after a stop, the widget offers Play.
    js.module<SxPlaybackModule>().setQueue(JavaOnlyArray.of(js.track("b", js.wav("b", 300))), 0, null)
    // The single track b plays to STATE_ENDED, and the toggle must then offer Play.
    js.until { text(R.id.sx_widget_title) == "Title b" && js.player!!.playbackState == Player.STATE_ENDED }
    assertEquals("Play", text(R.id.sx_widget_toggle))
    js.module<SxPlaybackModule>().stopPlayback()
    js.until { text(R.id.sx_widget_title) == "SxMusic" }
    assertEquals("Play", text(R.id.sx_widget_toggle))
  }
}
