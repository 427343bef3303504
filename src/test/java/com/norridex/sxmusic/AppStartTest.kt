/*
 * Checks app startup through the Js harness, which boots MainApplication. The test reads
 * ReactFontManager's private typeface cache and expects exactly eight custom font families. It
 * expects the non-core packages to yield eight named modules and one view manager. MainActivity
 * must resolve for the leanback launcher, and its content must be a ReactRootView.
 */
package com.norridex.sxmusic

import android.content.Intent
import android.view.ViewGroup
import com.facebook.react.ReactRootView
import com.facebook.react.common.assets.ReactFontManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startRegistersFontsAndPackagesCreateEveryModule() {
    val js = Js()
    // The cache is private, so reflection reads it; the keys are the family names that startup
    // registered.
    val fonts = ReactFontManager::class.java.getDeclaredField("customTypefaceCache")
        .apply { isAccessible = true }.get(ReactFontManager.getInstance()) as Map<*, *>
    assertEquals(setOf("sx_archivo", "sx_archivo_wide", "sx_archivo_display", "sx_jakarta", "sx_inter", "sx_grotesk",
        "sx_outfit", "sx_vt323"), fonts.keys)
    assertEquals(
        setOf("SxPlayback", "SxAppConfig", "SxAds", "SxResolver", "SxAudioFx", "SxAppIcon", "SxPackages", "SxMediaLibrary"),
        js.modules.keys)
    // drop(1) skips the host list's first package, so only the remaining packages' view managers
    // are counted.
    assertEquals(listOf("SxUnityBanner"), js.packages.drop(1).flatMap { it.createViewManagers(js.ctx) }.map { it.name })
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(js.app.packageName)
    // The launcher intent uses the TV leanback category, so MainActivity must also be declared for
    // it.
    assertEquals(MainActivity::class.java.name, js.app.packageManager.resolveActivity(launcher, 0)!!.activityInfo.name)
    val content = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<ViewGroup>(android.R.id.content)!!
    assertTrue(content.getChildAt(0) is ReactRootView)
  }
}
