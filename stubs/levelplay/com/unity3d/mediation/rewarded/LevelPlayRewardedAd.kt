// Stand-in for the LevelPlay ads SDK's rewarded unit (see LevelPlay.kt).
package com.unity3d.mediation.rewarded

import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.StandInFullscreenAd

class LevelPlayReward(val name: String, val amount: Int)

interface LevelPlayRewardedAdListener {
  fun onAdLoaded(ad: LevelPlayAdInfo)

  fun onAdLoadFailed(error: LevelPlayAdError)

  fun onAdDisplayed(ad: LevelPlayAdInfo)

  fun onAdRewarded(reward: LevelPlayReward, ad: LevelPlayAdInfo)

  fun onAdDisplayFailed(error: LevelPlayAdError, ad: LevelPlayAdInfo)

  fun onAdClosed(ad: LevelPlayAdInfo)
}

class LevelPlayRewardedAd(adUnitId: String) : StandInFullscreenAd(adUnitId) {
  private var listener: LevelPlayRewardedAdListener? = null

  fun setListener(listener: LevelPlayRewardedAdListener) {
    this.listener = listener
  }

  override fun loaded(info: LevelPlayAdInfo) {
    listener?.onAdLoaded(info)
  }

  override fun shown(info: LevelPlayAdInfo) {
    listener?.onAdDisplayed(info)
    // Here reward and close follow display at once; the LevelPlay SDK waits for the user to finish
    // and dismiss the ad.
    listener?.onAdRewarded(LevelPlayReward("reward", 1), info)
    listener?.onAdClosed(info)
  }

  override fun displayFailed(error: LevelPlayAdError, info: LevelPlayAdInfo) {
    listener?.onAdDisplayFailed(error, info)
  }

  companion object {
    fun isPlacementCapped(placement: String): Boolean = false
  }
}
