/*
 * Answers JavaScript queries about other installed packages and opens apps or URLs. Each method
 * catches its own exceptions and resolves with a fallback value (false, null or 0). A failure
 * therefore shows up as that value rather than as a rejected promise.
 */
package com.norridex.sxmusic

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/** Paquets installés et ouverture d'app/URL. */
public class SxPackagesModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /** Nom du module exposé côté JS. */
    override fun getName(): String = "SxPackages"

    /**
     * Indique si un package est installé sur l'appareil.
     */
    @ReactMethod
    public fun isInstalled(packageName: String, promise: Promise) {
        try {
            val pm = reactContext.packageManager
            // From API 33, getPackageInfo takes a PackageInfoFlags object. A missing package
            // throws, and the catch turns that into false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, 0)
            }
            promise.resolve(true)
        } catch (_: Exception) {
            promise.resolve(false)
        }
    }

    /**
     * Retourne la versionName du package (null si absent).
     */
    @ReactMethod
    public fun getVersionName(packageName: String, promise: Promise) {
        try {
            val pm = reactContext.packageManager
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, 0)
            }
            // A missing package resolves null, while an installed package with no versionName
            // resolves an empty string.
            promise.resolve(info.versionName.orEmpty())
        } catch (_: Exception) {
            promise.resolve(null)
        }
    }

    /** Retourne le versionCode du package (0 si absent). */
    @ReactMethod
    public fun getVersionCode(packageName: String, promise: Promise) {
        try {
            val pm = reactContext.packageManager
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, 0)
            }
            // longVersionCode (API 28+) combines the major version with versionCode. The value is
            // sent as a Double because bridge numbers are doubles.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode.toDouble()
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toDouble()
            }
            promise.resolve(code)
        } catch (_: Exception) {
            promise.resolve(0.0)
        }
    }

    /** Lance l'activité principale du package si elle existe. */
    @ReactMethod
    public fun openApp(packageName: String, promise: Promise) {
        try {
            // The launch intent is null when the package is absent or has no launcher activity.
            val intent = reactContext.packageManager.getLaunchIntentForPackage(packageName)
            if (intent == null) {
                promise.resolve(false)
                return
            }
            // This flag is required to start an activity from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(intent)
            promise.resolve(true)
        } catch (_: Exception) {
            promise.resolve(false)
        }
    }

    /** Ouvre une URL (intent ACTION_VIEW) si possible. */
    @ReactMethod
    public fun openUrl(url: String, promise: Promise) {
        try {
            // When no app can handle the URI, startActivity throws, and the method resolves false.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(intent)
            promise.resolve(true)
        } catch (_: Exception) {
            promise.resolve(false)
        }
    }
}
