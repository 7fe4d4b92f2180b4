/*
 * Holds an app id and server url pair, with equality, hashing and text form written out by hand
 * over both fields.
 */
package com.example.ad_lib.sdk.bean

import StringLookup.StringDecryptor

data class ThinkingConfig (var app_id: String,
                       var server_url: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ThinkingConfig) return false

        // Both fields are compared by string value, so two configs are equal only when the id and
        // the url both match.
        if (app_id != other.app_id) return false
        if (server_url != other.server_url) return false

        return true
    }

    override fun hashCode(): Int {
        var result = app_id.hashCode()
        // Folds the two string hashes with a multiplier of 31, so equal configs always give equal
        // hashes.
        result = 31 * result + server_url.hashCode()
        return result
    }

    override fun toString(): String {
        // The text is built from decrypted literal pieces placed around the two field values and
        // closed by a parenthesis.
        return StringDecryptor.decrypt("", "") + app_id + StringDecryptor.decrypt("", "") + server_url + ")"
    }

}
