/*
 * Runs playback as a foreground service. Every command, whether it comes from
 * SxPlaybackModule.dispatch or from the notification, media session or widget, arrives as an
 * action intent in onStartCommand, is applied to a lazily built ExoPlayer, and is followed by a
 * status emit. Each status update goes to JS, to the media session, to the widget and
 * notification, and into the companion's volatile snapshot, which the module reads along with the
 * audio session id. Player errors pass through SxPlaybackRecovery to be retried, skipped or
 * reported. STOP, or a removed task that is not playing, releases the player and leaves the
 * foreground.
 */
package com.norridex.sxmusic

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import com.facebook.react.bridge.Arguments
import com.norridex.sxmusic.audiofx.SxAudioFx

/**
 * True only while play is requested and the player is buffering or ready; a paused, idle or ended
 * player gives false.
 */
fun shouldKeepPlayingAfterTaskRemoved(playWhenReady: Boolean, playbackState: Int): Boolean =
    playWhenReady && playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED

/**
 * Foreground media playback service: an ExoPlayer queue driven by the "com.norridex.sxmusic.media.*"
 * actions, with a notification, a media session, the home-screen widget and status events to JS.
 */
class SxPlaybackService : Service() {
  private var player: ExoPlayer? = null
  private var session: MediaSession? = null
  private val handler = Handler(Looper.getMainLooper())
  private var itemRetries = 0
  private var error: String? = null
  private var widget = WidgetState()
  /**
   * Reposts itself every second while the player is playing. onIsPlayingChanged removes any
   * pending run before calling it, so only one chain runs at a time, and after a pause it emits
   * once and stops.
   */
  private val ticker = object : Runnable {
    override fun run() {
      emitStatus(false)
      if (player?.isPlaying == true) handler.postDelayed(this, 1000)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The prefix is stripped, so an action ending in .media.SEEK becomes "SEEK"; an intent with no
    // action returns before entering the foreground.
    val action = intent?.action?.removePrefix(PREFIX) ?: return START_NOT_STICKY
    // Commands marked external come from the notification, the media session or the widget.
    if (intent.getBooleanExtra(EXTERNAL, false)) EXTERNAL_ACTIONS[action]?.let(SxPlaybackEmitter::emitAction)
    // STOP returns before startForeground and does its own teardown.
    if (action == "STOP") {
      stopPlayback()
      return START_NOT_STICKY
    }
    // A service started with startForegroundService must enter the foreground at once.
    startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    handle(action, intent)
    // A command with no player to act on leaves no foreground service behind.
    if (player == null) {
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf(startId)
    }
    return START_NOT_STICKY
  }

  private fun handle(action: String, intent: Intent) {
    when (action) {
      "SET_QUEUE" -> setQueue(intent)
      "PLAY_URI" -> intent.getStringExtra("uri")?.let { uri ->
        val p = player()
        // Replaces the whole queue with one item whose media id is the uri and which carries the
        // last tray metadata.
        p.setMediaItem(MediaItem.Builder().setUri(uri).setMediaId(uri).setMediaMetadata(tray).build())
        p.prepare()
        p.play()
      }
      "PLAY" -> player?.let { if (it.playbackState == Player.STATE_IDLE) it.prepare(); it.play() }
      "PAUSE" -> player?.pause()
      "NEXT" -> player?.seekToNextMediaItem()
      "PREVIOUS" -> player?.seekToPreviousMediaItem()
      "SEEK" -> player?.seekTo(intent.getLongExtra("positionMs", 0))
      "SET_VOLUME" -> player?.volume = intent.getFloatExtra("volume", 1f)
      "SET_REPEAT" -> player?.repeatMode = repeatMode(intent.getStringExtra("repeatMode"))
      "SET_PITCH" -> intent.getFloatExtra("pitch", 1f).let { player?.playbackParameters = PlaybackParameters(it, it) }
      "UPDATE_METADATA" -> updateMetadata(intent)
    }
    // Emits after every command, and does nothing when no player exists.
    emitStatus(false)
  }

  /**
   * Turns the module's bundles into media items. The id falls back to the uri, and a duration of 0
   * or less is left unknown. An empty queue returns before any player is built.
   */
  private fun setQueue(intent: Intent) {
    @Suppress("DEPRECATION")
    val queue = intent.getParcelableArrayListExtra<Bundle>("queue") ?: return
    val items = queue.map { track ->
      MediaItem.Builder()
          .setUri(track.getString("uri"))
          .setMediaId(track.getString("id") ?: track.getString("uri")!!)
          .setMediaMetadata(
              MediaMetadata.Builder()
                  .setTitle(track.getString("title"))
                  .setArtist(track.getString("artist"))
                  .setAlbumTitle(track.getString("album"))
                  .setArtworkUri(track.getString("artworkUrl")?.let(Uri::parse))
                  .setDurationMs(track.getLong("durationMs").takeIf { it > 0 })
                  .build())
          .build()
    }
    if (items.isEmpty()) return
    val p = player()
    // Clamped into the queue, so queueIndex 7 with 5 items starts at index 4.
    val index = intent.getIntExtra("queueIndex", 0).coerceIn(0, items.size - 1)
    val keep =
        if (intent.getBooleanExtra("preservePosition", false))
            SxPlaybackRecovery.preservedIndex(items.map { it.mediaId }, p.currentMediaItem?.mediaId, index)
        else -1
    // Example: the player holds [a,b,c] and is playing b, and the new list is [x,b,y,z], so keep
    // is 1. Removing the items after b gives [a,b], removing the items before b gives [b],
    // inserting [x] gives [x,b], and appending gives [x,b,y,z]. Position and playback continue
    // without a new prepare.
    if (keep >= 0) {
      // The playing item stays in place; only the items around it are replaced.
      val current = p.currentMediaItemIndex
      p.removeMediaItems(current + 1, p.mediaItemCount)
      p.removeMediaItems(0, current)
      p.addMediaItems(0, items.subList(0, keep))
      p.addMediaItems(items.subList(keep + 1, items.size))
    } else {
      // Otherwise the queue is replaced and plays from the start of the chosen item.
      p.setMediaItems(items, index, 0)
      p.prepare()
      p.play()
    }
    intent.getStringExtra("repeatMode")?.let { p.repeatMode = repeatMode(it) }
  }

  /**
   * The tray metadata is stored even when there is no player, for the next PLAY_URI. If there is a
   * current item, its metadata is replaced at the same index.
   */
  private fun updateMetadata(intent: Intent) {
    tray =
        MediaMetadata.Builder()
            .setTitle(intent.getStringExtra("title"))
            .setArtist(intent.getStringExtra("artist"))
            .setArtworkUri(intent.getStringExtra("artworkUrl")?.let(Uri::parse))
            .setDurationMs(intent.getLongExtra("durationMs", 0).takeIf { it > 0 })
            .build()
    val p = player ?: return
    val item = p.currentMediaItem ?: return
    p.replaceMediaItem(p.currentMediaItemIndex, item.buildUpon().setMediaMetadata(tray).build())
  }

  private fun repeatMode(mode: String?): Int = when (mode) {
    "one" -> Player.REPEAT_MODE_ONE
    "all" -> Player.REPEAT_MODE_ALL
    else -> Player.REPEAT_MODE_OFF
  }

  /**
   * Only PLAY_URI and a non-empty SET_QUEUE create the player; every other command acts on an
   * existing player or does nothing.
   */
  private fun player(): ExoPlayer = player ?: createPlayer().also { player = it }

  /**
   * Builds the player with SxPlaybackRecovery's load-retry count and with SxAudioFx's pitch factor
   * used as both speed and pitch. It hooks the player's events to status, retry and session
   * handling, reports the audio session at once so the module's effects can attach, and opens a
   * MediaSession whose transport callbacks loop back through onStartCommand as external commands.
   */
  private fun createPlayer(): ExoPlayer {
    val sources =
        DefaultMediaSourceFactory(this)
            .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(SxPlaybackRecovery.MEDIA_LOAD_RETRIES))
    val p = ExoPlayer.Builder(this).setMediaSourceFactory(sources).build()
    p.playbackParameters = SxAudioFx.pitchFactor().let { PlaybackParameters(it, it) }
    p.addListener(
        object : Player.Listener {
          override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Each new item starts with a fresh retry budget and no error.
            itemRetries = 0
            error = null
          }

          override fun onPlaybackStateChanged(playbackState: Int) {
            emitStatus(playbackState == Player.STATE_ENDED)
          }

          override fun onIsPlayingChanged(isPlaying: Boolean) {
            handler.removeCallbacks(ticker)
            ticker.run()
          }

          override fun onPlayerError(e: PlaybackException) = recover(e)

          override fun onAudioSessionIdChanged(audioSessionId: Int) = sessionChanged(audioSessionId)
        })
    sessionChanged(p.audioSessionId)
    session =
        MediaSession(this, "SxPlayback").apply {
          setCallback(
              object : MediaSession.Callback() {
                override fun onPlay() = external("PLAY")
                override fun onPause() = external("PAUSE")
                override fun onSkipToNext() = external("NEXT")
                override fun onSkipToPrevious() = external("PREVIOUS")
                override fun onStop() = external("STOP")
                // Seeks directly, without the JS event that the other callbacks produce.
                override fun onSeekTo(pos: Long) {
                  player?.seekTo(pos)
                }
              })
          isActive = true
        }
    return p
  }

  /**
   * Repeated ids are ignored. The new id is stored before the module is notified, because the
   * module reads it back through audioSessionId().
   */
  private fun sessionChanged(id: Int) {
    if (id == sessionId) return
    sessionId = id
    SxPlaybackModule.notifySessionChanged()
  }

  /**
   * Runs the command as if it had arrived by intent with the external flag set, so JS hears of it
   * as well.
   */
  private fun external(command: String) {
    onStartCommand(Intent(PREFIX + command).putExtra(EXTERNAL, true), 0, 0)
  }

  /**
   * Example: a network timeout on the first try schedules prepare() after 1500 ms and sets
   * itemRetries to 1. If the error repeats, it is not retried again: with no React host and a next
   * item, the player skips ahead and plays; otherwise the error text is kept and reported until
   * the next item transition clears it.
   */
  private fun recover(e: PlaybackException) {
    val p = player ?: return
    val hasNext = p.hasNextMediaItem()
    when (SxPlaybackRecovery.decide(e.errorCode, itemRetries, hasNext, SxPlaybackEmitter.hasReactContext())) {
      SxPlaybackRecovery.Action.RETRY_ITEM -> {
        itemRetries++
        handler.postDelayed({ player?.prepare() }, SxPlaybackRecovery.RETRY_DELAY_MS)
      }
      SxPlaybackRecovery.Action.SKIP_TO_NEXT -> {
        p.seekToNextMediaItem()
        p.prepare()
        p.play()
      }
      SxPlaybackRecovery.Action.REPORT -> {
        error = "${e.errorCodeName}: ${e.message}"
        emitStatus(false)
      }
    }
  }

  /**
   * Duration comes from the player, then from the metadata, then 0. The snapshot is published in
   * current for snapshot() and sent to JS in seconds, so 61000 ms becomes 61.0. It is also
   * mirrored into the media session, where every state other than playing shows as paused.
   */
  private fun emitStatus(didJustFinish: Boolean) {
    val p = player ?: return
    val meta = p.mediaMetadata
    val duration = if (p.duration != C.TIME_UNSET) p.duration else meta.durationMs ?: 0
    val s =
        PlaybackSnapshot(
            playing = p.isPlaying,
            hasPlayer = true,
            positionMs = p.currentPosition,
            durationMs = duration,
            buffering = p.playbackState == Player.STATE_BUFFERING,
            error = error,
            mediaId = p.currentMediaItem?.mediaId,
            queueIndex = if (p.mediaItemCount > 0) p.currentMediaItemIndex else -1,
            queueSize = p.mediaItemCount,
            title = meta.title?.toString(),
            artist = meta.artist?.toString(),
            artworkUrl = meta.artworkUri?.toString(),
        )
    current = s
    SxPlaybackEmitter.emitStatus(
        Arguments.createMap().apply {
          putBoolean("playing", s.playing)
          putDouble("currentTime", s.positionMs / 1000.0)
          putDouble("duration", s.durationMs / 1000.0)
          putBoolean("isBuffering", s.buffering)
          putBoolean("isLoaded", p.playbackState == Player.STATE_READY)
          putBoolean("didJustFinish", didJustFinish)
          s.error?.let { putString("error", it) }
        })
    session?.setMetadata(
        android.media.MediaMetadata.Builder()
            .putString(android.media.MediaMetadata.METADATA_KEY_TITLE, s.title)
            .putString(android.media.MediaMetadata.METADATA_KEY_ARTIST, s.artist)
            .putLong(android.media.MediaMetadata.METADATA_KEY_DURATION, s.durationMs)
            .putString(android.media.MediaMetadata.METADATA_KEY_ART_URI, s.artworkUrl)
            .build())
    session?.setPlaybackState(
        PlaybackState.Builder()
            .setState(if (s.playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, s.positionMs, 1f)
            .setActions(
                PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                    PlaybackState.ACTION_SKIP_TO_NEXT or
                    PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_STOP or PlaybackState.ACTION_SEEK_TO)
            .build())
    // Ended or stopped shows as not playing, by the rule that a removed task keeps playing by.
    val playing = shouldKeepPlayingAfterTaskRemoved(p.playWhenReady, p.playbackState)
    val next = WidgetState(s.title.orEmpty(), s.artist.orEmpty(), playing)
    // The widget, its saved state and the notification are rewritten only when the title, artist
    // or playing flag change, so the one-second ticker does not redo them on every tick.
    if (next != widget) {
      widget = next
      next.save(this)
      SxWidgetProvider.update(this)
      notifications().notify(NOTIFICATION_ID, notification())
    }
  }

  private fun notifications() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

  /**
   * Built from the last widget state, so the title and the Play/Pause label match what emitStatus
   * last saved. The notification stays ongoing only while playing, and all three actions show in
   * the compact view.
   */
  private fun notification(): Notification {
    notifications().createNotificationChannel(
        NotificationChannel(CHANNEL_ID, getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW))
    return Notification.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(widget.displayTitle())
        .setContentText(widget.displayArtist())
        .setOngoing(widget.playing)
        .addAction(action("Prev", "PREV"))
        .addAction(action(if (widget.playing) "Pause" else "Play", "TOGGLE"))
        .addAction(action("Next", "NEXT"))
        .setStyle(Notification.MediaStyle().setMediaSession(session?.sessionToken).setShowActionsInCompactView(0, 1, 2))
        .build()
  }

  private fun action(label: String, button: String) =
      Notification.Action.Builder(null, label, command(this, WidgetState.commandFor(button, widget.playing)!!)).build()

  /**
   * The order matters. Pending ticks and retries are cancelled first, and the final status is
   * emitted while the player still exists, because emitStatus returns early without one. Then the
   * player and session are released, the widget is reset to an empty saved state, and the service
   * leaves the foreground and stops.
   */
  private fun stopPlayback() {
    handler.removeCallbacksAndMessages(null)
    player?.stop()
    emitStatus(false)
    release()
    widget = WidgetState().also { it.save(this) }
    SxWidgetProvider.update(this)
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  /**
   * Also resets the published snapshot and the audio session id; with id 0, the module treats the
   * session as absent.
   */
  private fun release() {
    player?.release()
    player = null
    session?.release()
    session = null
    current = PlaybackSnapshot()
    sessionId = 0
  }

  /**
   * Swiping the task away leaves playback running while it plays or buffers with play requested;
   * otherwise the service tears down the same way STOP does.
   */
  override fun onTaskRemoved(rootIntent: Intent?) {
    val p = player
    if (p != null && shouldKeepPlayingAfterTaskRemoved(p.playWhenReady, p.playbackState)) return
    stopPlayback()
  }

  override fun onDestroy() {
    handler.removeCallbacksAndMessages(null)
    release()
    super.onDestroy()
  }

  companion object {
    private const val PREFIX = "com.norridex.sxmusic.media."
    private const val EXTERNAL = "external"
    private const val CHANNEL_ID = "sx_playback"
    private const val NOTIFICATION_ID = 4711
    /**
     * Maps an external action to the name JS receives; external actions outside this map are not
     * echoed to JS.
     */
    private val EXTERNAL_ACTIONS =
        mapOf("PLAY" to "play", "PAUSE" to "pause", "NEXT" to "next", "PREVIOUS" to "previous", "STOP" to "stop")

    /**
     * The latest tray metadata, kept past a service that stopped for want of a player; a PLAY_URI item
     * takes it, since setTrack sends it first.
     */
    private var tray = MediaMetadata.EMPTY
    @Volatile private var current = PlaybackSnapshot()
    @Volatile private var sessionId = 0

    /**
     * With foreground set to true the intent goes through startForegroundService; extras are
     * applied to the Intent before it is sent.
     */
    fun dispatch(context: Context, action: String, foreground: Boolean = false, extras: Intent.() -> Unit = {}) {
      val intent = Intent(context, SxPlaybackService::class.java).setAction(action).apply(extras)
      if (foreground) context.startForegroundService(intent) else context.startService(intent)
    }

    /** The latest snapshot, published on the player's thread; safe to read from any thread. */
    fun snapshot(): PlaybackSnapshot = current

    /**
     * This is 0 while no player exists, since release resets it.
     */
    fun audioSessionId(): Int = sessionId

    /** A transport command from outside JavaScript: the notification or the widget. */
    fun command(context: Context, action: String): PendingIntent =
        PendingIntent.getService(
            context,
            action.hashCode(),
            Intent(context, SxPlaybackService::class.java).setAction(action).putExtra(EXTERNAL, true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
  }
}
