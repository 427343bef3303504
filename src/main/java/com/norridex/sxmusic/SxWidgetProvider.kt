/*
 * Draws the home-screen widget from the saved WidgetState and wires its buttons. The system calls
 * onUpdate with the ids it wants drawn. The app calls update to redraw every placed instance after
 * the state changes. Both paths rebuild the whole RemoteViews through views, which reloads the
 * state each time.
 */
package com.norridex.sxmusic

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews

/** Home-screen widget: renders [WidgetState]; its buttons send media commands to the service. */
class SxWidgetProvider : AppWidgetProvider() {
  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
    manager.updateAppWidget(ids, views(context))
  }

  companion object {
    /** Redraws every placed widget from the saved state. */
    fun update(context: Context) {
      val manager = AppWidgetManager.getInstance(context)
      val ids = manager.getAppWidgetIds(ComponentName(context, SxWidgetProvider::class.java))
      // When no widget is placed, the redraw is skipped.
      if (ids.isNotEmpty()) manager.updateAppWidget(ids, views(context))
    }

    private fun views(context: Context): RemoteViews {
      val state = WidgetState.load(context)
      return RemoteViews(context.packageName, R.layout.sx_widget).apply {
        setTextViewText(R.id.sx_widget_title, state.displayTitle())
        setTextViewText(R.id.sx_widget_artist, state.displayArtist())
        // The toggle tells playing from paused by its word and colour.
        setTextViewText(R.id.sx_widget_toggle, if (state.playing) "Pause" else "Play")
        setTextColor(R.id.sx_widget_toggle, context.getColor(if (state.playing) R.color.sx_brand else R.color.sx_text))
        // The info area opens the app only when the package has a launch intent; otherwise that
        // area gets no click action.
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
          setOnClickPendingIntent(
              R.id.sx_widget_info, PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE))
        }
        for ((id, button) in listOf(R.id.sx_widget_prev to "PREV", R.id.sx_widget_toggle to "TOGGLE", R.id.sx_widget_next to "NEXT")) {
          // Each button's command comes from commandFor with the current playing flag, so the
          // action of TOGGLE matches what the widget shows. The !! throws if commandFor returns
          // null for PREV, TOGGLE or NEXT.
          setOnClickPendingIntent(id, SxPlaybackService.command(context, WidgetState.commandFor(button, state.playing)!!))
        }
      }
    }
  }
}
