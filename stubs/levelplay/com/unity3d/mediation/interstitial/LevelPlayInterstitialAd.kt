// Stand-in for the LevelPlay ads SDK's interstitial unit (see LevelPlay.kt).
package com.unity3d.mediation.interstitial

import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.StandInFullscreenAd

interface LevelPlayInterstitialAdListener {
  fun onAdLoaded(ad: LevelPlayAdInfo)

  fun onAdLoadFailed(error: LevelPlayAdError)

  fun onAdDisplayed(ad: LevelPlayAdInfo)

  fun onAdDisplayFailed(error: LevelPlayAdError, ad: LevelPlayAdInfo)

  fun onAdClosed(ad: LevelPlayAdInfo)
}

class LevelPlayInterstitialAd(adUnitId: String) : StandInFullscreenAd(adUnitId) {
  private var listener: LevelPlayInterstitialAdListener? = null

  fun setListener(listener: LevelPlayInterstitialAdListener) {
    this.listener = listener
  }

  override fun loaded(info: LevelPlayAdInfo) {
    listener?.onAdLoaded(info)
  }

  override fun shown(info: LevelPlayAdInfo) {
    listener?.onAdDisplayed(info)
    // Here close follows display at once; the LevelPlay SDK closes only when the user dismisses
    // the ad.
    listener?.onAdClosed(info)
  }

  override fun displayFailed(error: LevelPlayAdError, info: LevelPlayAdInfo) {
    listener?.onAdDisplayFailed(error, info)
  }

  companion object {
    fun isPlacementCapped(placement: String): Boolean = false
  }
}
