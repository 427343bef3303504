/*
 * React package that contributes one native module, a new SxPackagesModule built on the given
 * context for each call, and no view managers.
 */
package com.norridex.sxmusic

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SxPackagesPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(SxPackagesModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext):
      List<ViewManager<*, *>> = emptyList()
}
