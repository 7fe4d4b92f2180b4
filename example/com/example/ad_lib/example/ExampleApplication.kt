/*
 * Initialises the SDK in Application.onCreate, which runs before any Activity is created, so init
 * always comes before the Activity's start. A refusal is logged instead of crashing the app.
 */
package com.example.ad_lib.example

import android.app.Application
import ads.AdContext

/**
 * The host's part: starts the SDK when the app starts.
 */
class ExampleApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        println("example: AdContext.init")
        try {
            AdContext.init(this)
        } catch (e: RuntimeException) {
            println("example: the SDK refused this app: $e")
        }
    }
}
