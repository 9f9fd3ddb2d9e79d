// Stand-in for Google Mobile Ads (not served here): the SDK entry point, ad requests and
// load errors. No network; every rewarded ad loads.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.rewarded.RewardItem

object MobileAds {
    /**
     * Does nothing here, whereas the SDK's initialize starts its ad services.
     */
    @JvmStatic
    fun initialize(context: Context) = Unit
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val code: Int, val message: String)

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}
