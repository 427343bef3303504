/*
 * Holds the React context for the whole process and forwards playback actions and status updates
 * to JavaScript as device events posted on the main thread. Actions sent while no JS instance is
 * active are queued and re-sent on attach. Status updates are not queued, but the latest one is
 * kept and replayed with didJustFinish cleared. detach only drops the context reference.
 */
package com.norridex.sxmusic

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.ArrayDeque

/** Bus minimal pour envoyer des événements transport/status vers le pont React Native. */
object SxPlaybackEmitter {
  private var context: ReactApplicationContext? = null
  /**
   * Holds queued action names, guarded by synchronizing on the deque itself.
   */
  private val pending = ArrayDeque<String>()
  private val mainHandler = Handler(Looper.getMainLooper())

  fun attach(ctx: ReactApplicationContext) {
    context = ctx
    // The context is set first because both flushPending and replayLastStatus read it.
    flushPending()
    replayLastStatus()
  }

  fun detach() {
    context = null
  }

  fun hasReactContext(): Boolean {
    val ctx = context ?: return false
    return try {
      ctx.hasActiveReactInstance()
    } catch (_: Exception) {
      false
    }
  }

  @JvmStatic
  fun emitAction(action: String) {
    val ctx = context
    if (ctx != null && ctx.hasActiveReactInstance()) {
      // If the emit fails on the main thread, the action is appended back to the queue for the
      // next attach.
      mainHandler.post {
        try {
          val map = Arguments.createMap()
          map.putString("action", action)
          ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("SxPlaybackAction", map)
        } catch (_: Exception) {
          synchronized(pending) { pending.addLast(action) }
        }
      }
    } else {
      synchronized(pending) { pending.addLast(action) }
    }
  }

  private var lastStatus: WritableMap? = null

  @JvmStatic
  fun emitStatus(payload: WritableMap) {
    // A copy is stored because the payload itself is handed to emit. The copy is kept even when no
    // context is attached, so it can be replayed later.
    lastStatus = cloneStatus(payload)
    val ctx = context ?: return
    if (!ctx.hasActiveReactInstance()) return
    emitStatusToJs(ctx, payload)
  }

  private fun emitStatusToJs(ctx: ReactApplicationContext, payload: WritableMap) {
    mainHandler.post {
      try {
        ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("sxPlaybackStatus", payload)
      } catch (_: Exception) {
        // ignore emit failures
      }
    }
  }

  /**
   * Only the known status keys are copied, and other keys are dropped; error is copied only when
   * it is present and not null.
   */
  private fun cloneStatus(src: WritableMap): WritableMap {
    val map = Arguments.createMap()
    if (src.hasKey("playing")) map.putBoolean("playing", src.getBoolean("playing"))
    if (src.hasKey("currentTime")) map.putDouble("currentTime", src.getDouble("currentTime"))
    if (src.hasKey("duration")) map.putDouble("duration", src.getDouble("duration"))
    if (src.hasKey("isBuffering")) map.putBoolean("isBuffering", src.getBoolean("isBuffering"))
    if (src.hasKey("isLoaded")) map.putBoolean("isLoaded", src.getBoolean("isLoaded"))
    if (src.hasKey("didJustFinish")) map.putBoolean("didJustFinish", src.getBoolean("didJustFinish"))
    if (src.hasKey("warmReady")) map.putBoolean("warmReady", src.getBoolean("warmReady"))
    if (src.hasKey("error") && !src.isNull("error")) map.putString("error", src.getString("error"))
    return map
  }

  /** Réémet le dernier statut quand le pont JS s'attache. */
  private fun replayLastStatus() {
    val last = lastStatus ?: return
    val ctx = context ?: return
    if (!ctx.hasActiveReactInstance()) return
    val replay = cloneStatus(last)
    // Cleared so that a replay on attach does not report the end of a track a second time.
    if (replay.hasKey("didJustFinish")) {
      replay.putBoolean("didJustFinish", false)
    }
    emitStatusToJs(ctx, replay)
  }

  private fun flushPending() {
    // The queue is copied and cleared under the lock and then sent outside it; emitAction
    // re-queues any action that still cannot be delivered. The return inside the block leaves
    // flushPending when the queue is empty.
    val list = synchronized(pending) {
      if (pending.isEmpty()) return
      val copy = pending.toList()
      pending.clear()
      copy
    }
    list.forEach { emitAction(it) }
  }
}
