// Stand-in for Google Mobile Ads' MobileAds: initialising needs nothing here.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {

    /**
     * Does nothing, unlike the real SDK's initialisation.
     */
    @JvmStatic
    fun initialize(context: Context) {}
}
