package com.example.ad_lib.sdk.bean

/**
 * One ad slot: the platform (business) that serves it, its kind and its ad unit.
 */
data class AdConfigBean(
    var business: String,
    var type: String,
    var adPosition: String,
    var extra: String
)
