// Stand-in for Google Mobile Ads' ResponseInfo: which ad source filled a load (none is known here).
package com.google.android.gms.ads

class ResponseInfo(val loadedAdapterResponseInfo: AdapterResponseInfo? = null) {
    class AdapterResponseInfo(val adSourceName: String)
}
