// Stand-in for Facebook's FacebookSdk: remembers that the SDK was initialized and runs the init callback.
package com.facebook

import android.content.Context

object FacebookSdk {

    private var initialized = false

    fun interface InitializeCallback {
        fun onInitialized()
    }

    @JvmStatic
    fun isInitialized(): Boolean = initialized

    @JvmStatic
    fun sdkInitialize(context: Context) {
        // Only sets the flag; Facebook's also loads the app id and settings.
        initialized = true
    }

    @JvmStatic
    fun sdkInitialize(context: Context, callback: InitializeCallback) {
        sdkInitialize(context)
        callback.onInitialized()
    }
}
