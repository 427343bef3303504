package com.norridex.sxmusic

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.OpenableColumns
import android.provider.Settings
import android.speech.RecognizerIntent
import android.view.WindowManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * App-level native helpers: file picking, voice input, screen/power state and app constants.
 */
class SxAppConfigModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  private var pickPromise: Promise? = null
  private var voicePromise: Promise? = null

  // Handles the results of both the text-file picker and the voice recognizer; the chosen
  // document is read here and handed to JS as name + text.
  private val activityResultListener =
    object : BaseActivityEventListener() {
      override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
      ) {
        // Each request has its own code and only its own pending promise receives the result.
        if (requestCode == VOICE_REQUEST) {
          // A result arriving with no pending promise, for example after a failed launch cleared
          // it, is dropped.
          val p = voicePromise ?: return
          voicePromise = null
          if (resultCode != Activity.RESULT_OK) {
            p.resolve(null)
            return
          }
          val text =
            data
              ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
              ?.firstOrNull()
              ?.trim()
          // A blank transcript resolves null, the same as a cancel.
          p.resolve(if (text.isNullOrEmpty()) null else text)
          return
        }
        // Other request codes belong to other listeners and are left untouched.
        if (requestCode != PICK_REQUEST) return
        val p = pickPromise ?: return
        pickPromise = null
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null) {
          p.resolve(null)
          return
        }
        try {
          val resolver = reactApplicationContext.contentResolver
          // Used when the provider returns no cursor, no DISPLAY_NAME column or a null name.
          var name = uri.lastPathSegment ?: "file"
          var fileSize = -1L
          resolver
            .query(
              uri,
              null,
              null,
              null,
              null,
            )?.use { cursor ->
              if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (nameIndex >= 0) {
                  name = cursor.getString(nameIndex) ?: name
                }
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                  fileSize = cursor.getLong(sizeIndex)
                }
              }
            }
          // A provider that reports no SIZE leaves fileSize at -1, which passes this check. Only
          // the check after reading limits such files.
          if (fileSize > MAX_PICK_BYTES) {
            p.reject("too_large", "File is too large")
            return
          }
          // Reading stops once the bytes pass the cap, so such a file is never held whole.
          val bytes =
            resolver.openInputStream(uri)?.use { input ->
              val out = java.io.ByteArrayOutputStream()
              val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
              while (out.size() <= MAX_PICK_BYTES) {
                val read = input.read(buffer)
                if (read < 0) break
                out.write(buffer, 0, read)
              }
              out.toByteArray()
            } ?: ByteArray(0)
          if (bytes.size > MAX_PICK_BYTES) {
            p.reject("too_large", "File is too large")
            return
          }
          val text = bytes.toString(Charsets.UTF_8)
          val m = Arguments.createMap()
          m.putString("name", name)
          m.putString("text", text)
          p.resolve(m)
        } catch (e: Exception) {
          // Query, open and read errors all end here as read_failed. The pending promise was
          // already cleared above.
          p.reject("read_failed", e.message ?: "read failed")
        }
      }
    }

  /**
   * Registered once for the module's life, so results reach the listener even after JS returns.
   */
  init {
    reactContext.addActivityEventListener(activityResultListener)
  }

  override fun getName(): String = "SxAppConfig"

  companion object {
    private const val PICK_REQUEST = 47021
    private const val VOICE_REQUEST = 47022
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes, the cap applied to both the reported size and the decoded
     * text.
     */
    private const val MAX_PICK_BYTES = 8L * 1024L * 1024L
  }

  @ReactMethod
  fun pickTextFile(promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      // Without an Activity the call resolves null, as if the user cancelled.
      promise.resolve(null)
      return
    }
    // Resolve any previous pending pick as cancelled so we never leak the promise.
    pickPromise?.resolve(null)
    pickPromise = promise
    val intent =
      Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "*/*"
      }
    try {
      activity.startActivityForResult(intent, PICK_REQUEST)
    } catch (e: Exception) {
      // Cleared so that a late result cannot resolve an already rejected promise.
      pickPromise = null
      promise.reject("no_picker", e.message ?: "no picker")
    }
  }

  // Whether a speech recognizer activity is available on the device.
  @ReactMethod
  fun isVoiceAvailable(promise: Promise) {
    try {
      val available =
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
          .resolveActivity(reactApplicationContext.packageManager) != null
      promise.resolve(available)
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  // Launches the system speech recognizer. Resolves the final transcript, or null if the user
  // cancels.
  @ReactMethod
  fun startVoiceInput(
    locale: String?,
    prompt: String?,
    promise: Promise,
  ) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.resolve(null)
      return
    }
    // A pending voice request is resolved null before it is replaced, as with picks.
    voicePromise?.resolve(null)
    voicePromise = promise
    val intent =
      Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        if (!locale.isNullOrBlank()) {
          putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
        }
        if (!prompt.isNullOrBlank()) {
          putExtra(RecognizerIntent.EXTRA_PROMPT, prompt)
        }
        // Only the first result is read, so a single one is requested.
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
      }
    try {
      activity.startActivityForResult(intent, VOICE_REQUEST)
    } catch (e: Exception) {
      voicePromise = null
      promise.reject("voice_unavailable", e.message ?: "Voice input unavailable")
    }
  }

  // Toggles keeping the screen awake on the current activity. No-op without an Activity.
  @ReactMethod
  fun setKeepScreenOn(on: Boolean) {
    val activity = reactApplicationContext.currentActivity ?: return
    // Window flags are changed on the UI thread, since this method may be called from another
    // thread.
    activity.runOnUiThread {
      if (on) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      } else {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      }
    }
  }

  // True when the display is interactive (screen on).
  @ReactMethod
  fun isScreenInteractive(promise: Promise) {
    try {
      val pm =
        reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
      promise.resolve(pm.isInteractive)
    } catch (_: Exception) {
      promise.resolve(true) // fail open: report the screen as on when the state can't be read
    }
  }

  // Battery-optimization (Doze) whitelist state for this package.
  @ReactMethod
  fun getBatteryOptimization(promise: Promise) {
    val map = Arguments.createMap()
    try {
      val pm =
        reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
      map.putBoolean("supported", true)
      map.putBoolean("ignoring", pm.isIgnoringBatteryOptimizations(reactApplicationContext.packageName))
    } catch (_: Exception) {
      map.putBoolean("supported", false)
      map.putBoolean("ignoring", true) // API unavailable → nothing to prompt for
    }
    promise.resolve(map)
  }

  // Opens the system battery-optimization settings, falling back to the per-app details
  // screen. Resolves whether an intent was started.
  @ReactMethod
  fun openBatteryOptimizationSettings(promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    val direct =
      Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    val details =
      Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + reactApplicationContext.packageName),
      )
    // The direct settings screen is tried first. The app-details screen is the fallback when it
    // cannot be started.
    for (intent in listOf(direct, details)) {
      try {
        if (activity != null) {
          activity.startActivity(intent)
        } else {
          // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
          reactApplicationContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        promise.resolve(true)
        return
      } catch (_: Exception) {
        // try next
      }
    }
    promise.resolve(false)
  }

  override fun getConstants(): MutableMap<String, Any> =
    hashMapOf(
      "versionName" to "2.5.5",
      "versionCode" to 256,
      "backendUrl" to "https://api.example",
      "isTv" to true,
    )

  // Starts a fresh task of the launcher activity and ends this process.
  @ReactMethod
  fun restartApp() {
    val pm = reactApplicationContext.packageManager
    val intent =
      pm.getLaunchIntentForPackage(reactApplicationContext.packageName) ?: return
    intent.addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK or
        Intent.FLAG_ACTIVITY_CLEAR_TASK,
    )
    reactApplicationContext.startActivity(intent)
    // The process ends here right after the start call, so nothing after this line runs.
    Runtime.getRuntime().exit(0)
  }
}
