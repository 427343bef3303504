/*
 * Starts the React Native runtime with the new architecture and registers the bundled fonts.
 * reactNativeHost uses the autolinked packages plus three app packages, loads the "index" entry
 * and turns developer support off. reactHost is built from that host through a getter. onCreate
 * sets the release level, loads React Native and then registers fonts with the shared
 * ReactFontManager.
 */
package com.norridex.sxmusic

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.PackageList
import com.facebook.react.ReactPackage
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.common.assets.ReactFontManager
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import java.util.Locale

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages.apply {
              // The app packages are added after the autolinked list, so their modules join that
              // list rather than replace it.
              add(SxPlaybackPackage())
              add(SxPackagesPackage())
              add(SxMediaLibraryPackage())
            }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true
      }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          // "stable" uppercased is "STABLE", so valueOf gives ReleaseLevel.STABLE, and the catch
          // falls back to that same constant.
          ReleaseLevel.valueOf("stable".uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    loadReactNative(this)
    // Fonts are registered after loadReactNative. If one entry fails, it is skipped and the loop
    // goes on with the rest.
    registerPresetFonts()
  }

  /**
   * Register the bundled font resources as custom typefaces at app start.
   */
  private fun registerPresetFonts() {
    val fm = ReactFontManager.getInstance()
    for ((family, resId) in PRESET_FONTS) {
      try {
        fm.addCustomFont(this, family, resId)
      } catch (_: Exception) {
        // Font resource missing or invalid — non-fatal
      }
    }
  }

  private companion object {
    /**
     * Each pair links a fontFamily name that styles can use to one bundled font resource.
     */
    val PRESET_FONTS = listOf(
      "sx_archivo" to R.font.sx_archivo,
      "sx_archivo_wide" to R.font.sx_archivo_wide,
      "sx_archivo_display" to R.font.sx_archivo_display,
      "sx_jakarta" to R.font.sx_jakarta,
      "sx_inter" to R.font.sx_inter,
      "sx_grotesk" to R.font.sx_grotesk,
      "sx_outfit" to R.font.sx_outfit,
      "sx_vt323" to R.font.sx_vt323
    )
  }
}
