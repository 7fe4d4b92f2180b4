/*
 * Describes an ad card size by width, height and name, with two presets shared through the
 * companion object.
 */
package com.example.ad_lib.sdk.bean

import StringLookup.StringDecryptor

class WCardAdSize(var width: Int, var height: Int, var sizeName: String) {
    companion object{
        val SIZE640X360 = WCardAdSize(640, 360, StringDecryptor.decrypt("", ""))
        val SIZE300X250 = WCardAdSize(300, 250, StringDecryptor.decrypt("", ""))
    }
}
