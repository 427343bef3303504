/*
 * Tracks a one-way initialized flag and runs every registered callback when markInitialized sets
 * it.
 */
package com.norridex.sxmusic

import java.util.concurrent.CopyOnWriteArraySet

object SxLevelPlayRuntime {
  @Volatile
  var initialized = false
    private set

  private val listeners = CopyOnWriteArraySet<() -> Unit>()

  /**
   * A listener added after initialization runs at once, yet stays registered and runs again on any
   * later markInitialized call.
   */
  fun onInitialized(listener: () -> Unit) {
    listeners.add(listener)
    if (initialized) {
      listener()
    }
  }

  fun removeListener(listener: () -> Unit) {
    listeners.remove(listener)
  }

  fun markInitialized() {
    initialized = true
    listeners.forEach { it.invoke() }
  }
}
