/*
 * Pairs a privacy string with a list of custom ads that may be null.
 */
package com.example.ad_lib.sdk.bean

data class CustomConfig(
    var adPrivacy: String,
    var adCustomList: List<CustomAdConfig>?
)
