/*
 * Loader states; loaders start IDLE, and a timed-out LOADING returns to IDLE.
 */
package app.ads.listener

enum class AdState {
    IDLE, LOADING, LOADED, READY, FAILED
}
