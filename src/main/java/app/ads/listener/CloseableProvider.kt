/*
 * Subclasses implement close alongside the loading, showing and readiness methods.
 */
package app.ads.listener

/**
 * A loader whose ad stays on screen until it is closed (the banner).
 */
abstract class CloseableProvider : AdLoaderBase() {

    abstract fun close()
}
