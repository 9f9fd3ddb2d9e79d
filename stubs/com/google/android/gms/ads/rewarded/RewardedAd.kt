// Stand-in for Google Mobile Ads rewarded ads (not served here): load() always succeeds on the
// main looper. An ad plays once, and its reward comes when the viewer watches it to the end.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardItem(val amount: Int, val type: String)

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class RewardedAd private constructor(val adUnitId: String) {
    private var shown = false

    /** Plays nothing when this ad has been shown before. */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        if (shown) return
        shown = true
        // The reward is a fixed 12 coins here; the SDK takes the reward from the ad unit's
        // settings.
        if (watchesToEnd) Handler(Looper.getMainLooper()).post { listener.onUserEarnedReward(RewardItem(12, "coins")) }
    }

    companion object {
        /** Whether the viewer watches each ad to the end; false closes them early, with no reward. */
        @JvmStatic
        var watchesToEnd = true

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            // Never fails here, unlike the SDK's network load.
            Handler(Looper.getMainLooper()).post { callback.onAdLoaded(RewardedAd(adUnitId)) }
        }
    }
}
