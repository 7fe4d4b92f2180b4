/*
 * Starts the SDK's ads from the host's first screen, passing a callback built at run time that
 * only logs each call it receives. A RuntimeException from the start is caught and logged, so the
 * screen still opens.
 */
package com.example.ad_lib.example

import android.app.Activity
import android.os.Bundle
import ads.AdContext
import com.example.ad_lib.sdk.WCommercialSDKCallBack
import java.lang.reflect.Proxy

/**
 * The host's first screen: starts the SDK's ads with a callback that prints each call it gets.
 */
class ExampleActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dynamic proxy answers every callback method with this one handler; args is null for
        // methods without parameters, which prints as empty parentheses.
        val callback = Proxy.newProxyInstance(
            WCommercialSDKCallBack::class.java.classLoader, arrayOf(WCommercialSDKCallBack::class.java)
        ) { _, method, args ->
            println("example: callback ${method.name}(${args?.joinToString() ?: ""})")
            null
        } as WCommercialSDKCallBack
        println("example: AdContext.start")
        try {
            AdContext.start(this, callback)
        } catch (e: RuntimeException) {
            println("example: the SDK refused this app: $e")
        }
    }
}
