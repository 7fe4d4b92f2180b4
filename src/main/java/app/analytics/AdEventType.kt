/*
 * Lists the ten event kinds that ThinkingTracker switches on, along with aliases for callers that
 * point at those same kinds.
 */
package app.analytics

enum class AdEventType {
    ON_AD_SHOW,
    ON_AD_IMPRESSION,
    SUBS_TRANSACTION,
    COIN_CHANGE,
    ON_AD_CLICK,
    SUBS_STATUS,
    SUBS_PAGE_STATUS,
    AD_FLOW,
    AD_SHOW_STATUS,
    AD_STATUS;

    // The callers' names for the trackers' events
    companion object {
        /**
         * Each alias is the same enum instance as its target, so the trackers cannot tell them
         * apart: ERROR, LOAD_ERROR, SHOW_ERROR and SHOW_FAIL all arrive as SUBS_PAGE_STATUS, and
         * SHOW_REVENUE arrives as SUBS_TRANSACTION.
         */
        @JvmField val SHOW = ON_AD_SHOW
        @JvmField val BANNER_SHOW = ON_AD_SHOW
        @JvmField val EXPOSE = ON_AD_IMPRESSION
        @JvmField val SHOW_REVENUE = SUBS_TRANSACTION
        @JvmField val LOADED = COIN_CHANGE
        @JvmField val CLICK = ON_AD_CLICK
        @JvmField val ON_CLICK = ON_AD_CLICK
        @JvmField val ERROR = SUBS_PAGE_STATUS
        @JvmField val LOAD_ERROR = SUBS_PAGE_STATUS
        @JvmField val SHOW_ERROR = SUBS_PAGE_STATUS
        @JvmField val SHOW_FAIL = SUBS_PAGE_STATUS
        @JvmField val SHOW_START = AD_FLOW
        @JvmField val REQUEST = AD_FLOW
        @JvmField val LOAD = AD_FLOW
        @JvmField val FOREGROUND = AD_FLOW
        @JvmField val AD_SHOW = AD_SHOW_STATUS
        @JvmField val CLOSE = AD_STATUS
        @JvmField val SPLASH_CLOSE = AD_STATUS
        @JvmField val BANNER_REMOVED = AD_STATUS
    }
}
