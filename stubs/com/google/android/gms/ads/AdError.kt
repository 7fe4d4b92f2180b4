// Stand-in for Google Mobile Ads' AdError: the code and message of a failed ad load or show.
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String)
