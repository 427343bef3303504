/*
 * Robolectric test that drives SxAdsModule and the banner view manager through the app's own
 * packages. It creates two banners and drops one, then checks a show call without an activity and
 * initialization. After that it checks banner loads, readiness, diagnostics, rewarded and
 * interstitial shows, and reuse after invalidate.
 */
package com.norridex.sxmusic

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ThemedReactContext
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsTest {
  /**
   * A 32-character hex session; showRewarded accepts it, while "not-a-session" is refused.
   */
  private val session = "0123456789abcdef0123456789abcdef"

  /** One test: LevelPlay's initialization is process-wide, as SxLevelPlayRuntime keeps it. */
  @Test
  fun adsInitializeLoadShowAndBannersWaitForInitialization() {
    val js = Js()
    val themed = ThemedReactContext(js.ctx, js.app)
    val manager = js.packages.flatMap { it.createViewManagers(js.ctx) }.filterIsInstance<SxUnityBannerViewManager>().single()
    val banner = manager.createView(1, themed, null, null, null)
    val dropped = manager.createView(2, themed, null, null, null)
    // Dropping view 2 before initialization unregisters its pending load, so after init only
    // banner 1 gains a child.
    manager.onDropViewInstance(dropped)

    val ads = js.module<SxAdsModule>()
    // With no current activity, there is nothing to show on, and the promise resolves false.
    val noActivity = js.call { ads.showInterstitial("Main", it) }
    assertEquals(false, noActivity.value)
    val init = js.call { ads.initialize("user-1", it) }
    // Runs queued main-looper work, so the initialization callbacks and banner loads finish before
    // the asserts.
    js.idle()
    assertEquals(true, init.value)
    assertEquals(1, banner.childCount)
    assertEquals(0, dropped.childCount)
    for (status in listOf(js.call { ads.getRewardedStatus(it) }, js.call { ads.getInterstitialStatus(it) })) {
      assertEquals(JavaOnlyMap.of("ready", true, "loading", false), status.value)
    }
    val diagnostics = js.call { ads.getDiagnostics(it) }.value as JavaOnlyMap
    assertTrue(diagnostics.getBoolean("initialized") && diagnostics.getBoolean("configured"))

    // Makes a resumed activity current, so that the show calls can present.
    js.activity()
    assertEquals(false, js.call { ads.showRewarded("not-a-session", "Main", it) }.value)
    // A blank placement name is refused even with a valid session.
    assertEquals(false, js.call { ads.showRewarded(session, " ", it) }.value)
    val rewarded = js.call { ads.showRewarded(session, "Main", it) }
    // A second rewarded show for the same session, while the first is still pending, resolves
    // false.
    assertEquals(false, js.call { ads.showRewarded(session, "Main", it) }.value)
    val interstitial = js.call { ads.showInterstitial("Main", it) }
    js.idle()
    assertEquals(true, rewarded.value)
    assertEquals(true, interstitial.value)

    // A new module after invalidate reuses the initialized runtime; a pending show resolves false.
    val pending = js.call { ads.showInterstitial("Main", it) }
    ads.invalidate()
    assertEquals(false, pending.value)
    val again = SxAdsModule(js.ctx)
    // An empty user id still resolves true, because the runtime is already initialized.
    assertEquals(true, js.call { again.initialize("", it) }.value)
    js.idle()
    assertEquals(true, js.call { again.isRewardedReady(it) }.value)
  }
}
