/*
 * Formats the current local date and time with one shared, immutable formatter that is built once
 * from a pattern string.
 */
package app.analytics

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import StringLookup.StringDecryptor as StringCipher

object TimeUtils {

    @JvmField
    val timestampFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern(StringCipher.decrypt("", ""))

    fun currentTimestamp(): String {
        return LocalDateTime.now().format(timestampFormatter)
    }
}
