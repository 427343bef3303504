/*
 * Bridges the LevelPlay ad SDK to React Native as the "SxAds" module, exposing initialization, one
 * rewarded and one interstitial ad unit, status queries and show calls that resolve JavaScript
 * promises. Bridge calls hop to the main thread through onUiThread, where all SDK calls, load
 * guards and promise bookkeeping happen, while status methods read volatile flags straight from
 * the calling thread. The expected order is initialize, which creates both ad units and starts
 * preloading on success, then showRewarded or showInterstitial once an ad reports ready. Listener
 * callbacks clear loading flags, settle the pending show promise and schedule reloads, with failed
 * loads backing off and closed or failed shows reloading at once.
 */
package com.norridex.sxmusic

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest
import com.unity3d.mediation.LevelPlayPrivacySettings
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener

class SxAdsModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Main-looper handler that runs UI-thread work and both retry runnables; invalidate clears
   * everything queued on it.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Every initialize call made while the SDK is starting is queued here and resolved together by
   * settleInitialization; the lock guards the list against the clearing in invalidate.
   */
  private val initializationPromises = mutableListOf<Promise>()
  private var rewardedAd: LevelPlayRewardedAd? = null
  private var interstitialAd: LevelPlayInterstitialAd? = null
  private var rewardedPromise: Promise? = null
  private var interstitialPromise: Promise? = null
  /**
   * Set by onAdRewarded so onAdClosed can tell a finished reward from a dismissal and avoid
   * resolving the show promise a second time.
   */
  private var rewardedEarned = false
  /**
   * Backoff step for failed rewarded loads, raised on each delayed retry and reset to 0 once an ad
   * loads.
   */
  private var rewardedRetryAttempt = 0
  private var interstitialRetryAttempt = 0

  /**
   * These flags are written on the main thread but read by status and ready methods on the bridge
   * thread, so they are volatile.
   */
  @Volatile private var initialized = false
  @Volatile private var initializing = false
  @Volatile private var disposed = false
  @Volatile private var initializationError: String? = null
  @Volatile private var rewardedLoading = false
  @Volatile private var interstitialLoading = false
  @Volatile private var rewardedError: String? = null
  @Volatile private var interstitialError: String? = null

  /**
   * The same Runnable instance is used each time so removeCallbacks can cancel a pending retry
   * before a new load or reschedule.
   */
  private val rewardedRetry = Runnable { loadRewardedInternal() }
  private val interstitialRetry = Runnable { loadInterstitialInternal() }

  override fun getName(): String = "SxAds"

  @ReactMethod
  fun initialize(userId: String, promise: Promise) {
    onUiThread {
      // Clears the flag set by invalidate so a module reused after teardown can load ads again.
      disposed = false

      if (!isConfigured()) {
        initializationError = "LEVELPLAY_CONFIGURATION_MISSING"
        promise.resolve(false)
        return@onUiThread
      }

      // The SDK may already be running from an earlier module instance, so the runtime flag also
      // counts; ad units are created and preloaded here because a fresh instance starts with none.
      if (initialized || SxLevelPlayRuntime.initialized) {
        initialized = true
        promise.resolve(true)
        createAdUnits()
        preloadAds()
        return@onUiThread
      }

      synchronized(initializationPromises) { initializationPromises.add(promise) }

      // Only the first caller starts LevelPlay.init; later callers have already queued their
      // promise above.
      if (initializing) return@onUiThread

      initializing = true
      initializationError = null
      LevelPlayPrivacySettings.setCOPPA(false)

      // Keeps only letters and digits, up to 64, so "user-42_x" becomes "user42x"; if nothing is
      // left, no user id is sent.
      val safeUser =
        userId.filter(Char::isLetterOrDigit).take(64)
      val builder = LevelPlayInitRequest.Builder("YOUR_LEVELPLAY_APP_KEY")
      if (safeUser.isNotBlank()) {
        builder.withUserId(safeUser)
      }

      LevelPlay.init(
        reactContext.applicationContext,
        builder.build(),
        object : LevelPlayInitListener {
          // Callbacks are moved to the main thread so state changes run in step with the show and
          // load methods; ad units must exist before preloadAds, or the load guards return early.
          override fun onInitSuccess(configuration: LevelPlayConfiguration) {
            onUiThread {
              initializing = false
              initialized = true
              initializationError = null
              SxLevelPlayRuntime.markInitialized()
              createAdUnits()
              settleInitialization(true)
              preloadAds()
              Log.i(TAG, "LevelPlay initialized (sdk=${LevelPlay.getSdkVersion()})")
            }
          }

          override fun onInitFailed(error: LevelPlayInitError) {
            onUiThread {
              initializing = false
              initialized = false
              initializationError = "${error.errorCode}:${error.errorMessage}"
              settleInitialization(false)
              Log.e(TAG, "LevelPlay initialization failed: $initializationError")
            }
          }
        },
      )
    }
  }

  @ReactMethod
  fun isRewardedReady(promise: Promise) {
    promise.resolve(rewardedAd?.isAdReady == true)
  }

  @ReactMethod
  fun isInterstitialReady(promise: Promise) {
    promise.resolve(interstitialAd?.isAdReady == true)
  }

  @ReactMethod
  fun getRewardedStatus(promise: Promise) {
    val status = Arguments.createMap()
    status.putBoolean("ready", rewardedAd?.isAdReady == true)
    // Reports loading while the SDK is still initializing, since the ad cannot load before that; a
    // load error takes precedence over an init error.
    status.putBoolean("loading", rewardedLoading || initializing)
    (rewardedError ?: initializationError)?.let { status.putString("error", it) }
    promise.resolve(status)
  }

  @ReactMethod
  fun getInterstitialStatus(promise: Promise) {
    val status = Arguments.createMap()
    status.putBoolean("ready", interstitialAd?.isAdReady == true)
    status.putBoolean("loading", interstitialLoading || initializing)
    (interstitialError ?: initializationError)?.let { status.putString("error", it) }
    promise.resolve(status)
  }

  @ReactMethod
  fun getDiagnostics(promise: Promise) {
    val diagnostics = Arguments.createMap()
    diagnostics.putBoolean("configured", isConfigured())
    diagnostics.putBoolean("initialized", initialized)
    diagnostics.putBoolean("initializing", initializing)
    diagnostics.putBoolean("testMode", false)
    diagnostics.putString("sdkVersion", LevelPlay.getSdkVersion())
    // Only the last four characters of the app key are reported.
    diagnostics.putString("appKeySuffix", "YOUR_LEVELPLAY_APP_KEY".takeLast(4))
    diagnostics.putString("rewardedAdUnit", "YOUR_REWARDED_AD_UNIT_ID")
    diagnostics.putString("interstitialAdUnit", "YOUR_INTERSTITIAL_AD_UNIT_ID")
    initializationError?.let { diagnostics.putString("initializationError", it) }
    rewardedError?.let { diagnostics.putString("rewardedError", it) }
    interstitialError?.let { diagnostics.putString("interstitialError", it) }
    promise.resolve(diagnostics)
  }

  @ReactMethod
  fun loadRewarded() {
    onUiThread { loadRewardedInternal() }
  }

  @ReactMethod
  fun loadInterstitial() {
    onUiThread { loadInterstitialInternal() }
  }

  /**
   * Resolves true once a reward is granted and false if the show is rejected, fails or is closed
   * without a reward.
   */
  @ReactMethod
  fun showRewarded(sessionId: String, placement: String, promise: Promise) {
    onUiThread {
      // The session id must be exactly 32 lowercase hex characters, and only one rewarded show may
      // be pending at a time.
      if (!SESSION_ID.matches(sessionId) || placement.isBlank() || rewardedPromise != null) {
        promise.resolve(false)
        return@onUiThread
      }

      val activity = validActivity()
      val ad = rewardedAd
      // When the ad cannot be shown, a load is also requested so a later attempt may find one
      // ready.
      if (activity == null || ad == null || !ad.isAdReady || LevelPlayRewardedAd.isPlacementCapped(placement)) {
        promise.resolve(false)
        loadRewardedInternal()
        return@onUiThread
      }

      // The session id is set as the dynamic user id before showing; if the SDK rejects it, the
      // show is abandoned and the error is exposed through getRewardedStatus.
      if (!LevelPlay.setDynamicUserId(sessionId)) {
        rewardedError = "DYNAMIC_USER_ID_REJECTED"
        promise.resolve(false)
        return@onUiThread
      }

      // The promise is kept until a listener settles it; while it is set, loadRewardedInternal
      // does nothing.
      rewardedPromise = promise
      rewardedEarned = false
      rewardedError = null
      ad.showAd(activity, placement)
    }
  }

  @ReactMethod
  fun showInterstitial(placement: String, promise: Promise) {
    onUiThread {
      if (placement.isBlank() || interstitialPromise != null) {
        promise.resolve(false)
        return@onUiThread
      }

      val activity = validActivity()
      val ad = interstitialAd
      if (activity == null || ad == null || !ad.isAdReady || LevelPlayInterstitialAd.isPlacementCapped(placement)) {
        promise.resolve(false)
        loadInterstitialInternal()
        return@onUiThread
      }

      interstitialPromise = promise
      interstitialError = null
      ad.showAd(activity, placement)
    }
  }

  /**
   * Each unit is created only once per module instance and gets its listener attached before any
   * loadAd call, so no load callback is missed.
   */
  internal fun createAdUnits() {
    if (rewardedAd == null) {
      rewardedAd = LevelPlayRewardedAd("YOUR_REWARDED_AD_UNIT_ID").apply {
        setListener(rewardedListener)
      }
    }

    if (interstitialAd == null) {
      interstitialAd = LevelPlayInterstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID").apply {
        setListener(interstitialListener)
      }
    }
  }

  internal fun preloadAds() {
    loadRewardedInternal()
    loadInterstitialInternal()
  }

  /**
   * Skips the load if the module is torn down, the SDK is not initialized, the ad is missing or
   * already ready, a load is in flight, or a show is pending.
   */
  private fun loadRewardedInternal() {
    val ad = rewardedAd
    if (disposed || !initialized || ad == null || ad.isAdReady || rewardedLoading || rewardedPromise != null) return
    // Cancels any queued backoff retry so a direct load request does not cause a second load soon
    // after.
    mainHandler.removeCallbacks(rewardedRetry)
    rewardedLoading = true
    rewardedError = null
    ad.loadAd()
  }

  private fun loadInterstitialInternal() {
    val ad = interstitialAd
    if (disposed || !initialized || ad == null || ad.isAdReady || interstitialLoading || interstitialPromise != null) return
    mainHandler.removeCallbacks(interstitialRetry)
    interstitialLoading = true
    interstitialError = null
    ad.loadAd()
  }

  private fun scheduleRewardedRetry(immediate: Boolean = false) {
    if (disposed) return
    // Delayed retries grow with each failure: attempts 0 to 4 wait 2, 4, 8, 16 and 32 seconds, and
    // attempt 5 and later stop at 60 seconds, as 64 seconds is cut to the cap.
    val delayMs = if (immediate) 0L else retryDelayMs(rewardedRetryAttempt++)
    mainHandler.removeCallbacks(rewardedRetry)
    mainHandler.postDelayed(rewardedRetry, delayMs)
  }

  private fun scheduleInterstitialRetry(immediate: Boolean = false) {
    if (disposed) return
    val delayMs = if (immediate) 0L else retryDelayMs(interstitialRetryAttempt++)
    mainHandler.removeCallbacks(interstitialRetry)
    mainHandler.postDelayed(interstitialRetry, delayMs)
  }

  // Exponential backoff: 2s doubling per attempt, capped at 60s.
  private fun retryDelayMs(attempt: Int): Long =
    ((1L shl attempt.coerceIn(0, 5)) * 2_000L).coerceAtMost(60_000L)

  /**
   * Shows need a live foreground activity; one that is finishing or destroyed is treated as
   * absent.
   */
  private fun validActivity(): Activity? {
    val activity = reactContext.currentActivity ?: return null
    if (activity.isFinishing || activity.isDestroyed) return null
    return activity
  }

  /**
   * The list is copied and cleared under the lock, then resolved outside it so no promise callback
   * runs while the lock is held.
   */
  internal fun settleInitialization(result: Boolean) {
    val promises =
      synchronized(initializationPromises) {
        initializationPromises.toList().also { initializationPromises.clear() }
      }
    promises.forEach { it.resolve(result) }
  }

  /**
   * Clears the field before resolving, so later listener callbacks for the same show find no
   * promise and return.
   */
  private fun settleRewarded(result: Boolean) {
    val promise = rewardedPromise ?: return
    rewardedPromise = null
    promise.resolve(result)
  }

  private fun settleInterstitial(result: Boolean) {
    val promise = interstitialPromise ?: return
    interstitialPromise = null
    promise.resolve(result)
  }

  /**
   * False if any of the four configured strings is blank.
   */
  private fun isConfigured(): Boolean =
    "YOUR_LEVELPLAY_APP_KEY".isNotBlank() &&
      "YOUR_REWARDED_AD_UNIT_ID".isNotBlank() &&
      "YOUR_INTERSTITIAL_AD_UNIT_ID".isNotBlank() &&
      "YOUR_REWARD_VERIFIER_KEY".isNotBlank()

  private fun asMessage(error: LevelPlayAdError): String =
    "${error.errorCode}:${error.errorMessage}"

  /**
   * On the main thread the action runs right away; from any other thread it is posted and runs
   * later.
   */
  internal fun onUiThread(action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
  }

  private val rewardedListener =
    object : LevelPlayRewardedAdListener {
      override fun onAdLoaded(ad: LevelPlayAdInfo) {
        rewardedLoading = false
        rewardedRetryAttempt = 0
        rewardedError = null
        Log.i(TAG, "Rewarded ad loaded (${ad.adNetwork})")
      }

      override fun onAdLoadFailed(error: LevelPlayAdError) {
        rewardedLoading = false
        rewardedError = asMessage(error)
        Log.w(TAG, "Rewarded load failed: $rewardedError")
        scheduleRewardedRetry()
      }

      override fun onAdDisplayed(ad: LevelPlayAdInfo) {
        rewardedLoading = false
      }

      // Resolves the caller's promise with true right away, before the ad closes; if close arrives
      // first, the promise has already resolved false and this settle does nothing.
      override fun onAdRewarded(reward: LevelPlayReward, ad: LevelPlayAdInfo) {
        rewardedEarned = true
        settleRewarded(true)
      }

      override fun onAdDisplayFailed(error: LevelPlayAdError, ad: LevelPlayAdInfo) {
        rewardedError = asMessage(error)
        settleRewarded(false)
        scheduleRewardedRetry(immediate = true)
      }

      // Resets the reward flag for the next show and reloads immediately, since the show guard had
      // blocked loading while the ad was on screen.
      override fun onAdClosed(ad: LevelPlayAdInfo) {
        if (!rewardedEarned) {
          settleRewarded(false)
        }
        rewardedEarned = false
        // Start loading the next ad once this one is closed.
        scheduleRewardedRetry(immediate = true)
      }
    }

  private val interstitialListener =
    object : LevelPlayInterstitialAdListener {
      override fun onAdLoaded(ad: LevelPlayAdInfo) {
        interstitialLoading = false
        interstitialRetryAttempt = 0
        interstitialError = null
        Log.i(TAG, "Interstitial ad loaded (${ad.adNetwork})")
      }

      override fun onAdLoadFailed(error: LevelPlayAdError) {
        interstitialLoading = false
        interstitialError = asMessage(error)
        Log.w(TAG, "Interstitial load failed: $interstitialError")
        scheduleInterstitialRetry()
      }

      override fun onAdDisplayed(ad: LevelPlayAdInfo) {
        interstitialLoading = false
      }

      override fun onAdDisplayFailed(error: LevelPlayAdError, ad: LevelPlayAdInfo) {
        interstitialError = asMessage(error)
        settleInterstitial(false)
        scheduleInterstitialRetry(immediate = true)
      }

      // For interstitials, closing counts as success, so the caller gets true.
      override fun onAdClosed(ad: LevelPlayAdInfo) {
        settleInterstitial(true)
        // Start loading the next ad once this one is closed.
        scheduleInterstitialRetry(immediate = true)
      }
    }

  /**
   * Resolves any pending show and init promises with false, so JavaScript callers are not left
   * waiting, and drops the ad units so a later initialize creates new ones.
   */
  override fun invalidate() {
    disposed = true
    // Keeps initialized true when the SDK is still running, so a later initialize skips
    // LevelPlay.init.
    initialized = SxLevelPlayRuntime.initialized
    mainHandler.removeCallbacksAndMessages(null)
    rewardedPromise?.resolve(false)
    interstitialPromise?.resolve(false)
    settleInitialization(false)
    rewardedPromise = null
    interstitialPromise = null
    rewardedAd = null
    interstitialAd = null
    super.invalidate()
  }

  private companion object {
    const val TAG = "SxLevelPlay"
    /**
     * Matches exactly 32 lowercase hexadecimal characters and nothing else.
     */
    val SESSION_ID = Regex("^[0-9a-f]{32}$")
  }
}
