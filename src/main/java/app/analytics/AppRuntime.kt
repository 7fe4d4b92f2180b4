/*
 * Runs SDK work on the main thread through one shared Handler, or off it on a single worker
 * thread.
 */
package app.analytics

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * The SDK's main-thread handler and its run helpers.
 */
object AppRuntime {

    @JvmStatic
    val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    val mainHandler get() = handler

    private val worker = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun runOnMain(task: () -> Unit) {
        // Always posts, even when called from the main thread, so the task runs later and never
        // inline.
        handler.post(task)
    }

    @JvmStatic
    fun post(task: () -> Unit) = runOnMain(task)

    @JvmStatic
    fun runLater(task: () -> Unit) = runOnMain(task)

    @JvmStatic
    fun runAsync(task: () -> Unit) {
        // One worker thread runs the tasks one at a time, in the order they were submitted.
        worker.execute(task)
    }
}
