package com.norridex.sxmusic

import android.content.Context

/**
 * Shared view-model for the home-screen widget: what to show and which media
 * command each control button maps to. Persisted via SharedPreferences.
 */
data class WidgetState(val title: String = "", val artist: String = "", val playing: Boolean = false) {

    /** True when there's a real track loaded (vs the idle placeholder). */
    val hasTrack: Boolean get() = title.isNotBlank() && title != "SxMusic"

    /**
     * A stored title of exactly "SxMusic" counts as no track, so it shows the same as the idle
     * placeholder.
     */
    fun displayTitle(): String = if (hasTrack) title else "SxMusic"
    fun displayArtist(): String = if (hasTrack) artist else ""

    /**
     * apply() writes to disk in the background; a load() right after in the same process still
     * sees the new values.
     */
    fun save(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("title", title)
            .putString("artist", artist)
            .putBoolean("playing", playing)
            .apply()
    }

    companion object {
        private const val PREFS = "sx_widget"

        fun load(context: Context): WidgetState {
            val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // The null fallbacks mean a missing or never-saved prefs file loads as the idle
            // default state (blank title, not playing).
            return WidgetState(
                title = p.getString("title", "") ?: "",
                artist = p.getString("artist", "") ?: "",
                playing = p.getBoolean("playing", false),
            )
        }

        /** Media command action for a widget button, or null if unknown. */
        fun commandFor(button: String, playing: Boolean): String? = when (button) {
            "TOGGLE" -> if (playing) "com.norridex.sxmusic.media.PAUSE" else "com.norridex.sxmusic.media.PLAY"
            "NEXT" -> "com.norridex.sxmusic.media.NEXT"
            "PREV" -> "com.norridex.sxmusic.media.PREVIOUS"
            else -> null
        }
    }
}
