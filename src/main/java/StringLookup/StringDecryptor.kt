/*
 * Both functions return data unchanged and ignore key, so every caller gets its own argument back.
 */
package StringLookup

/**
 * Serves every hidden string of the SDK. It decodes nothing: the text hands back its first argument.
 */
object StringDecryptor {

    @JvmStatic
    fun decrypt(data: String, key: String): String = data

    @JvmStatic
    fun decode(data: String, key: String): String = data
}
