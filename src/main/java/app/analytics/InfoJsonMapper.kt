/*
 * Converts between JSON and objects with one shared Gson; null text parses to null.
 */
package app.analytics

import com.google.gson.Gson

/**
 * JSON to and from objects, over Gson.
 */
object InfoJsonMapper {

    private val gson = Gson()

    @JvmStatic
    fun <T> fromJson(text: String?, cls: Class<T>): T? = gson.fromJson(text, cls)

    @JvmStatic
    fun toJson(obj: Any?): String = gson.toJson(obj)
}
