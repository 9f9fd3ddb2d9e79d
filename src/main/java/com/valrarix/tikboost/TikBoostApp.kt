/*
 * Application entry point that sets up Hilt's dependency graph and starts the Google Mobile Ads
 * SDK once per process.
 */
package com.valrarix.tikboost

import android.app.Application
import com.google.android.gms.ads.MobileAds
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class TikBoostApp : Hilt_TikBoostApp() {
    override fun onCreate() {
        super.onCreate()
        MobileAds.initialize(this)
    }
}
