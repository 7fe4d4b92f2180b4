// Stand-in for Google Mobile Ads' LoadAdError: the error handed to a load callback when no ad is served.
package com.google.android.gms.ads

class LoadAdError(code: Int, message: String) : AdError(code, message)
