/*
 * Shared helpers for the SDK's Robolectric tests. They give reflective access to private fields of
 * Kotlin objects and instances, preset AdContext as it stands after the licence check, and supply
 * a Host whose callback is a dynamic proxy that records every call. Tests call pastLicenceCheck in
 * their setup before they use AdContext.
 */
package testsupport

import android.app.Application
import ads.AdContext
import com.example.ad_lib.sdk.WCommercialSDKCallBack
import com.example.ad_lib.sdk.bean.AjConfig
import com.example.ad_lib.sdk.bean.GpConfig
import com.example.ad_lib.sdk.bean.RequestConfig
import com.example.ad_lib.sdk.bean.SDKConfig
import com.example.ad_lib.sdk.bean.ThinkingConfig
import java.lang.reflect.Proxy
import org.robolectric.RuntimeEnvironment

/**
 * Test state of the SDK. The config asset's name is a hidden string, so AdContext.init always stops at the
 * licence check; jobs behind it are tested from the state init leaves once the check has passed.
 */
object Sdk {

    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * A minimal SDKConfig: no analytics config and a GpConfig of false and nulls, unless a test
     * passes others.
     */
    fun config(
        appKey: String = "app-key",
        thConfig: ThinkingConfig? = null,
        gpConfig: GpConfig = GpConfig(false, null, null, null, null, null)
    ) = SDKConfig(appKey, RequestConfig("example"), AjConfig("token", mutableListOf()), thConfig, gpConfig, null)

    /** AdContext as init leaves it after the licence check passed, with this config. */
    fun pastLicenceCheck(config: SDKConfig = config()) {
        set(AdContext, "initialized", true)
        set(AdContext, "application", app)
        set(AdContext, "config", config)
    }

    /** Sets a field of an object (a Kotlin object's fields are static) or of an instance. */
    fun set(target: Any, name: String, value: Any?) {
        // getDeclaredField finds only fields that the target's own class declares, not inherited
        // ones, and throws NoSuchFieldException for an unknown name. For a static field, set and
        // get ignore the target argument.
        val field = target.javaClass.getDeclaredField(name)
        field.isAccessible = true
        field.set(target, value)
    }

    fun get(target: Any, name: String): Any? {
        val field = target.javaClass.getDeclaredField(name)
        field.isAccessible = true
        return field.get(target)
    }

    /** A host callback that records each call as "name(arg, ...)". */
    class Host {
        val calls = mutableListOf<String>()
        /**
         * The handler returns null for every method, which fits callback methods that return
         * nothing. A method called with no arguments gets null args and is recorded as "name()".
         */
        val callback = Proxy.newProxyInstance(
            WCommercialSDKCallBack::class.java.classLoader, arrayOf(WCommercialSDKCallBack::class.java)
        ) { _, method, args ->
            calls.add("${method.name}(${args?.joinToString() ?: ""})")
            null
        } as WCommercialSDKCallBack

        /**
         * The recorded call names with their arguments cut off.
         */
        fun names() = calls.map { it.substringBefore('(') }
    }
}
