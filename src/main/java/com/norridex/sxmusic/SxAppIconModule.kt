package com.norridex.sxmusic

import android.content.ComponentName
import android.content.pm.PackageManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

// Switch between the alternate launcher icon aliases (LauncherNew / LauncherClassic).
// Exactly one alias is enabled; switching enables the chosen one and disables the other(s).
class SxAppIconModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  override fun getName() = "SxAppIcon"

  // Short ids handed to JS ↔ activity-alias component classes (relative to the app package).
  // The default icon (id "new") is LauncherNew; "classic" is the alternate.
  private val aliases = mapOf(
    "new" to ".LauncherNew",
    "classic" to ".LauncherClassic"
  )

  /**
   * The alias begins with ".", so this yields, for example, "com.norridex.sxmusic.LauncherNew".
   */
  private fun component(alias: String) =
    ComponentName(ctx.packageName, "com.norridex.sxmusic$alias")

  @ReactMethod
  fun getIcon(promise: Promise) {
    // Resolve to whichever alias is currently enabled. An alias still in the default state
    // counts as enabled only when it is LauncherNew.
    val packageManager = ctx.packageManager
    val active =
      aliases.entries.find { (_, alias) ->
        when (packageManager.getComponentEnabledSetting(component(alias))) {
          PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> alias == ".LauncherNew"
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
          else -> false
        }
      }
    // When no alias counts as enabled, the default id "new" is reported.
    promise.resolve(active?.key ?: "new")
  }

  @ReactMethod
  fun setIcon(id: String, promise: Promise) {
    val alias = aliases[id]
    if (alias == null) {
      // Unknown ids are rejected before any component state changes.
      promise.reject("E_ICON", "unknown icon")
      return
    }
    try {
      val packageManager = ctx.packageManager
      // The chosen alias is enabled before the others are disabled, so there is never a moment
      // with no launcher entry. DONT_KILL_APP keeps the process alive.
      packageManager.setComponentEnabledSetting(
        component(alias),
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP
      )
      for (other in aliases.values) {
        if (other != alias) {
          packageManager.setComponentEnabledSetting(
            component(other),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
          )
        }
      }
      promise.resolve(id)
    } catch (e: Exception) {
      promise.reject("E_ICON", e.message, e)
    }
  }
}
