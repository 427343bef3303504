/*
 * Checks that SxAppIconModule switches the launcher activity-alias. By default the icon reads
 * "new" and only LauncherNew is listed; setIcon("classic") enables LauncherClassic and disables
 * LauncherNew. An unknown name rejects with E_ICON.
 */
package com.norridex.sxmusic

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppIconTest {
  @Test
  fun setIconSwitchesTheLauncherAlias() {
    val js = Js()
    val icons = js.module<SxAppIconModule>()
    // Reads the package manager's enabled state for an alias by its full class name.
    fun state(alias: String) =
        js.app.packageManager.getComponentEnabledSetting(ComponentName(js.app.packageName, "com.norridex.sxmusic.$alias"))
    // A touch launcher lists the enabled alias alone.
    fun launchers() = js.app.packageManager.queryIntentActivities(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(js.app.packageName), 0)
        .map { it.activityInfo.name.substringAfterLast('.') }
    // Before any change the module reports "new", the alias enabled by default.
    assertEquals("new", js.call { icons.getIcon(it) }.value)
    assertEquals(listOf("LauncherNew"), launchers())
    assertEquals("classic", js.call { icons.setIcon("classic", it) }.value)
    assertEquals(listOf("LauncherClassic"), launchers())
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("LauncherClassic"))
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("LauncherNew"))
    assertEquals("classic", js.call { icons.getIcon(it) }.value)
    // "neon" names no alias, so the promise rejects.
    assertEquals("E_ICON", js.call { icons.setIcon("neon", it) }.code)
  }
}
