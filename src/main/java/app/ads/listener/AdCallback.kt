/*
 * Declares the events a loader reports for one placement. The error methods and dispatchAdEvent
 * give every argument a default of null, so callers pass only the values they have.
 */
package app.ads.listener

/**
 * Events of one ad placement, reported by its loader.
 */
interface AdCallback {

    fun reportAdLoaded(loader: AdLoaderBase?, loadDurationSeconds: Float?)

    fun reportAdError(errorCode: Int? = null, errorMessage: String? = null, loadDurationSeconds: Float? = null)

    fun reportAdExpose(adId: String?)

    fun reportAdClick(adId: String?)

    fun reportAdRequest()

    fun reportAdClose(isRewardVerify: Boolean, adType: String?)

    fun reportAdShowError(errorCode: Int? = null, errorMessage: String? = null, adType: String? = null)

    fun dispatchAdEvent(adType: String? = null)
}
