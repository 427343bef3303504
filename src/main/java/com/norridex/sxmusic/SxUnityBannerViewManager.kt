/*
 * Creates LevelPlay banner views for the JavaScript component SxUnityBanner and ties each banner's
 * first load to SxLevelPlayRuntime's initialization callback. Each banner's listener is kept so
 * that dropping the view can unregister it before destroying it.
 */
package com.norridex.sxmusic

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.unity3d.mediation.banner.LevelPlayBannerAdView

/** LevelPlay banner view; each banner loads once LevelPlay reports itself initialized. */
class SxUnityBannerViewManager : SimpleViewManager<LevelPlayBannerAdView>() {
  /**
   * Keyed by view; removal hands back the exact lambda that was registered for that banner.
   */
  private val loaders = HashMap<LevelPlayBannerAdView, () -> Unit>()

  override fun getName(): String = "SxUnityBanner"

  override fun createViewInstance(context: ThemedReactContext): LevelPlayBannerAdView {
    val banner = LevelPlayBannerAdView(context, BuildConfig.LEVELPLAY_BANNER_AD_UNIT_ID)
    val load = { banner.loadAd() }
    loaders[banner] = load
    SxLevelPlayRuntime.onInitialized(load)
    return banner
  }

  override fun onDropViewInstance(view: LevelPlayBannerAdView) {
    // A view with no entry yields null, and the unregister step is skipped.
    loaders.remove(view)?.let(SxLevelPlayRuntime::removeListener)
    view.destroy()
    super.onDropViewInstance(view)
  }
}
