// Stand-in for AppLovin's AppLovinSdk: one instance whose mediation debugger has nothing to show.
package com.applovin.sdk

import android.content.Context

class AppLovinSdk private constructor() {

    /**
     * Empty body; AppLovin's opens the mediation debugger screen.
     */
    fun showMediationDebugger() {}

    companion object {
        private val instance = AppLovinSdk()

        @JvmStatic
        fun getInstance(context: Context): AppLovinSdk = instance
    }
}
