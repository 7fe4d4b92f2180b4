/*
 * Runs the example host under Robolectric. The Config annotation makes it create
 * ExampleApplication first, and the test then builds ExampleActivity through its lifecycle.
 */
package com.example.ad_lib.example

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the example host under Robolectric: its Application, then its Activity. Run with
 * `mvn -q test -Dtest=ExampleStart -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleStart {

    @Test
    fun start() {
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        // Runs the tasks already posted to the main looper, such as work the SDK posts, before the
        // test ends.
        shadowOf(Looper.getMainLooper()).idle()
        println("example: started")
    }
}
