// Stand-in for IronSource's ISBannerSize: the banner size asked for when a banner is created.
package com.ironsource.mediationsdk

class ISBannerSize private constructor() {
    companion object {
        @JvmField
        val BANNER = ISBannerSize()
    }
}
