/*
 * Robolectric tests for SxAppConfigModule's document picking, voice input, keep-screen-on flag and
 * power state, driven through Js with a resumed activity set as current. For flows that return an
 * activity result, result starts the call and then feeds the request code of the activity the
 * module just started back into the React context, as Android would on return. DocumentProvider,
 * registered under authority "docs", answers name and size queries and opens a small text file.
 */
package com.norridex.sxmusic

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.provider.OpenableColumns
import android.provider.Settings
import android.speech.RecognizerIntent
import android.view.WindowManager
import com.facebook.react.bridge.JavaOnlyMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Serves documents as a document picker's provider does: "big" reports 9 MiB. */
class DocumentProvider : ContentProvider() {
  override fun onCreate() = true
  /**
   * Returns one row. Its name is the last path segment plus ".txt", and its size is 9 shl 20 =
   * 9,437,184 bytes for "big", otherwise 5.
   */
  override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
      MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
          .apply { addRow(arrayOf<Any>("${uri.lastPathSegment}.txt", if (uri.lastPathSegment == "big") 9L shl 20 else 5L)) }
  /**
   * Each open rewrites "hello" into cache file "doc" and returns it read-only, for any URI.
   */
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
      ParcelFileDescriptor.open(File(context!!.cacheDir, "doc").apply { writeText("hello") }, ParcelFileDescriptor.MODE_READ_ONLY)
  override fun getType(uri: Uri) = "text/plain"
  override fun insert(uri: Uri, values: ContentValues?) = null
  override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
  override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {
  private val js = Js()
  private val config = js.module<SxAppConfigModule>()
  /**
   * Properties initialize in order, so the module exists before onHostResume makes the activity
   * current.
   */
  private val activity = js.activity()

  /** Calls [start], then hands the activity's result back as Android does. */
  private fun result(start: (com.facebook.react.bridge.Promise) -> Unit, code: Int, data: Intent?): Result {
    val r = js.call(start)
    // nextStartedActivityForResult takes the intent the module just started, so each result call
    // pairs one start with one answer.
    js.ctx.onActivityResult(activity, shadowOf(activity).nextStartedActivityForResult.requestCode, code, data)
    return r
  }

  @Test
  fun pickTextFileReadsTheChosenDocument() {
    Robolectric.buildContentProvider(DocumentProvider::class.java).create(ProviderInfo().apply { authority = "docs" })
    val picked = result({ config.pickTextFile(it) }, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/notes")))
    // A null rejection code, together with the map value, means the promise resolved.
    assertEquals(null, picked.code)
    assertEquals(JavaOnlyMap.of("name", "notes.txt", "text", "hello"), picked.value)
    // Cancelling still settles the promise, with a null value rather than a rejection.
    assertEquals(true to null, result({ config.pickTextFile(it) }, Activity.RESULT_CANCELED, null).let { it.settled to it.value })
    // The 9 MiB document is over the module's size limit and is rejected as too_large, while the
    // 5-byte one passed.
    assertEquals("too_large", result({ config.pickTextFile(it) }, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/big"))).code)
  }

  @Test
  fun voiceInputResolvesTheTrimmedFirstResult() {
    // No activity handles the speech intent yet, so voice is reported unavailable.
    assertEquals(false, js.call { config.isVoiceAvailable(it) }.value)
    // Registering a resolver for ACTION_RECOGNIZE_SPEECH is enough for isVoiceAvailable to turn
    // true.
    shadowOf(js.app.packageManager).addResolveInfoForIntent(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
        ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "voice"; name = "Voice" } })
    assertEquals(true, js.call { config.isVoiceAvailable(it) }.value)
    fun spoken(text: String) = result({ config.startVoiceInput("en-US", "Say", it) }, Activity.RESULT_OK,
        Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(text))).value
    assertEquals("play jazz", spoken("  play jazz "))
    // Speech that trims to nothing resolves null instead of an empty string.
    assertEquals(null, spoken("   "))
  }

  @Test
  fun screenAndPowerState() {
    config.setKeepScreenOn(true)
    // The flag is tested with a bitwise and, so other window flags don't affect the check.
    assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    config.setKeepScreenOn(false)
    assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    val power = shadowOf(js.app.getSystemService(PowerManager::class.java))
    // With the screen off, isScreenInteractive resolves false.
    power.turnScreenOn(false)
    assertEquals(false, js.call { config.isScreenInteractive(it) }.value)
    power.setIgnoringBatteryOptimizations(js.app.packageName, true)
    // After the package is whitelisted in the shadow PowerManager, the module reports ignoring as
    // true.
    assertEquals(JavaOnlyMap.of("supported", true, "ignoring", true), js.call { config.getBatteryOptimization(it) }.value)
    assertEquals(true, js.call { config.openBatteryOptimizationSettings(it) }.value)
    // The opened screen is the general battery-optimization settings list, read from the started
    // intent.
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
  }
}
