/*
 * Registers the app's native parts with React Native: six modules, including SxPlaybackModule and
 * SxAudioFxModule, each built on the same React context, plus SxUnityBannerViewManager as the only
 * view manager.
 */
package com.norridex.sxmusic

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.norridex.sxmusic.audiofx.SxAudioFxModule
import com.norridex.sxmusic.resolver.SxResolverModule

class SxPlaybackPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(
          SxPlaybackModule(reactContext),
          SxAppConfigModule(reactContext),
          SxAdsModule(reactContext),
          SxResolverModule(reactContext),
          SxAudioFxModule(reactContext),
          SxAppIconModule(reactContext),
      )

  override fun createViewManagers(reactContext: ReactApplicationContext):
      List<ViewManager<*, *>> = listOf(SxUnityBannerViewManager())
}
