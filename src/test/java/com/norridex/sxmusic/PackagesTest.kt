/*
 * Checks SxPackagesModule against Robolectric's package manager. Two packages are installed with a
 * version name and code, and only com.other.player gets a launcher activity. Each lookup or launch
 * goes through js.call, whose value is what the module resolved, and the launches are then read
 * back from the app's started-activity queue.
 */
package com.norridex.sxmusic

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PackagesTest {
  @Test
  fun installedPackagesAndLaunches() {
    val js = Js()
    val packages = js.module<SxPackagesModule>()
    val pm = shadowOf(js.app.packageManager)
    for (name in listOf("com.other.player", "com.other.service")) {
      pm.installPackage(PackageInfo().apply { packageName = name; versionName = "1.2"; longVersionCode = 42 })
    }
    pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.other.player"),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.other.player"; name = "Main" } })

    assertEquals(listOf(true, false), listOf("com.other.player", "com.missing").map { p -> js.call { packages.isInstalled(p, it) }.value })
    assertEquals(listOf("1.2", null), listOf("com.other.player", "com.missing").map { p -> js.call { packages.getVersionName(p, it) }.value })
    // The version code comes back as a double, 42 as 42.0. A missing package gives 0.0 here, where
    // the version name gives null.
    assertEquals(listOf(42.0, 0.0), listOf("com.other.player", "com.missing").map { p -> js.call { packages.getVersionCode(p, it) }.value })

    assertEquals(true, js.call { packages.openApp("com.other.player", it) }.value)
    assertEquals("com.other.player", shadowOf(js.app).nextStartedActivity.component!!.packageName)
    // com.other.service is installed but has no launcher activity registered, so openApp resolves
    // false.
    assertEquals(false, js.call { packages.openApp("com.other.service", it) }.value)
    assertEquals(true, js.call { packages.openUrl("https://example.org/a", it) }.value)
    // nextStartedActivity takes the next intent off the queue. After the player launch above, the
    // next one is the ACTION_VIEW intent carrying the URL as its data.
    assertEquals(Intent.ACTION_VIEW to "https://example.org/a", shadowOf(js.app).nextStartedActivity.let { it.action to it.dataString })
  }
}
